package com.calratec.libspap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** USB serial jobs on a CP210x adapter that Robolectric's USB host holds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTest.Cp210x.class)
public class UsbTest
{
    private static final int PACKET = 8;

    /** The adapter's side of the connection: keeps the control transfers, shows CTS up. */
    @Implements(UsbDeviceConnection.class)
    public static class Cp210x extends ShadowUsbDeviceConnection
    {
        static final List<String> transfers = new ArrayList<>();
        static Cp210x opened;

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force)
        {
            opened = this;
            return super.claimInterface(intf, force);
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout)
        {
            if (request == 0x08)
                buffer[0] = 0x10;
            StringBuilder data = new StringBuilder();
            for (int i = 0; buffer != null && i < length; i++)
                data.append(String.format(" %02X", buffer[i]));
            transfers.add(String.format("%02X %02X %04X%s", requestType, request, value, data));
            return length;
        }
    }

    private final spap s = new spap();
    private Activity activity;
    private UsbManager usbManager;
    private UsbDevice device;

    @Before
    public void attach()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        s.SetSPAPContext(activity);
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        device = adapter("/dev/bus/usb/001/002", "A1");
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        Cp210x.transfers.clear();
    }

    @After
    public void detach()
    {
        s.ShutDown();
    }

    private static UsbDevice adapter(String name, String serial)
    {
        UsbInterface bridge = new UsbInterface(0, 0, "CP2102", 0xFF, 0, 0);
        bridge.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, 2, PACKET, 0), new UsbEndpoint(0x01, 2, PACKET, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] { bridge });
        return new UsbDevice.Builder(name, 0x10C4, 0xEA60, 0, 0, 0, "Silicon Labs", "CP2102", "1.0",
                new UsbConfiguration[] { configuration }, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    private static SpapConfig config()
    {
        SpapConfig config = new SpapConfig();
        config.BaudRate = 9600;
        config.DataBit = 8;
        return config;
    }

    private static String sent(int count) throws IOException
    {
        return new String(Cp210x.opened.getOutgoingDataStream().readNBytes(count), StandardCharsets.US_ASCII);
    }

    @Test
    public void openWriteReadListAndClose() throws IOException
    {
        assertEquals("10C4,EA60,A1;", spap.GetUSBConnection(activity));

        SpapConfig config = config();
        int h = s.OpenUSB("10C4", "EA60", "A1", config);
        assertEquals(0, h);
        assertEquals(UsbSerialPort.STOPBITS_1, config.StopBit);
        // IFC_ENABLE, SET_BAUDRATE 9600, SET_LINE_CTL 8 data bits, no parity, one stop bit
        assertEquals(List.of("41 00 0001", "41 1E 0000 80 25 00 00", "41 03 0800"), Cp210x.transfers);

        s.Write(h, "hello");
        assertEquals("hello", sent(5));
        s.WriteBuffer(h, "buffered".getBytes(StandardCharsets.US_ASCII), 3);
        assertEquals("buf", sent(3));

        Poll.until("the reader", () -> s.ReadDataAvailable(h) == 0);
        Cp210x.opened.writeIncomingData("packet-8".getBytes(StandardCharsets.US_ASCII));
        assertEquals("packet-8", Poll.read(s, h, PACKET));

        s.Close(h);
        Poll.until("the manager to stop", () -> s.ReadDataAvailable(h) == -1);
        assertEquals("41 00 0000", Cp210x.transfers.get(Cp210x.transfers.size() - 1));
    }

    @Test
    public void onlyMatchingPortsOpen()
    {
        assertEquals(-1, s.OpenUSB("0403", "EA60", "A1", config()));
        assertEquals(-1, s.OpenUSB("10C4", "EA60", "B2", config()));
        SpapConfig skip = config();
        skip.Skip = 1;
        assertEquals(-1, s.OpenUSB("", "", "", skip));

        int h = s.Open(config());
        assertEquals(0, h);
        s.Write(h, "any");
        assertNotNull(Cp210x.opened);
    }

    @Test
    public void withoutPermissionAsksAndGivesMinusTwo()
    {
        shadowOf(usbManager).removeUsbDevice(device);
        shadowOf(usbManager).addOrUpdateUsbDevice(adapter("/dev/bus/usb/001/003", "A1"), false);

        assertEquals(spap.SPAPHANDLE_PERMISSION_ERROR, s.OpenUSB("10C4", "EA60", "A1", config()));
        assertEquals(spap.SPAPHANDLE_PERMISSION_ERROR, s.Open(config()));
        Intent ask = new Intent(activity.getPackageName() + ".USB_PERMISSION").setPackage(activity.getPackageName());
        assertNotNull(PendingIntent.getBroadcast(activity, 0, ask, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
        assertTrue(Cp210x.transfers.isEmpty());
    }

    @Test
    public void configAndModemLines() throws IOException
    {
        int h = s.OpenUSB("10C4", "EA60", "A1", config());
        Cp210x.transfers.clear();

        SpapConfig odd = config();
        odd.BaudRate = 115200;
        odd.Parity = 1;
        odd.StopBit = 2;
        assertEquals(1, s.SetConfig(h, odd));
        assertSame(odd, s.GetConfig(h));
        assertEquals(List.of("41 1E 0000 00 C2 01 00", "41 03 0812"), Cp210x.transfers);

        s.SetDTR(h, true);
        s.SetRTS(h, false);
        assertTrue(s.GetDTR(h));
        assertFalse(s.GetRTS(h));
        s.BreakSignal(h, true);
        assertTrue(s.GetCTS(h));
        assertFalse(s.GetDSR(h));
        assertEquals(List.of("41 07 0101", "41 07 0200", "41 05 0001", "C1 08 0000 10", "C1 08 0000 10"),
                Cp210x.transfers.subList(2, 7));

        int tcp;
        try (ServerSocket free = new ServerSocket(0))
        {
            tcp = s.OpenSerialEmulatorTCP("", String.valueOf(free.getLocalPort()));
        }
        SpapConfig before = s.GetConfig(tcp);
        assertEquals(1, s.SetConfig(tcp, odd));
        assertSame(before, s.GetConfig(tcp));
    }
}
