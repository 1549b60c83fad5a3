/*
 * Keeps a table of open serial-style links (USB serial, Bluetooth SPP client or server, TCP, and a
 * UART reached by device path) and gives callers an integer handle for each. A handle is the
 * link's index in mEntries. Each Open* method checks for a duplicate deviceId, reuses a slot freed
 * by Close or appends a new one, and for USB, TCP and PCI submits the link's read loop to
 * mExecutor. Write, read and control-line methods look up the entry by handle and dispatch on
 * whichever transport field is non-null. SetSPAPContext must run before any USB or Bluetooth open,
 * because those paths read unity_context.
 */
package com.calratec.libspap;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.serialport.SerialPortFinder;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class spap {

    /**
     * A cached pool, so each USB, TCP or PCI link submitted here gets a thread for its run loop
     * without a fixed limit; Bluetooth links are not submitted here.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static final String TAG = "spap";
    /**
     * Negative handles are errors, and every per-handle method returns early or gives a neutral
     * value when it gets one.
     */
    public static final int SPAPHANDLE_ERROR = -1;
    /**
     * Returned only by OpenSerialPort, after it has asked the user for USB permission; the caller
     * can retry once permission is granted.
     */
    public static final int SPAPHANDLE_PERMISSION_ERROR = -2;

    private Context unity_context;
    private UsbManager mUsbManager;

    /**
     * Handles are indexes into this list. The list only grows, because Close blanks deviceId
     * rather than removing the entry, so the handles of other entries never shift.
     */
    private List<SpapEntry> mEntries = new ArrayList<>();

    /**
     * Filled by ReadData and replaced with a new array of recv_size bytes on each call; the caller
     * reads the received bytes from this field after the call.
     */
    public byte[] m_byteData = null;

    public void SetSPAPContext(Context context) {
        unity_context = context;
    }

    /**
     * Each of vendor_id and product_id is a hex string, and an empty one disables that filter. For
     * example "1a2b" is parsed to 0x1A2B = 6699 and compared with the device's vendor ID. The
     * serial number is matched without regard to case, and a device that reports no serial number
     * fails a non-empty filter.
     */
    public int OpenUSB(String vendor_id, String product_id, String serial_number, SpapConfig config) {

        // Created lazily, so SetSPAPContext must have been called first.
        if (mUsbManager == null) {
            mUsbManager = (UsbManager) unity_context.getSystemService(Context.USB_SERVICE);
        }
        // Find all available drivers from attached devices.
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);

        List<UsbSerialPort> PortList = new ArrayList<>();
        for( UsbSerialDriver d : availableDrivers ) {

            boolean isMatch = true;
            if( !vendor_id.isEmpty() )
                if( d.getDevice().getVendorId() != Integer.parseInt(vendor_id, 16 ) )
                    isMatch = false;
            if( !product_id.isEmpty() )
                if( d.getDevice().getProductId() != Integer.parseInt(product_id, 16 ) )
                    isMatch = false;
            if( !serial_number.isEmpty() )
                if( d.getDevice().getSerialNumber() == null || d.getDevice().getSerialNumber().compareToIgnoreCase( serial_number ) != 0 )
                    isMatch = false;

            // A device with several ports adds all of them in driver order, so config.Skip counts
            // ports, not devices.
            if( isMatch )
                PortList.addAll(d.getPorts());
        }

        // Skip picks the Nth matching port. With Skip = 1 and three matches, index 1 is used. If
        // Skip is at least the number of matches, usbPort stays null and OpenSerialPort returns
        // SPAPHANDLE_ERROR.
        int skip = config.Skip;
        UsbSerialPort usbPort = null;
        for( int i = 0; i < PortList.size(); i++ ) {
            if( skip > 0 ) {
                skip--;
                continue;
            }

            usbPort = PortList.get(i);
            break;
        }

        return OpenSerialPort( usbPort, config );
    }

    /**
     * The device path itself is the deviceId, so opening the same path twice gives
     * SPAPHANDLE_ERROR the second time. The handle is only issued when the PCIUART left State.NONE
     * after construction.
     */
    public int OpenPCI(String device_path, SpapConfig config) {
        int spaphandle = SPAPHANDLE_ERROR;
        PCIUART connect = new PCIUART( device_path, config.BaudRate, config.Parity, config.StopBit, config.DataBit);
        if( connect.getState() != PCIUART.State.NONE ) {

            boolean isExists = false;
            int spap_free_handle = -1;
            for( int i = 0; i < mEntries.size(); i++ ) {
                SpapEntry spap_entry = mEntries.get(i);
                // Scans every entry: any match sets isExists, and the last blank slot seen wins as
                // the slot to reuse.
                if( spap_entry.deviceId.equals( device_path ) ) {
                    isExists = true;
                }

                if( spap_entry.deviceId.isEmpty() ) {
                    spap_free_handle = i;
                }
            }

            if( !isExists ) {
                // 新しい接続
                SpapEntry spap_entry = new SpapEntry();
                spap_entry.deviceId = device_path;
                spap_entry.btPort = null;
                spap_entry.config = config;
                spap_entry.manager = null;
                spap_entry.tcp_manager = null;
                spap_entry.pci_uart = connect;

                if( spap_free_handle == -1 ) {
                    mEntries.add( spap_entry );
                }else{
                    mEntries.set( spap_free_handle, spap_entry );
                }

                // The entry is a new object, so indexOf finds exactly the slot it was just stored
                // in, whether it was appended or reused.
                spaphandle = mEntries.indexOf( spap_entry );

                // Starts the UART's run loop on the pool; reads only return data once this loop is
                // running.
                mExecutor.submit(spap_entry.pci_uart);
            }
        }

        return spaphandle;
    }

    /**
     * An empty device_name is passed through to FindSPP, which is how Open uses this as a
     * fallback. config.Skip selects among several found devices as in OpenUSB. The entry is stored
     * only if OpenSPPConnect leaves the port opened; otherwise the result is SPAPHANDLE_ERROR and
     * no slot is used.
     */
    public int OpenBtSPP(String device_name, SpapConfig config) {
        int spaphandle = SPAPHANDLE_ERROR;

        BluetoothSPAP connect = new BluetoothSPAP(unity_context );
        connect.FindSPP(device_name, config.Skip );
        if( connect.isFindDevice() ) {

            boolean isExists = false;
            int spap_free_handle = -1;
            for( int i = 0; i < mEntries.size(); i++ ) {
                SpapEntry spap_entry = mEntries.get(i);
                // Duplicates are detected by the device name that FindSPP resolved, not by the
                // name passed in.
                if( spap_entry.deviceId.equals( connect.getDeviceName() ) ) {
                    isExists = true;
                }

                if( spap_entry.deviceId.isEmpty() ) {
                    spap_free_handle = i;
                }
            }

            if( !isExists ) {
                // 新しい接続
                SpapEntry spap_entry = new SpapEntry();
                spap_entry.deviceId = connect.getDeviceName();
                spap_entry.btPort = connect;
                spap_entry.config = config;
                spap_entry.manager = null;
                spap_entry.tcp_manager = null;
                spap_entry.pci_uart = null;

                connect.OpenSPPConnect();
                if( connect.isOpened() ) {
                    if( spap_free_handle == -1 ) {
                        mEntries.add( spap_entry );
                    }else {
                        mEntries.set( spap_free_handle, spap_entry );
                    }
                    spaphandle = mEntries.indexOf( spap_entry );
                }
            }
        }

        return spaphandle;
    }
    /**
     * Uses the fixed deviceId "BLUETOOTH_SPP_SERVER", so at most one server entry can be open at a
     * time; a second call returns SPAPHANDLE_ERROR until the first is closed.
     */
    public int OpenBtSPP_Server() {
        int spaphandle = SPAPHANDLE_ERROR;

        BluetoothSPAP connect = new BluetoothSPAP(unity_context );

        boolean isExists = false;
        int spap_free_handle = -1;
        for( int i = 0; i < mEntries.size(); i++ ) {
            SpapEntry spap_entry = mEntries.get(i);
            if( spap_entry.deviceId.equals( "BLUETOOTH_SPP_SERVER" ) ) {
                isExists = true;
            }

            if( spap_entry.deviceId.isEmpty() ) {
                spap_free_handle = i;
            }
        }

        if( !isExists ) {
            // The server gets a default SpapConfig, so GetConfig and the DiscardNull flag used by
            // ReadData come from its default values.
            SpapConfig config = new SpapConfig();

            // 新しい接続
            SpapEntry spap_entry = new SpapEntry();
            spap_entry.deviceId = "BLUETOOTH_SPP_SERVER";
            spap_entry.btPort = connect;
            spap_entry.config = config;
            spap_entry.manager = null;
            spap_entry.tcp_manager = null;
            spap_entry.pci_uart = null;

            connect.OpenSPPServer();
            if( connect.isOpened() ) {
                if( spap_free_handle == -1 ) {
                    mEntries.add( spap_entry );
                }else {
                    mEntries.set( spap_free_handle, spap_entry );
                }
                spaphandle = mEntries.indexOf( spap_entry );
            }
        }

        return spaphandle;
    }

    /**
     * Opens the Skip-th USB serial port of any vendor. It falls back to a Bluetooth device only
     * when the USB attempt returns SPAPHANDLE_ERROR; a SPAPHANDLE_PERMISSION_ERROR is returned as
     * is, without trying Bluetooth.
     */
    public int Open(SpapConfig config) {
        if (mUsbManager == null) {
            mUsbManager = (UsbManager) unity_context.getSystemService(Context.USB_SERVICE);
        }
        // Find all available drivers from attached devices.
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);

        List<UsbSerialPort> PortList = new ArrayList<>();
        for( UsbSerialDriver d : availableDrivers ) {
            PortList.addAll(d.getPorts());
        }

        int skip = config.Skip;
        UsbSerialPort usbPort = null;
        for( int i = 0; i < PortList.size(); i++ ) {
            if( skip > 0 ) {
                skip--;
                continue;
            }

            usbPort = PortList.get(i);
            break;
        }

        int spaphandle = OpenSerialPort( usbPort, config );
        if( spaphandle == SPAPHANDLE_ERROR ) {
            spaphandle = OpenBtSPP( "", config );
        }

        return spaphandle;
    }

    /**
     * A null port, as when no port matched, gives SPAPHANDLE_ERROR. The deviceId of a USB entry is
     * the decimal string of the driver object's hashCode, which is what the duplicate check
     * compares against.
     */
    private int OpenSerialPort(UsbSerialPort port, SpapConfig config) {

        int spaphandle = SPAPHANDLE_ERROR;
        if (port != null) {
            UsbDevice device = port.getDriver().getDevice();
            // まず OS 標準の permission を確認（= hasPermission == true になるか）
            if (!mUsbManager.hasPermission(device)) {
                // permission は自動取得できない。ユーザーにダイアログで許可させる必要がある
                PendingIntent permissionIntent = PendingIntent.getBroadcast(unity_context, 0,
                        new Intent(unity_context.getPackageName() + ".USB_PERMISSION").setPackage(unity_context.getPackageName()), PendingIntent.FLAG_MUTABLE);
                // 以下のメソッドでユーザーに許可を求めるダイアログが OS によって表示される
                mUsbManager.requestPermission(device, permissionIntent);
                // No entry is created here; the permission result arrives later as a broadcast,
                // and the caller must call the open method again after it.
                spaphandle = SPAPHANDLE_PERMISSION_ERROR;

            }else {
                try {
                    boolean isExists = false;
                    int spap_free_handle = -1;
                    for( int i = 0; i < mEntries.size(); i++ ) {
                        SpapEntry spap_entry = mEntries.get(i);
                        if( spap_entry.deviceId.equals( String.valueOf(port.getDriver().hashCode()) ) ) {
                            isExists = true;
                        }

                        if( spap_entry.deviceId.isEmpty() ) {
                            spap_free_handle = i;
                        }
                    }

                    if( !isExists ) {
                        // openDevice returns null when the device cannot be opened, and then the
                        // handle stays SPAPHANDLE_ERROR without an exception.
                        UsbDeviceConnection usbConnection = mUsbManager.openDevice(device);
                        if (usbConnection != null) {
                            port.open(usbConnection);
                            // A StopBit of 0 is replaced in the caller's own config object, so
                            // GetConfig later reports STOPBITS_1 rather than 0.
                            if (config.StopBit == 0)
                                config.StopBit = UsbSerialPort.STOPBITS_1;

                            // Parameters are applied before the entry is stored, so an IOException
                            // from open or setParameters leaves mEntries unchanged and the handle
                            // at SPAPHANDLE_ERROR.
                            port.setParameters(config.BaudRate, config.DataBit, config.StopBit, config.Parity);

                            // 新しい接続
                            SpapEntry spap_entry = new SpapEntry();
                            spap_entry.deviceId = String.valueOf(port.getDriver().hashCode());
                            spap_entry.btPort = null;
                            spap_entry.config = config;
                            spap_entry.manager = new SerialInputOutputManager( port, null );
                            spap_entry.tcp_manager = null;
                            spap_entry.pci_uart = null;

                            if( spap_free_handle == -1 ) {
                                mEntries.add( spap_entry );
                            }else {
                                mEntries.set( spap_free_handle, spap_entry );
                            }
                            spaphandle = mEntries.indexOf( spap_entry );

                            // Submitted only after the entry is stored and the handle known, so
                            // the read loop never runs for a port that failed to open.
                            mExecutor.submit( spap_entry.manager );
                        }
                    }
                }catch( IOException e) {
                    try {
                        // The port is closed on failure so a later attempt can open it again; an
                        // error from close itself is ignored.
                        port.close();
                    }catch( IOException e1 ) {

                    }
                }
            }
        }

        return spaphandle;
    }

    /**
     * An empty tcp_address means the manager is built with a port only, and "localhost:" + port is
     * used as the deviceId; otherwise it is built with the address and port. tcp_port must be a
     * decimal number, since Integer.valueOf throws NumberFormatException for any other text. An
     * empty port returns SPAPHANDLE_ERROR right away.
     */
    public int OpenSerialEmulatorTCP(String tcp_address, String tcp_port ) {
        int spaphandle = SPAPHANDLE_ERROR;

        if( tcp_port.isEmpty() ) {
            return spaphandle;
        }

        boolean isExists = false;
        int spap_free_handle = -1;
        for( int i = 0; i < mEntries.size(); i++ ) {
            SpapEntry spap_entry = mEntries.get(i);
            // The duplicate check uses the deviceId that is stored below: an empty address is
            // stored as "localhost:" + port.
            if( spap_entry.deviceId.equals( (tcp_address.isEmpty() ? "localhost" : tcp_address) + ":" + tcp_port ) ) {
                isExists = true;
            }

            if( spap_entry.deviceId.isEmpty() ) {
                spap_free_handle = i;
            }
        }

        if( !isExists ) {
            if( tcp_address.isEmpty() ) {
                SpapConfig config = new SpapConfig();
                // 新しい接続
                SpapEntry spap_entry = new SpapEntry();
                spap_entry.deviceId = "localhost:" + tcp_port;
                spap_entry.btPort = null;
                spap_entry.config = config;
                spap_entry.manager = null;
                // Both branches differ only in the deviceId prefix and in which
                // TCPInputOutputManager constructor is used.
                spap_entry.tcp_manager = new TCPInputOutputManager(Integer.valueOf(tcp_port));
                spap_entry.pci_uart = null;

                if( spap_free_handle == -1 ) {
                    mEntries.add( spap_entry );
                }else{
                    mEntries.set( spap_free_handle, spap_entry );
                }

                spaphandle = mEntries.indexOf( spap_entry );

                mExecutor.submit(spap_entry.tcp_manager);
            }else{
                SpapConfig config = new SpapConfig();
                // 新しい接続
                SpapEntry spap_entry = new SpapEntry();
                spap_entry.deviceId = tcp_address + ":" + tcp_port;
                spap_entry.btPort = null;
                spap_entry.config = config;
                spap_entry.manager = null;
                spap_entry.tcp_manager = new TCPInputOutputManager(tcp_address, Integer.valueOf(tcp_port));
                spap_entry.pci_uart = null;

                if( spap_free_handle == -1 ) {
                    mEntries.add( spap_entry );
                }else{
                    mEntries.set( spap_free_handle, spap_entry );
                }

                spaphandle = mEntries.indexOf( spap_entry );

                mExecutor.submit(spap_entry.tcp_manager);
            }
        }

        return spaphandle;
    }

    /**
     * The deviceId is blanked before any transport is stopped, so the slot is free for reuse and a
     * second Close on the same handle returns early, even if a stop call below throws. The
     * transport fields are left as they are.
     */
    public void Close(int spaphandle) {
        if( spaphandle < 0 ) {
            return;
        }

        SpapEntry spap_entry = mEntries.get( spaphandle );
        if( spap_entry.deviceId.isEmpty() ) {
            return;
        }

        try {
            spap_entry.deviceId = "";

            // For USB, the read loop is stopped before the port is closed.
            if (spap_entry.manager != null) {
                spap_entry.manager.stop();
                spap_entry.manager.getDriver().close();
            }
            if (spap_entry.btPort != null) {
                spap_entry.btPort.close();
            }
            if (spap_entry.tcp_manager != null) {
                spap_entry.tcp_manager.stop();
            }
            if( spap_entry.pci_uart != null ) {
                spap_entry.pci_uart.stop();
            }

        }catch( IOException e) {

        }
    }

    /**
     * Goes over every slot; slots already closed return early inside Close.
     */
    public void ShutDown() {

        for( int i = 0; i < mEntries.size(); i++ ) {
            Close( i );
        }
    }

    /**
     * Only USB entries can change line parameters. Returns 0 for a negative handle and 1
     * otherwise, including for non-USB entries and when setParameters throws. The stored config is
     * replaced only after setParameters succeeds.
     */
    public int SetConfig(int spaphandle, SpapConfig config) {
        int result = 0;

        if( spaphandle < 0 ) {
            return result;
        }

        SpapEntry spap_entry = mEntries.get( spaphandle );
        if (spap_entry.manager == null) {
            return 1;
        }

        try {
            spap_entry.manager.getDriver().setParameters(config.BaudRate, config.DataBit, config.StopBit, config.Parity);
            spap_entry.config = config;
        }catch(IOException e ) {

        }
        return 1;
    }

    /**
     * A negative handle gives a new default SpapConfig; a valid one gives the stored object
     * itself, so changes to it affect that entry's DiscardNull handling in ReadData.
     */
    public SpapConfig GetConfig(int spaphandle) {
        SpapConfig result = new SpapConfig();

        if( spaphandle < 0 ) {
            return result;
        }

        SpapEntry spap_entry = mEntries.get( spaphandle );
        return spap_entry.config;
    }

    /**
     * The string is turned into bytes with the platform default charset. The transport is chosen
     * in the order Bluetooth, USB, TCP, PCI, and each open method sets exactly one of these
     * fields.
     */
    public void Write(int spaphandle, String data) {

        if( spaphandle < 0 ) {
            return ;
        }

        SpapEntry spap_entry = mEntries.get( spaphandle );
        if( spap_entry.btPort != null ) {
            spap_entry.btPort.writeAsync(data.getBytes() );
        }else if( spap_entry.manager != null ) {
            spap_entry.manager.writeAsync(data.getBytes() );
        }else if( spap_entry.tcp_manager != null ) {
            spap_entry.tcp_manager.writeAsync(data.getBytes() );
        }else if( spap_entry.pci_uart != null ) {
            spap_entry.pci_uart.writeAsync(data.getBytes() );
        }
    }

    /**
     * size is passed on with the buffer, so only the first size bytes are meant to be sent; the
     * same transport order as Write is used.
     */
    public void WriteBuffer(int spaphandle, byte[] buffer, int size) {

        if( spaphandle < 0 ) {
            return ;
        }

        SpapEntry spap_entry = mEntries.get( spaphandle );
        if( spap_entry.btPort != null ) {
            spap_entry.btPort.writeAsync(buffer, size );
        }else if( spap_entry.manager != null ) {
            spap_entry.manager.writeAsync(buffer, size );
        }else if( spap_entry.tcp_manager != null ) {
            spap_entry.tcp_manager.writeAsync(buffer, size );
        }else if( spap_entry.pci_uart != null ) {
            spap_entry.pci_uart.writeAsync(buffer, size );
        }
    }

    /**
     * Returns -1 for a negative handle, for a link that is no longer opened or running, and for an
     * entry with no transport; otherwise the count reported by the transport.
     */
    public int ReadDataAvailable(int spaphandle) {

        if( spaphandle < 0 ) {
            return -1;
        }

        SpapEntry spap_entry = mEntries.get( spaphandle );
        if (spap_entry.btPort != null) {
            if( !spap_entry.btPort.isOpened() )
                return -1;

            return spap_entry.btPort.readDataAvailable();

        }else if (spap_entry.manager != null) {
            if( spap_entry.manager.getState() == SerialInputOutputManager.State.STOPPED ) {
                return -1;
            }
            return spap_entry.manager.readDataAvailable();
        }else if( spap_entry.tcp_manager != null ) {
            if (spap_entry.tcp_manager.mState == TCPInputOutputManager.State.STOPPED) {
                return -1;
            }
            return spap_entry.tcp_manager.readDataAvailable();
        }else if( spap_entry.pci_uart != null ) {
            // A PCIUART in State.NONE never opened, so it is treated the same as a stopped one.
            if( spap_entry.pci_uart.getState() == PCIUART.State.STOPPED || spap_entry.pci_uart.getState() == PCIUART.State.NONE ) {
                return -1;
            }
            return spap_entry.pci_uart.readDataAvailable();
        }

        return -1;
    }

    /**
     * Returns the number of bytes the transport reports, or 0 for a negative handle or a stopped
     * link. A non-zero config.DiscardNull is passed as true to the transport's readData.
     * m_byteData is reallocated before the handle lookup, so even a stopped link leaves a fresh
     * zeroed buffer.
     */
    public long ReadData(int spaphandle, int recv_size ) {

        if( spaphandle < 0 ) {
            return 0;
        }
        m_byteData = new byte[recv_size];

        SpapEntry spap_entry = mEntries.get( spaphandle );

        if( spap_entry.btPort != null ) {
            if( !spap_entry.btPort.isOpened() ) {
                return 0;
            }

            return spap_entry.btPort.readData(m_byteData, recv_size, spap_entry.config.DiscardNull != 0 );

        }else if( spap_entry.manager != null ) {
            if( spap_entry.manager.getState() == SerialInputOutputManager.State.STOPPED ) {
                return 0;
            }

            return spap_entry.manager.readData(m_byteData, recv_size, spap_entry.config.DiscardNull != 0 );
        }else if( spap_entry.tcp_manager != null ) {

            if (spap_entry.tcp_manager.mState == TCPInputOutputManager.State.STOPPED) {
                return 0;
            }

            return spap_entry.tcp_manager.readData(m_byteData, recv_size, spap_entry.config.DiscardNull != 0 );
        }else if( spap_entry.pci_uart != null ) {
            if( spap_entry.pci_uart.getState() == PCIUART.State.STOPPED || spap_entry.pci_uart.getState() == PCIUART.State.NONE ) {
                return 0;
            }

            return spap_entry.pci_uart.readData(m_byteData, recv_size, spap_entry.config.DiscardNull != 0 );

        }

        return 0;
    }

    /**
     * Control lines exist only for USB serial entries; calls on Bluetooth, TCP or PCI handles do
     * nothing, and driver errors are ignored.
     */
    public void SetDTR(int spaphandle, boolean dtrValue) {


        if( spaphandle < 0 ) {
            return;
        }

        SpapEntry spap_entry = mEntries.get( spaphandle );
        if( spap_entry.manager == null ) {
            return;
        }

        try {
            spap_entry.manager.getDriver().setDTR(dtrValue);
        }catch( IOException e) {

        }
    }

    public void SetRTS(int spaphandle, boolean rtsValue) {

        if( spaphandle < 0 ) {
            return;
        }

        SpapEntry spap_entry = mEntries.get( spaphandle );
        if( spap_entry.manager == null ) {
            return;
        }

        try {
            spap_entry.manager.getDriver().setRTS(rtsValue);
        }catch( IOException e) {

        }
    }

    /**
     * Returns false for a negative handle or a driver error, and true for any entry without a USB
     * manager, so non-USB links always report DTR as set.
     */
    public boolean GetDTR(int spaphandle) {
        boolean bDTR = false;

        if( spaphandle < 0 ) {
            return false;
        }

        SpapEntry spap_entry = mEntries.get( spaphandle );
        if( spap_entry.manager == null ) {
            return true;
        }

        try {
            bDTR = spap_entry.manager.getDriver().getDTR();
        }catch( IOException e) {
            bDTR = false;
        }
        return bDTR;
    }
    /**
     * Follows the same rules as GetDTR: false for a negative handle or a driver error, true for
     * non-USB entries.
     */
    public boolean GetRTS(int spaphandle) {

        boolean bRTS = false;

        if( spaphandle < 0 ) {
            return false;
        }

        SpapEntry spap_entry = mEntries.get( spaphandle );
        if( spap_entry.manager == null ) {
            return true;
        }

        try {
            bRTS = spap_entry.manager.getDriver().getRTS();
        }catch( IOException e) {
            bRTS = false;
        }
        return bRTS;
    }

    /**
     * For TCP the line reflects the manager's tcp_connect flag, so DSR is true only while a TCP
     * peer is connected. Other non-USB entries report true, and a USB driver error reports false.
     */
    public boolean GetDSR(int spaphandle) {

        boolean bDSR = false;
        if( spaphandle < 0 ) {
            return false;
        }

        SpapEntry spap_entry = mEntries.get( spaphandle );
        if( spap_entry.tcp_manager != null ) {
            return spap_entry.tcp_manager.tcp_connect;
        }

        if( spap_entry.manager == null ) {
            return true;
        }

        try {
            bDSR = spap_entry.manager.getDriver().getDSR();
        }catch( IOException e) {
            bDSR = false;
        }
        return bDSR;
    }

    /**
     * Follows the same rules as GetDSR, with TCP reporting tcp_connect as CTS.
     */
    public boolean GetCTS(int spaphandle) {

        boolean bCTS = false;

        if( spaphandle < 0 ) {
            return false;
        }

        SpapEntry spap_entry = mEntries.get( spaphandle );
        if( spap_entry.tcp_manager != null ) {
            return spap_entry.tcp_manager.tcp_connect;
        }
        if( spap_entry.manager == null ) {
            return true;
        }

        try {
            bCTS = spap_entry.manager.getDriver().getCTS();
        }catch( IOException e) {
            bCTS = false;
        }

        return bCTS;
    }

    /**
     * Sets or clears a break condition on USB entries only; other transports and driver errors are
     * ignored.
     */
    public void BreakSignal(int spaphandle, boolean breakValue) {

        if( spaphandle < 0 ) {
            return;
        }

        SpapEntry spap_entry = mEntries.get( spaphandle );
        if( spap_entry.manager == null ) {
            return;
        }

        try {
            spap_entry.manager.getDriver().setBreak(breakValue);
        }catch( IOException e) {

        }
    }

    /**
     * Builds one "VVVV,PPPP,serial;" record per USB serial driver, with the IDs in four-digit
     * upper-case hex. For example vendor 0x1A2B, product 0x3C4D and serial ABC give
     * "1A2B,3C4D,ABC;", and those fields can be passed back to OpenUSB as its filters. A missing
     * serial number leaves the third field empty.
     */
    public static String GetUSBConnection(Context context) {
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Find all available drivers from attached devices.
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

        StringBuilder str = new StringBuilder();
        for( UsbSerialDriver d : availableDrivers ) {

            final String serialNumber = d.getDevice().getSerialNumber() != null ? d.getDevice().getSerialNumber() : "";

            str.append( String.format("%04X,%04X,%s;", d.getDevice().getVendorId(), d.getDevice().getProductId(), serialNumber ) );
        }

        return str.toString();
    }

    /**
     * Lists device paths as "path,,;" so the records have the same three-field shape as the USB
     * list, with the last two fields empty. Empty paths are skipped.
     */
    public static String GetPCIConnection(Context context) {
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        String[] ports = serialPortFinder.getAllDevicesPath();
        StringBuilder str = new StringBuilder();
        for( String port : ports ) {
            if( port.isEmpty() ) {
                continue;
            }
            str.append( String.format("%s,,;", port) );
        }
        return str.toString();
    }

    public static String GetBluetoothConnection(Context context) {
        // A temporary BluetoothSPAP is used only for listing and is closed before returning.
        BluetoothSPAP bluetooth = new BluetoothSPAP(context);
        String[] ports = bluetooth.ListSPP();
        StringBuilder str = new StringBuilder();
        for( String port : ports ) {
            // A paired device whose name is not known yet has a null name.
            if( port == null || port.isEmpty() ) {
                continue;
            }
            // Each record has the form "name,,;", the same three-field layout as the USB and PCI
            // lists.
            str.append( String.format("%s,,;", port) );
        }
        bluetooth.close();

        return str.toString();
    }

    /**
     * Automatic USB permission grant is not supported; always returns false.
     */
    private boolean grantAutomaticPermission(UsbDevice device) {
        return false;
    }

    /**
     * One slot of the handle table. A blank deviceId marks a free slot; an open slot has exactly
     * one of manager, btPort, tcp_manager or pci_uart set by the method that opened it, and the
     * other three left null.
     */
    public class SpapEntry {
        public String deviceId;
        public SerialInputOutputManager manager;
        public BluetoothSPAP btPort;
        public SpapConfig config;
        public TCPInputOutputManager tcp_manager;
        public PCIUART pci_uart;

    }
}
