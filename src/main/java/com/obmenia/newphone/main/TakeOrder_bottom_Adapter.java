/*
 * Single-choice grid adapter of labelled checkboxes, used for product units. Checked state lives
 * in a Boolean vector parallel to the labels. When the user checks an item, changeState makes it
 * the only true slot and the ItemListenerCheckBack listener is told its position. getPos returns
 * the last chosen position, or -1 before any choice.
 */
package com.obmenia.newphone.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.obmenia.newphone.R;

import java.util.List;
import java.util.Vector;

public class TakeOrder_bottom_Adapter extends BaseAdapter {

	Context context;
	List<String> mStrings = null;
	CheckBox item_takeorder_select;
	int mpos;
	private int lastPosition = -1;// 保存上次被选中的项position 无选中的话取-1
	private Vector<Boolean> vector = new Vector<Boolean>();
	/**
	 * Receives ItemCheck only for user checks; changeState called directly from code does not
	 * notify it.
	 */
	public ItemListenerCheckBack mItemListener;

	public TakeOrder_bottom_Adapter(Context c, List<String> mss,
			ItemListenerCheckBack mmListener) {
		super();
		this.context = c;
		this.mStrings = mss;
		this.mItemListener = mmListener;

		// 初始化 vector数组 默认全都为false 即未选中状态
		for (int i = 0; i < mss.size(); i++) {
			vector.add(false);
		}
	}

	@Override
	public int getCount() {
		return this.mStrings.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mStrings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each row is new, and its checked state is set before the listener is attached, so
		// redrawing never fires ItemCheck.
		View view=LayoutInflater.from(context).inflate(
				R.layout.item_takeorder_select, null);
		item_takeorder_select = (CheckBox) view
				.findViewById(R.id.item_takeorder_select);
		// 设置控件的属性内容
		if (vector.elementAt(position)) {
			item_takeorder_select.setChecked(true);
		} else {
			item_takeorder_select.setChecked(false);
		}

		String str = this.mStrings.get(position);
		item_takeorder_select.setText(str);
		item_takeorder_select
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) { // 单独处理选中项 没选中的不处理
							// changeState runs first, so getPos already returns this position
							// while the listener handles ItemCheck.
							changeState(position);
							// 通知监听者选中了该项
							mItemListener.ItemCheck(position);
						}
					}
				});
		return view;
	}

	// 更改CheckBox的状态、用来响应点击事件
	public void changeState(int position) {
		// Re-selecting the current item clears it and then toggles it back to true, so exactly one
		// item stays checked.
		if (lastPosition != -1)
			vector.setElementAt(false, lastPosition); // 将上次被点击的项的状态置为false

		vector.setElementAt(!(vector.elementAt(position)), position); // 将现在点击的项的状态取反
		lastPosition = position; // 记录当前位置
		notifyDataSetChanged(); // 刷新
	}

	public int getPos() {
		return lastPosition;
	}

	/**
	 * Implemented by TakeOrder_Select_Activity, which loads the chosen unit's price when notified.
	 */
	public static interface ItemListenerCheckBack {
		public void ItemCheck(int pos);
	}
}
