package com.alipay.android.phone.mobilecommon.dynamicrelease.aidl;

/**
 * Outcome a processor reports back to the dynamic-release service.
 */
public enum DynamicReleaseProcessResult {
    /**
     * The only constant, so this type alone cannot tell outcomes apart.
     */
    SUCCESS
}
