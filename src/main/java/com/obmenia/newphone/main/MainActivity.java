/*
 * Drives the app's main screen: a horizontal row of table-area checkboxes read from the local
 * FinalDb, a grid of the chosen area's tables, and five action buttons plus a settings button that
 * start other activities with the selected table's id. initView, getView and setListen run in that
 * order because getView fills views found by initView and setListen reads the areas getView loads.
 * The area adapter calls singleCheck(0) on its first getView, and singleCheck is the only place
 * the table adapter is created. A shared handler feeds network state, open-table refreshes and
 * shop details into the same fields the click handlers read.
 */
package com.obmenia.newphone.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MHTTableArea;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.network.Network;
import com.obmenia.newphone.R;
import com.obmenia.newphone.base.MyRadioButton;
import com.obmenia.newphone.base.NoScrollViewPager;
import com.obmenia.newphone.base.SpUtil;
import com.obmenia.newphone.base.URIL;
import com.obmenia.newphone.start.MyApplication;
import com.obmenia.newphone.start.TableUtils;
import com.obmenia.newphone.start.WelcomeActivity;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面控制类
 * 
 */
public class MainActivity extends Activity implements MainGridView_Adapter.SingleCheckCallBack,
		Item_MainTable_Adapter.ItemClickCallBack, View.OnClickListener {
	private NoScrollViewPager main_viewpager = null;
	private MyRadioButton main_radiobutton1 = null;
	private MyRadioButton main_radiobutton2 = null;
	private MyRadioButton main_radiobutton3 = null;
	private MyRadioButton main_radiobutton4 = null;
	private MyRadioButton main_radiobutton5 = null;
	private Item_MainTable_Adapter mAdapter = null;
	private GridView horizontal_gridview = null;
	private GridView main_gridview = null;
	public static Handler mainhandler = null;
	private MainGridView_Adapter adapter = null;
	private List<String> sT = new ArrayList<String>();
	private MHTTableArea currentArea = null;
	List<MHTTableArea> mHtTableAreas = null;
	private List<MHTTable> mMHTTables = null;
	private Button main_setbtn = null;
	private ImageView mian_linkerroriv = null;
	private TextView mian_linkerrortv = null;

	private long mExitTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the display awake while this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		((MyApplication) getApplication()).addActivity(MainActivity.this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		new MyApplication().LoopConnectionState();
		setContentView(R.layout.activity_main);
		buildHandler();
		// Clearing before getView keeps area names from being appended twice, since getView only
		// adds to sT.
		sT.clear();
		// TTag stays true until the first onPause, so both refresh branches in onResume are
		// skipped on the resume that directly follows creation.
		TTag = true;
		initView();
		getView();
		setListen();
	}

	@SuppressLint("HandlerLeak")
	private Handler buildHandler() {

		// Stored in both static fields so code outside the activity can post to this screen
		// through MyApplication.mainHandler; the no-argument Handler binds to the thread that
		// creates it, here the UI thread.
		MyApplication.mainHandler = mainhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Log.d("消息通知", "收到消息:" + msg.toString());
				int what = msg.what;
				switch (what) {
				// Tagstate false blocks opening a table, both from button 1 and from a double tap,
				// and is passed on to the settings screen; all five buttons are shown unchecked.
				case URIL.Error:
					// 表示网络不正常的时候
					Tagstate = false;
					mian_linkerrortv.setVisibility(View.VISIBLE);
					mian_linkerroriv.setVisibility(View.VISIBLE);
					mian_linkerrortv.setText(getResources().getString(R.string.set_linkisnonormal));
					main_radiobutton1.setChecked(false);
					main_radiobutton2.setChecked(false);
					main_radiobutton3.setChecked(false);
					main_radiobutton4.setChecked(false);
					main_radiobutton5.setChecked(false);
					break;
				case URIL.NetworkConnected:
					Tagstate = true;
					// 如果连接是好的，且没有店家名字
					mian_linkerrortv.setVisibility(View.GONE);
					mian_linkerroriv.setVisibility(View.GONE);
					main_radiobutton1.setChecked(true);
					main_radiobutton2.setChecked(true);
					main_radiobutton3.setChecked(true);
					main_radiobutton4.setChecked(true);
					main_radiobutton5.setChecked(true);
					// Asks the server for shop details with this handler as the target; the DJXX
					// case below stores RegisterShopId and ShopName from a DJXX message's content
					// object.
					if(TextUtils.isEmpty(MyApplication.shopId)){
						String strData = "{'CMD':'DJXX','CONTENT':''}";
						MyApplication.CallServer(strData, MyApplication.mainHandler);
					}
					break;
				case URIL.KTRefresh://开台消息
					Log.d("消息通知", "开台消息:" + msg.toString());
					// currentArea is null when no areas exist, so the reload is skipped then;
					// otherwise the current area's tables are re-read and the previous table
					// selection mmPosition is restored.
					if (mHtTableAreas.size() > 0) {
						mMHTTables = ModelBase.db.findAllByWhere(MHTTable.class," mhtTableAreaId='"+currentArea.getTableAreaId()+"' ");
						mAdapter.addDatas(mMHTTables, true);
						mAdapter.changeSelectedTable(mmPosition);
					}
					break;
				case URIL.DJXX:
					try {
						// msg.obj must render as JSON with a content object; on a JSONException
						// the stack trace is printed and any shop field not yet assigned keeps its
						// old value.
						JSONObject djxx = new JSONObject(msg.obj.toString());
						MyApplication.shopId = djxx.getJSONObject("content").get("RegisterShopId").toString();
						MyApplication.shopName = djxx.getJSONObject("content").get("ShopName").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		};
		return mainhandler;
	}

	private void getView() {
		// Every area becomes one grid column in database order, so a column index equals the index
		// into mHtTableAreas that singleCheck uses.
		mHtTableAreas = ModelBase.db.findAll(MHTTableArea.class);
		for (MHTTableArea mmArea : mHtTableAreas) {
			sT.add(mmArea.getName());
		}
		int size = sT.size();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		// Width is 104 dp per area and each column 100 dp, so 3 areas at density 2.0 give a 624 px
		// wide grid with 200 px columns; numColumns equal to the area count keeps every area on
		// one row.
		int gridviewWidth = (int) (size * (104) * density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		horizontal_gridview.setLayoutParams(params);
		horizontal_gridview.setColumnWidth((int) (100 * density));
		horizontal_gridview.setHorizontalSpacing(5);
		horizontal_gridview.setStretchMode(GridView.NO_STRETCH);
		horizontal_gridview.setNumColumns(size);
		// Passing true makes the adapter call singleCheck(0) on its first getView, selecting the
		// first area and building its table grid.
		adapter = new MainGridView_Adapter(MainActivity.this, sT, this, true);
		horizontal_gridview.setAdapter(adapter);
		mian_linkerrortv.setVisibility(View.GONE);
		mian_linkerroriv.setVisibility(View.GONE);
	}


	/**
	 * Tagstate records whether the network is usable; TTag is true only between onCreate and the
	 * first onPause.
	 */
	Boolean Tagstate=true;
	Boolean TTag=false;
	@Override
	protected void onPause() {
		super.onPause();
		TTag=false;
	}

	private void initView() {
		horizontal_gridview = (GridView) findViewById(R.id.horizontal_gridview);
		main_gridview = (GridView) findViewById(R.id.main_gridview);
		main_radiobutton1 = (MyRadioButton) findViewById(R.id.main_radiobutton1);
		main_radiobutton2 = (MyRadioButton) findViewById(R.id.main_radiobutton2);
		main_radiobutton3 = (MyRadioButton) findViewById(R.id.main_radiobutton3);
		main_radiobutton4 = (MyRadioButton) findViewById(R.id.main_radiobutton4);
		main_radiobutton5 = (MyRadioButton) findViewById(R.id.main_radiobutton5);
		mian_linkerroriv = (ImageView) findViewById(R.id.mian_linkerroriv);
		mian_linkerrortv = (TextView) findViewById(R.id.mian_linkerrortv);
		main_setbtn = (Button) findViewById(R.id.main_setbtn);
	}

	private void setListen() {
		// currentArea stays null when the database holds no areas.
		if(mHtTableAreas.size()>0){
			currentArea = mHtTableAreas.get(0);
		}
		main_radiobutton1.setOnClickListener(this);
		main_radiobutton2.setOnClickListener(this);
		main_radiobutton3.setOnClickListener(this);
		main_radiobutton4.setOnClickListener(this);
		main_radiobutton5.setOnClickListener(this);
		main_setbtn.setOnClickListener(this);
	}

	/**
	 * Index of the selected table in mMHTTables; every action button uses it to pick the table id.
	 */
	int mmPosition;
	int mmmposition;

	@Override
	public void singleCheck(int position) {
		mmmposition = position;
		// A new area resets the table selection to its first entry and reloads that area's tables
		// into a fresh adapter.
		mmPosition = 0;
		adapter.changeState(position);
		currentArea = mHtTableAreas.get(position);
		mMHTTables = ModelBase.db.findAllByWhere(MHTTable.class, " mhtTableAreaId='" + currentArea.getTableAreaId() + "' ");
		mAdapter = new Item_MainTable_Adapter(MainActivity.this, mMHTTables, MainActivity.this);
		main_gridview.setAdapter(mAdapter);
		// Each button is made clickable, unchecked and then made non-clickable again, so no action
		// is offered until a table in the new area is tapped.
		main_radiobutton1.setClickable(true);
		main_radiobutton2.setClickable(true);
		main_radiobutton3.setClickable(true);
		main_radiobutton4.setClickable(true);
		main_radiobutton5.setClickable(true);
		main_radiobutton1.setChecked(false);
		main_radiobutton2.setChecked(false);
		main_radiobutton3.setChecked(false);
		main_radiobutton4.setChecked(false);
		main_radiobutton5.setChecked(false);
		main_radiobutton1.setClickable(false);
		main_radiobutton2.setClickable(false);
		main_radiobutton3.setClickable(false);
		main_radiobutton4.setClickable(false);
		main_radiobutton5.setClickable(false);
	}

	/**
	 * The lock check comes first and covers every click but the settings button, which needs no
	 * table. A table locked by another site (posSiteName differs from macId) only gets a toast.
	 */
	@Override
	public void onClick(View v) {
		// 如果桌子被人家锁了,而且不是当点桌，就给出提示。
		if (v.getId() != R.id.main_setbtn && mMHTTables.get(mmPosition).getIsLocked() && !mMHTTables.get(mmPosition).getPosSiteName().equals(MyApplication.macId)) {
			Toast.makeText(this, getResources().getString(R.string.main_gaicantaiislock), Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.main_radiobutton1:
                // Opening a table needs a working connection; otherwise the error banner is shown
                // and every button unchecked instead.
                if(Tagstate){
                    intent = new Intent(MainActivity.this, OpenTableActivity.class);
                    intent.putExtra("tableId", mMHTTables.get(mmPosition).getTableid());
                    startActivity(intent);
                }else{
                    mian_linkerrortv.setVisibility(View.VISIBLE);
                    mian_linkerroriv.setVisibility(View.VISIBLE);
                    mian_linkerrortv.setText(getResources().getString(R.string.set_linkisnonormal));
                    main_radiobutton1.setChecked(false);
                    main_radiobutton2.setChecked(false);
                    main_radiobutton3.setChecked(false);
                    main_radiobutton4.setChecked(false);
                    main_radiobutton5.setChecked(false);
                }
				break;
			case R.id.main_radiobutton2:
				intent = new Intent(MainActivity.this, TakeOrderActivity.class);
				intent.putExtra("tableId", mMHTTables.get(mmPosition).getTableid());
				startActivity(intent);
				break;
			case R.id.main_radiobutton3:
				intent = new Intent(MainActivity.this, MenuActivity.class);
				intent.putExtra("tableId", mMHTTables.get(mmPosition).getTableid());
				startActivity(intent);
				break;
			case R.id.main_radiobutton4:
				intent = new Intent(MainActivity.this, MembersActivity.class);
				intent.putExtra("tableId", mMHTTables.get(mmPosition).getTableid());
				startActivity(intent);
				break;
			case R.id.main_radiobutton5:// 看账单的时候，需要判断是否点过菜，有没有点过菜，都是已下单的菜品的结账列，值为零的时候，不要跳页面或者进菜单界面游览浏览订单
				FinalDb db = ModelBase.db;
				String tableId = mMHTTables.get(mmPosition).getTableid();
				// Assumes the table has a bill row and uses only the first one found.
				MHTBill bill = db.findAllByWhere(MHTBill.class, " tableId='" + tableId + "' ").get(0);
				// Only products of that bill with isBilled=1 count; with none, a toast is shown
				// instead of the payment screen.
				List<MhtBillProduct> zongs = db.findAllByWhere(MhtBillProduct.class, " billId ='" + bill.getBillId() + "' and isBilled=1 ");
				if (zongs.size() > 0) {
					intent = new Intent(MainActivity.this, PayBillActivity.class);
					intent.putExtra("tableId", mMHTTables.get(mmPosition).getTableid());
					startActivity(intent);
				} else {
					Toast.makeText(this, getResources().getString(R.string.menu_currentbillsumiszeropleasecheckout), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.main_setbtn:
				intent = new Intent(MainActivity.this, SetActivity.class);
				// The settings screen receives the current connection flag under the key tag.
				intent.putExtra("tag",Tagstate);
				startActivity(intent);
				break;
			}
		}
	}

	/**
	 * 表示第一次选中状态
	 */
	boolean mTag = false;
	/**
	 * 表示清台标准
	 */
	boolean mTakeTag = false;

	@Override
	public void ItemClick(MHTTable mht, Boolean selected, int position, Boolean doubleClick, Boolean clearTable) {
		// The tapped index is stored first so every branch below and later button clicks use this
		// table.
		this.mmPosition = position;
		mAdapter.changeState(position);
		Log.i("TAG:TAG:SB", selected + "=" + doubleClick + "=" + clearTable);
		if (clearTable) {
            // In clear-table mode all buttons end up unchecked and non-clickable.
            main_radiobutton1.setClickable(true);
            main_radiobutton2.setClickable(true);
            main_radiobutton3.setClickable(true);
            main_radiobutton4.setClickable(true);
            main_radiobutton5.setClickable(true);
            main_radiobutton1.setChecked(false);
            main_radiobutton2.setChecked(false);
            main_radiobutton3.setChecked(false);
            main_radiobutton4.setChecked(false);
            main_radiobutton5.setChecked(false);
            main_radiobutton1.setClickable(false);
            main_radiobutton2.setClickable(false);
            main_radiobutton3.setClickable(false);
            main_radiobutton4.setClickable(false);
            main_radiobutton5.setClickable(false);
			// 同一张桌子一秒内点两次则进入清台界面
			if (mLastClick == position) {
                mTakeNowtime=System.currentTimeMillis();
                // Times are only taken when the same table is tapped again, so taps at 5000 ms and
                // 5600 ms give 600 < 1000 and open ClearTableActivity with request code 200.
                if (mTakeNowtime-mTakeLasttime < 1000) {
                    mTakeTag = true;
                } else {
                    mTakeTag = false;
                }
                Log.i("TAG:TAG:SB", mTakeTag + "=" + mTakeLasttime + "=" + mTakeNowtime);
                if (mTakeTag) {
                    // Zeroing the time before it is copied into mTakeLasttime makes the next tap
                    // start a fresh pair instead of reopening the screen at once.
                    mTakeNowtime=0;
                    Intent intent = new Intent(MainActivity.this, ClearTableActivity.class);
                    intent.putExtra("tableId", mMHTTables.get(mmPosition).getTableid());
                    startActivityForResult(intent, 200);
                }
			}
            // When the tapped table differs from the last one, this copies the old mTakeNowtime
            // unchanged, so the next same-table tap is compared against that older time.
            mTakeLasttime=mTakeNowtime;
		} else {
			// When selected is true, actions 2-5 are checked and action 1 is disabled. Otherwise only
			// action 1 is checked and the rest are disabled.
			if (selected) {
                main_radiobutton1.setClickable(true);
                main_radiobutton2.setClickable(true);
                main_radiobutton3.setClickable(true);
                main_radiobutton4.setClickable(true);
                main_radiobutton5.setClickable(true);
                main_radiobutton1.setChecked(false);
                main_radiobutton2.setChecked(true);
                main_radiobutton3.setChecked(true);
                main_radiobutton4.setChecked(true);
                main_radiobutton5.setChecked(true);
                main_radiobutton1.setClickable(false);
			} else {
                main_radiobutton1.setClickable(true);
                main_radiobutton2.setClickable(true);
                main_radiobutton3.setClickable(true);
                main_radiobutton4.setClickable(true);
                main_radiobutton5.setClickable(true);
                main_radiobutton1.setChecked(true);
                main_radiobutton2.setChecked(false);
                main_radiobutton3.setChecked(false);
                main_radiobutton4.setChecked(false);
                main_radiobutton5.setChecked(false);
                main_radiobutton2.setClickable(false);
                main_radiobutton3.setClickable(false);
                main_radiobutton4.setClickable(false);
                main_radiobutton5.setClickable(false);
			}
			// A double tap on the same table goes to ordering for a selected table, or to opening
			// it when the connection allows.
			if (doubleClick && mLastClick == position) {
				mLastClick = -1;
				if (selected) {
					Intent intent = new Intent(MainActivity.this, TakeOrderActivity.class);
					intent.putExtra("tableId", mMHTTables.get(mmPosition).getTableid());
					startActivity(intent);
				} else {
					if (!mTag) {
                        mNowtime=System.currentTimeMillis();
						if (mNowtime-mLasttime < 1000) {
							mTag = true;
						} else {
							mTag = false;
						}
						mNowtime=0;
						if(Tagstate){
							Intent intent = new Intent(MainActivity.this, OpenTableActivity.class);
							intent.putExtra("tableId", mMHTTables.get(mmPosition).getTableid());
							startActivity(intent);
						}else{
                            mian_linkerrortv.setVisibility(View.VISIBLE);
                            mian_linkerroriv.setVisibility(View.VISIBLE);
                            mian_linkerrortv.setText(getResources().getString(R.string.set_linkisnonormal));
                            main_radiobutton1.setChecked(false);
                            main_radiobutton2.setChecked(false);
                            main_radiobutton3.setChecked(false);
                            main_radiobutton4.setChecked(false);
                            main_radiobutton5.setChecked(false);
                        }
	                    mLasttime=mNowtime;
					}
				}
			}
		}
		// Recorded last, so the comparisons above always see the previously tapped index.
		mLastClick = position;
	}

    /**
     * Millisecond timestamps from System.currentTimeMillis for the repeat-tap checks.
     */
    private long mLasttime=0;
    private long mNowtime=0;
    private long mTakeLasttime=0;
    private long mTakeNowtime=0;

	/**
	 * Starts at 0, so the very first tap on table 0 already counts as a repeat of the same table.
	 */
	private int mLastClick = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 200 is the clear-table request. The buttons end up as after a click with selected true.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 200:
				// After a table is cleared, the area is re-read, the same table index reselected
				// and both tap flags reset.
				mMHTTables = ModelBase.db.findAllByWhere(MHTTable.class, " mhtTableAreaId='" + currentArea.getTableAreaId() + "' ");
				mAdapter.addDatas(mMHTTables, true);
				mAdapter.changeSelectedTable(mmPosition);
				mTag = false;
				mTakeTag = false;
				main_radiobutton1.setClickable(true);
				main_radiobutton2.setClickable(true);
				main_radiobutton3.setClickable(true);
				main_radiobutton4.setClickable(true);
				main_radiobutton5.setClickable(true);
				main_radiobutton1.setChecked(false);
				main_radiobutton2.setChecked(true);
				main_radiobutton3.setChecked(true);
				main_radiobutton4.setChecked(true);
				main_radiobutton5.setChecked(true);
				main_radiobutton1.setClickable(false);
				break;
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(TableUtils.IsMeLocked(TableUtils.getLastLockedTableId()))//判断现计算机是否锁住了这张桌子，锁住了帮它解掉
			TableUtils.UnlockTable(TableUtils.getLastLockedTableId(), null);
		// When neither Tagstate nor Network.isConnected reports a connection, the welcome screen
		// is started; finish() does not return, so the banner code below still runs.
		if(!Tagstate&&!Network.isConnected){
			startActivity(new Intent(MainActivity.this,WelcomeActivity.class));
			finish();
		}
		if (Network.isConnected) {
			mian_linkerrortv.setVisibility(View.GONE);
			mian_linkerroriv.setVisibility(View.GONE);
        } else {
			mian_linkerrortv.setVisibility(View.VISIBLE);
			mian_linkerroriv.setVisibility(View.VISIBLE);
			mian_linkerrortv.setText(getResources().getString(R.string.set_linkisnonormal));
        }
		SpUtil sp = new SpUtil(this);
		// A full reload runs only after the first pause, with a connection, an existing area
		// adapter and the second-login flag set; getView rebuilds the area row, then the first
		// area's tables refill the table adapter and the previous mmPosition is selected again.
		if(adapter!=null&&Network.isConnected&&!TTag&&sp.isSecondLogined()){
			Tagstate=true;
			sT.clear();
	        getView();
			if (mHtTableAreas.size() > 0) {
				mMHTTables = ModelBase.db.findAllByWhere(MHTTable.class," mhtTableAreaId='"+mHtTableAreas.get(0).getTableAreaId()+"' ");
				mAdapter.addDatas(mMHTTables, true);
				mAdapter.changeState(mmPosition);
				mAdapter.changeSelectedTable(mmPosition);
			}
		}
		//如果之前一直有初始化值，则刷新数据
		if(sp.isRefrash()&&TTag==false&&mHtTableAreas.size()>0){
			mMHTTables = ModelBase.db.findAllByWhere(MHTTable.class," mhtTableAreaId='"+currentArea.getTableAreaId()+"' ");
			mAdapter.addDatas(mMHTTables, true);
		}
		sp.setRefrash(false);
		sp.setSecondLogined(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Two back presses within 2000 ms close the screen: a press at 10000 ms shows the
			// toast, one at 11500 ms finishes, while one at 12500 ms only shows the toast again.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(MainActivity.this, getResources().getString(R.string.main_exitWhenClickAgain),
						Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
