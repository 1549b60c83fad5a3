/*
 * Stand-in for BluetoothDeviceListDialog of blue2serial (com.macroyau.blue2serial), which no
 * reachable registry serves: a list dialog of Bluetooth devices whose pick calls the listener.
 */
package com.macroyau.blue2serial;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Set;

public class BluetoothDeviceListDialog
{
    public interface OnDeviceSelectedListener
    {
        void onBluetoothDeviceSelected(BluetoothDevice device);
    }

    private final Context mContext;
    private OnDeviceSelectedListener mListener;
    private String mTitle;
    private BluetoothDevice[] mDevices = new BluetoothDevice[0];
    private boolean mShowAddress;

    public BluetoothDeviceListDialog(Context context)
    {
        mContext = context;
    }

    public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener)
    {
        mListener = listener;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public void setDevices(Set<BluetoothDevice> devices)
    {
        mDevices = devices.toArray(new BluetoothDevice[0]);
    }

    public void showAddress(boolean showAddress)
    {
        mShowAddress = showAddress;
    }

    public void show()
    {
        String[] items = new String[mDevices.length];
        for (int i = 0; i < items.length; i++)
            items[i] = mDevices[i].getName() + (mShowAddress ? "\n" + mDevices[i].getAddress() : "");
        new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setItems(items, (dialog, which) -> {
                    if (mListener != null)
                        mListener.onBluetoothDeviceSelected(mDevices[which]);
                })
                .show();
    }
}
