/*
 * Confirms clearing one dining table: the table id arrives as the "tableId" extra, the confirm
 * button sends a ClearTable command through MyApplication.CallServer, and ClearTableHandler passes
 * the reply to ClearCallBack. On a SUCCESS state the local MHTTable row is set to status 1 before
 * a result dialog is shown. A TimeCount started after show() closes the dialog and the activity
 * two seconds later. Cancel and the timed close both finish with RESULT_OK.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.model.MHTTable;
import com.obmenia.model.ModelBase;
import com.obmenia.newphone.R;
import com.obmenia.newphone.base.URIL;
import com.obmenia.newphone.start.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ClearTableActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Created with the activity on the main thread, so the no-argument Handler constructor ties it
	 * to the main looper and handleMessage may touch views.
	 */
	ClearTableHandler cleartableHandler = new ClearTableHandler();
	
	private Button cleartable_cancle = null;
	private Button cleartable_makesure = null;
	
	//餐台ID
	String tableId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_cleartable);
		((MyApplication)this.getApplication()).addActivity(this);
		Intent intent = this.getIntent();
		if(intent!=null){
			// tableId goes unquoted into the MhtTableId field of the command and is also the key
			// for the local findById after a successful clear.
			tableId = intent.getStringExtra("tableId");
		}else{
			Toast.makeText(this, getResources().getString(R.string.takeorder_dataiserrorpleasetest),
					Toast.LENGTH_SHORT).show();
			// finish() does not end onCreate, so initView and setListener below still run.
			finish();
		}
		initView();
		setListener();
	}
	private void initView(){
		cleartable_cancle = (Button)this.findViewById(R.id.cleartable_cancle);
		cleartable_makesure = (Button)this.findViewById(R.id.cleartable_makesure);
		
	}
	private void setListener(){
		cleartable_cancle.setOnClickListener(this);
		cleartable_makesure.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cleartable_cancle:
			// Cancel also returns RESULT_OK, so the caller cannot tell a cancel from a finished
			// clear by the result code alone.
			this.setResult(RESULT_OK, new Intent());
			this.finish();
			break;
		case R.id.cleartable_makesure:
			// The reply arrives on cleartableHandler, as URIL.ClearTable with the server text or URIL.ConnectServerFailed
			// with connection error text.
			String strSend = "{'CMD':'ClearTable','CONTENT':{'DeviceCode':'"+MyApplication.macId+"','MhtTableId':"+tableId+"}}";
			MyApplication.CallServer(strSend, cleartableHandler);
			break;
		}
	}
	
	public void ClearCallBack(Object obj){
		try {
			// getString throws JSONException when "state" is absent. That case and a parse failure
			// only print the trace, so no dialog appears, no timer starts and the activity stays
			// open.
			JSONObject json = new JSONObject(obj.toString());
			AlertDialog.Builder mBuidler = new AlertDialog.Builder(ClearTableActivity.this);
			View dialogView = LayoutInflater.from(ClearTableActivity.this).inflate(R.layout.item_menu_cuicaiok, null);
			if (json.getString("state").equals("SUCCESS")) {
				TextView Selectnumberdialog = (TextView) dialogView.findViewById(R.id.item_menu_dialog_tv);
				Selectnumberdialog
						.setText(getResources().getString(R.string.opentableandcleartable_cleartableok));
				// Status 1 is the value Item_MainTable_Adapter draws as a free table.
				MHTTable table = ModelBase.db.findById(tableId, MHTTable.class);
				table.setTableStatus(1);
				ModelBase.db.update(table);
				mBuidler.setView(dialogView);
			} else {
				ImageView View_IV = (ImageView) dialogView.findViewById(R.id.item_menu_dialog_iv);
				TextView Selectnumberdialog = (TextView) dialogView.findViewById(R.id.item_menu_dialog_tv);
				View_IV.setBackgroundResource(R.drawable.emicrodialogerror);
				Selectnumberdialog.setText(getResources().getString(R.string.opentableandcleartable_cleartableerror));
				mBuidler.setView(dialogView);
			}
			// Kept in the field qtdialog so that TimeCount.onFinish can dismiss it.
			qtdialog = mBuidler.create();
			qtdialog.show();
			// 2000 ms total with 1000 ms ticks. onTick does nothing, so only onFinish, after about
			// 2 s, has an effect.
			TimeCount count = new TimeCount(2000, 1000);
			count.start();   //开始计时
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}
	
	public class ClearTableHandler extends Handler {

		public ClearTableHandler() {
		}

		public ClearTableHandler(Looper L) {
			super(L);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message codes other than ClearTable and ConnectServerFailed are ignored.
			case URIL.ClearTable:
				ClearCallBack(msg.obj);
				break;
			case URIL.ConnectServerFailed:
				MyApplication.ShowConnectionError(ClearTableActivity.this, msg.obj.toString());
				break;
			}
		}
	}
	
	/* 定义一个倒计时的内部类 */
	Dialog qtdialog = null;
	public class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {
			// qtdialog is only assigned in ClearCallBack, so this close path runs only after a
			// reply dialog has been shown.
			if (qtdialog != null) {
				qtdialog.dismiss();
				Intent mIntent1 = new Intent();
				ClearTableActivity.this.setResult(RESULT_OK, mIntent1);
				ClearTableActivity.this.finish();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
}
