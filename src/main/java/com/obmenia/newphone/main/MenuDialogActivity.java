/*
 * Shows a small dialog-style screen for adding to or returning a dish, with a count stepper and,
 * for returns, a reason field. onCreate reads the mode, bill product id and upper bound from the
 * intent, then initView picks the title and fields and setListener wires the four controls to
 * onClick. The +/- buttons go through changeSumtv, which keeps count within the bound. Confirm
 * sends the amount and product id back to the caller through setResult. An empty return reason
 * instead shows an error dialog that TimeCount closes after two seconds.
 */
package com.obmenia.newphone.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.model.MHTTable;
import com.obmenia.newphone.R;
import com.obmenia.newphone.start.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 菜品退菜、增菜弹窗
 */
public class MenuDialogActivity extends Activity implements android.view.View.OnClickListener{

	private TextView menu_dialog_title = null;
	private TextView menu_dialog_sumtv = null;
	private TextView menu_dialog_reason = null;
	private ImageView menu_dialog_sub = null;
	private ImageView menu_dialog_plus = null;
	private Button menu_dialog_cancle = null;
	private Button menu_dialog_makesure = null;
	private EditText menu_dialog_reasonet = null;

	/**
	 * Starts at 1 and changeSumtv keeps it between 1 and dSum; it is shown in menu_dialog_sumtv,
	 * and confirm reads the amount back from that view.
	 */
	private int count = 1;   //菜的数量
	private int type = 0;    //1:增菜，其他:退菜
	/**
	 * Upper bound for count, from the "dSum" extra and 0 when it is absent; the comparisons
	 * against the int count cap it at the whole part of a fractional value.
	 */
	private Double dSum = 0.0; //订单菜品数量
	private MHTTable table = null;
	private String mBillProductId = ""; //退菜的菜品id

	Boolean mTag = false;
	AlertDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_menu_dialog);
		((MyApplication)this.getApplication()).addActivity(this);
		
		//接收菜品信息
		Intent intent =this.getIntent();
		if(intent!=null){
			type = intent.getIntExtra("type",-1);
			// A missing "type" extra reads as -1, which shows a toast and calls finish(); finish()
			// does not return, so onCreate still goes on to build the views.
			if(type == -1){
				Toast.makeText(MenuDialogActivity.this, this.getResources().getString(R.string.takeorder_dataiserrorpleasetest), Toast.LENGTH_SHORT).show();
				this.finish();
			}
			mBillProductId = intent.getStringExtra("mBillProductId");
			dSum = intent.getDoubleExtra("dSum",0);
		}

		initView();
		setListener();
	}

	/**
	 * 初始化UI
	 */
	private void initView() {
		menu_dialog_title = (TextView)this.findViewById(R.id.menu_dialog_title);
		menu_dialog_sumtv = (TextView)this.findViewById(R.id.menu_dialog_sumtv);
		menu_dialog_reason = (TextView)this.findViewById(R.id.menu_dialog_reason);
		menu_dialog_sub = (ImageView)this.findViewById(R.id.menu_dialog_sub);
		menu_dialog_plus = (ImageView)this.findViewById(R.id.menu_dialog_plus);
		menu_dialog_reasonet = (EditText)this.findViewById(R.id.menu_dialog_reasonet);
		menu_dialog_cancle = (Button)this.findViewById(R.id.menu_dialog_cancle);
		menu_dialog_makesure = (Button)this.findViewById(R.id.menu_dialog_makesure);

		// Only type 1 is the add case and hides the reason field; every other value, including -1,
		// uses the return title and shows the reason input.
		if(type ==1){
			menu_dialog_title.setText(this.getResources().getString(R.string.menu_zengcai));
			menu_dialog_reason.setVisibility(View.GONE);
			menu_dialog_reasonet.setVisibility(View.GONE);
		}else{
			menu_dialog_title.setText(this.getResources().getString(R.string.menu_tuicai));
			menu_dialog_reason.setVisibility(View.VISIBLE);
			menu_dialog_reasonet.setVisibility(View.VISIBLE);
		}

		// If dSum is below 1 (for example the 0 default), the view keeps its layout text and
		// neither button can change count.
		if(count<=dSum) {
			menu_dialog_sumtv.setText(String.valueOf(count));
		}
	}

	/**
	 * 设置监听器
	 */
	private void setListener() {
		menu_dialog_sub.setOnClickListener(this);
		menu_dialog_plus.setOnClickListener(this);
		menu_dialog_cancle.setOnClickListener(this);
		menu_dialog_makesure.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		String s = "";
		switch (v.getId()) {
			case R.id.menu_dialog_sub:
				changeSumtv(false);
				break;

			case R.id.menu_dialog_plus:
				changeSumtv(true);
				break;

			case R.id.menu_dialog_cancle:
				this.finish();
				break;
			case R.id.menu_dialog_makesure:
				s = menu_dialog_reasonet.getText().toString().trim();
				intent = new Intent();
				// The amount is parsed from the view text, not from the count field.
				Double d = Double.valueOf(menu_dialog_sumtv.getText().toString());
				intent.putExtra("returnsum",d);
				intent.putExtra("returnmBillProductId",mBillProductId);
				// returnsum and returnmBillProductId go out in both modes; returntype 1 marks an
				// add, and 2 marks a return that also carries returnreason.
				if(type == 1){
					if(d<=dSum){
						//返回确定标识，返回数量
						intent.putExtra("returntype",1);
						this.setResult(Activity.RESULT_OK,intent);
						this.finish();
					}else{
						this.finish();
					}
				}else{
					if(!TextUtils.isEmpty(s)){
						if(d<=dSum) {
							//返回确定标识，返回数量、返回退菜原因
							intent.putExtra("returntype",2);
							intent.putExtra("returnreason", s);
							this.setResult(Activity.RESULT_OK, intent);
							this.finish();
						}else{
							this.finish();
						}

					}else{

						//用户退菜时未输入退菜原因
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						LayoutInflater inflater = LayoutInflater.from(this);
						View layout = inflater.inflate(R.layout.item_menu_cuicaiok, null);
						ImageView iv = (ImageView)layout.findViewById(R.id.item_menu_dialog_iv);
						TextView tv = (TextView)layout.findViewById(R.id.item_menu_dialog_tv);
						iv.setBackgroundResource(R.drawable.emicrodialogerror);
						tv.setText(this.getResources().getString(R.string.menu_qsrtcly));
						builder.setView(layout);
						dialog = builder.create();
						dialog.show();
						new TimeCount(2000, 1000).start();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 *  菜品数量递增递减方法
	 * @param mTag true:递增，false:递减
	 */
	public void changeSumtv(Boolean mTag) {
		// Increments stop at dSum: with dSum 3.0 the count goes 1, 2, 3 and no further, and with
		// 2.5 it stops at 2. Decrements never go below 1.
		if(mTag){
			if(count+1<=dSum){
				count++;
				menu_dialog_sumtv.setText(String.valueOf(count));
			}
		}else {
			// The count<=dSum test also blocks decrements when dSum is below 1; for example, with
			// dSum 0.5 count stays at 1.
			if(count>1 && count<=dSum){
				count--;
				menu_dialog_sumtv.setText(String.valueOf(count));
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

	/**
	 * Only closes the error dialog when it finishes; the 1000 ms ticks do nothing, and this
	 * activity is left open.
	 */
	public class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onFinish() {
			if(dialog != null){
				dialog.dismiss();
			}
		}

		public void onTick(long millisUntilFinished) {
		}
	}

}
