/*
 * Grid adapter of labelled checkboxes that keeps each item's checked state in a Boolean vector
 * parallel to the string list. changeState toggles one position and, unless multi-select is on,
 * first clears the previously toggled one. getPos returns the last toggled position, and getPoss
 * returns every checked position in ascending order. Each row is inflated fresh and takes its
 * checked state from the vector.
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

public class TakeOrder_Select_Adapter extends BaseAdapter {

	Context context;
	List<String> mStrings = null;
	CheckBox item_takeorder_select;
	int mpos;
	private int lastPosition = -1;// 保存上次被选中的项position 无选中的话取-1
	/**
	 * The vector is sized once in the constructor, so the string list must not change length
	 * afterwards.
	 */
	private Vector<Boolean> vector = new Vector<Boolean>();
	private boolean mIsMultiSelect = false;

	public TakeOrder_Select_Adapter(Context c, List<String> mss) {
		super();
		this.context = c;
		this.mStrings = mss;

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
		// setChecked runs before the listener is attached on this new view, so drawing a row never
		// calls changeState.
		View view = LayoutInflater.from(context).inflate(R.layout.item_takeorder_select, null);
		item_takeorder_select = (CheckBox) view.findViewById(R.id.item_takeorder_select);
		// 设置控件的属性内容
		if (vector.elementAt(position)) {
			item_takeorder_select.setChecked(true);
		} else {
			item_takeorder_select.setChecked(false);
		}

		String str = this.mStrings.get(position);
		item_takeorder_select.setText(str);
		item_takeorder_select.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked || mIsMultiSelect) { // 单选时只处理选中项，多选时取消选中也处理
					changeState(position);
				}
			}
		});
		return view;
	}

	// 更改CheckBox的状态、用来响应点击事件
	public void changeState(int position) {
		if ((lastPosition != -1) && (!mIsMultiSelect))
			vector.setElementAt(false, lastPosition); // 将上次被点击的项的状态置为false

		// In multi-select, tapping position 1 turns it true and tapping it again turns it false.
		// lastPosition still moves to 1, so getPos can name an unchecked item.
		vector.setElementAt(!(vector.elementAt(position)), position); // 将现在点击的项的状态取反
		lastPosition = position; // 记录当前位置
		notifyDataSetChanged(); // 刷新
	}

	public void setMultiSelect(boolean multiSelect) {
		mIsMultiSelect = multiSelect;
	}

	public int getPos() {
		return lastPosition;
	}

	/**
	 * Gathers the true slots into an int array; for example, a vector [true,false,true] gives
	 * {0,2}.
	 */
	public int[] getPoss() {
		Vector<Integer> poss = new Vector<Integer>();
		for (int i = 0; i < vector.size(); i++) {
			if (vector.get(i)) {
				poss.add(i);
			}
		}
		int[] postions = new int[poss.size()];
		for (int k = 0; k < poss.size(); k++) {
			postions[k] = poss.get(k);
		}
		return postions;
	}
}
