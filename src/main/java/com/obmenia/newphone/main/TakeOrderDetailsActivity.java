/*
 * Lets the user set quantity, unit, tastes and special requests for one product of a bill, plus a
 * price typed at order time and a weight where the product needs them, then writes a
 * MhtBillProduct row through the shared FinalDb. onCreate reads the bill and product from the
 * intent. initView and getView fill the form from the Product, Unit and RejectReason tables, and
 * setListen wires the controls. The grid adapters report unit picks through ItemCheck, which swaps
 * in that unit's price, and special-request picks through ItemAccount, which replaces mMap. Once
 * quantity and price pass their checks, submitting updates the row the intent names, overwrites a
 * matching plain unbilled row, or saves a new one, then closes with RESULT_OK.
 */
package com.obmenia.newphone.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.model.RejectReason;
import com.obmenia.model.Unit;
import com.obmenia.newphone.R;
import com.obmenia.newphone.start.MyApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalDb;

/**
 * 配菜及口味界面
 */
public class TakeOrderDetailsActivity extends Activity implements
		View.OnClickListener, TakeOrder_OrjectReason_Adapter.ItemListenerCallBack,
		TakeOrder_bottom_Adapter.ItemListenerCheckBack {
	/**
	 * When this is 1, the intent names an existing bill row through mBillProductId and that row is
	 * updated. Any other value saves new rows under a random id.
	 */
	int type;
	// 字符变量：用以标识界面UI显示类型,productid,表示点餐界面传过来的该商品
	String billid, productid, mBillProductId;
	String tastes;
	String name;
	/**
	 * Starts as the intent's price and is replaced by ItemCheck with the chosen unit's price. It
	 * is stored only for products that do not take a typed price.
	 */
	Double price;
	double quantity;
	// 控件：完成,菜名,特殊要求显示
	private TextView takeorder_details_overtv = null,
			takeorder_details_nametv = null, takeorder_details_rejecttv = null;
	// 控件：数量,特殊要求输入框,时价,重量
	private EditText takeorder_details_sumet = null,
			takeorder_details_contextet = null,
			takeorder_details_priceet = null,
			takeorder_details_weight = null;
	// 添加按钮
	private Button takeorder_details_sunmitbtn = null;
	// 单位/口味/特殊要求的网格
	private GridView takeorder_details_unitgridview = null,
			takeorder_details_tastgridview = null,
			takeorder_details_specialgridview = null;
	// 控件父容器
	private LinearLayout takeorder_select_linearlayout1 = null,
			takeorder_select_linearlayout2 = null;
	private LinearLayout takeorder_details_linearlayoutpeice = null;
	private LinearLayout takeorder_details_layout_weight = null;
	// 特殊要求按钮
	private CheckBox takeorder_details_typecb = null;
	// 返回按钮
	private ImageView takeorder_details_backiv = null;
	// 口味
	TakeOrder_Select_Adapter mTastesAdapter = null;
	// 单位
	TakeOrder_bottom_Adapter mUnitAdapter = null;
	// 特殊要求
	TakeOrder_OrjectReason_Adapter mRejectAdapter = null;
	/**
	 * Names of the product's units, filled only when it has two or more. The unit adapter's
	 * position indexes this list.
	 */
	List<String> mls = new ArrayList<String>();
	/**
	 * Tastes split from the intent's comma-separated string. The taste adapter's selected
	 * positions index this list.
	 */
	List<String> mlss = new ArrayList<String>();
	/**
	 * Reason texts of rejectReasonType 5 rows, offered as the special-request choices.
	 */
	List<String> mlsss = new ArrayList<String>();
	// 选中的特殊要求
	HashMap<Long, String> mMap = new HashMap<Long, String>();
	// 键主要为了区别HashMap 防止键值相同时无法插入的问题
	Long specRequestKey = 200L;
	int i1, i2, i3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
				LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_takeorder_details);
		((MyApplication) getApplication()).addActivity(this);
		Intent intent = getIntent();
		if (intent != null) {
			// Missing extras fall back to type 0 (new row), price 0 and quantity 1.
			type = intent.getIntExtra("type", 0);
			billid = intent.getStringExtra("billid");
			productid = intent.getStringExtra("productid");
			tastes = intent.getStringExtra("tastes");
			name = intent.getStringExtra("name");
			price = intent.getDoubleExtra("price", 0);
			quantity = intent.getDoubleExtra("quantity", 1);
			if (type == 1) {
				mBillProductId = intent.getStringExtra("mBillProductId");
			}
		} else {
			finish();
			Toast.makeText(this,
					getResources().getString(R.string.takeorder_dataiserrorpleasetest),
					Toast.LENGTH_SHORT).show();
		}
		initView();
		getView();
		setListen();
	};

	private void initView() {
		takeorder_details_overtv = (TextView) findViewById(R.id.takeorder_details_overtv);
		takeorder_details_nametv = (TextView) findViewById(R.id.takeorder_details_nametv);
		takeorder_details_rejecttv = (TextView) findViewById(R.id.takeorder_details_rejecttv);

		takeorder_details_sumet = (EditText) findViewById(R.id.takeorder_details_sumet);
		takeorder_details_contextet = (EditText) findViewById(R.id.takeorder_details_contextet);

		takeorder_details_priceet = (EditText) findViewById(R.id.takeorder_details_priceet);

		takeorder_details_sunmitbtn = (Button) findViewById(R.id.takeorder_details_sunmitbtn);

		takeorder_details_backiv = (ImageView) findViewById(R.id.takeorder_details_backiv);

		takeorder_details_typecb = (CheckBox) findViewById(R.id.takeorder_details_typecb);

		takeorder_details_unitgridview = (GridView) findViewById(R.id.takeorder_details_unitgridview);
		takeorder_details_tastgridview = (GridView) findViewById(R.id.takeorder_details_tastgridview);
		takeorder_details_specialgridview = (GridView) findViewById(R.id.takeorder_details_specialgridview);

		takeorder_select_linearlayout1 = (LinearLayout) findViewById(R.id.takeorder_details_linearlayout1);
		takeorder_select_linearlayout2 = (LinearLayout) findViewById(R.id.takeorder_details_linearlayout2);
		takeorder_details_linearlayoutpeice = (LinearLayout) findViewById(R.id.takeorder_details_linearlayoutpeice);
		takeorder_details_weight = (EditText) findViewById(R.id.takeorder_details_weight);
		takeorder_details_layout_weight = (LinearLayout) findViewById(R.id.takeorder_details_layout_weight);

		if (!TextUtils.isEmpty(name)) {
			takeorder_details_nametv.setText(name);
		}
		// The product's needWeigh and isCurrentPrice flags decide whether the weight and price
		// inputs are shown. onClick reads the same flags again when saving.
		Product p = ModelBase.db.findById(productid, Product.class);
		// 设置称重输入框的可见性
		takeorder_details_layout_weight.setVisibility(p.getNeedWeigh() ? View.VISIBLE
				: View.GONE);
		if (p.getIsCurrentPrice()) {
			// 时价商品，设置时价显示出来
			takeorder_details_linearlayoutpeice.setVisibility(View.VISIBLE);
		} else {
			takeorder_details_linearlayoutpeice.setVisibility(View.GONE);
		}
		// The default quantity 1 shows as "1.0", which isInt accepts because it allows a fraction
		// made only of zeros.
		takeorder_details_sumet.setText("" + quantity);
		// 屏蔽整单折扣
		takeorder_details_overtv.setVisibility(View.GONE);
	}

	private void getView() {
		// 单位：该商品有多个单位时才可选择
		FinalDb db = ModelBase.db;
		// escapeSql doubles single quotes, so an id containing ' stays inside the SQL string
		// literal.
		List<Unit> localUnits = db.findAllByWhere(Unit.class, " productId='"
				+ escapeSql(productid) + "' ");
		if (localUnits != null && localUnits.size() > 1) {
			for (Unit unit : localUnits) {
				mls.add(unit.getName());
			}
		}
		// mls only gets names when the product has two or more units. A single-unit product
		// therefore gets no grid, and mUnitAdapter stays null, which sends submission to the
		// first-unit or default-unit branch.
		if (mls.size() > 1) {
			takeorder_select_linearlayout1.setVisibility(View.VISIBLE);
			mUnitAdapter = new TakeOrder_bottom_Adapter(
					TakeOrderDetailsActivity.this, mls, this);
			takeorder_details_unitgridview.setAdapter(mUnitAdapter);
			mUnitAdapter.changeState(0);
		}
		// 口味
		if (tastes.length() > 0) {
			// 默认选中第一个
			String[] ss = tastes.split(",");
			// String.split drops trailing empty pieces, so "a,b," gives two tastes, a and b.
			for (int i = 0; i < ss.length; i++) {
				mlss.add(ss[i]);
			}
			takeorder_select_linearlayout2.setVisibility(View.VISIBLE);
			mTastesAdapter = new TakeOrder_Select_Adapter(this, mlss);
			takeorder_details_tastgridview.setAdapter(mTastesAdapter);
			mTastesAdapter.setMultiSelect(true);
			mTastesAdapter.changeState(0);
		}
		// 操作特殊要求
		List<RejectReason> diningHalls2 = ModelBase.db.findAllByWhere(
				RejectReason.class, " rejectReasonType ='5' ");
		if (diningHalls2.size() > 0) {
			for (int i = 0; i < diningHalls2.size(); i++) {
				mlsss.add(diningHalls2.get(i).getReason());
			}
			mRejectAdapter = new TakeOrder_OrjectReason_Adapter(
					TakeOrderDetailsActivity.this, mlsss, this);
			takeorder_details_specialgridview.setAdapter(mRejectAdapter);
		}
	}

	private void setListen() {
		takeorder_details_overtv.setOnClickListener(this);
		takeorder_details_sunmitbtn.setOnClickListener(this);
		takeorder_details_backiv.setOnClickListener(this);
		takeorder_details_typecb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only visibility changes here. Requests already in mMap stay and are
						// still saved while the grid is hidden.
						if (isChecked) {
							// 设置特殊要求的网格可见
							takeorder_details_specialgridview
									.setVisibility(View.VISIBLE);
						} else {
							takeorder_details_specialgridview
									.setVisibility(View.GONE);
						}
					}
				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.takeorder_details_backiv:
			finish();
			break;
		case R.id.takeorder_details_overtv:
			// 校验数量及时价后保存账单商品
			boolean iscurrentprice = ModelBase.db.findById(productid,
					Product.class).getIsCurrentPrice();
			String quantitys = takeorder_details_sumet.getText().toString()
					.trim();
			// Accepts plain non-negative numbers with at most two decimals: "2", "2.5", "2.50" and
			// "2.000" pass, while "-1", "2.", ".5" and "2.505" fail. Zero passes here and is
			// caught later by the quantity > 0 checks.
			Boolean quan = isFloat(quantitys) || isInt(quantitys);
			if (!TextUtils.isEmpty(quantitys) && quan) {
				// For a typed-price product, an empty price field stops submission with a toast
				// and keeps the form open.
				if (iscurrentprice
						&& TextUtils.isEmpty(takeorder_details_priceet.getText()
								.toString().trim())) {
					Toast.makeText(
							TakeOrderDetailsActivity.this,
							getResources().getString(
									R.string.takeorder_pleaseinputprice),
							Toast.LENGTH_SHORT).show();
				} else {
					// 确定下新增账单商品的基础数据
					MhtBillProduct mbp = new MhtBillProduct();
					mbp.setProductId(productid);
					if (type == 1) {
						mbp.setBillProductId(mBillProductId);
					} else {
						mbp.setBillProductId(java.util.UUID.randomUUID()
								.toString());
					}
					Product p = ModelBase.db.findById(productid, Product.class);
					if (p.getIsCurrentPrice()) {
						// A typed-price product stores the entered price. Any other product stores
						// the price field, which ItemCheck may have changed to the picked unit's
						// price.
						mbp.setPrice(Double
								.valueOf(takeorder_details_priceet.getText()
										.toString().trim()));
					} else {
						mbp.setPrice(price);
					}
					// Weight is stored only for products that need weighing and only when the box
					// is not blank.
					if (p.getNeedWeigh() && weightEntered()) {
						mbp.setAliasesQuantity(Double
								.valueOf(takeorder_details_weight.getText().toString().trim()));
					}
					// 口味
					if (mTastesAdapter != null) {
						int[] mtastesAdaptersPos = mTastesAdapter.getPoss();
						String mtaste = "";
						String s = "";
						// Joins the selected positions in the order getPoss returns them. For
						// example, positions {0,2} over [a,b,c] give "a,c"; no selection gives "".
						for (int i : mtastesAdaptersPos) {
							mtaste = mtaste + s + mlss.get(i);
							s = ",";
						}
						mbp.setTastes(mtaste);
					}
					// 特殊要求
					if (mMap.size() > 0) {
						StringBuilder sb = new StringBuilder();
						// HashMap iteration order decides the joined order, so it need not follow
						// the order of choosing. The substring then cuts the trailing comma,
						// turning "x,y," into "x,y".
						for (Map.Entry<Long, String> entry : mMap.entrySet()) {
							sb.append(entry.getValue() + ",");
						}
						String specRequests = sb.toString();
						mbp.setSpecRequest(specRequests.substring(0, specRequests.length() - 1));
					} else {
						// With no special request, typed-price products store a single space
						// rather than "". The merge search below needs an empty specRequest, so it
						// never matches their rows.
						if (p.getIsCurrentPrice()) {
							mbp.setSpecRequest(" ");
						} else {
							mbp.setSpecRequest("");
						}
					}
					mbp.setIsBilled(false);
					mbp.setAddTime(new Date());
					mbp.setQuantity(Double
							.valueOf(takeorder_details_sumet.getText()
									.toString()));
					mbp.setBillId(billid);
					// 单位
					FinalDb db = ModelBase.db;
					// get(0) expects the product to have a row with isDefault=1. defaultUnit is
					// used by both the merge search and the new-row save in the last branch.
					List<Unit> localUnits = db.findAllByWhere(Unit.class,
							" isDefault=1 and productId='" + escapeSql(productid) + "' ");
					Unit defaultUnit = localUnits.get(0);
					if (mUnitAdapter != null) {
						FinalDb db1 = ModelBase.db;
						// The unit is found by the selected name plus productId. If two units
						// share a name, the first one returned is used.
						List<Unit> localUnits2 = db1.findAllByWhere(Unit.class,
								" name='" + escapeSql(mls.get(mUnitAdapter.getPos()))
										+ "' and productId='" + escapeSql(productid) + "'");

						Unit selectedUnit = localUnits2.get(0);
						mbp.setUnitId(selectedUnit.getUnitId());
						if (mbp.getQuantity() > 0) {
							if (type == 1) {
								ModelBase.db.update(mbp);
							} else {
								ModelBase.db.save(mbp);
							}
						} else {
							Toast.makeText(
									TakeOrderDetailsActivity.this,
									getResources().getString(
											R.string.takeorder_productsumisnone),
									Toast.LENGTH_SHORT).show();
						}

					} else if (mMap.size() > 0) {
						// With no unit grid but special requests chosen, the row takes the first
						// unit of an unfiltered query instead of the default unit, and it is never
						// merged.
						if (mbp.getQuantity() > 0) {
							FinalDb db1 = ModelBase.db;
							List<Unit> localUnits2 = db1.findAllByWhere(
									Unit.class, " productId='" + escapeSql(productid)
											+ "' ");

							Unit firstUnit = localUnits2.get(0);
							mbp.setUnitId(firstUnit.getUnitId());
							if (type == 1) {
								ModelBase.db.update(mbp);
							} else {
								ModelBase.db.save(mbp);
							}
						} else {
							Toast.makeText(
									TakeOrderDetailsActivity.this,
									getResources().getString(
											R.string.takeorder_productsumisnone),
									Toast.LENGTH_SHORT).show();
						}
					}
					// 数量就传过来的数
					else {
						FinalDb db1 = ModelBase.db;
						// The search only covers unbilled rows of this bill and product. A row
						// matches when it has the default unit and empty tastes and special
						// request. When several match, the last one wins. A new item with tastes
						// is never merged.
						List<MhtBillProduct> localUnits2 = db1.findAllByWhere(
								MhtBillProduct.class, " billid='" + escapeSql(billid)
										+ "' and isBilled=0"
										+ " and productid='" + escapeSql(productid) + "' ");
						// 查找同单位、无口味、无特殊要求的未结账商品
						int i1 = -1;
						if (localUnits2.size() > 0) {
							for (int i = 0; i < localUnits2.size(); i++) {
								// A candidate row must have the default unit, plus null or empty
								// tastes and specRequest. A specRequest of " " has length 1, so it
								// does not count as empty.
								if (localUnits2
										.get(i)
										.getUnitId()
										.equals(defaultUnit.getUnitId())
										&& (localUnits2.get(i).getTastes() == null || localUnits2
												.get(i).getTastes().length() == 0)
										&& (localUnits2.get(i).getSpecRequest() == null || localUnits2
												.get(i).getSpecRequest()
												.length() == 0)) {
									i1 = i;
								}
							}
						}

						// The matched row's quantity is replaced, not added to: an existing 2 and
						// an entered 3 give 3, and its price and id stay unchanged. This path runs
						// even for type 1, whichever row mBillProductId names.
						if (i1 != -1 && TextUtils.isEmpty(mbp.getTastes())) {
							MhtBillProduct bill1 = localUnits2.get(i1);
							bill1.setQuantity(Double
									.valueOf(takeorder_details_sumet.getText()
											.toString()));
							// 称重商品同时更新重量
							if(takeorder_details_layout_weight.getVisibility() == View.VISIBLE && weightEntered()) {
								bill1.setAliasesQuantity(Double.valueOf(takeorder_details_weight.getText().toString()));
							}
							if (bill1.getQuantity() > 0) {
								ModelBase.db.update(bill1);
							} else {
								Toast.makeText(
										TakeOrderDetailsActivity.this,
										getResources().getString(
												R.string.takeorder_productsumisnone),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// Reached for a new row or a taste-bearing one, and also when no plain
							// row matched. Such rows get the default unit.
							mbp.setQuantity(Double.valueOf(takeorder_details_sumet.getText().toString()));
							// 称重商品同时设置重量
							if(takeorder_details_layout_weight.getVisibility() == View.VISIBLE && weightEntered()) {
								mbp.setAliasesQuantity(Double.valueOf(takeorder_details_weight.getText().toString()));
							}
							if (mbp.getQuantity() > 0) {
								mbp.setUnitId(defaultUnit.getUnitId());
								if (type == 1) {
									ModelBase.db.update(mbp);
								} else {
									ModelBase.db.save(mbp);
								}
							} else {
								Toast.makeText(
										TakeOrderDetailsActivity.this,
										getResources().getString(
												R.string.takeorder_productsumisnone),
										Toast.LENGTH_SHORT).show();
							}
						}

					}
					// Reached after every branch above, including those that only showed the
					// zero-quantity toast. Once the price check passes, the caller always gets
					// RESULT_OK.
					setResult(Activity.RESULT_OK, new Intent());
					finish();
				}

			} else {
				Toast.makeText(
						TakeOrderDetailsActivity.this,
						getResources().getString(
								R.string.takeorder_pleaseinputtruesum),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.takeorder_details_sunmitbtn:
			// 在添加给定数据到List<String>集合中前做处理
			if (!TextUtils.isEmpty(takeorder_details_contextet.getText())) {

				// Each typed text gets its own key, so two identical texts are both kept.
				// ItemAccount may have replaced mMap, so the text goes into the map it last
				// received.
				mMap.put(specRequestKey, takeorder_details_contextet.getText()
						.toString());
				specRequestKey++;
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<Long, String> entry : mMap.entrySet()) {
					sb.append(entry.getValue() + ",");
				}
				String specRequests = sb.toString();
				// The label keeps the trailing comma, unlike the string that is saved.
				takeorder_details_rejecttv.setText(getResources().getString(
						R.string.takeorder_specialrequesttv)
						+ specRequests);
			}
			// Adding a request also submits the whole form, with the same checks and saves as the
			// hidden done view.
			onClick(takeorder_details_overtv);
			break;
		default:
			break;
		}
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// For example, a'b becomes a''b. Null stays null, and string concatenation turns it into
		// the text null inside the query.
		return value == null ? null : value.replace("'", "''");
	}

	// A weight left blank is not stored.
	private boolean weightEntered() {
		// Whitespace alone counts as blank.
		return !TextUtils.isEmpty(takeorder_details_weight.getText().toString().trim());
	}

	public static boolean isNumeric(String str) {
		// Scans from the last character and returns true only when every character is a digit. So
		// "120" and "" give true, while "12a" and "-1" give false.
		int i = str.length();
		do {
			if (--i < 0)
				return true;
		} while (Character.isDigit(str.charAt(i)));
		return false;
	}

	// 匹配1-2位小数
	public static boolean isFloat(String str) {
		// "12.5" and "12.50" match; "12", "12." and "12.505" do not.
		Pattern pattern = Pattern.compile("^\\d+\\.\\d{1,2}$");
		return pattern.matcher(str).matches();
	}

	// 匹配整数
	public static boolean isInt(String str) {
		// "7" and "7.00" match; "7." and "7.5" do not.
		Pattern pattern = Pattern.compile("^\\d+$|^\\d+\\.0+$");
		return pattern.matcher(str).matches();
	}

	/**
	 * 特殊要求接口回调
	 */
	@Override
	public void ItemAccount(HashMap<Long, String> hm) {
		// Keeps the map it is given, so the submit path and later typed requests read that map.
		// The label is rebuilt from it with a trailing comma.
		this.mMap = hm;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Long, String> entry : mMap.entrySet()) {
			sb.append(entry.getValue() + ",");
		}
		String specRequests = sb.toString();
		takeorder_details_rejecttv.setText(getResources().getString(
				R.string.takeorder_specialrequesttv)
				+ specRequests);
	}

	/**
	 * 单位接口回调
	 */
	@Override
	public void ItemCheck(int i) {
		FinalDb db = ModelBase.db;
		Unit u = db.findAllByWhere(Unit.class,
				" name ='" + escapeSql(mls.get(i)) + "' and productId='"
						+ escapeSql(productid) + "' ").get(0);
		// Uses the first unit of this product with the picked name. The price it sets is saved
		// only for products that do not take a typed price.
		price = u.getPrice();
	}
}
