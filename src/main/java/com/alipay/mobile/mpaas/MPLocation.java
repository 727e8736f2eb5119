/*
 * Holds one location fix: coordinates, accuracy, bearing and altitude, address fields, paired
 * location and key strings, and cache and regeocode flags. An instance is filled either by create,
 * copying from an LBSLocation, or by the Parcel constructor through CREATOR. The Parcel
 * constructor and writeToParcel must read and write the same fields in the same order and with the
 * same types, or every field after a mismatch is read wrong. Fields have no setters, and the
 * getters expose only a subset of them.
 */
package com.alipay.mobile.mpaas;

import android.os.Parcel;
import android.os.Parcelable;

import com.alipay.mobile.common.lbs.LBSLocation;
import com.alipay.mobile.map.model.geocode.ReGeocodeResult;

/**
 * A location class for LBS
 */
public class MPLocation implements Parcelable {

    private double latitude; // 纬度
    private double longitude; // 经度
    private String encryptLocation; // 加密定位串
    private String country; //国家
    private String province; //省
    private String city; //城市
    private String district; //区县
    /**
     * Still part of the parcel layout, but create never sets it, so it is non-null only when read
     * from a parcel.
     */
    @Deprecated
    private String cityCode; //城市编码
    private String adCode; // 地区编码
    private boolean isGetAMapAPP = false;
    private String fineLocation; //精准定位
    private String fineLocationkey;
    private String corseLocation; //粗略定位
    private String corseLocationkey;
    private String wifiLocation;
    private String wifiLocationkey;
    private String cellInfo;
    private String cellInfokey;
    private float accuracy; // 精度
    private String street; //街道信息
    private String address; // 地址
    /**
     * Boxed, so it can be null. The parcel code writes a presence byte before it.
     */
    private Long locationtime; //定位时间
    private String aoiname; // 兴趣点
    private String cityAdcode;
    private String districtAdcode;
    private boolean isCache;
    private boolean isReGeocoded;
    /**
     * Defaults to -1. create does not copy it, so it stays -1 unless read from a parcel.
     */
    private int reGeocodeLevel = -1;
    private ReGeocodeResult reGeocodeResult;
    /**
     * Like localTime on the next line, it is not set by create and keeps its default unless read
     * from a parcel.
     */
    private boolean isWifiCompensation = false;
    private long localTime;
    private float bearing;// 方向
    private double altitude;// 海拔

    public MPLocation() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field must go in at the
     * same position in both methods.
     */
    protected MPLocation(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        encryptLocation = in.readString();
        country = in.readString();
        province = in.readString();
        city = in.readString();
        district = in.readString();
        cityCode = in.readString();
        adCode = in.readString();
        // Booleans travel as one byte, and any nonzero byte reads as true.
        isGetAMapAPP = in.readByte() != 0;
        fineLocation = in.readString();
        fineLocationkey = in.readString();
        corseLocation = in.readString();
        corseLocationkey = in.readString();
        wifiLocation = in.readString();
        wifiLocationkey = in.readString();
        cellInfo = in.readString();
        cellInfokey = in.readString();
        accuracy = in.readFloat();
        street = in.readString();
        address = in.readString();
        // A 0 byte means null and is followed by no long. A 1 byte is followed by the long, for
        // example 1 then 1700 for a time of 1700.
        if (in.readByte() == 0) {
            locationtime = null;
        } else {
            locationtime = in.readLong();
        }
        aoiname = in.readString();
        cityAdcode = in.readString();
        districtAdcode = in.readString();
        isCache = in.readByte() != 0;
        isReGeocoded = in.readByte() != 0;
        reGeocodeLevel = in.readInt();
        // Uses the ReGeocodeResult class loader so the nested Parcelable can be resolved. A null
        // written by writeParcelable reads back as null.
        reGeocodeResult = in.readParcelable(ReGeocodeResult.class.getClassLoader());
        isWifiCompensation = in.readByte() != 0;
        localTime = in.readLong();
        bearing = in.readFloat();
        altitude = in.readDouble();
    }

    /**
     * The Parcelable framework uses this to rebuild single instances and to size typed arrays.
     */
    public static final Parcelable.Creator<MPLocation> CREATOR = new Parcelable.Creator<MPLocation>() {
        @Override
        public final MPLocation createFromParcel(Parcel source) {
            return new MPLocation(source);
        }

        @Override
        public final MPLocation[] newArray(int size) {
            return new MPLocation[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0, meaning the parceled contents carry no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(encryptLocation);
        dest.writeString(country);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(district);
        dest.writeString(cityCode);
        dest.writeString(adCode);
        dest.writeByte((byte) (isGetAMapAPP ? 1 : 0));
        dest.writeString(fineLocation);
        dest.writeString(fineLocationkey);
        dest.writeString(corseLocation);
        dest.writeString(corseLocationkey);
        dest.writeString(wifiLocation);
        dest.writeString(wifiLocationkey);
        dest.writeString(cellInfo);
        dest.writeString(cellInfokey);
        dest.writeFloat(accuracy);
        dest.writeString(street);
        dest.writeString(address);
        // Writes the presence byte that the Parcel constructor checks before reading the long.
        if (locationtime == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(locationtime);
        }
        dest.writeString(aoiname);
        dest.writeString(cityAdcode);
        dest.writeString(districtAdcode);
        dest.writeByte((byte) (isCache ? 1 : 0));
        dest.writeByte((byte) (isReGeocoded ? 1 : 0));
        dest.writeInt(reGeocodeLevel);
        // Passes the caller's flags through to the nested object's own writeToParcel.
        dest.writeParcelable(reGeocodeResult, flags);
        dest.writeByte((byte) (isWifiCompensation ? 1 : 0));
        dest.writeLong(localTime);
        dest.writeFloat(bearing);
        dest.writeDouble(altitude);
    }

    /**
     * Returns null for null input. Otherwise it copies fields one by one through the LBSLocation
     * getters. cityCode, reGeocodeLevel, isWifiCompensation and localTime are not copied, so they
     * keep null, -1, false and 0.
     */
    public static MPLocation create(LBSLocation lbsLocation) {
        if (lbsLocation == null) {
            return null;
        }
        MPLocation mpLocation = new MPLocation();
        mpLocation.accuracy = lbsLocation.getAccuracy();
        mpLocation.adCode = lbsLocation.getAdCode();
        mpLocation.address = lbsLocation.getAddress();
        mpLocation.aoiname = lbsLocation.getAoiname();
        mpLocation.cellInfo = lbsLocation.getCellInfo();
        mpLocation.cellInfokey = lbsLocation.getCellInfokey();
        mpLocation.city = lbsLocation.getCity();
        mpLocation.country = lbsLocation.getCountry();
        mpLocation.cityAdcode = lbsLocation.getCityAdcode();
        mpLocation.corseLocation = lbsLocation.getCorseLocation();
        mpLocation.corseLocationkey = lbsLocation.getCorseLocationkey();
        mpLocation.district = lbsLocation.getDistrict();
        mpLocation.districtAdcode = lbsLocation.getDistrictAdcode();
        mpLocation.encryptLocation = lbsLocation.getEncryptLocation();
        mpLocation.fineLocation = lbsLocation.getFineLocation();
        mpLocation.fineLocationkey = lbsLocation.getFineLocationkey();
        mpLocation.isGetAMapAPP = lbsLocation.getIsGetAMapAPP();
        mpLocation.latitude = lbsLocation.getLatitude();
        mpLocation.locationtime = lbsLocation.getLocationtime();
        mpLocation.longitude = lbsLocation.getLongitude();
        mpLocation.province = lbsLocation.getProvince();
        mpLocation.street = lbsLocation.getStreet();
        mpLocation.wifiLocation = lbsLocation.getWifiLocation();
        mpLocation.wifiLocationkey = lbsLocation.getWifiLocationkey();
        mpLocation.isCache = lbsLocation.isCache();
        mpLocation.isGetAMapAPP = lbsLocation.getIsGetAMapAPP();
        mpLocation.isReGeocoded = lbsLocation.isReGeocoded();
        mpLocation.bearing = lbsLocation.getBearing();
        mpLocation.altitude = lbsLocation.getAltitude();
        // This shares the ReGeocodeResult reference returned by the getter rather than making a
        // parceled copy.
        mpLocation.reGeocodeResult = lbsLocation.getReGeocodeResult();
        return mpLocation;
    }

    @Override
    public String toString() {
        // Quotes string fields, and a null string prints as the bare word null. bearing and
        // altitude are not included in the output.
        final StringBuffer sb = new StringBuffer("MPLocation{");
        sb.append("latitude=").append(latitude);
        sb.append(", longitude=").append(longitude);
        sb.append(", encryptLocation='").append(encryptLocation).append('\'');
        sb.append(", country='").append(country).append('\'');
        sb.append(", province='").append(province).append('\'');
        sb.append(", city='").append(city).append('\'');
        sb.append(", district='").append(district).append('\'');
        sb.append(", cityCode='").append(cityCode).append('\'');
        sb.append(", adCode='").append(adCode).append('\'');
        sb.append(", isGetAMapAPP=").append(isGetAMapAPP);
        sb.append(", fineLocation='").append(fineLocation).append('\'');
        sb.append(", fineLocationkey='").append(fineLocationkey).append('\'');
        sb.append(", corseLocation='").append(corseLocation).append('\'');
        sb.append(", corseLocationkey='").append(corseLocationkey).append('\'');
        sb.append(", wifiLocation='").append(wifiLocation).append('\'');
        sb.append(", wifiLocationkey='").append(wifiLocationkey).append('\'');
        sb.append(", cellInfo='").append(cellInfo).append('\'');
        sb.append(", cellInfokey='").append(cellInfokey).append('\'');
        sb.append(", accuracy=").append(accuracy);
        sb.append(", street='").append(street).append('\'');
        sb.append(", address='").append(address).append('\'');
        // A null time appends the text null. A set time appends its numeric value.
        sb.append(", locationtime=").append(locationtime);
        sb.append(", aoiname='").append(aoiname).append('\'');
        sb.append(", cityAdcode='").append(cityAdcode).append('\'');
        sb.append(", districtAdcode='").append(districtAdcode).append('\'');
        sb.append(", isCache=").append(isCache);
        sb.append(", isReGeocoded=").append(isReGeocoded);
        sb.append(", reGeocodeLevel=").append(reGeocodeLevel);
        sb.append(", reGeocodeResult=").append(reGeocodeResult);
        sb.append(", isWifiCompensation=").append(isWifiCompensation);
        sb.append(", localTime=").append(localTime);
        sb.append('}');
        return sb.toString();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getEncryptLocation() {
        return encryptLocation;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAdCode() {
        return adCode;
    }

    public boolean isGetAMapAPP() {
        return isGetAMapAPP;
    }

    public String getFineLocation() {
        return fineLocation;
    }

    public String getFineLocationkey() {
        return fineLocationkey;
    }

    public String getCorseLocation() {
        return corseLocation;
    }

    public String getCorseLocationkey() {
        return corseLocationkey;
    }

    public String getWifiLocation() {
        return wifiLocation;
    }

    public String getWifiLocationkey() {
        return wifiLocationkey;
    }

    public String getCellInfo() {
        return cellInfo;
    }

    public String getCellInfokey() {
        return cellInfokey;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public String getStreet() {
        return street;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Returns null when the parcel carried a 0 presence byte or when create copied a null value.
     */
    public Long getLocationtime() {
        return locationtime;
    }

    public String getAoiname() {
        return aoiname;
    }

    public String getCityAdcode() {
        return cityAdcode;
    }

    public String getDistrictAdcode() {
        return districtAdcode;
    }
}
