/*
 * Shows the order lines of the bill for one table, with piece and money totals, and sends the
 * waiter's actions on those lines to the server. onCreate loads the table's bill, then initView,
 * getView and setListen run in that order: views are found, totals and names are computed, and the
 * adapter and footer are attached. Each action builds a single-quoted JSON-like command string and
 * passes it with menuHandler to MyApplication.CallServer. MenuHandler routes each reply to a
 * callback that shows a dialog and usually refreshes through reGetDate. A TimeCount closes those
 * dialogs two seconds later. Local MhtBillProduct rows are updated before or after the requests,
 * as each action requires.
 */
package com.obmenia.newphone.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.business.SunmiPrintHelper;
import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.MhtBillProductPackage;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.network.SyncProcess;
import com.obmenia.newphone.R;
import com.obmenia.newphone.base.SpUtil;
import com.obmenia.newphone.base.URIL;
import com.obmenia.newphone.start.MyApplication;
import com.obmenia.newphone.start.TableUtils;
import com.sunmi.peripheral.printer.InnerResultCallbcak;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's command listener through mCmdType and as the click listener for the screen
 * buttons and for the settings popup items.
 */
public class MenuActivity extends Activity implements MenuAdapter.CmdTypeListenerCallBack, View.OnClickListener {
	
	private ListView menu_listview=null;
	private TextView item_menubottom_piecesumtv=null;	//底部件数合计
	private TextView item_menubottom_moneysumtv=null;	//底部金额合计
	
	private TextView menu_settpzddjtv=null;
	private TextView menu_settpzdcctv=null;
	private TextView menu_settpzdjqtv=null;
	
	private Button menu_goon_takeorder=null;
	private Button menu_goon_xd=null;
	private Button menu_goon_paybill=null;
	private ImageView menu_backiv=null;
	private ImageView menu_setiv=null;	
	/**
	 * Created only in setListen when the bill has lines; it stays null otherwise, which is why
	 * onResume checks it before refreshing.
	 */
	MenuAdapter menuAdapter=null;
	String tableId;
	MHTBill bill;
	/**
	 * Running totals that getView rebuilds from zero; they count only lines already sent to the
	 * server.
	 */
	Double mPrice=0.0,mSum=0.0;
	MenuHandler menuHandler=new MenuHandler();
	/**
	 * Lines of the bill ordered by isBilled and then by newest addTime, so unsent lines (isBilled
	 * 0) come first.
	 */
	List<MhtBillProduct> mhtBillProducts=null;
	/**
	 * 保存已下单的MhtBillProduct
	 */
	List<MhtBillProduct> mhtBillProductsisbilled=new ArrayList<MhtBillProduct>();
	/**
	 * 保存未下单的MhtBillProduct
	 */
	List<MhtBillProduct> mhtBillProductsnobilled=new ArrayList<MhtBillProduct>();
	/**
	 * Product names appended by getView in the same order as the lines that have a product;
	 * setListen hands them to the adapter.
	 */
	List<String> mStrings =new ArrayList<String>();
	/**
	 * Captured once when the screen opens and sent as AddCheckDate for any unsent line that has no
	 * date of its own.
	 */
	String mXDTime="";
	/**
	 * Filled only when the settings icon is tapped; they decide which popup items are shown and
	 * whether those items act.
	 */
	int isbillcount,nobilledcount;
	Boolean resumeFlag=false;
	private boolean tableIsLockedBefore=false;//进入点单详情之前桌位是否被锁
	
	/**
	 * Rebuilt on every tap of the settings icon, so its item views and listeners belong to the
	 * latest popup.
	 */
	PopupWindow popupWindow=null;
	Double dSum=0.0,dGive=0.0,dReturn=0.0;	//赠菜和退菜时候总数
	
	Boolean mTag=false;
	
	/**
	 * Reply dialogs kept as fields so that TimeCount.onFinish can dismiss any that are set.
	 */
	AlertDialog loaddialog=null,tcdialog=null,xdokdialog=null,dctcerrordialog=null,zcdialog=null,cuicaidialog=null,jqdialog=null,jqerrordialog=null;
	
	Boolean ttFlag=false;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		// Keeps the display awake while this screen is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		
		((MyApplication)getApplication()).addActivity(this);
		
		//接收从餐桌UI传递过来的桌号ID
		Intent intent=this.getIntent();
		if (intent!=null) {
			tableId=intent.getStringExtra("tableId");
			// Takes the first bill stored for the table; get(0) throws if there is none, so a bill
			// row must exist before this screen starts.
			bill= ModelBase .db.findAllByWhere(MHTBill.class,	 " tableId="+DatabaseUtils.sqlEscapeString(String.valueOf(tableId))+" ").get(0);
		}
		// Recorded before onResume can lock the table, so onResume locks it only when it was not
		// already locked by this device.
		tableIsLockedBefore=TableUtils.IsMeLocked(tableId);
		mXDTime=getTime();
		// Order matters: setListen needs the views from initView and the list and totals filled by
		// getView.
		initView(); //初始化UI
		getView(); //绑定数据
		setListen();//事件监听
		
	}
	private void initView(){
		menu_listview=(ListView) findViewById(R.id.menu_listview);
		menu_goon_takeorder=(Button)findViewById(R.id.menu_goon_takeorder);
		menu_goon_xd=(Button)findViewById(R.id.menu_goon_xd);
		menu_goon_paybill=(Button)findViewById(R.id.menu_goon_paybill);
		menu_backiv=(ImageView)findViewById(R.id.menu_backiv);
		menu_setiv=(ImageView)findViewById(R.id.menu_setiv);
	}
/**
 * 获取datas绑定数据
 */
	private void getView(){
		// Totals are reset here because both onCreate and reGetDate call this method.
		mPrice = mSum = 0.0;
		mhtBillProducts = ModelBase.db.findAllByWhere(MhtBillProduct.class, " billId ='" + bill.getBillId() + "' ", " isBilled,addTime desc ");
		try {
			for (MhtBillProduct mp : mhtBillProducts) {
				Product mProductCls = ModelBase.db.findById(mp.getProductId(),Product.class);
				// A line whose product row is missing adds no name and no totals.
				if ( mProductCls == null ) continue;
				mStrings.add(mProductCls.getName());
				// Only sent lines with a positive quantity count, net of returned and given
				// pieces; e.g. quantity 5, return 1, give 2, price 10 adds 2 pieces and 20 to the
				// money total.
				if (mp.getIsBilled() && mp.getQuantity() > 0) {
					if ( mp.getReturnCount() != null && mp.getReturnCount() > 0) {
						if ( mp.getGiveCount() != null && mp.getGiveCount() > 0 ) {
							mSum += mp.getQuantity() - mp.getReturnCount() - mp.getGiveCount();
							mPrice += mp.getPrice() * (mp.getQuantity() - mp.getReturnCount() - mp.getGiveCount());
						}	else {
							mSum += mp.getQuantity() - mp.getReturnCount();
							mPrice += mp.getPrice() * (mp.getQuantity() - mp.getReturnCount() );
						}
					}	else {
						if ( mp.getGiveCount() != null && mp.getGiveCount() > 0 ) {
							mSum += mp.getQuantity() - mp.getGiveCount();
							mPrice += mp.getPrice() * (mp.getQuantity() - mp.getGiveCount() );
						}	else {
							mSum += mp.getQuantity();
							mPrice += mp.getPrice() * (mp.getQuantity());
						}
						
					}
				}
			}
		}catch (Exception e) {
			// Any failure while summing is shown as a long toast, and the totals keep whatever was
			// added before it.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Recomputes the totals, reloads every line of the bill newest first, rebuilds the names list
	 * and pushes both to the adapter. It then rewrites the footer, so menuAdapter and the footer
	 * views must already exist.
	 */
	public void reGetDate(){
		getView();
		// Unlike getView, this query orders only by addTime, so sent and unsent lines are mixed by
		// time.
		List<MhtBillProduct> mhtBillProductsback=ModelBase.db.findAllByWhere(MhtBillProduct.class, " billId ='" + bill.getBillId() + "' ", " addTime desc ");
		List<String> mStrings =new ArrayList<String>();
		for (MhtBillProduct mp : mhtBillProductsback) {
			Product mProductCls = ModelBase.db.findById(mp.getProductId(),Product.class);
			if ( mProductCls == null ) continue;
			mStrings.add(mProductCls.getName());
			}

			menuAdapter.adddate(mhtBillProductsback,mStrings);	

			// A zero total is shown as the integer 0 instead of 0.0; any other total keeps its
			// decimal form, e.g. 3.0.
			if (mSum == 0) item_menubottom_piecesumtv.setText(getResources().getString(R.string.menu_allsum)+String.valueOf(mSum.intValue())+getResources().getString(R.string.menu_piece));
			else item_menubottom_piecesumtv.setText(getResources().getString(R.string.menu_allsum)+mSum+getResources().getString(R.string.menu_piece));
			// Rounds half up to two decimals before display; e.g. 3.456 shows as 3.46, and 7.5
			// shows as 7.5 because doubleValue drops the trailing zero.
			BigDecimal b=new BigDecimal(mPrice);
			if (mPrice == 0) item_menubottom_moneysumtv.setText(getResources().getString(R.string.menu_moneyunitpng) + String.valueOf(b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()) );
			else item_menubottom_moneysumtv.setText(getResources().getString(R.string.menu_moneyunitpng) + String.valueOf(b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()) );
	}

	private void setListen(){
		menu_goon_takeorder.setOnClickListener(this);
		menu_goon_xd.setOnClickListener(this);
		menu_goon_paybill.setOnClickListener(this);
		menu_backiv.setOnClickListener(this);
		menu_setiv.setOnClickListener(this);
		// With no lines the list stays empty and the footer views stay null, and onResume then
		// skips reGetDate.
		if (mhtBillProducts.size() > 0) {
			menuAdapter=new MenuAdapter(this,mhtBillProducts,mStrings,this);
			LayoutInflater mInflater = LayoutInflater.from(this);
			View view =mInflater.inflate(R.layout.item_menu_bottomview, null);
			item_menubottom_piecesumtv=(TextView)view.findViewById(R.id.item_menubottom_piecesumtv);
			item_menubottom_moneysumtv=(TextView)view.findViewById(R.id.item_menubottom_moneysumtv);
			// The footer holding the two total labels is added before setAdapter.
			menu_listview.addFooterView(view,null,true);
			menu_listview.setAdapter(menuAdapter);
			
			// This first footer text uses the raw sums; onResume runs reGetDate right after
			// onCreate, which replaces it with the rounded form.
			item_menubottom_piecesumtv.setText(getResources().getString(R.string.menu_allsum)+mSum+getResources().getString(R.string.menu_piece));
			item_menubottom_moneysumtv.setText(getResources().getString(R.string.menu_moneyunitpng)+mPrice);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_goon_takeorder:	//继续点单
			// Continuing the order hands the table id to TakeOrderActivity and closes this screen.
			Intent intent=new Intent(MenuActivity.this,TakeOrderActivity.class);
			intent.putExtra("tableId",tableId);
			startActivity(intent);
			finish();
			break;
		case R.id.menu_goon_xd: //下单
			// This local list shadows the field and holds every line of the bill, newest first.
			List<MhtBillProduct>mhtBillProducts=ModelBase.db.findAllByWhere(MhtBillProduct.class, " billId ='" + bill.getBillId() + "' ", " addTime desc ");
			
			// A submit goes out only when at least one line has isBilled 0; otherwise a toast asks
			// for dishes to be ordered first.
			if (ModelBase.db.findAllByWhere(MhtBillProduct.class, " billId ='" +bill.getBillId() +"' and isBilled=0 ").size() > 0 ) {
				MHTTable mhtTable=ModelBase.db.findById(tableId, MHTTable.class);
				// Header of the DCTC command: device, table code, persons, user and bill note. The
				// note is escaped with JSONObject.quote, and the other values are inserted as they
				// are.
				StringBuilder mDCTCString=new StringBuilder("{'CMD':'DCTC','CONTENT':{'DeviceCode':'"
					+MyApplication.macId+"','MhtTableCode':'"+mhtTable.getCode()+"','Persons':"+bill.getPersons()+",'UserName':'"+MyApplication.mUserName
					+"','BillNote':"+JSONObject.quote(bill.getBillNote())+",'MhtBillProduct':[");
				// Marks where the product array starts, so the trailing comma is removed only when
				// a line was appended.
				int headLength = mDCTCString.length();
				for (int i = 0; i < mhtBillProducts.size(); i++) {
					MhtBillProduct mp = mhtBillProducts.get(i);
					// Lines already sent are not submitted again.
					if (mp.getIsBilled()) continue;	//已下单的跳过
					Product mProduct = ModelBase.db.findById(mp.getProductId(),Product.class);
					Double unitCount=0.0;
					// A missing alias quantity is sent as 0.0, and missing spec or taste text is
					// sent as an empty quoted string.
					if (mp.getAliasesQuantity() != null ) unitCount = mp.getAliasesQuantity();
					String specRequest =  "";
					if  (mp.getSpecRequest() != null ) specRequest = mp.getSpecRequest();
					String tastes = "";
					if  (mp.getTastes() != null) tastes = mp.getTastes();
					
					String addcheckdate = "";
					if ( mp.getAddcheckdate() == null )  {
						addcheckdate = mXDTime;
					}	else {
						addcheckdate = mp.getAddcheckdate();
					}
					
					// Each product entry carries its unit, quantity, date, status, alias quantity,
					// price as a string, reason and taste, and then opens its package array.
					mDCTCString.append("{'ProductCode':'"+mProduct.getCode()+"'," + 
							 "'UnitId':"+mp.getUnitId()+"," +
							 "'Quantity':"+mp.getQuantity() + "," +
							 "'AddCheckDate':'"+addcheckdate+"'," +
							 "'BillProductStatus':"+mp.getBillProductStatus()+"," +
							 "'AliasesQuantity':"+unitCount+"," +
							 "'Price':'"+mp.getPrice()+"',"+
							 "'RejectReasonCode':[" +
								"{'RejectReasonCode':"+JSONObject.quote(specRequest)+"}"+
							 "]," +
							 "'Taste':"+JSONObject.quote(tastes)+"," +
							 "'MhtBillProductPackage':[");
					
					/**获取套餐处理*/
					
					List<MhtBillProductPackage> mbpp_List = ModelBase.db.findAllByWhere(MhtBillProductPackage.class, "billProductId = '"+mp.getBillProductId()+"'");
					StringBuilder mbpp_str = new StringBuilder();
					for (int a = 0;a < mbpp_List.size();a++ ) {
						// Package items with zero or negative quantity are left out of the entry.
						if (mbpp_List.get(a).getQuantity()<=0) {
							continue;
						}
						MhtBillProductPackage mbpp = mbpp_List.get(a);
						
						mbpp_str.append("{'ProductCode':'"+ModelBase.db.findById(mbpp.getProductId(), Product.class).getCode()+"'," +
								"'ProductPackageId':"+mbpp.getProductPackageId()+"," +
								"'QuantifyForPerProductUnit':"+mbpp.getQuantity()+"},");
					}
					// Drops the comma after the last package item; an empty builder leaves the
					// array as [].
					if (mbpp_str.length() > 0) {
						mbpp_str.delete(mbpp_str.length()-1, mbpp_str.length());
					}
					mDCTCString.append(mbpp_str.toString());
					
					// Closes the package array and the product entry, followed by a separator
					// comma.
					mDCTCString.append("]},");
					
				}
				// Removes the comma after the last product; e.g. two unsent lines end as
				// [{...},{...}]}} once the closing text is appended.
				if (mDCTCString.length() > headLength) {
					mDCTCString.delete(mDCTCString.length()-1, mDCTCString.length());
				}
				mDCTCString.append("]}}");
				// The reply comes back on menuHandler as URIL.DCTC and is handled in DCTCCallBack.
				MyApplication.CallServer(mDCTCString.toString(), menuHandler);
			}	else {
				Toast.makeText(this, getResources().getString(R.string.menu_checkoutbillsumisnotnone), Toast.LENGTH_SHORT).show();
			}
			
			break;
		case R.id.menu_goon_paybill://结款
			// Payment opens only when at least one line has been sent, and this screen then
			// closes.
			if (ModelBase.db.findAllByWhere(MhtBillProduct.class, " billId ='" +bill.getBillId() +"' and isBilled=1 ").size() > 0 ) {
				Intent intent2=new Intent(MenuActivity.this,PayBillActivity.class);
				intent2.putExtra("tableId",tableId);
				startActivity(intent2);
				finish();
			}	else {
				Toast.makeText(this, getResources().getString(R.string.menu_currentbillsumiszeropleasecheckout), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.menu_backiv: //返回按钮
			finish();
			break;
		case R.id.menu_setiv://设置图标
			// Counts and both lists are rebuilt from the database on each tap, so the popup
			// reflects the current state of the bill.
			isbillcount=0;
			nobilledcount=0;
			mhtBillProductsisbilled.clear();
			mhtBillProductsnobilled.clear();
			for (MhtBillProduct mhtBillProduct:ModelBase.db.findAllByWhere(MhtBillProduct.class, " billId ='"+bill.getBillId()+"' ", " addTime desc " )) {
				if ( mhtBillProduct.getIsBilled() ) {
					mhtBillProductsisbilled.add(mhtBillProduct);
					isbillcount+=1;
				}
				else{
					mhtBillProductsnobilled.add(mhtBillProduct);
					nobilledcount+=1;
				}
			}
			
			// The popup must be built before it is shown, because showPop uses the new
			// popupWindow.
			initPopWindow();
			showPop(menu_setiv);
			break;
		case R.id.menu_settpzddjtv:	//点菜单
			// Sets status 3 on every unsent line, locally only, with no server request, and then
			// refreshes the list.
			if (mhtBillProductsnobilled.size() > 0 && nobilledcount > 0) {
				for (MhtBillProduct mhtBillProduct:mhtBillProductsnobilled) {
					mhtBillProduct.setBillProductStatus(3);
					ModelBase.db.update(mhtBillProduct);
				}
				reGetDate();
			}
			break;
		case R.id.menu_settpzdcctv: //催菜
			// Builds one CuiCai request that repeats the MhtBillProductId key once for each sent
			// line that still has pieces left.
			if (mhtBillProductsisbilled.size() > 0 && isbillcount > 0) {
				StringBuilder sb=new StringBuilder();
				for (MhtBillProduct mhtBillProduct:mhtBillProductsisbilled) {

					// A line with quantity 3 and return count 3 is skipped, while one with
					// quantity 3 and return 1 is included.
					if (mhtBillProduct.getReturnCount() != null && mhtBillProduct.getReturnCount() > 0 ) {
						if ( (mhtBillProduct.getQuantity() - mhtBillProduct.getReturnCount()) > 0) {
							sb.append(",'MhtBillProductId':"+mhtBillProduct.getBillProductId());
						}
					}	else {
						sb.append(",'MhtBillProductId':"+mhtBillProduct.getBillProductId());
					}
				}
				String url = "{'CMD':'CuiCai','CONTENT':{'DeviceCode':'"+MyApplication.macId+"'" +
								sb.toString()+
								"}}";
				MyApplication.CallServer(url, menuHandler);
			}
			break;
		case R.id.menu_settpzdjqtv: //将整个桌台叫起
			// All billed lines get status 1 locally before the JiaoQi request is sent; its reply
			// arrives as URIL.CmdJiaoQi.
			if (mhtBillProductsisbilled.size() > 0 && isbillcount > 0) {
				for (MhtBillProduct mhtBillProduct:mhtBillProductsisbilled) {
					if (mhtBillProduct == null) continue;
					mhtBillProduct.setBillProductStatus(1);
					ModelBase.db.update(mhtBillProduct);
				}
				// The table id is placed into the command without quotes.
				String url="{'CMD':'JiaoQi','CONTENT':{'DeviceCode':'"+MyApplication.macId+"'" +
						"," +
						"'TableId':"+tableId+"" +
					"}}";
				MyApplication.CallServer(url, menuHandler);
			}
			
			break;
		}
	}
	public void showPop(View v) {  //显示设置PopWindow
		// Shows the popup under the settings icon and then makes it focusable and closable by an
		// outside touch; update applies these settings to the popup already shown.
		popupWindow.showAsDropDown(v);
		popupWindow.setFocusable(true);  
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();  
		popupWindow.isShowing();
	}
	private void initPopWindow() {
		LayoutInflater mInflater = getLayoutInflater();
		View view = mInflater.inflate(R.layout.item_menu_settip, null);
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A transparent background, so only the item layout is visible.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		menu_settpzddjtv= (TextView) view.findViewById(R.id.menu_settpzddjtv);
		menu_settpzdcctv= (TextView) view.findViewById(R.id.menu_settpzdcctv);
		menu_settpzdjqtv=(TextView) view.findViewById(R.id.menu_settpzdjqtv);
		
		// The call-up item is only ever set to visible here; when there are no sent lines it keeps
		// the visibility given by the layout.
		if (isbillcount > 0) {
			menu_settpzdcctv.setVisibility(View.VISIBLE);
			menu_settpzdjqtv.setVisibility(View.VISIBLE);
		}	
		else
			menu_settpzdcctv.setVisibility(View.GONE);
		if ( nobilledcount > 0 )
			menu_settpzddjtv.setVisibility(View.VISIBLE);
		else 
			menu_settpzddjtv.setVisibility(View.GONE);
		
		// The item clicks come back to onClick, which acts only if the matching list and count are
		// non-zero.
		menu_settpzddjtv.setOnClickListener(this);
		menu_settpzdcctv.setOnClickListener(this);
		menu_settpzdjqtv.setOnClickListener(this);
	}
	
	@Override
	public void mCmdType(int type,String mBillProductId) {
		MhtBillProduct mbill=null;
		switch (type) {
			case 1:	//详情
				mbill = ModelBase.db.findById(mBillProductId,MhtBillProduct.class);
				// A line gone meanwhile (its table cleared elsewhere) has no product to show.
				if (mbill == null) break;
				// The product must exist, or get(0) throws.
				Product mProductCls = ModelBase.db.findAllByWhere(Product.class, " productId ='"+ mbill.getProductId() +"' ").get(0);
				Intent intent=new Intent(this,TakeOrderDetailsActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("billid", bill.getBillId());
				intent.putExtra("mBillProductId", mBillProductId);
				intent.putExtra("productid", mProductCls.getProductId());
				intent.putExtra("price", mProductCls.getPrice());
				intent.putExtra("name", mProductCls.getName());
				intent.putExtra("tastes", mProductCls.getTastes());
				if (mbill!=null) {
					intent.putExtra("quantity", mbill.getQuantity());
				}else {
					intent.putExtra("quantity", 1);
				}
				// Request code 50 makes onActivityResult refresh the list when the details screen
				// returns RESULT_OK.
				startActivityForResult(intent,50);
				break;
			case 2:
				reGetDate();
				break;
			case 3:
				reGetDate();
				break;
			case 4:
				reGetDate();
				break;
			case 5://呼叫
				String urlJQ="{'CMD':'JiaoQi','CONTENT':{'DeviceCode':'"+MyApplication.macId+"'" +
						","+"'MhtBillProductId':"+mBillProductId +""
					+"}}";
				// The call-up request is sent first, and the local line then gets status 1 if it
				// still exists.
				MyApplication.CallServer(urlJQ, menuHandler);

				mbill = ModelBase.db.findById(mBillProductId,MhtBillProduct.class);
				if (mbill!=null) {
					mbill.setBillProductStatus(1);
					ModelBase.db.update(mbill);
				}
				break;
			case 6://催菜
				String url="{'CMD':'CuiCai','CONTENT':{'DeviceCode':'"+MyApplication.macId+"'" +
						","+"'MhtBillProductId':"+mBillProductId +""
					+"}}";
				// Only the request is sent; the reply arrives as URIL.CmdCuiCai.
				MyApplication.CallServer(url, menuHandler);
				break;
			case 7:
				// The shared counters are reset so that values from an earlier line do not carry
				// over.
				dReturn=dGive=dSum=0.0;	//重置
				mbill =ModelBase.db.findById(mBillProductId,MhtBillProduct.class);
				dSum = mbill.getQuantity();	//总数
				if ( mbill.getReturnCount() != null && mbill.getReturnCount() > 0) {
					dReturn = mbill.getReturnCount();
				}
				if ( mbill.getGiveCount() != null && mbill.getGiveCount() > 0 ) {
					dGive = mbill.getGiveCount();
				}
				// Remaining pieces equal quantity minus given minus returned; e.g. 5 - 1 - 2 = 2,
				// so the dialog opens with 2. At 0 nothing opens.
				dSum = dSum - dGive - dReturn;
				if (dSum > 0) {
					Intent ttcintent = new Intent(MenuActivity.this,MenuDialogActivity.class);
					ttcintent.putExtra("type", 1);
					ttcintent.putExtra("mBillProductId", mBillProductId);
					ttcintent.putExtra("dSum", dSum);	//剩余可操作件数
					// Request code 200 sends the dialog's result to onActivityResult, which
					// applies it.
					startActivityForResult(ttcintent, 200);
				}
				
				break;
			case 8: {
				dReturn=dGive=dSum=0.0;	//重置
				mbill =ModelBase.db.findById(mBillProductId,MhtBillProduct.class);
				// Same count as case 7; only the mode passed to the dialog differs.
				dSum = mbill.getQuantity();	//总数
				if ( mbill.getGiveCount() != null && mbill.getGiveCount() > 0 ) {
					dGive = mbill.getGiveCount();
				}
				if ( mbill.getReturnCount() != null && mbill.getReturnCount() > 0) {
					dReturn = mbill.getReturnCount();
				}
				dSum = dSum - dGive - dReturn;
				if (dSum > 0) {
					Intent ttcintent = new Intent(MenuActivity.this,MenuDialogActivity.class);
					ttcintent.putExtra("type", 2);
					ttcintent.putExtra("mBillProductId", mBillProductId);
					ttcintent.putExtra("dSum", dSum);	//剩余可操作件数
					startActivityForResult(ttcintent, 200);
				}
				break;
			}
		}
	}
			
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The counters are cleared on every result, whatever the request code was.
		dReturn=dGive=dSum=0.0;	//重置
		if (resultCode == RESULT_OK && requestCode == 200) {
			if (null != data) {
				String myBillProductId = data.getStringExtra("returnmBillProductId");
				int returntype = data.getIntExtra("returntype" , -1);
				Double returnsum = data.getDoubleExtra("returnsum", 0);
				// The line is looked up by the id the dialog returns, and the code expects it to
				// exist.
				MhtBillProduct mb = ModelBase.db.findById(myBillProductId, MhtBillProduct.class);
				// returntype 1 adds to the give count and sends ZC (reply URIL.ZC); returntype 2
				// adds to the return count and sends TC with a reason (reply URIL.TC).
				if (returntype == 1) {
					// A null count is treated as 0; e.g. an existing give count of 1 plus a
					// returned sum of 2 stores 3 before the request is sent.
					mb.setGiveCount((mb.getGiveCount() == null ? 0 : mb.getGiveCount()) + returnsum);
					ModelBase.db.update(mb);
					String url="{'CMD':'ZC','CONTENT':{'DeviceCode':'" + MyApplication.macId + "'," +
							"'BillProductId':" + myBillProductId + "," +
							"'GiveCount':'" + returnsum + "'" +
						"}}";
					MyApplication.CallServer(url, menuHandler);
				}	else if ( returntype == 2) {
					// The return count is accumulated the same way, and the reason code from the
					// dialog is quoted into the TC command.
					mb.setReturnCount((mb.getReturnCount() == null ? 0 : mb.getReturnCount()) + returnsum);
					ModelBase.db.update(mb);
					String reasoncode = data.getStringExtra("returnreason");
					String url="{'CMD':'TC','CONTENT':{'DeviceCode':'"+MyApplication.macId+"'," +
							"'BillProductId':"+myBillProductId+"," +
							"'ReturnCount':'"+returnsum+"', " +
							"'RejectReasonCode':"+JSONObject.quote(reasoncode)+
							"}" +
						"}";
					MyApplication.CallServer( url, menuHandler);
				}	else {
					// Any other returntype, including the default -1, only shows an error toast.
					Toast.makeText(this, getResources().getString(R.string.takeorder_dataiserrorpleasetest), Toast.LENGTH_SHORT).show();
				}
				// Refreshes after every result that carried data, so the new counts appear before
				// the server replies.
				reGetDate();
			}
		}
		else if (resultCode == RESULT_OK && requestCode == 50){
			reGetDate();
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		resumeFlag=false;
		// After onCreate the adapter already exists whenever the bill has lines, so this also runs
		// on first display and on every return to the screen.
		if(menuAdapter != null){ //切回来后刷新UI
			reGetDate();
		}
		if(!tableIsLockedBefore){ //进入前桌位未被锁，则锁定桌位
			// The lock request is sent on each resume while the table was not locked on entry.
			TableUtils.LockTable(tableId,menuHandler);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * Parses the call-up reply. The state value SUCCESS picks the success text, and any other
	 * value swaps in the error icon and text. It then refreshes and starts the 2-second close
	 * timer; a JSON parse error only prints a stack trace and shows nothing.
	 */
	public void JiaoQiCallBack(Object obj){
		JSONObject json;
		try {
			json = new JSONObject(obj.toString());
			AlertDialog.Builder mBuilder=new AlertDialog.Builder(this);
			LayoutInflater mInflater = LayoutInflater.from(MenuActivity.this);
			View view =mInflater.inflate(R.layout.item_menu_cuicaiok, null);
			if (json.getString("state").equals("SUCCESS")) {
				TextView tv=(TextView)view.findViewById(R.id.item_menu_dialog_tv);
				tv.setText(getResources().getString(R.string.menu_billupisok));
				mBuilder.setView(view); 
			}
			else{
				
				ImageView iv=(ImageView)view.findViewById(R.id.item_menu_dialog_iv);
				TextView tv=(TextView)view.findViewById(R.id.item_menu_dialog_tv);
				iv.setBackgroundResource(R.drawable.emicrodialogerror);
				tv.setText(getResources().getString(R.string.menu_billupiserror));
				mBuilder.setView(view); 
			}
			mBuilder.setInverseBackgroundForced(true); 
			jqdialog=mBuilder.create();
			jqdialog.show();
			reGetDate();
			TimeCount t=new TimeCount(2000, 1000);
			t.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same flow as the call-up reply, with the hurry texts and cuicaidialog.
	 */
	public void CuiCaiCallBack(Object obj){
		JSONObject json;
		try {
			json = new JSONObject(obj.toString());
			AlertDialog.Builder mBuilder=new AlertDialog.Builder(this);
			LayoutInflater mInflater = LayoutInflater.from(MenuActivity.this);
			View view =mInflater.inflate(R.layout.item_menu_cuicaiok, null);
			if (json.getString("state").equals("SUCCESS")) {
				TextView tv=(TextView)view.findViewById(R.id.item_menu_dialog_tv);
				tv.setText(getResources().getString(R.string.menu_cuicaiok));
				mBuilder.setView(view); 
			}
			else{
				
				ImageView iv=(ImageView)view.findViewById(R.id.item_menu_dialog_iv);
				TextView tv=(TextView)view.findViewById(R.id.item_menu_dialog_tv);
				iv.setBackgroundResource(R.drawable.emicrodialogerror);
				tv.setText(getResources().getString(R.string.menu_cuicaierror));
				mBuilder.setView(view); 
			}
			mBuilder.setInverseBackgroundForced(true); 
			cuicaidialog=mBuilder.create();
			cuicaidialog.show();
			reGetDate();
			TimeCount t=new TimeCount(2000, 1000);
			t.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same flow for the give reply; the local give count was already updated before the request.
	 */
	public void ZCCallBack(Object obj){
		JSONObject json;
		try {
			json = new JSONObject(obj.toString());
			AlertDialog.Builder mBuilder=new AlertDialog.Builder(this);
			LayoutInflater mInflater = LayoutInflater.from(MenuActivity.this);
			View view =mInflater.inflate(R.layout.item_menu_cuicaiok, null);
			if (json.getString("state").equals("SUCCESS")) {
				TextView tv=(TextView)view.findViewById(R.id.item_menu_dialog_tv);
				tv.setText(getResources().getString(R.string.menu_zengcaiok));
				mBuilder.setView(view); 
			}
			else{
				
				ImageView iv=(ImageView)view.findViewById(R.id.item_menu_dialog_iv);
				TextView tv=(TextView)view.findViewById(R.id.item_menu_dialog_tv);
				iv.setBackgroundResource(R.drawable.emicrodialogerror);
				tv.setText(getResources().getString(R.string.menu_zengcaierror));
				mBuilder.setView(view); 
			}
			mBuilder.setInverseBackgroundForced(true); 
			zcdialog=mBuilder.create();
			zcdialog.show();
			reGetDate();
			TimeCount t=new TimeCount(2000, 1000);
			t.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * On success it prints the newly sent lines when a printer exists and printing is enabled, and
	 * it deletes those local unsent rows. It then shows a loading dialog while counthandler polls
	 * the sync progress. On failure it shows the server's content text.
	 */
	public void DCTCCallBack(Object obj){
		JSONObject json;
		SpUtil sp=new SpUtil(this);
		try {
			json = new JSONObject(obj.toString());
			if (json.getString("state").equals("SUCCESS")) {

				// Loaded before the deletion below, so the printer gets the same lines that are
				// removed.
				List<MhtBillProduct> mhtBillProducts=ModelBase.db.findAllByWhere(MhtBillProduct.class, " billId ='" +bill.getBillId() + "' and isBilled=0", " addTime desc ");
				boolean IsHasPrinter=SunmiPrintHelper.HasPrinter();
				boolean isprintbill=sp.isPrintBill();
				if (IsHasPrinter && isprintbill) {
					SunmiPrintHelper.getInstance().printBills(this, this.bill, mhtBillProducts, MyApplication.shopName,printCallback);
				}
				for (MhtBillProduct mhtBillProductsebt : mhtBillProducts) {
					ModelBase.db.delete(mhtBillProductsebt); //将刚已下单的菜品移除
				}
				
				//显示加载对话框，等待同步完成
				AlertDialog.Builder mBuilder=new AlertDialog.Builder(this);
				LayoutInflater mInflater = LayoutInflater.from(MenuActivity.this);
				View loaddialogview = mInflater.inflate(R.layout.dialog_loading, null);
				mBuilder.setView(loaddialogview);
				mBuilder.setInverseBackgroundForced(true);
				loaddialog = mBuilder.create();
				loaddialog.show();
				// The first progress check runs half a second after the loading dialog appears.
				counthandler.sendEmptyMessageDelayed(0, 500);
			}
			else{
				
				AlertDialog.Builder mBuilder=new AlertDialog.Builder(this);
				LayoutInflater mInflater = LayoutInflater.from(MenuActivity.this);
				View view = mInflater.inflate(R.layout.item_menu_cuicaiok, null);
				ImageView iv=(ImageView)view.findViewById(R.id.item_menu_dialog_iv);
				TextView tv=(TextView)view.findViewById(R.id.item_menu_dialog_tv);
				iv.setBackgroundResource(R.drawable.emicrodialogerror);
				tv.setText(json.get("content").toString());
				mBuilder.setView(view);
				mBuilder.setInverseBackgroundForced(true);
				dctcerrordialog=mBuilder.create();
				dctcerrordialog.show();
				TimeCount t=new TimeCount(2000, 1000);
				t.start();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 轮询同步进度，完成或出错后提示
	 */
	private Handler counthandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Progress below 100 checks again every 500 ms; exactly 100 shows the success dialog,
			// and any other value shows the failure dialog. Both end the loading dialog and start
			// the close timer.
			if (SyncProcess.getProcess() < 100) {
				counthandler.sendEmptyMessageDelayed(0, 500);
			} else if (SyncProcess.getProcess() == 100) {
				if (loaddialog != null) {
					loaddialog.dismiss();
				}
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(MenuActivity.this);
				LayoutInflater mInflater = LayoutInflater.from(MenuActivity.this);
				View view = mInflater.inflate(R.layout.item_menu_cuicaiok, null);
				TextView tv = (TextView) view.findViewById(R.id.item_menu_dialog_tv);
				tv.setText(getResources().getString(R.string.menu_checkoutbillok));
				mBuilder.setView(view);
				mBuilder.setInverseBackgroundForced(true);
				xdokdialog = mBuilder.create();
				xdokdialog.show();
				TimeCount t = new TimeCount(2000, 1000);
				t.start();
			}else{
				if (loaddialog != null) {
					loaddialog.dismiss();
				}
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(MenuActivity.this);
				LayoutInflater mInflater = LayoutInflater.from(MenuActivity.this);
				View view = mInflater.inflate(R.layout.item_menu_cuicaiok, null);
				ImageView imgv=(ImageView)view.findViewById(R.id.item_menu_dialog_iv);
				TextView tv = (TextView) view.findViewById(R.id.item_menu_dialog_tv);
				imgv.setBackgroundResource(R.drawable.emicrodialogerror);
				tv.setText(getResources().getString(R.string.menu_checkoutbillerror));
				mBuilder.setView(view);
				mBuilder.setInverseBackgroundForced(true);
				xdokdialog = mBuilder.create();
				xdokdialog.show();
				TimeCount t = new TimeCount(2000, 1000);
				t.start();
			}
		}
	};

	/**
	 * Same flow for the return reply, except the timer is started before the refresh.
	 */
	public void TCCallBack(Object obj){
		JSONObject json;
		try {
			json = new JSONObject(obj.toString());
			AlertDialog.Builder mBuilder=new AlertDialog.Builder(this);
			LayoutInflater mInflater = LayoutInflater.from(MenuActivity.this);
			View view =mInflater.inflate(R.layout.item_menu_cuicaiok, null);
			if (json.getString("state").equals("SUCCESS")) {
				TextView tv=(TextView)view.findViewById(R.id.item_menu_dialog_tv);
				tv.setText(getResources().getString(R.string.menu_tuicaiok));
				mBuilder.setView(view);
			}
			else{
				ImageView iv=(ImageView)view.findViewById(R.id.item_menu_dialog_iv);
				TextView tv=(TextView)view.findViewById(R.id.item_menu_dialog_tv);
				iv.setBackgroundResource(R.drawable.emicrodialogerror);
				tv.setText(getResources().getString(R.string.menu_tuicaierror));
				mBuilder.setView(view);
			}
			mBuilder.setInverseBackgroundForced(true);
			tcdialog=mBuilder.create();
			tcdialog.show();
			TimeCount t=new TimeCount(2000, 1000);
			t.start();
			reGetDate();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs for 2000 ms with 1000 ms ticks that do nothing; only onFinish acts.
	 */
	public class TimeCount extends CountDownTimer {    
		public TimeCount(long millisInFuture, long countDownInterval) {          
			super(millisInFuture, countDownInterval);         
		}            
		@Override     
		public void onTick(long millisUntilFinished) { 
		}          
		@Override     
		public void onFinish() {   
			// Every dialog field that has been set is dismissed, including ones closed by an
			// earlier timer.
			if (tcdialog != null) {
				tcdialog.dismiss();
			}		
			if (xdokdialog != null){
				xdokdialog.dismiss();
				// Once xdokdialog has been set it is never cleared, so every later timer also
				// refreshes the list.
				reGetDate();
			}
			if (dctcerrordialog != null) {
				dctcerrordialog.dismiss();
			}			
			if (zcdialog != null) {
				zcdialog.dismiss();
			}	
			if (cuicaidialog != null) {
				cuicaidialog.dismiss();
			}	
			if (jqdialog != null) {
				jqdialog.dismiss();
			}	
			if (jqerrordialog != null) {
				jqerrordialog.dismiss();
			}
			
		}   
	}
	/**
	 * Returns its argument unchanged.
	 */
	public String getServerId(String mSs){
		return mSs;
	}
	/**
	 * Dispatches server replies by msg.what: ConnectServerFailed connection error, DCTC submit, TC
	 * return, ZC give, CmdJiaoQi call-up, CmdCuiCai hurry. Other codes are ignored.
	 */
	public class MenuHandler extends Handler{
		/**
		 * Created as a field initializer of the activity, so it uses the looper of the thread that
		 * builds the activity.
		 */
		public MenuHandler() {
		}
		public MenuHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage (Message msg) {
			// Reply codes not listed here fall through without any action.
			switch(msg.what){
			case URIL.ConnectServerFailed:
				// For a connection failure, msg.obj must be non-null because its text is shown.
				MyApplication.ShowConnectionError(MenuActivity.this, msg.obj.toString());
				break;
			case URIL.DCTC:	/*提交点单*/
				DCTCCallBack(msg.obj);
				break;
			case URIL.TC:/*退菜*/
				TCCallBack(msg.obj);
				break;
			case URIL.ZC:/*赠菜*/
				ZCCallBack(msg.obj);
				break;
			case URIL.CmdJiaoQi:/*叫起*/
				JiaoQiCallBack(msg.obj);
				break;
			case URIL.CmdCuiCai:/*催菜*/
				CuiCaiCallBack(msg.obj);
				break;
									
			}
		}
	}
private String getTime(){
	// Pattern with a 24-hour clock in the device's default time zone; the result is always 19
	// characters.
	SimpleDateFormat formatter = new SimpleDateFormat     ("yyyy-MM-dd HH:mm:ss");       
	Date curDate   =   new   Date(System.currentTimeMillis());//获取当前时间       
	String   str   =   formatter.format(curDate); 
	return str;

	}

	/**
	 * 打印结果回调
	 */
	InnerResultCallbcak printCallback = new InnerResultCallbcak() {
		@Override
		public void onRunResult(final boolean isSuccess) throws RemoteException {
		}

		@Override
		public void onReturnString(final String result) throws RemoteException {
		}

		@Override
		public void onRaiseException(int code, final String msg) throws RemoteException {
		}

		@Override
		public void onPrintResult(final int code, final String msg) throws RemoteException {
			// The print result can arrive off the main thread, so the toasts are posted to the UI
			// thread; code 0 means the print completed.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (code == 0) {
						Toast.makeText(MenuActivity.this, "打印完成", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(MenuActivity.this, "打印出错:" + msg, Toast.LENGTH_LONG).show();
					}

				}
			});
		}
	};

}
