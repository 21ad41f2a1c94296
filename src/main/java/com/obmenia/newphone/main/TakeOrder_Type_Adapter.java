/*
 * Adapter for the product-category list on the order screen. Each row shows the category name, a
 * highlight for the one selected row, and a badge with the total quantity of this bill's unbilled
 * lines in that category. getSum works out the badge by querying the bill's MhtBillProduct rows
 * and loading each one's Product to match its category. getView and the updateView/setData pair
 * both use it; updateView redraws a single visible row without rebuilding the list. addDatas
 * reloads the category's products and moves its sequence up or down by one.
 */
package com.obmenia.newphone.main;

import android.content.Context;
import android.database.DatabaseUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obmenia.model.MHTBill;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.model.ProductCategory;
import com.obmenia.newphone.R;

import java.util.List;
import java.util.Vector;

public class TakeOrder_Type_Adapter extends BaseAdapter {

	Context context;
	List<ProductCategory> mProductCategorys = null;
	int mpos;
	/**
	 * Shared scratch total that getSum resets on each call.
	 */
	int sum = 0; // 记录当前数量
	private int lastPosition = -1;// 保存上次被选中的项position 无选中的话取-1
	/**
	 * Holds one flag per category, sized in the constructor; changeState keeps at most one flag
	 * true.
	 */
	private Vector<Boolean> vector = new Vector<Boolean>();

	List<Product> mProducts = null;
	MHTBill currentBill = null;

	public TakeOrder_Type_Adapter(Context c, MHTBill currentBill, List<ProductCategory> mProductCategorys) {
		super();
		this.context = c;
		this.currentBill = currentBill;
		this.mProductCategorys = mProductCategorys;

		// 初始化 vector数组 默认全都为false 即未选中状态
		for (int i = 0; i < mProductCategorys.size(); i++) {
			vector.add(false);
		}
	}

	@Override
	public int getCount() {
		return mProductCategorys.size();
	}

	@Override
	public Object getItem(int position) {
		return mProductCategorys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are reused: a new row gets a ViewHolder stored as its tag, and a reused row takes
		// its holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.item_takeorder_type, null);
			holder.takeorder_type_subtv = (TextView)convertView.findViewById(R.id.takeorder_type_subtv);
			holder.takeorder_type_nametv = (TextView)convertView.findViewById(R.id.takeorder_type_nametv);
			holder.takeorder_type_leftview = (View)convertView.findViewById(R.id.takeorder_type_leftview);
			holder.takeorder_type_relative = (View)convertView.findViewById(R.id.takeorder_type_relative);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		ProductCategory mProductCategory = mProductCategorys.get(position);
		//背景选择器 选中项左侧条为红色、背景为白色 未选中的为默认背景色
		if (vector.elementAt(position)) {
			holder.takeorder_type_subtv.setBackgroundResource(R.color.Red);
			holder.takeorder_type_leftview.setBackgroundResource(R.color.Red);
			holder.takeorder_type_relative.setBackgroundResource(R.color.White);

		} else {
			// The badge is red in both states; only the left bar and the row background mark the
			// selection.
			holder.takeorder_type_subtv.setBackgroundResource(R.color.Red);
			holder.takeorder_type_leftview.setBackgroundResource(R.color.Background);
			holder.takeorder_type_relative.setBackgroundResource(R.color.Background);
		}
		
		String strsum = getSum(mProductCategory.getProductCategoryId());
		if (strsum != null) {
			holder.takeorder_type_subtv.setVisibility(View.VISIBLE);
			holder.takeorder_type_subtv.setText(strsum);
		} else {
			// INVISIBLE keeps the badge's space, so rows without a count keep the same layout.
			holder.takeorder_type_subtv.setVisibility(View.INVISIBLE);
		}
		holder.takeorder_type_nametv.setText(mProductCategory.getName());
		return convertView;
	}

	public void addDatas(String mmproductCategoryId, boolean add) {
		// Replaces mProducts with the products of the given category. Every category with a
		// matching id then has its sequence raised by one when add is true, or lowered by one
		// otherwise.
		mProducts = ModelBase.db.findAllByWhere(Product.class," productCategoryId=" + DatabaseUtils.sqlEscapeString(mmproductCategoryId) + " ");
		if (add) {
			for (ProductCategory mProductCategory : mProductCategorys) {
				if (mProductCategory.getProductCategoryId().equals(mmproductCategoryId)) {
						mProductCategory.setSequence(mProductCategory.getSequence() + 1);
				}
			}
		} else {
			for (ProductCategory mProductCategory : mProductCategorys) {
				if (mProductCategory.getProductCategoryId().equals(mmproductCategoryId)) {
						mProductCategory.setSequence(mProductCategory.getSequence() - 1);
				}

			}
		}
		this.notifyDataSetChanged();
	}
	
	private void setData(ViewHolder holder, int position) {
        String strsum = getSum(mProductCategorys.get(position).getProductCategoryId());
        if (strsum != null) {
            holder.takeorder_type_subtv.setVisibility(View.VISIBLE);
            holder.takeorder_type_subtv.setText(strsum);
        } else {
            holder.takeorder_type_subtv.setVisibility(View.INVISIBLE);
        }
    }

	/**
	 * Only rows on screen are touched; the others get fresh counts from getView when they scroll
	 * into view.
	 */
	public void updateView(ListView mtakeorderlv, int position) {
		int visibleFirstPosi = mtakeorderlv.getFirstVisiblePosition();
		int visibleLastPosi = mtakeorderlv.getLastVisiblePosition();
		// 判断需要更新的item的位置是否在可视的位置，因为只有在可视区域的才需要更新
		if (position >= visibleFirstPosi && position <= visibleLastPosi) {
			// Child views are indexed from the first visible row: with first visible 3, position 5
			// is child 2.
			View view = mtakeorderlv.getChildAt(position - visibleFirstPosi);
			if (view.getTag() instanceof ViewHolder) {
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.takeorder_type_subtv = (TextView) view
						.findViewById(R.id.takeorder_type_subtv);
				setData(holder, position);
			}
		}
	}
	

	// 计算该分类下未结账菜品的合计数量
	public String getSum(String mmproductCategoryId) {

		List<MhtBillProduct> mpp;
		sum = 0;// 每次先次置零
		String strsum = null;
		// Only rows of the current bill with isBilled=0 are read; the addTime ordering does not
		// change the total.
		mpp=ModelBase.db.findAllByWhere(MhtBillProduct.class, " billId ="
				+ DatabaseUtils.sqlEscapeString(currentBill.getBillId()) + " and isBilled=0",
				" addTime desc ");
		// 遍历分类中所有点过的菜品，计算数量
		for (MhtBillProduct mp : mpp) {
			if (((ModelBase.db.findById(mp.getProductId(), Product.class))
					.getProductCategoryId()).equals(mmproductCategoryId)) {
				// Lines with a quantity of zero or less are skipped. Because sum is an int, each
				// compound += narrows the running total to int, e.g. 1.0 then 2.0 gives 3.
				if (mp.getQuantity() > 0) {
					sum += mp.getQuantity();
				}
			}
		}

		// Returns null rather than "0", which tells both callers to hide the badge.
		if (sum != 0) {
			strsum = String.valueOf(sum);
		}
		return strsum;
	}

	// 更改选中状态、用来响应点击事件
	public void changeState(int position) {
		// The previous row is cleared before the toggle. So tapping the row that is already
		// selected clears it and then toggles it back to true, and it stays selected.
		if (lastPosition != -1)
			vector.setElementAt(false, lastPosition); // 将上次被点击的项的状态置为false

		vector.setElementAt(!(vector.elementAt(position)), position); // 将现在点击的项的状态取反

		lastPosition = position; // 记录当前位置
		notifyDataSetChanged(); // 刷新
	}

	class ViewHolder {
		TextView takeorder_type_subtv;
		TextView takeorder_type_nametv;
		View takeorder_type_leftview;
		View takeorder_type_relative;
	}
}
