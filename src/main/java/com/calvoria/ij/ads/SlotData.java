package com.calvoria.ij.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The slots of one adUid, keyed by their Sort value.
 */
public final class SlotData {
    public Map<Integer, AdSlot2> platforms = new HashMap<>();
    private final List<AdSlot2> ordered = new ArrayList<>();

    /**
     * Entries that are not objects or lack Sort are skipped.
     */
    SlotData(JSONArray slots) {
        for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.optJSONObject(i);
            if (slot != null && slot.has("Sort")) {
                AdSlot2 adSlot = new AdSlot2(slot);
                // Slots sharing a Sort value overwrite each other in platforms, yet all of them
                // stay in ordered.
                platforms.put(slot.optInt("Sort"), adSlot);
                ordered.add(adSlot);
            }
        }
        // Collections.sort is stable, so slots with equal Order keep their array order.
        Collections.sort(ordered, new Comparator<AdSlot2>() {
            @Override
            public int compare(AdSlot2 a, AdSlot2 b) {
                return Integer.compare(a.order, b.order);
            }
        });
    }

    /**
     * The index-th slot by ascending Order, or null past the end.
     */
    public AdSlot2 platformAt(int index) {
        // A negative index is not checked here and throws from get.
        return index < ordered.size() ? ordered.get(index) : null;
    }
}
