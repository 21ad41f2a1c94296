/*
 * Feeds coupon rows to the list on the member screen. It keeps the caller's list object rather
 * than a copy, so addate and the caller see the same items. addate clears that list, copies the
 * new items in and redraws. Each row shows the coupon amount twice with a currency prefix, the
 * minimum spend, and the expiry with any text after the first space cut off.
 */
package com.obmenia.newphone.main;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obmenia.newphone.R;
import com.obmenia.newphone.base.YHQBean;

import java.util.ArrayList;
import java.util.List;

public class BdToDesk_Adapter extends BaseAdapter{
	Context context;
	List<YHQBean> mMaps=new ArrayList<YHQBean>();
	public BdToDesk_Adapter(Context context, List<YHQBean> data) {
		this.context=context;
		// Keeps the caller's list object itself, so clearing it in addate also clears the caller's
		// list.
		this.mMaps=data;
	}
	/**
	 * Clears first, then copies. If date is the adapter's own list, clearing empties it before it
	 * is read, so the result is no rows.
	 */
	public void addate(List<YHQBean> date){
		mMaps.clear();
		Log.i("TAG", "zzz="+date.toString());
		if (date.size()>0) {
			mMaps.addAll(date);
		}
		BdToDesk_Adapter.this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return mMaps.size();
	}

	@Override
	public Object getItem(int position) {
		return mMaps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position is the only id; rows carry no stable key.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		View view=LayoutInflater.from(context).inflate(R.layout.item_bdtodesk_yhq, null);
		TextView details_money=(TextView) view.findViewById(R.id.item_bdtodesk_money);
		TextView yhqmoneyy=(TextView) view.findViewById(R.id.item_bdtodesk_yhqmoneyy);
		TextView yhqtv=(TextView) view.findViewById(R.id.item_bdtodesk_yhqtv);
		TextView datey=(TextView) view.findViewById(R.id.item_bdtodesk_datey);
		details_money.setText(context.getResources().getString(R.string.menu_moneyunitpng)+mMaps.get(position).getMoney());
		yhqmoneyy.setText(context.getResources().getString(R.string.menu_moneyunitpng)+mMaps.get(position).getMoney());
		// The minimum spend sits between two label strings, e.g. a minexpense of 50 gives the
		// first label, then 50, then the second label.
		yhqtv.setText(context.getResources().getString(R.string.members_man)+String.valueOf(mMaps.get(position).getMinexpense())+context.getResources().getString(R.string.members_yuankeyong));
		datey.setText(getTime(mMaps.get(position).getTime())+context.getResources().getString(R.string.members_guoqi));
		return view;
	}
	/**
	 * Keeps only the text before the first space, so "abc def" becomes "abc"; text with no space
	 * is returned whole.
	 */
	private String getTime(String time){
		if (time.contains(" ")) {
			return time.substring(0, time.indexOf(" "));
		}
		return time;
	}
}
