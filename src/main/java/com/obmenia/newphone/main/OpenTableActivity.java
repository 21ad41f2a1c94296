/*
 * Opens a table: it loads the stored table by the id passed in the intent, shows its name, the
 * current time and its people count, and lets the user adjust the count and add a bill note.
 * Confirm builds a KT command string and hands it to MyApplication.CallServer together with
 * opentableHandler. The reply comes back as a Message to that handler, which passes KT replies to
 * ktCallBack. ktCallBack shows a success or failure dialog, and TimeCount dismisses it after two
 * seconds and closes the screen.
 */
package com.obmenia.newphone.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmenia.model.MHTTable;
import com.obmenia.model.ModelBase;
import com.obmenia.newphone.R;
import com.obmenia.newphone.base.URIL;
import com.obmenia.newphone.start.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开台页面
 */
public class OpenTableActivity extends Activity implements android.view.View.OnClickListener{

	private TextView opentable_tableid = null;
	private TextView opentable_peoplesum = null;
	private TextView opentable_time = null;
	private TextView item_opentable_sumtv = null;
	private ImageView item_opentable_sub = null;
	private ImageView item_opentable_plus = null;
	private Button opentable_cancle = null;
	private Button opentable_makesure = null;
	private Button opentable_jumptomian = null;
	private EditText opentable_details_sumet = null;

	private LinearLayout opentable_linearlayout1 = null;  //开台信息，开台成功后，设置为不可见
	/**
	 * Built with the no-argument constructor during activity construction, so it binds to the main
	 * thread's looper, and ktCallBack runs there where it can touch views.
	 */
	OpenTableHandler opentableHandler = new OpenTableHandler();  //开台请求的Handler

	/**
	 * Holds the table's stored people count only for the first display; later +/- edits change
	 * just the item_opentable_sumtv text.
	 */
	private int count = 0;   //开台人数
	private MHTTable table = null;  //桌台信息

	Dialog ktdialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_opentable);
		((MyApplication)this.getApplication()).addActivity(this);

		//接收桌台信息
		Intent intent =this.getIntent();
		// The "tableId" extra must be present and must match a stored MHTTable, because initView
		// reads from table straight away.
		if(intent!=null){
			table = ModelBase.db.findById(intent.getExtras().get("tableId").toString(),MHTTable.class);
		}

		initView();
		setListener();
	}

	/**
	 * 初始化UI
	 */
	private void initView() {
		opentable_tableid = (TextView)this.findViewById(R.id.opentable_tableid);
		opentable_peoplesum = (TextView)this.findViewById(R.id.opentable_peoplesum);
		opentable_time = (TextView)this.findViewById(R.id.opentable_time);
		item_opentable_sumtv = (TextView)this.findViewById(R.id.item_opentable_sumtv);
		item_opentable_sub = (ImageView)this.findViewById(R.id.item_opentable_sub);
		item_opentable_plus = (ImageView)this.findViewById(R.id.item_opentable_plus);
		opentable_details_sumet = (EditText)this.findViewById(R.id.opentable_details_sumet);
		opentable_linearlayout1 = (LinearLayout)this.findViewById(R.id.opentable_linearlayout1);
		opentable_cancle = (Button)this.findViewById(R.id.opentable_cancle);
		opentable_makesure = (Button)this.findViewById(R.id.opentable_makesure);

		opentable_tableid.setText(table.getName());
		opentable_time.setText(this.getResources().getString(R.string.opentableandcleartable_opentabletimetv)+getTime());
		count = table.getPeopleCount();
		item_opentable_sumtv.setText(String.valueOf(count));
		opentable_peoplesum.setText(this.getResources().getString(R.string.opentableandcleartable_kgrstvkg)+String.valueOf(count)+this.getResources().getString(R.string.opentableandcleartable_ren));
	}

	/**
	 * 设置监听器
	 */
	private void setListener() {
		item_opentable_sub.setOnClickListener(this);
		item_opentable_plus.setOnClickListener(this);
		opentable_cancle.setOnClickListener(this);
		opentable_makesure.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.item_opentable_sub:
				changeSumtv(false);
				break;

			case R.id.item_opentable_plus:
				changeSumtv(true);
				break;

			case R.id.opentable_cancle:
				this.finish();
				break;
			case R.id.opentable_makesure:
				//点击确定开台，进行开台访问网络
				MyApplication.CallServer("{'CMD':'KT','CONTENT':{'" +
										 "DeviceCode':'"+MyApplication.macId+"','" +
										 "MhtTableCode':'"+table.getCode().toString()+"','" +
										 "Persons':"+item_opentable_sumtv.getText().toString()+",'" +
										 "UserName':'"+MyApplication.mUserName+"','" +
										 "TableAliases':'','" +
										 "BillNote':"+JSONObject.quote(opentable_details_sumet.getText().toString())+"}}",opentableHandler);
				break;
			default:
				break;
		}
	}

	/**
	 * 开台回调方法
	 * @param obj
	 */
	public void ktCallBack(Object obj){
		// Only state "SUCCESS" counts as opened, and any other value takes the error path with the
		// error icon. A reply without "state" throws JSONException, which is only logged, so no
		// dialog appears and the screen stays open.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(R.layout.item_menu_cuicaiok, null);
			JSONObject json = new JSONObject(obj.toString());

			if(json.getString("state").equals("SUCCESS")){
				opentable_linearlayout1.setVisibility(View.INVISIBLE);    //如果开台成功，则隐藏开台信息界面
				TextView tv = (TextView)layout.findViewById(R.id.item_menu_dialog_tv);
				tv.setText(this.getResources().getString(R.string.opentableandcleartable_opentableok));
				builder.setView(layout);

			}else{
				opentable_linearlayout1.setVisibility(View.VISIBLE);     //如果开台失败，则显示开台信息界面
				ImageView iv = (ImageView)layout.findViewById(R.id.item_menu_dialog_iv);
				TextView tv = (TextView)layout.findViewById(R.id.item_menu_dialog_tv);
				iv.setBackgroundResource(R.drawable.emicrodialogerror);
				tv.setText(this.getResources().getString(R.string.opentableandcleartable_opentableerror));
				builder.setView(layout);
			}
			// Both outcomes end the same way: the dialog shows, and TimeCount dismisses it and
			// finishes this activity after 2000 ms.
			builder.setInverseBackgroundForced(true);
			ktdialog = builder.create();
			ktdialog.show();
			new TimeCount(2000, 1000).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 *  开台人数递增递减方法
	 * @param mTag true:递增，false:递减
	 */
	public void changeSumtv(Boolean mTag) {
		//取原有开台人数
		int psum = Integer.valueOf(item_opentable_sumtv.getText().toString().trim());
		// The count is read back from the view, so it follows earlier edits. Increments have no
		// upper limit, and decrements stop at 0 (1 goes to 0, then stays at 0).
		if(mTag){
			item_opentable_sumtv.setText(String.valueOf(++psum));
		}else {
			if(psum>0){
				item_opentable_sumtv.setText(String.valueOf(--psum));
			}
		}

	}

	/**
	 * 获取系统时间
	 */
	private String getTime(){
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long time=System.currentTimeMillis();
		Date date=new Date(time);
		return format.format(date);
	}

	public class OpenTableHandler extends Handler {
		public OpenTableHandler() {
		}

		public OpenTableHandler(Looper L) {
			super(L);
		}

		public void handleMessage(Message msg) {// 开台Handler
			switch (msg.what) {
				// ConnectServerFailed reports a failed server call, and KT carries the KT response.
				// Other codes are ignored.
				case URIL.ConnectServerFailed: //调用服务器方法错误
					MyApplication.ShowConnectionError(OpenTableActivity.this, msg.obj.toString());
					break;
				case URIL.KT:   //开台方法
					ktCallBack(msg.obj);
					break;
				default:
					break;
			}
		}
	}

	public class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Finishes the activity only when a dialog exists; on this screen that always comes from
		 * ktCallBack.
		 */
		public void onFinish() {
			if(ktdialog != null){
				ktdialog.dismiss();
				OpenTableActivity.this.finish();
			}
		}

		public void onTick(long millisUntilFinished) {
		}
	}

}
