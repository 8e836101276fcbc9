/*
 * Each test calls one SDKHelper entry the way Unity would, on a game activity freshly launched in
 * setUp. It then checks the result on the game's screen, in a showing dialog, in an intent the
 * game started, or in messages logged under the Unity tag. Ad views are located through findText
 * by the texts the ad classes give them.
 */
package talravo.smsPack;

import static com.calvoria.ij.interstitial.AdTestSupport.findText;
import static com.calvoria.ij.interstitial.AdTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cool.uuu.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's start and each SDKHelper call that Unity makes, as Unity makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKHelperTest {
    /**
     * Built anew in setUp before each test.
     */
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    private View screen() {
        return game.getWindow().getDecorView();
    }

    @Test
    public void gameStartsTheBridge() {
        // Launching the game alone is enough for SDKHelper and UnityPlayerActivity to hold it in
        // their static fields.
        assertSame(game, SDKHelper.instance);
        assertSame(game, UnityPlayerActivity.uact);
        assertNotNull(findText(screen(), "Unity"));
    }

    @Test
    public void rewardVideoPlaysAndUnityIsRewarded() {
        SDKHelper.SDK_init("0", "0");
        idle(100);
        SDKHelper.spVidio();
        idle(100);
        // The click on the video's text acts out the player watching to the end.
        findText(screen(), "p8a reward video").performClick();
        // Or-ed over every Unity log item, so the check passes whatever else was logged and in
        // whatever order, as long as this exact message appears at least once.
        boolean delivered = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            delivered |= item.msg.equals("Android_Unity_Ads.VideoHandleAds(1)");
        }
        assertTrue(delivered);
    }

    @Test
    public void bannerShowsAtTheBottomAndHides() {
        SDKHelper.spBanner(0);
        idle(200);
        TextView title = findText(screen(), "p10 title 0");
        assertNotNull(title);
        // Climbs from the banner's title to the view directly under the content frame, the
        // banner's outermost container; hiding must reach that view, not only the title. If the
        // title were not under the content frame, getParent would reach null and the loop would
        // throw.
        View container = (View) title.getParent();
        while (container.getParent() != game.findViewById(android.R.id.content)) {
            container = (View) container.getParent();
        }
        SDKHelper.visableBanner(false);
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void interstitialAndNativeShow() {
        SDKHelper.spInters();
        idle(200);
        // The interstitial shows in a dialog, while the native ad requested below goes onto the
        // game's own screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), "p12 title 0"));

        SDKHelper.spNative();
        idle(200);
        assertNotNull(findText(screen(), "p5 title 0"));
    }

    @Test
    public void splashStartsAfterItsDelayAndExitFinishes() throws InterruptedException {
        SDKHelper.spSplash();
        Intent started = null;
        // Polls up to 50 times, 50 ms apart, about 2.5 s in real time; if nothing was started,
        // started stays null and the assertion below throws rather than failing.
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(game).getNextStartedActivity();
        }
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());

        SDKHelper.onExit();
        assertTrue(game.isFinishing());
    }

    @Test
    public void expressInterstitialShowsOnTheGame() {
        new InteractionActivity().Chushihuacha(game);
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Dialog wraps the context it is given, so the wrapper's base context is compared to check
        // that the game is the host.
        assertSame(game, ((ContextWrapper) dialog.getContext()).getBaseContext());
        // TTNativeExpressAd.render builds its text as codeId + " express interstitial " + index,
        // so this finds the first ad, index 0, of code id 901121725, and also checks which code id
        // was requested.
        assertNotNull(findText(dialog.getWindow().getDecorView(), "901121725 express interstitial 0"));
    }
}
