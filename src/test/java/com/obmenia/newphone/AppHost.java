package com.obmenia.newphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.RestaurantServer;

/**
 * The README's start: runs the stand-in server, launches the manifest's launcher activity in
 * Robolectric, starts each activity the app asks for (the host's part), and prints the texts on
 * the screen it reaches. It clicks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        RestaurantServer server = new RestaurantServer("stubs/standin/restaurant.json", "127.0.0.1");
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity current = start(launch);
            // A fixed ten-second window: the loop neither stops early nor asserts anything.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent next = shadowOf(current).getNextStartedActivity();
                // Only the newest request is followed; the activity left behind is not paused or
                // stopped.
                if (next != null) current = start(next);
                // The real sleep gives network and other background threads time between looper
                // idles.
                Thread.sleep(20);
            }
            System.out.println("== " + current.getClass().getSimpleName());
            System.out.print(AppTest.screenText(current.getWindow().getDecorView()));
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component, because the class is loaded by that name.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
