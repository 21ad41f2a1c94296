/*
 * Lets the user pick a coupon to apply to a table's bill. onCreate finds the bill for the passed
 * table id and sends a WXHY request for the bill's user, with paybillyhqkHandler as the receiver.
 * The handler passes the reply to WXHYCallBack, which fills mMaps and binds it to the list through
 * BdToDesk_Adapter. Tapping a row checks the amount due against that coupon's minimum spend and
 * returns the coupon data to the caller.
 */
package com.obmenia.newphone.main;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.obmenia.model.MHTBill;
import com.obmenia.model.ModelBase;
import com.obmenia.newphone.R;
import com.obmenia.newphone.base.URIL;
import com.obmenia.newphone.base.YHQBean;
import com.obmenia.newphone.start.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择优惠券
 */
public class PaybillYHQSelectActivity extends Activity {

	private String tableId = "";	//桌台id
	private String yfjg = "";		//订单应付
	private MHTBill bill = null;	//订单信息
	PaybillYHQHandler paybillyhqkHandler = new PaybillYHQHandler();//异步加载优惠券信息
	/**
	 * Coupons in the order of the reply's Quan array; list positions index straight into it.
	 */
	List<YHQBean> mMaps = new ArrayList<YHQBean>();
	BdToDesk_Adapter mAdapter = null;
	private ListView paybill_yhqselect_lv = null;	//优惠券信息列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		((MyApplication)this.getApplication()).addActivity(this);
		this.setContentView(R.layout.paybill_yhqselect);
		((MyApplication)PaybillYHQSelectActivity.this.getApplication()).addActivity(PaybillYHQSelectActivity.this);


		Intent intent = getIntent();
		// The first MHTBill with a matching tableId is used, and sqlEscapeString quotes the id as
		// a SQL string literal. A bill must exist, because the WXHY request reads its
		// BdWeiXinUser.
		if (intent != null) {
			tableId = intent.getStringExtra("tableId");
			yfjg = intent.getStringExtra("yfjg");
			//查询桌台订单信息
			bill = ModelBase.db.findAllByWhere(MHTBill.class, " tableId=" + DatabaseUtils.sqlEscapeString(String.valueOf(tableId)) + " ").get(0);
		}
		//异步加载微信用户下的优惠券信息
		MyApplication.CallServer("{'CMD':'WXHY','CONTENT':{'DeviceCode':'"+MyApplication.macId+"','" +
				"UserId':'"+bill.getBdWeiXinUser()+"'}}",paybillyhqkHandler);

		paybill_yhqselect_lv = (ListView)this.findViewById(R.id.paybill_yhqselect_lv);
		paybill_yhqselect_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Proceeds only when the row id equals its position.
				if (position == id) {
					Intent intent = new Intent();
					//应付价格是否大于优惠券最低消费
					if(!TextUtils.isEmpty(yfjg) && ((Double.valueOf(yfjg))-(Double.valueOf(mMaps.get(position).getMinexpense())))>0.0f){
						Log.i("TAG:TAG"," Double.valueOf(yfjg) ="+Double.valueOf(yfjg));
						Log.i("TAG:TAG","Double.valueOf="+Double.valueOf(mMaps.get(position).getMinexpense()));
						Bundle b = new Bundle();
						b.putString("money",mMaps.get(position).getMoney());
						b.putString("number",mMaps.get(position).getSerialNumber());
						b.putDouble("resultmoney",(Double.valueOf(yfjg))-(Double.valueOf(mMaps.get(position).getMinexpense())));
						intent.putExtras(b);
					}else{
						Toast.makeText(PaybillYHQSelectActivity.this, PaybillYHQSelectActivity.this.getResources().getString(R.string.paybill_nxzdyhqbfhtj), Toast.LENGTH_SHORT).show();

					}
					// RESULT_OK is returned in both branches, and after a rejection the intent
					// carries no extras, so the extras, not the result code, show whether a coupon
					// was chosen.
					PaybillYHQSelectActivity.this.setResult(Activity.RESULT_OK, intent);
					PaybillYHQSelectActivity.this.finish();
				}
			}
		});
	}

	/**
	 * 加载微信用户优惠券信息回调方法
	 * @param obj
	 */
	public void WXHYCallBack(Object obj) {
		try {
			JSONObject json = new JSONObject(obj.toString());
			Log.i("TAG",json.toString());
			// Each array element becomes a YHQBean with amount, ExpireDateTime, serialNumber and
			// an int minexpense. A Quan value of the literal string "null" means no coupons.
			if(json.getString("state").equals("SUCCESS")){
				JSONObject jsonObject = json.getJSONObject("content");
				String result = jsonObject.getString("Quan");
				if(!result.equals("null")){
					JSONArray jsonArray = new JSONArray(result);
					for(int i = 0; i < jsonArray.length(); i++){
						YHQBean qb = new YHQBean();
						JSONObject js = new JSONObject(jsonArray.get(i).toString());
						qb.setMoney(js.getString("amount"));
						qb.setTime(js.getString("ExpireDateTime"));
						qb.setSerialNumber(js.getString("serialNumber"));
						qb.setMinexpense(js.getInt("minexpense"));
						// Rows are appended, so a second reply adds to the list already built.
						mMaps.add(qb);
					}
				}
			}else{
				Toast.makeText(PaybillYHQSelectActivity.this, PaybillYHQSelectActivity.this.getResources().getString(R.string.paybill_getyhqerror), Toast.LENGTH_SHORT).show();
			}
			// The adapter is set even after a failed state and then shows the current mMaps; a
			// JSONException skips this step, so the list gets no adapter.
			mAdapter = new BdToDesk_Adapter(this, mMaps);//加载优惠券列表适配器
			paybill_yhqselect_lv.setAdapter(mAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public class PaybillYHQHandler extends Handler {
		public PaybillYHQHandler() {
		}

		public PaybillYHQHandler(Looper L) {
			super(L);
		}

		public void handleMessage(Message msg) {// 加载优惠券Handler
			switch (msg.what) {
				case URIL.ConnectServerFailed: //调用服务器方法错误
					MyApplication.ShowConnectionError(PaybillYHQSelectActivity.this, msg.obj.toString());
					break;
				// URIL.WXHY carries the WXHY response, and URIL.ConnectServerFailed reports a failed server call.
				case URIL.WXHY: //加载微信用户下的优惠券信息
					WXHYCallBack(msg.obj);
					break;
				default:
					break;
			}
		}
	}
}
