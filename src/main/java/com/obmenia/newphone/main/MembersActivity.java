/*
 * Lets a user attach a member to a table's bill, either through the capture screen or by typing a
 * card number that is sent to the server as a WXHY command. onCreate reads the tableId extra and
 * loads the first bill for that table. If the bill already has a bound user, onCreate opens
 * BdMenberstoDesk_Activity and finishes. Server replies come back through captureHandler, whose
 * WXHY case calls WXHYCallBack; on SUCCESS that opens the bound-member screen with the returned
 * UserId. onResume re-reads the bill and closes this screen once a user is bound, for example
 * after returning from the capture screen.
 */
package com.obmenia.newphone.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.ModelBase;
import com.obmenia.newphone.R;
import com.obmenia.newphone.base.URIL;
import com.obmenia.newphone.start.MyApplication;
import com.zxing.activity.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MembersActivity extends Activity  implements OnClickListener{

	private ImageView  members_backiv=null;
	private TextView members_tablenametv=null;
	private LinearLayout members_saoyisao_linearlayout=null;
	
	private Button members_input_submitbtn= null;
	private EditText members_input_searchet=null;
	/**
	 * Passed to every MyApplication.CallServer call here, so connection errors and WXHY replies
	 * arrive in handleMessage below.
	 */
	private CaptureHandler  captureHandler=new CaptureHandler();
	String tableId;
	MHTBill bill;
	/**
	 * Set to true when the capture screen is started.
	 */
	Boolean Tag = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
				 LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
                LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_members);
		((MyApplication)getApplication()).addActivity(this);
		Intent intent = getIntent();
		if(intent!=null){
			tableId=intent.getStringExtra("tableId");
		}
		// A bill for the table must already exist, because an empty result makes get(0) throw.
		// sqlText doubles single quotes inside the quoted where clause, so an id like a'b is sent
		// as a''b.
		bill=ModelBase.db.findAllByWhere(MHTBill.class,
		" tableId='"+sqlText(tableId)+"' ").get(0);
		// finish() does not end onCreate, so initview and setListener below still run on the
		// closing activity.
		if(!TextUtils.isEmpty(bill.getBdWeiXinUser().trim())){
			Intent intent2 = new Intent(MembersActivity.this, BdMenberstoDesk_Activity.class);
			intent2.putExtra("tableId", tableId);
			intent2.putExtra("UserId", bill.getBdWeiXinUser().trim());
			MembersActivity.this.startActivityForResult(intent2, 10);
			finish();
		}
		initview();
		setListener();
	}

	private void setListener() {
		members_backiv.setOnClickListener(this);
		members_saoyisao_linearlayout.setOnClickListener(this);
		members_input_submitbtn.setOnClickListener(this);
	}

	private void initview() {
		members_backiv=(ImageView) findViewById(R.id.members_backiv);
		members_tablenametv=(TextView) findViewById(R.id.members_tablenametv);
		members_input_searchet=(EditText) findViewById(R.id.members_input_searchet);
		members_saoyisao_linearlayout=(LinearLayout) findViewById(R.id.members_saoyisao_linearlayout);
		members_input_submitbtn=(Button) findViewById(R.id.members_input_submitbtn);
		// If there is no table row, the label keeps its layout text.
		if(ModelBase.db.findById(tableId, MHTTable.class)!=null){
			MHTTable table=ModelBase.db.findById(tableId, MHTTable.class);
			if(table!=null){
				members_tablenametv.setText(table.getName());
			}
		}
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.members_backiv:
			finish();
			break;
		case R.id.members_saoyisao_linearlayout:
			Intent intent = new Intent(MembersActivity.this, CaptureActivity.class);
			intent.putExtra("tableId", tableId);
			intent.putExtra("link", 0);
			Tag = true;
			startActivity(intent);
			break;
		case R.id.members_input_submitbtn:
			// An empty card field only shows a toast; no request is sent.
			if(!TextUtils.isEmpty(members_input_searchet.getText().toString())){
				// The bill is re-read on submit because a user may have been bound since onCreate.
				// If one is bound, the bound UserId is sent in place of the typed number.
				MHTBill currentBill=ModelBase.db.findAllByWhere(MHTBill.class,
				" tableId='"+sqlText(tableId)+"' ").get(0);
				if(!TextUtils.isEmpty(currentBill.getBdWeiXinUser().trim())){
					// The JSON uses single-quoted strings, which org.json's parser accepts.
					// jsonText escapes backslashes before quotes; in the reverse order, the
					// backslash added before a quote would itself be doubled. For example, a'b
					// becomes a\'b.
					String json = "{'CMD':'WXHY','CONTENT':{'DeviceCode':'"+MyApplication.macId+"','UserId':'"+jsonText(currentBill.getBdWeiXinUser().trim())+"'}}";
					Log.i("TAG",json.toString());
					MyApplication.CallServer(json, captureHandler);
				}else{
					String json = "{'CMD':'WXHY','CONTENT':{'DeviceCode':'"+MyApplication.macId+"','ShopCode':'"+jsonText(members_input_searchet.getText().toString())+"'}}";
					Log.i("TAG",json.toString());
					MyApplication.CallServer(json,captureHandler);
				}
				
			}else{
				Toast.makeText(MembersActivity.this, getResources().getString(R.string.members_cardnumberisnotnone), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	public void WXHYCallBack(Object result){
		try {
			// On SUCCESS, "content" is an object carrying UserId; otherwise it is read as a
			// message string for the toast. A missing key throws JSONException, which is only
			// printed.
			JSONObject object=new JSONObject(result.toString());
			Log.i("TAG",object.toString());
			if(object.getString("state").equals("SUCCESS")){
				JSONObject obj=object.getJSONObject("content");
				Intent intent = new Intent(MembersActivity.this, BdMenberstoDesk_Activity.class);
				intent.putExtra("tableId", tableId);
				intent.putExtra("UserId", obj.getString("UserId"));
				startActivity(intent);
				finish();			
				}else{				 
					Toast.makeText(MembersActivity.this, object.getString("content"), Toast.LENGTH_SHORT).show();
				} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Same lookup as in onCreate, and it needs a bill for the table.
		bill=ModelBase.db.findAllByWhere(MHTBill.class,
		" tableId='"+sqlText(tableId)+"' ").get(0);
		if(!TextUtils.isEmpty(bill.getBdWeiXinUser().trim())){
		MembersActivity.this.finish();
		}
	}
	
	private static String sqlText(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private static String jsonText(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * The no-arg constructor binds to the creating thread's looper, which is the main thread for
	 * this field. URIL.ConnectServerFailed reports a connection error and URIL.WXHY is
	 * the WXHY reply.
	 */
	public class CaptureHandler extends Handler{
		   public CaptureHandler() {
		   }
		   public  CaptureHandler(Looper looper) {
			     super(looper);
		   } 
		   @Override
		   public void handleMessage(Message msg) {
		    switch (msg.what) {
		    case URIL.ConnectServerFailed:
		    	MyApplication.ShowConnectionError(MembersActivity.this, msg.obj.toString());
		    	break;
		    case URIL.WXHY:       //微信会员绑定接口
		    	WXHYCallBack(msg.obj);
		    	break;
		    }
		   }
		 }
	
}
