/*
 * Feeds a grid of dining tables: each cell shows the table name and seat count, plus a status text
 * or the amount of the table's first stored bill, and is coloured by status and selection. A
 * Boolean vector kept beside the table list marks the selected cell and is changed by changeState.
 * A tap, or changeSelectedTable, first refuses tables locked by another device, then sets
 * mIsSelect and mIsClear through followStatus and passes them to ItemClickCallBack. Taps also
 * compare their time with the previous tap to flag a double click.
 */
package com.obmenia.newphone.main;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmenia.business.CustomToast;
import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.ModelBase;
import com.obmenia.newphone.R;
import com.obmenia.newphone.start.MyApplication;

import java.util.List;
import java.util.Vector;

public class Item_MainTable_Adapter extends BaseAdapter {
	Context context;
	private int lastPosition = -1;
	/**
	 * One entry per table position, true for the selected cell. getView reads it by position, so
	 * it must hold at least as many entries as mhtTables.
	 */
	private Vector<Boolean> vector = new Vector<Boolean>();
	public ItemClickCallBack mItemClickCallBack;
	List<MHTTable> mhtTables = null;

	class ViewHolder {
		RelativeLayout item_maingridview_click;
		RelativeLayout item_fraga_nouseful2;
		TextView item_fraga_number;
		TextView item_fraga_money;
		TextView item_fraga_type;
		ImageView item_fraga_maybewechat;
	}

	public Item_MainTable_Adapter(Context context, List<MHTTable> lisetTable,
			ItemClickCallBack itemClick) {
		this.context = context;
		// The caller's list is kept as given, so addDatas changes that same list.
		this.mhtTables = lisetTable;
		this.mItemClickCallBack = itemClick;
		for (int i = 0; i < mhtTables.size(); i++) {
			vector.add(false);
		}
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewgroup) {
		ViewHolder holder = null; // 提高GridView显示效率,减少刷新时render调用的次数
		View v = null;
		// Views are recycled: a reused view carries its ViewHolder in the tag, so each field set
		// below has to be set on every call or an earlier table's value stays visible.
		if (view == null) {
			holder = new ViewHolder();
			v = LayoutInflater.from(context).inflate(
					R.layout.item_mainfraga_grideview, null);
			holder.item_maingridview_click = (RelativeLayout) v
					.findViewById(R.id.item_maingridview_click);
			holder.item_fraga_nouseful2 = (RelativeLayout) v
					.findViewById(R.id.item_fraga_nouseful2);
			holder.item_fraga_number = (TextView) v
					.findViewById(R.id.item_fraga_number);
			holder.item_fraga_money = (TextView) v
					.findViewById(R.id.item_fraga_money);
			holder.item_fraga_type = (TextView) v
					.findViewById(R.id.item_fraga_type);
			holder.item_fraga_maybewechat =(ImageView) v.findViewById(R.id.item_fraga_maybewechat);
			v.setTag(holder);
		} else {
			v = view;
			holder = (ViewHolder) v.getTag();
		} 
		holder.item_fraga_number.setText(mhtTables.get(position).getName());
		holder.item_fraga_type.setText(String.valueOf(mhtTables.get(position)
				.getPeopleCount())
				+ context.getResources().getString(R.string.main_renzhuo));

		MHTTable mht = mhtTables.get(position);
		//餐台状态，0所有，1空，2使用，3开台，4结账(结账、挂帐、签单)，5停用
		//空闲状态
		if (mht.getTableStatus() == 1) {
			holder.item_fraga_maybewechat.setVisibility(View.INVISIBLE);
			holder.item_fraga_money.setText(context.getResources().getString(R.string.main_itisfree));
			holder.item_fraga_money.setTextColor(context.getResources().getColor(R.color.sumber2));
		//占用状态	
		} else if (mht.getTableStatus() == 2 || mht.getTableStatus() == 3||mht.getTableStatus() == 6) {
			holder.item_fraga_number.setBackgroundResource(android.R.color.holo_orange_dark);
			// The amount comes from the first bill stored for this table. With no bill yet, no
			// amount and no icon show.
			String	str=  mht.getTableid();
			// 转义单引号，避免拼接的查询条件被篡改
			List<MHTBill> list=	ModelBase.db.findAllByWhere(MHTBill.class, " tableId='"+String.valueOf(str).replace("'", "''")+"' ");
			if(list.size()>0){
				// When a table has several bills, only the first one returned is shown.
				MHTBill mhtbill= list.get(0);
				holder.item_fraga_money.setText(String.valueOf(mhtbill.getNeedPayFee()));
				//判断餐台是否有微信绑定，显示微信账号图标
				if(mhtbill.getBdWeiXinUser()!=null&&!TextUtils.isEmpty(mhtbill.getBdWeiXinUser().trim())){
					holder.item_fraga_maybewechat.setVisibility(View.VISIBLE);
				}else{
					holder.item_fraga_maybewechat.setVisibility(View.GONE);
				}
				holder.item_fraga_money.setTextColor(context.getResources().getColor(R.color.Black));
			}else{
				holder.item_fraga_money.setText("");
				holder.item_fraga_maybewechat.setVisibility(View.GONE);
			}
		//结账状态	
		} else if (mht.getTableStatus() == 4) {
			holder.item_fraga_maybewechat.setVisibility(View.INVISIBLE);
			holder.item_fraga_money.setText(context.getResources().getString(R.string.main_hadpaybill));
			holder.item_fraga_money.setTextColor(context.getResources().getColor(R.color.sumber2));
		//停用状态	
		} else if (mht.getTableStatus() == 5) {
			holder.item_fraga_maybewechat.setVisibility(View.INVISIBLE);
			holder.item_fraga_money.setText(context.getResources().getString(R.string.main_stopuse));
			holder.item_fraga_money.setTextColor(context.getResources().getColor(R.color.sumber2));
		} else {
			holder.item_fraga_maybewechat.setVisibility(View.INVISIBLE);
			holder.item_fraga_money.setText(context.getResources().getString(R.string.main_itisfree));
			holder.item_fraga_money.setTextColor(context.getResources().getColor(R.color.sumber2));
		}
		// Selected occupied tables (2, 3, 6) get the checked colour and other selected tables dark
		// blue. Unselected occupied or paid (4) tables get an orange name strip, and the rest a
		// dark one.
		if (vector.elementAt(position)) {
			if(mht.getTableStatus() == 2||mht.getTableStatus() == 3||mht.getTableStatus() == 6){
				holder.item_fraga_nouseful2.setBackgroundResource(R.color.checkeditem);
				holder.item_fraga_number.setBackgroundResource(R.color.checkeditem);
			}else{
				holder.item_fraga_nouseful2.setBackgroundResource(android.R.color.holo_blue_dark);
				holder.item_fraga_number.setBackgroundResource(android.R.color.holo_blue_dark);
			}
		} else {
			if (mht.getTableStatus() == 2||mht.getTableStatus() == 3||mht.getTableStatus() ==4||mht.getTableStatus() == 6) {
				holder.item_fraga_nouseful2.setBackgroundResource(R.color.White);
				holder.item_fraga_number.setBackgroundResource(android.R.color.holo_orange_dark);
			}else{
				holder.item_fraga_nouseful2.setBackgroundResource(R.color.White);
				holder.item_fraga_number.setBackgroundResource(R.color.litterBlack);
			}
		}
		holder.item_maingridview_click.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
					// A table locked by another device, whose site name differs from
					// MyApplication.macId, is refused with a toast and no callback; this device's
					// own locks pass.
					if (mhtTables.get(position).getIsLocked() && !mhtTables.get(position).getPosSiteName().equals(MyApplication.macId)) {
						CustomToast.ToastError(context,context.getResources().getString(R.string.main_gaicantaiislock));
					} else {
						followStatus(mhtTables.get(position));
						
						// The timer is shared by every cell, so taps on two different tables
						// within a second also count as a double click. Example: taps at 5000 and
						// 5600 ms give 600 < 1000, a double click. mNowtime is then zeroed,
						// mLasttime becomes 0, and a tap at 6200 counts as single.
						mNowtime = System.currentTimeMillis();
						if (mNowtime - mLasttime < 1000) {
							mItemClickCallBack.ItemClick(mhtTables.get(position), mIsSelect,
									position, true ,mIsClear);
							mNowtime = 0;
						} else {
							mItemClickCallBack.ItemClick(mhtTables.get(position), mIsSelect,
									position,	false,mIsClear);
						}
						mLasttime = mNowtime;
					}
				}
		});

		return v;
	}

	/**
	 * Both flags are written by followStatus just before each callback, so they describe the table
	 * last passed to ItemClickCallBack.
	 */
	Boolean mIsSelect = false;// 判断选择的餐台是否是开台未点菜的餐台
	Boolean mIsClear = false;// 是否是可清台的餐台
	long mLasttime = 0;// 上次点击时间
	long mNowtime = 0;// 当前时间

	@Override
	public int getCount() {
		return mhtTables.size();
	}

	@Override
	public Object getItem(int position) {
		return mhtTables.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids change when the list is cleared or reordered.
		return position;
	}

	/**
	 * vector gains one false entry per added table even when isClear empties the list, so it can
	 * grow longer than mhtTables; getView reads only the first getCount() entries.
	 */
	public void addDatas(List<MHTTable> mMHTTable, boolean isClear) {
		if (isClear) {
			mhtTables.clear();
			mhtTables.addAll(mMHTTable);
		} else {
			mhtTables.addAll(mMHTTable);
		}
		for (int i = 0; i < mMHTTable.size(); i++) {
			vector.add(false);
		}
		notifyDataSetChanged();
	}

	public void changeState(int position) {
		// lastPosition is -1 only before the first call. Tapping the same cell again keeps it
		// selected: with position 3 selected, its entry is set false and then flipped back to
		// true.
		if (lastPosition != -1) {
			vector.setElementAt(false, lastPosition);
		}
		vector.setElementAt(!vector.elementAt(position), position);
		lastPosition = position;
		notifyDataSetChanged();

	}

	/*********************************
	 * 函数说明:改变选择的台号
	 * 
	 * @param selectState
	 * 
	 *********************************/
	public void changeSelectedTable(int selectState) {
		// Locked tables of other devices get no callback. The flags follow the status as on a tap.
		if (!mhtTables.get(selectState).getIsLocked()
				|| mhtTables.get(selectState).getPosSiteName()
						.equals(MyApplication.macId)) {
			followStatus(mhtTables.get(selectState));
			// Passes false as doubleClick and leaves the tap timer untouched, so a later tap is
			// not counted as a double click because of this call.
			mItemClickCallBack.ItemClick(mhtTables.get(selectState), mIsSelect, selectState,false, mIsClear);
		}
	}

	/**
	 * Sets the flags from the table's status: 2, 3 and 6 are in use, 4 can be cleared, and any
	 * other status clears both.
	 */
	private void followStatus(MHTTable table) {
		if (table.getTableStatus() == 2||table.getTableStatus() == 3||table.getTableStatus() == 6) {
			mIsSelect = true;
			mIsClear = false;
		} else if (table.getTableStatus() == 4) {
			mIsClear = true;
			mIsSelect = false;
		}else {
			mIsSelect = false;
			mIsClear = false;
		}
	}

	/**
	 * selected is true for occupied tables, doubleClick marks a tap within 1 s of the last one,
	 * and clearTable is true for status 4.
	 */
	public interface ItemClickCallBack {
		public void ItemClick(MHTTable mht, Boolean selected, int position,Boolean doubleClick, Boolean clearTable);
	}

}
