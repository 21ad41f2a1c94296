/*
 * Robolectric tests of the launch path, each starting from AppTest's fresh server and reset state.
 * On a first run, WelcomeActivity shows the version and opens a three-page guide whose button
 * appears on the last page and leads to login. With the first-run flag set, the guide finishes
 * itself and goes straight to login. With a stored login, WelcomeActivity reconnects and opens
 * MainActivity, or goes to LoginActivity with a toast when the server refuses the password.
 */
package com.obmenia.newphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.obmenia.model.LoginInfo;
import com.obmenia.model.ModelBase;
import com.obmenia.network.Network;
import com.obmenia.newphone.base.SpUtil;
import com.obmenia.newphone.main.MainActivity;
import com.obmenia.newphone.start.LoginActivity;
import com.obmenia.newphone.start.MyApplication;
import com.obmenia.newphone.start.NewGuide;
import com.obmenia.newphone.start.WelcomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTest {

    @Test
    public void firstLaunchShowsVersionThenGuideWhoseLastPageOpensLogin() {
        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        assertEquals("V2.0", text(welcome, R.id.txtVersion));
        NewGuide guide = follow(welcome, NewGuide.class);
        ViewPager pager = guide.findViewById(R.id.newguide_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        View button = guide.findViewById(R.id.newguide_imagebutton);
        // Index 1 is the middle page, so the button is still hidden; index 2 is the last of the
        // three pages.
        pager.setCurrentItem(1);
        assertEquals(View.INVISIBLE, button.getVisibility());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        follow(guide, LoginActivity.class);
    }

    @Test
    public void laterLaunchGoesFromTheGuideStraightToLogin() {
        // Setting this flag before launch is what makes the guide skip its pages.
        new SpUtil(RuntimeEnvironment.getApplication()).setFirstRun(true);
        NewGuide guide = follow(start(WelcomeActivity.class, null), NewGuide.class);
        assertTrue(guide.isFinishing());
        follow(guide, LoginActivity.class);
    }

    /**
     * Saves a LoginInfo that points at HOST, so WelcomeActivity logs in automatically; the tests
     * use "8888" to be accepted and "wrong" to be refused.
     */
    static void storeLogin(String pwd) {
        new SpUtil(RuntimeEnvironment.getApplication()).setLogined(true);
        LoginInfo info = new LoginInfo();
        info.setLogininfoId("1234");
        info.setLoginserver(HOST);
        info.setLoginname("waiter");
        info.setLoginpwd(pwd);
        ModelBase.db.save(info);
    }

    @Test
    public void autoLoginReconnectsWaitsForTheSyncAndOpensTheTables() {
        storeLogin("8888");
        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        // The next activity is started only after the link comes up, so the test waits for it
        // before following.
        waitFor("the reconnect", () -> Network.isConnected);
        MainActivity main = follow(welcome, MainActivity.class);
        assertEquals("waiter", MyApplication.mUserName);
        assertEquals(2, ((android.widget.GridView) main.findViewById(R.id.horizontal_gridview)).getAdapter().getCount());
    }

    @Test
    public void refusedAutoLoginGoesToLogin() {
        storeLogin("wrong");
        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        waitFor("the reconnect", () -> Network.isConnected);
        follow(welcome, LoginActivity.class);
        // The refusal is shown only as a toast, so the latest toast text is compared with the
        // string resource.
        assertEquals(welcome.getString(R.string.start_loginerrorrelogin), toast());
    }
}
