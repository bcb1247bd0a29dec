/*
 * Stand-in for device.info.util.DeviceInfoHelper (the maker's device info library): the device
 * description sent with a registration, from android.os.Build.
 */
package device.info.util;

import android.os.Build;

public final class DeviceInfoHelper {
    private DeviceInfoHelper() {
    }

    public static String getDeviceInfo() {
        return Build.BRAND + "/" + Build.MODEL + "/" + Build.VERSION.SDK_INT;
    }
}
