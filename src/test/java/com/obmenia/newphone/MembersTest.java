/*
 * Exercises the member screens of table A1: finding a member by a typed or scanned code, showing
 * the card and its coupon list that expands and collapses, and binding and then unbinding the
 * member on the table's bill. Each test first puts a bill on A1 through PayTest.billedA1, logs in
 * and opens the members action from the tables screen. The binding test reads the stored bill to
 * see which member is bound and watches the member icon on the first table cell. The last two
 * tests finish by stopping the server, to see how the screens act when no reply comes.
 */
package com.obmenia.newphone;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obmenia.model.MHTBill;
import com.obmenia.model.ModelBase;
import com.obmenia.newphone.main.BdMenberstoDesk_Activity;
import com.obmenia.newphone.main.MainActivity;
import com.obmenia.newphone.main.MembersActivity;
import com.obmenia.newphone.main.PayBillActivity;
import com.zxing.activity.CaptureActivity;

import org.junit.Test;

public class MembersTest extends AppTest {

    /**
     * Set by membersOfA1 so that the binding test can return to the tables screen afterwards.
     */
    private MainActivity main;

    private MembersActivity membersOfA1() {
        main = LoginTest.loginAndSync();
        // Action 4 on A1 is the one that opens MembersActivity.
        return TablesTest.actOnA1(main, 4, MembersActivity.class);
    }

    /**
     * Reads the member bound to the first stored bill of table id 101; after unbinding, the test
     * expects an empty value here.
     */
    static String boundMember() {
        return ModelBase.db.findAllByWhere(MHTBill.class, "tableId='101'").get(0).getBdWeiXinUser();
    }

    private static int couponsShown(BdMenberstoDesk_Activity card) {
        ListView list = card.findViewById(R.id.bdmemberstodesk_listlv);
        // The list has footer views, and a ListView with footers counts them in its adapter's
        // getCount, so they are subtracted to leave only the coupon rows.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    @Test
    public void typedCodeFindsTheMemberWithCardAndCoupons() throws Exception {
        PayTest.billedA1(null);
        MembersActivity members = membersOfA1();
        assertEquals("A1", text(members, R.id.members_tablenametv));
        // Submitting an empty code only toasts and keeps the screen open.
        click(members, R.id.members_input_submitbtn);
        assertEquals(members.getString(R.string.members_cardnumberisnotnone), toast());
        EditText code = members.findViewById(R.id.members_input_searchet);
        code.setText("99999");
        click(members, R.id.members_input_submitbtn);
        waitFor("the unknown member", () -> toast().equals("会员不存在"));
        code.setText("66001");
        click(members, R.id.members_input_submitbtn);
        BdMenberstoDesk_Activity card = follow(members, BdMenberstoDesk_Activity.class);
        waitFor("the member's card", () -> text(card, R.id.members_cardid).equals("66001"));
        assertEquals("张三", text(card, R.id.members_cardname));
        assertEquals("320", text(card, R.id.members_grade));
        assertEquals("0.9", text(card, R.id.members_discount));
        assertEquals("500", text(card, R.id.members_balance));
        // The total comes from the bill that PayTest.billedA1 put on A1, shown with two decimals.
        waitFor("the bill total", () -> text(card, R.id.bdmemberstodesk_alltablemoneytv).equals("72.00"));
        // Coupons start collapsed; the expand toggle shows both coupons and switches its label to
        // the close text, and a second tap hides them again.
        assertEquals(0, couponsShown(card));
        click(card, R.id.bdmemberstodesk_expandtv);
        assertEquals(2, couponsShown(card));
        assertEquals(card.getString(R.string.members_close), text(card, R.id.bdmemberstodesk_expandtv));
        click(card, R.id.bdmemberstodesk_expandtv);
        assertEquals(0, couponsShown(card));
    }

    /**
     * Opens the scanner from the members screen, feeds it the code and follows on to the card
     * screen, which opens even for an unknown code.
     */
    private static BdMenberstoDesk_Activity scanCard(MembersActivity members, String code) {
        click(members, R.id.members_saoyisao_linearlayout);
        CaptureActivity scanner = follow(members, CaptureActivity.class);
        scan(scanner, code);
        return follow(scanner, BdMenberstoDesk_Activity.class);
    }

    @Test
    public void scannedCardOfAnUnknownOrCouponlessMember() throws Exception {
        PayTest.billedA1(null);
        MembersActivity members = membersOfA1();
        BdMenberstoDesk_Activity card = scanCard(members, "nobody");
        // An unknown scanned code toasts the code error and closes the card screen.
        waitFor("the unknown member", () -> toast().equals(card.getString(R.string.members_checkcodeiserror)) && card.isFinishing());

        BdMenberstoDesk_Activity card2 = scanCard(members, "wx1002");
        waitFor("the member's card", () -> text(card2, R.id.members_cardname).equals("李四"));
        click(card2, R.id.bdmemberstodesk_expandtv);
        assertEquals(0, couponsShown(card2));

        // With no server, no card comes, and there are no coupons to expand.
        server.stop();
        BdMenberstoDesk_Activity card3 = scanCard(members, "wx1002");
        click(card3, R.id.bdmemberstodesk_expandtv);
        assertEquals(card3.getString(R.string.members_open), text(card3, R.id.bdmemberstodesk_expandtv));
    }

    @Test
    public void bindThenUnbindFromThePayScreenAndTheMemberIconFollows() throws Exception {
        PayTest.billedA1(null);
        MembersActivity members = membersOfA1();
        ((EditText) members.findViewById(R.id.members_input_searchet)).setText("66001");
        click(members, R.id.members_input_submitbtn);
        BdMenberstoDesk_Activity card = follow(members, BdMenberstoDesk_Activity.class);
        waitFor("the member's card", () -> card.findViewById(R.id.bdmemberstodesk_submitbtn) != null);
        ((EditText) card.findViewById(R.id.bdmemberstodesk_details_noteset)).setText("Tom's 老顾客");
        click(card, R.id.bdmemberstodesk_submitbtn);
        // Binding shows the success dialog, stores wx1001 on the bill and then closes the card
        // screen.
        waitFor("the bind result", () -> dialog().equals(card.getString(R.string.members_bdok)));
        assertEquals("wx1001", boundMember());
        waitFor("the screen to close", card::isFinishing);
        returnTo(main);
        View icon = TablesTest.cell(main, 0).findViewById(R.id.item_fraga_maybewechat);
        waitFor("the member icon", () -> icon.getVisibility() == View.VISIBLE);
        // Binding a second member straight to bill 1001 through the POS command is refused with
        // FAIL while wx1001 is bound.
        assertEquals("FAIL", Pos.command("BDHY", "{'BillId':1001,'WeiXinUserId':'wx1002','Note':''}").getString("state"));

        // Action 5 on A1 opens the pay screen, which shows the bound member's card number.
        PayBillActivity pay = TablesTest.actOnA1(main, 5, PayBillActivity.class);
        waitFor("the member's card", () -> text(pay, R.id.paybill_wxmemberscard_number).equals("66001"));
        click(pay, R.id.paybill_qxbdwx_tv);
        waitFor("the unbind result", () -> dialog().equals(pay.getString(R.string.paybill_canclewechatisok)));
        // After unbinding, the bill holds no member and the pay screen shows its unbound layout.
        assertEquals("", boundMember());
        assertEquals(View.VISIBLE, pay.findViewById(R.id.paybill_isbd_linearlayout1).getVisibility());
        click(pay, R.id.paybill_backiv);
        returnTo(main);
        waitFor("the member icon to go", () -> TablesTest.cell(main, 0).findViewById(R.id.item_fraga_maybewechat).getVisibility() != View.VISIBLE);

        // With no server, no bill comes, and unbinding waits for it.
        server.stop();
        PayBillActivity unanswered = TablesTest.actOnA1(main, 5, PayBillActivity.class);
        click(unanswered, R.id.paybill_qxbdwx_tv);
        assertEquals(pay.getString(R.string.paybill_currentdeskischangepleaseusepc), toast());
    }
}
