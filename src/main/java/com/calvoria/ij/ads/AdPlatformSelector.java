/*
 * Chooses which ad platform id to use for each ad kind and adUid. The choice comes from a JSON
 * array of position configs, parsed once in the constructor into a map keyed by position type.
 * Pick methods turn a caller-supplied number into a platform id through a per-kind table that
 * gives each slot as many consecutive keys as its weight. Next methods walk a per-adUid list of
 * platform ids to find the one after the current one, wrapping around. Tables and lists are cached
 * in fields and built on first need; the public pick and next methods are synchronized on the
 * instance, so these caches are read and rebuilt under one lock. When no slot carries weight, a
 * pick method logs an error and returns platform id 1.
 */
package com.calvoria.ij.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvoria.ij.util.AdLogger;

public final class AdPlatformSelector
{
    /**
     * Keyed by the PositionType of each accepted entry; a later entry with the same type replaces
     * an earlier one. Types never supplied make the lookup helpers below return null.
     */
    private Map<Integer, PositionConfig> positionConfigs;
    
    /**
     * The weight tables map keys 1..total to platform ids and are rebuilt when a requested key is
     * missing or another adUid than the one each was built for (kept beside it) asks.
     */
    private Map<Integer, Integer> bannerWeights;
    private Map<Integer, Integer> interstitialWeights;
    private Map<Integer, Integer> rewardWeights;
    private Map<Integer, Integer> rewardNativeWeights;
    private Map<Integer, Integer> splashWeights;
    public Map<Integer, Integer> nativeCustomWeights;
    /**
     * Each holds the adUid its table of the same kind was last built for. It is null until that
     * first build, and adUid.equals(null) is false, so the first call for any adUid builds the
     * table.
     */
    private String bannerWeightsUid, interstitialWeightsUid, rewardWeightsUid, rewardNativeWeightsUid,
            splashWeightsUid, nativeCustomWeightsUid;
    /**
     * One order list per adUid, filled on the first next call for that adUid and reused
     * afterwards. Banners have no such map.
     */
    private Map<String, List<Integer>> interstitialOrders;
    private Map<String, List<Integer>> rewardOrders;
    private Map<String, List<Integer>> rewardNativeOrders;
    private Map<String, List<Integer>> splashOrders;
    private Map<String, List<Integer>> nativeCustomOrders;

    
    public AdPlatformSelector(JSONArray sourceArray){
        this.positionConfigs = new HashMap<>();
        
        this.bannerWeights = new HashMap<>();
        this.interstitialWeights = new HashMap<>();
        this.rewardWeights = new HashMap<>();
        this.rewardNativeWeights = new HashMap<>();
        this.splashWeights = new HashMap<>();
        this.nativeCustomWeights = new HashMap<>();
        this.interstitialOrders = new HashMap<>();
        this.rewardOrders = new HashMap<>();
        this.rewardNativeOrders = new HashMap<>();
        this.splashOrders = new HashMap<>();
        this.nativeCustomOrders = new HashMap<>();
        
        // An empty array leaves positionConfigs empty, so isConfigEmpty reports true and every
        // lookup returns null.
        if(sourceArray.length() > 0){
            for(int number = 0;number < sourceArray.length();number++){
                JSONObject entry = sourceArray.optJSONObject(number);
                // Entries that are not objects, or lack either key, are skipped without notice.
                // PositionType is read with -1 as its default, so a non-numeric type and a literal
                // -1 are both dropped.
                if(entry != null && entry.has("PositionType") && entry.has("Data")){
                    int type = entry.optInt("PositionType", -1);
                    JSONObject config = entry.optJSONObject("Data");
                    if(type != -1 && config != null){
                        PositionConfig positionConfig = new PositionConfig(config);
                        // A config with no slots is not stored, so its type behaves exactly as if
                        // it had never been supplied.
                        if(!positionConfig.slots.isEmpty()){
                            positionConfigs.put(type,positionConfig);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds cumulative upper bounds, draws an offset uniformly from 1..sum, and returns the first
     * band whose bound reaches the offset. With weights {2,3} the bounds are 2 and 5: offsets 1-2
     * give index 0 and offsets 3-5 give index 1, odds of 2:3. A zero weight makes an empty band
     * that is never chosen. A sum of zero makes Random.nextInt throw IllegalArgumentException.
     */
    private static int pickWeightedIndex(int[] weights) {
        int[][] bands = new int[weights.length][2];
        int sum = 0;
        int i = 0;
        while (i < weights.length) {
            sum += weights[i];
            bands[i][0] = i;
            bands[i][1] = sum;
            ++i;
        }
        // nextInt(sum) yields 0..sum-1, and the +1 shifts this to 1..sum, so a band ending at
        // bound b covers every offset up to b.
        int offset = new Random().nextInt(sum) + 1;
        int i2 = 0;
        while (i2 < bands.length) {
            if (offset <= bands[i2][1]) {
                return bands[i2][0];
            }
            ++i2;
        }
        // Reached only when no bound reaches the offset; with non-negative weights the last bound
        // equals sum, which the offset never exceeds.
        return bands[0][0];
    }

    /**
     * Runs the same draw as pickWeightedIndex over slot weights. A slot whose weight is zero or
     * negative keeps 0 in the array and so gets an empty band. Returns null for a null or empty
     * list. A list whose slots all have non-positive weights reaches nextInt(0), which throws.
     */
    private static AdSlot2 pickWeightedItem(List<AdSlot2> slots) {
        if (slots == null) {
            return null;
        }
        int i = 0;
        int[] weights = new int[slots.size()];
        while (i < slots.size()) {
            if (slots.get(i).weight > 0) {
                weights[i] = slots.get(i).weight;
            }
            ++i;
        }
        // weights has one entry per slot, so this holds only for an empty list.
        if (weights.length == 0) {
            return null;
        }
        int[][] bands = new int[weights.length][2];
        int sum = 0;
        int i2 = 0;
        while (i2 < weights.length) {
            sum += weights[i2];
            bands[i2][0] = i2;
            bands[i2][1] = sum;
            ++i2;
        }
        int offset = new Random().nextInt(sum) + 1;
        int i3 = 0;
        while (i3 < bands.length) {
            if (offset <= bands[i3][1]) {
                return slots.get(bands[i3][0]);
            }
            ++i3;
        }
        return slots.get(bands[0][0]);
    }
    
    private PositionConfig getPositionConfig(int type){
        return positionConfigs.get(type);
    }
    
    // Slots come from position 12; empty slots are filled from position 7, and platform 1 is appended if missing.
    private List<Integer> buildInterstitialOrder(String adUid){
        List<Integer> list = new ArrayList<>();
        
        // Index 0 has no fallback. If position 12 has slots but none at index 0, the list starts
        // with the index-1 entry or with a position-7 candidate.
        SlotData data = getSlotData(12,adUid);
        if(data != null && !data.platforms.isEmpty()){
            AdSlot2 first = data.platformAt(0);
            if(first!=null){
                list.add(first.platformId);
            }
            AdSlot2 second = data.platformAt(1);
            if(second == null){
               SlotData fallback = getSlotData(7,adUid);
               if(fallback!=null&&!fallback.platforms.isEmpty()){
                   // Scans position 7's indices 0-2 and adds the first candidate whose id is not
                   // yet listed, so at most one id is added. With list [3] and position 7 holding
                   // 3, 5, 1, the 3 is skipped and 5 is added.
                   for(int i = 0; i < 3; i++){
                       AdSlot2 candidate = fallback.platformAt(i);
                       if(candidate != null){
                           boolean has = false;
                           for (int existing : list) {
                               if (existing == candidate.platformId) {
                                   has = true;
                                   break;
                               }
                           }
                           if(!has){
                               list.add(candidate.platformId);
                               break;
                           }
                       }
                   }
               }
            }else{
                // Ids taken from position 12 itself are added without a duplicate check, so the
                // same id appears twice when the config repeats it.
                list.add(second.platformId);
            }
            AdSlot2 third = data.platformAt(2);
            // The third index repeats the scan against the updated list. With position 7 holding
            // 3, 5, 1 and the list at [3, 5], it adds 1. If every candidate is already listed,
            // nothing is added.
            if(third == null){
               SlotData fallback = getSlotData(7,adUid);
               if(fallback!=null&&!fallback.platforms.isEmpty()){
                   for(int i = 0; i < 3; i++){
                       AdSlot2 candidate = fallback.platformAt(i);
                       if(candidate != null){
                           boolean has = false;
                           for (int existing : list) {
                               if (existing == candidate.platformId) {
                                   has = true;
                                   break;
                               }
                           }
                           if(!has){
                               list.add(candidate.platformId);
                               break;
                           }
                       }
                   }
               }
            }else{
                list.add(third.platformId);
            }
        }else{
            // With no position-12 slots, position 7's indices 0-2 are copied in order, with no
            // duplicate check.
            SlotData fallback = getSlotData(7,adUid);
            if(fallback!=null&&!fallback.platforms.isEmpty()){
                AdSlot2 first = fallback.platformAt(0);
                if(first != null){
                    list.add(first.platformId);
                }
                AdSlot2 second = fallback.platformAt(1);
                if(second != null){
                    list.add(second.platformId);
                }
                AdSlot2 third = fallback.platformAt(2);
                if(third != null){
                    list.add(third.platformId);
                }
            }
        }
        // Looks for id 1 anywhere in the list; only its absence triggers the append below, which
        // can make the list four ids long.
        boolean hasGdt = false;
        for(Integer platform:list){
            if(platform==1){
                hasGdt = true;
                break;
            }
        }
        // The id appended is whatever the sort-1 slot of position 11 holds, or failing that the
        // sort-1 slot of position 1, unless the list already holds it. Nothing is appended when
        // neither slot exists.
        if(!hasGdt){
            // Position 1 is consulted only when position 11 has no sort-1 slot. It is not
            // consulted when position 11's id is merely already listed.
            AdSlot2 platform1 = getPlatformAt(11,adUid,1);
            if(platform1 != null){
                if(!list.contains(platform1.platformId)){
                    list.add(platform1.platformId);
                }
            }else{
                AdSlot2 platform2 = getPlatformAt(1,adUid,1);
                if(platform2 != null && !list.contains(platform2.platformId)){
                    list.add(platform2.platformId);
                }
            }
        }
        return list;
    }
    
    /**
     * Returns the name of the slot under sort in that position for adUid. It returns an empty
     * string when the type, the adUid's slot data or that sort key is absent.
     */
    public final String getPlatformName(int type,String adUid,int sort){
        AdSlot2 platform = getPlatformAt(type,adUid,sort);
        if(platform != null){
            return platform.name;
        }
        return "";
    }
    
    /**
     * Takes position 8's indices 0-2 in order, skipping empty ones, with no fallback position and
     * no duplicate check. A missing position 8 gives an empty list, which makes nextRewardPlatform
     * return -1 for every id.
     */
    private List<Integer> buildRewardOrder(String adUid){
        List<Integer> list = new ArrayList<>();
        SlotData data = getSlotData(8, adUid);
        if(data != null && !data.platforms.isEmpty()){
            for(int i = 0; i < 3; i++){
                AdSlot2 platform = data.platformAt(i);
                if(platform != null){
                    list.add(platform.platformId);
                }
            }
        }
        return list;
    }
    
    /**
     * Same lookup as getPlatformName, returning the slot's key field instead.
     */
    public final String getPlatformKey(int type,String adUid,int sort){
        AdSlot2 platform = getPlatformAt(type,adUid,sort);
        if(platform != null){
            return platform.key;
        }
        return "";
    }
    
    // Slots come from position 8; empty slots are filled from position 4.
    private List<Integer> buildRewardNativeOrder(String adUid){
        List<Integer> list = new ArrayList<>();
        
        SlotData data = getSlotData(8,adUid);
        if(data!=null&&!data.platforms.isEmpty()){
            AdSlot2 first = data.platformAt(0);
            if(first!=null){
                list.add(first.platformId);
            }
            AdSlot2 second = data.platformAt(1);
            if(second == null){
               // Mirrors the interstitial scan: at most one position-4 id that is not yet listed
               // is added for each missing index.
               SlotData fallback = getSlotData(4,adUid);
               if(fallback!=null&&!fallback.platforms.isEmpty()){
                   for(int i = 0; i < 3; i++){
                       AdSlot2 candidate = fallback.platformAt(i);
                       if(candidate != null){
                           boolean has = false;
                           for (int existing : list) {
                               if (existing == candidate.platformId) {
                                   has = true;
                                   break;
                               }
                           }
                           if(!has){
                               list.add(candidate.platformId);
                               break;
                           }
                       }
                   }
               }
            }else{
                list.add(second.platformId);
            }
            AdSlot2 third = data.platformAt(2);
            if(third == null){
               SlotData fallback = getSlotData(4,adUid);
               if(fallback!=null&&!fallback.platforms.isEmpty()){
                   for(int i = 0; i < 3; i++){
                       AdSlot2 candidate = fallback.platformAt(i);
                       if(candidate != null){
                           boolean has = false;
                           for (int existing : list) {
                               if (existing == candidate.platformId) {
                                   has = true;
                                   break;
                               }
                           }
                           if(!has){
                               list.add(candidate.platformId);
                               break;
                           }
                       }
                   }
               }
            }else{
                list.add(third.platformId);
            }
        }else{
            // With no position-8 slots, position 4's indices 0-2 are copied in order.
            SlotData fallback = getSlotData(4,adUid);
            if(fallback!=null&&!fallback.platforms.isEmpty()){
                AdSlot2 first = fallback.platformAt(0);
                if(first != null){
                    list.add(first.platformId);
                }
                AdSlot2 second = fallback.platformAt(1);
                if(second != null){
                    list.add(second.platformId);
                }
                AdSlot2 third = fallback.platformAt(2);
                if(third != null){
                    list.add(third.platformId);
                }
            }
        }
        // No id is appended here, so the list holds at most three ids.
        return list;
    }
    
    // Slots come from position 9; empty slots are filled from position 2.
    private List<Integer> buildSplashOrder(String adUid){
        List<Integer> list = new ArrayList<>();
        SlotData data = getSlotData(9,adUid);
        if(data!=null&&!data.platforms.isEmpty()){
            AdSlot2 first = data.platformAt(0);
            if(first!=null){
                list.add(first.platformId);
            }
            AdSlot2 second = data.platformAt(1);
            if(second == null){
               // Each missing index adds at most one position-2 id that the list does not yet
               // hold. If all three candidates are already listed, that index stays unfilled.
               SlotData fallback = getSlotData(2,adUid);
               if(fallback!=null&&!fallback.platforms.isEmpty()){
                   for(int i = 0; i < 3; i++){
                       AdSlot2 candidate = fallback.platformAt(i);
                       if(candidate != null){
                           boolean has = false;
                           for (int existing : list) {
                               if (existing == candidate.platformId) {
                                   has = true;
                                   break;
                               }
                           }
                           if(!has){
                               list.add(candidate.platformId);
                               break;
                           }
                       }
                   }
               }
            }else{
                list.add(second.platformId);
            }
            AdSlot2 third = data.platformAt(2);
            if(third == null){
               SlotData fallback = getSlotData(2,adUid);
               if(fallback!=null&&!fallback.platforms.isEmpty()){
                   for(int i = 0; i < 3; i++){
                       AdSlot2 candidate = fallback.platformAt(i);
                       if(candidate != null){
                           boolean has = false;
                           for (int existing : list) {
                               if (existing == candidate.platformId) {
                                   has = true;
                                   break;
                               }
                           }
                           if(!has){
                               list.add(candidate.platformId);
                               break;
                           }
                       }
                   }
               }
            }else{
                list.add(third.platformId);
            }
        }else{
            // With no position-9 slots, position 2's first three indices are copied without a
            // duplicate check.
            SlotData fallback = getSlotData(2,adUid);
            if(fallback!=null&&!fallback.platforms.isEmpty()){
                AdSlot2 first = fallback.platformAt(0);
                if(first != null){
                    list.add(first.platformId);
                }
                AdSlot2 second = fallback.platformAt(1);
                if(second != null){
                    list.add(second.platformId);
                }
                AdSlot2 third = fallback.platformAt(2);
                if(third != null){
                    list.add(third.platformId);
                }
            }
        }
        return list;
    }
    
    /**
     * Reads only position 5, indices 0-2 in order, with no fallback, in the same shape as
     * buildRewardOrder.
     */
    private List<Integer> buildNativeCustomOrder(String adUid){
        List<Integer> list = new ArrayList<>();
        SlotData data = getSlotData(5,adUid);
        if(data != null && !data.platforms.isEmpty()){
            for(int i = 0; i < 3; i++){
                AdSlot2 platform = data.platformAt(i);
                if(platform != null){
                    list.add(platform.platformId);
                }
            }
        }
        return list;
    }
    
    /**
     * Returns whichever entry the platforms map's iterator yields first, so which slot that is
     * depends on the map type SlotData uses. Returns null when the type, the adUid's slot data or
     * every slot is missing.
     */
    private AdSlot2 getFirstPlatform(int type,String adUid){
        PositionConfig config = getPositionConfig(type);
        Iterator<Map.Entry<Integer, AdSlot2>> slots;
        if(config != null) {
            SlotData data = config.getSlotData(adUid);
            if (data != null) {
                if(data.platforms.isEmpty()){
                    return null;
                }
                slots = data.platforms.entrySet().iterator();
                return slots.next().getValue();
            }
        }
        return null;
    }
    
    // Each platform takes as many consecutive keys as its weight; number modulo the total weight selects a key.
    private int pickNativeCustomPlatform(int number,String adUid){
        List<AdSlot2> slots = new ArrayList<>();
        // Only sort keys 1, 2 and 4 of position 5 are read, with no fallback position. A missing
        // slot counts as weight 0 and is left out of the table.
        AdSlot2 platform1 = getPlatformAt(5,adUid,1);
        if(platform1 != null){
            slots.add(platform1);
        }
        int weight1 = platform1 == null ? 0 : platform1.weight;
        
        AdSlot2 platform2 = getPlatformAt(5,adUid,2);
        if(platform2 != null){
            slots.add(platform2);
        }
        int weight2 = platform2 == null ? 0 : platform2.weight;
        
        AdSlot2 platform3 = getPlatformAt(5,adUid,4);
        if(platform3 != null){
            slots.add(platform3);
        }
        int weight3 = platform3 == null ? 0 : platform3.weight;
        
        if(weight1 == 0&&weight2 == 0&&weight3 == 0){
            AdLogger.error("ad","原生自未找到任何平台,返回默认GDT",new Exception(""));
            return 1;
        }
        int total = weight1 + weight2 + weight3;
        // Maps number into 1..total. With total 5, number 7 gives key 2, and number 10 gives 0,
        // which becomes 5. A negative number leaves a negative key that no table holds, so the
        // table is rebuilt and 1 is returned.
        int key = number % total;
        if(key == 0){
            key = total;
        }
        // The empty branch is the cache hit: the stored table is used only if it is non-empty,
        // holds key and was built for this adUid. Any miss clears and rebuilds it.
        if(nativeCustomWeights.size() > 0&&nativeCustomWeights.containsKey(key)&&adUid.equals(nativeCustomWeightsUid)){
        }else{
            nativeCustomWeights.clear();
            nativeCustomWeightsUid = adUid;
            if(slots.size() == 0){
                return 1;
            }
            // Sorts ascending by order, so slots with lower order take the lower keys.
            Collections.sort(slots, new Comparator<AdSlot2>() {
                
                @Override
                public int compare(AdSlot2 slot1, AdSlot2 slot2) {
                    if (slot1.order >= slot2.order) {
                        return 1;
                    }
                    return -1;
                }
            });
            // Each positive-weight slot takes the next block of keys after those already used.
            // Orders 1 and 2 with weights 3 and 2 and ids 4 and 6 give keys 1-3 → 4 and keys 4-5 →
            // 6, so key 2 yields 4 and key 5 yields 6.
            for (int i = 0; i < slots.size(); i++) {
                AdSlot2 slot = slots.get(i);
                if (slot != null && slot.weight > 0) {
                    int cur = nativeCustomWeights.size();
                    for (int j = 1; j <= slot.weight; j++) {
                        nativeCustomWeights.put(j + cur,slot.platformId);
                    }
                }
            }
            AdLogger.log("ad", "native custom platform weight:" + nativeCustomWeights);
            // Falls back to id 1 whenever key lies beyond the keys the rebuilt table holds, as
            // with a negative number.
            if(nativeCustomWeights.isEmpty() || !nativeCustomWeights.containsKey(key)){
                return 1;
            }
        }
        return nativeCustomWeights.get(key);
    }
    
    /**
     * Returns the platform that follows currentPlatform in this adUid's order, wrapping from the
     * last entry back to the first. Returns -1 when currentPlatform is not in the order or the order
     * is empty. If currentPlatform appears twice, its first occurrence decides the result.
     */
    public final synchronized int nextInterstitialPlatform(String adUid,int currentPlatform){
        // The order is built on the first call for each adUid and kept in interstitialOrders.
        // Later calls reuse that list, even when it came out empty.
        if(interstitialOrders.size()==0||!interstitialOrders.containsKey(adUid)){
            interstitialOrders.put(adUid,buildInterstitialOrder(adUid));
        }
        List<Integer> list = interstitialOrders.get(adUid);
        AdLogger.log("ad","interstital platform orders:" + list);
        if(list != null && list.size() > 0){
            for(int i = 0;i < list.size();i++){
                int platform = list.get(i);
                if(platform == currentPlatform){
                    if(i + 1 == list.size()){
                        return list.get(0);
                    }else{
                        return list.get(i + 1);
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * sort is a key into the slot data's platforms map, not a list index; the pick methods ask for
     * keys 1, 2 and 4. Returns null when the position type, the adUid's slot data or that key is
     * missing.
     */
    public final AdSlot2 getPlatformAt(int type,String adUid,int sort){
        PositionConfig config = getPositionConfig(type);
        if(config != null){
            SlotData data = config.getSlotData(adUid);
            if(data != null){
                return data.platforms.get(sort);
            }
        }
        return null;
    }
    
    /**
     * Null when the position type was not configured; otherwise whatever
     * PositionConfig.getSlotData returns for adUid.
     */
    public final SlotData getSlotData(int type,String adUid){
        PositionConfig config = getPositionConfig(type);
        if(config != null){
            return config.getSlotData(adUid);
        }
        return null;
    }
    
    /**
     * True when no array entry passed the constructor's checks.
     */
    public final boolean isConfigEmpty(){
        return positionConfigs.isEmpty();
    }
    
    /**
     * Each of sort keys 1, 2 and 4 is read from position 10, or from position 0 when position 10
     * lacks that key, so one call can mix slots from both positions.
     */
    public final synchronized int pickBannerPlatform(int number,String adUid){
        List<AdSlot2> slots = new ArrayList<>();
        AdSlot2 platform1 = getPlatformAt(10,adUid,1);
        if(platform1 == null){
            platform1 = getPlatformAt(0,adUid,1);
        }
        if(platform1 != null){
            slots.add(platform1);
        }
        int weight1 = platform1 == null ? 0 : platform1.weight;
        
        AdSlot2 platform2 = getPlatformAt(10,adUid,2);
        if(platform2 == null){
            platform2 = getPlatformAt(0,adUid,2);
        }
        if(platform2 != null){
            slots.add(platform2);
        }
        int weight2 = platform2 == null ? 0 : platform2.weight;
        
        AdSlot2 platform3 = getPlatformAt(10,adUid,4);
        if(platform3 == null){
            platform3 = getPlatformAt(0,adUid,4);
        }
        if(platform3 != null){
            slots.add(platform3);
        }
        int weight3 = platform3 == null ? 0 : platform3.weight;
        
        // A missing slot and a slot with weight 0 count alike. Only when all three weights are 0
        // does this error path return id 1.
        if(weight1 == 0&&weight2 == 0&&weight3 == 0){
            AdLogger.error("ad","banner未找到任何平台,返回默认GDT",new Exception(""));
            return 1;
        }
        int total = weight1 + weight2 + weight3;
        // Weights 3, 0 and 2 give total 5, so number 12 gives key 2 and number 15 gives key 5.
        int key = number % total;
        if(key == 0){
            key = total;
        }
        // The table is reused as long as it was built for this adUid and holds the key; else it is
        // cleared and rebuilt from this adUid's slots.
        if(bannerWeights.isEmpty() || !bannerWeights.containsKey(key) || !adUid.equals(bannerWeightsUid)){
            bannerWeights.clear();
            bannerWeightsUid = adUid;
            if(slots.size() == 0){
                return 1;
            }
            Collections.sort(slots, new Comparator<AdSlot2>() {
                
                @Override
                public int compare(AdSlot2 slot1, AdSlot2 slot2) {
                    if (slot1.order >= slot2.order) {
                        return 1;
                    }
                    return -1;
                }
            });
            // Keys run from 1 to the sum of the positive weights. When no weight is negative, that
            // sum equals total, so every key from 1 to total is present and the table is reused
            // until a different adUid asks.
            for (int i = 0; i < slots.size(); i++) {
                AdSlot2 slot = slots.get(i);
                if (slot != null && slot.weight > 0) {
                    int cur = bannerWeights.size();
                    for (int j = 1; j <= slot.weight; j++) {
                        bannerWeights.put(j + cur, slot.platformId);
                    }
                }
            }
            AdLogger.log("ad", "banner platform weight:" + bannerWeights);
            // Reached only when the rebuilt table lacks key. It returns id 1 rather than reading a
            // missing entry.
            if(bannerWeights.isEmpty() || !bannerWeights.containsKey(key)){
                return 1;
            }
        }
        return bannerWeights.get(key);
    }
    
    /**
     * Same wrap-around walk as nextInterstitialPlatform, over the position-8 order. With order [2,
     * 5, 7], current 7 gives 2, current 2 gives 5, and an id not in the list gives -1.
     */
    public final synchronized int nextRewardPlatform(String adUid, int currentPlatform) {
        if(rewardOrders.size()==0||!rewardOrders.containsKey(adUid)){
            rewardOrders.put(adUid, buildRewardOrder(adUid));
        }
        List<Integer> list = rewardOrders.get(adUid);
        AdLogger.log("ad", "reward platform orders:" + list);
        if(list != null && list.size() > 0){
            for(int i = 0;i < list.size();i++){
                int platform = list.get(i);
                if(platform == currentPlatform){
                    if(i + 1==list.size()){
                        return list.get(0);
                    }else{
                        return list.get(i + 1);
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * Sort key 1 is searched in positions 12, 11, 7 and 1, in that order. Keys 2 and 4 try only
     * position 12 and then position 7.
     */
    public final synchronized int pickInterstitialPlatform(int number,String adUid){
        List<AdSlot2> slots = new ArrayList<>();
        AdSlot2 platform = getPlatformAt(12,adUid,1);
        if(platform == null){
            platform = getPlatformAt(11,adUid,1);
            if(platform == null){
                platform = getPlatformAt(7,adUid,1);
                if(platform == null){
                    platform = getPlatformAt(1,adUid,1);
                }
            }
        }
        if(platform != null){
            slots.add(platform);
        }
        int weight1 = platform == null ? 0 : platform.weight;
        
        
        AdSlot2 platform2 = getPlatformAt(12,adUid,2);
        if(platform2 == null){
            platform2 = getPlatformAt(7,adUid,2);
        }
        if(platform2 != null){
            slots.add(platform2);
        }
        int weight2 = platform2 == null ? 0 : platform2.weight;
        AdSlot2 platform3 = getPlatformAt(12,adUid,4);
        if(platform3 == null){
            platform3 = getPlatformAt(7,adUid,4);
        }
        if(platform3 != null){
            slots.add(platform3);
        }
        int weight3 = platform3 == null ? 0 : platform3.weight;
        
        if(weight1 == 0&&weight2 == 0&&weight3 == 0){
            AdLogger.error("ad","插屏未找到任何平台,返回默认GDT",new Exception(""));
            return 1;
        }
        int total = weight1 + weight2 + weight3;
        int key = number % total;
        if(key == 0){
            key = total;
        }
        // Reuse and rebuild follow the banner rule. Alternating between two adUids clears and
        // rebuilds this table on every call.
        if(interstitialWeights.isEmpty() || !interstitialWeights.containsKey(key) || !adUid.equals(interstitialWeightsUid)){
            interstitialWeights.clear();
            interstitialWeightsUid = adUid;
            if(slots.size() == 0){
                return 1;
            }
            Collections.sort(slots, new Comparator<AdSlot2>() {
                
                @Override
                public int compare(AdSlot2 slot1, AdSlot2 slot2) {
                    if (slot1.order >= slot2.order) {
                        return 1;
                    }
                    return -1;
                }
            });
            // Blocks are handed out by ascending order, so the slot found for sort key 1 takes the
            // first keys only if its order is lowest.
            for (int i = 0; i < slots.size(); i++) {
                AdSlot2 slot = slots.get(i);
                if (slot != null && slot.weight > 0) {
                    int cur = interstitialWeights.size();
                    for (int j = 1; j <= slot.weight; j++) {
                        interstitialWeights.put(j + cur,slot.platformId);
                    }
                }
            }
            AdLogger.log("ad", "interstitial platform weight:" + interstitialWeights);
            if(interstitialWeights.isEmpty() || !interstitialWeights.containsKey(key)){
                return 1;
            }
        }
        return interstitialWeights.get(key);
    }
    
    /**
     * Walks the order built from position 8 with position 4 filling gaps. A single-entry order
     * returns that same id when asked for it.
     */
    public final synchronized int nextRewardNativePlatform(String adUid, int currentPlatform) {
        if(rewardNativeOrders.size()==0||!rewardNativeOrders.containsKey(adUid)){
            rewardNativeOrders.put(adUid, buildRewardNativeOrder(adUid));
        }
        List<Integer> list = rewardNativeOrders.get(adUid);
        AdLogger.log("ad", "rewardnative platform orders:" + list);
        if(list != null && list.size() > 0){
            for(int i = 0;i < list.size();i++){
                int platform = list.get(i);
                if(platform == currentPlatform){
                    if(i + 1 == list.size()){
                        return list.get(0);
                    }else{
                        return list.get(i + 1);
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * Reads sort keys 1, 2 and 4 from position 8 only. Unlike pickRewardNativePlatform, there is
     * no position-4 fallback.
     */
    public final synchronized int pickRewardPlatform(int number,String adUid){
        List<AdSlot2> slots = new ArrayList<>();
        AdSlot2 platform1 = getPlatformAt(8,adUid,1);
        if(platform1 != null){
            slots.add(platform1);
        }
        int weight1 = platform1 == null ? 0 : platform1.weight;
        
        AdSlot2 platform2 = getPlatformAt(8,adUid,2);
        if(platform2 != null){
            slots.add(platform2);
        }
        int weight2 = platform2 == null ? 0 : platform2.weight;
        
        AdSlot2 platform3 = getPlatformAt(8,adUid,4);
        if(platform3 != null){
            slots.add(platform3);
        }
        int weight3 = platform3 == null ? 0 : platform3.weight;
        
        if(weight1 == 0&&weight2 == 0&&weight3 == 0){
            AdLogger.error("ad","激励未找到任何平台,返回默认GDT",new Exception(""));
            return 1;
        }
        int total = weight1 + weight2 + weight3;
        int key = number % total;
        if(key == 0){
            key = total;
        }
        // The empty branch is the cache hit, taken when all three tests pass; the else branch
        // rebuilds from the slots collected above.
        if(rewardWeights.size() > 0&&rewardWeights.containsKey(key)&&adUid.equals(rewardWeightsUid)){
        }else{
            rewardWeights.clear();
            rewardWeightsUid = adUid;
            if(slots.size() == 0){
                return 1;
            }
            Collections.sort(slots, new Comparator<AdSlot2>() {
                
                @Override
                public int compare(AdSlot2 slot1, AdSlot2 slot2) {
                    if (slot1.order >= slot2.order) {
                        return 1;
                    }
                    return -1;
                }
            });
            for (int i = 0; i < slots.size(); i++) {
                AdSlot2 slot = slots.get(i);
                if (slot != null && slot.weight > 0) {
                    int cur = rewardWeights.size();
                    for (int j = 1; j <= slot.weight; j++) {
                        rewardWeights.put(j + cur,slot.platformId);
                    }
                }
            }
            AdLogger.log("ad", "reward platform weight:" + rewardWeights);
            if(rewardWeights.isEmpty() || !rewardWeights.containsKey(key)){
                return 1;
            }
        }
        return rewardWeights.get(key);
    }
    
    /**
     * The order comes from buildSplashOrder and is kept per adUid in splashOrders; -1 means
     * currentPlatform is not in it.
     */
    public final synchronized int nextSplashPlatform(String adUid,int currentPlatform){
        if(splashOrders.size() == 0||!splashOrders.containsKey(adUid)){
            splashOrders.put(adUid, buildSplashOrder(adUid));
        }
        List<Integer> list = splashOrders.get(adUid);
        AdLogger.log("ad","splash platform orders:" + list);
        if(list != null && list.size() > 0){
            for(int i = 0;i < list.size();i++){
                int platform = list.get(i);
                if(platform == currentPlatform){
                    if(i + 1 == list.size()){
                        return list.get(0);
                    }else{
                        return list.get(i + 1);
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * For each sort key, position 8 is tried first and position 4 only when position 8 lacks that
     * key. The table is built from whichever slots were found.
     */
    public final synchronized int pickRewardNativePlatform(int number,String adUid){
        List<AdSlot2> slots = new ArrayList<>();
        AdSlot2 platform1 = getPlatformAt(8,adUid,1);
        if(platform1 == null){
            platform1 = getPlatformAt(4,adUid,1);
        }
        if(platform1 != null){
            slots.add(platform1);
        }
        int weight1 = platform1 == null ? 0 : platform1.weight;
        
        AdSlot2 platform2 = getPlatformAt(8,adUid,2);
        if(platform2 == null){
            platform2 = getPlatformAt(4,adUid,2);
        }
        if(platform2 != null){
            slots.add(platform2);
        }
        int weight2 = platform2 == null ? 0 : platform2.weight;
        
        AdSlot2 platform3 = getPlatformAt(8,adUid,4);
        if(platform3 == null){
            platform3 = getPlatformAt(4,adUid,4);
        }
        if(platform3 != null){
            slots.add(platform3);
        }
        int weight3 = platform3 == null ? 0 : platform3.weight;
        
        if(weight1 == 0&&weight2 == 0&&weight3 == 0){
            AdLogger.error("ad","预加载激励未找到任何平台,返回默认GDT",new Exception(""));
            return 1;
        }
        int total = weight1 + weight2 + weight3;
        // Weights 1, 1 and 1 give total 3, and numbers 1, 2, 3, 4 map to keys 1, 2, 3, 1.
        // Consecutive numbers therefore cycle through the three slots in ascending order of their
        // order field.
        int key = number % total;
        if(key == 0){
            key = total;
        }
        if(rewardNativeWeights.size() > 0&&rewardNativeWeights.containsKey(key)&&adUid.equals(rewardNativeWeightsUid)){
        }else{
            rewardNativeWeights.clear();
            rewardNativeWeightsUid = adUid;
            if(slots.size() == 0){
                return 1;
            }
            Collections.sort(slots, new Comparator<AdSlot2>() {
                
                @Override
                public int compare(AdSlot2 slot1, AdSlot2 slot2) {
                    if (slot1.order >= slot2.order) {
                        return 1;
                    }
                    return -1;
                }
            });
            for (int i = 0; i < slots.size(); i++) {
                AdSlot2 slot = slots.get(i);
                if (slot != null && slot.weight > 0) {
                    int cur = rewardNativeWeights.size();
                    for (int j = 1; j <= slot.weight; j++) {
                        rewardNativeWeights.put(j + cur,slot.platformId);
                    }
                }
            }
            AdLogger.log("ad", "rewardnative platform weight:" + rewardNativeWeights);
            if(rewardNativeWeights.isEmpty() || !rewardNativeWeights.containsKey(key)){
                return 1;
            }
        }
        return rewardNativeWeights.get(key);
    }
    
    /**
     * Walks the position-5 order kept in nativeCustomOrders. That list has no fallback position,
     * so a missing position 5 yields -1 for every id.
     */
    public final synchronized int nextNativeCustomPlatform(String adUid,int currentPlatform){
    	if(nativeCustomOrders.size() == 0||!nativeCustomOrders.containsKey(adUid)){
            nativeCustomOrders.put(adUid, buildNativeCustomOrder(adUid));
        }
        List<Integer> list = nativeCustomOrders.get(adUid);
        AdLogger.log("ad","native custom platform orders:" + list);
        if(list != null && list.size() > 0){
            for(int i = 0;i < list.size();i++){
                int platform = list.get(i);
                if(platform == currentPlatform){
                    if(i + 1 == list.size()){
                        return list.get(0);
                    }else{
                        return list.get(i + 1);
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * Sort keys 1, 2 and 4 come from position 9, with position 2 filling any key position 9 lacks.
     */
    public final synchronized int pickSplashPlatform(int number,String adUid){
        List<AdSlot2> slots = new ArrayList<>();
        AdSlot2 platform1 = getPlatformAt(9,adUid,1);
        if(platform1 == null){
            platform1 = getPlatformAt(2,adUid,1);
        }
        if(platform1 != null){
            slots.add(platform1);
        }
        int weight1 = platform1 == null ? 0 : platform1.weight;
        
        AdSlot2 platform2 = getPlatformAt(9,adUid,2);
        if(platform2 == null){
            platform2 = getPlatformAt(2,adUid,2);
        }
        if(platform2 != null){
            slots.add(platform2);
        }
        int weight2 = platform2 == null ? 0 : platform2.weight;
        
        AdSlot2 platform3 = getPlatformAt(9,adUid,4);
        if(platform3 == null){
            platform3 = getPlatformAt(2,adUid,4);
        }
        if(platform3 != null){
            slots.add(platform3);
        }
        int weight3 = platform3 == null ? 0 : platform3.weight;
        
        if(weight1 == 0&&weight2 == 0&&weight3 == 0){
            AdLogger.error("ad","开屏未找到任何平台,返回默认GDT",new Exception(""));
            return 1;
        }
        int total = weight1 + weight2 + weight3;
        int key = number % total;
        if(key == 0){
            key = total;
        }
        // One table serves all adUids. It is rebuilt whenever splashWeightsUid differs from adUid
        // or the key is missing.
        if(splashWeights.size() > 0&&splashWeights.containsKey(key)&&adUid.equals(splashWeightsUid)){
        }else{
            splashWeights.clear();
            splashWeightsUid = adUid;
            if(slots.size() == 0){
                return 1;
            }
            Collections.sort(slots, new Comparator<AdSlot2>() {
                
                @Override
                public int compare(AdSlot2 slot1, AdSlot2 slot2) {
                    if (slot1.order >= slot2.order) {
                        return 1;
                    }
                    return -1;
                }
            });
            for (int i = 0; i < slots.size(); i++) {
                AdSlot2 slot = slots.get(i);
                if (slot != null && slot.weight > 0) {
                    int cur = splashWeights.size();
                    for (int j = 1; j <= slot.weight; j++) {
                        splashWeights.put(j + cur,slot.platformId);
                    }
                }
            }
            AdLogger.log("ad", "splash platform weight:" + splashWeights);
            if(splashWeights.isEmpty() || !splashWeights.containsKey(key)){
                return 1;
            }
        }
        // The key is known to be present here, either from the cache test or from the post-build
        // check.
        return splashWeights.get(key);
    }
}
