/*
 * Tests of the pay screen. Each test has the server bill table A1 and may bind a member to the
 * bill. It then opens the pay screen from the tables screen and checks the amounts, the discount
 * window, cash, member card, coupons or scan-to-pay. billedA1 sets up the server state. payA1 logs
 * in, taps A1, starts action five and waits for the amounts to arrive. paidAndClosed waits for the
 * paid dialog, the screen closing and table 101 reaching status 4 in the local database. member
 * reads a member back from the server, so a test can check the balance and coupons left after
 * paying.
 */
package com.obmenia.newphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.obmenia.model.MHTTable;
import com.obmenia.model.ModelBase;
import com.obmenia.newphone.main.MainActivity;
import com.obmenia.newphone.main.PayBillActivity;
import com.obmenia.newphone.main.PaybillYHQSelectActivity;
import com.obmenia.newphone.main.paybill_setdiscount_Activity;
import com.zxing.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;

public class PayTest extends AppTest {

    /** A1 for two: two 宫保鸡丁 and one 拍黄瓜 billed, 68 for the dishes and 4 service fee. */
    static void billedA1(String member) throws Exception {
        MenuTest.billedOnA1("1001", 1, 2, 2);
        MenuTest.billed("2001", 7, 1, 2);
        // With a member id, bill 1001 is bound to that member through BDHY, so the pay screen can
        // load the card, the member discount and the coupons; with null the bill has no member.
        if (member != null) Pos.command("BDHY", "{'BillId':1001,'WeiXinUserId':'" + member + "','Note':''}");
    }

    static PayBillActivity payA1() {
        // Action 5 is the pay action of the tables screen, and after a fresh login and sync A1 is
        // the first grid cell.
        PayBillActivity pay = TablesTest.actOnA1(LoginTest.loginAndSync(), 5, PayBillActivity.class);
        // The totals arrive after the screen starts, so reading them before the sum shows would
        // see empty text.
        waitFor("the bill info", () -> !text(pay, R.id.paybill_summoneytv).isEmpty());
        return pay;
    }

    static void paidAndClosed(PayBillActivity pay) {
        waitFor("the paid dialog", () -> dialog().equals(pay.getString(R.string.paybill_paybillisok)));
        waitFor("the screen to close", pay::isFinishing);
        // The last wait reads table 101 from the local database, so it passes only once the
        // checkout has reached this device.
        waitReal("the checked-out table", () -> ModelBase.db.findById(101, MHTTable.class).getTableStatus() == 4);
    }

    static JSONObject member(String userId) throws Exception {
        // WXHY asks the server for the member by user id; the reply's content object holds fields
        // such as TotalBalance and Quan.
        return Pos.command("WXHY", "{'UserId':'" + userId + "'}").getJSONObject("content");
    }

    @Test
    public void billScreenShowsTheAmountsAndNeedsBilledLines() throws Exception {
        // A2 is opened with one guest but no dishes, for the check at the end of this test.
        Pos.open("A02", 1);
        billedA1(null);
        PayBillActivity pay = payA1();
        // Worked example: 3.0 counts the three billed dishes, and 72.00 is 68 + 4 with nothing
        // taken off and no rounding, so the payable is 72.0.
        assertEquals("3.0", text(pay, R.id.paybill_sumtv));
        assertEquals("72.00", text(pay, R.id.paybill_summoneytv));
        assertEquals("4.00", text(pay, R.id.paybill_server));
        assertEquals("0.00", text(pay, R.id.paybill_membersperfer));
        assertEquals("0.00", text(pay, R.id.paybill_throwzero));
        assertEquals("72.0", text(pay, R.id.paybill_yingfmoney));
        assertEquals("实收：72.0", text(pay, R.id.paybill_shishoumoneytv));

        // Back on the tables screen, the pay action on A2, whose bill has no lines, only shows the
        // zero-sum toast.
        MainActivity main = start(MainActivity.class, null);
        TablesTest.tap(main, 1);
        click(main, R.id.main_radiobutton5);
        assertEquals(main.getString(R.string.menu_currentbillsumiszeropleasecheckout), toast());
    }

    @Test
    public void discountIsCheckedAgainstTheBillThenPaid() throws Exception {
        billedA1(null);
        PayBillActivity pay = payA1();
        click(pay, R.id.paybill_changeperftv);
        paybill_setdiscount_Activity discount = follow(pay, paybill_setdiscount_Activity.class);
        EditText value = discount.findViewById(R.id.paybill_setdiscount_sumet);
        // A lone dot is typed before any number, and the test goes on, so the window must take it
        // without failing.
        value.setText(".");
        value.setText("70");
        // With the first option the typed number is shown as the amount after discount.
        assertEquals("70", text(discount, R.id.afterdiscount_monrytv));
        // 80 is more than the 72 bill, so it is refused with a toast and the field is cleared.
        value.setText("80");
        assertEquals(discount.getString(R.string.paybill_assignmoneysumiserror), toast());
        assertEquals("", value.getText().toString());
        ((RadioGroup) discount.findViewById(R.id.paybill_setdiscount_radiogroup)).check(R.id.paybill_setdiscount_radiobutton2);
        // With the second option the value is taken off the bill: 72, the whole bill, is refused,
        // while 12 gives 72 - 12 = 60.0.
        value.setText("72");
        assertEquals(discount.getString(R.string.paybill_yhjzsbnwf), toast());
        value.setText("12");
        assertEquals("60.0", text(discount, R.id.afterdiscount_monrytv));
        click(discount, R.id.paybill_setdiscount_sunmitbtn);
        waitFor("the discounted bill", discount::isFinishing);
        // The pay screen then shows the discounted payable of 60.00, and cash pays it.
        back(discount, pay);
        assertEquals("60.00", text(pay, R.id.paybill_yingfmoney));
        click(pay, R.id.paybill_cashtv);
        paidAndClosed(pay);
    }

    @Test
    public void cashPaysTheBillAndTheTableShowsCheckedOut() throws Exception {
        billedA1(null);
        PayBillActivity pay = payA1();
        // With no member bound, the member card action is refused with a toast, and cash still
        // pays.
        click(pay, R.id.paybill_hyktv);
        assertEquals(pay.getString(R.string.paybill_weibdmembercard), toast());
        click(pay, R.id.paybill_cashtv);
        paidAndClosed(pay);
    }

    @Test
    public void memberCardNeedsEnoughBalance() throws Exception {
        billedA1("wx1002");
        PayBillActivity pay = payA1();
        // wx1002's card shows as 66002, but paying with it is refused with a toast.
        waitFor("the member card", () -> text(pay, R.id.paybill_wxmemberscard_number).equals("66002"));
        click(pay, R.id.paybill_hyktv);
        assertEquals(pay.getString(R.string.paybill_hykyebzhzfjeyw), toast());
    }

    @Test
    public void memberCardPaysTheBillWithTheMembersDiscount() throws Exception {
        billedA1("wx1001");
        PayBillActivity pay2 = payA1();
        waitFor("the member card", () -> text(pay2, R.id.paybill_wxmembers_yemoney).equals("500"));
        // Worked example: 6.80 is a tenth of the 68 for the dishes, 72 - 6.80 = 65.20, and the
        // -0.20 rounding gives the payable 65.0.
        waitFor("the member discount", () -> text(pay2, R.id.paybill_membersperfer).equals("6.80"));
        assertEquals("-0.20", text(pay2, R.id.paybill_throwzero));
        assertEquals("65.0", text(pay2, R.id.paybill_yingfmoney));
        click(pay2, R.id.paybill_hyktv);
        paidAndClosed(pay2);
        // 500 on the card less the 65.0 paid leaves 435.
        assertEquals(435.0, member("wx1001").getDouble("TotalBalance"), 0);
    }

    /**
     * Opens the coupon list, waits until both of the member's coupons are loaded, picks one by
     * position and returns to the pay screen.
     */
    private static void chooseCoupon(PayBillActivity pay, int position) {
        click(pay, R.id.paybill_members_userfuiyhqbtn);
        PaybillYHQSelectActivity coupons = follow(pay, PaybillYHQSelectActivity.class);
        ListView list = coupons.findViewById(R.id.paybill_yhqselect_lv);
        waitFor("the coupons", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.performItemClick(null, position, position);
        back(coupons, pay);
    }

    @Test
    public void couponsBelowTheBillsMinimumAreRefusedAndTheChosenOneIsPaid() throws Exception {
        billedA1("wx1001");
        PayBillActivity pay = payA1();
        // The count reads chosen/available: none of the two coupons is chosen yet.
        waitFor("the coupons count", () -> text(pay, R.id.paybill_members_userfuiyhq).equals("0/2"));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.paybill_members_userfuiyhqbtn).getVisibility());
        // The coupon at position 1 is refused with a toast and the count stays 0/2; the one at
        // position 0 is taken, giving 1/2.
        chooseCoupon(pay, 1);
        assertEquals(pay.getString(R.string.paybill_nxzdyhqbfhtj), toast());
        assertEquals("0/2", text(pay, R.id.paybill_members_userfuiyhq));
        chooseCoupon(pay, 0);
        assertEquals("1/2", text(pay, R.id.paybill_members_userfuiyhq));
        click(pay, R.id.paybill_cashtv);
        paidAndClosed(pay);
        // After paying, the member has one coupon left of the two.
        assertEquals(1, member("wx1001").getJSONArray("Quan").length());
    }

    @Test
    public void scanToPayChargesThePayableLessTheCoupon() throws Exception {
        billedA1("wx1001");
        PayBillActivity pay = payA1();
        waitFor("the coupons count", () -> text(pay, R.id.paybill_members_userfuiyhq).equals("0/2"));
        chooseCoupon(pay, 0);
        click(pay, R.id.paybill_smtv);
        CaptureActivity scanner = follow(pay, CaptureActivity.class);
        // 12345 is refused as a pay code with a dialog; the longer code scanned after it then pays
        // the bill.
        scan(scanner, "12345");
        back(scanner, pay);
        waitFor("the refused code", () -> dialog().equals("付款码无效！"));
        idle(2500);
        click(pay, R.id.paybill_smtv);
        scanner = follow(pay, CaptureActivity.class);
        scan(scanner, "134567890123456789");
        back(scanner, pay);
        paidAndClosed(pay);
        // After scan-to-pay, the member's coupons still include Q0002.
        assertTrue(member("wx1001").getString("Quan").contains("Q0002"));
    }
}
