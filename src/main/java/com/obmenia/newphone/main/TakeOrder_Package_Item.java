/*
 * An activity that lets the user pick the contents of a package product and adds the result to a
 * table's bill. onCreate reads the table id, product id and name from the intent. It then loads
 * the product's package groups plus an extra group for ungrouped items and builds one header row
 * per group with an item row under it for each package item. The minus and plus buttons on item
 * rows share two listeners, which update the displayed count and billProductPackageList through
 * SetLocaList. Submit checks each group against its rules, saves an MhtBillProduct priced from the
 * default unit plus influence prices, links and saves the chosen package lines, broadcasts
 * "action.refresh" and closes the screen.
 */
package com.obmenia.newphone.main;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.model.MHTBill;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.MhtBillProductPackage;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.model.ProductPackage;
import com.obmenia.model.ProductPackageGroup;
import com.obmenia.model.Unit;
import com.obmenia.newphone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class TakeOrder_Package_Item extends Activity implements OnClickListener {
	Product product;
	LinearLayout setMealHeadView = null;
	LinearLayout setMealContent = null;
	
	String tableId;
	String productid;
	String name;
	ScrollView setMealMainScroll;
	
	/**
	 * The user's current choices: one entry per package item with a quantity of at least 1.
	 * SetLocaList keeps it up to date, and Submit adds ungrouped defaults to it and saves every
	 * entry.
	 */
	List<MhtBillProductPackage> billProductPackageList = new ArrayList<MhtBillProductPackage>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_takeorder_packageplus);
		Intent intent = this.getIntent();
		if(intent!=null){
			tableId = intent.getStringExtra("tableId");
			productid = intent.getStringExtra("productid");
			name = intent.getStringExtra("name");
			// Shows the three intent extras joined by '='.
			Toast.makeText(TakeOrder_Package_Item.this, tableId+"="+productid+"="+name, Toast.LENGTH_LONG).show();
		}else{
			finish();
		}
		product = ModelBase.db.findById(productid, Product.class);
		setMealMainScroll.getLayoutParams().height = 400;
		List<ProductPackageGroup> fatherlist = ModelBase.db.findAllByWhere(
				ProductPackageGroup.class,
				"productId='" + product.getProductId() + "'");
		// An extra group whose id is the literal string "null", so the item query below also finds
		// items stored with that group id. It is added to the in-memory list only.
		ProductPackageGroup no_father = new ProductPackageGroup();
		no_father.setProductId(product.getProductId());
		no_father.setName(getResources().getString(R.string.other_requiredGroup));
		no_father.setProductPackageGroupId("null");
		fatherlist.add(no_father);
		// Maps each group id to that group's items. BuilderChildListView looks up its items here.
		HashMap<String, List<ProductPackage>> childmap = new HashMap<String, List<ProductPackage>>();
		for (int i = 0; i < fatherlist.size(); i++) {
			List<ProductPackage> list = ModelBase.db.findAllByWhere(
					ProductPackage.class,
					"productId='" + product.getProductId()
							+ "' and productPackageGroupId='"
							+ fatherlist.get(i).getProductPackageGroupId() + "'");
			childmap.put(fatherlist.get(i).getProductPackageGroupId(), list);
		}
		BuilderGoupListView(fatherlist, childmap);
	}
	
	public void BuilderGoupListView(List<ProductPackageGroup> fatherlist,HashMap<String, List<ProductPackage>> childmap) {
		// Header rows and item rows are all added straight to setMealContent in order, so each
		// group's items appear right after its header.
		for (int i = 0; i < fatherlist.size(); i++) {
			LinearLayout operatorconfirm_construct_item_layout = new LinearLayout(
					this);
			setMealContent.addView(operatorconfirm_construct_item_layout);
			operatorconfirm_construct_item_layout.setBackgroundColor(Color.WHITE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, dp2px(40));
			operatorconfirm_construct_item_layout
					.setLayoutParams(params);

			TextView mTextView = new TextView(this);
			operatorconfirm_construct_item_layout.addView(mTextView);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, dp2px(40));
			params2.setMargins(dp2px(10), 0, 0, 0);
			mTextView.setLayoutParams(params2);
			mTextView.setGravity(Gravity.CENTER);
			mTextView.setText(fatherlist.get(i).getName());
			mTextView.setTextColor(getResources().getColor(R.color.Black));
			// This params object is the one already attached to the header row, so margins set
			// after setLayoutParams still take effect when the row is laid out.
			params.setMargins(dp2px(20), dp2px(20), dp2px(20), 0);
			BuilderChildListView(operatorconfirm_construct_item_layout,
					fatherlist.get(i).getProductPackageGroupId(), childmap);
		}

	}
	
	public int dp2px(float dpVal) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Converts dp to pixels with the screen density and truncates the result. At a density of
		// 2.0, 40 dp becomes 80 px.
		int r = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpVal, dm);
		return r;

	}
	
	public void BuilderChildListView(LinearLayout fatherlayout, String goupid,
			HashMap<String, List<ProductPackage>> childmap) {
		List<ProductPackage> childlist = childmap.get(goupid);
		// A group with no items has its header hidden, and the loop below adds no rows for it.
		if (childlist.size() == 0) {
			fatherlayout.setVisibility(View.GONE);
		}

		for (int j = 0; j < childlist.size(); j++) {
			FrameLayout operatorconfirm_construct_item_layout2 = new FrameLayout(
					this);
			setMealContent.addView(operatorconfirm_construct_item_layout2);
			operatorconfirm_construct_item_layout2.setBackgroundColor(Color.WHITE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, dp2px(40));
			operatorconfirm_construct_item_layout2
					.setLayoutParams(params);
			ImageView mImageView = new ImageView(this);
			operatorconfirm_construct_item_layout2.addView(mImageView);
			mImageView.setImageResource(R.drawable.pingpu);
			// These sizes are raw pixels, set without dp2px.
			mImageView.getLayoutParams().height = 2;
			mImageView.getLayoutParams().width = 30;
			mImageView.setScaleType(ScaleType.FIT_XY);
			TextView mTextView = new TextView(this);
			operatorconfirm_construct_item_layout2.addView(mTextView);
			FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, dp2px(40));
			params2.setMargins(dp2px(20), 0, 0, 0);
			mTextView.setLayoutParams(params2);
			mTextView.setGravity(Gravity.CENTER);
			mTextView.setText(ModelBase.db.findById(
					childlist.get(j).getPackageProductId(), Product.class)
					.getName());
			mTextView.setTextColor(Color.BLACK);
			params.setMargins(dp2px(20), 0, dp2px(20), 0);
			BuilderChildTools(childlist.get(j),
					operatorconfirm_construct_item_layout2);
		}

	}
	
	public void BuilderChildTools(ProductPackage productpack,FrameLayout childlayout) {
		LinearLayout builderlayout = new LinearLayout(this);
		childlayout.addView(builderlayout);
		FrameLayout.LayoutParams paramsLinearLayout = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, dp2px(40));
		builderlayout.setLayoutParams(paramsLinearLayout);
		// Right gravity puts the minus/count/plus strip at the right edge of the item row, over
		// the same frame as the name.
		paramsLinearLayout.gravity = Gravity.RIGHT;
		paramsLinearLayout.setMargins(0, 0, dp2px(10), 0);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER_VERTICAL;
		params2.setMargins(dp2px(5), 0, dp2px(5), 0);
		ImageView mImageViewsub = new ImageView(this);
		builderlayout.addView(mImageViewsub);
		mImageViewsub.setImageResource(R.drawable.sub);
		mImageViewsub.setLayoutParams(params2);
		final TextView mTextViewsum = new TextView(this);
		builderlayout.addView(mTextViewsum);
		// Needed items show their configured quantity and, further down, lose their buttons. All
		// other items start at "0". This displayed count is kept separately from
		// billProductPackageList.
		if (productpack.getIsNeeded()) {
			mTextViewsum.setText(productpack.getQuantity().toString());
		} else {
			mTextViewsum.setText("0");
		}
		mTextViewsum.setPadding(dp2px(5), 0, dp2px(5), 0);
		mTextViewsum.setLayoutParams(params2);
		final ImageView mImageViewplus = new ImageView(this);
		builderlayout.addView(mImageViewplus);
		mImageViewplus.setImageResource(R.drawable.plus);
		mImageViewplus.setLayoutParams(params2);

		// Both buttons share this tag, so the two common listeners can find which count view and
		// package item were clicked.
		Object[] objs = new Object[] { mTextViewsum, productpack };
		mImageViewsub.setTag(objs);
		mImageViewplus.setTag(objs);

		mImageViewsub.setOnClickListener(this.subClick);
		mImageViewplus.setOnClickListener(this.plusClick);
		if (productpack.getIsNeeded()) {
			mImageViewsub.setVisibility(View.INVISIBLE);
			mImageViewplus.setVisibility(View.INVISIBLE);
		}
	}
	
	OnClickListener subClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Object[] objs = (Object[]) v.getTag();
			TextView mTextView = (TextView) objs[0];
			ProductPackage s = (ProductPackage) objs[1];
			// SetLocaList runs before the zero check. For an item with no list entry, a subtract
			// changes nothing there.
			SetLocaList(s,true);
			int sum = Integer.valueOf(mTextView.getText().toString());
			if (sum == 0)
				return;
			sum--;
			mTextView.setText("" + sum);
		}
	};

	OnClickListener plusClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Object[] objs = (Object[]) v.getTag();
			TextView mTextView = (TextView) objs[0];
			ProductPackage s = (ProductPackage) objs[1];
			SetLocaList(s,false);
			int sum = Integer.valueOf(mTextView.getText().toString());
			sum++;
			mTextView.setText("" + sum);
		}
	};
	
	/**
	 * Plus on a new item adds an entry with 1.0, and a second plus makes it 2.0. Minus at 2.0
	 * lowers it to 1.0, and minus at 1.0 removes the entry. A subtract on an item with no entry
	 * does nothing.
	 */
	public void SetLocaList(ProductPackage s,Boolean isSub){
		Boolean exist = false;
		for(int i=0;i<billProductPackageList.size();i++){
			if(s.getProductPackageId().equals(billProductPackageList.get(i).getProductPackageId())){
				exist = true;
				if(isSub){
					if(billProductPackageList.get(i).getQuantity().intValue()==1){
						billProductPackageList.remove(i);
					}else{
						billProductPackageList.get(i).setQuantity(billProductPackageList.get(i).getQuantity()-1);
					}
				}else{
					billProductPackageList.get(i).setQuantity(billProductPackageList.get(i).getQuantity()+1);
				}
			}
		}
		if(!exist&&!isSub){
			MhtBillProductPackage bill = new MhtBillProductPackage();
			bill.setBillProductPackageId(UUID.randomUUID().toString());
			bill.setProductPackageId(s.getProductPackageId());
			bill.setProductId(s.getPackageProductId());
			bill.setQuantity(1.0);
			billProductPackageList.add(bill);
		}
	}
	
	public void Submit(){
		List<ProductPackageGroup> fatherlist = ModelBase.db.findAllByWhere(
				ProductPackageGroup.class,
				"productId='" + product.getProductId() + "'");
		Double price = 0.0;
		Boolean IsAllow = true;
		for(int j=0;j<fatherlist.size();j++){
			// number of selected items in this group
			Double i = 0.0;
			List<ProductPackage> sonlist = ModelBase.db.findAllByWhere(
					ProductPackage.class, "productPackageGroupId='"
							+ fatherlist.get(j).getProductPackageGroupId()
							+ "'");
			// For each item, sum becomes the chosen quantity from billProductPackageList, or stays
			// 0.0 if the item was not chosen.
			for(int e=0;e<sonlist.size();e++){
				Double sum = 0.0;
				for(int y=0;y<billProductPackageList.size();y++){
					if(sonlist.get(e).getProductPackageId().equals(billProductPackageList.get(y).getProductPackageId())){
						sum = billProductPackageList.get(y).getQuantity();
					}
				}
				Double subprice = sonlist.get(e).getInfluencePrice();
				// Counts the chosen items in the group and adds influence price times quantity.
				// For example, 2.5 × 2 adds 5.0.
				if(sum>0){
					i++;
					price = price + subprice * sum;
				}
				Double allprice = sonlist.get(e).getQuantity();
				Boolean IsAllowCustomer = sonlist.get(e).getIsAllowCustomerQuantityOnOrder();
				// An item that does not allow a customer quantity must be taken at exactly its
				// configured quantity or not at all. Configured 2 and chosen 1 is rejected, while
				// chosen 0 passes.
				if(!IsAllowCustomer){
					if(sum.doubleValue()!=allprice.doubleValue()){
						if(sum>0){
							IsAllow = false;
							// This break leaves only the item loop. The check after the loop then
							// stops the group loop too.
							break;
						}
					}
				}
			}
			if(!IsAllow)break;
			// A limit applies only when it is above 0. With a limit of 2 and three different items
			// chosen, the order is rejected.
			if(fatherlist.get(j).getLimtAmount()>0){
				if(i.intValue()>fatherlist.get(j).getLimtAmount()){
					IsAllow = false;
					break;
				}
			}
		}
		// When a check fails, nothing is saved and the screen stays open.
		if(!IsAllow)return;
		// Uses the first bill found for this table. sqlEscapeString quotes the id for the where
		// clause.
		MHTBill billMaster = ModelBase.db.findAllByWhere(MHTBill.class, "tableId = "+DatabaseUtils.sqlEscapeString(String.valueOf(tableId))).get(0);
		MhtBillProduct billProduct = new MhtBillProduct();
		billProduct.setBillProductId(UUID.randomUUID().toString());
		billProduct.setBillId(billMaster.getBillId());
		billProduct.setProductId(product.getProductId());
		billProduct.setAliasesQuantity(0.0);
		billProduct.setQuantity(1.0);
		billProduct.setTastes("");
		billProduct.setIsBilled(false);
		billProduct.setSpecRequest("");
		billProduct.setIsLoca(true);
		billProduct.setIsComplex(true);
		// Takes the first default unit. The line price is the unit price plus the accumulated
		// extras, for example 20.0 + 5.0 = 25.0.
		Unit unit = ModelBase.db.findAllByWhere(Unit.class, "isDefault<>0 And productId='"+product.getProductId()+"'").get(0);
		billProduct.setPrice(unit.getPrice()+price);
		billProduct.setUnitId(unit.getUnitId());
		
		ModelBase.db.save(billProduct);
		
		// Ungrouped items not chosen with plus are added with their configured quantity.
		List<ProductPackage> packageList = ModelBase.db.findAllByWhere(ProductPackage.class,"productId='"
							+ product.getProductId()+ "' and productPackageGroupId='null'");
		for(ProductPackage pp : packageList){
			// An item already chosen with plus keeps its chosen quantity.
			boolean chosen = false;
			for(MhtBillProductPackage b : billProductPackageList){
				if(b.getProductPackageId().equals(pp.getProductPackageId())) chosen = true;
			}
			if(chosen) continue;
			MhtBillProductPackage bill = new MhtBillProductPackage();
			bill.setBillProductPackageId(UUID.randomUUID().toString());
			bill.setProductPackageId(pp.getProductPackageId());
			bill.setProductId(pp.getPackageProductId());
			bill.setQuantity(pp.getQuantity());
			billProductPackageList.add(bill);
		}
		// Each package line gets the new bill product's id before it is saved, which links it to
		// that line.
		for(MhtBillProductPackage bill : billProductPackageList){
			bill.setBillProductId(billProduct.getBillProductId());
			ModelBase.db.save(bill);
		}
		
		Intent intent = new Intent();
		// Lets any receiver registered for "action.refresh" reload after the save.
		intent.setAction("action.refresh");
		sendBroadcast(intent);

		finish();
		this.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The back button closes the screen without saving. The done button runs Submit, which
		// saves only if every group check passes.
		switch(v.getId()){
		case R.id.takeorder_packageplus_backiv:
			finish();
			break;
		case R.id.takeorder_packageplus_overtv:
			Submit();
			break;
		}
	}
}
