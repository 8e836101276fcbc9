/*
 * Robolectric tests of RewardAd and RewardAdLoader. Both load a reward video and move to the next
 * id when a load fails; the loader can also fall back to a native video screen in
 * PortraitVideoActivity. Calls are recorded by RewardEvents. failedIds reads the "report" log to
 * check which ids failed and in what order.
 */
package com.calvoria.ij.interstitial;

import static com.calvoria.ij.interstitial.AdTestSupport.findText;
import static com.calvoria.ij.interstitial.AdTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.video.view.PortraitVideoActivity;
import com.qq.e.comm.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardAdTest {
    private Activity activity;
    private View screen;
    private RewardEvents events;

    /**
     * Adds the reward callback to the calls recorded for every ad.
     */
    static final class RewardEvents extends AdTestSupport.Events implements ADRewardListener {
        @Override
        public void onReward() {
            calls.add("reward");
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        screen = activity.getWindow().getDecorView();
        events = new RewardEvents();
        StandIn.noAdLoads = 0;
    }

    @After
    public void tearDown() {
        StandIn.patternType = 1;
    }

    /** Clicks the shown video to its end, then its close view. */
    private void watchAndClose(View root, String video) {
        // Clicking the video text plays it to its end, which gives the reward before the close.
        findText(root, video).performClick();
        findText(root, "x").performClick();
        assertEquals(Arrays.asList("success", "reward", "close"), events.calls);
    }

    /** The ids of the reported load errors, each checked against the id that failed. */
    private static List<String> failedIds() {
        List<String> ids = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("report")) {
            if (item.msg.startsWith("error")) {
                // Takes the token after " pos=" up to the next space. For a message like "error
                // pos=p8a x no ad for p8a" it gives "p8a". If there is no such token, replaceAll
                // leaves the whole message and the check below fails.
                String id = item.msg.replaceAll(".* pos=(\\S*) .*", "$1");
                assertTrue(item.msg, item.msg.endsWith("no ad for " + id));
                ids.add(id);
            }
        }
        return ids;
    }

    @Test
    public void autoShowLoadsShowsRewardsAndCloses() {
        new RewardAd(activity, true, "0", events);
        idle(200);
        watchAndClose(screen, "p8a reward video");
        // After the close, the video view is gone from the activity's window.
        assertNull(findText(screen, "p8a reward video"));
    }

    @Test
    public void aLoadErrorMovesToTheNextIdAndTheLastGivesOnError() {
        // The first RewardAd fails on p8a, then on p8b, and reports 5004. The third no-ad load
        // carries over to the next RewardAd: its p8a fails, so p8b is shown.
        StandIn.noAdLoads = 3;
        new RewardAd(activity, true, "0", events);
        idle(200);
        assertEquals(Arrays.asList("error 5004"), events.calls);
        assertEquals(Arrays.asList("p8a", "p8b"), failedIds());

        new RewardAd(activity, true, "0", events);
        idle(200);
        assertEquals("p8b reward video", findText(screen, "p8b reward video").getText().toString());
    }

    @Test
    public void showAdRefusesAnExpiredOrShownAd() {
        RewardAd ad = new RewardAd(activity, false, "0", events);
        ad.loadAd(false);
        idle(200);
        // Thirty minutes of looper time (1,800,000 ms) leave the loaded ad expired, so showAd
        // returns false.
        idle(30 * 60 * 1000);
        assertFalse(ad.showAd());
        ad.loadAd(false);
        idle(200);
        assertTrue(ad.showAd());
        // An ad shows only once; a second showAd without a new load returns false.
        assertFalse(ad.showAd());
    }

    @Test
    public void loaderShowsTheRewardVideo() {
        RewardAdLoader loader = new RewardAdLoader(activity, "0", events);
        loader.loadAd();
        idle(200);
        assertTrue(loader.showAd());
        watchAndClose(screen, "p8a reward video");
    }

    @Test
    public void loaderFallsBackToTheNativeVideoScreen() {
        StandIn.patternType = 2;
        // Five no-ad loads make p8a and p8b fail in turn over the retries. 40.5 s of looper time
        // covers these and the native load that follows.
        StandIn.noAdLoads = 5;
        RewardAdLoader loader = new RewardAdLoader(activity, "0", events);
        loader.loadAd();
        idle(40_500);
        assertEquals(Arrays.asList("p8a", "p8b", "p8a", "p8b", "p8a"), failedIds());
        assertTrue(loader.showAd());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PortraitVideoActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the activity is built from it by hand.
        Activity video = Robolectric.buildActivity(PortraitVideoActivity.class, intent).setup().get();
        View root = video.getWindow().getDecorView();
        assertNull(findText(root, "p4 video 0"));
        idle(1000); // the video loads, and the loader's broadcast starts it
        watchAndClose(root, "p4 video 0");
        // Closing the video also finishes PortraitVideoActivity.
        assertTrue(video.isFinishing());
    }

    @Test
    public void loaderWithNoIdsGivesOnErrorAfterThreeTries() {
        // With "nobody" as key there are no ids, and onError 5004 comes once after the loader's
        // tries. 60 s covers all of them.
        new RewardAdLoader(activity, "nobody", events).loadAd();
        idle(60_000);
        assertEquals(Arrays.asList("error 5004"), events.calls);
    }
}
