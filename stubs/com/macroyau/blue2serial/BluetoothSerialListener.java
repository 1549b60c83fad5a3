/*
 * Stand-in for BluetoothSerialListener of blue2serial (com.macroyau.blue2serial), which no
 * reachable registry serves: the events of a BluetoothSerial, called on the main looper.
 */
package com.macroyau.blue2serial;

public interface BluetoothSerialListener
{
    void onBluetoothNotSupported();

    void onBluetoothDisabled();

    void onBluetoothDeviceDisconnected();

    void onConnectingBluetoothDevice();

    void onBluetoothDeviceConnected(String name, String address);

    void onBluetoothSerialRead(byte[] data);

    void onBluetoothSerialWrite(String message);
}
