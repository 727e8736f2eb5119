/*
 * Builds one LBSLocation from an Android Location plus a city, an area code, a cache flag and a
 * reverse-geocode result, then converts it with the create method of both MPLocation models. It
 * checks the copied fields, that toString carries the LBS flags, and that each model writes
 * identical parcel bytes after a parcel round trip. Both create methods return null for null
 * input.
 */
package com.alipay.mobile.mpaas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.alipay.mobile.common.lbs.LBSLocation;
import com.alipay.mobile.map.model.geocode.ReGeocodeResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MPLocationTest {

    @Test
    public void bothModelsCopyAnLbsLocationAndSurviveAParcel() {
        Location fix = new Location("gps");
        fix.setLatitude(30.27);
        fix.setLongitude(120.15);
        fix.setAccuracy(12f);
        fix.setTime(1700000000000L);
        LBSLocation lbs = new LBSLocation(fix);
        lbs.setCity("Hangzhou");
        lbs.setAdCode("330106");
        lbs.setCache(true);
        lbs.setReGeocodeResult(new ReGeocodeResult("West Lake Road 1", "330106", "Beishan"));

        // The flags not set on lbs show their defaults, false and -1, so the copy is expected to
        // carry them unchanged.
        String copied = "isCache=true, isReGeocoded=false, reGeocodeLevel=-1, reGeocodeResult=" + lbs.getReGeocodeResult();

        MPLocation a = MPLocation.create(lbs);
        assertEquals(30.27, a.getLatitude(), 0);
        assertEquals("Hangzhou", a.getCity());
        assertEquals(Long.valueOf(1700000000000L), a.getLocationtime());
        assertTrue(a.toString().contains(copied));
        // Comparing marshalled bytes checks every written field without needing equals; a field
        // that createFromParcel fails to read back makes the second array differ.
        assertArrayEquals(bytes(a), bytes(roundTrip(a, MPLocation.CREATOR)));

        com.alipay.mobile.mpaas.adapter.MPLocation b = com.alipay.mobile.mpaas.adapter.MPLocation.create(lbs);
        assertEquals(120.15, b.getLongitude(), 0);
        assertEquals(12f, b.getAccuracy(), 0);
        assertEquals("330106", b.getAdCode());
        assertTrue(b.toString().contains(copied));
        assertArrayEquals(bytes(b), bytes(roundTrip(b, com.alipay.mobile.mpaas.adapter.MPLocation.CREATOR)));

        assertNull(MPLocation.create(null));
        assertNull(com.alipay.mobile.mpaas.adapter.MPLocation.create(null));
    }

    static byte[] bytes(Parcelable p) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    static <T> T roundTrip(Parcelable p, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        // Rewinds before reading, since writing leaves the position at the end.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
