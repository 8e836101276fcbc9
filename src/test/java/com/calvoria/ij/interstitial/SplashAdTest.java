/*
 * Robolectric tests of NativeSplashAd, GdtSplashAd and TTSplashAd, each built into a container
 * with a separate skip view. Each test shows a splash and ends it either by skip or by letting
 * about 5 s of looper time pass, then checks that success and dismissed are called. With one no-ad
 * load, the native forms fall back to an SDK splash in the same container.
 */
package com.calvoria.ij.interstitial;

import static com.calvoria.ij.interstitial.AdTestSupport.findText;
import static com.calvoria.ij.interstitial.AdTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.v.view.AdNativeSplash;
import com.qq.e.comm.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    private Activity activity;
    private AdTestSupport.Events events;
    private FrameLayout container;
    private TextView skip;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        events = new AdTestSupport.Events();
        FrameLayout root = new FrameLayout(activity);
        container = new FrameLayout(activity);
        skip = new TextView(activity);
        // Starting INVISIBLE lets the tests see that a splash shows the skip view.
        skip.setVisibility(View.INVISIBLE);
        root.addView(container);
        root.addView(skip);
        activity.setContentView(root);
        StandIn.noAdLoads = 0;
    }

    @Test
    public void nativeSplashAdShowsTheNativeSplashAndFallsBackToTheSdkSplash() {
        new NativeSplashAd(activity, container, skip, 0, false, "0", events);
        idle(200);
        // NativeSplashAd wraps its AdNativeSplash one layer deeper than GdtSplashAd, whose splash
        // is the container's direct child.
        assertTrue(((ViewGroup) container.getChildAt(0)).getChildAt(0) instanceof AdNativeSplash);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals(Arrays.asList("success", "dismissed"), events.calls);

        StandIn.noAdLoads = 1;
        new NativeSplashAd(activity, container, skip, 0, false, "0", events);
        idle(200);
        // One child only: the earlier splash is not left in the container beside the SDK splash.
        assertEquals(1, container.getChildCount());
        assertNotNull(findText(container, "p2 splash"));
        // With no skip click, 5 s of looper time ends the splash, which still reports dismissed.
        idle(5000);
        assertEquals(Arrays.asList("success", "dismissed", "success", "dismissed"), events.calls);
    }

    @Test
    public void gdtSplashAdShowsTheNativeSplashAndFallsBackToTheSdkSplash() {
        new GdtSplashAd(activity, container, skip, 0, false, "0", events);
        idle(200);
        assertTrue(container.getChildAt(0) instanceof AdNativeSplash);
        idle(5000);
        assertEquals(Arrays.asList("success", "dismissed"), events.calls);

        StandIn.noAdLoads = 1;
        new GdtSplashAd(activity, container, skip, 0, false, "0", events);
        idle(200);
        assertEquals(1, container.getChildCount());
        assertNotNull(findText(container, "p2 splash"));
        // The skip view ends the SDK splash too.
        skip.performClick();
        assertEquals(Arrays.asList("success", "dismissed", "success", "dismissed"), events.calls);
    }

    @Test
    public void ttSplashAdShowsTheFadSplashAndMapsSkipAndTimeOverToDismissed() {
        new TTSplashAd(activity, container, skip, 0, false, "0", events);
        idle(200);
        // TTSplashAd shows its own splash view rather than a native template.
        assertNotNull(findText(container, "f2 splash"));
        skip.performClick();
        assertEquals(Arrays.asList("success", "dismissed"), events.calls);

        new TTSplashAd(activity, container, skip, 0, false, "0", events);
        // 5200 ms ends the second splash by time. Both skip and time over give dismissed.
        idle(5200);
        assertEquals(1, container.getChildCount());
        assertEquals(Arrays.asList("success", "dismissed", "success", "dismissed"), events.calls);
    }

    @Test
    public void anEmptySplashIdGivesOnError() {
        new TTSplashAd(activity, container, skip, 0, false, "nobody", events);
        new NativeSplashAd(activity, container, skip, 0, false, "nobody", events);
        idle(200);
        // Both constructors report onError with -1 without throwing, and no success follows.
        assertEquals(Arrays.asList("error -1", "error -1"), events.calls);
    }
}
