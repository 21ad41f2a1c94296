/*
 * Lists the bill product rows for one product with their price, tastes, special request and
 * quantity, and lets the user change each row's quantity in place. A ViewHolder caches a row's
 * views when a new view is inflated. A reused view has its listeners set again, so they act on the
 * row now shown. Each tap writes the row through ModelBase.db and then reports the product id
 * through AddItemListenerCallBack.
 */
package com.obmenia.newphone.main;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmenia.model.MHTBill;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.newphone.R;

import java.util.ArrayList;
import java.util.List;

public class TakeOrder_ItemName_Adapter extends
		BaseAdapter {
	Context context;
	/**
	 * 菜品或套菜的ID
	 */
	String productid = "";
	/**
	 * 当前账单的信息
	 */
	MHTBill currentBill;
	List<MhtBillProduct> mMhtBillProducts = null;
	MhtBillProduct mBillProduct = null;
	Boolean mtag = false;
	List<String> mls = new ArrayList<String>();

	/**
	 * products is assigned by reference as the shown list, and getCount and getItem read it
	 * directly.
	 */
	public TakeOrder_ItemName_Adapter(Context context, MHTBill currentBill,
			String productid, AddItemListenerCallBack mAddItemListener,
			List<MhtBillProduct> products
			) {
		this.context = context;
		this.currentBill = currentBill;
		this.mAddItemListener = mAddItemListener;
		this.mMhtBillProducts = products;
	}

	@Override
	public int getCount() {
		return mMhtBillProducts.size();
	}

	@Override
	public Object getItem(int position) {
		return mMhtBillProducts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up only for a newly inflated row; a recycled view brings its holder
		// back through the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_itemtakeorder_name, null);
			holder.item_takorderright_moneytv = (TextView) convertView
					.findViewById(R.id.item_itemtakorderright_moneytv);
			holder.item_takorderright_sumtv = (TextView) convertView
					.findViewById(R.id.item_itemtakorderright_sumtv);
			holder.item_itemtakorderright_tastetv = (TextView) convertView
					.findViewById(R.id.item_itemtakorderright_tastetv);
			holder.item_takorderright_messagetv = (TextView) convertView
					.findViewById(R.id.item_itemtakorderright_messagetv);
			holder.item_takeorderright_sub = (ImageView) convertView
					.findViewById(R.id.item_itemtakeorderright_sub);
			holder.item_takeorderright_plus = (ImageView) convertView
					.findViewById(R.id.item_itemtakeorderright_plus);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final MhtBillProduct mbp = mMhtBillProducts.get(position);
		// 特殊要求
		if (!TextUtils.isEmpty(mbp.getSpecRequest())) {
			holder.item_takorderright_messagetv.setText(mbp.getSpecRequest());
		} else {
			holder.item_takorderright_messagetv.setText("");
		}
		// 口味
		if (!TextUtils.isEmpty(mbp.getTastes())) {
			holder.item_itemtakorderright_tastetv.setText(mbp.getTastes());
		} else {
			holder.item_itemtakorderright_tastetv.setText("");
		}
		// 价格
		holder.item_takorderright_moneytv.setText(mbp.getPrice()
				+ context.getResources().getString(R.string.menu_splitpiecetv));
		// When the quantity is 0 or less, the minus button and the count are GONE, so only plus
		// can be tapped.
		if (mbp.getQuantity()>0) {//减
			holder.item_takeorderright_sub.setVisibility(View.VISIBLE);
			holder.item_takorderright_sumtv.setVisibility(View.VISIBLE);
			holder.item_takorderright_sumtv.setText(String.valueOf(mbp
					.getQuantity()));
		}else {
			holder.item_takeorderright_sub.setVisibility(View.GONE);
			holder.item_takorderright_sumtv.setVisibility(View.GONE);
		}
		// Minus from 1 gives 0, and the row is deleted instead of updated. The object stays in
		// mMhtBillProducts, and only the callback hears of the change.
		holder.item_takeorderright_sub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mbp.setQuantity(mbp.getQuantity()-1);
				if (mbp.getQuantity() > 0) {
					ModelBase.db.update(mbp);
				}else {
					ModelBase.db.delete(mbp);
				}
				mAddItemListener.addItemAccount(mbp.getProductId());
			}
		});
		// Plus has no upper bound and always updates the stored row.
		holder.item_takeorderright_plus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mbp.setQuantity(mbp.getQuantity()+1);
				ModelBase.db.update(mbp);
				mAddItemListener.addItemAccount(mbp.getProductId());
			}
		});
		return convertView;
	}

	/**
	 * Set in the constructor; both tap handlers call it, so it must not be null once buttons can
	 * be tapped.
	 */
	public AddItemListenerCallBack mAddItemListener = null;

	public interface AddItemListenerCallBack {
		void addItemAccount(String productid);
	}

	class ViewHolder {
		TextView item_takorderright_moneytv, item_takorderright_sumtv,
				item_itemtakorderright_tastetv, item_takorderright_messagetv;
		ImageView item_takeorderright_sub, item_takeorderright_plus;
	}
}
