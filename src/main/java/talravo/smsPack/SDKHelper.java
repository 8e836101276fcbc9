/*
 * Static bridge between Unity and the ad and payment modules. It holds ad ids, resource ids and a
 * product table as mutable static fields. init stores the activity and hands the configuration to
 * FileDown. The sp* methods forward to Ad4399Main, and getVidioSuccess reports a video result back
 * to Unity by message. init must come before spSplash, because the splash start uses the stored
 * activity.
 */
package talravo.smsPack;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import cool.uuu.R;

import java.util.Timer;
import java.util.TimerTask;

public class SDKHelper {
    /**
     * Set only by init; spSplash calls startActivity on it, so it is null until init runs.
     */
    static Activity instance;

    /**
     * true 为白包模式
     * 是否使用付费方式交易
     */
    public static boolean WHITEPACK = false;
    public static String SP_NAME = "4399"; // 广告联盟名称
    public static String GET_ID = "24"; // 道具id


    public static String SP_APP_ID = "YOUR_SP_APP_ID"; // 媒体id 针对OPPO/阿里

    //插屏、视频广告
    public static String SP_Inter_ID = "0", SP_Vidio_ID = "0";

    public static int vivo_vidio_id = 0;
    public static String TD_Key = "YOUR_TD_KEY";

    public static String CSJ_APP_ID = "YOUR_CSJ_APP_ID"; // 穿山甲媒体id
    public static String CSJ_KaiPing = "887317034", CSJ_ChiPing = "945142937", CSJ_ShiPing = "945142969", CSJ_HengFu = "945142950", CSJ_YuanSheng = "945142969";


    /**
     * Resource ids grouped into rows by feature, as labelled inline. The whole table goes to
     * FileDown.init. Row 0 holds a single 0.
     */
    public static int[][] res = {
            {
                    0
            },
            {
                    //OPPO红点避让
                    R.id.down,
                    //关闭图标
                    R.layout.closeview_oppo,
                    //OPPO暂停横竖图
                    R.drawable.full_bg_img_l, R.drawable.full_bg_img_p,
                    R.drawable.two_img
            },
            {
                    //OPPO隐私弹窗
                    R.id.acc_yes,
                    R.id.acc_no,
                    R.layout.morygame_landscape,
                    R.layout.morygame_portrait,
                    R.layout.morygame2_landscape,
                    R.layout.morygame2_portrait,
                    R.layout.morygame3_landscape,
                    R.layout.morygame3_portrait
            },
            {
                    //穿山甲
                    R.layout.activity_native_ad,
                    R.id.layout_container,
                    R.layout.activity_informationflowadvertising,
                    R.id.splash_container

            },
            {
                    //广点通
                    R.layout.activity_gdtnativead_demo2,
                    R.id.jf_app_layout,
                    R.layout.activity_splash2,
                    R.id.image/*点击监听*/,
                    R.id.skipView/*计时器*/
            },
            {
                    //广点通闪屏
                    R.layout.activity_splash,
                    R.id.layout_splash_container
            }
    };

    /**
     * 商品信息
     */
    public static String[][] smsInfo = {
            /*金额单位：分,右面依次是：商品名称，商品描述*/
            {"200", "商品名称", "商品描述"},
            {"300", "商品名称", "商品描述"},
            {"400", "商品名称", "商品描述"}};

    public static String SP_Splash_ID = "0";
    public static String SP_Banner_ID = "0";
    /**
     * One slot only; SDK_native writes by index, so any index other than 0 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String SP_Native_ID[] = {"0"};
    public static String Vivo_Cp_ID = "0";
    public static String Vivo_APP_Key = "YOUR_VIVO_APP_KEY";
    public static String Vivo_APP_ID = "0";

    public static String OPEN_App_ID = "0";
    public static int mRawX = 0;
    public static int mRawY = 0;
    public static final int landscape = 0;
    public static final int portrait = 1;
    public static String Oppo_appSecret = "0";

    /**
     * Keeps the activity for later splash starts, then passes the prop id, network name, resource
     * table and WHITEPACK flag to FileDown.
     */
    public static void init(Activity activity) {
        instance = activity;
        FileDown.init(instance, GET_ID, SP_NAME, res, WHITEPACK, false);
    }

    public static void spVidio() {
        Ad4399Main.showVidio();
    }

    public static void getVidioSuccess(int i) {
        // Sends the number as text to the Unity object "Android_Unity_Ads", method
        // "VideoHandleAds"; i = 2 arrives there as "2".
        UnityPlayer.UnitySendMessage("Android_Unity_Ads", "VideoHandleAds", Integer.toString(i));
    }

    /**
     * 插屏广告
     */
    public static void spInters() {
        Ad4399Main.ChaPingShow();
    }

    /**
     * 原生广告
     */
    public static void spNative() {
        Ad4399Main.onNativeAdShow();
    }

    /**
     * 横幅广告
     */
    public static void spBanner(int position) {
        // The position argument is not forwarded; 0 is passed in every case.
        Ad4399Main.BannerShow(0);
    }

    /**
     * 设置横幅广告可见
     *
     * @param visible
     */
    public static void visableBanner(boolean visible) {
        Ad4399Main.setBannerVisable(visible);
    }

    /**
     * 开屏广告
     */
    public static void spSplash() {
        // Only an empty id skips the splash; the default "0" is not empty, so the splash still
        // starts.
        if ("".equals(SP_Splash_ID))
            return;
        // The splash activity starts 500 ms later from the Timer's background thread, not from the
        // caller; the Timer ends its thread once the task has run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                instance.startActivity(new Intent(instance, SplashActivity.class));
            }
        }, 500);
    }

    public static void onExit() {
        // Exit handling is left entirely to FileDown.
        FileDown.onExit();
    }


    public static void PaySuccess(int x) {

    }

    public static void PayFailure(int x) {

    }

    public static void PayShow(int x) {

    }

    public static void SDK_native1() {
    }

    /**
     * The interstitial and video ids are stored before Ad4399Main.initSDK is called, so they are
     * in place by the time that call runs.
     */
    public static void SDK_init(String interId, String vidioId) {
        SP_Inter_ID = interId;
        SP_Vidio_ID = vidioId;
        Ad4399Main.initSDK();

    }


    /**
     * Overwrites the native id at the given slot; see SP_Native_ID for the allowed index.
     */
    public static void SDK_native(int index, String id) {
        SP_Native_ID[index] = id;

    }
}
