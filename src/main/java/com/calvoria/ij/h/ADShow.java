package com.calvoria.ij.h;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;

import com.calvoria.ij.ads.AdPlatformSelector;
import com.calvoria.ij.ads.AdSlot2;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.NativeRewardData;

/**
 * The SDK's entry to its configuration: the shipped assets/ad_config.json, read on first use.
 */
public final class ADShow {
    private static final ADShow INSTANCE = new ADShow();

    private AdPlatformSelector selector;
    private boolean report;
    private final Map<String, NativeRewardData> rewardData = new HashMap<>();

    private ADShow() {
    }

    public static ADShow getInstance() {
        return INSTANCE;
    }

    /**
     * The selector built from the shipped configuration; a missing or broken file leaves an empty
     * one.
     */
    public synchronized AdPlatformSelector getSelector(Context context) {
        // Built once and cached; a failed read is not retried, since the empty selector is kept.
        if (selector == null) {
            JSONArray positions = new JSONArray();
            // try-with-resources closes the asset stream on every path, including a parse failure.
            try (InputStream in = context.getAssets().open("ad_config.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                JSONObject config = new JSONObject(out.toString("UTF-8"));
                report = config.optBoolean("Report");
                // optJSONArray gives null when Positions is absent or not an array, hence the null
                // check below.
                positions = config.optJSONArray("Positions");
            } catch (Exception e) {
                AdLogger.error("ad", "ad_config.json", e);
            }
            selector = new AdPlatformSelector(positions == null ? new JSONArray() : positions);
        }
        return selector;
    }

    public String getPOSID(Context context, int type, String adUid, int sort) {
        return getSelector(context).getPlatformKey(type, adUid, sort);
    }

    public String getAppId(Context context, int type, String adUid, int sort) {
        return getSelector(context).getPlatformName(type, adUid, sort);
    }

    public AdSlot2 getSlot(Context context, int type, String adUid, int sort) {
        return getSelector(context).getPlatformAt(type, adUid, sort);
    }

    /**
     * Loads the configuration first, so report holds the file's value rather than the false
     * default.
     */
    public static boolean isReport(Context context) {
        INSTANCE.getSelector(context);
        return INSTANCE.report;
    }

    /** Keeps the reward data for the video screen that is started with this key. */
    public synchronized void putRewardData(String key, NativeRewardData data) {
        rewardData.put(key, data);
    }

    /** Hands the video screen the reward data kept under its key, once. */
    public synchronized NativeRewardData takeRewardData(String key) {
        // remove makes a second take for the same key return null.
        return rewardData.remove(key);
    }
}
