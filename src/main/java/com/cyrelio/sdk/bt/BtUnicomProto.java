/*
 * Builds and checks frames of the described layout with static methods only; both use one XOR over
 * everything after the 0x55 head.
 */
package com.cyrelio.sdk.bt;

/**
 * 联通协议帧：8 字节 0x55 帧头，1 字节保留，2 字节数据体长度（低字节在前），
 * 数据体（[0] 保留，[1..2] 命令字，其后为数据，最后 1 字节为校验和）。
 * 校验和为帧头之后、校验和之前所有字节的异或。
 */
public class BtUnicomProto {
    private static final int HEAD_LEN = 8;
    private static final int HEADER_LEN = 11;

    /**
     * 组装下行帧
     */
    public static byte[] FormatDownLinkData(byte cmd1, byte cmd2, byte[] data) {
        int dataLen = data == null ? 0 : data.length;
        int bodyLen = 3 + dataLen + 1;
        byte[] frame = new byte[HEADER_LEN + bodyLen];
        for (int i = 0; i < HEAD_LEN; i++) {
            frame[i] = 0x55;
        }
        // Example: two data bytes give bodyLen 3 + 2 + 1 = 6 and a 17-byte frame, with length
        // bytes 06 00, the command at 12 and 13, data at 14 and 15 and the checksum at 16; bytes 8
        // and 11 stay zero.
        frame[9] = (byte) bodyLen;
        frame[10] = (byte) (bodyLen >> 8);
        frame[HEADER_LEN + 1] = cmd1;
        frame[HEADER_LEN + 2] = cmd2;
        if (dataLen > 0) {
            System.arraycopy(data, 0, frame, HEADER_LEN + 3, dataLen);
        }
        frame[frame.length - 1] = checksum(frame);
        return frame;
    }

    /**
     * 校验整帧（帧头加数据体）
     */
    public static boolean is_checksum_ok(byte[] frame) {
        // Only the trailing byte is compared; the head and the length field are not checked.
        return frame != null && frame.length > HEADER_LEN && frame[frame.length - 1] == checksum(frame);
    }

    private static byte checksum(byte[] frame) {
        byte sum = 0;
        for (int i = HEAD_LEN; i < frame.length - 1; i++) {
            sum ^= frame[i];
        }
        return sum;
    }
}
