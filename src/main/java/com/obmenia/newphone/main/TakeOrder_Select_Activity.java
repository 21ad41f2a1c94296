/*
 * Shows a small window pinned to the bottom-left for adding one product to a bill. It reads the
 * bill id, product id, comma-separated tastes, name and price from the launching Intent, then
 * offers a single-choice unit grid and a multi-choice taste grid. Checking a unit calls ItemCheck,
 * which replaces the shown price with that unit's stored price. The confirm button builds an
 * MhtBillProduct from the shown price, the chosen unit, the joined tastes and the quantity, saves
 * it through ModelBase.db and finishes with RESULT_OK.
 */
package com.obmenia.newphone.main;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Unit;
import com.obmenia.newphone.R;
import com.obmenia.newphone.main.TakeOrder_bottom_Adapter.ItemListenerCheckBack;
import com.obmenia.newphone.start.MyApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class TakeOrder_Select_Activity extends Activity implements
        OnClickListener, ItemListenerCheckBack {

    private TextView takeorder_select_name = null;
    private TextView takeorder_select_money = null;
    private TextView takeorder_select_sumtv = null;
    private Button takeorder_select_makesure = null;
    private GridView takeorder_select_unitgridview = null;
    private GridView takeorder_select_tastgridview = null;
    private LinearLayout takeorder_select_linearlayout1 = null;
    private LinearLayout takeorder_select_linearlayout2 = null;
    private ImageView takeorder_select_sub = null;
    private ImageView takeorder_select_plus = null;

    Boolean mTag = false;
    Boolean mTag1 = false;
    TakeOrder_Select_Adapter mTastesAdapter = null;
    TakeOrder_bottom_Adapter mUnitAdapter = null;

    // for Intent Extras
    String billid;
    String productid;
    String tastes;
    String name;
    Double price;
    /**
     * Position i in this list is position i in the unit grid, so adapter positions index straight
     * into it.
     */
    List<String> mls = new ArrayList<>();// 规格名称list
    List<String> mlss = new ArrayList<>();// 口味list
    /**
     * Starts at 1.0 and onClick never lets it drop below 1.
     */
    Double dPiece = 1.0; // 数量
    /**
     * Lets ItemCheck turn a grid position into a unit id through the name; if two units share a
     * name, the later one's id wins.
     */
    HashMap<String, String> mps = new HashMap<String, String>();// unit中名字和id的对照表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // to keep screen on while this activity started.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_takeorder_select);

        // add to activity stack.
        MyApplication application = (MyApplication) getApplication();
        application.addActivity(this);

        Intent intent = getIntent();
        if (intent != null) {  // receive the value from last activity.
            billid = intent.getStringExtra("billid");
            productid = intent.getStringExtra("productid");
            tastes = intent.getStringExtra("tastes");
            name = intent.getStringExtra("name");
            // The price falls back to 0 when the extra is missing.
            price = intent.getDoubleExtra("price", 0);
        } else finish();

        // initView must run first: it finds the layouts and grids that getView fills, and it shows
        // name and price, so the extras must already be read.
        initView();

        getView();

        setListener();
    }

    private void initView() {
        takeorder_select_name = (TextView) findViewById(R.id.takeorder_select_name);
        takeorder_select_money = (TextView) findViewById(R.id.takeorder_select_money);
        takeorder_select_sumtv = (TextView) findViewById(R.id.takeorder_select_sumtv);
        takeorder_select_makesure = (Button) findViewById(R.id.takeorder_select_makesure);
        takeorder_select_unitgridview = (GridView) findViewById(R.id.takeorder_select_unitgridview);
        takeorder_select_tastgridview = (GridView) findViewById(R.id.takeorder_select_tastgridview);
        takeorder_select_linearlayout1 = (LinearLayout) findViewById(R.id.takeorder_select_linearlayout1);
        takeorder_select_linearlayout2 = (LinearLayout) findViewById(R.id.takeorder_select_linearlayout2);
        takeorder_select_sub = (ImageView) findViewById(R.id.takeorder_select_sub);
        takeorder_select_plus = (ImageView) findViewById(R.id.takeorder_select_plus);

        takeorder_select_name.setText(name);
        takeorder_select_money.setText(String.valueOf(price));
        takeorder_select_sumtv.setText(String.valueOf(dPiece));
    }

    private void getView() {
        // 初始化规格list
        List<Unit> list = ModelBase.db.findAllByWhere(
                Unit.class, " productId=" + DatabaseUtils.sqlEscapeString(productid)
                + " ");
        // A product with exactly one unit leaves mls empty, so the unit grid stays hidden and
        // mUnitAdapter stays null.
        if (list != null && list.size() > 1) {
            for (Unit unit : list) {
                mls.add(unit.getName());
                mps.put(unit.getName(), unit.getUnitId());
            }
        }
        if (mls.size() > 1) { // 规格大于1才显示，等于1就是无规格
            takeorder_select_linearlayout1.setVisibility(LinearLayout.VISIBLE);
            mUnitAdapter = new TakeOrder_bottom_Adapter(this, mls, this);
            takeorder_select_unitgridview.setAdapter(mUnitAdapter);
            // changeState only marks the first unit; it does not call ItemCheck, so the price
            // shown stays the Intent price until the user checks a unit.
            mUnitAdapter.changeState(0); // 默认选中第一个
        }

        // 初始化口味list
        if (tastes.length() > 0) {
            // For example "hot,mild" becomes ["hot","mild"]; taste positions from the grid index
            // into mlss in this order.
            String[] ss = tastes.split(",");
            for (int i = 0; i < ss.length; i++) {

                mlss.add(ss[i]);
            }
            takeorder_select_linearlayout2.setVisibility(LinearLayout.VISIBLE); // 有口味才显示，等于0根本不显示
            mTastesAdapter = new TakeOrder_Select_Adapter(this, mlss); // 初始化
            takeorder_select_tastgridview.setAdapter(mTastesAdapter);
            mTastesAdapter.setMultiSelect(true); // 多选
            mTastesAdapter.changeState(0); // 默认选中第一个
        }
    }

    private void setListener() {
        takeorder_select_sub.setOnClickListener(this);
        takeorder_select_plus.setOnClickListener(this);
        takeorder_select_makesure.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.takeorder_select_sub:// 数量减一
                // At 2.0 a tap gives 1.0; at 1.0 the tap is ignored.
                if (dPiece > 1) {
                    dPiece--;
                    takeorder_select_sumtv.setText(String.valueOf(dPiece));
                }
                break;
            case R.id.takeorder_select_plus:// 数量加一
                dPiece++;
                takeorder_select_sumtv.setText(String.valueOf(dPiece));
                break;
            case R.id.takeorder_select_makesure:
                // 确认：写入数据库后返回
                // 先获取规格的unit对象
                Unit unit;
                // Both branches need at least one Unit row for productid, because get(0) is taken
                // on the query result.
                if (mUnitAdapter != null) {// 有两种情况，有规格和无规格
                    if (mUnitAdapter.getPos() != -1) {// 有规格的情况
                        unit = ModelBase.db.findAllByWhere(
                                Unit.class,
                                " name=" + DatabaseUtils.sqlEscapeString(mls.get(mUnitAdapter.getPos()))
                                        + " and productId=" + DatabaseUtils.sqlEscapeString(productid)
                                        + "").get(0);
                    } else {// 无规格情况
                        unit = ModelBase.db.findAllByWhere(
                                Unit.class, " productId=" + DatabaseUtils.sqlEscapeString(productid)
                                        + " ").get(0);
                    }
                } else {// 无规格情况
                    unit = ModelBase.db.findAllByWhere(
                            Unit.class, " productId=" + DatabaseUtils.sqlEscapeString(productid)
                                    + " ").get(0);
                }

                MhtBillProduct product = new MhtBillProduct();
                product.setProductId(productid);
                // The price is read back from the TextView, so it is whatever initView or the last
                // ItemCheck displayed.
                product.setPrice(Double.valueOf(takeorder_select_money
                        .getText().toString()));// 当前显示的价格
                product.setUnitId(unit.getUnitId());
                // With no taste grid, tastes is left unset on the product.
                if (mTastesAdapter != null) {
                    // 拼接选中的口味，用逗号分隔
                    int[] poss = mTastesAdapter.getPoss();
                    // This local shadows the field. The separator starts empty and becomes ","
                    // after the first item; poss {0,2} over ["hot","mild","sweet"] gives
                    // "hot,sweet".
                    String tastes = "";
                    String remark = "";
                    for (int k = 0; k < poss.length; k++) {
                        tastes = tastes + remark + mlss.get(poss[k]);
                        remark = ",";
                    }
                    product.setTastes(tastes);
                }
                product.setSpecRequest(" ");
                // Each saved line gets a fresh random UUID as its id. Because isBilled is false,
                // TakeOrder_Type_Adapter.getSum counts it in the category badge.
                product.setBillProductId(UUID.randomUUID().toString());
                product.setIsBilled(false);
                product.setAddTime(new Date());
                product.setQuantity(dPiece);
                product.setBillId(billid);
                ModelBase.db.save(product);
                // The result Intent carries no data; the result code alone reports that a line was
                // saved.
                setResult(RESULT_OK, new Intent());
                finish();
                break;
            default:
                break;

        }
    }

    // 规格被选中时显示该规格的价格
    @Override
    public void ItemCheck(int position) {
        // 重新赋值
        Unit unit = ModelBase.db.findById(mps.get(mls.get(position)),
                Unit.class);
        takeorder_select_money.setText(String.valueOf(unit.getPrice()));

    }

    // 将窗口置于左下方
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View v = getWindow().getDecorView();
        WindowManager.LayoutParams wm = (WindowManager.LayoutParams) v
                .getLayoutParams();
        wm.gravity = Gravity.BOTTOM | Gravity.LEFT;
        // The decor view is already attached at this point, so the changed gravity only takes
        // effect once updateViewLayout is called again.
        getWindowManager().updateViewLayout(v, wm);
    }
}
