package com.alipay.android.phone.mobilecommon.dynamicrelease;

import com.alipay.android.phone.mobilecommon.dynamicrelease.aidl.DynamicReleaseEntity;

import java.util.List;

/**
 * Applies the releases of one business type that the dynamic-release service hands over.
 */
public interface DynamicReleaseProcessor {

    /**
     * @param toDelete releases to roll back, or null
     * @param toUpdate releases to apply, or null
     * @return true when the release was applied or rolled back
     */
    boolean processDynamicRelease(List<DynamicReleaseEntity> toDelete,
                                  List<DynamicReleaseEntity> toUpdate);
}
