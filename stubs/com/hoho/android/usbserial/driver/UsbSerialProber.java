/*
 * Stand-in for UsbSerialProber of usb-serial-for-android (com.hoho.android.usbserial), which no
 * reachable registry serves. Every attached device with a bulk IN and a bulk OUT endpoint on one
 * interface is driven as a CP210x bridge.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber
{
    public static UsbSerialProber getDefaultProber()
    {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager)
    {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values())
        {
            // Any device is taken here; the library matches known vendor and product IDs.
            Cp210xSerialDriver driver = new Cp210xSerialDriver(device);
            if (!driver.getPorts().isEmpty())
                drivers.add(driver);
        }
        return drivers;
    }
}
