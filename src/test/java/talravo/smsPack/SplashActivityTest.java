/*
 * Launches SplashActivity twice in one test. It checks that each launch puts a splash of a
 * different platform into the splash container, and that the activity finishes once that splash
 * ends: the first through its skip view, the second by running out its showing time.
 */
package talravo.smsPack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvoria.ij.v.view.AdNativeSplash;

import cool.uuu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** The shipped weights 1:1 give platform 1 on the first launch and platform 4 on the next. */
    @Test
    public void showsASplashOfEachConfiguredPlatformAndFinishesAfterDismissal() {
        Activity first = launch();
        ViewGroup container = first.findViewById(R.id.layout_splash_container);
        // The first platform's splash arrives as an AdNativeSplash nested one level inside the
        // container's first child.
        assertTrue(((ViewGroup) container.getChildAt(0)).getChildAt(0) instanceof AdNativeSplash);
        // Clicking the skip view ends the splash, and the activity must be finishing right away,
        // with no looper idle in between.
        first.findViewById(R.id.skipView).performClick();
        assertTrue(first.isFinishing());

        Activity second = launch();
        container = second.findViewById(R.id.layout_splash_container);
        // FADSplash shows its position id followed by " splash", so this splash was loaded for
        // position id f2.
        assertEquals("f2 splash", ((TextView) container.getChildAt(0)).getText().toString());
        // The load answered during launch's 200 ms idle and posted its time-over 5000 ms after
        // that; idling 5000 ms more reaches 5200 ms, past that point, so onAdTimeOver has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(second.isFinishing());
    }

    /**
     * Builds the activity with an explicit intent through setup, then idles 200 ms of main-looper
     * time so loads posted during creation have answered before the caller looks at the views.
     */
    private static Activity launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return activity;
    }
}
