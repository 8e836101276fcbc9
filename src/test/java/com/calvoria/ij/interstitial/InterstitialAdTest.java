/*
 * Robolectric tests of InterstitialAdController and InterstitialAdController2. Each loads a native
 * ad into a template chosen by StandIn.patternType and shows it in a dialog; on no ad it falls
 * back to an express ad and then to the SDK interstitial. StandIn.noAdLoads sets how many loads in
 * a row come back with no ad, so 1, 2 and 3 reach each later step. When all three fail, a single
 * onError with code 5004 is reported. The tests also cover closing during the load delay, showing
 * again, and a finishing activity.
 */
package com.calvoria.ij.interstitial;

import static com.calvoria.ij.interstitial.AdTestSupport.findText;
import static com.calvoria.ij.interstitial.AdTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.qq.e.comm.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    private Activity activity;
    private AdTestSupport.Events events;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        events = new AdTestSupport.Events();
        // Both StandIn fields are static and outlive a test, so noAdLoads is zeroed here and
        // patternType is reset to 1 after each test.
        StandIn.noAdLoads = 0;
    }

    @After
    public void tearDown() {
        StandIn.patternType = 1;
    }

    /**
     * Returns the decor view of the latest dialog, failing first if that dialog is not showing. A
     * text found under it is therefore really on screen.
     */
    private static View dialogContent() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void nativeAdShowsInTheTemplateOfItsPatternType() {
        // Paired by index with templates: pattern 3 gives AdNative3Image, 4 gives
        // AdNative1Image2Text and 1 gives AdNative2Image2Text.
        int[] patterns = {3, 4, 1};
        Class<?>[] templates = {AdNative3Image.class, AdNative1Image2Text.class, AdNative2Image2Text.class};
        for (int i = 0; i < patterns.length; i++) {
            StandIn.patternType = patterns[i];
            InterstitialAdController2 ad = new InterstitialAdController2(activity, true, "0", events);
            idle(200);
            // The controller's container holds one wrapper whose first child is the template view.
            View template = ((ViewGroup) ad.container.getChildAt(0)).getChildAt(0);
            assertEquals(templates[i], template.getClass());
            assertNotNull(findText(dialogContent(), "p12 title 0"));
        }
        assertEquals(Arrays.asList("success", "success", "success"), events.calls);
    }

    @Test
    public void closeButtonClosesTheDialog() {
        new InterstitialAdController2(activity, true, "0", events);
        idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The native dialog's close view is the "╳" text, not the "x" used by the SDK interstitial
        // below.
        findText(dialogContent(), "╳").performClick();
        assertEquals(Arrays.asList("success", "close"), events.calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noAdFallsBackToExpressThenToTheInterstitial() {
        StandIn.noAdLoads = 1;
        InterstitialAdController2 express = new InterstitialAdController2(activity, true, "0", events);
        // Each fallback step adds a load, so this test allows 400 ms rather than 200.
        idle(400);
        assertNotNull(findText(express.container, "p11 express 0"));
        assertNotNull(findText(dialogContent(), "p11 express 0"));

        StandIn.noAdLoads = 2;
        new InterstitialAdController2(activity, true, "0", events);
        idle(400);
        findText(dialogContent(), "p7 interstitial").performClick();
        // After both the native and the express load failed, the SDK interstitial is shown in a
        // dialog with its own "x" close view.
        findText(dialogContent(), "x").performClick();
        assertEquals(Arrays.asList("success", "success", "close"), events.calls);
    }

    @Test
    public void allThreeFailingGivesOneError() {
        StandIn.noAdLoads = 3;
        new InterstitialAdController2(activity, true, "0", events);
        idle(600);
        // Three failed loads, one per step, give a single onError and no success.
        assertEquals(Collections.singletonList("error 5004"), events.calls);
    }

    @Test
    public void interstitialAdControllerGoesThroughTheSameChain() {
        StandIn.noAdLoads = 2;
        new InterstitialAdController(activity, true, "0", events);
        idle(600);
        assertNotNull(findText(dialogContent(), "p7 interstitial"));
        assertEquals(Collections.singletonList("success"), events.calls);
    }

    @Test
    public void closingWithinTheLoadDelayLoadsNothing() {
        // closeAd comes right after construction, before any looper time passes. Nothing is loaded
        // or reported after that.
        new InterstitialAdController(activity, true, "0", events).closeAd();
        new InterstitialAdController2(activity, true, "0", events).closeAd();
        idle(200);
        StandIn.noAdLoads = 2; // both native loads fail, so both go on to express
        InterstitialAdController express = new InterstitialAdController(activity, true, "0", events);
        InterstitialAdController2 express2 = new InterstitialAdController2(activity, true, "0", events);
        // After 150 ms both controllers have passed their failed native load. Closing them at that
        // point still leaves no success, close or error recorded.
        idle(150);
        express.closeAd();
        express2.closeAd();
        idle(200);
        assertEquals(Collections.emptyList(), events.calls);
    }

    @Test
    public void anUnsupportedNativeTemplateFallsBackToExpress() {
        // Pattern 5 has no native template here, so both controllers show the express ad instead.
        StandIn.patternType = 5;
        AInterstitial[] ads = {new InterstitialAdController(activity, true, "0", events),
                new InterstitialAdController2(activity, true, "0", events)};
        idle(400);
        for (AInterstitial ad : ads) {
            assertNotNull(findText(ad.container, "p11 express 0"));
            assertNotNull(ad.container.getParent()); // shown in a dialog
        }
        assertEquals(Arrays.asList("success", "success"), events.calls);
    }

    @Test
    public void showingAgainMovesTheAdToANewDialog() {
        for (int i = 0; i < 2; i++) {
            AInterstitial ad = i == 0 ? new InterstitialAdController(activity, true, "0", events)
                    : new InterstitialAdController2(activity, true, "0", events);
            idle(200);
            Dialog first = ShadowDialog.getLatestDialog();
            // Calling show() on an ad already shown dismisses the first dialog and puts the same
            // content into a new one.
            ad.show();
            assertFalse(first.isShowing());
            assertNotNull(findText(dialogContent(), "p12 title 0"));
        }
    }

    @Test
    public void aFinishingActivityGivesOnErrorWithoutThrowing() {
        activity.finish();
        // For a finishing activity both controllers only call onError with -1 and do not throw.
        new InterstitialAdController(activity, true, "0", events);
        new InterstitialAdController2(activity, true, "0", events);
        assertEquals(Arrays.asList("error -1", "error -1"), events.calls);
    }
}
