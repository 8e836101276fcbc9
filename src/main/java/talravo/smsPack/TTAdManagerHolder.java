package talravo.smsPack;

import com.bytedance.sdk.openadsdk.TTAdManager;

/**
 * Holds the one com.bytedance ad manager of the game.
 */
public class TTAdManagerHolder {
    private static TTAdManager manager;

    /**
     * Synchronized so concurrent first calls create only one manager.
     */
    public static synchronized TTAdManager get() {
        if (manager == null) {
            manager = new TTAdManager();
        }
        return manager;
    }
}
