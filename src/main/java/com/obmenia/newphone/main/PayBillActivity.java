/*
 * Shows one table's bill and settles it with the server by cash, member card or a scanned payment
 * code, with an optional discount and coupon. The table id comes from the launching intent:
 * onCreate asks for bill info, and onResume reads the local bill row, asks for member card data
 * when a WeiXin user is bound, and calls TableUtils.LockTable. Each server reply comes back
 * through PayBillHandler, which routes it by message code to a callback that fills the views or
 * sends the next request. Payment requests read the amount from the shown payable text and from
 * the discount and coupon fields, which onActivityResult sets from the discount and coupon
 * screens. Result dialogs close after two seconds through TimeCount, which also finishes the
 * screen once a checkout has succeeded.
 */
package com.obmenia.newphone.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.newphone.R;
import com.obmenia.newphone.base.SpUtil;
import com.obmenia.newphone.base.URIL;
import com.obmenia.newphone.start.MyApplication;
import com.obmenia.newphone.start.TableUtils;
import com.zxing.activity.CaptureActivity;

import java.math.BigDecimal;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment screen for one table; it is also its own click listener, so every button set up in
 * setListener ends in onClick's switch on the view id.
 */
public class PayBillActivity extends Activity implements View.OnClickListener {

    /**
     * View references filled once by initView; they must be looked up before setListener or any
     * server callback writes to them.
     */
    private TextView paybill_tablename = null;
    private TextView paybill_sumtv = null;
    private TextView paybill_summoneytv = null;
    private TextView paybill_server = null;
    private TextView paybill_membersperfer = null;
    private TextView paybill_changeperftv = null;
    private TextView paybill_billperfer = null;
    private TextView paybill_throwzero = null;
    private TextView paybill_yingfmoney = null;
    private TextView paybill_yifmoney = null;
    private TextView paybill_yhjuse = null;
    private TextView paybill_shishoumoneytv = null;
    private TextView paybill_cashtv = null;
    private TextView paybill_hyktv = null;
    private TextView paybill_smtv = null;
    private TextView paybill_cameranouseful_tv = null;
    private TextView paybill_qxbdwx_tv = null;


    /**
     * Member card widgets filled by WXHYCallBack from the member card reply.
     */
    private TextView paybill_wxmemberscard_number = null;
    private TextView paybill_wxmembersjf_grade = null;
    private TextView paybill_wxmembers_discount = null;
    private TextView paybill_wxmembers_yemoney = null;
    private TextView paybill_members_userfuiyhq = null;
    private TextView paybill_members_userfuiyhqbtn = null;

    /**
     * Two alternative panels: linearlayout1 is shown when the bill has no bound WeiXin user and
     * linearlayout2 when it has one; onResume, GetInfoCallBack and QXBDCallBack each show one and
     * hide the other.
     */
    private LinearLayout paybill_isbd_linearlayout1 = null;
    private LinearLayout paybill_isbd_linearlayout2 = null;


    private ImageView paybill_backiv = null;
    private ImageView paybill_camera_iv = null;


    /**
     * Local bill row found by the BillId in the bill info reply; it stays null until
     * GetInfoCallBack runs, and the cash, card, scan and unbind buttons only show a toast while it
     * is null.
     */
    MHTBill bill = null;

    String OnlinePaid = "";        //已付金额

    /**
     * Coupon index from the coupon screen; -1 means none chosen, so the coupon counter shows 0 of
     * the total instead of 1.
     */
    int mPositon = -1;
    /**
     * Number of coupons in the member card reply; the coupon button is visible only while this is
     * above zero.
     */
    int mSum;
    /**
     * money is taken off the amount of the main pay line whenever it is set, and is sent as its
     * own coupon pay line only when number is set too.
     */
    String money;//使用微信券金额
    String number;//使用微信券代码
    String membersmoney = "0";//会员卡余额, 0 until the member's reply has come
    int type = 0; // 付款打折类型
    String DiscountValue; // 打折金额
    String NeedPayFee; //折后应付金额
    /**
     * Rounded to two decimals in GetInfoCallBack and passed as yfjg to both the discount and
     * coupon screens.
     */
    String mAllFee;//应付金额


    /**
     * Table id from the launching intent; it is put unquoted into server requests and, through
     * sqlQuote, into local queries.
     */
    String tableId;

    /**
     * ttag is set by a discount result and cleared by onPause or a successful unbind; while it is
     * true, a member card reply does not send another bill info request.
     */
    Boolean TTag = false, ttag = false;

    /**
     * Built on the thread that creates the activity, so replies posted to it run on that thread's
     * looper, where views may be changed.
     */
    PayBillHandler payBillHandler = new PayBillHandler();

    /**
     * Dialogs kept in fields so TimeCount.onFinish can dismiss them; which ones are set decides
     * whether the timer also finishes the activity.
     */
    AlertDialog bdokdialog = null, jiezdialog = null, selectpermdialog = null;
    AlertDialog smokdialog = null, qxbdwxdialog = null, jiezerrdialog = null;

    /**
     * The layout must be set and initView run before getInfo, because the bill info reply writes
     * into those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //不休眠
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_paybill);
        MyApplication app = (MyApplication) getApplication();
        app.addActivity(this);

        Intent intent = getIntent();
        if (null != intent) {
            // If the extra is absent, tableId is null and that value is used as-is in the requests
            // and queries below.
            tableId = intent.getStringExtra("tableId");

        } else {
            finish();
            Toast.makeText(this, getResources().getString(R.string.paybill_dataerror), Toast.LENGTH_SHORT).show();
        }
        initView();

        getInfo();
        setListener();
    }

    /**
     * 获取账单信息
     */
    private void getInfo() {
        // TableId is inserted without quotes, so it travels as a number; the reply is handled in
        // PayBillHandler by GetInfoCallBack.
        MyApplication.CallServer("{'CMD':'GetBillInfo','CONTENT':{'DeviceCode':'" + MyApplication.macId + "' ,'TableId':" + tableId + "}}", payBillHandler);
    }

    /**
     * Wraps a value in single quotes for a SQL where clause and doubles any inner quote, e.g. it's
     * becomes 'it''s'; a null value becomes the text 'null' through String.valueOf.
     */
    private static String sqlQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }


    /**
     * Runs after onCreate and after each return from the discount, coupon or scanner screen, so
     * the binding state and member card data are read again each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FinalDb fdb = ModelBase.db;
        // Reads the local bill row into a local variable, separate from the bill field; get(0)
        // needs at least one matching row and throws on an empty result.
        MHTBill bill = fdb.findAllByWhere(MHTBill.class, " tableId=" + sqlQuote(tableId) + " ").get(0);
        //判断是否绑定微信账号
        if (!TextUtils.isEmpty(bill.getBdWeiXinUser())) {
            // A bound user shows the member panel and asks the server for the card data, which
            // WXHYCallBack fills in.
            paybill_isbd_linearlayout1.setVisibility(View.GONE);
            paybill_isbd_linearlayout2.setVisibility(View.VISIBLE);
            //获取微信会员卡相关信息
            MyApplication.CallServer("{'CMD':'WXHY','CONTENT':{'DeviceCode':'" + MyApplication.macId + "','UserId':'" + bill.getBdWeiXinUser() + "'}}", payBillHandler);
        } else {
            paybill_isbd_linearlayout1.setVisibility(View.VISIBLE);
            paybill_isbd_linearlayout2.setVisibility(View.GONE);

        }

        //锁台
        TableUtils.LockTable(tableId, payBillHandler);
    }

    /**
     * Looks up every view once; the table name is set only when a local MHTTable row exists for
     * tableId, otherwise the layout's text stays.
     */
    private void initView() {
        paybill_tablename = (TextView) findViewById(R.id.paybill_tablename);
        paybill_sumtv = (TextView) findViewById(R.id.paybill_sumtv);
        paybill_cameranouseful_tv = (TextView) findViewById(R.id.paybill_cameranouseful_tv);
        paybill_summoneytv = (TextView) findViewById(R.id.paybill_summoneytv);
        paybill_server = (TextView) findViewById(R.id.paybill_server);
        paybill_membersperfer = (TextView) findViewById(R.id.paybill_membersperfer);
        paybill_changeperftv = (TextView) findViewById(R.id.paybill_changeperftv);
        paybill_billperfer = (TextView) findViewById(R.id.paybill_billperfer);
        paybill_throwzero = (TextView) findViewById(R.id.paybill_throwzero);
        paybill_yingfmoney = (TextView) findViewById(R.id.paybill_yingfmoney);
        paybill_yifmoney = (TextView) findViewById(R.id.paybill_yifmoney);
        paybill_yhjuse = (TextView) findViewById(R.id.paybill_yhjuse);
        paybill_shishoumoneytv = (TextView) findViewById(R.id.paybill_shishoumoneytv);
        paybill_cashtv = (TextView) findViewById(R.id.paybill_cashtv);
        paybill_hyktv = (TextView) findViewById(R.id.paybill_hyktv);
        paybill_smtv = (TextView) findViewById(R.id.paybill_smtv);

        paybill_wxmemberscard_number = (TextView) findViewById(R.id.paybill_wxmemberscard_number);
        paybill_wxmembersjf_grade = (TextView) findViewById(R.id.paybill_wxmembersjf_grade);
        paybill_wxmembers_discount = (TextView) findViewById(R.id.paybill_wxmembers_discount);
        paybill_wxmembers_yemoney = (TextView) findViewById(R.id.paybill_wxmembers_yemoney);
        paybill_members_userfuiyhq = (TextView) findViewById(R.id.paybill_members_userfuiyhq);
        paybill_members_userfuiyhqbtn = (TextView) findViewById(R.id.paybill_members_userfuiyhqbtn);

        paybill_qxbdwx_tv = (TextView) findViewById(R.id.paybill_qxbdwx_tv);

        paybill_backiv = (ImageView) findViewById(R.id.paybill_backiv);
        paybill_camera_iv = (ImageView) findViewById(R.id.paybill_camera_iv);

        paybill_isbd_linearlayout1 = (LinearLayout) findViewById(R.id.paybill_isbd_linearlayout1);
        paybill_isbd_linearlayout2 = (LinearLayout) findViewById(R.id.paybill_isbd_linearlayout2);


        if (ModelBase.db.findById(tableId, MHTTable.class) != null) {
            paybill_tablename.setText((ModelBase.db.findById(tableId, MHTTable.class)).getName());
        }

    }


    /**
     * Every clickable entry shares this activity as listener, so a new button also needs a case in
     * onClick.
     */
    private void setListener() {

        paybill_backiv.setOnClickListener(this);
        paybill_camera_iv.setOnClickListener(this);
        paybill_changeperftv.setOnClickListener(this);
        paybill_cashtv.setOnClickListener(this);
        paybill_hyktv.setOnClickListener(this);
        paybill_smtv.setOnClickListener(this);
        paybill_qxbdwx_tv.setOnClickListener(this);
        paybill_members_userfuiyhqbtn.setOnClickListener(this);


    }

    /**
     * Back and the camera icon act at once; the discount and coupon entries open screens answered
     * in onActivityResult under codes 100 and 300; cash, card and scan start a payment; the unbind
     * entry sends a request answered in QXBDCallBack.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.paybill_backiv:
                // Stores the refresh flag through SpUtil before the screen closes.
                new SpUtil(PayBillActivity.this).setRefrash(true);
                finish();
                break;
            case R.id.paybill_camera_iv:
                Intent intent_camera_iv = new Intent(PayBillActivity.this, CaptureActivity.class);
                intent_camera_iv.putExtra("tableId", tableId);
                intent_camera_iv.putExtra("link", 0);
                // Started without a request code, so a scan from this icon never reaches
                // onActivityResult; the payment scan uses request 150 instead.
                startActivity(intent_camera_iv);
                break;
            case R.id.paybill_changeperftv:
                // Passes the current dish total, service fee, bill discount and payable amount as
                // shown; the result under code 100 carries NeedPayFee, type and DiscountValue.
                Intent intentchange = new Intent(PayBillActivity.this, paybill_setdiscount_Activity.class);
                intentchange.putExtra("cpjg", paybill_summoneytv.getText().toString());
                intentchange.putExtra("serverfee", paybill_server.getText().toString());
                intentchange.putExtra("cpyh", paybill_billperfer.getText().toString());
                intentchange.putExtra("yfjg", mAllFee);
                intentchange.putExtra("TableId", tableId);
                startActivityForResult(intentchange, 100);
                break;
            case R.id.paybill_cashtv:
                // Cash checkout needs loaded bill info and a payable amount of at least zero;
                // otherwise a toast is shown and nothing is sent.
                if (null != bill) {
                    if (Double.valueOf(paybill_yingfmoney.getText().toString()) >= 0) {
                        // The CheckOut request is built by string concatenation; discount fields
                        // are added only when a discount type above zero and a value came back
                        // from the discount screen.
                        StringBuilder sb = new StringBuilder("{'CMD':'CheckOut','CONTENT':{'DeviceCode':'" + MyApplication.macId + "' ,'TableId':" + tableId);
                        if (type > 0 && !TextUtils.isEmpty(DiscountValue)) {
                            sb.append(", 'DiscountType':" + String.valueOf(type));
                            sb.append(", 'DiscountValue':" + DiscountValue);

                        }
                        // Without a coupon, the cash line is the whole payable amount; with one,
                        // the coupon is taken off first, e.g. payable 58.5 and coupon 10 give
                        // 48.5. new BigDecimal(double) keeps the exact binary value, and
                        // setScale(2, HALF_UP) rounds it to cents before doubleValue turns it
                        // back.
                        if (TextUtils.isEmpty(money)) {
                            sb.append(", 'PayDetails':[{'PayMethod':'CASHMB', 'Amount':" + String.valueOf(new BigDecimal(Double.valueOf(paybill_yingfmoney.getText().toString())).setScale(2,
                                    BigDecimal.ROUND_HALF_UP).doubleValue()) + ", 'Note':" + JSONObject.quote(bill.getBillNote()) + "}");
                        } else {
                            // JSONObject.quote escapes the bill note and wraps it in double
                            // quotes, so quotes or backslashes in the note do not break the
                            // request.
                            sb.append(", 'PayDetails':[{'PayMethod':'CASHMB', 'Amount':" + String.valueOf(new BigDecimal(Double.valueOf(paybill_yingfmoney.getText().toString()) - Double.valueOf(money)).setScale(2,
                                    BigDecimal.ROUND_HALF_UP).doubleValue()) + ", 'Note':" + JSONObject.quote(bill.getBillNote()) + "}");
                        }
                        // The coupon line is added only when both its code and amount are set; its
                        // amount is sent as quoted text while the other amounts go as numbers.
                        if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(money)) {
                            sb.append(",{'PayMethod':'WEIXINCOUPONMB', 'Amount':'" + money + "', 'Note':'" + number + "'}");
                        }
                        sb.append("]}}");
                        Log.i("TAG:TAG:SBss", sb.toString());

                        // The reply is handled by CheckOutCallBack, which shows the result and
                        // closes the screen on success.
                        MyApplication.CallServer(sb.toString(), payBillHandler);
                    } else {

                        Toast.makeText(this, getResources().getString(R.string.paybill_paymoneysumerror), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(this, getResources().getString(R.string.paybill_currentdeskischangepleaseusepc), Toast.LENGTH_SHORT).show();
                }
                break;
            // Member card checkout needs loaded bill info, a bound WeiXin user and membersmoney
            // from WXHYCallBack.
            case R.id.paybill_hyktv:
                if (null != bill) {
                    if (!TextUtils.isEmpty(bill.getBdWeiXinUser())) {
                        // notenough ends up true only when the card balance, plus the coupon
                        // amount if one is set, covers the payable amount. Example: balance 30,
                        // coupon 10, payable 38 gives 40 >= 38, so it is true and the card line is
                        // 38 - 10 = 28.
                        Boolean notenough = false;
                        //计算会员卡余额是否够支付
                        if (TextUtils.isEmpty(money)) {
                            if (!(Double.valueOf(membersmoney) >= Double.valueOf(paybill_yingfmoney.getText().toString()))) {
                                notenough = false;

                            } else {
                                notenough = true;
                            }
                        } else {
                            if (!((Double.valueOf(membersmoney) + Double.valueOf(money)) >= Double.valueOf(paybill_yingfmoney.getText().toString()))) {
                                notenough = false;
                            } else {
                                notenough = true;
                            }
                        }
                        // A negative payable amount is also rejected; both failures show the same
                        // balance toast.
                        if (notenough && Double.valueOf(paybill_yingfmoney.getText().toString()) >= 0) {

                            // Same request shape and amount rules as the cash branch, with
                            // MEMBERCARDMB as pay method.
                            StringBuilder sb = new StringBuilder("{'CMD':'CheckOut','CONTENT':{'DeviceCode':'" + MyApplication.macId + "' ,'TableId':" + tableId);
                            if (type > 0 && !TextUtils.isEmpty(DiscountValue)) {
                                sb.append(", 'DiscountType':" + String.valueOf(type));
                                sb.append(", 'DiscountValue':" + DiscountValue);

                            }
                            if (TextUtils.isEmpty(money)) {
                                sb.append(", 'PayDetails':[{'PayMethod':'MEMBERCARDMB', 'Amount':" + String.valueOf(new BigDecimal(Double.valueOf(paybill_yingfmoney.getText().toString())).setScale(2,
                                        BigDecimal.ROUND_HALF_UP).doubleValue()) + ", 'Note':" + JSONObject.quote(bill.getBillNote()) + "}");
                            } else {
                                sb.append(", 'PayDetails':[{'PayMethod':'MEMBERCARDMB', 'Amount':" + String.valueOf(new BigDecimal(Double.valueOf(paybill_yingfmoney.getText().toString()) - Double.valueOf(money)).setScale(2,
                                        BigDecimal.ROUND_HALF_UP).doubleValue()) + ", 'Note':" + JSONObject.quote(bill.getBillNote()) + "}");
                            }
                            if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(money)) {
                                sb.append(",{'PayMethod':'WEIXINCOUPONMB', 'Amount':'" + money + "', 'Note':'" + number + "'}");
                            }
                            sb.append("]}}");
                            Log.i("TAG:TAG:SB", sb.toString());
                            MyApplication.CallServer(sb.toString(), payBillHandler);
                        } else {
                            Toast.makeText(this, getResources().getString(R.string.paybill_hykyebzhzfjeyw), Toast.LENGTH_SHORT).show();

                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.paybill_weibdmembercard), Toast.LENGTH_SHORT).show();
                    }
                } else {

                    Toast.makeText(this, getResources().getString(R.string.paybill_currentdeskischangepleaseusepc), Toast.LENGTH_SHORT).show();
                }


                break;
            // Scan payment first asks the server with ISCANSWEEPPAYMENT; only a SUCCESS reply in
            // SelectPermCallBack opens the scanner, so no code is read before that answer.
            case R.id.paybill_smtv:
                if (null != bill) {
                    // A negative payable amount is rejected before the server is asked.
                    if (Double.valueOf(paybill_yingfmoney.getText().toString()) >= 0) {
                        String smokmsg = "{'CMD':'ISCANSWEEPPAYMENT','CONTENT':{'DeviceCode':'" + MyApplication.macId + "'}}";
                        Log.i("TAG:TAG:SB", smokmsg);
                        MyApplication.CallServer(smokmsg, payBillHandler);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.paybill_zfjineiserror), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(this, getResources().getString(R.string.paybill_currentdeskischangepleaseusepc), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.paybill_qxbdwx_tv:
                if (null != bill) {
                    // BillId is sent quoted; on success QXBDCallBack clears the local binding and
                    // the coupon choice.
                    MyApplication.CallServer("{'CMD':'QXBDHY','CONTENT':{'BillId':'" + bill.getBillId() + "'}}", payBillHandler);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.paybill_currentdeskischangepleaseusepc), Toast.LENGTH_SHORT).show();
                }
                break;

            // Opens coupon selection with the payable amount; its result comes back under code
            // 300.
            case R.id.paybill_members_userfuiyhqbtn:
                Intent intentyhq = new Intent(PayBillActivity.this, PaybillYHQSelectActivity.class);
                intentyhq.putExtra("tableId", tableId);
                intentyhq.putExtra("yfjg", mAllFee);
                TTag = true;
                startActivityForResult(intentyhq, 300);
                break;

        }

    }


    /**
     * Results are used only when resultCode is RESULT_OK, so a cancelled screen leaves discount
     * and coupon state as it was. This runs before onResume, so values set here are in place when
     * onResume sends its requests.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AlertDialog.Builder bdokbuilder = new AlertDialog.Builder(this);
        View bdokview = LayoutInflater.from(this).inflate(R.layout.item_menu_cuicaiok, null);


        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    // Set before onResume runs, so the member card reply that follows skips its
                    // bill info request; onPause clears it again.
                    ttag = true;
                    NeedPayFee = data.getStringExtra("NeedPayFee");
                    // An amount already paid online is taken off the discounted fee, e.g.
                    // NeedPayFee 90 and OnlinePaid 20 show 70.0; this double subtraction is not
                    // rounded.
                    if (Double.valueOf(OnlinePaid) <= 0) {
                        paybill_yingfmoney.setText(NeedPayFee);
                        paybill_shishoumoneytv.setText(getResources().getString(R.string.paybill_shoudlecollectmoneytv) + NeedPayFee);
                    } else {
                        String inte = String.valueOf(Double.valueOf(NeedPayFee) - Double.valueOf(OnlinePaid));
                        paybill_yingfmoney.setText(inte);
                        paybill_shishoumoneytv.setText(getResources().getString(R.string.paybill_shoudlecollectmoneytv) + inte);
                    }
                    //折扣类型
                    type = data.getIntExtra("type", 0);
                    //折扣金额
                    DiscountValue = data.getStringExtra("DiscountValue");
                    break;
                // Scanner result: the scanned code is escaped by JSONObject.quote and sent with
                // SWEEPPAYMENT. The amount is payable minus the coupon, or minus 0 without one,
                // rounded half up to cents, e.g. 48.456 becomes 48.46. The reply goes to
                // SMCallBack.
                case 150:

                    Bundle bunder = data.getExtras();
                    String scanResult = bunder.getString("result");
                    String smspmsg = "{'CMD':'SWEEPPAYMENT', 'CONTENT':{'DeviceCode':'" + MyApplication.macId + "', 'Code':" + JSONObject.quote(scanResult) + ", 'Amount':" +
                            String.valueOf(new BigDecimal(Double.valueOf(paybill_yingfmoney.getText().toString()) - (TextUtils.isEmpty(money) ? 0 : Double.valueOf(money))).setScale(2,
                                    BigDecimal.ROUND_HALF_UP).doubleValue()) + ",'BillNo':'" + bill.getBillNo() + "', 'Title':'"
                            + getResources().getString(R.string.paybill_CTSQ_ScanPayForOrder) + bill.getBillId() + "'}}";
                    Log.i("TAG:TAG", smspmsg);
                    MyApplication.CallServer(smspmsg, payBillHandler);
                    break;
                case 300:
                    Bundle bunderyhq = data.getExtras();
                    if (bunderyhq != null) {
                        // Bundle.getInt gives 0 when result is absent, which counts as a chosen
                        // coupon.
                        mPositon = bunderyhq.getInt("result");
                        money = bunderyhq.getString("money");
                        number = bunderyhq.getString("number");
                        // A chosen coupon shows the counter as 1 of mSum; money and number are
                        // replaced either way.
                        if (mPositon != -1) {
                            paybill_members_userfuiyhq.setText("1" + "/" + String.valueOf(mSum));
                        }

                    }

                    break;
            }


        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TTag = false;
    }

    /**
     * Clearing ttag here means a discount result only stops the first member card reply from
     * sending a bill info request.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ttag = false;
    }

    /**
     * Routes each server reply by msg.what to its callback; msg.obj holds the reply text, which
     * each callback parses as JSON.
     */
    public class PayBillHandler extends Handler {
        public PayBillHandler() {
            super();
        }

        public PayBillHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // On a connection failure msg.obj is passed as text to the shared error display.
                case URIL.ConnectServerFailed: // 连接错误
                    MyApplication.ShowConnectionError(PayBillActivity.this, msg.obj.toString());
                    break;

                case URIL.GetBillInfo:
                    GetInfoCallBack(msg.obj);
                    break;
                case URIL.CheckOut:  // 结账完成
                    CheckOutCallBack(msg.obj);
                    break;
                case URIL.QXBDHY: // 取消会员卡绑定
                    QXBDCallBack(msg.obj);
                    break;
                case URIL.WXHY://微信会员卡信息
                    WXHYCallBack(msg.obj);
                    break;
                case URIL.ISCANSWEEPPAYMENT: //请求使用权限ISCANSWEEPPAYMENT
                    Log.i("TAG:TAG:SBss", "--");
                    SelectPermCallBack(msg.obj);
                    break;


                case URIL.SWEEPPAYMENT://选择扫码支付方式返回
                    SMCallBack(msg.obj);
                    break;
            }
        }
    }

    /**
     * 选择扫码支付方式返回
     *
     * @param o
     */
    public void SMCallBack(Object o) {
        // Reply to the scanned payment: on SUCCESS, content names the pay method and the bill is
        // checked out with it, using the same amount, discount and coupon rules as cash; otherwise
        // content is shown in an error dialog that TimeCount closes after two seconds.
        try {
            JSONObject js = new JSONObject(o.toString());
            Log.i("tag", "==" + js.toString());
            AlertDialog.Builder bdokbuilder = new AlertDialog.Builder(this);
            View bdokview = LayoutInflater.from(this).inflate(R.layout.item_menu_cuicaiok, null);

            // A missing state or content key throws JSONException, which is caught below and only
            // printed.
            if (js.getString("state").equals("SUCCESS")) {
                //获取使用哪种支付方式
                String content = js.getString("content");
                //结账
                StringBuilder sb = new StringBuilder();
                sb.append("{'CMD':'CheckOut','CONTENT':{'DeviceCode':'" + MyApplication.macId + "' ,'TableId':" + tableId);
                if (type > 0 && !TextUtils.isEmpty(DiscountValue)) {
                    sb.append(", 'DiscountType':" + String.valueOf(type));
                    sb.append(", 'DiscountValue':" + DiscountValue);

                }
                if (TextUtils.isEmpty(money)) {
                    // The pay method from the reply is inserted as-is between single quotes.
                    sb.append(", 'PayDetails':[{'PayMethod':'" + content + "', 'Amount':" + String.valueOf(new BigDecimal(Double.valueOf(paybill_yingfmoney.getText().toString())).setScale(2,
                            BigDecimal.ROUND_HALF_UP).doubleValue()) + ", 'Note':" + JSONObject.quote(bill.getBillNote()) + "}");

                } else {
                    sb.append(", 'PayDetails':[{'PayMethod':'" + content + "', 'Amount':" + String.valueOf(new BigDecimal(Double.valueOf(paybill_yingfmoney.getText().toString()) - Double.valueOf(money)).setScale(2,
                            BigDecimal.ROUND_HALF_UP).doubleValue()) + ", 'Note':" + JSONObject.quote(bill.getBillNote()) + "}");

                }
                if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(money)) {
                    sb.append(",{'PayMethod':'WEIXINCOUPONMB', 'Amount':'" + money + "', 'Note':'" + number + "'}");
                }
                sb.append("]}}");
                Log.i("tag:TAG:TT", "==" + sb.toString());
                MyApplication.CallServer(sb.toString(), payBillHandler);

            } else {
                String smerror = js.getString("content");
                ImageView ivsmerror = (ImageView) bdokview.findViewById(R.id.item_menu_dialog_iv);
                TextView tvsmerror = (TextView) bdokview.findViewById(R.id.item_menu_dialog_tv);
                ivsmerror.setBackgroundResource(R.drawable.emicrodialogerror);
                tvsmerror.setText(smerror + "！");
                bdokbuilder.setView(bdokview);
                selectpermdialog = bdokbuilder.create();
                selectpermdialog.show();
                // 2000 ms with 1000 ms ticks; onTick does nothing, so only the end of the
                // countdown matters.
                new TimeCount(2000, 1000).start();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 微信会员卡信息返回
     *
     * @param o
     */
    public void WXHYCallBack(Object o) {
        // Fills the member panel from content; membersmoney keeps TotalBalance as text for the
        // balance check in onClick.
        try {
            JSONObject js = new JSONObject(o.toString());
            Log.i("TAG", js.toString());
            if (js.getString("state").equals("SUCCESS")) {
                JSONObject con = js.getJSONObject("content");
                Log.i("TAG:TAG", "bd=" + con.toString());
                paybill_wxmemberscard_number.setText(con.getString("WeixinCardNo"));
                paybill_wxmembersjf_grade.setText(getResources().getString(R.string.paybill_jifentv) + con.getString("TotalCredit"));
                paybill_wxmembers_discount.setText(getResources().getString(R.string.paybill_discounttv) + con.getString("OnlineDiscount"));
                membersmoney = con.getString("TotalBalance");
                paybill_wxmembers_yemoney.setText(con.getString("TotalBalance"));
                String quan = con.getString("Quan"); //会员卡券信息;
                // getString gives the text null for a JSON null, so that case skips the count and
                // leaves mSum and the counter unchanged.
                if (!quan.equals("null")) {
                    // Quan holds a JSON array as text and its length is the coupon count, e.g.
                    // three entries show 0/3, or 1/3 once a coupon is chosen.
                    mSum = new JSONArray(quan).length();
                    if (mPositon != -1) {
                        paybill_members_userfuiyhq.setText("1" + "/" + String.valueOf(mSum));
                    } else {
                        paybill_members_userfuiyhq.setText("0" + "/" + String.valueOf(mSum));
                    }

                }
                // Sends a new bill info request unless a discount result has just set ttag.
                if (!ttag) {
                    getInfo();
                }
                // INVISIBLE hides the coupon button but keeps its space in the layout.
                if (mSum > 0) {
                    paybill_members_userfuiyhqbtn.setVisibility(View.VISIBLE);
                } else {
                    paybill_members_userfuiyhqbtn.setVisibility(View.INVISIBLE);
                }


            } else {
                Toast.makeText(this, getResources().getString(R.string.paybill_getyhqerror), Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    /**
     * 取消绑定会员卡微信
     *
     * @param o
     */
    public void QXBDCallBack(Object o) {
        // Reply to unbinding: on SUCCESS the local bill row loses its bound user, the coupon
        // choice is cleared, bill info is requested again and the normal panel is shown. Both
        // outcomes show a dialog that closes after two seconds.
        try {
            JSONObject js = new JSONObject(o.toString());
            Log.i("TAG:TAG", "==" + js.toString());
            AlertDialog.Builder bdokbuilder = new AlertDialog.Builder(this);
            View bdokview = LayoutInflater.from(this).inflate(R.layout.item_menu_cuicaiok, null);
            if (js.getString("state").equals("SUCCESS")) {
                ttag = false;
                TextView qxbdwxnumber = (TextView) bdokview.findViewById(R.id.item_menu_dialog_tv);
                qxbdwxnumber.setText(getResources().getString(R.string.paybill_canclewechatisok));
                bdokbuilder.setView(bdokview);
                FinalDb fdb = ModelBase.db;
                // Reads the local row again instead of using the bill field, then writes the
                // emptied user back with update.
                MHTBill bill = fdb.findAllByWhere(MHTBill.class, " tableId=" + sqlQuote(tableId) + " ").get(0);
                bill.setBdWeiXinUser("");
                ModelBase.db.update(bill);
                // With money and number empty, later CheckOut requests send no coupon line and the
                // full payable amount on the main line.
                money = "";
                number = "";
                getInfo();
                paybill_isbd_linearlayout1.setVisibility(View.VISIBLE);
                paybill_isbd_linearlayout2.setVisibility(View.GONE);
            } else {
                String content = js.getString("content");
                ImageView ivqxerror = (ImageView) bdokview.findViewById(R.id.item_menu_dialog_iv);
                TextView tvqxerror = (TextView) bdokview.findViewById(R.id.item_menu_dialog_tv);
                ivqxerror.setBackgroundResource(R.drawable.emicrodialogerror);
                tvqxerror.setText(getResources().getString(R.string.paybill_canclewechatiserror));

            }
            bdokbuilder.setView(bdokview);
            qxbdwxdialog = bdokbuilder.create();
            qxbdwxdialog.show();
            new TimeCount(2000, 1000).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取账单信息返回方法
     *
     * @param o
     */
    public void GetInfoCallBack(Object o) {
        // Only a SUCCESS reply whose cmd is GetBillInfo is used; any other reply shows its content
        // as a toast.
        try {
            JSONObject js = new JSONObject(o.toString());
            Log.i("tag:TAG:TT", "==" + js.toString());
            if ((js.getString("state").equals("SUCCESS"))
                    && js.getString("cmd").equals("GetBillInfo")) {
                JSONObject con = js.getJSONObject("content");

                if (null != con) {
                    //已下单菜品总数
                    FinalDb fdb = ModelBase.db;
                    String billId = con.getString("BillId");
                    // Counts dishes from this bill's local rows with isBilled=1; each row with
                    // quantity above zero adds quantity minus returned minus given, and a null or
                    // zero count is treated as none. Example: quantity 5, returned 1, given 2 adds
                    // 2.
                    List<MhtBillProduct> mcs = fdb.findAllByWhere(MhtBillProduct.class, " billId =" + sqlQuote(billId) + " and isBilled=1 ");
                    Double DishCount = 0d;
                    for (MhtBillProduct p : mcs) {
                        if (p.getQuantity() > 0) {
                            //退菜
                            if (p.getReturnCount() != null && p.getReturnCount() > 0) {
                                if (p.getGiveCount() != null && p.getGiveCount() > 0) {
                                    DishCount += p.getQuantity() - p.getReturnCount() - p.getGiveCount();
                                } else {
                                    DishCount += p.getQuantity() - p.getReturnCount();
                                }

                            } else {

                                if (p.getGiveCount() != null && p.getGiveCount() > 0) {
                                    DishCount += p.getQuantity() - p.getGiveCount();
                                } else {
                                    DishCount += p.getQuantity();
                                }
                            }
                        }
                    }

                    // Sets the bill field, which the payment buttons need; it stays null if no
                    // local row has this BillId, and then the bill.getBdWeiXinUser call below
                    // throws.
                    bill = ModelBase.db.findById(con.getString("BillId"), MHTBill.class);
                    // Shown as a double, e.g. 7.0.
                    paybill_sumtv.setText(String.valueOf(DishCount));
                    // Kept as text so a later discount result can subtract it.
                    OnlinePaid = con.getString("OnlinePaid");
                    paybill_summoneytv.setText(con.getString("NeedPayFee")); // 菜品总金额
                    paybill_server.setText(con.getString("ServiceFee")); // 服务费
                    paybill_billperfer.setText(con.getString("BillDiscountFee")); // 账单优惠
                    if (Double.valueOf(con.getString("ProductDiscountFee")) > 0) {
                        paybill_membersperfer.setText(con.getString("ProductDiscountFee")); // 会员折扣
                    } else {
                        paybill_membersperfer.setText("0.00"); // 会员折扣
                    }

                    paybill_throwzero.setText(con.getString("RoundedFee")); // 抹零
                    paybill_yifmoney.setText(OnlinePaid); // 已付金额


                    // Payable total is NeedPayFee + RoundedFee - OnlinePaid + TaxFee - PaidFee,
                    // then rounded half up to cents. Example: 120 + 0.4 - 20 + 5 - 0 = 105.4.
                    mAllFee = String.valueOf(Double.valueOf(con.getString("NeedPayFee"))
                            + Double.valueOf(con.getString("RoundedFee"))
                            - Double.valueOf(con.getString("OnlinePaid"))
                            + Double.valueOf(con.getString("TaxFee"))
                            - Double.valueOf(con.getString("PaidFee")));
                    mAllFee = String.valueOf(new BigDecimal(Double.valueOf(mAllFee)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                    // With a discount in place, the discounted value already in the payable text
                    // is kept and the collected line shows NeedPayFee, less the coupon if both its
                    // code and amount are set; without one, the payable text is reset to mAllFee.
                    if (type > 0 && !TextUtils.isEmpty(DiscountValue)) {
                        if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(money)) {
                            paybill_shishoumoneytv.setText(getResources().getString(R.string.paybill_shoudlecollectmoneytv) + String.valueOf(Double.valueOf(NeedPayFee) - Double.valueOf(money)));
                        } else {
                            paybill_shishoumoneytv.setText(getResources().getString(R.string.paybill_shoudlecollectmoneytv) + NeedPayFee);
                        }

                    } else {
                        paybill_yingfmoney.setText(mAllFee); // 应付金额
                        if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(money)) {
                            paybill_shishoumoneytv.setText(getResources().getString(R.string.paybill_shoudlecollectmoneytv) + (Double.valueOf(mAllFee) - Double.valueOf(money)));
                        } else {
                            paybill_shishoumoneytv.setText(getResources().getString(R.string.paybill_shoudlecollectmoneytv) + mAllFee); // 实收金额
                        }
                    }

                    // The panels follow the bound user, and the coupon amount shows 0 when no
                    // coupon is chosen.
                    if (!TextUtils.isEmpty(bill.getBdWeiXinUser())) {
                        paybill_isbd_linearlayout1.setVisibility(View.GONE);
                        paybill_isbd_linearlayout2.setVisibility(View.VISIBLE);
                        //更新优惠券抵用金额
                        if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(money)) {

                            paybill_yhjuse.setText(money);
                        } else {

                            paybill_yhjuse.setText("0");
                        }

                    } else {
                        paybill_isbd_linearlayout1.setVisibility(View.VISIBLE);
                        paybill_isbd_linearlayout2.setVisibility(View.GONE);
                    }

                }

            } else {
                Toast.makeText(PayBillActivity.this, js.getString("content"), Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 结账返回方法
     *
     * @param obj
     */
    public void CheckOutCallBack(Object obj) {
        // Shows a success or failure dialog for the checkout; TimeCount dismisses it after two
        // seconds, and on success it also finishes the activity because jiezdialog is now set.
        try {
            JSONObject js = new JSONObject(obj.toString());
            Log.i("TAG:TAG:SBss", js.toString());
            AlertDialog.Builder bdokbuilder = new AlertDialog.Builder(this);
            View bdokview = LayoutInflater.from(this).inflate(R.layout.item_menu_cuicaiok, null);
            TimeCount timecount;
            if (js.getString("state").equals("SUCCESS")) {
                String str = js.getString("content");
                TextView onlinemenuname = (TextView) bdokview.findViewById(R.id.item_menu_dialog_tv);
                onlinemenuname.setText(getResources().getString(R.string.paybill_paybillisok));
                bdokbuilder.setView(bdokview);
                jiezdialog = bdokbuilder.create();
                jiezdialog.show();
                timecount = new TimeCount(2000, 1000);
                timecount.start();
            } else {
                ImageView ivqxerror = (ImageView) bdokview.findViewById(R.id.item_menu_dialog_iv);
                TextView tvqxerror = (TextView) bdokview.findViewById(R.id.item_menu_dialog_tv);
                ivqxerror.setBackgroundResource(R.drawable.emicrodialogerror);
                tvqxerror.setText(getResources().getString(R.string.paybill_paybilliserror));
                bdokbuilder.setView(bdokview);
                jiezerrdialog = bdokbuilder.create();
                jiezerrdialog.show();
                timecount = new TimeCount(2000, 1000);
                timecount.start();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 请求使用权限返回
     *
     * @param obj
     */
    public void SelectPermCallBack(Object obj) {
        // On SUCCESS opens the scanner with link 1 as request 150, and onActivityResult turns its
        // result into the SWEEPPAYMENT request; otherwise content is shown in an error dialog.
        try {
            JSONObject js = new JSONObject(obj.toString());
            Log.i("TAG:TAG:SBss", js.toString());
            if (js.getString("state").equals("SUCCESS")) {
                Intent intent_camera_iv = new Intent(PayBillActivity.this, CaptureActivity.class);
                intent_camera_iv.putExtra("link", 1);

                startActivityForResult(intent_camera_iv, 150);
            } else {
                String con = js.getString("content");
                AlertDialog.Builder bdokbuilder = new AlertDialog.Builder(this);
                View bdokview = LayoutInflater.from(this).inflate(R.layout.item_menu_cuicaiok, null);
                ImageView ivsmerror = (ImageView) bdokview.findViewById(R.id.item_menu_dialog_iv);
                TextView tvsmerror = (TextView) bdokview.findViewById(R.id.item_menu_dialog_tv);
                ivsmerror.setBackgroundResource(R.drawable.emicrodialogerror);
                tvsmerror.setText(con + "！");
                bdokbuilder.setView(bdokview);
                selectpermdialog = bdokbuilder.create();
                selectpermdialog.show();
                new TimeCount(2000, 1000).start();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * 定时关闭提示框
     */
    public class TimeCount extends CountDownTimer {
        /**
         * millisInFuture is the delay before onFinish; every caller here passes 2000 ms with a
         * 1000 ms interval.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Dismisses every dialog field that is set, not only the one that started this timer; a
         * set jiezdialog or smokdialog also finishes the activity.
         */
        @Override
        public void onFinish() {
            if (bdokdialog != null) {
                bdokdialog.dismiss();
            }
            if (jiezdialog != null) {
                jiezdialog.dismiss();
                finish();
            }
            if (jiezerrdialog != null) {
                jiezerrdialog.dismiss();
            }
            if (selectpermdialog != null) {
                selectpermdialog.dismiss();

            }
            if (smokdialog != null) {
                smokdialog.dismiss();
                finish();

            }
            if (qxbdwxdialog != null) {
                qxbdwxdialog.dismiss();
            }
        }

        /**
         * Ticks need no action; only onFinish closes the dialogs.
         */
        @Override
        public void onTick(long millisUntilFinished) {

        }
    }


}
