package com.obmenia.newphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;

import com.obmenia.newphone.start.LoginActivity;
import com.obmenia.newphone.start.MyApplication;
import com.obmenia.newphone.start.NewGuide;
import com.obmenia.newphone.start.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

    @Test
    public void firstLaunchShowsVersionThenGuideWhoseLastPageOpensLogin() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("V2.0", text(welcome, R.id.txtVersion));
        System.out.println("macId=" + MyApplication.macId);
        NewGuide guide = follow(welcome, NewGuide.class);
        android.support.v4.view.ViewPager pager = guide.findViewById(R.id.newguide_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        View button = guide.findViewById(R.id.newguide_imagebutton);
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertTrue(guide.isFinishing());
        follow(guide, LoginActivity.class);
    }
}
