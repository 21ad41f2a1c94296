/*
 * Fills a list with one row per bill product: a name, unit and special request, unit price, net
 * quantity and a rounded total. Each row has a hidden RadioGroup of action buttons that opens when
 * the row is tapped. vector keeps one open flag per position, and changeState keeps at most one
 * row open. Unbilled rows show buttons 1–4; billed rows show 6–8, plus 5 when the status is 3.
 * Every button reports its number and the bill product id through CmdTypeListenerCallBack. Buttons
 * 2 and 3 first update the product in ModelBase.db, and button 4 first deletes it.
 */
package com.obmenia.newphone.main;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Unit;
import com.obmenia.newphone.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MenuAdapter extends BaseAdapter{
	/**
	 * type is the number of the pressed button, 1 to 8, and id is that row's bill product id.
	 */
	public interface CmdTypeListenerCallBack{
		public void mCmdType(int type,String id);
	}
	CmdTypeListenerCallBack CmdListener;
	List<MhtBillProduct> mMhtBillProducts= null;
	/**
	 * Reassigned on every getView call, so it holds whichever row was bound last. The click
	 * listeners therefore read mMhtBillProducts.get(position) instead of this field.
	 */
	MhtBillProduct mBillProduct= null;
	Context context=null;
	/**
	 * Display names matched to products by position; a shorter list leaves the trailing rows with
	 * no name.
	 */
	List<String> mStrings=new ArrayList<String>();
	private int lastPosition = -1;
	/**
	 * getView reads vector.elementAt(position), so vector must have at least one entry per
	 * product.
	 */
	private Vector<Boolean> vector = new Vector<Boolean>();
	public MenuAdapter(Context context, List<MhtBillProduct> mMhtBillProducts, List<String> mStrings,CmdTypeListenerCallBack CmdListener) {
		this.context = context;
		this.mMhtBillProducts=mMhtBillProducts;
		this.mStrings=mStrings;
		this.CmdListener=CmdListener;
		for(int i=0;i<mMhtBillProducts.size();i++){
			vector.add(false);
		}
		
	}
	
	/**
	 * Swaps in the new lists, but appends one false per new item to the existing flags instead of
	 * rebuilding them. Earlier flags stay at their positions. For example, 3 items followed by
	 * adddate with 5 items gives 8 flags, and the first 3 keep their old state.
	 */
	public void adddate(List<MhtBillProduct> mMhtBillProducts, List<String> mStrings){
		this.mMhtBillProducts=mMhtBillProducts;
		this.mStrings=mStrings;
		for(int i=0;i<mMhtBillProducts.size();i++){
			vector.add(false);
		}
		notifyDataSetChanged();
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
		
		 ViewHolder holder = null;
		// Recycled views keep their ViewHolder in the view tag, so the findViewById lookups run
		// only when a row is first inflated.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_menu, null);	
			holder.menu_nametv=(TextView) convertView.findViewById(R.id.menu_nametv);
			holder.menu_name_tagtv=(TextView) convertView.findViewById(R.id.menu_name_tagtv);
			holder.menu_typeorjecttv=(TextView) convertView.findViewById(R.id.menu_typeorjecttv);
			holder.menu_moneytv=(TextView) convertView.findViewById(R.id.menu_moneytv);
			holder.menu_sumtv=(TextView) convertView.findViewById(R.id.menu_sumtv);
			holder.menu_allsumtv=(TextView) convertView.findViewById(R.id.menu_allsumtv);
			holder.menu_name_tagtvdj=(TextView) convertView.findViewById(R.id.menu_name_tagtvdj);
			holder.menu_name_tagtvjj=(TextView) convertView.findViewById(R.id.menu_name_tagtvjj);
			holder.menu_name_tagtvjq=(TextView) convertView.findViewById(R.id.menu_name_tagtvjq);
			holder.menu_layoutid=(LinearLayout) convertView.findViewById(R.id.menu_layoutid);
			//隐藏体 
			holder.menu_bottom_layoutid=(RadioGroup) convertView.findViewById(R.id.menu_bottom_layoutid);
			holder.menu_radiobutton1=(RadioButton) convertView.findViewById(R.id.menu_radiobutton1);
			holder.menu_radiobutton2=(RadioButton) convertView.findViewById(R.id.menu_radiobutton2);
			holder.menu_radiobutton3=(RadioButton) convertView.findViewById(R.id.menu_radiobutton3);
			holder.menu_radiobutton4=(RadioButton) convertView.findViewById(R.id.menu_radiobutton4);
			holder.menu_radiobutton5=(RadioButton) convertView.findViewById(R.id.menu_radiobutton5);
			holder.menu_radiobutton6=(RadioButton) convertView.findViewById(R.id.menu_radiobutton6);
			holder.menu_radiobutton7=(RadioButton) convertView.findViewById(R.id.menu_radiobutton7);
			holder.menu_radiobutton8=(RadioButton) convertView.findViewById(R.id.menu_radiobutton8);
			convertView.setTag(holder);
			}else{
			holder = (ViewHolder) convertView.getTag();
		}
		mBillProduct=mMhtBillProducts.get(position);
		if(vector.elementAt(position)){
			holder.menu_bottom_layoutid.setVisibility(View.VISIBLE);
		}else{
			holder.menu_bottom_layoutid.setVisibility(View.GONE);
		}
		// Unbilled rows show buttons 1–4. Status 1, 3 or 4 shows tag jq, dj or jj respectively,
		// and any other status shows none.
		if(!mBillProduct.getIsBilled()){
			holder.menu_radiobutton1.setVisibility(View.VISIBLE);
			holder.menu_radiobutton2.setVisibility(View.VISIBLE);
			holder.menu_radiobutton3.setVisibility(View.VISIBLE);
			holder.menu_radiobutton4.setVisibility(View.VISIBLE);
			holder.menu_radiobutton5.setVisibility(View.GONE);
			holder.menu_radiobutton6.setVisibility(View.GONE);
			holder.menu_radiobutton7.setVisibility(View.GONE);
			holder.menu_radiobutton8.setVisibility(View.GONE);
			if(mBillProduct.getBillProductStatus()==1){
				holder.menu_name_tagtvjq.setVisibility(View.VISIBLE);
				holder.menu_name_tagtvdj.setVisibility(View.GONE);
				holder.menu_name_tagtvjj.setVisibility(View.GONE);
			}else if(mBillProduct.getBillProductStatus()==3){
				holder.menu_name_tagtvdj.setVisibility(View.VISIBLE);
				holder.menu_name_tagtvjj.setVisibility(View.GONE);
				holder.menu_name_tagtvjq.setVisibility(View.GONE);
			}else if(mBillProduct.getBillProductStatus()==4){
				holder.menu_name_tagtvjj.setVisibility(View.VISIBLE);
				holder.menu_name_tagtvdj.setVisibility(View.GONE);
				holder.menu_name_tagtvjq.setVisibility(View.GONE);
			}else{
				holder.menu_name_tagtvjj.setVisibility(View.GONE);
				holder.menu_name_tagtvdj.setVisibility(View.GONE);
				holder.menu_name_tagtvjq.setVisibility(View.GONE);
			}
			//加酒当前单
			holder.menu_radiobutton1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Listeners are re-created on every bind and capture the final position. A
					// recycled view therefore always reports the row it is currently showing.
					CmdListener.mCmdType(1, mMhtBillProducts.get(position).getBillProductId());
					}
			});
			//等叫
			holder.menu_radiobutton2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {					
					if(mMhtBillProducts.get(position)!=null){
						// Toggles between status 3 and 2: status 3 becomes 2, and any other status
						// becomes 3. The change is stored before the callback fires.
						if(mMhtBillProducts.get(position).getBillProductStatus()==3){
							mMhtBillProducts.get(position).setBillProductStatus(2);
						}else{
							mMhtBillProducts.get(position).setBillProductStatus(3);
						}
							
					}
					ModelBase.db.update(mMhtBillProducts.get(position));
					CmdListener.mCmdType(2, mMhtBillProducts.get(position).getBillProductId());	
				}
			});
			//即叫
			holder.menu_radiobutton3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mMhtBillProducts.get(position)!=null){
						// Same toggle as button 2, but between status 4 and 2.
						if(mMhtBillProducts.get(position).getBillProductStatus()==4){
							mMhtBillProducts.get(position).setBillProductStatus(2);
						}else{
							mMhtBillProducts.get(position).setBillProductStatus(4);
						}
							
						
					}
					ModelBase.db.update(mMhtBillProducts.get(position));
					CmdListener.mCmdType(3, mMhtBillProducts.get(position).getBillProductId());
				}
			});
			//删除
			holder.menu_radiobutton4.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mMhtBillProducts.get(position)!=null){
						// Only the database row is deleted; the list entry stays, and its id is
						// still read for the callback.
						ModelBase.db.delete(mMhtBillProducts.get(position));
					}
					CmdListener.mCmdType(4, mMhtBillProducts.get(position).getBillProductId());
					
				}
			});
			
		}else{
			// Billed rows show buttons 6–8. Button 5 is shown only for status 3, and its
			// visibility is set in every branch so recycled views get the right state.
			holder.menu_radiobutton1.setVisibility(View.GONE);
			holder.menu_radiobutton2.setVisibility(View.GONE);
			holder.menu_radiobutton3.setVisibility(View.GONE);
			holder.menu_radiobutton4.setVisibility(View.GONE);
			holder.menu_radiobutton6.setVisibility(View.VISIBLE);
			holder.menu_radiobutton7.setVisibility(View.VISIBLE);
			holder.menu_radiobutton8.setVisibility(View.VISIBLE);
			if(mBillProduct.getBillProductStatus()==1){
				holder.menu_name_tagtvjq.setVisibility(View.VISIBLE);
				holder.menu_radiobutton5.setVisibility(View.GONE);
				holder.menu_name_tagtvjj.setVisibility(View.GONE);
				holder.menu_name_tagtvdj.setVisibility(View.GONE);
			}else if(mBillProduct.getBillProductStatus()==3){
				holder.menu_name_tagtvdj.setVisibility(View.VISIBLE);
				holder.menu_radiobutton5.setVisibility(View.VISIBLE);
				holder.menu_name_tagtvjq.setVisibility(View.GONE);
				holder.menu_name_tagtvjj.setVisibility(View.GONE);
			}else if(mBillProduct.getBillProductStatus()==4){
				holder.menu_name_tagtvjj.setVisibility(View.VISIBLE);
				holder.menu_name_tagtvdj.setVisibility(View.GONE);
				holder.menu_name_tagtvjq.setVisibility(View.GONE);
				holder.menu_radiobutton5.setVisibility(View.GONE);
			}else{
				holder.menu_name_tagtvjq.setVisibility(View.GONE);
				holder.menu_name_tagtvjj.setVisibility(View.GONE);
				holder.menu_name_tagtvdj.setVisibility(View.GONE);
				holder.menu_radiobutton5.setVisibility(View.GONE);
			}
			holder.menu_radiobutton5.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CmdListener.mCmdType(5, mMhtBillProducts.get(position).getBillProductId());
				}
			});
			//退
			holder.menu_radiobutton6.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A return is reported only while some quantity is left. For example, quantity
					// 3 with 3 returned does nothing, while quantity 3 with 1 returned fires type
					// 6. With no returns it always fires.
					if(mMhtBillProducts.get(position).getReturnCount()!=null&&mMhtBillProducts.get(position).getReturnCount()>0){
						if(mMhtBillProducts.get(position).getQuantity()-mMhtBillProducts.get(position).getReturnCount()>0){
							CmdListener.mCmdType(6, mMhtBillProducts.get(position).getBillProductId());
						}
					}else{
						CmdListener.mCmdType(6, mMhtBillProducts.get(position).getBillProductId());
					}	
				}
			});
			//赠
			holder.menu_radiobutton7.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CmdListener.mCmdType(7, mMhtBillProducts.get(position).getBillProductId());
				}
			});
			//换
			holder.menu_radiobutton8.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					CmdListener.mCmdType(8, mMhtBillProducts.get(position).getBillProductId());
					
				}
			});
		}
		StringBuilder  sb=new StringBuilder();	
		// Names are cut to their first 8 characters before the return and give counts are
		// appended. Each count is followed by a closing bracket.
		if(mStrings.size()>position){
		sb.append(mStrings.get(position));
		}
		if(sb.length()>8){
			sb=sb.delete(8, sb.length());
		}
		if(mMhtBillProducts.get(position).getReturnCount()!=null&&mMhtBillProducts.get(position).getReturnCount()>0){
			sb.append(context.getResources().getString(R.string.menu_tuitv)+mMhtBillProducts.get(position).getReturnCount()+"]");
		}
		if(mMhtBillProducts.get(position).getGiveCount()!=null&&mMhtBillProducts.get(position).getGiveCount()>0){
			sb.append(context.getResources().getString(R.string.menu_zengtv)+mMhtBillProducts.get(position).getGiveCount()+"]");
		}
		holder.menu_nametv.setText(sb.toString());
		StringBuilder sb2=new StringBuilder();
		// A missing Unit row leaves only the special request, which is prefixed by a space.
		Unit unit= ModelBase.db.findById(mMhtBillProducts.get(position).getUnitId(), Unit.class);
		if(unit!=null){
		sb2.append(unit.getName());
		}
		if(!TextUtils.isEmpty(mMhtBillProducts.get(position).getSpecRequest())){
		sb2.append(" "+mMhtBillProducts.get(position).getSpecRequest());
		}
		holder.menu_typeorjecttv.setText(sb2.toString());
		// Billed rows hide menu_name_tagtv and use the Background color. Unbilled rows show it on
		// White.
		if(mBillProduct.getIsBilled()){
			holder.menu_name_tagtv.setVisibility(View.GONE);
			holder.menu_layoutid.setBackgroundResource(R.color.Background);
		}else{
			holder.menu_name_tagtv.setVisibility(View.VISIBLE);
			holder.menu_layoutid.setBackgroundResource(R.color.White);
		}
		holder.menu_moneytv.setText(context.getResources().getString(R.string.menu_moneyunitpng)+mBillProduct.getPrice()+context.getResources().getString(R.string.menu_splitpiecetv));
		// The net quantity is quantity minus the return and give counts; a null or non-positive
		// count counts as zero, and a non-positive quantity leaves both values at 0. For example,
		// quantity 5, return 1, give 2 and price 12.5 give number 2.0 and money 25.0. Because
		// number is a Double, the row shows "x2.0".
		Double number=0.0,money = 0.0;
		if(mBillProduct.getQuantity()>0){
			if(mBillProduct.getReturnCount()!=null&&mBillProduct.getReturnCount()>0){
				if(mBillProduct.getGiveCount()!=null&&mBillProduct.getGiveCount()>0){
					number+=mBillProduct.getQuantity()-mBillProduct.getReturnCount()-mBillProduct.getGiveCount();
					money+=mBillProduct.getPrice()*(mBillProduct.getQuantity()-mBillProduct.getReturnCount()-mBillProduct.getGiveCount());
				}else{
					number+=mBillProduct.getQuantity()-mBillProduct.getReturnCount();
					money+=mBillProduct.getPrice()*(mBillProduct.getQuantity()-mBillProduct.getReturnCount());
				}
			}else{
				if(mBillProduct.getGiveCount()!=null&&mBillProduct.getGiveCount()>0){
					number+=mBillProduct.getQuantity()-mBillProduct.getGiveCount();
					money+=mBillProduct.getPrice()*(mBillProduct.getQuantity()-mBillProduct.getGiveCount());
				}else{
					number+=mBillProduct.getQuantity();
					money+=mBillProduct.getPrice()*mBillProduct.getQuantity();
				}
			}
			
		}
		holder.menu_sumtv.setText("x"+number);
		
		// The total is rounded half-up to 2 decimals and then turned back into a double, so 3.456
		// shows as 3.46 and 25 shows as 25.0.
		BigDecimal  bigDecimal = new BigDecimal(money.doubleValue());
		holder.menu_allsumtv.setText(context.getResources().getString(R.string.menu_moneyunitpng)+String.valueOf(bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()));
		// Tapping the row body opens or closes this row's action buttons.
		holder.menu_layoutid.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeState(position);
			}
		});
		return convertView;
	}
	
	/**
	 * Caches the row's child views so recycled rows skip the findViewById calls.
	 */
	class ViewHolder{
		TextView menu_nametv = null;
		TextView	menu_name_tagtv =null;
		TextView	menu_moneytv=null;
		TextView menu_sumtv =null;
		TextView menu_allsumtv=null;
		TextView menu_name_tagtvdj=null;
		TextView menu_name_tagtvjj=null;
		TextView menu_name_tagtvjq=null;
		TextView menu_typeorjecttv=null;
		LinearLayout menu_layoutid=null;
		
		RadioGroup menu_bottom_layoutid=null;
		RadioButton  menu_radiobutton1=null;
		RadioButton  menu_radiobutton2=null;
		RadioButton  menu_radiobutton3=null;
		RadioButton  menu_radiobutton4=null;
		RadioButton  menu_radiobutton5=null;
		RadioButton  menu_radiobutton6=null;
		RadioButton  menu_radiobutton7=null;
		RadioButton  menu_radiobutton8=null;
	}
	   /**
	    * Clears the flag of another row tapped last, then flips this row's flag, so a second tap
	    * closes the row. lastPosition -1 means no row has been tapped yet.
	    */
	   public void changeState(int position) {   
         if (lastPosition != -1 && lastPosition != position)   
             vector.setElementAt(false, lastPosition);   
         vector.setElementAt(!vector.elementAt(position), position);   
         lastPosition = position;   
         // The full redraw makes getView apply the changed flags to the visible rows.
         notifyDataSetChanged();   
     }   
}
