package com.calvoria.ij.ads;

import org.json.JSONObject;

/**
 * One configured slot of a position: the network, its weight and order, its app id (name) and
 * position id (key).
 */
public final class AdSlot2 {
    public int platformId;
    public int weight;
    public int order;
    public String name;
    public String key;
    public int closeFlag;
    public int orientation;

    AdSlot2(JSONObject slot) {
        // Absent keys read as 0 or an empty string, so no field is null; Orientation alone
        // defaults to -1.
        platformId = slot.optInt("PlatformId");
        weight = slot.optInt("Weight");
        order = slot.optInt("Order");
        name = slot.optString("Name");
        key = slot.optString("Key");
        closeFlag = slot.optInt("ShowClose");
        orientation = slot.optInt("Orientation", -1);
    }
}
