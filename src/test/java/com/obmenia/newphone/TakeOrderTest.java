/*
 * Tests of the take-order screen and its windows: plain dish lines, the unit-and-taste window, the
 * details editor, package contents and search. openOrder opens A01 on the server and enters
 * take-order through the tables screen. row finds a laid-out list row by the text in one of its
 * views, and unsent reads the lines not yet billed from the local database. openPackage and
 * savePackage share the pkg field, so a test must call openPackage first.
 */
package com.obmenia.newphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.MhtBillProductPackage;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.newphone.main.MenuActivity;
import com.obmenia.newphone.main.TakeOrderActivity;
import com.obmenia.newphone.main.TakeOrderDetailsActivity;
import com.obmenia.newphone.main.TakeOrderPackagePlusActivity;
import com.obmenia.newphone.main.TakeOrder_Select_Activity;

import org.junit.Test;

import java.util.List;

public class TakeOrderTest extends AppTest {

    /** Opens table A1 on the server, logs in and takes an order on it as the tables screen does. */
    static TakeOrderActivity openOrder() throws Exception {
        Pos.open("A01", 2);
        return TablesTest.actOnA1(LoginTest.loginAndSync(), 2, TakeOrderActivity.class);
    }

    static View row(ViewGroup list, int nameId, String name) {
        // Only the children laid out in the list are searched, so the row must be on screen; a
        // missing row fails the test with its name.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(nameId);
            if (tv != null && tv.getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError(name + " is not listed");
    }

    private static View product(TakeOrderActivity order, String name) {
        // The short idle lets the list lay out its rows after the previous action.
        idle(10);
        return row(order.findViewById(R.id.takeordernamelv), R.id.item_takorderright_nametv, name);
    }

    static List<MhtBillProduct> unsent() {
        return MenuTest.lines("isBilled=0");
    }

    static void checkOption(android.app.Activity a, int gridId, String option) {
        idle(10);
        ((android.widget.CheckBox) row(a.findViewById(gridId), R.id.item_takeorder_select, option)
                .findViewById(R.id.item_takeorder_select)).setChecked(true);
    }

    @Test
    public void plainLinesMergeAndTheTotalsAndBadgeFollow() throws Exception {
        TakeOrderActivity order = openOrder();
        click(order, R.id.takeorder_jumptomembers);
        // With nothing ordered, the jump to the menu is refused with a toast; once a dish is on
        // the order, the jump opens the menu.
        assertEquals(order.getString(R.string.takeorder_clicksumisnone), toast());
        // Two plus presses on the same plain dish merge into one line of quantity 2: 56.0 is 2 ×
        // 28, and the 热菜 category badge counts 2.
        product(order, "宫保鸡丁").findViewById(R.id.item_takeorderright_plus).performClick();
        product(order, "宫保鸡丁").findViewById(R.id.item_takeorderright_plus).performClick();
        idle(10);
        assertEquals(1, unsent().size());
        assertEquals(2.0, unsent().get(0).getQuantity(), 0);
        assertEquals("已点：2.0", text(order, R.id.takeorder_addsum_tv));
        assertEquals("56.0元", text(order, R.id.takeorder_addmoney_tv));
        View hot = row(order.findViewById(R.id.takeorderlv), R.id.takeorder_type_nametv, "热菜");
        assertEquals("2", ((TextView) hot.findViewById(R.id.takeorder_type_subtv)).getText().toString());
        // Minus takes the same line down to 1 instead of removing it.
        product(order, "宫保鸡丁").findViewById(R.id.item_takeorderright_sub).performClick();
        idle(10);
        assertEquals(1.0, unsent().get(0).getQuantity(), 0);
        click(order, R.id.takeorder_jumptomembers);
        follow(order, MenuActivity.class);
    }

    @Test
    public void severalUnitsOrTastesOpenTheUnitAndTasteWindow() throws Exception {
        TakeOrderActivity order = openOrder();
        ((ListView) order.findViewById(R.id.takeorderlv)).performItemClick(null, 2, 2);
        // 可乐 is in the category clicked at position 2, and its plus opens the choice window.
        product(order, "可乐").findViewById(R.id.item_takeorderright_plus).performClick();
        TakeOrder_Select_Activity select = follow(order, TakeOrder_Select_Activity.class);
        checkOption(select, R.id.takeorder_select_unitgridview, "大瓶");
        // Choosing 大瓶 shows its price of 12.0, and one plus makes the quantity 2. The saved line
        // has unit 4, price 12.0 and quantity 2.
        assertEquals("12.0", text(select, R.id.takeorder_select_money));
        click(select, R.id.takeorder_select_plus);
        click(select, R.id.takeorder_select_makesure);
        back(select, order);
        MhtBillProduct cola = unsent().get(0);
        assertEquals("4", cola.getUnitId());
        assertEquals(12.0, cola.getPrice(), 0);
        assertEquals(2.0, cola.getQuantity(), 0);

        ((ListView) order.findViewById(R.id.takeorderlv)).performItemClick(null, 0, 0);
        product(order, "水煮鱼").findViewById(R.id.item_takeorderright_plus).performClick();
        select = follow(order, TakeOrder_Select_Activity.class);
        // 微辣 is already chosen for 水煮鱼, so adding 特辣 saves both, joined by a comma; the count is 2
        // cola + 1 fish = 3.0.
        checkOption(select, R.id.takeorder_select_tastgridview, "特辣");
        click(select, R.id.takeorder_select_makesure);
        back(select, order);
        assertEquals("微辣,特辣", unsent().get(1).getTastes());
        assertEquals("已点：3.0", text(order, R.id.takeorder_addsum_tv));
    }

    private TakeOrderDetailsActivity details(TakeOrderActivity order, String name) {
        // A click on the row's body, not its plus button, opens the details editor for that dish.
        product(order, name).findViewById(R.id.item_takorderright_linearnouse).performClick();
        return follow(order, TakeOrderDetailsActivity.class);
    }

    @Test
    public void detailsEditorChecksQuantityAndTakesPriceWeightAndRequests() throws Exception {
        TakeOrderActivity order = openOrder();
        TakeOrderDetailsActivity d = details(order, "时价海鲜");
        // This dish shows a price row, and once the quantity is valid a price is still required.
        assertEquals(View.VISIBLE, d.findViewById(R.id.takeorder_details_linearlayoutpeice).getVisibility());
        EditText qty = d.findViewById(R.id.takeorder_details_sumet);
        // Each of these is refused with the same toast: empty, negative, three decimals and a
        // trailing dot.
        for (String bad : new String[]{"", "-1", "1.255", "3."}) {
            qty.setText(bad);
            click(d, R.id.takeorder_details_sunmitbtn);
            assertEquals(d.getString(R.string.takeorder_pleaseinputtruesum), toast());
        }
        qty.setText("1");
        click(d, R.id.takeorder_details_sunmitbtn);
        assertEquals(d.getString(R.string.takeorder_pleaseinputprice), toast());
        ((EditText) d.findViewById(R.id.takeorder_details_priceet)).setText("128");
        ((android.widget.CheckBox) d.findViewById(R.id.takeorder_details_typecb)).setChecked(true);
        // The chosen special request and the free text both end up in the saved SpecRequest.
        checkOption(d, R.id.takeorder_details_specialgridview, "少放辣");
        ((EditText) d.findViewById(R.id.takeorder_details_contextet)).setText("分两盘");
        click(d, R.id.takeorder_details_sunmitbtn);
        back(d, order);
        MhtBillProduct seafood = unsent().get(0);
        assertEquals(128.0, seafood.getPrice(), 0);
        assertTrue(seafood.getSpecRequest(), seafood.getSpecRequest().contains("少放辣") && seafood.getSpecRequest().contains("分两盘"));

        d = details(order, "清蒸鲈鱼");
        // This dish shows a weight row, and the weight is saved as the line's AliasesQuantity.
        assertEquals(View.VISIBLE, d.findViewById(R.id.takeorder_details_layout_weight).getVisibility());
        ((EditText) d.findViewById(R.id.takeorder_details_sumet)).setText("1");
        ((EditText) d.findViewById(R.id.takeorder_details_weight)).setText("1.5");
        click(d, R.id.takeorder_details_sunmitbtn);
        back(d, order);
        assertEquals(1.5, unsent().get(1).getAliasesQuantity(), 0);
        // A weight left blank keeps the line's weight.
        d = details(order, "清蒸鲈鱼");
        ((EditText) d.findViewById(R.id.takeorder_details_sumet)).setText("2");
        click(d, R.id.takeorder_details_sunmitbtn);
        back(d, order);
        assertEquals(1.5, unsent().get(1).getAliasesQuantity(), 0);

        // The details editor sets the quantity of the plain line instead of adding a new one.
        product(order, "宫保鸡丁").findViewById(R.id.item_takeorderright_plus).performClick();
        // The plus press just above adds a plain line, and the editor sets its quantity to 3, so
        // there are still three lines.
        d = details(order, "宫保鸡丁");
        ((EditText) d.findViewById(R.id.takeorder_details_sumet)).setText("3");
        click(d, R.id.takeorder_details_sunmitbtn);
        back(d, order);
        assertEquals(3, unsent().size());
        assertEquals(3.0, unsent().get(2).getQuantity(), 0);

        // A line with a taste (微辣 is chosen at first) is not merged into one without.
        for (boolean plain : new boolean[]{true, false}) {
            d = details(order, "水煮鱼");
            ((EditText) d.findViewById(R.id.takeorder_details_sumet)).setText("1");
            idle(10);
            if (plain) ((android.widget.CheckBox) row(d.findViewById(R.id.takeorder_details_tastgridview),
                    R.id.item_takeorder_select, "微辣").findViewById(R.id.item_takeorder_select)).setChecked(false);
            click(d, R.id.takeorder_details_sunmitbtn);
            back(d, order);
        }
        // The plain 水煮鱼 and the one with 微辣 stay as two lines of product 1002.
        assertEquals(2, MenuTest.lines("productId='1002'").size());
    }

    /**
     * Set by openPackage, then read by savePackage and by the package tests.
     */
    private TakeOrderPackagePlusActivity pkg;

    /** Opens the package window for 双人套餐 and returns its 主菜 group's item list. */
    private ViewGroup openPackage(TakeOrderActivity order) {
        ((ListView) order.findViewById(R.id.takeorderlv)).performItemClick(null, 3, 3);
        // 双人套餐 is in the category clicked at position 3. The rows found below require the window
        // to list 主菜 with a limit of 1, 饮料 with 2, and a required group.
        product(order, "双人套餐").findViewById(R.id.item_takeorderright_plus).performClick();
        pkg = follow(order, TakeOrderPackagePlusActivity.class);
        idle(10);
        ViewGroup groups = pkg.findViewById(R.id.takeorder_packageplus_itemlv);
        View main = row(groups, R.id.item_takeorder_packagenametv, "主菜最多选(1)");
        row(groups, R.id.item_takeorder_packagenametv, "饮料最多选(2)");
        row(groups, R.id.item_takeorder_packagenametv, pkg.getString(R.string.other_requiredGroup));
        return main.findViewById(R.id.item_takeorder_packageitemlv);
    }

    /** Presses Done and returns the saved package line's child rows. */
    private List<MhtBillProductPackage> savePackage(TakeOrderActivity order) {
        click(pkg, R.id.takeorder_packageplus_overtv);
        back(pkg, order);
        MhtBillProduct line = unsent().get(0);
        // The package line is saved as complex, and its parts are found as rows with its
        // BillProductId.
        assertTrue(line.getIsComplex());
        return ModelBase.db.findAllByWhere(MhtBillProductPackage.class,
                "billProductId='" + line.getBillProductId() + "'");
    }

    private static void press(ViewGroup items, String name, int buttonId) {
        row(items, R.id.item_takeorder_itempackagenametv, name).findViewById(buttonId).performClick();
        idle(10);
    }

    @Test
    public void packageContentsKeepEachGroupsLimit() throws Exception {
        TakeOrderActivity order = openOrder();
        // Adding 水煮鱼 to 主菜 goes over that group's limit of one and is refused with a toast.
        press(openPackage(order), "水煮鱼", R.id.item_itemtakeorder_packageplustv);
        assertEquals(pkg.getString(R.string.takeorder_sumisoveriserror), toast());
        // Only the chosen parts are saved.
        List<MhtBillProductPackage> parts = savePackage(order);
        // Three parts are saved, each with a quantity above zero.
        for (MhtBillProductPackage part : parts) assertTrue(part.getQuantity() > 0);
        assertEquals(3, parts.size());
    }

    @Test
    public void packageItemTakenToZeroStaysOutWhenSaved() throws Exception {
        TakeOrderActivity order = openOrder();
        ViewGroup mains = openPackage(order);
        // Taking 宫保鸡丁 down first makes room in 主菜, so 水煮鱼 can then be added.
        press(mains, "宫保鸡丁", R.id.item_takeorder_itempackagesubtv);
        press(mains, "水煮鱼", R.id.item_itemtakeorder_packageplustv);
        // Quantities are summed by dish name, so a dish with no saved part counts 0.
        double removed = 0, chosen = 0;
        for (MhtBillProductPackage part : savePackage(order)) {
            String name = ModelBase.db.findById(part.getProductId(), Product.class).getName();
            if (name.equals("宫保鸡丁")) removed += part.getQuantity();
            if (name.equals("水煮鱼")) chosen += part.getQuantity();
        }
        assertEquals(0.0, removed, 0);
        assertEquals(1.0, chosen, 0);
    }

    @Test
    public void searchFindsByCodeShortCodeOrName() throws Exception {
        TakeOrderActivity order = openOrder();
        // The second tab holds the search box and its results.
        click(order, R.id.takeorder_radiobutton2);
        EditText search = order.findViewById(R.id.takeorder_tabright_searchet);
        ListView results = order.findViewById(R.id.takeorder_tabright_searchlv);
        // Each query, by short code, product code or part of the name, must find exactly one dish.
        String[][] cases = {{"gbjd", "宫保鸡丁"}, {"3001", "可乐"}, {"黄瓜", "拍黄瓜"}};
        for (String[] c : cases) {
            search.setText(c[0]);
            idle(10);
            assertEquals(c[0], 1, results.getAdapter().getCount());
            assertNotNull(row(results, R.id.item_takorderright_nametv, c[1]));
        }
        row(results, R.id.item_takorderright_nametv, "拍黄瓜").findViewById(R.id.item_takeorderright_plus).performClick();
        idle(10);
        // The dish added from the search results gets unit 7.
        assertEquals("7", unsent().get(0).getUnitId());
    }
}
