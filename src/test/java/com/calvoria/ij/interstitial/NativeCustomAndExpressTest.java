/*
 * Robolectric tests of NativeCustomAd, NativeCustomListAd, NativeExpressBanner and
 * NativeExpressListLoader. Each is given a Recorder that logs its callbacks into calls and keeps
 * every view or ad it is handed in handed. A test can then check both the order of calls and which
 * exact object came back. Views go into a container set as the activity's content.
 * StandIn.noAdLoads and StandIn.patternType choose no-ad loads and the native template, and the
 * "report" log tag is read to count shows.
 */
package com.calvoria.ij.interstitial;

import static com.calvoria.ij.interstitial.AdTestSupport.findText;
import static com.calvoria.ij.interstitial.AdTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListListener;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADNativeExpressListListener;
import com.calvoria.ij.h.ADNativeExpressListener;
import com.calvoria.ij.v.view.AdNative3Image;
import com.qq.e.ads.nativ.NativeADDataRef;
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
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeCustomAndExpressTest {
    private Activity activity;
    private FrameLayout container;
    /**
     * JUnit makes a new instance of the class for each test, so calls and handed start empty
     * without a reset.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<Object> handed = new ArrayList<>();

    /** Records the calls of every native listener. */
    private final class Recorder implements ADNativeCustomListener, ADNativeCustomListListener,
            ADNativeExpressListener, ADNativeExpressListListener {
        public void onSuccess() {
            calls.add("success");
        }

        public void onError(ADError error) {
            calls.add("error " + error.getErrorCode());
        }

        /**
         * The indexed close of NativeCustomAd: the index is the closed ad's position in its list,
         * and the view is its template.
         */
        public void onClose(int index, View view) {
            calls.add("close " + index);
            handed.add(view);
        }

        /**
         * onClose, onClosed and onLoaded all append to handed, so an index into handed depends on
         * the order of callbacks within a test.
         */
        public void onClose(View view) {
            calls.add("close");
            handed.add(view);
        }

        public void onClosed(View view) {
            calls.add("closed");
            handed.add(view);
        }

        public void onLoaded(List ads) {
            calls.add("loaded " + ads.size());
            handed.addAll(ads);
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // noAdLoads is static and is zeroed before each test; patternType is reset after.
        StandIn.noAdLoads = 0;
    }

    @After
    public void tearDown() {
        StandIn.patternType = 1;
    }

    @Test
    public void nativeCustomAdShowsCountAdsAndClosesOne() {
        StandIn.patternType = 3;
        // The count argument 2 makes two ads show in one list, their titles ending in 0 and 1.
        new NativeCustomAd(activity, -1, -2, container, true, true, 2, "0", new Recorder());
        idle(300);
        TextView second = findText(container, "p5 title 1");
        assertNotNull(findText(container, "p5 title 0"));
        View template = second;
        // Walks up from the second ad's title to its AdNative3Image template, the one patternType
        // 3 picks.
        while (!(template instanceof AdNative3Image)) {
            template = (View) template.getParent();
        }
        assertEquals(Collections.singletonList("success"), calls);
        // One display of the two ads is one show.
        int shows = 0;
        // Counts "report" log lines that start with "show ". Two ads shown in one display must
        // give exactly 1.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("report")) {
            shows += item.msg.startsWith("show ") ? 1 : 0;
        }
        assertEquals(1, shows);

        // The list is the template's grandparent; after the close it drops from two children to
        // one.
        ViewGroup list = (ViewGroup) template.getParent().getParent();
        // The "╳" is searched only inside the second ad's wrapper, so the first ad's close view is
        // not the one clicked.
        findText((ViewGroup) template.getParent(), "╳").performClick();
        assertEquals(Arrays.asList("success", "close 1"), calls);
        // onClose hands back the template view itself. It is first in handed because onSuccess
        // adds nothing there.
        assertSame(template, handed.get(0));
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void nativeCustomAdWithoutAnAdGivesOnError() {
        StandIn.noAdLoads = 1;
        new NativeCustomAd(activity, -1, -2, container, true, true, 1, "0", new Recorder());
        idle(300);
        // With one no-ad load the custom ad has no fallback and reports onError 5004.
        assertEquals(Collections.singletonList("error 5004"), calls);
    }

    @Test
    public void nativeCustomListAdHandsTheListOverAndPassesOnAnErrorWithoutDetails() {
        NativeCustomListAd ad = new NativeCustomListAd(activity, new Recorder());
        ad.loadAd(3);
        idle(100);
        assertEquals(Collections.singletonList("loaded 3"), calls);
        // handed now holds the three NativeADDataRef objects in load order, so index 2 is the
        // third ad.
        assertEquals("g5 title 2", ((NativeADDataRef) handed.get(2)).getTitle());
        // The network reports an ad's error without an error object.
        ad.new NativeListAdListener().onADError((NativeADDataRef) handed.get(0), null);
        assertEquals(Arrays.asList("loaded 3", "error -1"), calls);
    }

    @Test
    public void nativeExpressBannerShowsAndClosesTheRenderedView() {
        new NativeExpressBanner(activity, 300, -2, container, true, false, 1, new Recorder());
        idle(300);
        assertNotNull(findText(container, "g3 express 0"));
        // Clicking the express view's "x" calls onClose and leaves the container empty.
        findText(container, "x").performClick();
        assertEquals(Arrays.asList("success", "close"), calls);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void windowBannerThatMayNotCloseReloadsIntoAnAttachedContainer() {
        // This constructor takes no container; the banner makes its own, reachable as
        // banner.container.
        NativeExpressBanner banner = new NativeExpressBanner(activity, 300, -2, 0, 0, true, false, 1, new Recorder());
        // With canClosed false, a close reloads the ad instead of removing the banner, so a second
        // success follows the close.
        banner.canClosed = false;
        idle(300);
        findText(banner.container, "x").performClick();
        idle(300);
        // The container is still attached after the close and holds a new express view.
        assertNotNull(banner.container.getParent());
        assertNotNull(findText(banner.container, "g3 express 0"));
        assertEquals(Arrays.asList("success", "close", "success"), calls);
    }

    @Test
    public void nativeExpressListLoaderHandsBackViewsAndReportsClose() {
        new NativeExpressListLoader(activity, false, new Recorder()).loadAd(2);
        idle(100);
        assertEquals(Collections.singletonList("loaded 2"), calls);
        ViewGroup view = (ViewGroup) handed.get(1);
        // The loader only hands the views back, so the test attaches and renders this one itself
        // before looking for its "x".
        container.addView(view);
        ((com.qq.e.ads.nativ.NativeExpressADView) view).render();
        findText(view, "x").performClick();
        assertEquals(Arrays.asList("loaded 2", "closed"), calls);
        // onClosed hands back the same view, which lands at index 2 after the two loaded views.
        assertSame(view, handed.get(2));
    }
}
