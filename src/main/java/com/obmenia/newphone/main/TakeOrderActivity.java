/*
 * Lets a waiter add dishes to the open bill of one table. onCreate finds the bill by the table id
 * passed in the launching Intent, and initView fills a category list and a dish list from the
 * local database. The dish adapter calls back addAccount after a quantity change and mTastType
 * when a dish is chosen; mTastType opens a details, taste or package screen for result code 100 or
 * 200. On return and on resume, the unbilled items are reloaded into mMhtBillProducts, and the
 * count and price labels are recomputed through the shared Number and Price fields, which callers
 * reset to zero after use.
 */
package com.obmenia.newphone.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.business.CustomToast;
import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.model.ProductCategory;
import com.obmenia.newphone.R;
import com.obmenia.newphone.start.MyApplication;
import com.obmenia.newphone.start.TableUtils;

import java.math.BigDecimal;
import java.util.List;

// 点菜界面的Activity类
public class TakeOrderActivity extends Activity implements View.OnClickListener, TakeOrder_Name_Adapter.AddListenerCallBack, TakeOrder_Name_Adapter.TastTypeListenerCallBack
{
	// 存放菜类数据
	private List<ProductCategory> mProductCategorys = null;
	
	/**
	 * Unbilled line items of the current bill; getmBillProducts replaces this list, and it is
	 * handed to the dish adapter so rows can show what is already ordered.
	 */
	private List<MhtBillProduct> mMhtBillProducts = null; 
	
	private ListView takeorderlv = null;
	
	private ListView takeordernamelv = null;
	
	/**
	 * Exists only after the ViewStub is inflated the first time the search tab is selected.
	 */
	private ListView takeorder_tabright_searchlv = null;
	
	// 定义一个菜类的适配器
	private TakeOrder_Type_Adapter mTypeAdapter = null;
	
	
	private TakeOrder_Name_Adapter mNameAdapter = null;
	
	/**
	 * Null until the first non-empty search; a new instance replaces it on every text change that
	 * leaves the field non-empty.
	 */
	private TakeOrder_Name_Adapter mTabRightAdapter = null;
	
	private RadioGroup takeorder_radiogroup = null;
	
	private RadioButton takeorder_radiobutton1 = null;
	
	private RadioButton takeorder_radiobutton2 = null;
	
	//点了几样菜
	private TextView takeorder_addsum_tv = null;
	
	//一共多少钱
	private TextView takeorder_addmoney_tv = null;
	
	//送餐餐桌号
	private TextView takeorder_tablename = null;
	
	private LinearLayout takeorder_tableft_details = null;
	
	/**
	 * Like the search list and field, this is assigned only when the ViewStub is inflated, so code
	 * touching them must run after the search tab was opened once.
	 */
	private LinearLayout takeorder_tabright_details = null;
	
	
	private EditText takeorder_tabright_searchet = null;
	//跳到菜单界面
	private Button takeorder_jumptomembers = null;
	
	private ImageView takeorder_backiv = null;
	
	//定义一个对象存放的是传过来的桌号
	String tableId;
	
	/**
	 * First bill whose tableId matches; its billId keys every line-item query and every Intent
	 * sent to child screens.
	 */
	MHTBill bill;
	private ViewStub takeorder_viewstub = null;
	
	String mProductCategoryId;
	//定义一个总个数和总价格
	Double Number = 0.0;
	Double Price = 0.0;
	
	/**
	 * Set to true just before this screen starts a child screen, so the next onResume skips
	 * TableUtils.LockTable once; onResume then clears it.
	 */
	Boolean tempDialog = false;
	//判断搜索视图是否已加载过
	Boolean mStatus=false;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		//常亮的代码
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The keep-screen-on flag is set both before and after super.onCreate.
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_takeorder);
		((MyApplication)getApplication()).addActivity(TakeOrderActivity.this);
			//获取传过来的参数;
			Intent intent = getIntent();
			if(intent != null)
			{	
				tableId = intent.getStringExtra("tableId");
				//通过桌号获取到所点菜的账单
				// 转义单引号，避免传入的桌号破坏SQL语句
				String tableIdValue = String.valueOf(tableId).replace("'", "''");
				List<MHTBill> mhtbills = ModelBase.db.findAllByWhere(MHTBill.class, " tableId='"+ tableIdValue +"' ");
				// Without a bill the screen cannot work, so it shows a toast and finishes; the
				// return keeps initView from reading the null bill.
				if(mhtbills != null && mhtbills.size() > 0)
				{
					bill = mhtbills.get(0);
				}
				else
				{
					CustomToast.ToastError(TakeOrderActivity.this, "没有找到指定餐台的订单");
					finish();
					return;
				}
			}
		initView();
		setListener();
	}
	
	// 初始化界面控件
	private void initView()
	{
		// Top-level categories, where parentId is '0', ordered by Sequence and then Code; initView
		// reads get(0), so it relies on at least one category existing.
		mProductCategorys = ModelBase.db.findAllByWhere(ProductCategory.class, "parentId='0'", "Sequence , Code");
		getmBillProducts();//已点菜品
		takeorderlv = (ListView) findViewById(R.id.takeorderlv);
		takeordernamelv = (ListView) findViewById(R.id.takeordernamelv);
		
		takeorder_radiogroup = (RadioGroup) findViewById(R.id.takeorder_radiogroup);
		takeorder_radiobutton1 = (RadioButton) findViewById(R.id.takeorder_radiobutton1);
		takeorder_radiobutton2 = (RadioButton) findViewById(R.id.takeorder_radiobutton2);
		
		takeorder_jumptomembers = (Button) findViewById(R.id.takeorder_jumptomembers);
		takeorder_addsum_tv = (TextView) findViewById(R.id.takeorder_addsum_tv);
		takeorder_addmoney_tv = (TextView) findViewById(R.id.takeorder_addmoney_tv);
		
		takeorder_tablename = (TextView) findViewById(R.id.takeorder_tablename);
		
		takeorder_backiv = (ImageView) findViewById(R.id.takeorder_backiv);
		takeorder_tableft_details = (LinearLayout) findViewById(R.id.takeorder_tableft_details);
		//通过传递的参数设置桌号
		if(ModelBase.db.findById(tableId, MHTTable.class) != null)
		{
			takeorder_tablename.setText(ModelBase.db.findById(tableId, MHTTable.class).getName());
		}
		mTypeAdapter = new TakeOrder_Type_Adapter(this, bill, mProductCategorys);
		takeorderlv.setAdapter(mTypeAdapter);
		// mPos is still 0 here, so the first category is highlighted to match the dishes loaded
		// below.
		mTypeAdapter.changeState(mPos);
		takeorder_radiogroup.check(R.id.takeorder_radiobutton1);
		
		// The dish list starts on the first category, but mProductCategoryId is assigned only when
		// a category row is clicked.
		mNameAdapter = new TakeOrder_Name_Adapter(this, bill, mProductCategorys.get(0).getProductCategoryId(),this,this);
		mNameAdapter.setData(mProductCategorys.get(0).getProductCategoryId(), mMhtBillProducts);
		takeordernamelv.setAdapter(mNameAdapter);;
	}
	
	private int mPos = 0;
	
	private void setListener()
	{
		takeorder_radiobutton1.setOnClickListener(this);
		takeorder_radiobutton2.setOnClickListener(this);
		takeorder_jumptomembers.setOnClickListener(this);
		takeorder_backiv.setOnClickListener(this);
		
		takeorderlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int pos, long id) 
			{
				// The click is handled only when the row position equals the id reported by the
				// adapter.
				if(pos == id)
				{
					mPos = pos;
					// The items are reloaded before setData so the newly chosen category shows
					// current quantities.
					getmBillProducts();
					mTypeAdapter.changeState(pos);
					mProductCategoryId = mProductCategorys.get(pos).getProductCategoryId();
					mNameAdapter.clear();//清除缓存
					mNameAdapter.setData(mProductCategoryId, mMhtBillProducts);

				}
			}
		});
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId()) 
		{ 
		    case R.id.takeorder_backiv://返回上个界面
			    this.finish();
			    break;
		    
		    case R.id.takeorder_jumptomembers://跳到菜单界面
		    	// Moving on is allowed only when the count label no longer shows the zero-count
		    	// text resource; otherwise a toast asks the waiter to pick dishes first.
		    	if(takeorder_addsum_tv.getText().toString().equals(getResources().getString(R.string.takeorder_sumtvzero)))
				{
					Toast.makeText(this, getResources().getString(R.string.takeorder_clicksumisnone), Toast.LENGTH_SHORT).show();
				}
		    	else
		    	{
		    		// This screen finishes right after starting MenuActivity, so the Intent
		    		// carries the table id forward.
		    		tempDialog = true;
		    		Intent intent = new Intent(this,MenuActivity.class);//menu界面
					intent.putExtra("tableId", tableId);
					this.startActivity(intent);
					this.finish();
		    	}
		    	break;
			case R.id.takeorder_radiobutton1: //点菜功能
				// takeorder_viewstub is non-null only once the search view exists; before that the
				// ordering panel is already the visible one, so there is nothing to swap back.
				if(takeorder_viewstub != null)
				{
					takeorder_tableft_details.setVisibility(View.VISIBLE);
					takeorder_tabright_details.setVisibility(View.GONE);
					takeorder_tabright_searchet.setEnabled(false);
					//隐藏软键盘
				    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(takeorder_tabright_searchet.getWindowToken(), 0);
				    // The data is refreshed so items added from the search tab appear in the
				    // category and dish lists.
				    getmBillProducts();
					mTypeAdapter.changeState(mPos);
					mNameAdapter.setData(mProductCategoryId, mMhtBillProducts);
				}
				break;
			case R.id.takeorder_radiobutton2: //选中搜索功能
				// A ViewStub can be inflated only once, so mStatus records that the search views
				// were already created and looked up.
				if(!mStatus)
				{
					takeorder_viewstub = (ViewStub) findViewById(R.id.takeorder_viewstub);
					View vie = takeorder_viewstub.inflate();
					takeorder_tabright_searchlv = (ListView) vie.findViewById(R.id.takeorder_tabright_searchlv);
					takeorder_tabright_searchet = (EditText) vie.findViewById(R.id.takeorder_tabright_searchet);
					takeorder_tabright_details = (LinearLayout) vie.findViewById(R.id.takeorder_tabright_details);
					mStatus=true;
				}
				takeorder_tableft_details.setVisibility(View.GONE);
				takeorder_tabright_details.setVisibility(View.VISIBLE);
				// Clearing the text fires afterTextChanged with empty text, which the watcher
				// ignores, so old results remain until mTabRightAdapter is cleared below.
				takeorder_tabright_searchet.setText("");
				takeorder_tabright_searchet.requestFocus();
				//启用这个edittext获取焦点
				takeorder_tabright_searchet.setEnabled(true);
				//打开软键盘
				InputMethodManager imm=(InputMethodManager) takeorder_tabright_searchet.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				
				if(mTabRightAdapter != null)
				{
					mTabRightAdapter.clearData();
				}
				
				// mStatus is true at this point on every pass, so each selection of the search tab
				// registers one more TextWatcher on the field.
				if(mStatus){
					takeorder_tabright_searchet.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
						
						@Override
						public void afterTextChanged(Editable s) 
						{
							if(!TextUtils.isEmpty(s))
							{
								// 转义单引号，避免输入内容破坏SQL语句
								String keyword = s.toString().replace("'", "''");
								// Substring match on three columns: typing ma finds any product
								// whose shortCode, code or name contains ma.
								List<Product> products = ModelBase.db.findAllByWhere(Product.class, " shortCode like '%"+keyword+"%' or code like '%"+keyword+"%' or name like '%"+keyword+"%' ");
								// Unlike the category adapter, this one is built from the result
								// list and a trailing true flag, with this activity as both
								// callbacks.
								mTabRightAdapter = new TakeOrder_Name_Adapter(TakeOrderActivity.this,bill, products,TakeOrderActivity.this,TakeOrderActivity.this,true);
								takeorder_tabright_searchlv.setAdapter(mTabRightAdapter);
							}
						}
					});
				}
				break;

			default:
				break;
  	   }
	}
	
	@Override 
    public boolean dispatchTouchEvent(MotionEvent ev) { 
		// On a finger-down, the keyboard is hidden when the touch falls outside the focused
		// EditText, and the event is still dispatched normally. Other actions go to the window
		// first and fall back to onTouchEvent.
		if(ev.getAction() == MotionEvent.ACTION_DOWN) 
		{ 
			View v = getCurrentFocus(); 
			if (isShouldHideInput(v, ev)) { 
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				if (imm != null) { 
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); }
					
			} return super.dispatchTouchEvent( ev ); 
		} 
		if (getWindow().superDispatchTouchEvent(ev)) 
		{ 
			return true; } 
		return onTouchEvent(ev); 
    }
	
	/**
	 * Compares the touch point with the field's window rectangle using strict bounds. For a field
	 * at (20,100) sized 200x40, a touch at (50,120) is inside and returns false, while a touch at
	 * (50,140) is on the bottom edge and returns true.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) 
    { 
    	if (v != null && (v instanceof EditText )) { 
    	int[] leftTop = { 0, 0 };
    	//获取输入框当前的location位置 
    	v.getLocationInWindow(leftTop); 
    	int left = leftTop[0]; 
    	int top = leftTop[1]; 
    	int bottom = top + v.getHeight(); 
    	int right = left + v.getWidth(); if (event.getX() > left && event.getX() < right
    		&& event.getY() > top && event.getY() < bottom) { 
    	// 点击的是输入框区域，保留点击EditText的事件
    		return false;
    		} else 
    		{ return true;
    		} 
    	} 
    	// A null focus or a view that is not an EditText never triggers hiding.
    	return false; }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(resultCode == Activity.RESULT_OK)
		{
			// 100 comes from the details screen and 200 from the taste and package screens, both
			// started in mTastType.
			if(requestCode == 100 || requestCode == 200)//如果成功的点菜，则刷新
			{
				getmBillProducts();//获取最新的已点菜品
				// The search adapter is only redrawn; its product list is not queried again here.
				if(mTabRightAdapter != null && takeorder_radiobutton2.isChecked())
				{
					mTabRightAdapter.notifyDataSetChanged();
					
				}
				
				if(takeorder_radiobutton1.isChecked())
				{
					mNameAdapter.setData(mProductCategoryId, mMhtBillProducts);
					mTypeAdapter.notifyDataSetChanged();
				}
				getSumAndPrice();
				takeorder_addsum_tv.setText(getResources().getString(R.string.takeorder_sumtv) + Number);
				takeorder_addmoney_tv.setText(Price + getResources().getString(R.string.takeorder_yuan));
				Number = 0.0;
				Price = 0.0;
			}
		}
	}
	
	@Override
	protected void onResume() 
	{
		// onResume also runs right after onCreate, so this is where the count and price labels
		// first get their values.
		super.onResume();
		//重新刷新数据
		getmBillProducts();
		
		if(mTabRightAdapter != null && takeorder_radiobutton2.isChecked())
		{
			mTabRightAdapter.notifyDataSetChanged();
		}
		
		if(takeorder_radiobutton1.isChecked())
		{
			if(mNameAdapter != null)
				mNameAdapter.setData(mProductCategoryId, mMhtBillProducts);
			mTypeAdapter.notifyDataSetChanged();
		}
		getSumAndPrice();
		takeorder_addsum_tv.setText(getResources().getString(R.string.takeorder_sumtv) + Number);
		takeorder_addmoney_tv.setText(Price + getResources().getString(R.string.takeorder_yuan));
		Number = 0.0;
		Price = 0.0;
		// The table is locked each time the screen resumes, except when it is returning from a
		// child screen it started itself.
		if(!tempDialog)
		{
			TableUtils.LockTable(tableId, takeorderHandler);
		}
		tempDialog = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pending messages are dropped and the reference is nulled so no message reaches the
		// handler after destroy.
		if(takeorderHandler!=null)
		{
			takeorderHandler.removeCallbacksAndMessages(null);
			takeorderHandler =null;
		}
		if(mNameAdapter != null)
		{
			mNameAdapter.clears();
			mNameAdapter=null;
		}
		System.gc();
	}
	/**
	 * Sums quantity over the bill's unbilled items, newest first, and adds price times quantity
	 * only for items with a positive price. For example, 2 x 12.5 plus 1 free item gives Number
	 * 3.0 and Price 25.0.
	 */
	public void getSumAndPrice()
	{
		Number = 0.0;
		Price = 0.0;
		String billId = bill.getBillId();
		List<MhtBillProduct> mhtbs = ModelBase.db.findAllByWhere(MhtBillProduct.class, " billId ='"+billId+"' and isBilled=0" ," addTime desc ");
		for(MhtBillProduct mhtb : mhtbs)
		{
			//数量
			Number += mhtb.getQuantity();
			//价格
			if(mhtb.getPrice() > 0)
			{
				Price += mhtb.getPrice() * mhtb.getQuantity();
			}
		}
	}

	/**
	 * The no-argument Handler constructor binds to the looper of the thread creating the activity;
	 * the handler is passed to TableUtils.LockTable.
	 */
	TakeorderHandler takeorderHandler = new TakeorderHandler();
	/*
	 * 桌台操作的消息
	 */
	public class TakeorderHandler   extends Handler
	{
		public TakeorderHandler()
		{
			super();
		}
		
		public TakeorderHandler(Looper L)
		{
			super(L);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			int num = msg.what;
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	int bb = 0;
	//加号按钮回调接口
	@Override
	public void addAccount(int namePosition) 
	{
		// Only the rows at mPos and namePosition are redrawn, instead of refreshing whole lists.
		mTypeAdapter.updateView(takeorderlv, mPos);
		mNameAdapter.updateView(takeordernamelv, namePosition);
		//获取点菜的数量
		getSumAndPrice();
		takeorder_addsum_tv.setText(getResources().getString(R.string.takeorder_sumtv) + Number);
		// The price is rounded half-up to two decimals before display, so 10.126 shows as 10.13;
		// doubleValue drops trailing zeros, so 37.50 shows as 37.5.
		BigDecimal bg = new BigDecimal(Price);
		takeorder_addmoney_tv.setText(String.valueOf(bg.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue()) + getResources().getString(R.string.takeorder_yuan));
		Number = 0.0;
		Price = 0.0;
		// bb counts calls; when it reaches 16, a garbage collection is requested and the count
		// restarts.
		bb++;
		if(bb>15)
		{
			System.gc();
			bb=0;
		}
	}
	
	
	//点击事件回调接口
	@Override
	public void mTastType(Product p,boolean mtg, boolean mmTag) 
	{
		// A product has one of three routes: a package opens the package screen with code 200, a
		// product with the taste flag opens the taste picker with code 200, and any other opens
		// the details screen with type 0 and code 100. The package branch leaves tempDialog
		// unchanged, so the next onResume locks the table.
		if (p != null) 
		{
			if(mmTag)//调到套餐二级菜单
			{
				Intent intent = new Intent(this, TakeOrderPackagePlusActivity.class);
				intent.putExtra("billid", bill.getBillId());
				intent.putExtra("productid", p.getProductId());//商品Id
				intent.putExtra("name", p.getName());
				startActivityForResult(intent, 200);
			}
			else 
			{
				if(mtg)//方式做法弹窗
				{
					tempDialog = true;
					Intent intent = new Intent(this, TakeOrder_Select_Activity.class);
					intent.putExtra("billid", bill.getBillId());
					intent.putExtra("productid", p.getProductId());
					intent.putExtra("price", p.getPrice());
					intent.putExtra("name", p.getName());
					intent.putExtra("tastes", p.getTastes());
					startActivityForResult(intent, 200);
				} 
				else//跳转到数量和方式做法
				{
					tempDialog = true;
					Intent intent = new Intent(TakeOrderActivity.this, TakeOrderDetailsActivity.class);
					intent.putExtra("type", 0);
					intent.putExtra("billid", bill.getBillId());
					intent.putExtra("productid", p.getProductId());
					intent.putExtra("price", p.getPrice());
					intent.putExtra("name", p.getName());
					intent.putExtra("tastes", p.getTastes());
					startActivityForResult(intent, 100);
				}
			}
		} else 
		{
			// A null product is treated as bad local data: the waiter is told to log in again and
			// the screen closes.
			Toast.makeText(this, getResources().getString(R.string.takeorder_dataiserrorpleaserelogin), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * Replaces mMhtBillProducts with a new query result on each call; callers run it before
	 * setData or notifyDataSetChanged so adapters see current quantities.
	 */
	void getmBillProducts()
	{
		String billId = bill.getBillId();
		mMhtBillProducts =  ModelBase.db.findAllByWhere(MhtBillProduct.class, " billid='"+billId+"' and isBilled=0 ");
	}
}
