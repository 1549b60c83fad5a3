/*
 * Stand-in for UsbSerialPort of usb-serial-for-android (com.hoho.android.usbserial), which no
 * reachable registry serves: one serial port of a USB device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort
{
    /**
     * Only this stop-bit constant here; the library also defines 1.5 and 2.
     */
    int STOPBITS_1 = 1;

    UsbSerialDriver getDriver();

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /** Waits for one packet and returns the number of bytes put in dest. */
    int read(byte[] dest, int timeout) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    boolean getDTR() throws IOException;

    void setDTR(boolean value) throws IOException;

    boolean getRTS() throws IOException;

    void setRTS(boolean value) throws IOException;

    boolean getDSR() throws IOException;

    boolean getCTS() throws IOException;

    void setBreak(boolean value) throws IOException;
}
