package com.calvoria.ij.ads;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Data object of one position type: adUid to its slots. An adUid whose value is not an array
 * or holds no usable slot is left out.
 */
public final class PositionConfig {
    public Map<String, SlotData> slots = new HashMap<>();

    PositionConfig(JSONObject data) {
        Iterator<String> adUids = data.keys();
        while (adUids.hasNext()) {
            String adUid = adUids.next();
            JSONArray array = data.optJSONArray(adUid);
            if (array != null) {
                SlotData slotData = new SlotData(array);
                // Only non-empty SlotData is kept, so a present adUid always has at least one
                // slot.
                if (!slotData.platforms.isEmpty()) {
                    slots.put(adUid, slotData);
                }
            }
        }
    }

    /**
     * Null when the adUid was absent, not an array, or had no slot with Sort.
     */
    public SlotData getSlotData(String adUid) {
        return slots.get(adUid);
    }
}
