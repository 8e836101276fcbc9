package com.qq.e.comm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: the content of one answered ad, made from its position id and index.
 */
public class StandInAd {
    protected final String posId;
    protected final int index;
    private final int patternType;

    protected StandInAd(String posId, int index) {
        this.posId = posId;
        this.index = index;
        this.patternType = StandIn.patternType;
    }

    public String getTitle() {
        return posId + " title " + index;
    }

    public String getDesc() {
        return posId + " text " + index;
    }

    public String getIconUrl() {
        return "https://img.invalid/" + posId + "/" + index + "/icon.png";
    }

    public String getImgUrl() {
        return "https://img.invalid/" + posId + "/" + index + "/0.png";
    }

    public List<String> getImgList() {
        List<String> images = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            images.add("https://img.invalid/" + posId + "/" + index + "/" + i + ".png");
        }
        return images;
    }

    public int getAdPatternType() {
        return patternType;
    }

    /** The stand-in's ads are never app downloads. */
    public boolean isAPP() {
        return false;
    }

    public int getAPPStatus() {
        return 0;
    }
}
