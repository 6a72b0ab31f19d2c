/*
 * Runs a background read loop on a Bluetooth socket, reassembling the byte stream into frames and
 * passing each complete frame to the owning BtReadClient. Incoming bytes pile up in a DataTransfer
 * buffer, and expectedLength holds a two-phase state: -1 while a header is awaited, otherwise the
 * body size to wait for. The header kept from the first phase chooses the handler in the second
 * phase. sendData writes commands on the same socket and clears any partial frame first, so each
 * reply is parsed from a fresh buffer. A read failure ends the thread and, if the link was
 * connected, marks the owner disconnected.
 */
package com.cyrelio.sdk.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.utils.Base64;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 接收数据
 */
class BtReadThread extends Thread {

    private BluetoothSocket socket;
    private DataInputStream input;
    private DataOutputStream output;
    /**
     * Scratch array for one socket read; each read takes at most 2048 bytes, which are then
     * appended to dataBuffer.
     */
    private byte[] readBuffer;
    /**
     * Holds bytes received but not yet consumed as a header or body; resetState replaces it rather
     * than clearing it.
     */
    private DataTransfer dataBuffer;
    /**
     * Header of the frame being assembled; the body phase reads it again to choose the handler, so
     * it must stay set until the body is consumed.
     */
    private byte[] header;
    final BtReadClient owner;
    /**
     * -1 means the next bytes are a header; any other value is the body length still to be
     * awaited.
     */
    private int expectedLength;
    // 0x13、CA 帧头 7 字节；读联通帧时为 0xb
    int headerSize = 7;

    public BtReadThread(BtReadClient owner,BluetoothSocket socket) {
        readBuffer = new byte[2048];
        this.owner = owner;
        this.socket = socket;

        try {
            // If either stream fails here, input or output stays null; run() then reports the
            // link as broken.
            input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            output = new DataOutputStream(socket.getOutputStream());
            // Runs only after both streams open, so the parser starts in the header phase with an
            // empty buffer.
            resetState();
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e("输入输出流获取失败!");
        }
    }

    /**
     * Puts the parser back in the header phase and swaps in a new empty buffer, so any buffered
     * bytes, including a partly received frame, are dropped.
     */
    public void resetState() {
        expectedLength = -1;
        dataBuffer = new DataTransfer(2048);
    }

    public void sendData(byte[] data) {
        try {
            // Clears parser state before writing, so leftovers from an earlier exchange cannot be
            // joined to the reply to this command.
            resetState();
            // Commands starting with A or B are logged as the fixed 0x01 transmit
            // frame instead of their own bytes. Arrays.copyOf pads data shorter than 5 bytes with
            // zeros, so a short command never throws here.
            if(!Arrays.equals(owner.A,Arrays.copyOf(data, 5))
                    &&!Arrays.equals(owner.B,Arrays.copyOf(data, 5))){
                LogUtils.i("bt send data :" + ByteUtils.formatData(data, 100));
            }else{
                LogUtils.i("bt send data :" + ByteUtils.formatData(owner.getCommandA5A5((byte) 0x01, new byte[]{})));
            }
            output.write(data, 0, data.length);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // Closing sets socket to null, which makes run's blocked read fail and its loop stop;
            // run checks socket first, so no disconnect is reported.
            closeSocket();
        }
    }

    public void onInputReset() {
        LogUtils.e("输入流重新赋值");
    }

    public void closeSocket() {
        try {
            if(socket != null){
                socket.close();
            }
            socket = null;
        } catch (IOException e) {
            LogUtils.e("socket 关闭失败!");
        }
    }

    /**
     * 读取信息
     */
    @Override
    public void run() {
        int n;
        // Loops until closeSocket nulls the socket or a read throws.
        while (socket != null) {
            try {
                if (input == null) {
                    throw new IOException("输入流为空");
                }
                // Blocks until bytes arrive; a return of 0 or -1 adds nothing to the buffer.
                n = input.read(readBuffer, 0, readBuffer.length);
                if (n > 0) {
                    dataBuffer.AddData(readBuffer, n);
                    // Parses as many frames as the buffered bytes allow; each break waits for the
                    // next read.
                    while (dataBuffer.GetDataLen() > 0) {

                        // Header phase: takes the frame's header (3 bytes for a 0xBB frame,
                        // headerSize for the others) before deciding the body length.
                        if (expectedLength == -1) {
                            int size = dataBuffer.PeekData() == (byte) 0xBB ? 3 : headerSize;
                            // An incomplete header is not read yet, so it stays in the buffer
                            // until more bytes arrive.
                            if (dataBuffer.GetDataLen() < size) {
                                break;
                            }
                            header = new byte[size];
                            dataBuffer.ReadMultiData(header, header.length);

                            if (header.length >= 6 && Arrays.equals(new byte[]{(byte) 0xA5, (byte) 0xA5}, Arrays.copyOf(header, 2))) {
                                // Big-endian body length from header bytes 4 and 5: bytes 0x00 and
                                // 0x20 give 32.
                                expectedLength = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
                            } else if (header[0] == (byte) 0xBB) {
                                // Byte 2 plus one is the body length: 0x10 gives 17 bytes, so
                                // accepted lengths run from 2 to 256.
                                int len = (header[2] & 0xFF) + 1;
                                //数据部分
                                if (len > 1) {
                                    expectedLength = len;
                                    owner.receiving = true;
                                } else {
                                    LogUtils.i("数据部分长度不能为0" );
                                    // The 3 header bytes are already consumed, so parsing resumes
                                    // at the next byte as a fresh header.
                                    continue;
                                }

                            } else if (header.length >= 7 && Arrays.equals(owner.B, Arrays.copyOf(header, 5))) {

                                int len = ((header[5] & 0xFF) << 8) | (header[6] & 0xFF);

                                // Bodies outside 3 to 84 bytes are skipped the same way: the 7
                                // header bytes are dropped and the next byte is read as a new
                                // header.
                                if (len < 3 || len > 84) {
                                    continue;
                                }
                                expectedLength = len;
                                owner.receiving = true;

                            } else if (header.length >= 7 && Arrays.equals(owner.A, Arrays.copyOf(header, 5))) {
                                // No range check here; a length of 0 is dropped in the body phase
                                // without calling any handler.
                                expectedLength = ((header[5] & 0xFF) << 8) | (header[6] & 0xFF);
                            } else if (header.length == 11 && Arrays.equals(owner.head_unicom, Arrays.copyOf(header, 8))) {
                                // 长度低字节在前
                                expectedLength = ((header[10] & 0xFF) << 8) | (header[9] & 0xFF);
                            }else{
                                // The owner is told through null header and data. The unknown
                                // header bytes are already consumed, and the rest of the buffer
                                // waits for the next read. The logged expectedLength is always -1
                                // here.
                                owner.handleDataWithCB(null,null);
                                LogUtils.e("不支持的数据头" + expectedLength + " " + ByteUtils.formatData(header));
                                break;
                            }

                        } else {
                            // Waits until the whole body is buffered.
                            if (dataBuffer.GetDataLen() < expectedLength) {
                                break;
                            }
                            // A zero-length body returns to the header phase but ends this pass,
                            // leaving any remaining bytes for the next read.
                            if (expectedLength <= 0) {
                                expectedLength = -1;
                                break;
                            }
                            byte[] data = new byte[expectedLength];
                            dataBuffer.ReadMultiData(data, expectedLength);


                            if (Arrays.equals(owner.B, Arrays.copyOf(header, 5))){
                                owner.receiving = false;
                                LogUtils.i("bt receive 0x13 " + (owner.step + 1) + " " + ByteUtils.formatData(data));
                                // handleData returns the next step, and that step chooses the
                                // follow-up command below.
                                owner.step = owner.handleData(header, data);
                                expectedLength = -1;

                                byte[] nCmd = null;
                                // Steps 3 and 5 use fixed 5-byte commands. Steps 7 up to
                                // nCmdArr.length + 6 decode nCmdArr[step - 7], so step 8 takes
                                // nCmdArr[1]. Any other step yields no command.
                                if (owner.step == 3) {
                                    nCmd = new byte[]{(byte) 128, (byte) 176, 0, 0, 32};
                                } else if (owner.step == 5) {
                                    nCmd = new byte[]{(byte) 128, (byte) 132, 0, 0, 8};
                                } else if (owner.step < 7 || owner.step >= owner.nCmdArr.length + 7) {
                                } else {
                                    nCmd = Base64.decode(owner.nCmdArr[owner.step - 7]);
                                }
                                if (nCmd == null) {
                                    continue;
                                }

                                // The command is only logged; this branch writes nothing to
                                // output.
                                LogUtils.i("bt send data :" + ByteUtils.formatData(owner.getCommandA5A5((byte) 0x03, nCmd)));
                                // 此分支不重置缓冲区
                                continue;
                            }else if(Arrays.equals(owner.A,Arrays.copyOf(header, 5))){
                                LogUtils.i("蓝牙回复数据 " + ByteUtils.formatData(data));
                                // The CA handler gets the body and its length, and the latch is
                                // cancelled only after the handler returns.
                                owner.handleDataWithCA(data,expectedLength);
                                owner.cancelLatch();
                            }else if (header[0] == ((byte) 0xBB)) {
                                owner.receiving = false;
                                owner.handleDataWithCB(header,data);
                            }else if (header.length == 11
                                        && Arrays.equals(owner.head_unicom, Arrays.copyOf(header, 8))) {
                                LogUtils.i("蓝牙回复数据  " + ByteUtils.formatData(data, 256));
                                owner.handleDataWithUnicom(header, data, expectedLength);
                                owner.cancelLatch();
                            }else{
                                continue;
                            }
                            // Replaces the buffer, so bytes of a later frame that arrived in the
                            // same read are dropped and the inner loop ends.
                            resetState();
                        }
                    }
                }
            } catch (IOException e) {
                LogUtils.e("IOException "+ e.getMessage());
                // Skipped when closeSocket has already nulled the socket. Otherwise, if the owner
                // still counts as connected, the shared btState becomes disconnected, the listener
                // is told, and retIDCard is set to KT8000_BTH_Broken.
                if(socket != null) {
                    if (owner.socket != null && BtReadClient.btState == BluetoothAdapter.STATE_CONNECTED) {
                        BtReadClient.btState = BluetoothAdapter.STATE_DISCONNECTED;
                        if(owner.bluetoothListener != null) {
                            owner.bluetoothListener.connectResult(false);
                        }
                        owner.socket = null;
                        owner.retIDCard = new IDCardItem(CardCode.KT8000_BTH_Broken);
                    }
                }
                // Any read failure ends the thread; a new connection needs a new BtReadThread.
                break;
            }
        }
    }
}
