/*
 * Screen that shows one table's bill and the details of a member found by UserId, and lets staff
 * link that member to the bill or unlink them. onCreate loads the local bill and table rows and
 * sends two server requests, GetBillInfo and WXHY. Their replies come back through
 * BdMemberstoDeskHandler, which routes each one by msg.what to a callback. The WXHY callback fills
 * in the member fields and builds the coupon list. It also adds the footer with the note field and
 * submit button. The submit button then sends either BDHY or QXBDHY, and each of those replies
 * shows a dialog that TimeCount closes after two seconds, ending the screen with RESULT_OK.
 */
package com.obmenia.newphone.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.ModelBase;
import com.obmenia.newphone.R;
import com.obmenia.newphone.base.SpUtil;
import com.obmenia.newphone.base.URIL;
import com.obmenia.newphone.base.YHQBean;
import com.obmenia.newphone.start.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BdMenberstoDesk_Activity extends Activity implements View.OnClickListener {

    String content = "";
    /**
     * Taken from the intent and used three ways: to find the local bill, to find the local table
     * row, and as TableId in the GetBillInfo request.
     */
    String tableId = "";
    /**
     * Member id from the intent; it is sent in the WXHY request and, when binding, stored on the
     * bill as its WeChat user.
     */
    String UserId = "";

    private TextView bdmemberstodesk_tablenameidtv = null;
    private TextView bdmemberstodesk_alltablepeoplesumtv = null;
    private TextView bdmemberstodesk_alltablemoneytv = null;
    private TextView members_cardid = null;
    private TextView members_cardname = null;
    private TextView members_birthday = null;
    private TextView members_grade = null;
    private TextView members_discount = null;
    private TextView members_balance = null;
    private TextView bdmemberstodesk_expandtv = null;
    private EditText bdmemberstodesk_details_noteset = null;
    private Button bdmemberstodesk_submitbtn = null;
    private ListView bdmemberstodesk_listlv = null;
    private ImageView bdmemberstodesk_backiv = null;

    /**
     * Local bill row for this table. An empty BdWeiXinUser means no member is linked, so the
     * submit button binds. Any other value means a member is linked, so the submit button unbinds.
     */
    private MHTBill bill = null;
    BdMemberstoDeskHandler bdMemberstoDeskHandler = new BdMemberstoDeskHandler();
    /**
     * Every coupon parsed from the WXHY reply; the adapter never holds this list itself.
     */
    List<YHQBean> mMaps = new ArrayList<YHQBean>();
    /**
     * The list object the adapter displays; it starts empty, so coupons stay hidden until the
     * expand label is tapped.
     */
    List<YHQBean> mmMaps = new ArrayList<YHQBean>();
    BdToDesk_Adapter mAdapter = null;
    /**
     * Whichever of these two dialogs is non-null tells TimeCount.onFinish which dialog to dismiss
     * before closing the screen.
     */
    AlertDialog bdmembersdialog=null;
    AlertDialog qxbdwxdialog=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Keeps the display on for as long as this screen is in front.
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        ((MyApplication) getApplication()).addActivity(this);
        setContentView(R.layout.activity_bdmemberstodesk);
        Intent intent = getIntent();
        if (intent != null) {
            tableId = intent.getStringExtra("tableId");
            // escape quotes so the id cannot alter the where clause
            String safeTableId = tableId == null ? null : tableId.replace("'", "''");
            // Takes the first bill row whose tableId matches; the screen expects such a row to
            // exist.
            bill = ModelBase.db.findAllByWhere(MHTBill.class,
                    " tableId='" + safeTableId + "' ").get(0);
            UserId = intent.getStringExtra("UserId");
        } else {
            finish();
            Toast.makeText(this, getResources().getString(R.string.takeorder_dataiserrorpleasetest), Toast.LENGTH_SHORT).show();
        }
        // Both requests go out before the views are looked up. The callbacks write to those views,
        // so initView must have run by the time the handler processes a reply.
        getInfo();
        initView();
        setListener();
    }

    private void getInfo() {
        // Reply arrives as URIL.GetBillInfo and lands in GetInfoCallBack.
        MyApplication.CallServer("{'CMD':'GetBillInfo','CONTENT':{'DeviceCode':'"
                + MyApplication.macId + "' ,'TableId':" + tableId + "}}",
                bdMemberstoDeskHandler);
        // Reply arrives as URIL.WXHY and lands in WXHYCallBack, which also builds the footer and
        // adapter.
        MyApplication.CallServer("{'CMD':'WXHY','CONTENT':{'DeviceCode':'"
                + MyApplication.macId + "','UserId':'" + UserId + "'}}",
                bdMemberstoDeskHandler);
    }

    private void initView() {
        bdmemberstodesk_backiv = (ImageView) findViewById(R.id.bdmemberstodesk_backiv);
        bdmemberstodesk_tablenameidtv = (TextView) findViewById(R.id.bdmemberstodesk_tablenameidtv);
        bdmemberstodesk_alltablepeoplesumtv = (TextView) findViewById(R.id.bdmemberstodesk_alltablepeoplesumtv);
        bdmemberstodesk_alltablemoneytv = (TextView) findViewById(R.id.bdmemberstodesk_alltablemoneytv);
        members_cardid = (TextView) findViewById(R.id.members_cardid);
        members_cardname = (TextView) findViewById(R.id.members_cardname);
        members_birthday = (TextView) findViewById(R.id.members_birthday);
        members_grade = (TextView) findViewById(R.id.members_grade);
        members_discount = (TextView) findViewById(R.id.members_discount);
        members_balance = (TextView) findViewById(R.id.members_balance);
        bdmemberstodesk_expandtv = (TextView) findViewById(R.id.bdmemberstodesk_expandtv);
        bdmemberstodesk_listlv = (ListView) findViewById(R.id.bdmemberstodesk_listlv);
        // The table row is looked up by the same id used for the bill, and supplies the name and
        // people count shown in the header.
        MHTTable table = ModelBase.db.findById(tableId, MHTTable.class);
        bdmemberstodesk_tablenameidtv.setText(getResources().getString(R.string.members_desknametv) + table.getName());
        bdmemberstodesk_alltablepeoplesumtv.setText(String.valueOf(table.getPeopleCount()));
    }

    /**
     * The submit button is wired later, in WXHYCallBack, because it lives in the list footer
     * created there.
     */
    private void setListener() {
        bdmemberstodesk_backiv.setOnClickListener(this);
        bdmemberstodesk_expandtv.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bdmemberstodesk_backiv:
                finish();
                break;
            case R.id.bdmemberstodesk_expandtv:
                // The list is there once the member's reply has come.
                if (mAdapter == null) {
                    break;
                }
                // The label itself holds the state: the open text means the list is collapsed now.
                if (bdmemberstodesk_expandtv.getText().toString().trim()
                        .equals(getResources().getString(R.string.members_open))) {
                    Log.i("TAG", "zz=" + mMaps.toString());
                    // Copies every coupon from mMaps into the adapter's list, then switches the
                    // label to the close text.
                    mAdapter.addate(mMaps);
                    bdmemberstodesk_expandtv.setText(getResources().getString(R.string.members_close));
                } else {
                    // The adapter's list is mmMaps itself, so addate clears it before reading it
                    // and finds it empty. The list therefore collapses to no rows.
                    mAdapter.addate(mmMaps);
                    bdmemberstodesk_expandtv.setText(getResources().getString(R.string.members_open));
                }
                break;
            case R.id.bdmemberstodesk_submitbtn:
                // A linked member means this tap unbinds; an empty value means it binds UserId to
                // the bill.
                if (!TextUtils.isEmpty(bill.getBdWeiXinUser().trim())) {
                    MyApplication.CallServer("{'CMD':'QXBDHY','CONTENT':{'BillId':'" + bill.getBillId() + "'}}",
                            bdMemberstoDeskHandler);
                } else {
                    // JSONObject.quote wraps the note in double quotes and escapes its characters,
                    // so text the user typed forms a single JSON string value.
                    MyApplication.CallServer("{'CMD':'BDHY','CONTENT':{'BillId':'" + bill.getBillId() + "','WeiXinUserId':'" + UserId + "','Note':" +
                            JSONObject.quote(bdmemberstodesk_details_noteset.getText().toString()) + "}}", bdMemberstoDeskHandler);
                }
                break;
        }
    }

    /**
     * Handles the BDHY reply. On SUCCESS it records UserId on the local bill and saves it, then
     * shows the success text. Any other state shows the error icon and text. In both cases the
     * dialog closes after two seconds.
     */
    public void BdMembersCallBack(Object obj) {
        try {
            AlertDialog.Builder ad=new AlertDialog.Builder(this);
            View view= LayoutInflater.from(this).inflate(R.layout.item_menu_cuicaiok,null);
            JSONObject jsonobj = new JSONObject(obj.toString());
            Log.i("tag", "=="+jsonobj.toString());
            if (jsonobj.getString("state").equals("SUCCESS")) {
                // Saving the member id on the local bill is what makes the next visit to this
                // screen show the unbind label.
                bill.setBdWeiXinUser(UserId.toString());
                ModelBase.db.update(bill);
                Log.i("tag", "======"+bill.getBdWeiXinUser()+"---"+UserId);
                TextView tv=(TextView) view.findViewById(R.id.item_menu_dialog_tv);
                tv.setText(getResources().getString(R.string.members_bdok));
            }else {
                ImageView iv=(ImageView) view.findViewById(R.id.item_menu_dialog_iv);
                TextView tv=(TextView) view.findViewById(R.id.item_menu_dialog_tv);
                iv.setBackgroundResource(R.drawable.emicrodialogerror);
                tv.setText(getResources().getString(R.string.members_bderror));
            }
            ad.setView(view);
            bdmembersdialog=ad.create();
            bdmembersdialog.show();
            // A 2000 ms countdown with 1000 ms ticks; only its end matters, where onFinish
            // dismisses the dialog and finishes the screen.
            TimeCount tc=new TimeCount(2000, 1000);
            tc.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the WXHY reply. On SUCCESS it fills in the member fields and parses the coupons into
     * mMaps. It then always builds the footer and adapter, unless ErrorCode is 404, which ends the
     * screen first.
     */
    public void WXHYCallBack(Object obj) {
        try {
            JSONObject jsonobj = new JSONObject(obj.toString());
            Log.i("TAG", jsonobj.toString());
            if (jsonobj.getString("state").equals("SUCCESS")) {

                JSONObject main = jsonobj.getJSONObject("content");
                Log.i("TAG:TAG", "bd=" + main.toString());
                // A 404 error code inside a SUCCESS reply means the member lookup failed. The
                // screen closes before the footer and adapter are created, so mAdapter stays null.
                if (main.getString("ErrorCode").equals("404")) {
                    Toast.makeText(BdMenberstoDesk_Activity.this, getResources().getString(R.string.members_checkcodeiserror), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                members_cardid.setText(main.getString("WeixinCardNo"));
                members_cardname.setText(main.getString("OnlineNickName"));
                members_grade.setText(main.getString("TotalCredit"));
                members_discount.setText(main.getString("OnlineDiscount"));
                members_balance.setText(main.getString("TotalBalance"));
                String quan = main.getString("Quan");
                // A JSON null under Quan reads back through getString as the text "null", so in
                // that case no coupons are added.
                if (!quan.equals("null")) {
                    // Quan holds an array, either as text or as a nested array; both forms parse
                    // here because getString returns the array's JSON text.
                    JSONArray jquan = new JSONArray(quan);
                    for (int i = 0; i < jquan.length(); i++) {
                        YHQBean yhq = new YHQBean();
                        Log.i("TAG", "sbdqswl=" + jquan.get(i).toString());
                        JSONObject o = new JSONObject(jquan.get(i).toString());
                        Log.i("TAG", o.getString("amount"));
                        Log.i("TAG", o.getString("ExpireDate"));
                        yhq.setMoney(o.getString("amount"));
                        yhq.setTime(o.getString("ExpireDateTime"));
                        yhq.setSerialNumber(o.getString("serialNumber"));
                        // Read as an int, so a non-numeric minexpense throws and stops the loop;
                        // the coupons already added stay in the list.
                        yhq.setMinexpense(o.getInt("minexpense"));
                        mMaps.add(yhq);
                    }
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.members_getyhqiserror), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A reply that lacks a field keeps what was read; the note and button still come.
            e.printStackTrace();
        }
        // Runs after the try block, so the note field and submit button exist even when the reply
        // failed or came back partly parsed.
        View view = LayoutInflater.from(this).inflate(R.layout.item_bdtodesklv_bottom, null);
        bdmemberstodesk_details_noteset = (EditText) view.findViewById(R.id.bdmemberstodesk_details_noteset);
        bdmemberstodesk_submitbtn = (Button) view.findViewById(R.id.bdmemberstodesk_submitbtn);
        bdmemberstodesk_listlv.addFooterView(view);
        // The adapter is given mmMaps, which is still empty, so the list first shows only the
        // footer.
        mAdapter = new BdToDesk_Adapter(BdMenberstoDesk_Activity.this, mmMaps);
        // When a member is already linked, the button shows the unbind label, matching the QXBDHY
        // branch in onClick.
        if (!TextUtils.isEmpty(bill.getBdWeiXinUser().trim())) {
            bdmemberstodesk_submitbtn.setText(getResources().getString(R.string.members_jiebang));
        }
        bdmemberstodesk_listlv.setAdapter(mAdapter);
        bdmemberstodesk_submitbtn.setOnClickListener(this);
    }

    /**
     * Handles the QXBDHY reply. On SUCCESS it sets the isrefrash flag in the default preferences,
     * clears the bill's WeChat user and saves the bill. Otherwise it shows the error icon. Either
     * way it shows a dialog that closes after two seconds.
     */
    public void QXBDCallBack(Object obj) {
        try {
            JSONObject jsonObject=new JSONObject(obj.toString());
            Log.i("TAG:TAG", "=="+jsonObject.toString());
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            View view= LayoutInflater.from(this).inflate(R.layout.item_menu_cuicaiok,null);
            if (jsonObject.getString("state").equals("SUCCESS")) {
                SpUtil sp=new SpUtil(BdMenberstoDesk_Activity.this);
                sp.setRefrash(true);
                // Clearing the stored member brings the bill back to the unlinked state, so the
                // button binds again on the next visit.
                bill.setBdWeiXinUser("");
                ModelBase.db.update(bill);
                TextView tv=(TextView) view.findViewById(R.id.item_menu_dialog_tv);
                tv.setText(getResources().getString(R.string.paybill_canclewechatisok));
                builder.setView(view);
            }else {
                jsonObject.getString("content");
                ImageView iv=(ImageView) view.findViewById(R.id.item_menu_dialog_iv);
                TextView tv=(TextView) view.findViewById(R.id.item_menu_dialog_tv);
                iv.setBackgroundResource(R.drawable.emicrodialogerror);
                tv.setText(getResources().getString(R.string.paybill_canclewechatiserror));
            }
            builder.setView(view);
            qxbdwxdialog=builder.create();
            qxbdwxdialog.show();
            TimeCount timeCount=new TimeCount(2000, 1000);
            timeCount.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes whichever result dialog is showing once the countdown ends and finishes the screen
     * with RESULT_OK.
     */
    public class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Both checks can pass only if both dialogs were created during this screen's life.
            if (bdmembersdialog!=null){
                bdmembersdialog.dismiss();
                Intent intent = new Intent();
                // RESULT_OK goes back to the caller whether the server reply was a success or an
                // error.
                setResult(RESULT_OK, intent);
                finish();
            }
            if (qxbdwxdialog!=null){
                qxbdwxdialog.dismiss();
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }


        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Handles the GetBillInfo reply and shows NeedPayFee as the table total. Any reply whose state
     * is not SUCCESS, or whose cmd is not GetBillInfo, shows its content as a toast and closes the
     * screen.
     */
    public void GetInfoCallBack(Object obj) {
        try {
            JSONObject jKt = new JSONObject(obj.toString());
            if (jKt.getString("state").equals("SUCCESS")
                    && jKt.getString("cmd").equals("GetBillInfo")) {
                JSONObject jBill = jKt.getJSONObject("content");
                bdmemberstodesk_alltablemoneytv.setText(jBill.getString("NeedPayFee"));
            } else {
                Toast.makeText(BdMenberstoDesk_Activity.this, jKt.getString("content"), Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Routes each server reply by its URIL code to one of this activity's callbacks; codes not
     * listed are ignored.
     */
    public class BdMemberstoDeskHandler extends Handler {

        /**
         * Used by the field initializer, which binds the handler to the looper of the thread that
         * builds the activity, the main thread, so callbacks can change views.
         */
        public BdMemberstoDeskHandler() {
        }

        public BdMemberstoDeskHandler(Looper L) {
            super(L);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case URIL.WXHY
                        :
                    WXHYCallBack(msg.obj);
                    break;
                case URIL.BDHY:
                    BdMembersCallBack(msg.obj);
                    break;
                case URIL.QXBDHY:
                    QXBDCallBack(msg.obj);
                    break;
                case URIL.GetBillInfo:
                    GetInfoCallBack(msg.obj);
                    break;
                case URIL.ConnectServerFailed:
                    // The message object's text is passed on for display.
                    MyApplication.ShowConnectionError(BdMenberstoDesk_Activity.this, msg.obj.toString());
                    break;
            }
        }
    }


}
