/*
 * Splash screen that shows the app version and, after two seconds, picks the next screen. Without
 * a saved login it opens NewGuide; with the stored LoginInfo record it sets the server address,
 * starts the connection threads and checks sync progress every 500 ms. When SyncProcess reaches
 * 100 while Network.isConnected is true, it sends a DL login command with the stored credentials.
 * LoginHanlder passes the reply to loginCallBack, which opens MainActivity on SUCCESS and
 * LoginActivity otherwise. Any failure along the way ends on LoginActivity.
 */
package com.obmenia.newphone.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.model.LoginInfo;
import com.obmenia.model.ModelBase;
import com.obmenia.network.Network;
import com.obmenia.network.SyncProcess;
import com.obmenia.newphone.R;
import com.obmenia.newphone.base.SpUtil;
import com.obmenia.newphone.base.URIL;
import com.obmenia.newphone.main.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {

    private String ipAddress = "";// 服务器地址
    private String usernameString = "";// 用户名称
    private String passwordString = "";// 用户密码
    private TextView txtVersion = null;
    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * login replies are handled on the UI thread.
     */
    LoginHanlder hanlder = new LoginHanlder();
    // 轮询同步进度，同步完成后自动登录
    private Handler counthandler = new Handler() {
        public void handleMessage(Message msg) {
            // Progress below 100 while connected checks again in 500 ms; if Network.isConnected is
            // false at any check, including the first one 500 ms after the connect threads start,
            // the last branch sends the user to LoginActivity.
            if (SyncProcess.getProcess() < 100 && Network.isConnected) {
                counthandler.sendEmptyMessageDelayed(0, 500);
            } else if (SyncProcess.getProcess() == 100 && Network.isConnected) {
                // The same fixed id is used for the saved login record in onCreate and in
                // loginCallBack.
                LoginInfo loginInfo = ModelBase.db.findById("1234", LoginInfo.class);
                if (loginInfo != null) {
                    ipAddress = loginInfo.getLoginserver();
                    // Set again here because CallServerRunnable reads serverIp when its thread
                    // runs.
                    MyApplication.serverIp = ipAddress;
                    usernameString = loginInfo.getLoginname();
                    passwordString = loginInfo.getLoginpwd();
                    // JSONObject.quote wraps each credential in double quotes and escapes it, so a
                    // password a"b is sent as "a\"b"; DeviceCode is inserted without quoting.
                    MyApplication
                            .CallServer(
                                    "{'CMD':'DL','CONTENT':"
                                            + "{'DeviceCode':'"
                                            + MyApplication.macId
                                            + "','UserName':"
                                            + JSONObject.quote(loginInfo.getLoginname())
                                            + ",'Password':"
                                            + JSONObject.quote(loginInfo.getLoginpwd())
                                            + "}"
                                            + "}",
                                    hanlder);
                } else {
                    Toast.makeText(WelcomeActivity.this, R.string.start_serverlinkerror, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
                    finish();
                }
            } else {
                MyApplication.mUserServer = "";
                Toast.makeText(WelcomeActivity.this, R.string.start_serverlinkerror, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((MyApplication) getApplication()).addActivity(this);
        setContentView(R.layout.activity_welcome);

        initView();

        // 使用postDelayed方法，创建一个Runnable对象，设定2秒后执行run内的具体方法
        // Posted on counthandler, so onDestroy drops it when the screen is left before it runs.
        counthandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                SpUtil spUtil = new SpUtil(WelcomeActivity.this);
                // Without a saved login the guide opens, and NewGuide itself decides whether to
                // skip to LoginActivity.
                if (spUtil.isLogined())
                {
                    LoginInfo loginInfo = ModelBase.db.findById("1234", LoginInfo.class);
                    if (loginInfo != null) {
                        MyApplication.serverIp = loginInfo.getLoginserver();

                        MyApplication.ConnectionMainThread();
                        // onDestroy sets counthandler to null, so the check avoids posting to a
                        // handler that is gone.
                        if (counthandler != null) {
                            counthandler.sendEmptyMessageDelayed(0, 500);
                        }
                    } else {
                        Toast.makeText(WelcomeActivity.this, R.string.start_loginerrorrelogin, Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
                        finish();
                    }
                } else {
                    startActivity(new Intent(WelcomeActivity.this, NewGuide.class));
                    finish();
                }
            }
        }, 2000);
    }

    private void initView() {

        txtVersion = (TextView) findViewById(R.id.txtVersion);
        String versionName = getAppVersionName(this);
        // An empty version name shows just "V".
        txtVersion.setText("V" + versionName);
    }

    /**
     * 返回当前程序版本名
     */
    private String getAppVersionName(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "";
        }
        return versionName;
    }

    private void loginCallBack(Object result) {
        try {
            JSONObject jsonResult = new JSONObject(result.toString());
            Log.i("TAG", jsonResult.toString());
            // If "state" is missing, get throws JSONException; the catch only prints it, and the
            // activity stays open with no navigation.
            if (jsonResult.get("state").equals("SUCCESS")) {

                if (ModelBase.db.findById("1234", LoginInfo.class) != null) {
                    LoginInfo loginInfo = ModelBase.db.findById("1234", LoginInfo.class);
                    // These fields hold what counthandler read from this same record just before
                    // the login call.
                    loginInfo.setLoginserver(ipAddress);
                    loginInfo.setLoginname(usernameString);
                    loginInfo.setLoginpwd(passwordString);
                    ModelBase.db.update(loginInfo);
                }
                // Later screens read the logged-in server and user from these static fields.
                MyApplication.mUserServer = ipAddress;
                MyApplication.mUserName = usernameString;
                MyApplication.mUserPwd = passwordString;

                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(WelcomeActivity.this, R.string.start_loginerrorrelogin, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(WelcomeActivity.this,
                        LoginActivity.class);
                startActivity(intent);
                finish();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes queued login replies and the pending two-second runnable so neither reaches a
        // destroyed activity.
        if (hanlder != null) {
            hanlder.removeCallbacksAndMessages(null);
            hanlder = null;
        }
        if (counthandler != null) {
            counthandler.removeCallbacksAndMessages(null);
            counthandler = null;
        }

    }

    public class LoginHanlder extends Handler {
        public LoginHanlder() {
        }

        public LoginHanlder(Looper L) {
            super(L);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case URIL.DL:
                    loginCallBack(msg.obj);
                    break;
                case URIL.ConnectServerFailed: {
                    // Shows the error but does not navigate, so the welcome screen stays open.
                    MyApplication.ShowConnectionError(WelcomeActivity.this, msg.obj.toString());
                }
                break;

            }
        }
    }

}
