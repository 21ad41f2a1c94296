/*
 * Lets the user choose a server address by scanning a QR code or typing an IP, and returns it to
 * the caller as the "result" extra with RESULT_OK. onCreate starts two background threads. Server
 * listens for UDP discovery replies on CLIENTPORT and records them in map. Client broadcasts one
 * UTF-16LE "FINDSERVER" datagram to SERVERPORT. The auto-discovery link lists the map's entries in
 * a popup. Picking an entry, or scanning a code that lists several addresses, resolves to one
 * address by matching the phone's Wi-Fi subnet first and then by pinging each candidate. The
 * listener runs until onDestroy closes its socket.
 */
package com.obmenia.newphone.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.newphone.R;
import com.zxing.activity.CaptureActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkServerActivity extends Activity implements View.OnClickListener {
    private LinearLayout current_server_linear1 =null,current_server_linear2=null;
    private RadioGroup current_server_radiogroup =null;
    private Button link_server_btn = null;
    private ImageView   linkserver_backiv = null;
    private TextView   link_serverid_autotv = null;
    private EditText  link_serverid_searchet=null;
    /**
     * false means QR-scan mode and true means manual entry. It is set by the radio group and read
     * when the main button is clicked.
     */
    Boolean mTag =false;
    ListView item_login_selectserver_lv = null;
    /**
     * Backing list for the popup adapter. It is rebuilt from map on each auto-discovery click, and
     * the item-click handler reads it by position.
     */
    List<String> mLss =new ArrayList<>();
    PopupWindow popupWindow=null;
    DatagramSocket clientSocket=null;
    /**
     * Port the discovery broadcast is sent to. Client also binds its own socket to this port.
     */
    int SERVERPORT=11010;
    /**
     * Port the Server thread listens on for discovery replies.
     */
    int CLIENTPORT=11009;
    DatagramSocket serverSocket=null;
    /**
     * Written by the Server thread and read on the UI thread, hence the concurrent map. It is
     * keyed by the reply's IP, so a repeated reply from the same server replaces its Name rather
     * than adding an entry.
     */
    Map<String, String> map = new ConcurrentHashMap<String, String>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MyApplication) getApplication()).addActivity(this);//添加activity到list
        //初始化布局文件
        setContentView(R.layout.activity_link_server);
        initView();
        setListener();
        // Server listens for discovery replies until its socket fails or onDestroy closes it,
        // and Client sends one FINDSERVER broadcast.
        Thread s=new Thread(new Server());
        s.start();
        Thread t=new Thread(new Client());
        t.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the Server thread's receive.
        if (serverSocket != null) serverSocket.close();
    }

    private void initView() {
        current_server_linear1 = (LinearLayout)findViewById(R.id.link_server_linear1);
        current_server_linear2 = (LinearLayout)findViewById(R.id.link_server_linear2);
        current_server_radiogroup = (RadioGroup)findViewById(R.id.link_server_radiogroup);
        link_serverid_autotv = (TextView)findViewById(R.id.link_serverid_autotv);
        link_server_btn = (Button)findViewById(R.id.link_server_btn);
        linkserver_backiv = (ImageView)findViewById(R.id.linkserver_backiv);
        link_serverid_searchet = (EditText)findViewById(R.id.link_serverid_searchet);

        current_server_radiogroup.check(R.id.link_server_radiobutton1);
        current_server_linear1.setVisibility(View.VISIBLE);
        current_server_linear2.setVisibility(View.GONE);
        link_serverid_autotv.setVisibility(View.GONE);
    }

    private void setListener() {
        link_server_btn.setOnClickListener(this);
        linkserver_backiv.setOnClickListener(this);
        link_serverid_autotv.setOnClickListener(this);
        current_server_radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.link_server_radiobutton1:
                        //扫码连接服务器
                        current_server_linear1.setVisibility(View.VISIBLE);
                        current_server_linear2.setVisibility(View.GONE);
                        link_serverid_autotv.setVisibility(View.GONE);
                        link_server_btn.setText(R.string.start_link_clicksaomiao);
                        mTag = false;
                        break;
                    default:
                        //手动连接服务器
                        current_server_linear1.setVisibility(View.GONE);
                        current_server_linear2.setVisibility(View.VISIBLE);
                        link_serverid_autotv.setVisibility(View.VISIBLE);
                        link_server_btn.setText(R.string.makesure);
                        mTag = true;
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.link_server_btn:
                if (mTag) {
                    String mTxt = link_serverid_searchet.getText().toString().trim();
                    //为空判断
                    if (!TextUtils.isEmpty(mTxt)) {
                        //IP地址验证
                        String regex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\." +
                                "(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(mTxt);

                        if (matcher.matches()) {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("result", mTxt);
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            Toast.makeText(this, R.string.start_link_inputiperror, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.start_link_inputipisnone, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    //跳转到二维码扫描界面
                    Intent intent = new Intent(this, CaptureActivity.class);
                    intent.putExtra("link", 1);
                    // Request code 50 is the case onActivityResult handles, and the "link" extra
                    // is read by CaptureActivity.
                    startActivityForResult(intent, 50);
                }
                break;
            case R.id.linkserver_backiv:
                finish();
                break;
            case R.id.link_serverid_autotv:
                // A fresh broadcast is sent, but the popup is built at once from replies already
                // in map, so servers answering this broadcast only appear on a later click.
                Client t=new Client();
                Thread s=new Thread(t);
                s.start();
                mLss.clear();
                Iterator iter = map.entrySet().iterator();
                while (iter.hasNext()) {
                    // Each entry prints as "IP=Name", the format the popup's item handler later
                    // splits at "=".
                    mLss.add(iter.next().toString());

                }
                initPopWindow(mLss);
                showPop(link_serverid_autotv);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and the screen stays open.
        if (resultCode == RESULT_OK) {
            Bundle bundle = null;

            switch (requestCode) {
                //扫二维码成功
                case 50:
                    bundle = data.getExtras();

                    String scanResult = bundle.getString("result");//返回的字符串
                    Log.i("TAG:TAG", "==" + scanResult);

                    try {
                        JSONObject jb = new JSONObject(scanResult);
                        // The scanned text must be a JSON object with an "ip" field, otherwise the
                        // JSONException is logged and nothing is returned.
                        scanResult = jb.getString("ip");
                        // A comma-separated list is narrowed to one address. A single address is
                        // returned as scanned, without a subnet or ping check.
                        if (scanResult.contains(",")) {
                            Boolean mTag = false;
                            String SerIP = scanResult;
                            String[] ips = scanResult.split(",");
                            //派遣地址和当前一致
                            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                            String ip = intIP2StringIP(wm.getConnectionInfo().getIpAddress());
                            for (int i = 0; i < ips.length; i++) {
                                if (ips[i].indexOf(ip.substring(0, ip.lastIndexOf(".") + 1)) != -1) {
                                    SerIP = ips[i];
                                    // Setting i to the length stops the loop at the first match.
                                    i = ips.length;
                                    mTag = true;
                                }
                            }
                            //Ping 服务器
                            if (!mTag) {
                                for (int i = 0; i < ips.length; i++) {
                                    // Tried only when no address shares the subnet, in list order.
                                    // Each call waits for the ping process to exit.
                                    if (pingIpAddress(ips[i])) {
                                        SerIP = ips[i];
                                        i = ips.length;
                                        mTag = true;
                                    }
                                }
                            }
                            //以上都无服务器
                            if (!mTag) {
                                Toast.makeText(this, R.string.start_link_theintenetisnoservice, Toast.LENGTH_SHORT).show();
                                // Leaves the switch without setting a result, so the user stays on
                                // this screen.
                                break;
                            }
                            scanResult=SerIP;
                        }
                        Intent intent = new Intent();
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("result", scanResult);
                        intent.putExtras(bundle2);
                        setResult(RESULT_OK, intent);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;


            }
        }
    }

    /**
     * Requires initPopWindow to have created popupWindow first. Focus and outside-touch settings
     * change after showing, so update() applies them.
     */
    public void showPop(View parent) {
        popupWindow.showAsDropDown(parent);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.isShowing();
    }

    /**
     * 初始化PopWindow
     */

    private void initPopWindow(final List<String> mLs) {
        View contentView = getLayoutInflater().inflate(
                R.layout.item_login_selectserver, null);
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that touches outside the popup can dismiss it. This one
        // is fully transparent.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        item_login_selectserver_lv = (ListView) contentView.findViewById(R.id.item_login_selectserver_lv);

        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(LinkServerActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, mLs);
        item_login_selectserver_lv.setAdapter(listAdapter);

        item_login_selectserver_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // ArrayAdapter uses the position as the item id, so this holds for every row.
                if (position == id) {
                    if (mLss.get(position).toString().contains("|")) {
                        Boolean mTag = false;
                        String[] ips = mLss.get(position).substring(0, mLss.get(position).trim().indexOf("=")).trim().split("[|]");
                        //派遣地址和当前一致
                        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                        String ip = intIP2StringIP(wm.getConnectionInfo().getIpAddress());
                        for (int i = 0; i < ips.length; i++) {
                            // This loop does not stop at a match, so when several candidates share
                            // the subnet the last one is left in the field.
                            if (ips[i].indexOf(ip.substring(0, ip.lastIndexOf(".") + 1)) != -1) {
                                link_serverid_searchet.setText(ips[i]);
                                mTag = true;
                            }
                        }
                        //Ping 服务器
                        if (!mTag) {
                            for (int i = 0; i < ips.length; i++) {
                                if (pingIpAddress(ips[i])) {
                                    link_serverid_searchet.setText(ips[i].toString());
                                    i = ips.length;
                                    mTag = true;
                                }
                            }
                        }
                        //以上都无服务器
                        if (!mTag) {
                            Toast.makeText(LinkServerActivity.this, R.string.start_link_theintenetisnoservice, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        link_serverid_searchet.setText(mLss.get(position).substring(0,mLss.get(position).trim().indexOf("=")));
                    }
                    popupWindow.dismiss();

                }
            }
        });
    }

    public static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
    }

    /**
     * Returns true only when the ping process exits with status 0. A start failure or an
     * interruption gives false.
     */
    private boolean pingIpAddress(String ipAddress) {
        Process p;
        Boolean mTag = false;
        try {
            //-c 是指ping的次数，-w 是指超时时间，单位为秒；这里ping 1次，超时时间为1秒
            p = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "1", "-w", "1", ipAddress});
            int status = p.waitFor();
            if (status == 0) {
                mTag = true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mTag;
    }

    public String getServerId(String mSs) {
        return mSs;
    }
    public class Client implements Runnable {

        @Override
        public void run() {
            // Each broadcast has its own socket, so one run can't close another's.
            DatagramSocket clientSocket = null;
            try {
                /*获取服务器的IP地址，这里是广播地址*/
                InetAddress serverIP = null;
                try {
                    // The target can be overridden by the "obmenia.discovery.address" system
                    // property, otherwise the datagram goes to the limited broadcast address.
                    serverIP = InetAddress.getByName(System.getProperty("obmenia.discovery.address", "255.255.255.255"));
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                /*构建IP地址端口*/
                InetSocketAddress isa = new InetSocketAddress(SERVERPORT);//服务器端口固定用11010

                if (clientSocket == null) {
                    clientSocket = new DatagramSocket(null);
                    // Reuse is enabled before binding so that repeated broadcasts can bind the
                    // same local port.
                    clientSocket.setReuseAddress(true);
                    clientSocket.bind(new InetSocketAddress(SERVERPORT));
                }

                String getIP = "FINDSERVER";
                // Encoded as UTF-16LE, the same charset Server uses to decode replies.
                byte[] data = EncodingUtils.getBytes(getIP, "UTF-16LE");
                DatagramPacket packet = new DatagramPacket(data, data.length, serverIP, SERVERPORT);
                clientSocket.send(packet);
                clientSocket.close();
                clientSocket = null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Each reply is a UTF-16LE JSON object with "IP" and "Name". A bad packet is skipped; a socket
     * error, or the socket closed in onDestroy, ends listening.
     */
    public class Server implements Runnable {

        @Override
        public void run() {
            try {

             /*创建一个服务器端DatagramSocket，并指定端口11009*/
                if (serverSocket == null) {
                    serverSocket = new DatagramSocket(null);
                    serverSocket.setReuseAddress(true);
                    serverSocket.bind(new InetSocketAddress(CLIENTPORT));
                }

                while (true) {
                 /*创建一个byte类型的数组，用来存放获取到的数据*/
                    byte[] data = new byte[10240];
                 /*将数据存入DatagramPacket数据包中*/
                    DatagramPacket packet = new DatagramPacket(data, data.length);
        /*从Socket中接收信息（阻塞式）*/
                    serverSocket.receive(packet);
                    // Only the received length is decoded, so leftover bytes in the buffer are
                    // ignored.
                    String str = EncodingUtils.getString(packet.getData(), packet.getOffset(), packet.getLength() , "UTF-16LE");
                    try {
                        JSONObject jb2 = new JSONObject(str);
                        // A reply without "IP" or "Name" throws here and is skipped, and the loop
                        // goes on listening.
                        map.put(jb2.getString("IP"), jb2.getString("Name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
