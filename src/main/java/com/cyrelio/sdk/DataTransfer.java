/*
 * Growable byte FIFO guarded by the instance lock: AddData appends at the end and ReadMultiData
 * removes from the front, shifting the rest down.
 */
package com.cyrelio.sdk;

import java.util.Arrays;

/**
 * 接收数据缓冲区，先进先出
 */
public class DataTransfer {
    private byte[] buffer;
    private int length;

    public DataTransfer(int capacity) {
        buffer = new byte[capacity];
    }

    public synchronized void AddData(byte[] data, int len) {
        if (length + len > buffer.length) {
            // Grows to double size or to the exact need, whichever is larger: capacity 4 holding 3
            // bytes plus 2 more becomes 8.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + len));
        }
        System.arraycopy(data, 0, buffer, length, len);
        length += len;
    }

    public synchronized int GetDataLen() {
        return length;
    }

    /**
     * 缓冲区第一个字节（不取出）
     */
    public synchronized byte PeekData() {
        return buffer[0];
    }

    /**
     * 取出缓冲区前 len 个字节
     */
    public synchronized void ReadMultiData(byte[] out, int len) {
        int n = Math.min(len, length);
        System.arraycopy(buffer, 0, out, 0, n);
        System.arraycopy(buffer, n, buffer, 0, length - n);
        length -= n;
    }
}
