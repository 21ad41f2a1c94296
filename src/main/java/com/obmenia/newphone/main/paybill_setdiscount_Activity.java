/*
 * Lets the user adjust a bill's payable amount before paying, either by entering the final amount
 * or by entering a discount to subtract, and returns the server's result to the calling screen.
 * The amounts arrive as intent extras and are shown in the fields. A text watcher recomputes the
 * displayed total on each edit and clears input that breaks the limits of the chosen mode.
 * Submitting sends a GetBillInfo command through MyApplication.CallServer. The reply comes back on
 * PayBillSetDiscountHandler, which calls GetInfoCallBack, and on success that method hands
 * NeedPayFee, the mode and the entered value back via setResult.
 */
package com.obmenia.newphone.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.newphone.R;
import com.obmenia.newphone.base.URIL;
import com.obmenia.newphone.start.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

public class paybill_setdiscount_Activity extends Activity implements View.OnClickListener{

    private RadioGroup paybill_setdiscount_radiogroup = null;
    private RadioButton paybill_setdiscount_radiobutton1 = null;
    private RadioButton paybill_setdiscount_radiobutton2 = null;
    private TextView paybill_setdiscount_sumet = null;
    private TextView afterdiscount_monrytv = null;
    private TextView paybill_setdiscount_cpjg = null;
    private TextView paybill_setdiscount_fwf = null;
    private TextView paybill_setdiscount_cpyh = null;
    private TextView paybill_setdiscount_hjjg = null;
    private ImageView paybill_setdiscount_backiv = null;
    private Button paybill_setdiscount_sunmitbtn = null;
    /**
     * Passed to MyApplication.CallServer with each submit so the server reply is delivered to this
     * activity's handleMessage.
     */
    PayBillSetDiscountHandler payBillSetDiscountHandler=new PayBillSetDiscountHandler();
    /**
     * Filled from intent extras in onCreate. cpjg, serverfee and cpyh are only displayed, while
     * yfjg is also the base amount every recomputation in afterTextChanged starts from.
     */
    private String cpjg="",serverfee="",cpyh="",yfjg="",TableId="";
    /**
     * Sent as DiscountType and returned in the result. The value 2 goes with radiobutton1, which
     * initView checks first, and the value 3 goes with the other button.
     */
    int type=2 ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paybill_setdiscount);
        ((MyApplication) getApplication()).addActivity(this);
        Intent intent = getIntent();
        if(intent!=null){
            cpjg=intent.getStringExtra("cpjg");
            serverfee=intent.getStringExtra("serverfee");
            cpyh=intent.getStringExtra("cpyh");
            yfjg=intent.getStringExtra("yfjg");
            TableId=intent.getStringExtra("TableId");
        }else {
            // finish() only schedules closing, so initView and setListener below still run.
            finish();
            Toast.makeText(this, getResources().getString(R.string.paybill_dataerror),Toast.LENGTH_SHORT).show();
        }

        initView();
        setListener();
    }

    private void initView() {
        paybill_setdiscount_radiogroup = (RadioGroup)findViewById(R.id.paybill_setdiscount_radiogroup);
        paybill_setdiscount_radiobutton1 = (RadioButton)findViewById(R.id.paybill_setdiscount_radiobutton1);
        paybill_setdiscount_radiobutton2 = (RadioButton)findViewById(R.id.paybill_setdiscount_radiobutton2);
        paybill_setdiscount_sumet = (TextView)findViewById(R.id.paybill_setdiscount_sumet);
        paybill_setdiscount_cpjg = (TextView)findViewById(R.id.paybill_setdiscount_cpjg);
        paybill_setdiscount_fwf = (TextView)findViewById(R.id.paybill_setdiscount_fwf);
        paybill_setdiscount_cpyh = (TextView)findViewById(R.id.paybill_setdiscount_cpyh);
        paybill_setdiscount_hjjg = (TextView)findViewById(R.id.paybill_setdiscount_hjjg);
        afterdiscount_monrytv = (TextView)findViewById(R.id.afterdiscount_monrytv);
        paybill_setdiscount_sunmitbtn = (Button)findViewById(R.id.paybill_setdiscount_sunmitbtn);
        paybill_setdiscount_backiv = (ImageView)findViewById(R.id.paybill_setdiscount_backiv);

        // The button is checked before setListener attaches the change listener, so this initial
        // selection does not trigger onCheckedChanged.
        paybill_setdiscount_radiogroup.check(R.id.paybill_setdiscount_radiobutton1);
        paybill_setdiscount_cpjg.setText(cpjg);
        paybill_setdiscount_fwf.setText(serverfee);
        paybill_setdiscount_cpyh.setText(cpyh);
        paybill_setdiscount_hjjg.setText(yfjg);
        // The resulting total starts at the payable amount, the same value afterTextChanged shows
        // for an empty field.
        afterdiscount_monrytv.setText(yfjg);
    }

    private void setListener() {
        paybill_setdiscount_backiv.setOnClickListener(this);
        paybill_setdiscount_sunmitbtn.setOnClickListener(this);
        paybill_setdiscount_radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId==R.id.paybill_setdiscount_radiobutton1){
                    // Clearing the text re-enters afterTextChanged with empty text, which shows
                    // the payable amount again.
                    paybill_setdiscount_sumet.setText("");
                    paybill_setdiscount_sumet.setHint(getResources().getString(R.string.paybill_inputassignmoney));
                    type=2;
                }else {
                    paybill_setdiscount_sumet.setText("");
                    paybill_setdiscount_sumet.setHint(getResources().getString(R.string.paybill_inputyhmoney));
                    type=3;
                }
            }
        });
        paybill_setdiscount_sumet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text shows the payable amount; text that is not yet a number, such as a
                // lone "." or "-", waits for more. This also ends the re-entry caused by the
                // setText("") calls below.
                if(TextUtils.isEmpty(s)){
                    afterdiscount_monrytv.setText(yfjg);
                }else if(isNumber(s.toString())){
                    // The mode is read from the button itself rather than from type, but the radio
                    // listener keeps both in step.
                    if(paybill_setdiscount_radiobutton1.isChecked()){
                        //如果指定方式的金额大于应付金额则清空数字&接口提示
                        if(Double.valueOf(yfjg)>=Double.valueOf(paybill_setdiscount_sumet.getText().toString()) ){
                            afterdiscount_monrytv.setText(paybill_setdiscount_sumet.getText().toString());
                        }else {
                            // Clearing re-enters afterTextChanged with empty text, which restores
                            // yfjg in the total before the toast appears.
                            paybill_setdiscount_sumet.setText("");
                            Toast.makeText(paybill_setdiscount_Activity.this,getResources().getString(R.string.paybill_assignmoneysumiserror),Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        // The discount must leave a strictly positive balance. With yfjg "100",
                        // entering "30" shows "70.0" because a double is printed, and entering
                        // "100" clears the field. The difference is taken in decimal, so "10.2"
                        // less "0.1" shows "10.1".
                        if((Double.valueOf(yfjg)-Double.valueOf(paybill_setdiscount_sumet.getText().toString()))>0){
                            afterdiscount_monrytv.setText(String.valueOf(new BigDecimal(yfjg).subtract(new BigDecimal(paybill_setdiscount_sumet.getText().toString())).doubleValue()));
                        }else {
                            paybill_setdiscount_sumet.setText("");
                            Toast.makeText(paybill_setdiscount_Activity.this,getResources().getString(R.string.paybill_yhjzsbnwf),Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.paybill_setdiscount_backiv:
                finish();
                break;
            case R.id.paybill_setdiscount_sunmitbtn:
                // An empty field is refused with its own message, before any number check.
                if(!TextUtils.isEmpty(paybill_setdiscount_sumet.getText().toString())){
                    String discountValue = paybill_setdiscount_sumet.getText().toString();
                    // Both values are inserted into the command unquoted, so each must parse as a
                    // BigDecimal first or the command is not sent.
                    if (isNumber(TableId) && isNumber(discountValue)) {
                        // The command uses single-quoted JSON. The reply arrives at
                        // payBillSetDiscountHandler as URIL.GetBillInfo.
                        String cmdstr="{'CMD':'GetBillInfo','CONTENT':{'DeviceCode':'"+MyApplication.macId+"' ,'TableId':"+TableId.trim()+", 'DiscountType':"+type+", 'DiscountValue':"+discountValue.trim()+"}}";
                        Log.i("TAG:T",cmdstr.toString());
                        // The call returns before the reply, and the result is handled later in
                        // GetInfoCallBack.
                        MyApplication.CallServer(cmdstr,payBillSetDiscountHandler);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.paybill_dataerror), Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(this, getResources().getString(R.string.paybill_inputnumberisnotnone), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    /**
     * Accepts any text that BigDecimal parses after trimming, such as "12", "-3.5" or "1e2". Null,
     * blank and text like "." give false.
     */
    private static boolean isNumber(String value) {
        if (value == null) {
            return false;
        }
        try {
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Runs on the handler's thread for a GetBillInfo reply. A missing key throws JSONException,
     * which is only logged, and the screen stays open.
     */
    public void GetInfoCallBack(Object obj) {
        //更新UI
        try {

            JSONObject jb = new JSONObject(obj.toString());
            Log.i("TAG:T-", jb.toString());
            String state = jb.getString("state");
            // Any state other than "SUCCESS" shows the reply's content string as a toast and keeps
            // the screen open, so the user can retry.
            if (state.equals("SUCCESS")) {
                JSONObject jb1 = jb.getJSONObject("content");
                String NeedPayFee = jb1.getString("NeedPayFee");
                Intent intent = new Intent();
                intent.putExtra("NeedPayFee",NeedPayFee);
                intent.putExtra("type",type);
                // The value returned is the field's current text, not the number the server
                // received.
                intent.putExtra("DiscountValue",paybill_setdiscount_sumet.getText().toString());
                // RESULT_OK with these three extras is what the caller receives before this screen
                // closes.
                setResult(RESULT_OK, intent);
                finish();
            } else {
                String content = jb.getString("content");
                Toast.makeText(this,content.toString() , Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Created during field initialisation with the no-argument constructor, so it uses the Looper
     * of the thread constructing the activity. URIL.GetBillInfo carries the bill reply and
     * URIL.ConnectServerFailed a connection error text. Other codes are ignored.
     */
    public class PayBillSetDiscountHandler extends Handler {

        public PayBillSetDiscountHandler(Looper myLooper) {
            super(myLooper);
        }

        public PayBillSetDiscountHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message's obj is used through toString(), so both handled codes expect a
            // non-null obj.
            switch (msg.what) {
                case URIL.GetBillInfo:
                    //服务器返回账单信息
                    GetInfoCallBack(msg.obj);
                    break;
                case URIL.ConnectServerFailed:
                    //连接错误
                    MyApplication.ShowConnectionError(paybill_setdiscount_Activity.this,msg.obj.toString());
                    break;
            }
        }
    }
}
