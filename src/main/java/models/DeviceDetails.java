/*
 * A plain holder for the device's make, model, OS release and SDK level, plus this app's version
 * name and a caller-given time and date. The platform values are copied from Build when the object
 * is built, and the only work done is the app version lookup in the constructor.
 */
package models;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** The device and app version as written to the database. */
public class DeviceDetails {
    /**
     * Copied from the platform's Build constants, so every instance made on the same device holds
     * the same values.
     */
    private final String brand = Build.BRAND;
    private final String model = Build.MODEL;
    private final String manufacturer = Build.MANUFACTURER;
    private final String osVersion = Build.VERSION.RELEASE;
    private final int sdk = Build.VERSION.SDK_INT;
    private String appVersion;
    /**
     * Both time and date are stored exactly as the caller passes them; nothing here derives one
     * from the other.
     */
    private final long time;
    private final String date;

    public DeviceDetails(Context context, long time, String date) {
        this.time = time;
        this.date = date;
        try {
            // Reads the versionName of the package this context belongs to.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup leaves the version null, so getAppVersion can return null.
            appVersion = null;
        }
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public int getSdk() {
        return sdk;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public long getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }
}
