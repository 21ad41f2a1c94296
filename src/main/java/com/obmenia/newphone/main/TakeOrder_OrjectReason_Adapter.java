/*
 * A list adapter that shows one checkbox row per string and reports which rows are checked. A
 * Boolean vector, filled with false in the constructor, sets each row's initial check state.
 * Toggling a row adds or removes its position and text in a shared map. The whole map then goes to
 * the callback on every change.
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

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class TakeOrder_OrjectReason_Adapter extends BaseAdapter {

	List<String> mStrings = null;
	Context context;
	CheckBox item_takeorder_select;
	int mpos;
	private int lastPosition = -1;
	/**
	 * Holds one flag per string, indexed by row position; getView reads it to choose each
	 * checkbox's starting state.
	 */
	private Vector<Boolean> vector = new Vector<Boolean>();
	/**
	 * Maps each checked row's position, cast to long, to its text. The same map instance is handed
	 * to the callback each time.
	 */
	HashMap<Long, String> mMap = new HashMap<Long, String>();
	public ItemListenerCallBack mItemListener;

	public TakeOrder_OrjectReason_Adapter(Context mContext,
			List<String> mStrings, ItemListenerCallBack mItemListener) {
		super();
		this.context = mContext;
		this.mStrings = mStrings;
		this.mItemListener = mItemListener;
		// Sizes the vector to the list at construction, so elementAt(position) has an entry for
		// each of those positions.
		for (int i = 0; i < mStrings.size(); i++) {
			vector.add(false);
		}
	}

	@Override
	public int getCount() {
		return mStrings.size();
	}

	@Override
	public Object getItem(int position) {
		return mStrings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is ignored, so each listener stays
		// tied to the position it was built for.
		View body = LayoutInflater.from(context).inflate(
				R.layout.item_takeorder_select, null);
		item_takeorder_select = (CheckBox) body
				.findViewById(R.id.item_takeorder_select);
		if (vector.elementAt(position)) {
			item_takeorder_select.setChecked(true);
		} else {
			item_takeorder_select.setChecked(false);
		}
		final String s = mStrings.get(position);
		item_takeorder_select.setText(s);
		// The listener is attached after setChecked, so setting the initial state does not fire
		// it.
		item_takeorder_select
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mMap.put((long) position, s);
							changeState(position);
						} else {
							// Unchecking row 3 removes key 3L, and the callback then receives the
							// map without that row.
							if (mMap.containsKey((long) position)) {
								mMap.remove((long) position);

							}
						}
						mItemListener.ItemAccount(mMap);

					}
				});

		return body;
	}

	public interface ItemListenerCallBack {
		public void ItemAccount(HashMap<Long, String> mMap);
	}

	public void changeState(int position) {
	}

	public int getPos() {
		return lastPosition;
	}
}
