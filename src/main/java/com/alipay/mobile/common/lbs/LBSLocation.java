/*
 * Holds one location fix for the LBS layer. The constructor copies the platform fields and the
 * time of a Location, and every added field starts as null or false until the service calls its
 * setter. Nothing is computed from the fields: each getter returns exactly the value last set.
 */
package com.alipay.mobile.common.lbs;

import android.location.Location;

import com.alipay.mobile.map.model.geocode.ReGeocodeResult;

/**
 * A location fix (latitude, longitude, accuracy, bearing, altitude come from the platform
 * Location it copies) with what the LBS service adds: the address of the point, the encrypted
 * location strings of each source and whether it is a cached fix. Only the platform part travels
 * through Location's own Parcelable; the added fields do not.
 */
public class LBSLocation extends Location {
    /**
     * Only callers set and read this value; this class neither builds it nor checks its form.
     */
    private String encryptLocation;
    /**
     * The address parts are separate fields, and none is derived from another, so setting city
     * leaves adCode, cityAdcode and districtAdcode null unless they are set too.
     */
    private String country;
    private String province;
    private String city;
    private String district;
    private String adCode;
    private boolean isGetAMapAPP;
    /**
     * Each source below is kept as a pair: a location string and its key field. The two are stored
     * independently, so setting one leaves the other null until its own setter runs.
     */
    private String fineLocation;
    private String fineLocationkey;
    private String corseLocation;
    private String corseLocationkey;
    private String wifiLocation;
    private String wifiLocationkey;
    private String cellInfo;
    private String cellInfokey;
    private String street;
    private String address;
    /**
     * A boxed copy of the source fix's time, filled once in the constructor. It has no setter, so
     * it keeps that value even if setTime is later called on this object.
     */
    private Long locationtime;
    private String aoiname;
    private String cityAdcode;
    private String districtAdcode;
    /**
     * Both flags default to false. Setting reGeocodeResult does not turn isReGeocoded on, so
     * callers must keep the two in step themselves.
     */
    private boolean isCache;
    private boolean isReGeocoded;
    private ReGeocodeResult reGeocodeResult;

    /**
     * The Location copy constructor takes over the platform fields, so later changes to the given
     * location do not reach this object.
     */
    public LBSLocation(Location location) {
        super(location);
        this.locationtime = location.getTime();
    }

    public String getEncryptLocation() {
        return encryptLocation;
    }

    public void setEncryptLocation(String encryptLocation) {
        this.encryptLocation = encryptLocation;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getAdCode() {
        return adCode;
    }

    public void setAdCode(String adCode) {
        this.adCode = adCode;
    }

    /**
     * Reports the flag exactly as last set, and false when it was never set.
     */
    public boolean getIsGetAMapAPP() {
        return isGetAMapAPP;
    }

    public void setIsGetAMapAPP(boolean isGetAMapAPP) {
        this.isGetAMapAPP = isGetAMapAPP;
    }

    public String getFineLocation() {
        return fineLocation;
    }

    public void setFineLocation(String fineLocation) {
        this.fineLocation = fineLocation;
    }

    public String getFineLocationkey() {
        return fineLocationkey;
    }

    public void setFineLocationkey(String fineLocationkey) {
        this.fineLocationkey = fineLocationkey;
    }

    public String getCorseLocation() {
        return corseLocation;
    }

    public void setCorseLocation(String corseLocation) {
        this.corseLocation = corseLocation;
    }

    public String getCorseLocationkey() {
        return corseLocationkey;
    }

    public void setCorseLocationkey(String corseLocationkey) {
        this.corseLocationkey = corseLocationkey;
    }

    public String getWifiLocation() {
        return wifiLocation;
    }

    public void setWifiLocation(String wifiLocation) {
        this.wifiLocation = wifiLocation;
    }

    public String getWifiLocationkey() {
        return wifiLocationkey;
    }

    public void setWifiLocationkey(String wifiLocationkey) {
        this.wifiLocationkey = wifiLocationkey;
    }

    public String getCellInfo() {
        return cellInfo;
    }

    public void setCellInfo(String cellInfo) {
        this.cellInfo = cellInfo;
    }

    public String getCellInfokey() {
        return cellInfokey;
    }

    public void setCellInfokey(String cellInfokey) {
        this.cellInfokey = cellInfokey;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Never null for an object built by the constructor. It can differ from getTime() once setTime
     * has run.
     */
    public Long getLocationtime() {
        return locationtime;
    }

    public String getAoiname() {
        return aoiname;
    }

    public void setAoiname(String aoiname) {
        this.aoiname = aoiname;
    }

    public String getCityAdcode() {
        return cityAdcode;
    }

    public void setCityAdcode(String cityAdcode) {
        this.cityAdcode = cityAdcode;
    }

    public String getDistrictAdcode() {
        return districtAdcode;
    }

    public void setDistrictAdcode(String districtAdcode) {
        this.districtAdcode = districtAdcode;
    }

    public boolean isCache() {
        return isCache;
    }

    public void setCache(boolean isCache) {
        this.isCache = isCache;
    }

    public boolean isReGeocoded() {
        return isReGeocoded;
    }

    public void setReGeocoded(boolean isReGeocoded) {
        this.isReGeocoded = isReGeocoded;
    }

    public ReGeocodeResult getReGeocodeResult() {
        return reGeocodeResult;
    }

    public void setReGeocodeResult(ReGeocodeResult reGeocodeResult) {
        this.reGeocodeResult = reGeocodeResult;
    }
}
