package talravo.smsPack;

import android.app.Activity;

/**
 * Keeps the game's activity for the bridge, and finishes it when the game exits.
 */
public class FileDown {
    private static Activity activity;

    /**
     * Only the activity is kept; the ids, names and resource table are the bridge's settings.
     */
    public static void init(Activity act, String getId, String spName, int[][] res, boolean whitePack, boolean option) {
        activity = act;
    }

    /**
     * Finishes the activity kept by init; before init, or with no activity set, it does nothing.
     */
    public static void onExit() {
        if (activity != null) {
            activity.finish();
        }
    }
}
