/*
 * Adapts a list of area names to checkbox cells and keeps single selection in a Vector<Boolean>
 * indexed like the list. A tap only reports its position through SingleCheckCallBack;
 * MainActivity.singleCheck then calls changeState, which unchecks the previous cell, toggles the
 * new one and redraws. The list passed in is kept by reference, so addDatas also changes the
 * caller's list.
 */
package com.obmenia.newphone.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.obmenia.newphone.R;

import java.util.List;
import java.util.Vector;

/**
 * 主界面Gridview的Adapter
 * 
 */
public class MainGridView_Adapter extends BaseAdapter {
	/**
	 * -1 means no cell has been selected yet, so changeState has nothing to uncheck.
	 */
	private int lastPosition = -1;// 上此点击的位置
	Context context;
	List<String> category;
	private Vector<Boolean> vector = new Vector<Boolean>();// 记录所有item的checkbox的状态
	public SingleCheckCallBack mSingleCheck;
	/** 标记是否需要触发点击事件 */
	Boolean mTag = false;

	public MainGridView_Adapter(Context con, List<String> cat, SingleCheckCallBack mCheck, Boolean mTag) {
		this.context = con;
		this.category = cat;
		this.mSingleCheck = mCheck;
		this.mTag = mTag;
		// 让所有item的checkbox都处于未选中的状态
		for (int i = 0; i < cat.size(); i++) {
			// getView and changeState index the vector by position; addDatas grows it with the list.
			vector.add(false);
		}
	}

	@Override
	public int getCount() {
		return category.size();
	}

	@Override
	public Object getItem(int index) {
		return category.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.item_mainfraga_horizontal_gridview, null);
			holder.item_fraga_numberarea = (CheckBox) view.findViewById(R.id.item_fraga_numberarea);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// 设置默认被选中
		if (mTag) {
			// mTag true makes the first bound cell select area 0 once; clearing it stops later
			// redraws from firing the callback again.
			mSingleCheck.singleCheck(0);
			mTag = false;
		}

		// 设置checkbox的显示状态
		if (vector.elementAt(position) == true) {
			holder.item_fraga_numberarea.setChecked(true);
		} else {
			holder.item_fraga_numberarea.setChecked(false);
		}
		holder.item_fraga_numberarea.setText(category.get(position));
		// A new listener per bind captures this position, so a reused view reports its current
		// row.
		holder.item_fraga_numberarea.setOnClickListener(new View.OnClickListener() {
			// 作用是CheckBox的选中状态
			@Override
			public void onClick(View v) {
				mSingleCheck.singleCheck(position);
			}
		});
	
		return view;
	}

	// 这个类是用来保证checkbox单选的
	public interface SingleCheckCallBack {
		void singleCheck(int position);
	}

	class ViewHolder {
		CheckBox item_fraga_numberarea;
	}

	/**
	 * 添加datas，并且刷新界面
	 * 
	 * @param datas
	 */
	public void addDatas(List<String> datas, boolean isClear) {
		if (isClear) {
			this.category.clear();
			this.category.addAll(datas);
		} else {
			this.category.addAll(datas);
		}
		// The vector only grows; after a clear to a shorter list its extra entries remain unused.
		while (vector.size() < category.size()) {
			vector.add(false);
		}
		notifyDataSetChanged();
	}

	/**
	 * 设置选中状态
	 * 
	 * @param position
	 */
	public void changeState(int position) {
		// 让前一个CheckBox不被选择
		if (lastPosition != -1) {
			// With lastPosition 1, selecting 3 sets 1 to false and 3 to true; selecting 3 again
			// first sets it false and then flips it back to true, so a repeat tap keeps the cell
			// checked.
			vector.setElementAt(false, lastPosition);
		}
		// 让当前CheckBox状态取反
		vector.setElementAt(!vector.elementAt(position), position);
		lastPosition = position;
		notifyDataSetChanged();
	}

}
