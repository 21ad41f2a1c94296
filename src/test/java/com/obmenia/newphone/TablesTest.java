/*
 * Tests of the tables screen. They check the grid cells for each table state, which of the five
 * actions a chosen table allows, table locks, back-to-exit, the link error banner, server pushes,
 * and the open-table and clear-table screens. The static helpers read grid cells and the adapter's
 * tables, tap cells and start an action's screen; PayTest and TakeOrderTest reach their screens
 * through actOnA1. Most tests set up server state with Pos commands before login, so the first
 * sync loads it. Some feed a push directly through Network.TABLESTATUSCHANGED, and table() reads
 * the local database that pushes update.
 */
package com.obmenia.newphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.network.Network;
import com.obmenia.newphone.base.MyRadioButton;
import com.obmenia.newphone.main.ClearTableActivity;
import com.obmenia.newphone.main.MainActivity;
import com.obmenia.newphone.main.OpenTableActivity;
import com.obmenia.newphone.main.SetActivity;
import com.obmenia.newphone.main.TakeOrderActivity;
import com.obmenia.newphone.start.HostedApplication;
import com.obmenia.newphone.start.MyApplication;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TablesTest extends AppTest {

    static View cell(MainActivity main, int position) {
        // getChildAt counts only the cells laid out, so the position must be visible in the grid.
        return ((GridView) main.findViewById(R.id.main_gridview)).getChildAt(position);
    }

    /** The table behind a grid cell, as the tables screen last loaded it. */
    static MHTTable shown(MainActivity main, int position) {
        return (MHTTable) ((GridView) main.findViewById(R.id.main_gridview)).getAdapter().getItem(position);
    }

    static String cellText(MainActivity main, int position, int id) {
        return ((TextView) cell(main, position).findViewById(id)).getText().toString();
    }

    /** A tap on a table; the grid counts two taps on it less than a second apart as a double tap. */
    static void tap(MainActivity main, int position) {
        idle(100);
        cell(main, position).performClick();
        idle(10);
    }

    static MyRadioButton action(MainActivity main, int n) {
        // n is 1-based; as these tests use them, action 1 opens a table, action 2 takes an order
        // and action 5 pays.
        int[] ids = {R.id.main_radiobutton1, R.id.main_radiobutton2, R.id.main_radiobutton3, R.id.main_radiobutton4, R.id.main_radiobutton5};
        return main.findViewById(ids[n - 1]);
    }

    /** Taps the first table (A1) and starts the screen of action n. */
    static <T extends Activity> T actOnA1(MainActivity main, int n, Class<T> screen) {
        // A1 is the first cell of the area shown after login.
        tap(main, 0);
        action(main, n).performClick();
        return follow(main, screen);
    }

    static MHTTable table(int id) {
        return ModelBase.db.findById(id, MHTTable.class);
    }

    @Test
    public void gridShowsEachStatusTheMemberIconAndTheShop() throws Exception {
        // A01 gets two guests and a dish and is bound to member wx1001; A02 gets a dish and is
        // then checked out in cash for 14.
        Pos.openAndOrder("A01", 2, "1001", 1);
        Pos.command("BDHY", "{'BillId':1001,'WeiXinUserId':'wx1001','Note':''}");
        Pos.openAndOrder("A02", 1, "2001", 7);
        Pos.command("CheckOut", "{'TableId':102,'PayDetails':[{'PayMethod':'CASHMB','Amount':14,'Note':''}]}");
        MainActivity main = LoginTest.loginAndSync();
        int black = main.getResources().getColor(R.color.Black), green = main.getResources().getColor(R.color.sumber2);
        // The table in use shows its amount in black with the member icon, and the checked-out A02
        // shows 已结账; the third cell, never opened, shows 停用 in green with no member icon.
        assertEquals("28.0", cellText(main, 0, R.id.item_fraga_money));
        assertEquals(black, ((TextView) cell(main, 0).findViewById(R.id.item_fraga_money)).getCurrentTextColor());
        assertEquals(View.VISIBLE, cell(main, 0).findViewById(R.id.item_fraga_maybewechat).getVisibility());
        assertEquals("2人桌", cellText(main, 0, R.id.item_fraga_type));
        assertEquals("已结账", cellText(main, 1, R.id.item_fraga_money));
        assertEquals("停用", cellText(main, 2, R.id.item_fraga_money));
        assertEquals(green, ((TextView) cell(main, 2).findViewById(R.id.item_fraga_money)).getCurrentTextColor());
        assertTrue(cell(main, 2).findViewById(R.id.item_fraga_maybewechat).getVisibility() != View.VISIBLE);
        // The shop id and name are filled in after the sync, so the test waits for them.
        waitFor("the shop info", () -> "8801".equals(MyApplication.shopId));
        assertEquals("川味小馆", MyApplication.shopName);
    }

    @Test
    public void actionsFollowTheTableStateAndLockedTablesOnlyWarn() throws Exception {
        Pos.openAndOrder("A01", 2, "1001", 1);
        Pos.openAndOrder("A02", 1, "2001", 7);
        Pos.command("CheckOut", "{'TableId':102,'PayDetails':[{'PayMethod':'CASHMB','Amount':14,'Note':''}]}");
        MainActivity main = LoginTest.loginAndSync();
        // The link timer's "connected" message checks all five actions whatever table is chosen;
        // stopped here, it can't land between a tap and the checks.
        stopTimers();
        tap(main, 0);
        // A1 is in use: action 1 cannot be pressed, and the other four are checked and pressable.
        // For the checked-out A2, none of the five is.
        assertFalse(action(main, 1).isClickable());
        for (int n = 2; n <= 5; n++) assertTrue(action(main, n).isChecked() && action(main, n).isClickable());
        tap(main, 1);
        for (int n = 1; n <= 5; n++) assertFalse(action(main, n).isChecked() || action(main, n).isClickable());
        ((GridView) main.findViewById(R.id.horizontal_gridview)).getChildAt(1).findViewById(R.id.item_fraga_numberarea).performClick();
        // The click on the second area's number cell switches the grid to that area, whose first
        // table is B1.
        idle(100);
        assertEquals("B1", cellText(main, 0, R.id.item_fraga_number));
        // A push right after switching to an area with fewer tables.
        Pos.command("SDJS", "{'DeviceCode':'" + Pos.DEVICE + "','MhtTableCode':'B01','IsLocked':1}");
        // The push changes the table held by the grid's adapter, which is what shown() reads.
        waitFor("the lock push on the grid", () -> shown(main, 0).getIsLocked());
        // Dialogs shown before the taps below are left out of the check.
        int shownBefore = ShadowDialog.getShownDialogs().size();
        tap(main, 0);
        assertEquals(main.getString(R.string.main_gaicantaiislock), dialog());
        // Each warning closes after its own two seconds, the earlier one too.
        tap(main, 0);
        idle(2500);
        for (Dialog d : ShadowDialog.getShownDialogs().subList(shownBefore, ShadowDialog.getShownDialogs().size())) {
            assertFalse(d.isShowing());
        }
        // The settings need no table, so a table locked elsewhere doesn't keep them shut.
        click(main, R.id.main_setbtn);
        // The settings screen is finished at once to get back to the tables screen.
        follow(main, SetActivity.class).finish();
        returnTo(main);

        Pos.command("SDJS", "{'DeviceCode':'" + Pos.DEVICE + "','MhtTableCode':'B01','IsLocked':0}");
        waitFor("the unlock push on the grid", () -> !shown(main, 0).getIsLocked());
        // Once B1 is unlocked and free, only action 1 is offered.
        tap(main, 0);
        assertTrue(action(main, 1).isChecked() && action(main, 1).isClickable());
        for (int n = 2; n <= 5; n++) assertFalse(action(main, n).isClickable());
        // The chosen table opened elsewhere (status 3) gets the actions of a table in use.
        Network.TABLESTATUSCHANGED(new JSONObject("{TableId:201,TableStatus:3,MhtBill:null,MhtBillProduct:null,MhtBillProductPackage:null}"));
        idle(100);
        assertFalse(action(main, 1).isClickable());
        for (int n = 2; n <= 5; n++) assertTrue(action(main, n).isChecked() && action(main, n).isClickable());
    }

    @Test
    public void backTwiceLeaves() {
        MainActivity main = LoginTest.loginAndSync();
        // The first back only shows the toast and keeps the screen; the second, right after it,
        // finishes the screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.main_exitWhenClickAgain), toast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void linkErrorShowsWhenTheLinkDropsAndGoesWhenItIsBack() throws Exception {
        MainActivity main = LoginTest.loginAndSync();
        View banner = main.findViewById(R.id.mian_linkerrortv);
        // Stopping the server drops the link, which the banner shows; a new server started in its
        // place brings the link back and hides the banner.
        server.stop();
        waitFor("the link error", () -> banner.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.set_linkisnonormal), text(main, R.id.mian_linkerrortv));
        server = newServer();
        server.start();
        waitFor("the link to come back", () -> banner.getVisibility() == View.GONE && Network.isConnected);
    }

    @Test
    public void pushesChangeTheLocalDataAndTheGrid() throws Exception {
        MainActivity main = LoginTest.loginAndSync();
        // With three guests and one dish, the status push brings 28.0 to A1's cell.
        Pos.openAndOrder("A01", 3, "1001", 1);
        waitFor("the table status push", () -> cellText(main, 0, R.id.item_fraga_money).equals("28.0"));
        Pos.command("ZC", "{'BillProductId':1002,'GiveCount':'1'}");
        waitFor("the update push", () -> {
            MhtBillProduct line = ModelBase.db.findById(1002, MhtBillProduct.class);
            return line != null && line.getGiveCount() == 1.0 && cellText(main, 0, R.id.item_fraga_money).equals("0.0");
        });
        Pos.command("SDJS", "{'DeviceCode':'" + Pos.DEVICE + "','MhtTableCode':'A01','IsLocked':1}");
        // The lock push marks table 101 locked and stores the locking device's code as its
        // PosSiteName.
        waitFor("the lock push", () -> table(101).getIsLocked() && Pos.DEVICE.equals(table(101).getPosSiteName()));

        // A push for a table this device does not know changes nothing it shows.
        Network.TABLESTATUSCHANGED(new JSONObject("{TableId:999,TableStatus:2,MhtBill:null,MhtBillProduct:null,MhtBillProductPackage:null}"));
        assertEquals(null, table(999));
        // Table 101 still has one bill, and A1's amount is unchanged.
        assertEquals(1, ModelBase.db.findAllByWhere(MHTBill.class, "tableId='101'").size());
        assertEquals("0.0", cellText(main, 0, R.id.item_fraga_money));

        // A table in use whose bill has not come yet shows no amount.
        Network.TABLESTATUSCHANGED(new JSONObject("{TableId:102,TableStatus:2,MhtBill:null,MhtBillProduct:null,MhtBillProductPackage:null}"));
        idle(100);
        assertEquals(2, table(102).getTableStatus());
        assertEquals("", cellText(main, 1, R.id.item_fraga_money));
    }

    @Test
    public void openTableWithPeopleAndNote() {
        MainActivity main = LoginTest.loginAndSync();
        OpenTableActivity open = actOnA1(main, 1, OpenTableActivity.class);
        assertEquals("A1", text(open, R.id.opentable_tableid));
        // One press of minus shows 0, so the two presses of plus that follow give the bill its 2
        // persons.
        click(open, R.id.item_opentable_sub);
        assertEquals("0", text(open, R.id.item_opentable_sumtv));
        click(open, R.id.item_opentable_plus);
        click(open, R.id.item_opentable_plus);
        ((EditText) open.findViewById(R.id.opentable_details_sumet)).setText("靠窗");
        click(open, R.id.opentable_makesure);
        waitFor("the success dialog", () -> dialog().equals(open.getString(R.string.opentableandcleartable_opentableok)));
        waitFor("the table in use", () -> table(101).getTableStatus() == 2);
        // The bill is read from the local database: persons and note come from the form, and there
        // are no dish lines yet.
        MHTBill bill = ModelBase.db.findAllByWhere(MHTBill.class, "tableId='101'").get(0);
        assertEquals(2, bill.getPersons());
        assertEquals("靠窗", bill.getBillNote());
        assertTrue(ModelBase.db.findAllByWhere(MhtBillProduct.class, "billId='" + bill.getBillId() + "'").isEmpty());
        waitFor("the screen to close", open::isFinishing);
    }

    @Test
    public void openingATableAlreadyInUseFails() throws Exception {
        LoginTest.loginAndSync();
        Pos.open("A01", 1);
        // The screen is started directly for table 101, which was already opened on the server, so
        // opening it fails.
        OpenTableActivity open = start(OpenTableActivity.class, new Intent().putExtra("tableId", "101"));
        click(open, R.id.opentable_makesure);
        waitFor("the error dialog", () -> dialog().equals(open.getString(R.string.opentableandcleartable_opentableerror)));
    }

    @Test
    public void doubleTapOnACheckedOutTableClearsIt() throws Exception {
        Pos.openAndOrder("A02", 1, "2001", 7);
        Pos.command("CheckOut", "{'TableId':102,'PayDetails':[{'PayMethod':'CASHMB','Amount':14,'Note':''}]}");
        MainActivity main = LoginTest.loginAndSync();
        // The first tap selects A2; the two clicks after it come with no time between them, inside
        // the one-second window, so they count as a double tap.
        tap(main, 1);
        cell(main, 1).performClick();
        cell(main, 1).performClick();
        ClearTableActivity clear = follow(main, ClearTableActivity.class);
        click(clear, R.id.cleartable_makesure);
        waitFor("the cleared table", () -> dialog().equals(clear.getString(R.string.opentableandcleartable_cleartableok))
                && table(102).getTableStatus() == 1);
        waitFor("the screen to close", clear::isFinishing);
        back(clear, main);
        idle(100);
        // Back on the tables screen, the cell shows the free-table text.
        assertEquals(main.getString(R.string.main_itisfree), cellText(main, 1, R.id.item_fraga_money));
    }

    @Test
    public void cancelAndUnpaidBillsLeaveTheTable() throws Exception {
        Pos.openAndOrder("A01", 1, "1001", 1);
        LoginTest.loginAndSync();
        ClearTableActivity clear = start(ClearTableActivity.class, new Intent().putExtra("tableId", "101"));
        // Cancel finishes the screen at once.
        click(clear, R.id.cleartable_cancle);
        assertTrue(clear.isFinishing());
        clear = start(ClearTableActivity.class, new Intent().putExtra("tableId", "101"));
        click(clear, R.id.cleartable_makesure);
        // A final copy of clear, since the lambda below cannot capture a variable that is
        // reassigned.
        ClearTableActivity c = clear;
        waitFor("the error dialog", () -> dialog().equals(c.getString(R.string.opentableandcleartable_cleartableerror)));
        // A01's bill is not paid, so clearing is refused and the table stays at status 2.
        assertEquals(2, table(101).getTableStatus());
    }

    @Test
    public void enteringATableLocksItAndTheTablesScreenUnlocksIt() throws Exception {
        Pos.openAndOrder("A01", 2, "1001", 1);
        MainActivity main = LoginTest.loginAndSync();
        // The second Pos holds a main link, so it receives the lock pushes caused by this device's
        // actions.
        try (Pos other = new Pos()) {
            TakeOrderActivity order = actOnA1(main, 2, TakeOrderActivity.class);
            // Entering take-order locks A1 under this device's code; finishing it and going back
            // to the tables screen unlocks it.
            JSONObject lock = other.next("TABLELOCKEDCHANGED").getJSONObject("content");
            assertEquals(1, lock.getInt("IsLocked"));
            assertEquals(HostedApplication.DEVICE, lock.getString("DeviceCode"));
            order.finish();
            returnTo(main);
            assertEquals(0, other.next("TABLELOCKEDCHANGED").getJSONObject("content").getInt("IsLocked"));
        }
        // A table locked on another device stays theirs when this one opens it.
        Pos.command("SDJS", "{'DeviceCode':'" + Pos.DEVICE + "','MhtTableCode':'A01','IsLocked':1}");
        waitFor("the lock push", () -> Pos.DEVICE.equals(table(101).getPosSiteName()));
        start(TakeOrderActivity.class, new Intent().putExtra("tableId", "101"));
        assertEquals(Pos.DEVICE, table(101).getPosSiteName());
    }
}
