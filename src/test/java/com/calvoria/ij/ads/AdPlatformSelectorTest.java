/*
 * Checks AdPlatformSelector built from a JSONArray of positions. Each position has a PositionType
 * and a Data object that maps a uid to slot objects with Sort, PlatformId, Weight, Order and Key.
 * The helpers slot, position and selector build that JSON. The tests cover which entries the
 * constructor drops, how pick methods turn a launch number into a platform through weight bands
 * with a fallback position type, that each uid keeps its own slots even across two threads, the
 * default of 1, and how next methods cycle the order. Robolectric supplies working org.json
 * classes.
 */
package com.calvoria.ij.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdPlatformSelectorTest {

    /**
     * The key is "k" plus sort, "_" and platform, so a getPlatformKey result names the slot it
     * came from, for example k2_4.
     */
    private static JSONObject slot(int sort, int platformId, int weight, int order) throws JSONException {
        return new JSONObject().put("Sort", sort).put("PlatformId", platformId).put("Weight", weight)
                .put("Order", order).put("Key", "k" + sort + "_" + platformId);
    }

    private static JSONObject position(int type, JSONObject... slots) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject slot : slots) {
            array.put(slot);
        }
        // Every position built here puts its slots under uid "u".
        return new JSONObject().put("PositionType", type).put("Data", new JSONObject().put("u", array));
    }

    private static AdPlatformSelector selector(JSONObject... positions) {
        JSONArray array = new JSONArray();
        for (JSONObject position : positions) {
            array.put(position);
        }
        return new AdPlatformSelector(array);
    }

    @Test
    public void constructorSkipsEntriesThatYieldNoSlots() throws JSONException {
        assertTrue(new AdPlatformSelector(new JSONArray()).isConfigEmpty());
        // Each entry lacks something: the first is not an object, then come entries with no
        // PositionType, no Data, a negative type, Data that is not an object, an empty slot list,
        // and a slot with no Sort. None of them yields a slot.
        JSONArray array = new JSONArray()
                .put("not an object")
                .put(new JSONObject().put("Data", new JSONObject()))
                .put(new JSONObject().put("PositionType", 3))
                .put(position(-1, slot(1, 1, 1, 1)))
                .put(new JSONObject().put("PositionType", 4).put("Data", "text"))
                .put(position(5))
                .put(new JSONObject().put("PositionType", 6).put("Data",
                        new JSONObject().put("u", new JSONArray().put(new JSONObject().put("Key", "nosort")))));
        assertTrue(new AdPlatformSelector(array).isConfigEmpty());

        // Both positions have type 0; the assertions show that the second one replaces the first,
        // so sort 1 has no key and the first platform is 4.
        AdPlatformSelector later = selector(position(0, slot(1, 1, 1, 1)), position(0, slot(2, 4, 1, 1)));
        assertFalse(later.isConfigEmpty());
        assertEquals("", later.getPlatformKey(0, "u", 1));
        assertEquals("k2_4", later.getPlatformKey(0, "u", 2));
        assertEquals(4, later.getSlotData(0, "u").platformAt(0).platformId);
    }

    /** Primary position holds sort 1 (platform 1, weight 2, order 2); fallback holds sort 4 (platform 4, weight 1, order 1). */
    private static void assertWeightedPick(BiFunction<Integer, String, Integer> pick) {
        // Weights 1 and 2 make a band of three: order 1 (platform 4) takes number 1, and order 2
        // (platform 1) takes numbers 2 and 3. Numbers 4 to 6 repeat the pattern.
        int[] expected = {4, 1, 1, 4, 1, 1};
        for (int number = 1; number <= expected.length; number++) {
            assertEquals("number " + number, expected[number - 1], (int) pick.apply(number, "u"));
        }
        // An unknown uid falls back to platform 1.
        assertEquals(1, (int) pick.apply(1, "unknown"));
    }

    @Test
    public void pickMethodsWalkTheWeightBandsInOrderAndFallBack() throws JSONException {
        JSONObject first = slot(1, 1, 2, 2);
        JSONObject fourth = slot(4, 4, 1, 1);
        // Each selector pairs a primary and a fallback position type whose slots form the same
        // bands: banner 10 with 0, interstitial 11 with 12 or 1 with 7, reward native 8 with 4,
        // and splash 9 with 2. Reward reads both slots from position 8 alone.
        assertWeightedPick(selector(position(10, first), position(0, fourth))::pickBannerPlatform);
        assertWeightedPick(selector(position(11, first), position(12, fourth))::pickInterstitialPlatform);
        assertWeightedPick(selector(position(1, first), position(7, fourth))::pickInterstitialPlatform);
        assertWeightedPick(selector(position(8, first, fourth))::pickRewardPlatform);
        assertWeightedPick(selector(position(8, first), position(4, fourth))::pickRewardNativePlatform);
        assertWeightedPick(selector(position(9, first), position(2, fourth))::pickSplashPlatform);
    }

    /** Uid "u" holds only platform 1 and uid "v" only platform 4, at the given position. */
    private static AdPlatformSelector twoUids(int type) throws JSONException {
        // Each uid holds a single slot with weight 2 and order 1, on a different platform.
        JSONObject data = new JSONObject().put("u", new JSONArray().put(slot(1, 1, 2, 1)))
                .put("v", new JSONArray().put(slot(4, 4, 2, 1)));
        return selector(new JSONObject().put("PositionType", type).put("Data", data));
    }

    @Test
    public void pickMethodsAnswerEachUidFromItsOwnSlots() throws JSONException {
        // For every number, a pick must keep the asking uid's platform, so bands built for one uid
        // never answer another.
        List<BiFunction<Integer, String, Integer>> picks = Arrays.asList(twoUids(0)::pickBannerPlatform,
                twoUids(12)::pickInterstitialPlatform, twoUids(8)::pickRewardPlatform,
                twoUids(4)::pickRewardNativePlatform, twoUids(9)::pickSplashPlatform);
        for (BiFunction<Integer, String, Integer> pick : picks) {
            for (int number = 1; number <= 4; number++) {
                assertEquals(1, (int) pick.apply(number, "u"));
                assertEquals(4, (int) pick.apply(number, "v"));
            }
        }
    }

    @Test
    public void rewardPicksFromTwoThreadsKeepTheirUidsPlatforms() throws Exception {
        for (AdPlatformSelector selector : Arrays.asList(twoUids(8), twoUids(4))) {
            // Only twoUids(8) has slots at position 8, so it tests pickRewardPlatform; twoUids(4)
            // tests pickRewardNativePlatform.
            boolean reward = selector.getSlotData(8, "u") != null;
            ExecutorService pool = Executors.newFixedThreadPool(2);
            List<Future<Boolean>> runs = new ArrayList<>();
            for (String uid : new String[] {"u", "v"}) {
                int platform = uid.equals("u") ? 1 : 4;
                runs.add(pool.submit(() -> {
                    // Each thread makes 20000 picks, and the first mismatch returns false.
                    for (int number = 1; number <= 20000; number++) {
                        int picked = reward ? selector.pickRewardPlatform(number, uid)
                                : selector.pickRewardNativePlatform(number, uid);
                        if (picked != platform) {
                            return false;
                        }
                    }
                    return true;
                }));
            }
            for (Future<Boolean> run : runs) {
                // get waits for the thread, and it rethrows an exception from the thread, which
                // also fails the test.
                assertTrue(run.get());
            }
            pool.shutdown();
        }
    }

    @Test
    public void pickMethodsDefaultToOneWhenAllWeightsAreZero() throws JSONException {
        // The only slot is platform 4 with weight 0, yet every pick answers 1, not 4.
        JSONObject zero = slot(1, 4, 0, 1);
        assertEquals(1, selector(position(0, zero)).pickBannerPlatform(1, "u"));
        assertEquals(1, selector(position(12, zero)).pickInterstitialPlatform(1, "u"));
        assertEquals(1, selector(position(8, zero)).pickRewardPlatform(1, "u"));
        assertEquals(1, selector(position(4, zero)).pickRewardNativePlatform(1, "u"));
        assertEquals(1, selector(position(2, zero)).pickSplashPlatform(1, "u"));
    }

    private static void assertOrder(BiFunction<String, Integer, Integer> next, int... order) {
        for (int i = 0; i < order.length; i++) {
            // Each platform's next is the one after it in the given order, wrapping around; for 4,
            // 2, 1 that is next(4)=2, next(2)=1 and next(1)=4.
            assertEquals(order[(i + 1) % order.length], (int) next.apply("u", order[i]));
        }
        // A platform not in the order, or an unknown uid, gives -1.
        assertEquals(-1, (int) next.apply("u", 9));
        assertEquals(-1, (int) next.apply("unknown", order[0]));
    }

    @Test
    public void nextMethodsFollowTheOrderWithFallbackAndWrapAround() throws JSONException {
        // Platform 4 is in both position 12 and position 7, but it appears only once in the
        // expected cycle 4, 2, 1.
        AdPlatformSelector interstitial = selector(position(12, slot(4, 4, 1, 1)),
                position(7, slot(1, 4, 1, 1), slot(2, 2, 1, 2)), position(11, slot(1, 1, 1, 1)));
        assertOrder(interstitial::nextInterstitialPlatform, 4, 2, 1);
        assertOrder(selector(position(9, slot(4, 4, 1, 1)), position(2, slot(1, 1, 1, 1)))::nextSplashPlatform, 4, 1);
        // The Order fields put platform 1 ahead of platform 4, though the slots list platform 4
        // first.
        assertOrder(selector(position(8, slot(4, 4, 1, 2), slot(1, 1, 1, 1)))::nextRewardPlatform, 1, 4);
        assertOrder(selector(position(8, slot(1, 2, 1, 1)), position(4, slot(2, 4, 1, 1)))::nextRewardNativePlatform, 2, 4);
        assertOrder(selector(position(5, slot(1, 1, 1, 1), slot(4, 4, 1, 2)))::nextNativeCustomPlatform, 1, 4);
    }
}
