package com.alipay.dexpatch.patch;

/**
 * Per-module dex2oat switches read from the patch configs.
 */
public class DexOptimizeParam {
    //dex2oat image
    public boolean enableQImage;
    //dex2oat
    public boolean forceEnableQDex2Oat;
    //dex2oat secondDex
    public boolean forceEnableQSecondDex;

    /**
     * Used in the optimizeAll log line to show which switches were set.
     */
    @Override
    public String toString() {
        return "DexOptimizeParam{enableQImage=" + enableQImage + ", forceEnableQDex2Oat="
                + forceEnableQDex2Oat + ", forceEnableQSecondDex=" + forceEnableQSecondDex + '}';
    }
}
