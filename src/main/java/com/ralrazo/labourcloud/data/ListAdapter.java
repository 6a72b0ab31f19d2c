/*
 * Backs a list view with a list of Bluetooth devices; the adapter holds the caller's list itself,
 * so addDevice changes that list, and each change is followed by notifyDataSetChanged.
 */
package com.ralrazo.labourcloud.data;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter for Bluetooth readers: a row shows the name and the address.
 */
public class ListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<BluetoothDevice> mDevices;

    public ListAdapter(Context context, List<BluetoothDevice> devices) {
        mInflater = LayoutInflater.from(context);
        mDevices = devices;
    }

    /**
     * Swaps in another list reference without copying it.
     */
    public void init(List<BluetoothDevice> devices) {
        mDevices = devices;
        notifyDataSetChanged();
    }

    /**
     * Adds a device unless one with the same address is listed.
     */
    public void addDevice(BluetoothDevice device) {
        // Linear scan by address; the list must support add, or add throws
        // UnsupportedOperationException.
        for (BluetoothDevice listed : mDevices) {
            if (listed.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        mDevices.add(device);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are inflated only when no recycled view is offered, and recycled rows are
            // refilled below.
            convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BluetoothDevice device = mDevices.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
        return convertView;
    }
}
