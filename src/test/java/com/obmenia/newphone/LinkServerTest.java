/*
 * Drives the server-address screen that LoginActivity opens, and checks the three ways it yields
 * an address: a typed one checked on submit, a scanned JSON code, and a pick from the discovery
 * popup. Each route ends by reading the address back from the field it lands in. The discovery
 * test also counts the threads running LinkServerActivity.Server code, to see that destroying the
 * screen ends its listener.
 */
package com.obmenia.newphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.obmenia.newphone.start.LinkServerActivity;
import com.obmenia.newphone.start.LoginActivity;
import com.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LinkServerTest extends AppTest {

    private LoginActivity login;

    private LinkServerActivity openManual() {
        login = start(LoginActivity.class, null);
        click(login, R.id.login_selectserver_tv);
        LinkServerActivity link = follow(login, LinkServerActivity.class);
        ((RadioGroup) link.findViewById(R.id.link_server_radiogroup)).check(R.id.link_server_radiobutton2);
        return link;
    }

    @Test
    public void manualAddressIsCheckedThenReturnedToTheLoginField() {
        LinkServerActivity link = openManual();
        EditText address = link.findViewById(R.id.link_serverid_searchet);
        click(link, R.id.link_server_btn);
        assertEquals(link.getString(R.string.start_link_inputipisnone), toast());
        // 256 is outside the 0 to 255 range of an IPv4 part, so this address fails the check.
        address.setText("256.1.1.1");
        click(link, R.id.link_server_btn);
        assertEquals(link.getString(R.string.start_link_inputiperror), toast());
        address.setText(HOST);
        click(link, R.id.link_server_btn);
        back(link, login);
        assertEquals(HOST, text(login, R.id.login_selectserverid_tv));
    }

    @Test
    public void scannedCodeGivesTheAddress() {
        login = start(LoginActivity.class, null);
        click(login, R.id.login_selectserver_tv);
        LinkServerActivity link = follow(login, LinkServerActivity.class);
        click(link, R.id.link_server_btn);
        CaptureActivity scanner = follow(link, CaptureActivity.class);
        // The scanned text is a JSON object whose ip field carries the address.
        scan(scanner, "{\"ip\":\"" + HOST + "\"}");
        back(scanner, link);
        back(link, login);
        assertEquals(HOST, text(login, R.id.login_selectserverid_tv));
    }

    @Test
    public void discoveryListsTheServerAndThePickedOneFillsTheField() {
        LinkServerActivity link = openManual();
        // A one-slot array, because the lambda below can only assign into an effectively final
        // local.
        ListView[] list = new ListView[1];
        waitFor("the discovery reply", () -> {
            // Each try clicks the field again and reads the newest popup, so a reply that arrives
            // after an earlier empty popup is still seen.
            click(link, R.id.link_serverid_autotv);
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            list[0] = popup.getContentView().findViewById(R.id.item_login_selectserver_lv);
            return list[0].getAdapter().getCount() > 0;
        });
        // Each discovery entry is the address, an equals sign, then the shop name.
        assertEquals(HOST + "=川味小馆", list[0].getAdapter().getItem(0));
        list[0].performItemClick(null, 0, 0);
        assertEquals(HOST, text(link, R.id.link_serverid_searchet));

        // Leaving the screen ends its listener.
        long listening = listeners();
        destroy(link);
        waitReal("the listener to end", () -> listeners() == listening - 1);
    }

    /**
     * Counts the threads that have a stack frame in LinkServerActivity.Server; the test compares
     * the count before and after destroy, so listeners from other screens do not affect the
     * result.
     */
    private static long listeners() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals(LinkServerActivity.Server.class.getName()))).count();
    }
}
