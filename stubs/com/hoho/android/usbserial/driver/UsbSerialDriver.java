/*
 * Stand-in for UsbSerialDriver of usb-serial-for-android (com.hoho.android.usbserial), which no
 * reachable registry serves: a USB device and its serial ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver
{
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
