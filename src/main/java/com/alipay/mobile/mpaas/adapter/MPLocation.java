/*
 * Holds one user location as plain fields and carries it between Android components as a
 * Parcelable. An instance is built either by create, which copies values out of an LBSLocation, or
 * by the Parcel constructor through CREATOR, which reads back what writeToParcel wrote. Those two
 * Parcel methods share one fixed field order, and the parcel holds no field names. Any change to
 * the order or to the set of fields must therefore be made identically in both. Callers read the
 * result through the getters and toString.
 */
package com.alipay.mobile.mpaas.adapter;

import android.os.Parcel;
import android.os.Parcelable;

import com.alipay.mobile.common.lbs.LBSLocation;
import com.alipay.mobile.map.model.geocode.ReGeocodeResult;

/**
 * MPLocation
 * Encapsulation model for the frontend business to obtain user locations.
 */
public class MPLocation implements Parcelable {
    private double latitude; //纬度
    private double longitude; //经度

    /**
     * Still copied by create and written to parcels despite the deprecation, so it must keep its
     * place in the parcel order.
     */
    @Deprecated
    private String encryptLocation; //加密过的gps经纬度

    private String country; //国家
    private String province; //省名称
    private String city; //城市名称
    private String district; //区县名称
    /**
     * Never set by create, so it stays null unless a parcel supplied it, yet it still occupies a
     * slot in the parcel order.
     */
    @Deprecated
    private String cityCode; //城市编号，保留字段
    private String adCode; //行政区划编码

    private boolean isGetAMapAPP = false; //是否从高德APP获取数据

    /**
     * Location info
     */
    private String fineLocation;// android GPS  Location信息
    private String fineLocationkey;// android GPS Location信息 密钥
    private String corseLocation;// android NETWORK_PROVIDER Location信息
    private String corseLocationkey;// android NETWORK_PROVIDER Location信息 密钥
    private String wifiLocation;// wifi Location信息
    private String wifiLocationkey;// wifi Location信息 密钥
    private String cellInfo;// 基站 Location信息
    private String cellInfokey;// 基站 Location信息 密钥

    private float accuracy;
    private String street;
    private String address;
    /**
     * Boxed so it can be null; writeToParcel marks a null with a zero byte instead of writing a
     * long, and getLocationtime can therefore return null.
     */
    private Long locationtime;
    private String aoiname; // 区域名称
    private String cityAdcode; // 城市编码
    private String districtAdcode; //区域编码

    private boolean isCache; //是否缓存数据

    private boolean isReGeocoded; //是否逆地理编码过
    /**
     * Starts at -1; create does not set it, so only a value read from a parcel replaces the -1.
     */
    private int reGeocodeLevel = -1; //进行逆地理编码的等级
    /**
     * Written with writeParcelable and read back with ReGeocodeResult's class loader, so the
     * nested object must be Parcelable and may be null.
     */
    private ReGeocodeResult reGeocodeResult; //逆地理编码结果

    /**
     * Neither isWifiCompensation nor localTime is set by create; they keep false and 0 unless read
     * from a parcel.
     */
    private boolean isWifiCompensation = false; //  当前定位信息是否为wifi补偿
    private long localTime; //定位信息时间 (type = long)


    /**
     * Direction
     */
    private float bearing; // 当前方向
    private double altitude; // 海拔


    /**
     * Leaves every field at its default, with reGeocodeLevel -1 and isWifiCompensation false;
     * create starts from this and then fills the fields.
     */
    public MPLocation() {

    }

    /**
     * 创建MPLocation
     */
    public static MPLocation create(LBSLocation lbsLocation) {
        // A null source yields null rather than an empty location, so callers must null-check the
        // result.
        if (lbsLocation == null) {
            return null;
        }
        MPLocation mpLocation = new MPLocation();
        // Copies values straight across without conversion or validation, so null strings or
        // out-of-range coordinates in the source pass through unchanged.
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
        mpLocation.reGeocodeResult = lbsLocation.getReGeocodeResult();
        return mpLocation;
    }

    /**
     * Rebuilds an instance by reading fields in exactly the order writeToParcel wrote them; Parcel
     * has no field markers, so a single mismatch shifts every later read onto the wrong bytes.
     */
    protected MPLocation(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.encryptLocation = in.readString();
        this.country = in.readString();
        this.province = in.readString();
        this.city = in.readString();
        this.district = in.readString();
        this.cityCode = in.readString();
        this.adCode = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        this.isGetAMapAPP = in.readByte() != 0;
        this.fineLocation = in.readString();
        this.fineLocationkey = in.readString();
        this.corseLocation = in.readString();
        this.corseLocationkey = in.readString();
        this.wifiLocation = in.readString();
        this.wifiLocationkey = in.readString();
        this.cellInfo = in.readString();
        this.cellInfokey = in.readString();
        this.accuracy = in.readFloat();
        this.street = in.readString();
        this.address = in.readString();
        // A zero marker byte means the writer had a null locationtime and no long follows; for
        // example, a null time takes one byte here, while a set time takes one byte plus the long.
        if (in.readByte() == 0) {
            locationtime = null;
        } else {
            this.locationtime = in.readLong();
        }
        this.aoiname = in.readString();
        this.cityAdcode = in.readString();
        this.districtAdcode = in.readString();
        this.isCache = in.readByte() != 0;
        this.isReGeocoded = in.readByte() != 0;
        this.reGeocodeLevel = in.readInt();
        // Uses ReGeocodeResult's own class loader so the nested type can be found even when the
        // parcel is read with a loader that does not know it.
        this.reGeocodeResult = in.readParcelable(ReGeocodeResult.class.getClassLoader());
        this.isWifiCompensation = in.readByte() != 0;
        this.localTime = in.readLong();
        this.bearing = in.readFloat();
        this.altitude = in.readDouble();
    }

    /**
     * Android uses CREATOR to turn a parcel back into an MPLocation and to allocate typed arrays
     * of it, so it must stay public static final with this name.
     */
    public static final Creator<MPLocation> CREATOR = new Creator<MPLocation>() {
        @Override
        public MPLocation createFromParcel(Parcel in) {
            return new MPLocation(in);
        }

        @Override
        public MPLocation[] newArray(int size) {
            return new MPLocation[size];
        }
    };

    /**
     * Returns 0, declaring no special objects such as file descriptors in the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the same sequence the Parcel constructor reads them; flags is passed on to
     * the nested reGeocodeResult.
     */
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
        // A presence byte goes before the long so that a null locationtime survives the round trip
        // instead of throwing NullPointerException on unboxing.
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
        dest.writeParcelable(reGeocodeResult, flags);
        dest.writeByte((byte) (isWifiCompensation ? 1 : 0));
        dest.writeLong(localTime);
        dest.writeFloat(bearing);
        dest.writeDouble(altitude);
    }

    /**
     * Lists most fields for logging, including the key fields; bearing and altitude are not
     * included.
     */
    @Override
    public String toString() {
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
     * Returns null when the value came from a parcel with a zero marker byte, or when it was never
     * set.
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
