/*
 * Lets the user choose the items of a package product, group by group, and saves the choice as one
 * bill product row with child package rows. onCreate reads the bill, product and name from the
 * intent, and initView loads the product's package items and their groups and hands them to the
 * outer adapter. The outer adapter builds one inner adapter per group. Each inner adapter tracks
 * its group's running quantity against the group limit and writes per-item quantities and a
 * per-group status into the shared mHashMap, while plus and minus taps also move sumPrice. Done
 * reads that map: it refuses when any group status is not 1.0, and otherwise saves the parent row
 * and then its children.
 */
package com.obmenia.newphone.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.MhtBillProductPackage;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.model.ProductPackage;
import com.obmenia.model.ProductPackageGroup;
import com.obmenia.model.Unit;
import com.obmenia.newphone.R;
import com.obmenia.newphone.base.MyListView;
import com.obmenia.newphone.start.MyApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class TakeOrderPackagePlusActivity extends Activity implements OnClickListener
{
	private ImageView takeorder_packageplus_backiv = null;
	private ListView takeorder_packageplus_itemlv = null;
	private TextView takeorder_packageplus_nametv = null;
	private TextView takeorder_packageplus_overtv = null;
	String name;
	String billid;
	String productid;
	Double price = 0.0;
	/**
	 * Starts from price, which is still 0.0 at this point; onCreate replaces it with the stored
	 * product price, and each plus or minus tap then adds or subtracts that item's influence
	 * price.
	 */
	Double sumPrice = price;
	private TakeOrder_PackagePlus_Adapter1 mAdapter = null;
	List<ProductPackage> mProductPackages = null;
	/**
	 * Shared by every adapter on this screen and holds two kinds of key. A group name plus
	 * "*qwer*" maps to 1.0 when the group's count is within its limit and 2.0 when it is over. A
	 * package id maps to the quantity chosen for it. Each screen has its own, so one closing
	 * can't clear the next one's.
	 */
	HashMap<String, Double> mHashMap = new HashMap<String, Double>();
	/**
	 * Filled by Done with one child row per chosen item; each row gets the parent's id only after
	 * the whole list is built.
	 */
	List<MhtBillProductPackage> billProductPackageList = new ArrayList<MhtBillProductPackage>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_takeorder_packageplus);
		((MyApplication) getApplication()).addActivity(this);
		Intent intent = getIntent();
		if (intent != null)
		{
			billid = intent.getStringExtra("billid");
			productid = intent.getStringExtra("productid");
			name = intent.getStringExtra("name");
			price = intent.getDoubleExtra("price", 0.0);
			Product product = ModelBase.db.findById(productid, Product.class);
			// The running price starts at the product's own stored price, not at the price extra.
			sumPrice = product.getPrice();
		} else
		{
			finish();
		}
		initView();// 设置控件
		setListen();// 设置监听方法
	}

	/** Doubles single quotes so a value can sit inside a quoted SQL literal. */
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	private void initView()
	{
		takeorder_packageplus_backiv = (ImageView) findViewById(R.id.takeorder_packageplus_backiv);
		takeorder_packageplus_itemlv = (ListView) findViewById(R.id.takeorder_packageplus_itemlv);
		takeorder_packageplus_nametv = (TextView) findViewById(R.id.takeorder_packageplus_nametv);
		takeorder_packageplus_overtv = (TextView) findViewById(R.id.takeorder_packageplus_overtv);
		takeorder_packageplus_nametv.setText(name);
		// These same objects have their quantity overwritten as rows are drawn, and Done walks
		// this list again to build the child rows.
		mProductPackages = ModelBase.db.findAllByWhere(ProductPackage.class, " productId='" + escapeSql(productid) + "' ");
		List<String> ls = new ArrayList<String>();
		HashMap<String, List<ProductPackage>> mmp = new HashMap<String, List<ProductPackage>>();
		groupLists = new ArrayList<ProductPackageGroup>();
		for (ProductPackage productPackage : mProductPackages)
		{
			// ls records group ids already seen, so each distinct group is looked up and queried
			// once, in the order it first appears.
			if (!ls.contains(productPackage.getProductPackageGroupId()))
			{
				ls.add(productPackage.getProductPackageGroupId());
				ProductPackageGroup group = ModelBase.db.findById(productPackage.getProductPackageGroupId(), ProductPackageGroup.class);
				if (group == null)
				{
					// Items with no group ("null") form a group of their own, with no limit.
					group = new ProductPackageGroup();
					group.setProductPackageGroupId(productPackage.getProductPackageGroupId());
					group.setName(getResources().getString(R.string.other_requiredGroup));
					// -1 marks a group with no limit; the outer adapter then shows no limit in the
					// title and gives the inner adapter a cap of 1000.0.
					group.setLimtAmount(-1);
				}
				groupLists.add(group);
				// Each group id maps to its own item list, loaded by a second query filtered on
				// both product and group.
				mmp.put(productPackage.getProductPackageGroupId(), ModelBase.db.findAllByWhere(ProductPackage.class, "productId='" + escapeSql(productid) + "' and productPackageGroupId='" + escapeSql(productPackage.getProductPackageGroupId()) + "'"));
			}
		}
		mAdapter = new TakeOrder_PackagePlus_Adapter1(TakeOrderPackagePlusActivity.this, groupLists, mmp);
		takeorder_packageplus_itemlv.setAdapter(mAdapter);
	}

	List<ProductPackageGroup> groupLists = null;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clears the map; the next package opened has a map of its own.
		mHashMap.clear();
	}

	private void setListen()
	{
		takeorder_packageplus_backiv.setOnClickListener(this);
		takeorder_packageplus_overtv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.takeorder_packageplus_backiv:// 返回
			finish();
			break;
		case R.id.takeorder_packageplus_overtv://完成
			Boolean b = false;
			// Done is accepted only when every group's status entry is 1.0. A group not yet scrolled
			// into view has no entry, and is to be checked first.
			for (ProductPackageGroup groupList : groupLists)
			{
				// Comparing with Double.valueOf(1.0).equals copes with a missing entry: a null
				// from get is simply not equal, so that group blocks Done too.
				if (!Double.valueOf(1.0).equals(mHashMap.get(groupList.getName() + "*qwer*")))
				{
					b = true;
				}
			}
			if (b)
			{
				Toast.makeText(TakeOrderPackagePlusActivity.this, getResources().getString(R.string.takeorder_productsumiserrorpleasecheck), Toast.LENGTH_SHORT).show();
			} else
			{
				List<Unit> mList = ModelBase.db.findAllByWhere(Unit.class, " productId='" + escapeSql(productid) + "' ");
				// Uses the product's first Unit row, so the product needs at least one; get(0) on
				// an empty list throws.
				Unit unit = mList.get(0);
				// The package goes into the bill as one parent row of quantity 1 priced at
				// sumPrice. For example, a stored price of 20 with one item raised twice at
				// influence price 3 gives 26.
				final MhtBillProduct mBillProduct = new MhtBillProduct();
				mBillProduct.setProductId(productid);
				mBillProduct.setPrice(sumPrice);
				Log.i("TAG:TAG:SBss", "sumPrice=" + sumPrice);
				mBillProduct.setUnitId(unit.getUnitId());
				mBillProduct.setTastes("");
				mBillProduct.setSpecRequest(" ");
				mBillProduct.setBillProductId(UUID.randomUUID().toString());
				mBillProduct.setIsBilled(false);
				mBillProduct.setAddTime(new Date());
				mBillProduct.setQuantity(1.0);
				mBillProduct.setAliasesQuantity(0.0);
				mBillProduct.setBillId(billid);
				mBillProduct.setIsLoca(true);
				mBillProduct.setIsComplex(true);
				// The parent is saved first; the child rows carry its billProductId.
				ModelBase.db.save(mBillProduct);
				// Every package with a quantity above zero becomes a child row; an item taken down to
				// zero keeps its entry at 0.0, as unchosen alternatives do, and is left out.
				for (ProductPackage productPackage : mProductPackages)
				{
					if (mHashMap.containsKey(productPackage.getProductPackageId()) && mHashMap.get(productPackage.getProductPackageId()) > 0)
					{
						MhtBillProductPackage mbpp = new MhtBillProductPackage();
						mbpp.setBillProductPackageId(UUID.randomUUID().toString());
						mbpp.setProductPackageId(productPackage.getProductPackageId());
						mbpp.setProductId(productPackage.getPackageProductId());
						mbpp.setQuantity(mHashMap.get(productPackage.getProductPackageId()));
						Log.i("TAG:TTT", ModelBase.db.findById(productPackage.getPackageProductId(), Product.class).getName() + "=" + mHashMap.get(productPackage.getProductPackageId()));
						billProductPackageList.add(mbpp);
					}
				}
				// Each child gets the parent's id only here, just before it is saved.
				for (MhtBillProductPackage mhtBillProductPackage : billProductPackageList)
				{
					mhtBillProductPackage.setBillProductId(mBillProduct.getBillProductId());
					ModelBase.db.save(mhtBillProductPackage);
				}
				// RESULT_OK with an empty intent is returned only on this path; the back button
				// just finishes.
				setResult(RESULT_OK, new Intent());
				TakeOrderPackagePlusActivity.this.finish();
			}
			break;
		}
	}

	/**
	 * Outer list with one row per group, holding the group title and a nested list of that group's
	 * items.
	 */
	public class TakeOrder_PackagePlus_Adapter1 extends BaseAdapter
	{
		Context context = null;
		List<ProductPackageGroup> groupList = null;
		HashMap<String, List<ProductPackage>> childLists = null;
		TakeOrder_PackagePlus_Adapter2 adapter = null;
		// One inner adapter per group id, so a group scrolled off and back keeps its running sum.
		HashMap<String, TakeOrder_PackagePlus_Adapter2> adapters = new HashMap<String, TakeOrder_PackagePlus_Adapter2>();

		public TakeOrder_PackagePlus_Adapter1(Context context, List<ProductPackageGroup> groupList, HashMap<String, List<ProductPackage>> childLists)
		{
			this.context = context;
			this.groupList = groupList;
			this.childLists = childLists;
		}

		@Override
		public int getCount()
		{
			return groupList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return groupList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A fresh row is inflated on every call and convertView is ignored, so per-group state
			// lives in the adapters map, not in the views.
			View v = LayoutInflater.from(context).inflate(R.layout.item_takeorder_packageplusname, null);
			final TextView item_takeorder_packagenametv = (TextView) v.findViewById(R.id.item_takeorder_packagenametv);
			MyListView item_takeorder_packageitemlv = (MyListView) v.findViewById(R.id.item_takeorder_packageitemlv);
			ProductPackageGroup p = groupList.get(position);
			if (p.getLimtAmount() != -1)
			{
				// A limited group shows its limit in the title, e.g. the name, the "most" text and
				// "(3)".
				item_takeorder_packagenametv.setText(p.getName() + getResources().getString(R.string.takeorder_most) + "(" + p.getLimtAmount() + ")");
			} else
			{
				item_takeorder_packagenametv.setText(p.getName());
			}
			// A group drawn before keeps its inner adapter, its running sum and its status entry.
			adapter = adapters.get(p.getProductPackageGroupId());
			// An unlimited group gets a cap of 1000.0, so plus is refused for it only past 1000.
			if (adapter == null && p.getLimtAmount() == -1)
			{
				// Building the inner adapter puts the group's status entry, computed from the
				// default selections.
				adapter = new TakeOrder_PackagePlus_Adapter2(context, childLists.get(p.getProductPackageGroupId()), 1000.0, p.getName() + "*qwer*");
			} else if (adapter == null)
			{
				adapter = new TakeOrder_PackagePlus_Adapter2(context, childLists.get(p.getProductPackageGroupId()), Double.valueOf(p.getLimtAmount()), p.getName() + "*qwer*");
			}
			adapters.put(p.getProductPackageGroupId(), adapter);
			item_takeorder_packageitemlv.setAdapter(adapter);
			return v;
		}

	}

	/**
	 * Inner list for one group. Each item shows its quantity, and items that aren't needed get
	 * minus and plus buttons that move the group's running sum within the cap.
	 */
	public class TakeOrder_PackagePlus_Adapter2 extends BaseAdapter
	{
		Context context = null;
		List<ProductPackage> mchildList = null;
		/**
		 * The cap; the constructor replaces this with the group limit or 1000.0.
		 */
		Double sumItem = 0.0;
		/**
		 * The group's running total. It copies sumItem while that is still 0.0, so it starts at
		 * 0.0 and the constructor then adds only the default-selected alternatives.
		 */
		Double sum = sumItem;
		/**
		 * Group name plus "*qwer*", the key of this group's status entry in mHashMap.
		 */
		String key = "";

		public TakeOrder_PackagePlus_Adapter2(Context context, List<ProductPackage> mchildList, Double sum, String key)
		{
			this.context = context;
			this.sumItem = sum;
			this.mchildList = mchildList;
			this.key = key;
			for (ProductPackage productPackage : mchildList)
			{
				// Only items that are both alternative and default-selected count here;
				// non-alternative items show 1.0 but stay out of sum.
				if (productPackage.getIsAlternative() && productPackage.getIsDefaultSelectedInPackageGroup())
				{
					this.sum = this.sum + productPackage.getQuantity();
				}
			}
			// Example: a limit of 1 with two default items of quantity 1 gives sum 2, so the
			// status is 2.0 and Done is refused until a minus tap brings sum down to 1.
			if (sumItem >= this.sum)
			{
				mHashMap.put(key, 1.0);
			} else
			{
				mHashMap.put(key, 2.0);
			}
		}

		@Override
		public int getCount()
		{
			return mchildList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mchildList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View v = LayoutInflater.from(context).inflate(R.layout.item_takeorder_itempackageview, null);
			ImageView item_takeorder_itempackagesubtv = (ImageView) v.findViewById(R.id.item_takeorder_itempackagesubtv);
			final ImageView item_itemtakeorder_packageplustv = (ImageView) v.findViewById(R.id.item_itemtakeorder_packageplustv);
			TextView item_takeorder_itempackagenametv = (TextView) v.findViewById(R.id.item_takeorder_itempackagenametv);
			final TextView item_itemtakeorder_packagesumtv = (TextView) v.findViewById(R.id.item_itemtakeorder_packagesumtv);
			final ProductPackage productPackage = mchildList.get(position);
			Product product = ModelBase.db.findById(productPackage.getPackageProductId(), Product.class);
			item_takeorder_itempackagenametv.setText(product.getName());
			// Initial display: non-alternative items show 1.0, default alternatives show their
			// quantity, and other alternatives show 0.0; a stored map value overrides all three.
			if (!productPackage.getIsAlternative())
			{
				item_itemtakeorder_packagesumtv.setText("1.0");
			} else if (productPackage.getIsDefaultSelectedInPackageGroup())
			{
				item_itemtakeorder_packagesumtv.setText(String.valueOf(productPackage.getQuantity()));
			} else
			{
				item_itemtakeorder_packagesumtv.setText("0.0");
			}
			// A row redrawn shows the quantity already chosen.
			if (mHashMap.containsKey(productPackage.getProductPackageId()))
			{
				item_itemtakeorder_packagesumtv.setText(String.valueOf(mHashMap.get(productPackage.getProductPackageId())));
			}
			// The matching entry in mProductPackages takes the displayed quantity. Its id is put
			// into mHashMap only on the first draw, so later taps, including a drop to 0.0,
			// survive a redraw.
			for (ProductPackage p : mProductPackages)
			{
				if (p.getProductPackageId().equals(productPackage.getProductPackageId()))
				{
					// The text was set from a double string such as "2.0", so it parses back to
					// the same value.
					p.setQuantity(Double.valueOf(item_itemtakeorder_packagesumtv.getText().toString()));
					if (!mHashMap.containsKey(productPackage.getProductPackageId()))
					{
						mHashMap.put(productPackage.getProductPackageId(), p.getQuantity());
					}
				}
			}
			// Needed items hide both buttons and keep the quantity seeded on their first draw.
			if (productPackage.getIsNeeded())
			{
				item_takeorder_itempackagesubtv.setVisibility(View.INVISIBLE);
				item_itemtakeorder_packageplustv.setVisibility(View.INVISIBLE);
			} else
			{
				item_takeorder_itempackagesubtv.setVisibility(View.VISIBLE);
				item_itemtakeorder_packageplustv.setVisibility(View.VISIBLE);
				item_takeorder_itempackagesubtv.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Minus needs both this item above zero and the group total above zero.
						// Each step takes 1 off both and takes the item's influence price off
						// sumPrice.
						if (Double.valueOf(item_itemtakeorder_packagesumtv.getText().toString()) > 0 && sum > 0)
						{
							item_itemtakeorder_packagesumtv.setText(String.valueOf(Double.valueOf(item_itemtakeorder_packagesumtv.getText().toString()) - 1.0));
							sum = sum - 1.0;
							sumPrice = sumPrice - mchildList.get(position).getInfluencePrice();
							Message msg = new Message();
							// The new text and the package id go through the handler, which
							// records them in mHashMap by calling changeData.
							msg.obj = new String[] { item_itemtakeorder_packagesumtv.getText().toString(), mchildList.get(position).getProductPackageId() };
							handler.sendMessage(msg);
						}
					}
				});
				item_itemtakeorder_packageplustv.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Plus is allowed only while the total stays within the cap. With cap 3
						// and sum 2, one more tap is allowed; then 3 >= 4 fails and a toast is
						// shown.
						if (sumItem >= (sum + 1.0))
						{
							item_itemtakeorder_packagesumtv.setText(String.valueOf(Double.valueOf(item_itemtakeorder_packagesumtv.getText().toString()) + 1.0));
							sum = sum + 1.0;
							sumPrice = sumPrice + mchildList.get(position).getInfluencePrice();
							Message msg = new Message();
							msg.obj = new String[] { item_itemtakeorder_packagesumtv.getText().toString(), mchildList.get(position).getProductPackageId() };
							handler.sendMessage(msg);
						} else
						{
							Toast.makeText(context, getResources().getString(R.string.takeorder_sumisoveriserror), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			return v;
		}

		/**
		 * Created while the outer getView builds this adapter, so it is bound to that thread's
		 * looper, and changeData runs there after the tap handler returns.
		 */
		private Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				changeData(Double.valueOf(((String[]) msg.obj)[0]), ((String[]) msg.obj)[1]);
			}
		};

		/**
		 * Records the new quantity for a package id and recomputes the group's status. A quantity
		 * of zero stays in the map, so a redrawn row does not seed the default back.
		 */
		void changeData(Double b, String string)
		{
			for (ProductPackage p : mProductPackages)
			{
				if (p.getProductPackageId().equals(string))
				{
					if (b > 0)
					{
						mHashMap.put(string, b);
						p.setQuantity(b);
					} else
					{
						mHashMap.put(string, b);
					}
					// The status compares the cap with sum, which the tap had already changed
					// before sending the message.
					if (sumItem >= sum)
					{
						mHashMap.put(key, 1.0);
					} else
					{
						mHashMap.put(key, 2.0);
					}
				}
			}
		}

	}

}
