/*
 * Robolectric tests of NativeMediaAdManager, NativeMediaListManager and NativePaster. Results are
 * checked through a Recorder that adds the media listeners' calls to those of
 * AdTestSupport.Events. StandIn.patternType picks the template, and idle gives the looper time for
 * ad loads, video loads and the paster's delayed close button. The tests cover binding and closing
 * ads in a list, and pausing and resuming video with the manager's onStop and onResume. They also
 * cover the scroll hook in the window form, handing a list over, and the paster's layout after a
 * turn to landscape.
 */
package com.calvoria.ij.interstitial;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static com.calvoria.ij.interstitial.AdTestSupport.findText;
import static com.calvoria.ij.interstitial.AdTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.androidquery.util.Constants;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaListListener;
import com.calvoria.ij.h.ADNativeMediaListener;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.calvoria.ij.v.view.AdNative2I2T;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3I;
import com.calvoria.ij.v.view.AdNative3Image;
import com.calvoria.ij.v.view.AdNativeView;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cool.uuu.R;

@RunWith(RobolectricTestRunner.class)
public class NativeMediaTest {
    private Activity activity;
    private FrameLayout container;
    /**
     * A new Recorder per test, since JUnit makes a new test instance each time.
     */
    private final Recorder events = new Recorder();

    /** Records the calls of the media listeners beside those of every ad. */
    private static final class Recorder extends AdTestSupport.Events implements ADNativeMediaListener,
            ADNativeMediaListListener, ADNativeMediaPasterListener {
        /**
         * Ads passed to onLoaded, kept so a test can read their data.
         */
        final List<NativeMediaADData> loaded = new ArrayList<>();

        public void onClose(int index, View view) {
            calls.add("close " + index);
        }

        public void onLoaded(List<NativeMediaADData> ads) {
            calls.add("loaded " + ads.size());
            loaded.addAll(ads);
        }

        public void onPlayStart() {
            calls.add("start");
        }

        public void onPlayStop() {
            calls.add("stop");
        }

        public void onPlayComplete() {
            calls.add("complete");
        }

        public void onPlayError(ADError error) {
            calls.add("play error " + error.getErrorCode());
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // noAdLoads is static, so it is zeroed before each test, and patternType is reset to 1
        // after.
        StandIn.noAdLoads = 0;
    }

    @After
    public void tearDown() {
        StandIn.patternType = 1;
    }

    /** The template view that holds the given view. */
    private static View card(View view) {
        // The view must lie inside an AdNativeView. Otherwise the walk reaches a null parent and
        // throws NullPointerException.
        while (!(view instanceof AdNativeView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void mediaAdManagerShowsBindsPausesResumesAndCloses() {
        StandIn.patternType = 3;
        // The count 2 shows two ads, and patternType 3 gives each an AdNative3Image card.
        NativeMediaAdManager manager = new NativeMediaAdManager(activity, container, true, true, true, 2, events);
        idle(300);
        assertTrue(card(findText(container, "g5 title 1")) instanceof AdNative3Image);

        StandIn.patternType = 2;
        // loadAd on the same manager shows two new ads in AdNative2Image2Text cards, giving the
        // second success.
        manager.loadAd(2);
        idle(100);
        View first = card(findText(container, "g5 title 0"));
        assertTrue(first instanceof AdNative2Image2Text);
        // Closing the first card reports close with index 0, and the second ad moves to index 0.
        findText(first, "x").performClick();
        // A full second lets the second ad's video load and start in its card.
        idle(1000);
        // The second ad, at index 0 now, plays its video in its own card.
        View second = card(findText(container, "g5 title 1"));
        assertNotNull(findText(second, "g5 video 1"));
        // onStop pauses that card's video, which shows the " paused" text; onResume plays it
        // again.
        manager.onStop();
        assertNotNull(findText(second, "g5 video 1 paused"));
        manager.onResume();
        assertNotNull(findText(second, "g5 video 1"));
        assertEquals(Arrays.asList("success", "success", "close 0"), events.calls);
    }

    @Test
    public void windowMediaAdManagerHooksItsScrollViewForVideoAds() {
        StandIn.patternType = 2;
        // This form takes no container argument; the manager's own container holds a ScrollView as
        // its first child.
        NativeMediaAdManager manager = new NativeMediaAdManager(activity, 0, 0, true, true, true, 2, events);
        idle(300);
        ScrollView scroll = (ScrollView) manager.container.getChildAt(0);
        // ViewTreeObserver offers no public way to list its scroll listeners, so the private field
        // and its backing mData list are read by reflection.
        Object listeners = ReflectionHelpers.getField(scroll.getViewTreeObserver(), "mOnScrollChangedListeners");
        assertNotNull(listeners);
        List<?> hooked = ReflectionHelpers.getField(listeners, "mData");
        // With patternType 2 the ads have video, and the manager registers its
        // ScrollExposureListener on the ScrollView's tree observer.
        assertTrue(hooked.stream().anyMatch(l -> l instanceof NativeMediaAdManager.ScrollExposureListener));
    }

    @Test
    public void mediaListManagerHandsTheListOver() {
        new NativeMediaListManager(activity, events).loadAd(2);
        idle(100);
        assertEquals(Arrays.asList("loaded 2"), events.calls);
        // The list reaches onLoaded in load order, so index 1 is the second ad.
        assertEquals("g5 title 1", events.loaded.get(1).getTitle());
    }

    private static Configuration landscape() {
        // Only the orientation is set, which is enough for the paster to switch to its landscape
        // layout in these tests.
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        return landscape;
    }

    @Test
    public void pasterPlaysItsVideoAndShowsTheCloseAfterTheDelay() {
        StandIn.patternType = 2;
        NativePaster nativePaster = new NativePaster(activity, container, true, true, 3, events);
        // 1200 ms covers the load and the video start, so success and start are both recorded.
        idle(1200);
        AdNative2I2T paster = (AdNative2I2T) container.getChildAt(0);
        assertEquals(Arrays.asList("success", "start"), events.calls);
        // Shown in portrait, then turned: the video fills the view.
        nativePaster.onConfigurationChanged(landscape());
        assertEquals(MATCH_PARENT, paster.mediaView.getLayoutParams().height);
        assertEquals(MATCH_PARENT, paster.imageView.getLayoutParams().height);
        // At 1.2 s the close button is still GONE; after 3000 ms more it is VISIBLE.
        assertEquals(View.GONE, paster.closeButton.getVisibility());
        idle(3000);
        assertEquals(View.VISIBLE, paster.closeButton.getVisibility());
        // Clicking the video text plays it to its end, giving complete.
        findText(paster, "g5 video 0").performClick();
        paster.closeButton.performClick();
        assertEquals(Arrays.asList("success", "start", "complete", "close"), events.calls);
        // Closing removes the paster from the container.
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void pasterShowsAnImageAdsThreeImages() {
        StandIn.patternType = 3;
        // With patternType 3 the ad shows three images and no video, so only success is recorded,
        // with no start.
        NativePaster nativePaster = new NativePaster(activity, container, true, true, 0, events);
        idle(300);
        AdNative3I paster = (AdNative3I) container.getChildAt(0);
        assertEquals(Arrays.asList("success"), events.calls);
        nativePaster.onConfigurationChanged(landscape());
        assertEquals(MATCH_PARENT, paster.mediaView.getLayoutParams().height);
        // In landscape both the media view and the image layout fill the height.
        assertEquals(MATCH_PARENT, paster.imageLayout.getLayoutParams().height);
        // The third image view keeps the URL it was loaded from under androidquery's TAG_URL tag,
        // here the first ad's third image.
        assertEquals("https://img.invalid/g5/0/2.png", paster.findViewById(R.id.n3_img3).getTag(Constants.TAG_URL));
        // An image paster closes through closeText rather than a close button.
        paster.closeText.performClick();
        assertEquals(Arrays.asList("success", "close"), events.calls);
    }
}
