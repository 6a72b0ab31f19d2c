/*
 * Maps a Bluetooth name to a reader model by substring.
 */
package com.cyrelio.sdk.bt;

/**
 * 按蓝牙名称区分读卡器型号
 */
public class DeviceType {
    public enum Device {
        KT8000, KT8003
    }

    /**
     * @param name 蓝牙名称
     * @return 读卡器型号，无法识别为 null
     */
    public static Device getDeviceType(String name) {
        if (name == null) {
            return null;
        }
        // Matching is case-insensitive and KT8003 is tested first, so "kt8003-x" gives KT8003.
        String upper = name.toUpperCase();
        if (upper.contains("KT8003")) {
            return Device.KT8003;
        } else if (upper.contains("KT8000")) {
            return Device.KT8000;
        }
        return null;
    }
}
