package com.calvoria.ij.interstitial;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADSplashListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helpers: a listener of ads and splashes that records its calls, the main looper's clock and
 * a search of the view tree.
 */
public final class AdTestSupport {

    private AdTestSupport() {
    }

    /**
     * Records each call as a string, in order, e.g. "error 5004" with the error code. onTick is
     * not recorded, so countdowns don't crowd the list.
     */
    static class Events implements ADListener, ADSplashListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onSuccess() {
            calls.add("success");
        }

        @Override
        public void onError(ADError error) {
            calls.add("error " + error.getErrorCode());
        }

        @Override
        public void onClose() {
            calls.add("close");
        }

        @Override
        public void onClicked() {
            calls.add("clicked");
        }

        @Override
        public void onDismissed() {
            calls.add("dismissed");
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /** Runs what the main looper has due within the given milliseconds. */
    public static void idle(long millis) {
        // Advances the looper's clock, so the ads' delayed loads run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The first visible-or-not TextView under root whose text is the given one, or null. */
    public static TextView findText(View root, String text) {
        // contentEquals compares any CharSequence, so text held as a Spanned matches too, not only
        // a String.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
