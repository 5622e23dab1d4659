/*
 * Holds one device's user record: a byte count, the device id, build details and two flags, under
 * field names matching the keys UserSync reads and writes.
 */
package net.zalvodex.easysmb.account;

import android.os.Build;

import com.google.firebase.database.g;

@g
public class UserRecord {

    public Long AvailableBytes;
    public String DeviceId;
    public String DeviceVersion;
    public int DeviceSdk;
    public String DeviceBrand;
    public String DeviceModel;
    public boolean Rated;
    public boolean Unlimited;

    public UserRecord(){
    }

    /**
     * Only the byte count, id and flags come from the caller; the version, SDK, brand and model
     * are read from android.os.Build.
     */
    public UserRecord(Long availableBytes, String deviceId, boolean rated, boolean unlimited) {
        AvailableBytes=availableBytes;
        DeviceId=deviceId;
        DeviceVersion=Build.VERSION.RELEASE;
        DeviceSdk=Build.VERSION.SDK_INT;
        DeviceBrand=Build.BRAND;
        DeviceModel=Build.MODEL;
        Rated=rated;
        Unlimited=unlimited;
    }
}
