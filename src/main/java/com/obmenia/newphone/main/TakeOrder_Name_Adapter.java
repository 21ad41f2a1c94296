/*
 * Fills a list of product rows for order taking and turns plus and minus taps into changes to the
 * current bill's unbilled line items, stored through ModelBase.db. Each tap is posted to a Handler
 * as a message (what 1 removes one, what 3 adds one) that carries the product and its row
 * position; the handler edits the matching line item, reloads the bill's lines, redraws the list
 * when tt is set, and reports the row to AddListenerCallBack. On a plus tap, products that are
 * packages, have tastes or have more than one unit go to TastTypeListenerCallBack instead of the
 * handler. Each row picks out the line with the product's default unit and no tastes or special
 * request, shows the total quantity of all the product's unbilled lines, and lists the other lines
 * in a nested TakeOrder_ItemName_Adapter, whose changes come back through addItemAccount.
 * defaultUnit and rowQuentity are fields shared by the handler and both binding paths, so they
 * hold whatever the last row or message left in them.
 */
package com.obmenia.newphone.main;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.model.MHTBill;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.model.ProductCategory;
import com.obmenia.model.Unit;
import com.obmenia.newphone.R;
import com.obmenia.newphone.base.MyListView;
import com.obmenia.newphone.base.OnConvertViewClickListener;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * ClassName:TakeOrder_Name_Adapter
 * Description:菜品展示区域
 */
public class TakeOrder_Name_Adapter extends BaseAdapter implements TakeOrder_ItemName_Adapter.AddItemListenerCallBack{
    // 上下文
    Context context;
    // 当前帐单
    MHTBill currentBill;
    // 产品列表与当前产品类别ID
    List<Product> mProducts = null;
    String mProductCategoryId = "";
    // 当前点菜列表
    List<MhtBillProduct> mMhtBillProducts = null;
    //产品规格列表
    List<Unit> mUnits = null;

    /**
     * Running sum of quantities over one product's unbilled lines while a row is bound; it is
     * reset to zero only inside the branch that shows a positive sum.
     */
    Double rowQuentity = 0d;
    /**
     * Taste names of the last product whose plus tap took the taste path, split on commas; for
     * example "a,b" gives two entries.
     */
    String[] sls;

    // 点菜后回调接口
    public interface AddListenerCallBack {
        /**
         * Receives the row index of the changed product after each add or remove; addItemAccount
         * passes the index found by List.indexOf, which is -1 when no product in mProducts
         * matches.
         */
        public void addAccount(int index);
    }

    /**
     * Nested adapter of the most recently bound row that has extra lines; each bind creates a new
     * one, so this holds only the last.
     */
    TakeOrder_ItemName_Adapter mAdapter = null;
    public AddListenerCallBack mAddListener;

    // 口味回调接口
    public interface TastTypeListenerCallBack {
        /**
         * The flags say which path led here: a package gives (true, true), tastes or several units
         * give (true, false), a tap on the row body gives (false, false), and a first bound row
         * with no default unit passes a null product with (true, true).
         */
        public void mTastType(Product product, boolean istaste, boolean isPackage);
    }

    /**
     * Default unit of whichever product was handled last; the handler, getView and the private
     * setData all overwrite it, so read it only right after it is assigned.
     */
    Unit defaultUnit = null;
    public TastTypeListenerCallBack mTastTypeListener;

    /// <summary>
    /// 删菜和点菜公用的消息处理
    /// </summary>
    private Handler handler = new Handler() {

        // Runs on the Looper of the thread that built the adapter, so database edits from taps
        // happen after the click returns and in the order the messages were sent.
        @Override
        public void handleMessage(android.os.Message msg) {
            // msg.obj is the tapped Product and msg.arg1 its row position; any other what value is
            // ignored.
            switch (msg.what) {
                //减菜
                case 1:

                    String billId1 = currentBill.getBillId();
                    String productId1 = ((Product) msg.obj).getProductId();
                    // Only unbilled lines of this product in the current bill can lose a unit.
                    List<MhtBillProduct> mBillProducts1 = ModelBase.db.findAllByWhere(MhtBillProduct.class, " billid='" + billId1 + "' and isBilled=0 and productid='" + productId1 + "' ");
                    // Every product needs a unit with isDefault=1. With none, nothing changes.
                    List<Unit> defaultUnits1 = ModelBase.db.findAllByWhere(Unit.class, " isDefault=1 and productId='" + ((Product) msg.obj).getProductId() + "' ");
                    if (defaultUnits1.isEmpty()) break;
                    defaultUnit = defaultUnits1.get(0);
                    // The loop keeps the last match, so when several plain default-unit lines
                    // exist, the one that comes last in the query result is decremented.
                    subpos = -1;
                    if (mBillProducts1.size() > 0) {
                        for (int i = 0; i < mBillProducts1.size(); i++) {
                            if (mBillProducts1.get(i).getUnitId().equals(defaultUnit.getUnitId()) && (mBillProducts1.get(i).getTastes() == null || mBillProducts1.get(i).getTastes().length() == 0) && (mBillProducts1.get(i).getSpecRequest() == null || mBillProducts1.get(i).getSpecRequest().length() == 0)) {
                                subpos = i;
                            }
                        }
                        // Without a plain default-unit line nothing is changed, but the list is
                        // still refreshed and the row reported.
                        if (subpos != -1) {
                            // A line already at zero is left alone; otherwise one unit is taken
                            // off, and a line that reaches zero is deleted instead of being kept
                            // at 0. Example: quantity 3 becomes 2 and is updated; quantity 1
                            // becomes 0 and is deleted.
                            if (mBillProducts1.get(subpos).getQuantity() > 0) {
                                mBillProducts1.get(subpos).setQuantity(mBillProducts1.get(subpos).getQuantity() - 1);
                                if (mBillProducts1.get(subpos).getQuantity() > 0) {
                                    ModelBase.db.update(mBillProducts1.get(subpos));
                                } else {
                                    ModelBase.db.delete(mBillProducts1.get(subpos));
                                }
                            }
                        }
                    }
                    // Refresh ListItem display
                    String billId3 = currentBill.getBillId();
                    // Reloads every line of the bill, billed ones included, into the adapter's own
                    // list.
                    mMhtBillProducts = ModelBase.db.findAllByWhere(MhtBillProduct.class, " billid='" + billId3 + "'");

                    // Only an adapter built with tt true redraws itself here; otherwise redrawing
                    // is left to whoever receives addAccount.
                    if (tt) {
                        setData(null, mMhtBillProducts);
                    }
                    mAddListener.addAccount(msg.arg1);
                    break;
                //加菜
                case 3:
                    //查询改菜品在账单中有没有没结单的点菜项
                    String billId = currentBill.getBillId();
                    String productId = ((Product) msg.obj).getProductId();
                    // Same candidates as removal: this product's unbilled lines in this bill.
                    List<MhtBillProduct> mBillProducts = ModelBase.db.findAllByWhere(MhtBillProduct.class, " billid='" + billId + "' and isBilled=0 and productid='" + productId + "' ");
                    //找到默认规格; with none, nothing changes
                    List<Unit> defaultUnits = ModelBase.db.findAllByWhere(Unit.class, " isDefault=1 and productId='" + ((Product) msg.obj).getProductId() + "' ");
                    if (defaultUnits.isEmpty()) break;
                    defaultUnit = defaultUnits.get(0);
                    // -1 means no plain default-unit line exists, so a new line is created below;
                    // as with removal, the last match wins.
                    addpos = -1;
                    //判断获取的规格和口味是否为空
                    if (mBillProducts.size() > 0) {
                        for (int i = 0; i < mBillProducts.size(); i++) {
                            if (mBillProducts.get(i).getUnitId().equals(defaultUnit.getUnitId()) && (mBillProducts.get(i).getTastes() == null || mBillProducts.get(i).getTastes().length() == 0) && (mBillProducts.get(i).getSpecRequest() == null || mBillProducts.get(i).getSpecRequest().length() == 0)) {
                                addpos = i;
                            }
                        }
                    }
                    if (addpos != -1) {

                        if (!mBillProducts.get(addpos).getIsBilled()) {
                            // Adds exactly one unit to the existing line and keeps its price and
                            // id.
                            mBillProducts.get(addpos).setQuantity(mBillProducts.get(addpos).getQuantity() + 1);
                            ModelBase.db.update(mBillProducts.get(addpos));
                        } else {
                            //新增一个点菜
                            Product mProduct = ((Product) msg.obj);
                            String productId2 = mProduct.getProductId();
                            // Runs the default-unit query again; the early break above guarantees
                            // it returned at least one row, so get(0) finds an element.
                            Unit mUnit = ModelBase.db.findAllByWhere(Unit.class, " isDefault=1 and productId='" + productId2 + "' ").get(0);
                            MhtBillProduct mMhtBillProduct = new MhtBillProduct();
                            mMhtBillProduct.setProductId(mProduct.getProductId());
                            // The line takes the default unit's price at the time of ordering, not
                            // the product price shown in the row.
                            mMhtBillProduct.setPrice(mUnit.getPrice());
                            // Each new line gets a random UUID as its id.
                            mMhtBillProduct.setBillProductId(UUID.randomUUID().toString());
                            mMhtBillProduct.setIsBilled(false);
                            mMhtBillProduct.setAddTime(new Date());
                            mMhtBillProduct.setUnitId(mUnit.getUnitId());
                            mMhtBillProduct.setQuantity(1.0);
                            mMhtBillProduct.setBillId(currentBill.getBillId());
                            ModelBase.db.save(mMhtBillProduct);

                        }
                    } else {
                        //新增一个点菜
                        Product mProduct = ((Product) msg.obj);
                        String productId2 = mProduct.getProductId();
                        Unit mUnit = ModelBase.db.findAllByWhere(Unit.class, " isDefault=1 and productId='" + productId2 + "' ").get(0);
                        MhtBillProduct mMhtBillProduct = new MhtBillProduct();
                        mMhtBillProduct.setProductId(mProduct.getProductId());
                        mMhtBillProduct.setPrice(mUnit.getPrice());
                        mMhtBillProduct.setBillProductId(UUID.randomUUID().toString());
                        mMhtBillProduct.setIsBilled(false);
                        mMhtBillProduct.setAddTime(new Date());
                        mMhtBillProduct.setUnitId(mUnit.getUnitId());
                        mMhtBillProduct.setQuantity(1.0);
                        mMhtBillProduct.setBillId(currentBill.getBillId());
                        ModelBase.db.save(mMhtBillProduct);

                    }
                    // Refresh ListItem display
                    String BillId = currentBill.getBillId();
                    mMhtBillProducts = ModelBase.db.findAllByWhere(MhtBillProduct.class, " billid='" + BillId + "'");

                    if (tt) {
                        setData(null, mMhtBillProducts);
                    }
                    // arg1 is the tapped row, passed on so the receiver can update that row.
                    mAddListener.addAccount(msg.arg1);

                    break;

            }

        }
    };

    /**
     * Becomes true once the first row is bound; the first row and later rows handle a missing
     * default unit differently in getView.
     */
    Boolean TTag = false;
    /**
     * Index of the matched line within one message's query result, or -1 when there is none.
     */
    int addpos = 0;
    int subpos = 0;
    /**
     * When true, the handler reloads and redraws the list itself after each add or remove.
     */
    Boolean tt = false;

    /**
     * Category form: mProducts stays null until setData is called with a non-null category id, so
     * getCount must not run before that.
     */
    public TakeOrder_Name_Adapter(Context context, MHTBill currentBill,
                                  String productCategoryId, AddListenerCallBack addListener,
                                  TastTypeListenerCallBack tastTypeListener) {
        this.context = context;
        this.currentBill = currentBill;
        this.mProductCategoryId = productCategoryId;
        this.mAddListener = addListener;
        this.mTastTypeListener = tastTypeListener;
    }

    /**
     * List form: the given list is kept as is rather than copied, so clearData also empties the
     * caller's list.
     */
    public TakeOrder_Name_Adapter(Context context, MHTBill currentBill,
                                  List<Product> products, AddListenerCallBack addListener,
                                  TastTypeListenerCallBack tastTypeListener, Boolean tt) {
        this.context = context;
        this.currentBill = currentBill;
        this.mProducts = products;
        this.mAddListener = addListener;
        this.mTastTypeListener = tastTypeListener;
        this.tt = tt;
    }

    /**
     * A non-null category id reloads the products of that category and its direct children; null
     * keeps the current products and only replaces the bill lines. Example: id 'A' with child
     * categories 'B' and 'C' builds the IN list 'A','B','C'.
     */
    public void setData(String productCategoryId, List<MhtBillProduct> mBillProducts) {

        if (productCategoryId != null) {
            String str = "";
            String prefix = "";
            // Matches the category itself and any category whose parentId is that id; deeper
            // descendants are not included.
            List<ProductCategory> mProductCategory = ModelBase.db.findAllByWhere(ProductCategory.class, " productCategoryId='" + productCategoryId + "' OR parentId='" + productCategoryId + "'");
            for (ProductCategory productCate : mProductCategory) {
                // prefix is empty before the first id and a comma after it, so the ids are joined
                // without a leading comma.
                str += prefix + "'" + productCate.getProductCategoryId() + "'";
                prefix = ",";
            }
            mProducts = ModelBase.db.findAllByWhere(Product.class, " productCategoryId IN (" + str + ")");
        }
        // The lines are stored here, but getView queries line items from the database itself.
        mMhtBillProducts = mBillProducts;
        notifyDataSetChanged();
    }

    /**
     * Empties mProducts in place, so the category form must have loaded products first, or this
     * call throws on null.
     */
    public void clearData() {
        mProducts.clear();
        notifyDataSetChanged();
    }

    // 使用class声明变量
    class ViewHolder {
        TextView item_takorderright_nametv;
        TextView item_takorderright_moneytv;
        TextView item_takorderright_sumtv;
        TextView item_takorderright_nametitletv;
        TextView item_takorderright_messagetv;
        ImageView item_takeorderright_sub;
        ImageView item_takeorderright_plus;
        LinearLayout item_takeorder_linearlayout;
        RelativeLayout item_takorderright_linearnouse;
        /**
         * Nested list for the product's lines other than the plain default-unit line.
         */
        MyListView lvItemtakeorder;
    }

    @Override
    public int getCount() {
        // One row per product; bill lines change only what a row shows.
        return mProducts.size();
    }

    @Override
    public Object getItem(int position) {
        return mProducts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids change whenever the products are reloaded.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Create a Holder when first loading
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so the inflater applies no layout params from the row's
            // root; listeners below are attached only at inflation, and a recycled row keeps them.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_takeorder_name, null);

            holder.item_takorderright_nametv = (TextView) convertView
                    .findViewById(R.id.item_takorderright_nametv);

            holder.item_takorderright_moneytv = (TextView) convertView
                    .findViewById(R.id.item_takorderright_moneytv);

            holder.item_takorderright_sumtv = (TextView) convertView
                    .findViewById(R.id.item_takorderright_sumtv);

            holder.item_takorderright_nametitletv = (TextView) convertView
                    .findViewById(R.id.item_takorderright_nametitletv);

            holder.item_takorderright_messagetv = (TextView) convertView
                    .findViewById(R.id.item_takorderright_messagetv);

            holder.item_takeorderright_sub = (ImageView) convertView
                    .findViewById(R.id.item_takeorderright_sub);

            holder.item_takeorderright_plus = (ImageView) convertView
                    .findViewById(R.id.item_takeorderright_plus);

            holder.item_takeorder_linearlayout = (LinearLayout) convertView
                    .findViewById(R.id.item_takeorder_linearlayout);

            holder.item_takorderright_linearnouse = (RelativeLayout) convertView
                    .findViewById(R.id.item_takorderright_linearnouse);

            holder.lvItemtakeorder = (MyListView) convertView
                    .findViewById(R.id.lvItemtakeorder);

            // Every minus tap goes through the handler as message 1, whatever kind of product the
            // row holds.
            holder.item_takeorderright_sub
                    .setOnClickListener(new OnConvertViewClickListener(
                            convertView, R.id.item_takeorderright_sub) {

                        @Override
                        public void onClickCallBack(View registedView,
                                                    int... positionIds) {
                            Message message = new Message();
                            message.what = 1;
                            // positionIds[0] is read as the row index of the tapped view.
                            message.arg1 = positionIds[0];
                            message.obj = mProducts.get(positionIds[0]);
                            handler.sendMessage(message);
                        }
                    });

            holder.item_takeorderright_plus
                    .setOnClickListener(new OnConvertViewClickListener(
                            convertView, R.id.item_takeorderright_plus) {

                        @Override
                        public void onClickCallBack(View registedView,
                                                    int... positionIds) {

                            // Order matters: package first, then a non-empty taste list, then more
                            // than one unit; only a product with none of these is added directly
                            // through message 3.
                            if (mProducts.get(positionIds[0]).getIsPackage()) {

                                mTastTypeListener.mTastType(
                                        mProducts.get(positionIds[0]), true,
                                        true);
                            } else if (TextUtils.isEmpty((mProducts.get(positionIds[0])
                                    .getTastes())) == false) {
                                String str = mProducts.get(positionIds[0])
                                        .getTastes();
                                // Keeps the split taste names in sls; the listener receives only
                                // the product.
                                sls = str.split(",");
                                mTastTypeListener.mTastType(
                                        mProducts.get(positionIds[0]), true,
                                        false);

                            } else {
                                if (getstatus(mProducts.get(positionIds[0])
                                        .getProductId()) == true) {
                                    mTastTypeListener.mTastType(
                                            mProducts.get(positionIds[0]),
                                            true, false);

                                } else {
                                    Message message = new Message();
                                    message.what = 3;
                                    message.obj = mProducts.get(positionIds[0]);
                                    message.arg1 = positionIds[0];
                                    handler.sendMessage(message);

                                }

                            }

                        }
                    });
            // A tap on the row body passes (false, false) to the listener and changes nothing in
            // the database here.
            holder.item_takorderright_linearnouse
                    .setOnClickListener(new OnConvertViewClickListener(
                            convertView, R.id.item_takorderright_linearnouse) {

                        @Override
                        public void onClickCallBack(View registedView,
                                                    int... positionIds) {
                            mTastTypeListener.mTastType(
                                    mProducts.get(positionIds[0]), false, false);
                        }
                    });

            // Match the layout
            convertView.setTag(holder);
        } else {
            // Get the Holder
            holder = (ViewHolder) convertView.getTag();
        }

        // Set the parameters
        convertView.setTag(R.id.item_takeorderright_sub, position);
        // Tags keyed by the button and body ids carry the current position on every bind, so the
        // listeners of a recycled row act on the product it now shows.
        convertView.setTag(R.id.item_takeorderright_plus, position);
        convertView.setTag(R.id.item_takorderright_linearnouse, position);
        Product mProduct = mProducts.get(position);

        // The background and message line are reset on each bind because the row view may be
        // recycled.
        holder.item_takeorder_linearlayout.setBackgroundResource(R.color.White);
        holder.item_takorderright_messagetv.setVisibility(View.GONE);
        holder.item_takorderright_nametv.setText(mProduct.getName());
        if (mProduct.getIsPackage() == true) {
            holder.item_takorderright_nametitletv.setVisibility(View.VISIBLE);
        } else {
            holder.item_takorderright_nametitletv.setVisibility(View.GONE);
        }
        // Shows the product's own price; a bill line stores the default unit's price instead.
        holder.item_takorderright_moneytv.setText(String.valueOf(mProduct
                .getPrice()));

        String billId = currentBill.getBillId();
        String productId = mProduct.getProductId();
        // This product's unbilled lines in the current bill drive the minus button, the total and
        // the nested list.
        List<MhtBillProduct> mBillProducts = ModelBase.db.findAllByWhere(
                MhtBillProduct.class,
                " billid='" + billId + "' and isBilled=0 and  productId='"
                        + productId + "'");
        // Only the first bound row reports a missing default unit, calling the listener with a
        // null product and then carrying on with whatever defaultUnit holds; later rows show a
        // toast and return before any quantity view is set.
        if (!TTag) {
            String productId3 = mProduct.getProductId();
            List<Unit> mUnit = ModelBase.db.findAllByWhere(Unit.class,
                    " isDefault=1 and productId='" + productId3 + "' ");
            if (!mUnit.isEmpty()) {

                // Runs the same default-unit query a second time and takes its first result.
                defaultUnit = ModelBase.db.findAllByWhere(Unit.class,
                        " isDefault=1 and productId='"
                                + mProduct.getProductId() + "' ").get(0);
            } else {
                mTastTypeListener.mTastType(null, true, true);

            }
            TTag = true;
        } else {
            String productId2 = mProduct.getProductId();
            List<Unit> mUnit = ModelBase.db.findAllByWhere(Unit.class,
                    " isDefault=1 and productId='" + productId2 + "' ");
            if (mUnit != null) {
                if (mUnit.size() != 0) {
                    defaultUnit = mUnit.get(0);
                } else {
                    Toast.makeText(convertView.getContext(),"菜品没有设置默认规格",Toast.LENGTH_LONG).show();
                    return convertView;
                }
            } else {
                Toast.makeText(convertView.getContext(),"菜品没有设置默认规格",Toast.LENGTH_LONG).show();
                return convertView;
            }

        }
        // mm ends up as the last plain line: same unit as defaultUnit, no tastes and no special
        // request.
        MhtBillProduct mm = null;
        if (mBillProducts.size() > 0) {
            for (MhtBillProduct mm2 : mBillProducts) {
                // Every unbilled line counts toward the total, whatever its unit or tastes.
                rowQuentity += mm2.getQuantity();
                if (mm2.getUnitId().equals(defaultUnit.getUnitId())
                        && (mm2.getTastes() == null || mm2.getTastes().length() == 0)
                        && (mm2.getSpecRequest() == null || mm2.getSpecRequest().length() == 0)) {
                    mm = mm2;
                }
            }

            if (mm != null) {
                // The row itself stands for the plain line, so that line is taken out of the list
                // handed to the nested adapter.
                mBillProducts.remove(mm);
                // The minus button shows only while the plain line has a positive quantity.
                if (mm.getQuantity() > 0) {
                    holder.item_takeorderright_sub
                            .setVisibility(View.VISIBLE);
                } else {
                    holder.item_takeorderright_sub.setVisibility(View.GONE);
                }
            } else {
                holder.item_takeorderright_sub.setVisibility(View.GONE);
            }

            // Example: a plain line of 2 and a line of another unit with 1 give rowQuentity 3.0;
            // the row shows "3.0", minus is visible and the nested list holds the single other
            // line.
            if (rowQuentity > 0) {
                holder.item_takorderright_sumtv.setVisibility(View.VISIBLE);
                holder.item_takorderright_sumtv.setText(rowQuentity + "");

                if (mBillProducts.size() > 0) {
                    holder.lvItemtakeorder.setVisibility(View.VISIBLE);
                    mAdapter = new TakeOrder_ItemName_Adapter(this.context,
                            this.currentBill, mProduct.getProductId(), this,
                            mBillProducts);
                    holder.lvItemtakeorder.setAdapter(mAdapter);
                } else {
                    holder.lvItemtakeorder.setVisibility(View.GONE);
                }
                // Reset so the next row starts from zero; this happens only when the sum was
                // positive.
                rowQuentity = 0d;
            }
        } else {
            // No unbilled lines: minus, total and nested list are all hidden.
            holder.item_takeorderright_sub.setVisibility(View.GONE);
            holder.item_takorderright_sumtv.setVisibility(View.GONE);
            holder.lvItemtakeorder.setVisibility(View.GONE);

        }
        return convertView;
    }

    /**
     * Rebinds the quantity part of one row for updateView using the same logic as getView, but it
     * calls get(0) on the default-unit query, so the product must have a default unit.
     */
    private void setData(ViewHolder holder, int index) {
        String currentBillid = currentBill.getBillId();
        String productId = mProducts.get(index).getProductId();
        List<MhtBillProduct> mBillProducts = ModelBase.db.findAllByWhere(
                MhtBillProduct.class,
                " billid='" + currentBillid + "' and isBilled=0 and  productId='" + productId + "'");
        defaultUnit = (ModelBase.db.findAllByWhere(Unit.class, " isDefault=1 and productId='"
                + mProducts.get(index).getProductId() + "' ").get(0));
        if (mBillProducts.size() > 0) {
            MhtBillProduct mm = null;
            for (MhtBillProduct mm2 : mBillProducts) {
                rowQuentity += mm2.getQuantity();
                if (mm2.getUnitId().equals(defaultUnit.getUnitId())
                        && (mm2.getTastes() == null || mm2.getTastes().length() == 0)
                        && (mm2.getSpecRequest() == null || mm2.getSpecRequest().length() == 0)) {
                    mm = mm2;
                }
            }
            if (mm != null) {
                mBillProducts.remove(mm);
                if (mm.getQuantity() > 0) {
                    holder.item_takeorderright_sub
                            .setVisibility(View.VISIBLE);
                } else {
                    holder.item_takeorderright_sub.setVisibility(View.GONE);
                }
            } else {
                holder.item_takeorderright_sub.setVisibility(View.GONE);
            }

            if (rowQuentity > 0) {
                holder.item_takorderright_sumtv.setVisibility(View.VISIBLE);
                // The total is shown as a whole number by truncation, so 3.0 shows as "3" and 2.5
                // as "2".
                holder.item_takorderright_sumtv.setText("" + rowQuentity.intValue());

                if (mBillProducts.size() > 0) {
                    holder.lvItemtakeorder.setVisibility(View.VISIBLE);
                    mAdapter = new TakeOrder_ItemName_Adapter(this.context, this.currentBill, mProducts.get(index).getProductId(), this, mBillProducts);
                    holder.lvItemtakeorder.setAdapter(mAdapter);
                } else {
                    holder.lvItemtakeorder.setVisibility(View.GONE);
                }
                rowQuentity = 0d;
            }
        } else {
            holder.item_takeorderright_sub.setVisibility(View.GONE);
            holder.item_takorderright_sumtv.setVisibility(View.GONE);
            holder.lvItemtakeorder.setVisibility(View.GONE);
        }
    }

    /**
     * Rebinds one row in place without notifying the whole list; rows off screen are skipped,
     * since they are bound again when scrolled into view. Example: first visible 5, last 12 and
     * index 7 pick child 2.
     */
    public void updateView(ListView listview, int index) {
        int visible_first = listview.getFirstVisiblePosition();
        int visible_last = listview.getLastVisiblePosition();
        if (index >= visible_first && index <= visible_last) {
            View view = listview.getChildAt(index - visible_first);
            if (view.getTag() instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) view.getTag();
                // Looks up the three views again from the row before rebinding.
                holder.item_takeorderright_plus = (ImageView) view.findViewById(R.id.item_takeorderright_plus);
                holder.item_takorderright_sumtv = (TextView) view.findViewById(R.id.item_takorderright_sumtv);
                holder.item_takeorderright_sub = (ImageView) view.findViewById(R.id.item_takeorderright_sub);
                holder.item_takeorderright_plus.removeCallbacks(null);
                holder.item_takeorderright_sub.removeCallbacks(null);
                setData(holder, index);
            }
        }
    }

    /**
     * True when the product has more than one unit row of any kind, default or not; a plus tap
     * then goes to the listener instead of adding directly. The rows are also left in mUnits.
     */
    public boolean getstatus(String productid) {
        mUnits = ModelBase.db.findAllByWhere(Unit.class,
                " productId='" + productid + "' ");
        if (mUnits.size() > 1) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Drops pending add and remove messages and the nested adapter reference; the handler and
     * other fields stay, so the adapter can still be used.
     */
    public void clear() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        if (this.mAdapter != null) {
            this.mAdapter = null;
        }
    }

    /**
     * Full teardown: also nulls handler, currentBill and the taste listener, so later taps, binds
     * or addItemAccount calls would dereference null; call it only once the list is no longer
     * shown.
     */
    public void clears() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        if (this.currentBill != null) {
            this.currentBill = null;
        }
        if (this.mTastTypeListener != null) {
            this.mTastTypeListener = null;
        }
        if (this.mAdapter != null) {
            this.mAdapter = null;
        }
    }

    /**
     * Called by the nested adapter after one of its lines changes; it reloads all bill lines,
     * redraws the list whatever tt is, and reports the product's row. The index comes from
     * List.indexOf on a freshly loaded Product, so it depends on Product.equals and is -1 when no
     * element matches.
     */
    @Override
    public void addItemAccount(String productId) {
        String id = currentBill.getBillId();
        mMhtBillProducts = ModelBase.db.findAllByWhere(MhtBillProduct.class, " billid='" + id + "'");
        setData(null, this.mMhtBillProducts);
        mAddListener.addAccount(mProducts.indexOf(ModelBase.db.findById(
                productId, Product.class)));
    }
}
