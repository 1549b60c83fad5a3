/*
 * Stand-in for Cp210xSerialDriver of usb-serial-for-android (com.hoho.android.usbserial), which
 * no reachable registry serves. Each port drives one interface as a CP210x bridge with the vendor
 * requests of Silicon Labs AN571.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Cp210xSerialDriver implements UsbSerialDriver
{
    private static final int REQTYPE_HOST_TO_DEVICE = 0x41;
    private static final int REQTYPE_DEVICE_TO_HOST = 0xC1;

    private static final int IFC_ENABLE = 0x00;
    private static final int SET_LINE_CTL = 0x03;
    private static final int SET_BREAK = 0x05;
    private static final int SET_MHS = 0x07;
    private static final int GET_MDMSTS = 0x08;
    private static final int SET_BAUDRATE = 0x1E;

    private static final int MHS_DTR = 0x01;
    private static final int MHS_RTS = 0x02;
    private static final int MHS_DTR_MASK = 0x100;
    private static final int MHS_RTS_MASK = 0x200;
    private static final int MDMSTS_CTS = 0x10;
    private static final int MDMSTS_DSR = 0x20;

    private static final int CONTROL_TIMEOUT_MILLIS = 5000;

    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts = new ArrayList<>();

    public Cp210xSerialDriver(UsbDevice device)
    {
        mDevice = device;
        for (int i = 0; i < device.getInterfaceCount(); i++)
        {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++)
            {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    in = endpoint;
                else
                    out = endpoint;
            }
            if (in != null && out != null)
                mPorts.add(new Cp210xSerialPort(usbInterface, in, out));
        }
    }

    @Override
    public UsbDevice getDevice()
    {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts()
    {
        return mPorts;
    }

    public class Cp210xSerialPort implements UsbSerialPort
    {
        private final UsbInterface mInterface;
        private final UsbEndpoint mReadEndpoint;
        private final UsbEndpoint mWriteEndpoint;
        private volatile UsbDeviceConnection mConnection;
        private UsbRequest mReadRequest;
        private boolean mDtr;
        private boolean mRts;

        Cp210xSerialPort(UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out)
        {
            mInterface = usbInterface;
            mReadEndpoint = in;
            mWriteEndpoint = out;
        }

        @Override
        public UsbSerialDriver getDriver()
        {
            return Cp210xSerialDriver.this;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException
        {
            if (mConnection != null)
                throw new IOException("Already open");
            if (!connection.claimInterface(mInterface, true))
                throw new IOException("Could not claim interface " + mInterface.getId());
            mConnection = connection;
            setConfig(IFC_ENABLE, 1, null);
            mReadRequest = new UsbRequest();
            mReadRequest.initialize(connection, mReadEndpoint);
        }

        @Override
        public void close() throws IOException
        {
            UsbDeviceConnection connection = mConnection;
            if (connection == null)
                throw new IOException("Already closed");
            try
            {
                setConfig(IFC_ENABLE, 0, null);
            }
            finally
            {
                // A read waiting on the request ends with IOException once it sees no connection.
                mConnection = null;
                mReadRequest.cancel();
                mReadRequest.close();
                connection.releaseInterface(mInterface);
                connection.close();
            }
        }

        /**
         * The timeout is ignored in this stub, so every read queues the request and waits for a
         * packet with no time limit; the library uses the timeout for a bulk transfer whenever it
         * is not zero.
         */
        @Override
        public int read(byte[] dest, int timeout) throws IOException
        {
            UsbDeviceConnection connection = checkOpen();
            ByteBuffer buffer = ByteBuffer.allocate(Math.min(mReadEndpoint.getMaxPacketSize(), dest.length));
            if (!mReadRequest.queue(buffer) || connection.requestWait() != mReadRequest || mConnection == null)
                throw new IOException("Connection closed");
            int length = buffer.position();
            System.arraycopy(buffer.array(), 0, dest, 0, length);
            return length;
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException
        {
            // All of src goes out in one bulk transfer here, and any non-negative count counts as
            // success, so a short write passes unnoticed; the library writes in chunks and reports
            // a transfer that falls short.
            if (checkOpen().bulkTransfer(mWriteEndpoint, src, src.length, timeout) < 0)
                throw new IOException("Error writing " + src.length + " bytes");
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException
        {
            int stop;
            switch (stopBits)
            {
                case STOPBITS_1: stop = 0; break;
                case 3: stop = 1; break; // 1.5
                case 2: stop = 2; break;
                default: throw new IOException("Unsupported stop bits " + stopBits);
            }
            byte[] baud = { (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24) };
            setConfig(SET_BAUDRATE, 0, baud);
            // This stub does not check dataBits and puts it straight into the line-control value,
            // while the library rejects data bits outside 5 to 8.
            setConfig(SET_LINE_CTL, dataBits << 8 | parity << 4 | stop, null);
        }

        @Override
        public boolean getDTR()
        {
            return mDtr;
        }

        @Override
        public void setDTR(boolean value) throws IOException
        {
            setConfig(SET_MHS, (value ? MHS_DTR : 0) | MHS_DTR_MASK, null);
            mDtr = value;
        }

        @Override
        public boolean getRTS()
        {
            return mRts;
        }

        @Override
        public void setRTS(boolean value) throws IOException
        {
            setConfig(SET_MHS, (value ? MHS_RTS : 0) | MHS_RTS_MASK, null);
            mRts = value;
        }

        @Override
        public boolean getDSR() throws IOException
        {
            return (getModemStatus() & MDMSTS_DSR) != 0;
        }

        @Override
        public boolean getCTS() throws IOException
        {
            return (getModemStatus() & MDMSTS_CTS) != 0;
        }

        @Override
        public void setBreak(boolean value) throws IOException
        {
            setConfig(SET_BREAK, value ? 1 : 0, null);
        }

        private UsbDeviceConnection checkOpen() throws IOException
        {
            UsbDeviceConnection connection = mConnection;
            if (connection == null)
                throw new IOException("Connection closed");
            return connection;
        }

        private void setConfig(int request, int value, byte[] data) throws IOException
        {
            controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, data);
        }

        private int getModemStatus() throws IOException
        {
            byte[] status = new byte[1];
            controlTransfer(REQTYPE_DEVICE_TO_HOST, GET_MDMSTS, 0, status);
            return status[0];
        }

        private void controlTransfer(int requestType, int request, int value, byte[] data) throws IOException
        {
            int length = data == null ? 0 : data.length;
            if (checkOpen().controlTransfer(requestType, request, value, mInterface.getId(), data, length,
                    CONTROL_TIMEOUT_MILLIS) < 0)
                throw new IOException("Control transfer " + request + " failed");
        }
    }
}
