/*
 * Login screen that sends the user name, password and device code to a chosen server. Once the
 * server accepts, it wipes cached menu, table and bill data, stores the credentials and waits for
 * the first sync to finish before opening MainActivity. Control runs from onClick to login to
 * MyApplication.CallServer. The reply arrives on LoginHanlder, which passes it to loginCallBack;
 * that starts the main connection and the 500 ms counthandler poll. The poll drives the progress
 * overlay from SyncProcess progress and Network.isConnected. The back key cancels a sync in
 * progress.
 */
package com.obmenia.newphone.start;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.model.LoginInfo;
import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MHTTableArea;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.MhtBillProductPackage;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.model.ProductCategory;
import com.obmenia.model.ProductPackage;
import com.obmenia.model.ProductPackageGroup;
import com.obmenia.model.RejectReason;
import com.obmenia.model.Unit;
import com.obmenia.network.Network;
import com.obmenia.network.SyncProcess;
import com.obmenia.newphone.R;
import com.obmenia.newphone.base.SpUtil;
import com.obmenia.newphone.base.URIL;
import com.obmenia.newphone.main.MainActivity;
import com.sunmi.peripheral.printer.InnerResultCallbcak;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements OnClickListener {
	private Button login_submit=null;
	private EditText login_username=null;
	private EditText login_userpwd=null;
	private EditText login_selectserverid_tv=null;
	private TextView login_selectserver_tv=null;
	private TextView load_progresstv=null;
	private TextView jumptowatch=null;
	FrameLayout progress_linear=null;
	private String ipAddress="";
	private String usernameString="";
	private String passwordString="";
	/**
	 * Receives the server's reply to CallServer as a Message; onDestroy clears and nulls it.
	 */
	LoginHanlder hanlder=new LoginHanlder();
	ProgressBar load_progressBar=null;
	/**
	 * True while the progress overlay is showing. The poll uses it to set up the overlay only on
	 * the first tick.
	 */
	Boolean isLoading=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MyApplication) getApplication()).addActivity(this);
		setContentView(R.layout.activity_login);
		initView();
		setListener();
	}
	private void initView() {
		login_submit=(Button)findViewById(R.id.login_submit);
		login_selectserver_tv=(TextView)findViewById(R.id.login_selectserver_tv);
		load_progresstv=(TextView)findViewById(R.id.load_progresstv);
		jumptowatch=(TextView)findViewById(R.id.jumptowatch);
		login_selectserverid_tv=(EditText)findViewById(R.id.login_selectserverid_tv);
		login_username=(EditText)findViewById(R.id.login_username);
		login_userpwd=(EditText)findViewById(R.id.login_userpwd);
		load_progressBar = (ProgressBar)findViewById(R.id.load_progressBar);
		progress_linear= (FrameLayout)findViewById(R.id.progress_linear);
		// Prefills the form from the last successful login, which loginCallBack saves under this
		// same fixed id.
		LoginInfo logininfo= ModelBase.db.findById("1234", LoginInfo.class);
		if(logininfo!=null){
			login_username.setText(logininfo.getLoginname());
			login_userpwd.setText(logininfo.getLoginpwd());
			login_selectserverid_tv.setText(logininfo.getLoginserver());
		}
		// In debug mode, a preset server and user name replace the saved ones.
		if(CommonUtils.getIsDebugMode(this)){
			//服务器地址
			login_selectserverid_tv.setText("192.168.2.5");
			//用户
			login_username.setText("Admin");
		}
	}
	/**
	 * Returns the default display's height in pixels, read through WindowManager.
	 */
	public int getScreenHeight(Context context){
		WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.heightPixels;
	}
	@Override
	protected void onResume() {
		super.onResume();
		System.gc();
	}
	private void setListener() {
		login_submit.setOnClickListener(this);
		login_selectserver_tv.setOnClickListener(this);
		jumptowatch.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_submit:
				// Server and user name are required, but the password may be empty. The button
				// stays unclickable until LoginHanlder gets a reply.
				if(!TextUtils.isEmpty(login_username.getText().toString())&&!TextUtils.isEmpty(login_selectserverid_tv.getText().toString())){
					// The trimmed server goes into both MyApplication.serverIp and ipAddress
					// before the request is sent. These trimmed values are what loginCallBack
					// later saves.
					MyApplication.serverIp= ipAddress=login_selectserverid_tv.getText().toString().trim();
					usernameString=login_username.getText().toString().trim();
					passwordString=login_userpwd.getText().toString().trim();
					isLoading=false;
					login_submit.setClickable(false);
					login_submit.setText(R.string.start_login_loging);
					login(usernameString,passwordString);
				}else{
					Toast.makeText(LoginActivity.this, R.string.start_login_serverandcustomernameisneed, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.login_selectserver_tv:
				Intent serverselectview=new Intent(LoginActivity.this,LinkServerActivity.class);
				// Request code 100 is matched in onActivityResult to read back the chosen server.
				startActivityForResult(serverselectview,100);
				break;
			case R.id.jumptowatch:
				Intent jumptointroview=new Intent(LoginActivity.this,LoginJumptoIntrActivity.class);
				startActivity(jumptointroview);
				break;
			default:
				break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){  
        // Only a successful result from the server picker fills the server field, taken from its
        // "result" extra.
        if(resultCode == Activity.RESULT_OK && requestCode == 100){  
            Bundle bundle = data.getExtras();  
            String scanResult = bundle.getString("result"); 
            login_selectserverid_tv.setText(scanResult);
        }  
    }  
	/**用户登录处理*/
	private void login(String username, String userpwd) {
		//{'CMD':'DL','CONTENT':{'DeviceCode':'...','UserName':'...','Password':'...'}}
		String msgtTextString="";
		// If building the JSON fails, the method returns and nothing is sent to the server.
		try {
			JSONObject content = new JSONObject();
			content.put("DeviceCode", MyApplication.macId);
			content.put("UserName", username);
			content.put("Password", userpwd);
			JSONObject request = new JSONObject();
			request.put("CMD", "DL");
			request.put("CONTENT", content);
			msgtTextString = request.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// The reply comes back as a Message to hanlder, which calls loginCallBack for the DL case.
		MyApplication.CallServer(msgtTextString, hanlder);
	};
	/**登录返回结果处理*/
	private void loginCallBack(final Object obj) {
		try {
			// A reply that is not valid JSON, or has no state key, throws JSONException and only
			// prints the stack trace.
			JSONObject json = new JSONObject(obj.toString());
			Object state = json.get("state");
			// The parsed state value is compared with the string SUCCESS. Any other value shows
			// the server's content text as a toast.
			if (state.equals("SUCCESS")) {
				SpUtil spUtil = new SpUtil(this);
				//如果上一个账号已经登录，先关闭正在连接的线程，再运行该账号的线程
				if(spUtil.isLogined()&& Network.isConnected){
					Network.closeConnection();
					spUtil.setSecondLogined(true);
				}else{
					spUtil.setSecondLogined(false);
				}
				// Cached categories, products, tables, units, reject reasons, bills and packages
				// are emptied so the new sync starts from nothing. The logged-in flag stays false
				// until the poll sees progress reach 100.
				ModelBase.db.deleteAll(ProductCategory.class);
				ModelBase.db.deleteAll(Product.class);
				ModelBase.db.deleteAll(MHTTableArea.class);
				ModelBase.db.deleteAll(MHTTable.class);
				ModelBase.db.deleteAll(Unit.class);
				//删除退菜原因数据
				ModelBase.db.deleteAll(RejectReason.class);
				ModelBase.db.deleteAll(MHTBill.class);
				ModelBase.db.deleteAll(MhtBillProduct.class);
				ModelBase.db.deleteAll(MhtBillProductPackage.class);
				ModelBase.db.deleteAll(ProductPackage.class);
				ModelBase.db.deleteAll(ProductPackageGroup.class);
				spUtil.setLogined(false);
				// Updates the existing record or creates it under the fixed id, so at most one
				// saved login exists.
				LoginInfo logininfo = ModelBase.db.findById("1234",LoginInfo.class);
				if (logininfo != null) {
					LoginInfo logininfonew=ModelBase.db.findById("1234", LoginInfo.class);
					logininfonew.setLoginserver(ipAddress);
					logininfonew.setLoginname(usernameString);
					logininfonew.setLoginpwd(passwordString);
					ModelBase.db.update(logininfonew);
				}else{
					LoginInfo linfo=new LoginInfo();
					linfo.setLogininfoId("1234");
					linfo.setLoginserver(ipAddress);
					linfo.setLoginname(usernameString);
					linfo.setLoginpwd(passwordString);
					ModelBase.db.save(linfo);
				}
				MyApplication.mUserServer=ipAddress;
				MyApplication.mUserName=usernameString;
				MyApplication.mUserPwd=passwordString;
				//记录开始连接的时间
				nowtime = System.currentTimeMillis();
				// Progress is reset before the connection starts, so the poll cannot see a stale
				// 100 from an earlier session.
				SyncProcess.setProcess(0);
				MyApplication.ConnectionMainThread();
				// The first poll runs 500 ms after the connection starts.
				counthandler.sendEmptyMessageDelayed(0,500);
			} else {
				Toast.makeText(LoginActivity.this, json.get("content").toString(), Toast.LENGTH_SHORT).show();				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private long nowtime=0;
	private long lasttime=0;
	/**
	 * Polls every 500 ms. If connected and progress is below 100, it shows the overlay once and
	 * updates the percent. If connected at exactly 100, it marks the user logged in, opens
	 * MainActivity and stops. If not connected, it keeps polling until more than 1000 ms have
	 * passed since nowtime, then gives up. For example, with login at t=0, the ticks at 500 and
	 * 1000 ms poll again, and the tick at 1500 ms shows the error.
	 */
	private Handler counthandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			lasttime = System.currentTimeMillis();
			//loading界面的显示触发条件 1.登录按钮被点击 2. 还未大于100
			if(SyncProcess.getProcess()<100&&Network.isConnected){
				if(!isLoading){
					progress_linear.setBackgroundResource(R.color.loadingcolor);
					load_progresstv.setVisibility(View.VISIBLE);
					load_progressBar.setVisibility(View.VISIBLE);
					login_submit.setClickable(false);
					login_selectserver_tv.setClickable(false);
					jumptowatch.setClickable(false);
				}
				isLoading=true;
				load_progresstv.setText(String.valueOf(SyncProcess.getProcess()));
				counthandler.sendEmptyMessageDelayed(0,500);
			}else if(Network.isConnected) {
				if(Network.isConnected&&SyncProcess.getProcess()==100) {
					isLoading = false;
					SpUtil spUtil = new SpUtil(LoginActivity.this);
					spUtil.setLogined(true);
					progress_linear.setBackgroundResource(R.color.White);
					load_progresstv.setVisibility(View.GONE);
					load_progressBar.setVisibility(View.GONE);
					login_submit.setClickable(true);
					login_selectserver_tv.setClickable(true);
					jumptowatch.setClickable(true);
					List<Activity> activities = ((MyApplication) getApplication()).getActivities();
					//第二次登录时，销毁旧activity
					if(spUtil.isSecondLogined()){
						for(int i=0; i<activities.size(); i++){
							if(activities.get(i).getClass() != LoginActivity.class){
								activities.get(i).finish();
							}
						}
					}
					// No further message is posted in this branch, so polling ends when the
					// activity hands over.
					startActivity(new Intent(LoginActivity.this, MainActivity.class));
					LoginActivity.this.finish();
				}
			}else if(lasttime-nowtime>1000&&!Network.isConnected){
				isLoading = false;
				//重置nowtime
				nowtime=0;
				lasttime=0;
				progress_linear.setBackgroundResource(R.color.White);
				load_progresstv.setVisibility(View.GONE);
				load_progressBar.setVisibility(View.GONE);
				login_submit.setClickable(true);
				login_selectserver_tv.setClickable(true);
				jumptowatch.setClickable(true);
				// Drops any queued tick so polling stops after the timeout.
				counthandler.removeCallbacksAndMessages(null);
				Toast.makeText(LoginActivity.this, R.string.start_login_serverloginerror, Toast.LENGTH_SHORT).show();
			}else{
				// Not connected yet, within the first second: poll again.
				counthandler.sendEmptyMessageDelayed(0,500);
			}

		}
	};
	/**
	 * Printer result listener that shows a completion toast when res is 0 and an error toast
	 * otherwise. The toast is posted to the UI thread because it touches the activity. The other
	 * three callbacks do nothing.
	 */
	InnerResultCallbcak mCallback = new InnerResultCallbcak() {
		@Override
		public void onPrintResult(final int res, String msg) throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(res==0){
						Toast.makeText(LoginActivity.this, "打印完成", Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(LoginActivity.this, "打印出错", Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		@Override
		public void onRaiseException(int code, String msg) throws RemoteException {
		}

		@Override
		public void onReturnString(String result) throws RemoteException {
		}

		@Override
		public void onRunResult(boolean isSuccess) throws RemoteException {
		}
	};
	@SuppressLint("HandlerLeak")
	public  class LoginHanlder extends Handler {
		public LoginHanlder() {
			super();
		}
		public LoginHanlder(Looper L) {
			super(L);
		}
		@Override
		public void handleMessage(Message msg) {
			// Every reply, whatever its kind, re-enables the login button and restores its label
			// before being dispatched on msg.what.
			login_submit.setClickable(true);
			login_submit.setText(R.string.start_login_login);
			switch (msg.what) {
			case URIL.ConnectServerFailed:
				// The connection error dialog or message shows the text carried in msg.obj.
				MyApplication.ShowConnectionError(LoginActivity.this, msg.obj.toString());
				break; 
			case URIL.DL:
				loginCallBack(msg.obj);
				break;

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending messages are dropped so that no later poll or server reply touches this
		// activity's views after it is destroyed.
		if(hanlder!=null){
			hanlder.removeCallbacksAndMessages(null);
			hanlder=null;
		}
		if(counthandler!=null){
			counthandler.removeCallbacksAndMessages(null);
			counthandler=null;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			// Pressing back during the sync overlay cancels the sync: polling stops and the
			// connection closes. Returning false without calling super keeps the activity open.
			// Outside the overlay, back behaves normally.
			if(load_progresstv.getVisibility()==View.VISIBLE&&load_progressBar.getVisibility()==View.VISIBLE) {
				progress_linear.setBackgroundResource(R.color.White);
				load_progresstv.setVisibility(View.GONE);
				load_progressBar.setVisibility(View.GONE);
				login_submit.setClickable(true);
				login_selectserver_tv.setClickable(true);
				jumptowatch.setClickable(true);
				counthandler.removeCallbacksAndMessages(null);
				Network.closeConnection();
				isLoading = false;
				return false;
			}else{
				return super.dispatchKeyEvent(event);
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
