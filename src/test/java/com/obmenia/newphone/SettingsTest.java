/*
 * Tests of the settings screen reached from the tables screen after login. They cover the link
 * state, the auto-print and auto-login switches, the log folder and log upload, base-data sync
 * with and without a server, and the current server and current user screens. settings() logs in,
 * opens settings and keeps the main screen in a field. The sync and log-out tests use that field
 * after leaving settings. The log-out test swaps in a SecurityManager so that the app's
 * System.exit can be seen without ending the test run.
 */
package com.obmenia.newphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obmenia.network.Network;
import com.obmenia.newphone.base.SpUtil;
import com.obmenia.newphone.main.CurrentServerActivity;
import com.obmenia.newphone.main.MainActivity;
import com.obmenia.newphone.main.SetActivity;
import com.obmenia.newphone.main.SetCurrent_LoginUser_Activity;
import com.obmenia.newphone.start.LogToFile;
import com.obmenia.newphone.start.LoginActivity;
import com.obmenia.newphone.start.MyApplication;
import com.obmenia.newphone.start.NewGuide;
import com.obmenia.newphone.start.WelcomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.security.Permission;

public class SettingsTest extends AppTest {

    /**
     * Set by settings(); the sync test returns to it and the log-out test checks that it is
     * finishing.
     */
    private MainActivity main;

    private SetActivity settings() {
        main = LoginTest.loginAndSync();
        click(main, R.id.main_setbtn);
        return follow(main, SetActivity.class);
    }

    @Test
    public void linkStateAutoLoginAndAutoPrintToggles() {
        SetActivity set = settings();
        assertEquals(set.getString(R.string.set_linknormal), text(set, R.id.set_tagstate));
        assertEquals("waiter", text(set, R.id.set_current_username));
        assertEquals(View.VISIBLE, set.findViewById(R.id.lineAutoPrintBill).getVisibility());
        CheckBox print = set.findViewById(R.id.chkAutoPrintBill);
        // Checking auto-print is saved at once, as the read back through SpUtil shows.
        print.setChecked(true);
        assertTrue(new SpUtil(set).isPrintBill());
        CheckBox auto = set.findViewById(R.id.set_autologin_typecb);
        assertTrue(auto.isChecked());
        // With auto-login turned off, a fresh welcome screen goes on to NewGuide.
        auto.setChecked(false);
        follow(start(WelcomeActivity.class, null), NewGuide.class);
    }

    @Test
    public void logFolderDialogShowsThePath() {
        SetActivity set = settings();
        click(set, R.id.set_OpenLogFolder);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.endsWith(LogToFile.getLogPath()));
    }

    @Test
    public void logUploadToastsTheServersAnswerForEachFile() throws Exception {
        SetActivity set = settings();
        waitFor("the shop id", () -> !MyApplication.shopId.isEmpty());
        // An empty log file is added, so one file gets the empty-file answer instead of being
        // uploaded.
        new FileWriter(new File(LogToFile.getLogPath(), "empty.log")).close();
        ShadowToast.reset();
        click(set, R.id.set_UploadLogs);
        // Each log file gets exactly one toast, so the wait ends when the toast count equals the
        // file count; all files but the empty one reach the server.
        int files = new File(LogToFile.getLogPath()).listFiles().length;
        waitFor("a toast per file", () -> ShadowToast.shownToastCount() == files);
        assertTrue(ShadowToast.showedToast("上传成功") && ShadowToast.showedToast("empty.log是空文件"));
        assertEquals(files - 1, server.uploads().size());

        // With no shop id every file is refused, again with one toast per file.
        MyApplication.shopId = "";
        ShadowToast.reset();
        click(set, R.id.set_UploadLogs);
        waitFor("the refusals", () -> ShadowToast.shownToastCount() == files);
        assertTrue(ShadowToast.showedToast("缺少门店编号"));
    }

    @Test
    public void syncBaseDataShowsProgressThenRefreshesTheTables() throws Exception {
        SetActivity set = settings();
        Pos.open("A01", 2);
        click(set, R.id.set_sync_base_data);
        // While syncing, the progress frame shows and the auto-login box is disabled until the
        // sync ends.
        assertEquals(View.VISIBLE, set.findViewById(R.id.setting_progress_frame).getVisibility());
        assertFalse(set.findViewById(R.id.set_autologin_typecb).isEnabled());
        waitFor("the sync to finish", () -> set.findViewById(R.id.setting_progress_frame).getVisibility() == View.GONE);
        returnTo(main);
        // A01 was opened on the server with no dishes, so after the refresh its cell shows 0.0.
        assertEquals("0.0", TablesTest.cellText(main, 0, R.id.item_fraga_money));
    }

    @Test
    public void syncWithNoServerShowsTheErrorAndLeavesTheScreenUsable() {
        SetActivity set = settings();
        server.stop();
        // The wait makes sure the sync below runs with no link, so it ends in the error dialog.
        waitReal("the link to drop", () -> !Network.isConnected);
        click(set, R.id.set_sync_base_data);
        waitFor("the error", () -> dialog().startsWith("同步数据发生错误"));
        // After the error, the progress frame is hidden, the box is enabled again and the rows
        // still open their screens.
        assertEquals(View.GONE, set.findViewById(R.id.setting_progress_frame).getVisibility());
        assertTrue(set.findViewById(R.id.set_autologin_typecb).isEnabled());
        click(set, R.id.set_linearlayout2);
        follow(set, SetCurrent_LoginUser_Activity.class);
    }

    @Test
    public void currentServerShowsTheAddressAndLogsInAgain() {
        SetActivity set = settings();
        click(set, R.id.set_linearlayout1);
        CurrentServerActivity current = follow(set, CurrentServerActivity.class);
        assertEquals("当前服务器：" + HOST, text(current, R.id.current_server_serverid));
        assertEquals(current.getString(R.string.set_linknormal), text(current, R.id.current_server_statetv));
        click(current, R.id.current_server_btn);
        follow(current, LoginActivity.class);
    }

    @Test
    public void currentUserShowsTheNameAndLogOutEndsTheApp() {
        SetActivity set = settings();
        click(set, R.id.set_linearlayout2);
        SetCurrent_LoginUser_Activity user = follow(set, SetCurrent_LoginUser_Activity.class);
        assertEquals("waiter", text(user, R.id.current_loginuser_serverid));
        int[] exit = {-1};
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so only exit is refused; checkExit records the status
        // and throws, which unwinds out of the click instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit refused during the test");
            }
        });
        try {
            click(user, R.id.set_currentloginuser_btn);
            // Reached only if the click returns without calling System.exit.
            fail("log out did not end the app");
        } catch (SecurityException expected) {
            assertEquals(0, exit[0]);
        } finally {
            // The earlier manager is put back even when an assertion fails, so later tests run
            // under it again.
            System.setSecurityManager(before);
        }
        // Logging out also finishes the main and settings screens.
        assertTrue(main.isFinishing() && set.isFinishing());
    }
}
