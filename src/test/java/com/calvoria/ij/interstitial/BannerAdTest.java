/*
 * Robolectric tests of BannerAd and BannerAd2. Each test builds an ad on a live test activity,
 * runs the main looper so the ad loads and shows, then checks the view tree and the calls recorded
 * by AdTestSupport.Events. The static StandIn.noAdLoads makes the next loads come back with no ad,
 * which drives the fallback from the native banner to the UnifiedBannerView.
 */
package com.calvoria.ij.interstitial;

import static com.calvoria.ij.interstitial.AdTestSupport.findText;
import static com.calvoria.ij.interstitial.AdTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.calvoria.ij.h.BannerPosition;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
    private Activity activity;
    private AdTestSupport.Events events;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        events = new AdTestSupport.Events();
        // StandIn.noAdLoads is static and outlives a test, so each test starts it at zero. Without
        // this reset, a count left over by fallsBackToTheUnifiedBanner would make the next native
        // load fail.
        StandIn.noAdLoads = 0;
    }

    @Test
    public void bottomBannerShowsTheNativeAdAndClosesIt() throws Exception {
        BannerAd banner = new BannerAd(activity, BannerPosition.BOTTOM, 0, true, "0", events);
        // 200 ms of looper time is enough for every load and first display in this class. With
        // less, the container would still be empty.
        idle(200);
        FrameLayout container = (FrameLayout) banner.bannerContainer;
        // BOTTOM places the container at the horizontal centre of the bottom edge.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        assertNotNull(findText(container, "p10 title 0"));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(Collections.singletonList("success"), events.calls);

        View close = findText(container, "x");
        // Hiding the close view sets it GONE rather than INVISIBLE, so it takes no room. It is
        // shown again before the click below.
        banner.setShowClose(false);
        assertEquals(View.GONE, close.getVisibility());
        banner.setShowClose(true);
        banner.setTitleColor("#FF0000");
        // The "#FF0000" string becomes the opaque colour 0xFFFF0000 on the title text.
        assertEquals(0xFFFF0000, findText(container, "p10 title 0").getCurrentTextColor());

        close.performClick();
        assertEquals(Arrays.asList("success", "close"), events.calls);
        // Closing removes every child from the container as well as calling onClose.
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void fallsBackToTheUnifiedBanner() throws Exception {
        // With "nobody" as key there is no native id, so BannerAd goes straight to the
        // UnifiedBannerView.
        BannerAd noNativeId = new BannerAd(activity, BannerPosition.TOP, 0, true, "nobody", events);
        idle(200);
        assertTrue(noNativeId.bannerView instanceof UnifiedBannerView);
        assertNotNull(findText(noNativeId.bannerContainer, "11111111 banner"));

        StandIn.noAdLoads = 1;
        // With one no-ad load queued, the native load fails and this BannerAd falls back to the
        // unified banner. That banner gives the second success.
        BannerAd nativeNoAd = new BannerAd(activity, BannerPosition.BOTTOM, 0, true, "0", events);
        idle(200);
        assertNotNull(findText(nativeNoAd.bannerContainer, "p0 banner"));
        assertEquals(Arrays.asList("success", "success"), events.calls);
    }

    @Test
    public void refreshIsClampedAndVisibilityFollowsSetVisible() throws Exception {
        BannerAd banner = new BannerAd(activity, BannerPosition.BOTTOM, 0, true, "0", events);
        idle(200);
        banner.setRefresh(10);
        // setRefresh clamps its value: 10 is raised to 30, 200 is lowered to 120, and 0 is kept as
        // 0 rather than raised.
        assertEquals(30, banner.refresh);
        banner.setRefresh(200);
        assertEquals(120, banner.refresh);
        banner.setRefresh(0);
        assertEquals(0, banner.refresh);
        banner.setVisible(false);
        assertEquals(View.GONE, banner.bannerContainer.getVisibility());
    }

    @Test
    public void finishingActivityGivesOnErrorAndThrows() {
        activity.finish();
        try {
            // For a finishing activity BannerAd throws, after it has already called onError with
            // code -1. The interstitial controllers in InterstitialAdTest do not throw in this
            // case.
            new BannerAd(activity, BannerPosition.BOTTOM, 0, true, "0", events);
            fail();
        } catch (Exception expected) {
            assertEquals(Collections.singletonList("error -1"), events.calls);
        }
    }

    @Test
    public void bannerAd2ShowsAnAdInAContainerFoundById() throws Exception {
        FrameLayout layout = new FrameLayout(activity);
        layout.setId(0x7f0f0001);
        activity.setContentView(layout);
        // BannerAd2 finds its container by this id in the activity's content, so the layout is set
        // as content first.
        new BannerAd2(activity, 0x7f0f0001, true, "0", events);
        idle(200);
        assertNotNull(findText(layout, "p10 title 0"));
        assertEquals(Collections.singletonList("success"), events.calls);
    }
}
