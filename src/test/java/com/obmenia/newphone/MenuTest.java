/*
 * Tests the order list of table A1: how it shows lines, the actions on one line and on the whole
 * table, sending unsent lines and printing their slip, and giving or returning dishes. Orders from
 * another device are placed with Pos.open and Pos.order, while local orders go through the search
 * tab of TakeOrderActivity. The helpers find list rows by the start of their name, tap a row to
 * open its actions, and read the stored MhtBillProduct rows to see what the server recorded. Most
 * checks pair what the screen shows with what the database holds.
 */
package com.obmenia.newphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.newphone.base.SpUtil;
import com.obmenia.newphone.main.MenuActivity;
import com.obmenia.newphone.main.MenuDialogActivity;
import com.obmenia.newphone.main.TakeOrderActivity;
import com.obmenia.newphone.main.TakeOrderDetailsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTest {

    /** Orders one plain dish on table A1 from another device, billed with the given status. */
    static void billedOnA1(String productCode, int unitId, int quantity, int status) throws Exception {
        // Opens A01 first, so that later calls to billed can add more dishes to the same table.
        Pos.open("A01", 2);
        billed(productCode, unitId, quantity, status);
    }

    static void billed(String productCode, int unitId, int quantity, int status) throws Exception {
        Pos.order("A01", productCode, unitId, quantity, status);
    }

    /** Opens the order list of A1 from the tables screen (action 3). */
    static MenuActivity menuOfA1() {
        return TablesTest.actOnA1(LoginTest.loginAndSync(), 3, MenuActivity.class);
    }

    /** Takes an order on A1 through the search tab, then goes on to the order list. */
    static MenuActivity takeOrder(String... searches) throws Exception {
        TakeOrderActivity order = TakeOrderTest.openOrder();
        click(order, R.id.takeorder_radiobutton2);
        // Each search adds one unit of its first result, so repeating a search, as with 宫保 twice,
        // orders two of that dish.
        for (String s : searches) {
            ((EditText) order.findViewById(R.id.takeorder_tabright_searchet)).setText(s);
            // The short idle lets the search list fill before its first row is read.
            idle(100);
            ((ListView) order.findViewById(R.id.takeorder_tabright_searchlv)).getChildAt(0)
                    .findViewById(R.id.item_takeorderright_plus).performClick();
            idle(100);
        }
        // This button leads on to the order list.
        click(order, R.id.takeorder_jumptomembers);
        return follow(order, MenuActivity.class);
    }

    /**
     * Matches by prefix because a row's name gains a marker after a give or return, such as
     * 宫保鸡丁[赠1.0]; throws when no row matches, which also makes a waitFor condition that calls it
     * fail that try.
     */
    static View line(MenuActivity menu, String name) {
        idle(100);
        ViewGroup list = menu.findViewById(R.id.menu_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.menu_nametv);
            if (tv != null && tv.getText().toString().startsWith(name)) return list.getChildAt(i);
        }
        throw new AssertionError(name + " is not listed");
    }

    static void lineAction(MenuActivity menu, String name, int actionId) {
        // The first tap opens the row's actions; after the idle the row is looked up again, so the
        // action click goes to the view the list shows now.
        line(menu, name).findViewById(R.id.menu_layoutid).performClick();
        idle(100);
        line(menu, name).findViewById(actionId).performClick();
        idle(100);
    }

    static String shown(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static List<MhtBillProduct> lines(String where) {
        // Ordered by addTime, so get(0) is the earliest matching line.
        return ModelBase.db.findAllByWhere(MhtBillProduct.class, where, "addTime");
    }

    static void popupAction(MenuActivity menu, int id) {
        click(menu, R.id.menu_setiv);
        // The settings icon opens a popup window, taken from the application's shadow as the
        // latest one shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
        idle(100);
    }

    @Test
    public void orderListShowsTheLinesAndActsOnUnsentOnes() throws Exception {
        // Two chicken searches and one cucumber search: the chicken row shows 28.0 a portion times
        // 2, which is 56.0 in all, and carries the unsent tag.
        MenuActivity menu = takeOrder("宫保", "宫保", "黄瓜");
        View chicken = line(menu, "宫保鸡丁");
        assertEquals("份", shown(chicken, R.id.menu_typeorjecttv));
        assertEquals("￥28.0/份", shown(chicken, R.id.menu_moneytv));
        assertEquals("x2.0", shown(chicken, R.id.menu_sumtv));
        assertEquals("￥56.0", shown(chicken, R.id.menu_allsumtv));
        assertEquals(View.VISIBLE, chicken.findViewById(R.id.menu_name_tagtv).getVisibility());
        chicken.findViewById(R.id.menu_layoutid).performClick();
        idle(100);
        // An unsent line offers action 4 but hides action 7, the give action used later on billed
        // lines.
        assertEquals(View.VISIBLE, line(menu, "宫保鸡丁").findViewById(R.id.menu_radiobutton4).getVisibility());
        assertEquals(View.GONE, line(menu, "宫保鸡丁").findViewById(R.id.menu_radiobutton7).getVisibility());
        // A second tap closes the row's actions, a third opens them again.
        line(menu, "宫保鸡丁").findViewById(R.id.menu_layoutid).performClick();
        assertEquals(View.GONE, line(menu, "宫保鸡丁").findViewById(R.id.menu_bottom_layoutid).getVisibility());
        line(menu, "宫保鸡丁").findViewById(R.id.menu_layoutid).performClick();

        line(menu, "宫保鸡丁").findViewById(R.id.menu_radiobutton2).performClick();
        idle(100);
        // Action 2 adds a second tag to the row; action 3 then sets the stored status to 4 and
        // shows another tag.
        assertEquals(View.VISIBLE, line(menu, "宫保鸡丁").findViewById(R.id.menu_name_tagtvdj).getVisibility());
        line(menu, "宫保鸡丁").findViewById(R.id.menu_radiobutton3).performClick();
        idle(100);
        assertEquals(4, lines("productId='1001'").get(0).getBillProductStatus());
        assertEquals(View.VISIBLE, line(menu, "宫保鸡丁").findViewById(R.id.menu_name_tagtvjj).getVisibility());

        // A dish sent from another device is newer than the unsent ones; each row keeps its name.
        billed("1002", 2, 1, 2);
        waitReal("the other device's dish", () -> lines("productId='1002'").size() == 1);
        lineAction(menu, "拍黄瓜", R.id.menu_radiobutton4);
        // Action 4 on the unsent cucumber line deletes it from the store, while the other rows
        // keep their counts.
        assertTrue(lines("productId='1006'").isEmpty());
        assertEquals("x1.0", shown(line(menu, "水煮鱼"), R.id.menu_sumtv));
        assertEquals("x2.0", shown(line(menu, "宫保鸡丁"), R.id.menu_sumtv));

        popupAction(menu, R.id.menu_settpzddjtv);
        // The whole-table popup action sets the unsent chicken line to status 3.
        assertEquals(3, lines("productId='1001'").get(0).getBillProductStatus());

        lineAction(menu, "宫保鸡丁", R.id.menu_radiobutton1);
        TakeOrderDetailsActivity edit = follow(menu, TakeOrderDetailsActivity.class);
        // Action 1 opens the line editor with the line's current quantity.
        assertEquals("2.0", text(edit, R.id.takeorder_details_sumet));
    }

    @Test
    public void sendingBillsTheUnsentLinesOnlyAndPrintsTheSlip() throws Exception {
        billedOnA1("1001", 1, 1, 2);
        MenuActivity menu = menuOfA1();
        // With only an already billed line on the table, sending has nothing to send and only
        // toasts.
        click(menu, R.id.menu_goon_xd);
        assertEquals(menu.getString(R.string.menu_checkoutbillsumisnotnone), toast());

        // With the print setting on, sending writes a slip to printer.txt in the app's external
        // files directory, which is read below.
        new SpUtil(RuntimeEnvironment.getApplication()).setPrintBill(true);
        click(menu, R.id.menu_goon_takeorder);
        TakeOrderActivity order = follow(menu, TakeOrderActivity.class);
        click(order, R.id.takeorder_radiobutton2);
        ((EditText) order.findViewById(R.id.takeorder_tabright_searchet)).setText("黄瓜");
        idle(100);
        ((ListView) order.findViewById(R.id.takeorder_tabright_searchlv)).getChildAt(0)
                .findViewById(R.id.item_takeorderright_plus).performClick();
        idle(100);
        click(order, R.id.takeorder_jumptomembers);
        MenuActivity menu2 = follow(order, MenuActivity.class);
        click(menu2, R.id.menu_goon_xd);
        // After sending, both lines are billed: the chicken at 28 from the other device and the
        // new cucumber at 12, giving 2 pieces and 40.0.
        waitReal("the lines billed by the server", () -> lines("isBilled=1").size() == 2 && lines("isBilled=0").isEmpty());
        waitFor("the sent dialog", () -> dialog().equals(menu2.getString(R.string.menu_checkoutbillok)));
        waitFor("the list to show billed lines", () -> line(menu2, "拍黄瓜").findViewById(R.id.menu_name_tagtv).getVisibility() == View.GONE);
        assertEquals("合计：2.0件", text(menu2, R.id.item_menubottom_piecesumtv));
        assertEquals("￥40.0", text(menu2, R.id.item_menubottom_moneysumtv));

        String slip = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "printer.txt").toPath()), StandardCharsets.UTF_8);
        // The slip lists only the line just sent, so its total is 12.00 and the already billed
        // chicken is absent.
        assertTrue(slip, slip.contains("桌台：A1") && slip.contains("拍黄瓜  份  x1.0  12.0") && slip.contains("合计：12.00")
                && !slip.contains("宫保鸡丁"));
    }

    @Test
    public void callUpAndHurryPerLineAndForTheWholeTable() throws Exception {
        // One chicken line at status 3 and one line of product 2001 at status 2; calling up the
        // chicken sets it to status 1 through a push that the test waits for.
        billedOnA1("1001", 1, 1, 3);
        billed("2001", 7, 1, 2);
        MenuActivity menu = menuOfA1();
        lineAction(menu, "宫保鸡丁", R.id.menu_radiobutton5);
        waitFor("the call-up result", () -> dialog().equals(menu.getString(R.string.menu_billupisok)));
        waitReal("the call-up push", () -> lines("productId='1001'").get(0).getBillProductStatus() == 1);
        // Each action waits for its result dialog and then pauses 2500 before the next action.
        idle(2500);
        lineAction(menu, "拍黄瓜", R.id.menu_radiobutton6);
        waitFor("the hurry result", () -> dialog().equals(menu.getString(R.string.menu_cuicaiok)));
        idle(2500);
        popupAction(menu, R.id.menu_settpzdcctv);
        waitFor("the whole-table hurry result", () -> dialog().equals(menu.getString(R.string.menu_cuicaiok)));
        idle(2500);
        popupAction(menu, R.id.menu_settpzdjqtv);
        waitFor("the whole-table call-up result", () -> dialog().equals(menu.getString(R.string.menu_billupisok)));
        // The whole-table call-up leaves both lines at status 1.
        waitReal("both lines called up", () -> lines("billProductStatus=1").size() == 2);
        // Calling up a line id the server does not know is refused.
        assertEquals("FAIL", Pos.command("JiaoQi", "{'MhtBillProductId':99999}").getString("state"));
    }

    @Test
    public void giveAndReturnStayWithinWhatIsLeftAndLeaveTheTotals() throws Exception {
        billedOnA1("1001", 1, 2, 2);
        billed("2001", 7, 1, 2);
        MenuActivity menu = menuOfA1();
        // Two chickens and one other line make 3 pieces.
        assertEquals("合计：3.0件", text(menu, R.id.item_menubottom_piecesumtv));
        lineAction(menu, "宫保鸡丁", R.id.menu_radiobutton7);
        MenuDialogActivity give = follow(menu, MenuDialogActivity.class);
        // Giving needs no reason, so the reason field is hidden; the return dialog below asks for
        // one.
        assertEquals(View.GONE, give.findViewById(R.id.menu_dialog_reasonet).getVisibility());
        click(give, R.id.menu_dialog_plus);
        click(give, R.id.menu_dialog_plus);
        // Plus twice, then minus once, leaves 1 to give.
        assertEquals("2", text(give, R.id.menu_dialog_sumtv));
        click(give, R.id.menu_dialog_sub);
        click(give, R.id.menu_dialog_makesure);
        back(give, menu);
        waitFor("the give result", () -> dialog().equals(menu.getString(R.string.menu_zengcaiok)));
        assertEquals("宫保鸡丁[赠1.0]", shown(line(menu, "宫保鸡丁"), R.id.menu_nametv));
        assertEquals("合计：2.0件", text(menu, R.id.item_menubottom_piecesumtv));
        // Worked totals: 2 chickens at 28 plus 12 is 68; giving one chicken removes 28, leaving 2
        // pieces and 40.0.
        assertEquals("￥40.0", text(menu, R.id.item_menubottom_moneysumtv));
        idle(2500);

        lineAction(menu, "拍黄瓜", R.id.menu_radiobutton8);
        MenuDialogActivity ret = follow(menu, MenuDialogActivity.class);
        click(ret, R.id.menu_dialog_makesure);
        // Confirming with an empty reason shows a prompt dialog and keeps the dialog open.
        assertEquals(ret.getString(R.string.menu_qsrtcly), dialog());
        assertTrue(!ret.isFinishing());
        ((EditText) ret.findViewById(R.id.menu_dialog_reasonet)).setText("上菜太慢");
        click(ret, R.id.menu_dialog_makesure);
        back(ret, menu);
        waitFor("the return result", () -> dialog().equals(menu.getString(R.string.menu_tuicaiok)));
        assertEquals("拍黄瓜[退1.0]", shown(line(menu, "拍黄瓜"), R.id.menu_nametv));
        assertEquals("合计：1.0件", text(menu, R.id.item_menubottom_piecesumtv));
        // Returning the cucumber removes its 12, leaving 1 piece and 28.0.
        assertEquals("￥28.0", text(menu, R.id.item_menubottom_moneysumtv));
        // The server's own return count for the cucumber product reaches 1.0.
        waitReal("the server's counts", () -> lines("productId='1006'").get(0).getReturnCount() == 1.0);

        // Nothing is left on the cucumber line, and the server refuses more than what is left.
        lineAction(menu, "拍黄瓜", R.id.menu_radiobutton7);
        assertEquals(null, shadowOf(menu).peekNextStartedActivity());
        String id = lines("productId='1001'").get(0).getBillProductId();
        // One of the two chickens is already given, so giving 1.5 more is more than is left and
        // the server answers FAIL.
        assertEquals("FAIL", Pos.command("ZC", "{'BillProductId':" + id + ",'GiveCount':'1.5'}").getString("state"));

        // Of 2.5 ordered, at most 2 whole ones are given.
        MenuDialogActivity half = start(MenuDialogActivity.class, new android.content.Intent().putExtra("type", 1)
                .putExtra("mBillProductId", id).putExtra("dSum", 2.5));
        for (int i = 0; i < 3; i++) click(half, R.id.menu_dialog_plus);
        // Three plus taps stop at 2, the whole units within 2.5.
        assertEquals("2", text(half, R.id.menu_dialog_sumtv));
        click(half, R.id.menu_dialog_makesure);
        // Confirming returns RESULT_OK to the caller.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(half).getResultCode());
    }
}
