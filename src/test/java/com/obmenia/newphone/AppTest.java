package com.obmenia.newphone;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmenia.model.ModelBase;
import com.obmenia.network.Network;
import com.obmenia.network.SyncProcess;
import com.obmenia.newphone.main.MainActivity;
import com.obmenia.newphone.start.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.RestaurantServer;

/**
 * Runs the app in Robolectric against a fresh stand-in server. The app keeps static state
 * (sockets, the database, MyApplication's fields), so it is reset after every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The stand-in server listens here. The app's connection timer dials its empty default
     * address, which is 127.0.0.1, before any login: on a device nothing answers there.
     */
    public static final String HOST = "127.0.0.2";
    protected RestaurantServer server;

    @Before
    public void startServer() throws Exception {
        System.setProperty("obmenia.discovery.address", HOST);
        System.setProperty("obmenia.log.server", "http://" + HOST + ":" + RestaurantServer.HTTP_PORT);
        server = newServer();
        server.start();
    }

    protected static RestaurantServer newServer() throws Exception {
        return new RestaurantServer("stubs/standin/restaurant.json", HOST);
    }

    @After
    public void resetApp() throws Exception {
        stopTimers();
        server.stop();
        Network.closeConnection();
        stopLinkThreads();
        Network.isConnected = false;
        MainActivity.mainhandler = null;
        MyApplication.mainHandler = null;
        MyApplication.serverIp = MyApplication.mUserName = MyApplication.mUserServer = MyApplication.shopId = "";
        SyncProcess.setProcess(0);
        ModelBase.db = null;
        requests.clear();
        controllers.clear();
    }

    /**
     * Each MyApplication instance runs a java.util.Timer that reconnects the static main link
     * for the rest of the process; one test's timers must not race the next test's login. A task
     * already running is let finish, so nothing it posts comes later.
     */
    protected static void stopTimers() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getClass().getName().equals("java.util.TimerThread")) continue;
            java.lang.reflect.Field q = t.getClass().getDeclaredField("queue");
            q.setAccessible(true);
            Object queue = q.get(t);
            java.lang.reflect.Field more = t.getClass().getDeclaredField("newTasksMayBeScheduled");
            more.setAccessible(true);
            java.lang.reflect.Method clear = queue.getClass().getDeclaredMethod("clear");
            clear.setAccessible(true);
            synchronized (queue) {
                more.setBoolean(t, false);
                clear.invoke(queue);
                queue.notify();
            }
            t.join(3000);
        }
    }

    /**
     * The main link's receive and message threads outlive the test, and so do the frames they
     * queued; a late one would close the next test's link or write into its database, so they
     * are ended and dropped here.
     */
    private static void stopLinkThreads() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().equals(Network.class.getName())
                        && (frame.getMethodName().equals("Receive") || frame.getMethodName().equals("HandleMessage"))) {
                    t.interrupt();
                    t.join(3000);
                    break;
                }
            }
        }
        receivedFrames().clear();
    }

    /** The frames the main link has read and not yet handled. */
    protected static java.util.Queue<?> receivedFrames() throws Exception {
        java.lang.reflect.Field queue = Network.class.getDeclaredField("_recievedMessages");
        queue.setAccessible(true);
        return (java.util.Queue<?>) queue.get(null);
    }

    /** Idles the paused main looper with short real sleeps until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " (sync " + SyncProcess.getProcess()
                    + ", link " + Network.isConnected + ")");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits in real time, without running the main looper, until a background thread has done
     * its part; then runs what is due on the main looper. The app polls its own progress from
     * the main looper, so this keeps the poll from running before the link is up.
     */
    protected static void waitReal(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Plays the host's part: pauses the activity and starts the one it asked for. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        waitFor(expected.getSimpleName() + " to be started", () -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(expected.getName());
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!from.isFinishing() && controllers.containsKey(from)) controllers.get(from).pause().stop();
        ActivityController<T> c = Robolectric.buildActivity(expected, intent);
        T started = c.setup().get();
        controllers.put(started, c);
        requests.put(started, intent);
        return started;
    }

    private static final Map<Activity, Intent> requests = new HashMap<>();
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** Plays the host's part: hands the finished activity's result back to the one that asked. */
    protected static void back(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(requests.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        returnTo(parent);
    }

    /** Plays the host's part: brings a stopped activity back to the front. */
    protected static void returnTo(Activity parent) {
        ActivityController<?> c = controllers.get(parent);
        if (c != null && !parent.isFinishing()) c.restart().start().resume();
        idle(10);
    }

    /** Plays the host's part: destroys an activity that was left. */
    protected static void destroy(Activity a) {
        controllers.get(a).pause().stop().destroy();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        T activity = c.setup().get();
        controllers.put(activity, c);
        return activity;
    }

    /** Types what the camera would have read into the scanner stand-in and confirms it. */
    protected static void scan(Activity scanner, String code) {
        ViewGroup root = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) root.getChildAt(0)).setText(code);
        root.getChildAt(1).performClick();
    }

    /** The message of the newest result dialog (item_menu_cuicaiok), or "" when none shows. */
    protected static String dialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView tv = d == null || !d.isShowing() ? null : d.findViewById(R.id.item_menu_dialog_tv);
        return tv == null ? "" : tv.getText().toString();
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** All the texts of the visible TextViews under the view, one per line. */
    public static String screenText(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(screenText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
