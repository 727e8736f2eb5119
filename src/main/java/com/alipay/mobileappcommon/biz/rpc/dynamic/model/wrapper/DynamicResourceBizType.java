package com.alipay.mobileappcommon.biz.rpc.dynamic.model.wrapper;

/**
 * Business types of dynamic releases.
 */
public enum DynamicResourceBizType {
    /**
     * The only business type this enum defines.
     */
    HOTPATCH
}
