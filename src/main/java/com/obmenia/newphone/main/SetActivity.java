/*
 * Settings screen that shows the logged-in user, server address and connection state, stores three
 * checkbox preferences through SpUtil, and opens the server and user screens. A data sync starts
 * in onClick, which locks the controls, resets SyncProcess to 0 and calls
 * MyApplication.ConnectionMainThread. counthandler then polls every 500 ms until progress reaches
 * 100 or the connection fails, and either outcome unlocks the controls again. A log upload
 * collects the plain files in the log folder and posts each one, with results reported to
 * uploadHandler, which onCreate builds before any click can arrive.
 */
package com.obmenia.newphone.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.business.CustomToast;
import com.obmenia.business.SunmiPrintHelper;
import com.obmenia.business.Utils;
import com.obmenia.network.Network;
import com.obmenia.network.SyncProcess;
import com.obmenia.newphone.R;
import com.obmenia.newphone.base.SpUtil;
import com.obmenia.newphone.base.URIL;
import com.obmenia.newphone.start.LogToFile;
import com.obmenia.newphone.start.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SetActivity extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{
  
	private LinearLayout set_linearlayout1=null;
	private LinearLayout set_linearlayout2=null;
	private LinearLayout set_linearlayout4=null;
	private	LinearLayout set_OpenLogFolder=null;
	private	LinearLayout set_UploadLogs=null;
	private LinearLayout lineAutoCheckout=null;
	private LinearLayout lineAutoPrintBill=null;
	private LinearLayout set_sync_base_data=null;
	private LinearLayout setting_operate_frame=null;
	private FrameLayout setting_main_frame=null;
	private FrameLayout setting_progress_frame=null;
	/**
	 * 用户名的textview和登录状态的textview
	 */
	private TextView set_current_username=null,set_current_serveridtv=null,set_tagstate=null;
	private TextView setting_load_progresstv=null;

	private CheckBox set_autologin_typecb=null;
	private CheckBox chkPrintCheckout=null;
	private CheckBox chkAutoPrintBill=null;
	
	private ImageView set_backiv=null;

	private ProgressBar setting_load_progressBar=null;
	/**
	 * Connection state passed by the caller in the "tag" extra, false when absent; it picks the
	 * green or red status text and is forwarded to CurrentServerActivity.
	 */
	Boolean Tag=false;
	private Dialog _loadingDlg = null;//上传log时显示的进度条，注意不和同步基础数据使用的进度条混淆
	
	private Handler uploadHandler = null;
	
	private long nowtime = 0;//记录同步数据开始的时间
	private long lasttime = 0;//记录中途最后的时间，和nowtime进行比较，判定连接是否超时或失败
	/**
	 * Polls sync progress every 500 ms, and refreshes lasttime on each tick and the percentage
	 * text while Network.isConnected is true. While disconnected for more than 1000 ms since the
	 * sync started, the error toast shows and the controls unlock.
	 */
	private Handler counthandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(Network.isConnected){
				lasttime = System.currentTimeMillis();//更新最后的时间
				setting_load_progresstv.setText(String.valueOf(SyncProcess.getProcess()));
				counthandler.sendEmptyMessageDelayed(0, 500);
				// Reaching 100 also cancels the tick queued just above, so polling ends here.
				if(SyncProcess.getProcess()==100){
					counthandler.removeCallbacksAndMessages(null);
					//同步到表格到mainactivity页面
					sendRefreshTableMsg();
					// The controls unlock only when CustomToast delivers a message to this
					// handler, not when the toast is requested.
					CustomToast.ToastSuccess(SetActivity.this, "同步完成", new Handler(){
						@Override
						public void handleMessage(Message msg) {
							setControlSyncingState(false);
						}
					});
				}
			}else{
				// Example: a sync started at t=0 that stays disconnected sees spans of about 500
				// and 1000 ms, which keep polling, and fails on the tick near 1500 ms.
				lasttime = System.currentTimeMillis();
				// Error only once the recorded span exceeds 1000 ms; until then polling goes on.
				if((lasttime - nowtime) > 1000) {//判断是否已经页面已经操作1秒钟，1秒钟还没连接上就认为是出现了连接错误
					counthandler.removeCallbacksAndMessages(null);
					CustomToast.ToastError(SetActivity.this, "同步数据发生错误，连接失败，请稍后重试!");
					setControlSyncingState(false);
				} else {
					counthandler.sendEmptyMessageDelayed(0, 500);
				}
			}
			
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A sync still being polled stops being polled with the screen.
		counthandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the keep-screen-on flag is on the window from the start.
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		super.onCreate(savedInstanceState);
		//添加Activity到管理堆栈
		((MyApplication)getApplication()).addActivity(this);
		setContentView(R.layout.activity_set);
		Intent intent = getIntent();
		if(intent!=null){
			Tag = intent.getBooleanExtra("tag", false);
		} else{
			// finish() only schedules the close, so initView, setListener and buildUploadHandler
			// still run after it.
			finish();
		}
		initView();
		setListener();
		//创建处理上传log结果的Handler
		buildUploadHandler();
	}
	
	private void initView(){
		 set_linearlayout1 = (LinearLayout) findViewById(R.id.set_linearlayout1);
		 set_linearlayout2 = (LinearLayout) findViewById(R.id.set_linearlayout2);
		 set_linearlayout4 = (LinearLayout) findViewById(R.id.set_linearlayout4);
		 setting_main_frame = (FrameLayout) findViewById(R.id.setting_main_frame);
		 set_OpenLogFolder = (LinearLayout) findViewById(R.id.set_OpenLogFolder);
		 lineAutoCheckout = (LinearLayout) findViewById(R.id.lineAutoCheckout);
		 lineAutoPrintBill = (LinearLayout) findViewById(R.id.lineAutoPrintBill);
		 set_UploadLogs = (LinearLayout) findViewById(R.id.set_UploadLogs);
		 set_sync_base_data = (LinearLayout) findViewById(R.id.set_sync_base_data);
		 setting_operate_frame = (LinearLayout) findViewById(R.id.setting_operate_frame);
		 
		 set_current_username = (TextView) findViewById(R.id.set_current_username);
		 set_current_serveridtv = (TextView) findViewById(R.id.set_current_serveridtv);
		 set_tagstate = (TextView) findViewById(R.id.set_tagstate);
		 setting_progress_frame = (FrameLayout) findViewById(R.id.setting_progress_frame);
		 setting_load_progresstv = (TextView)findViewById(R.id.setting_load_progresstv);
		 
		 set_autologin_typecb = (CheckBox) findViewById(R.id.set_autologin_typecb);
		 chkAutoPrintBill = findViewById(R.id.chkAutoPrintBill);
		 chkPrintCheckout = findViewById(R.id.chkPrintCheckout);

		 set_backiv = (ImageView) findViewById(R.id.set_backiv);
		 setting_load_progressBar = (ProgressBar)findViewById(R.id.setting_load_progressBar);

		 /*显示用户名*/
		set_current_username.setText(MyApplication.mUserName);
		//显示当前用户登录的server地址
		set_current_serveridtv.setText(MyApplication.mUserServer);
		 // The progress overlay stays hidden until a sync starts.
		 setting_progress_frame.setVisibility(View.GONE);
		 if (Tag){
		 	set_tagstate.setText(getResources().getString(R.string.set_linknormal));
		 	set_tagstate.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
		 	set_current_serveridtv.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
		 }else{
		 	set_tagstate.setText(getResources().getString(R.string.set_linkisnonormal));
		 	set_tagstate.setTextColor(getResources().getColor(R.color.Red));
		 	set_current_serveridtv.setTextColor(getResources().getColor(R.color.Red));
		 }

		SpUtil spUtil = new SpUtil(SetActivity.this);
		set_autologin_typecb.setChecked(spUtil.isLogined());
		// The auto-checkout row is hidden whether or not a printer exists; with a printer only the
		// auto-print-bill row shows, though both checkboxes load their saved values.
		lineAutoCheckout.setVisibility(View.GONE);
		if(!SunmiPrintHelper.HasPrinter()){
			//没有打印机，隐藏自动打印账单功能
			lineAutoCheckout.setVisibility(View.GONE);
			lineAutoPrintBill.setVisibility(View.GONE);
		}else {
			chkPrintCheckout.setChecked(spUtil.isPrintCheckout());
			chkAutoPrintBill.setChecked(spUtil.isPrintBill());
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only the text changes here: the colour set in initView stays, and a restored connection
		// does not switch the text back.
		if(!Network.isConnected){
		 	set_tagstate.setText(getResources().getString(R.string.set_linkisnonormal));
		}
	}

	private void setListener() {
	     set_linearlayout1.setOnClickListener(this);
		 set_linearlayout2.setOnClickListener(this);
		 set_linearlayout4.setOnClickListener(this);
		 set_OpenLogFolder.setOnClickListener(this);
		 set_UploadLogs.setOnClickListener(this);

		 set_backiv.setOnClickListener(this);
		 // Listeners are attached after initView has restored the saved values, so restoring them
		 // does not write them back to SpUtil.
		 set_autologin_typecb.setOnCheckedChangeListener(this);
		chkAutoPrintBill.setOnCheckedChangeListener(this);
		chkPrintCheckout .setOnCheckedChangeListener(this);
		 set_sync_base_data.setOnClickListener(this);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each toggle is saved at once through a fresh SpUtil.
		switch (buttonView.getId()) {
			case R.id.set_autologin_typecb:
			/***
			 * 自动登录使能开关的保存
			 */
			new SpUtil(SetActivity.this).setLogined(isChecked);
			break;
			case R.id.chkAutoPrintBill:
				new SpUtil(SetActivity.this).setPrintBill(isChecked);
				break;
				case R.id.chkPrintCheckout:
					new SpUtil(SetActivity.this).setPrintCheckout(isChecked);
					break;
			default:break;
		}
	}
	@Override
	public void onClick(View v) {
		// While syncing, the operate frame is disabled, but disabling a parent does not stop its
		// children's click listeners, so this check drops every tap instead.
		if(!setting_operate_frame.isEnabled()){
			//不能操作的界面
			return;
		}
		switch (v.getId()) {
		case R.id.set_linearlayout1:
			/*进入切换网络服务器地址页面*/
			Intent intent = new Intent(SetActivity.this, CurrentServerActivity.class);
			intent.putExtra("tag", Tag);
			startActivity(intent);
			break;
		case R.id.set_linearlayout2:
			/*进入切换登录用户界面*/
			startActivity(new Intent(SetActivity.this, SetCurrent_LoginUser_Activity.class));
			break;
		case R.id.set_OpenLogFolder:
			String logPath = LogToFile.getLogPath();
			// A null or empty path gets a toast; otherwise a dialog shows the folder path appended
			// to the notice text.
			if(logPath == null || logPath.isEmpty()){
				//未开启log，无法查看log文件
				Toast.makeText(this, getResources().getString(R.string.set_logNotEnabledInThisVersion) , Toast.LENGTH_LONG).show();
			}else {
				//在本版本中已开启log功能，请手动使用文件管理器查看
				new AlertDialog.Builder(this)
						.setTitle(getResources().getString(R.string.set_notice))
						.setMessage(getResources().getString(R.string.set_pleaseOpenThisFolderByFileManager) + logPath)
						.setPositiveButton(getResources().getString(R.string.set_OK), null)
						.show();
			}
			break;
		case R.id.set_UploadLogs:
			// The dialog is dismissed once the loop returns or a call throws, and the upload
			// results arrive later through uploadHandler.
			_loadingDlg = CustomToast.ToastLoading(this);

			List<File> needToUploadFiles = getNeedToUploadFiles();
			try {
				// The base address comes from a system property with a fallback, and the shop id
				// goes in the query string.
				String url = System.getProperty("obmenia.log.server", "https://logs.example") + "/Uploading/uploadDebugFiles?shopId=" + MyApplication.shopId;
				for (File file : needToUploadFiles) {
					Utils.uploadFile(file, url, uploadHandler);
				}

				_loadingDlg.dismiss();
			}catch (Exception e){
				_loadingDlg.dismiss();
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.set_backiv:
			/*返回首页*/
			this.finish();
			break;
		case R.id.set_sync_base_data:
			// Controls lock and progress resets to 0 before the connection starts, so the first
			// poll cannot read a leftover 100 from an earlier sync.
			setControlSyncingState(true);
			nowtime = System.currentTimeMillis();
			SyncProcess.setProcess(0);
			//建立socket连接，同步数据
			MyApplication.ConnectionMainThread();
			// The first poll runs 500 ms after the connection is started.
			counthandler.sendEmptyMessageDelayed(0, 500);
			
			break;
		}
	}

	/**
	 * 获取需要提交的log文件
	 * @return 需要提交的文件列表
	 */
	private List<File> getNeedToUploadFiles() {
		// Returns an empty list when the log path is null or listFiles gives null; subfolders are
		// skipped, not searched.
		ArrayList<File> files = new ArrayList<>();
		String logPath = LogToFile.getLogPath();
		if(logPath == null){
			return files;
		}
		File logFolder = new File(logPath);
		File[] logFolderFiles = logFolder.listFiles();
		if(logFolderFiles == null){
			return files;
		}

		for(File f : logFolderFiles){
			if(!f.isDirectory()){
				files.add(f);
			}
		}

		return files;
	}


    private void openAssignFolder(String path) {
        Intent it2 = new Intent();
        it2.setComponent(new ComponentName("com.linxcool","com.linxcool.PlaneActivity"));
        it2.setAction("android.intent.action.MAIN");
        it2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it2);

    }

    private void buildUploadHandler() {
		// Created on the main thread, so the toasts below run on the UI thread.
		uploadHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what)
				{
					// A "code" of 0 means success, and any other code shows the server's
					// "message"; a reply that is not JSON or lacks those keys throws JSONException
					// and is shown raw.
					case URIL.Succeed://上传完成，msg.obj为服务器返回内容
						try {
							JSONObject jsonObject = new JSONObject(msg.obj.toString());
							if(jsonObject.getInt("code") == 0){
								Toast.makeText(SetActivity.this, "上传成功", Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(SetActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							Toast.makeText(SetActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
						}
						break;
					case URIL.Error://上传出错
						// msg.obj carries the error text to show.
						Toast.makeText(SetActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
						break;
					default:
						break;
				}
			}
		};
    }

	/***
	 * 设置控件的交互状态
	 * @param controlSyncingState 同步状态？
	 */
	private void setControlSyncingState(boolean controlSyncingState){
		// True puts a semi-transparent overlay over the screen and disables the operate frame and
		// the three checkboxes; false hides the overlay and enables them again.
		if(controlSyncingState){
			//设置控件状态到同步模式
			setting_progress_frame.setVisibility(View.VISIBLE);
			setting_progress_frame.setBackgroundColor(Color.parseColor("#50555555"));
			setting_operate_frame.setEnabled(false);
			set_autologin_typecb.setEnabled(false);
			chkAutoPrintBill.setEnabled(false);
			chkPrintCheckout.setEnabled(false);
		}else{
			//设置控件状态回待操作模式
			setting_progress_frame.setVisibility(View.GONE);
			setting_operate_frame.setEnabled(true);
			set_autologin_typecb.setEnabled(true);
			chkAutoPrintBill.setEnabled(true);
			chkPrintCheckout.setEnabled(true);
		}
	}

	/**
	 * 发送更新桌台状态信息，让桌台刷新桌台状态
	 */
	private void sendRefreshTableMsg() {
		// If MainActivity has not set its handler, the refresh is skipped without notice.
		if(MainActivity.mainhandler == null){
			return;
		}
		Message msg = MainActivity.mainhandler.obtainMessage();
		// 消息标记
		msg.what = URIL.KTRefresh;
		// MainActivity's handler receives KTRefresh and refreshes the table states from the synced
		// data.
		msg.sendToTarget();
	}
}
