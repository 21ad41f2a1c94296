/*
 * Covers logging in against the test host: a login that stores the account and syncs the areas and
 * tables, refusals for missing fields, for a wrong password and for an unreachable server, and the
 * intro pages. fill and loginAndSync are static so that other test classes can reuse this login
 * path before they work on their own screens.
 */
package com.obmenia.newphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.GridView;

import com.obmenia.model.LoginInfo;
import com.obmenia.model.ModelBase;
import com.obmenia.network.Network;
import com.obmenia.newphone.main.MainActivity;
import com.obmenia.newphone.start.LoginActivity;
import com.obmenia.newphone.start.LoginJumptoIntrActivity;

import android.support.v4.view.ViewPager;

import org.junit.Test;

public class LoginTest extends AppTest {

    /**
     * Starts a fresh LoginActivity and types the three fields without submitting, so each test
     * decides when to press login.
     */
    static LoginActivity fill(String server, String user, String pwd) {
        LoginActivity login = start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.login_selectserverid_tv)).setText(server);
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_userpwd)).setText(pwd);
        return login;
    }

    /** Logs in as the waiter and plays the host until MainActivity shows the synced tables. */
    static MainActivity loginAndSync() {
        LoginActivity login = fill(HOST, "waiter", "8888");
        click(login, R.id.login_submit);
        // Both conditions are needed: the account row with id 1234 is written from the login
        // reply, while Network.isConnected reports the main link; MainActivity is followed only
        // after both hold.
        waitReal("the login reply and the main link",
                () -> ModelBase.db.findById("1234", LoginInfo.class) != null && Network.isConnected);
        return follow(login, MainActivity.class);
    }

    @Test
    public void loginSyncsAndOpensTheTablesOfTheFirstArea() {
        MainActivity main = loginAndSync();
        LoginInfo saved = ModelBase.db.findById("1234", LoginInfo.class);
        assertEquals("waiter", saved.getLoginname());
        assertEquals(HOST, saved.getLoginserver());
        GridView areas = main.findViewById(R.id.horizontal_gridview);
        // The synced data gives two areas, and the main grid shows the tables of the first one.
        assertEquals(2, areas.getAdapter().getCount());
        assertEquals("大厅", areas.getAdapter().getItem(0));
        GridView tables = main.findViewById(R.id.main_gridview);
        assertEquals(3, tables.getAdapter().getCount());
        String grid = screenText(tables);
        // The grid text is passed as the message, so a failure shows what the cells held.
        assertTrue(grid, grid.contains("A1") && grid.contains("空闲") && grid.contains("停用"));
    }

    @Test
    public void emptyUserOrServerOnlyToasts() {
        LoginActivity login = fill(HOST, "", "8888");
        click(login, R.id.login_submit);
        assertEquals(login.getString(R.string.start_login_serverandcustomernameisneed), toast());
        // A fresh screen for the second case, so the first toast and the typed fields do not carry
        // over.
        login = fill("", "waiter", "8888");
        click(login, R.id.login_submit);
        assertEquals(login.getString(R.string.start_login_serverandcustomernameisneed), toast());
        // Neither refusal reaches the server, so no account is stored.
        assertEquals(null, ModelBase.db.findById("1234", LoginInfo.class));
    }

    @Test
    public void wrongPasswordShowsTheServersTextAndStoresNothing() {
        LoginActivity login = fill(HOST, "waiter", "0000");
        click(login, R.id.login_submit);
        // The toast carries the server's own refusal text rather than a string resource.
        waitFor("the refusal", () -> toast().equals("用户名或密码错误"));
        assertEquals(null, ModelBase.db.findById("1234", LoginInfo.class));
        // After the refusal the submit button goes back to its login label.
        assertEquals(login.getString(R.string.start_login_login), text(login, R.id.login_submit));
    }

    @Test
    public void serverThatDoesNotAnswerGivesTheConnectionError() {
        server.stop();
        LoginActivity login = fill(HOST, "waiter", "8888");
        click(login, R.id.login_submit);
        // The message names the host and the port the client dialled.
        waitFor("the connection error", () -> toast().startsWith("连接服务器 " + HOST + ":11012失败"));
    }

    @Test
    public void introPagesShowFourPreviews() {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.jumptowatch);
        LoginJumptoIntrActivity intro = follow(login, LoginJumptoIntrActivity.class);
        ViewPager pager = intro.findViewById(R.id.loginjumptomain_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
    }
}
