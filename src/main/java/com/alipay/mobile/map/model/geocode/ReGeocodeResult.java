/*
 * Carries the three strings of a reverse-geocode answer and lets Android pass them between
 * components as a Parcelable. writeToParcel writes formatAddress, adcode and township in that
 * order. CREATOR rebuilds an object through the Parcel constructor, which reads them back in the
 * same order.
 */
package com.alipay.mobile.map.model.geocode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The address a reverse geocode found for a point.
 */
public class ReGeocodeResult implements Parcelable {
    private String formatAddress; // 格式化地址
    private String adcode; // 行政区划编码
    private String township; // 乡镇街道

    public ReGeocodeResult(String formatAddress, String adcode, String township) {
        this.formatAddress = formatAddress;
        this.adcode = adcode;
        this.township = township;
    }

    /**
     * Reads must keep writeToParcel's order: a parcel stores no field names, so swapping two reads
     * would swap their values.
     */
    protected ReGeocodeResult(Parcel in) {
        this.formatAddress = in.readString();
        this.adcode = in.readString();
        this.township = in.readString();
    }

    public static final Creator<ReGeocodeResult> CREATOR = new Creator<ReGeocodeResult>() {
        @Override
        public ReGeocodeResult createFromParcel(Parcel in) {
            return new ReGeocodeResult(in);
        }

        @Override
        public ReGeocodeResult[] newArray(int size) {
            return new ReGeocodeResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(formatAddress);
        dest.writeString(adcode);
        dest.writeString(township);
    }
}
