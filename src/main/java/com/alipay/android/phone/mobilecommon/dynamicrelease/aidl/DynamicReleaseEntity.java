package com.alipay.android.phone.mobilecommon.dynamicrelease.aidl;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * One release as the dynamic-release service delivers it: its id, name and release version, the
 * url it was downloaded from, the issue description and the local path of the downloaded file.
 * The identifiers and the url only travel in the log parameters, which every behaviour log record
 * of this release carries.
 */
public class DynamicReleaseEntity {

    /**
     * Public and mutable. Assigning it later does not change the "issueDesc" already put in
     * logParams.
     */
    public String issueDesc;

    private final String dynamicReleaseVersion;
    private final String location;
    private final Map<String, String> logParams = new HashMap<String, String>();
    /**
     * 1 when the release took effect at once, so that its rollback takes effect at once too.
     */
    private int quickRollback;

    public DynamicReleaseEntity(String id, String name, String dynamicReleaseVersion, String url,
                                String issueDesc, String location) {
        this.dynamicReleaseVersion = dynamicReleaseVersion;
        this.issueDesc = issueDesc;
        this.location = location;
        // id and name are always put, even when null, which HashMap allows. url and issueDesc are
        // put only when non-empty.
        logParams.put("id", id);
        logParams.put("name", name);
        if (!TextUtils.isEmpty(url)) {
            logParams.put("url", url);
        }
        if (!TextUtils.isEmpty(issueDesc)) {
            logParams.put("issueDesc", issueDesc);
        }
    }

    public String getDynamicReleaseVersion() {
        return dynamicReleaseVersion;
    }

    public String getIssueDesc() {
        return issueDesc;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Returns the live map: whatever a caller puts here appears in every later log record of this
     * release.
     */
    public Map<String, String> getLogParams() {
        return logParams;
    }

    public int getQuickRollback() {
        return quickRollback;
    }

    public void setQuickRollback(int quickRollback) {
        this.quickRollback = quickRollback;
    }
}
