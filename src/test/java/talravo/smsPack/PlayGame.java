/*
 * Plays one session through every SDKHelper entry in a fixed order and prints a line after each
 * step instead of asserting. Each print call first lets work posted for the step run. It then
 * lists the texts visible on the game window, and on the latest dialog if that still shows,
 * followed by each message logged under the Unity tag. It clears the log so each line holds only
 * that step's messages. Clicks on ad texts act out what the player does between calls, such as
 * closing the interstitial before the native ad is requested.
 */
package talravo.smsPack;

import static com.calvoria.ij.interstitial.AdTestSupport.findText;
import static com.calvoria.ij.interstitial.AdTestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cool.uuu.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game under Robolectric and does Unity's part, printing what each call put on screen
 * or sent to Unity: mvn -B test -Dtest=PlayGame
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGame {
    /**
     * Set once in play and read by print to reach the game's window.
     */
    private Activity game;

    @Test
    public void play() throws InterruptedException {
        // setup() takes the activity through create, start and resume, so its window holds views
        // before any SDK call.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        print("start");
        SDKHelper.SDK_init("0", "0");
        SDKHelper.spBanner(0);
        print("SDK_init, spBanner");
        SDKHelper.visableBanner(false);
        print("visableBanner(false)");
        SDKHelper.spInters();
        print("spInters");
        // Closes the interstitial that spInters put in a dialog by clicking its ╳ text; if no
        // dialog was shown, getLatestDialog gives null and this line throws.
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "╳").performClick();
        SDKHelper.spNative();
        print("spNative");
        SDKHelper.spVidio();
        print("spVidio");
        // Clicking the reward video's text is the player finishing it; the print after it shows
        // what went to Unity in reply.
        findText(game.getWindow().getDecorView(), "p8a reward video").performClick();
        print("the player watches the video");
        SDKHelper.spSplash();
        // A real-time wait, since the splash activity is started after a delay; if none was
        // started by then, getNextStartedActivity gives null and the next line throws.
        Thread.sleep(1000);
        Intent splash = shadowOf(game).getNextStartedActivity();
        System.out.println("spSplash -> starts " + splash.getComponent().getShortClassName());
        // Called directly with the game activity, which hosts the express interstitial it shows.
        new InteractionActivity().Chushihuacha(game);
        print("Chushihuacha");
        SDKHelper.onExit();
        System.out.println("onExit -> finishing " + game.isFinishing());
    }

    /**
     * Calls idle(300) so work posted for the step can finish before the screen is read, then
     * builds one line from the step's name, the visible texts and the Unity messages, and prints
     * it.
     */
    private void print(String call) {
        idle(300);
        StringBuilder out = new StringBuilder(call + " -> screen:");
        texts(game.getWindow().getDecorView(), out);
        // getLatestDialog is null before any dialog and still returns one that was dismissed, so
        // its texts are added only while it shows; after the ╳ click the interstitial's texts drop
        // out.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            out.append(" | dialog:");
            texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            out.append(" | to Unity: ").append(item.msg);
        }
        // Clears the log so the next print lists only messages sent since this one.
        ShadowLog.reset();
        System.out.println(out);
    }

    /**
     * Appends the text of each non-empty TextView, depth first, and skips any view that is not
     * VISIBLE together with all its children; a title reading p10 title 0 appends " [p10 title
     * 0]". Buttons extend TextView, so their labels are listed too.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
