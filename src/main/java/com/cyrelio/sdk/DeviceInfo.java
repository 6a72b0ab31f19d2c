/*
 * Plain result holder for a reader; the constructor sets only readerType, and softVersion starts
 * empty rather than null.
 */
package com.cyrelio.sdk;

/**
 * 读卡器设备信息
 */
public class DeviceInfo {
    /**
     * 读卡器类型：1 蓝牙，2 NFC，3 OTG，4 串口，5 其它
     */
    public byte readerType;
    public int retCode;
    public String data;
    public String deviceType;
    public String hardwareVersion;
    public String softVersion = "";
    public byte[] id;

    public DeviceInfo(byte readerType) {
        this.readerType = readerType;
    }
}
