/*
 * An adapter for the items inside a product package, with a minus button, a quantity text and a
 * plus button on each row. When a row is built, its starting quantity is written into the matching
 * entries of mProductPackages. The button clicks change the shown quantity and a running count,
 * sum, that is capped by sumItem. After each accepted click, changeAccount gets sumItem, the
 * item's package id and the new shown quantity. Rows for needed items hide both buttons, so their
 * quantity cannot change.
 */
package com.obmenia.newphone.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.model.ProductPackage;
import com.obmenia.newphone.R;

import java.util.List;

public class TakeOrder_PackagePlus_Adapter2 extends BaseAdapter {
	Context context;
	List<ProductPackage> mchildList = null;
	ChangeListenerCallBack mChangeListenerCallBack;
	/**
	 * The upper bound that plus clicks may bring sum up to.
	 */
	Double sumItem = 0.0;
	Double sum = sumItem;
	/**
	 * A running total of influence prices, raised by plus clicks and lowered by minus clicks.
	 */
	Double sumPrice = 0.0;
	public List<ProductPackage> mProductPackages = null;

	public TakeOrder_PackagePlus_Adapter2(Context mContext,
			List<ProductPackage> mchildList, Double sumItem, Double sumPrice,
			List<ProductPackage> tm,
			ChangeListenerCallBack mChangeListenerCallBack) {
		super();
		this.context = mContext;
		this.sumItem = sumItem;
		this.mchildList = mchildList;
		this.mChangeListenerCallBack = mChangeListenerCallBack;
		this.mProductPackages = tm;
		// sum starts at 0 whatever sumItem is, so it counts only the clicks made through this
		// adapter.
		this.sum = 0.0;
	}

	public interface ChangeListenerCallBack {
		public void changeAccount(Double sumItem, String nos, Double quantity);
	}

	@Override
	public int getCount() {
		return mchildList.size();
	}

	@Override
	public Object getItem(int position) {
		return mchildList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row, so a rebuilt row shows its default quantity again rather
		// than the clicked one.
		View body = LayoutInflater.from(context).inflate(
				R.layout.item_takeorder_itempackageview, null);
		ImageView item_takeorder_itempackagesubtv = (ImageView) body
				.findViewById(R.id.item_takeorder_itempackagesubtv);
		ImageView item_itemtakeorder_packageplustv = (ImageView) body
				.findViewById(R.id.item_itemtakeorder_packageplustv);
		TextView item_takeorder_itempackagenametv = (TextView) body
				.findViewById(R.id.item_takeorder_itempackagenametv);
		final TextView item_itemtakeorder_packagesumtv = (TextView) body
				.findViewById(R.id.item_itemtakeorder_packagesumtv);
		ProductPackage pp = mchildList.get(position);
		Product product = ModelBase.db.findById(pp.getPackageProductId(),
				Product.class);
		if (product != null)
			item_takeorder_itempackagenametv.setText(product.getName());
		else
			item_takeorder_itempackagenametv.setText("");
		// Optional, default-selected and alternative items start at 0.0. Every other item starts
		// at 1.0.
		if (pp.getIsOptional())
			item_itemtakeorder_packagesumtv.setText("0.0");
		else if (pp.getIsDefaultSelectedInPackageGroup())
			item_itemtakeorder_packagesumtv.setText("0.0");
		else if (pp.getIsAlternative())
			item_itemtakeorder_packagesumtv.setText("0.0");
		else
			item_itemtakeorder_packagesumtv.setText("1.0");
		// Copies the starting quantity into every entry of mProductPackages with the same package
		// id. Because of this, rebuilding a row resets that entry to 0.0 or 1.0.
		for (ProductPackage tpp : mProductPackages) {
			if (tpp.getProductPackageId().equals(pp.getProductPackageId())) {
				tpp.setQuantity(Double.valueOf(item_itemtakeorder_packagesumtv
						.getText().toString()));
			}
		}
		if (pp.getIsNeeded()) {
			item_takeorder_itempackagesubtv.setVisibility(View.INVISIBLE);
			item_itemtakeorder_packageplustv.setVisibility(View.INVISIBLE);
		} else {
			item_takeorder_itempackagesubtv.setVisibility(View.VISIBLE);
			item_itemtakeorder_packageplustv.setVisibility(View.VISIBLE);
			item_takeorder_itempackagesubtv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Minus needs both a shown quantity above 0 and sum above 0. For example, a
					// row that starts at 1.0 while sum is 0 cannot be lowered until a plus has
					// been accepted.
					if (Double.valueOf(item_itemtakeorder_packagesumtv
							.getText().toString()) > 0 && sum > 0) {
						item_itemtakeorder_packagesumtv.setText(String
								.valueOf(Double
										.valueOf(item_itemtakeorder_packagesumtv
												.getText().toString()) - 1));

						mchildList.get(position).setQuantity(
								Double.valueOf(item_itemtakeorder_packagesumtv
										.getText().toString()));
						sum = sum - 1;

						sumPrice = sumPrice
								- mchildList.get(position).getInfluencePrice();
						mChangeListenerCallBack.changeAccount(
								sumItem,
								mchildList.get(position).getProductPackageId(),
								Double.valueOf(item_itemtakeorder_packagesumtv
										.getText().toString()));
					}
				}
			});
			item_itemtakeorder_packageplustv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// With sumItem 3 and sum 2, the test 3 >= 3 passes and sum becomes 3. The next
					// press tests 3 >= 4, which fails and shows the toast instead.
					if (sumItem >= sum + 1) {
						item_itemtakeorder_packagesumtv
								.setText(String
										.valueOf(Double
												.valueOf(item_itemtakeorder_packagesumtv
														.getText().toString())
												+ 1));

						sum = sum + 1;
						sumPrice = sumPrice
								+ mchildList.get(position).getInfluencePrice();
						mChangeListenerCallBack.changeAccount(
								sumItem,
								mchildList.get(position).getProductPackageId(),
								Double.valueOf(item_itemtakeorder_packagesumtv
										.getText().toString()));
					} else {
						// A duration of 0 equals Toast.LENGTH_SHORT.
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.takeorder_sumiserror), 0)
								.show();
					}
				}
			});
		}
		return body;
	}

}
