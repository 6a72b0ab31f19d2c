/*
 * Opens an RFCOMM Bluetooth connection to one device off the main thread and reports it to a
 * listener. doInBackground creates the socket, blocks in connect, and returns either the connected
 * socket or null on any failure; onPostExecute then hands that value to the listener.
 */
package com.cyrelio.sdk.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Build;

import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * 连接蓝牙的 异步线程
 */
public class BtConnectTask extends AsyncTask<Void, Void, BluetoothSocket> {

	private int sdkVersion;
	private IBtConnectListener listener;
	private BluetoothDevice device;
	private BluetoothSocket socket;

	public BtConnectTask(IBtConnectListener listener, BluetoothDevice device) {
		this.listener = listener;
		this.device = device;

		// Build.VERSION.SDK is a string, so it is parsed into the API level that picks the socket
		// type below.
		sdkVersion = Integer.valueOf(Build.VERSION.SDK);
	}

	// 在后台执行
	@Override
	protected BluetoothSocket doInBackground(Void... params) {
		try {
			// Connect the device through the socket. This will block
			// until it succeeds or throws an exception
			if (sdkVersion <= 10){
			socket = device
					.createRfcommSocketToServiceRecord(UUID
							.fromString("00001101-0000-1000-8000-00805f9b34fb"));
			}else {
				socket = device.createInsecureRfcommSocketToServiceRecord(UUID
						.fromString("00001101-0000-1000-8000-00805f9b34fb"));
			}
			socket.connect();
		} catch (Exception connectException) {
			connectException.printStackTrace();
			// Unable to connect; close the socket and get out
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException closeException) {
					closeException.printStackTrace();
					LogUtils.e("bt socket 关闭失败!");
				}
			}
			// Any failure, including a created socket that failed to connect, ends here, so null
			// is what signals failure to the listener.
			socket = null;
			LogUtils.e("bt socket 连接失败!");
		}

		return socket;
	}

	// 后台执行完毕
	@Override
	protected void onPostExecute(BluetoothSocket socket) {

		// 通知监听者连接结果
		if (listener != null) {
			// Runs on the main thread; the socket may be null.
			listener.connectedBt(socket);
		}
	}

}
