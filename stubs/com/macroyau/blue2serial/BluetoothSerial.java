/*
 * Stand-in for BluetoothSerial of blue2serial (com.macroyau.blue2serial), which no reachable
 * registry serves: one SPP (RFCOMM) link as client or server, whose events reach the listener on
 * the main looper. States: 0 none, 1 connecting, 2 connected, 3 listening.
 */
package com.macroyau.blue2serial;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class BluetoothSerial
{
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_LISTENING = 3;

    private final Context mContext;
    private final BluetoothSerialListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mAdapter;
    private volatile int mState = STATE_NONE;
    private Link mLink;

    public BluetoothSerial(Context context, BluetoothSerialListener listener)
    {
        mContext = context;
        mListener = listener;
    }

    public void setup()
    {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager == null ? null : manager.getAdapter();
    }

    public boolean checkBluetooth()
    {
        if (mAdapter != null)
            return true;
        mHandler.post(mListener::onBluetoothNotSupported);
        return false;
    }

    public boolean isBluetoothEnabled()
    {
        if (mAdapter.isEnabled())
            return true;
        mHandler.post(mListener::onBluetoothDisabled);
        return false;
    }

    public Set<BluetoothDevice> getPairedDevices()
    {
        return mAdapter.getBondedDevices();
    }

    public int getState()
    {
        return mState;
    }

    public boolean isConnected()
    {
        return mState == STATE_CONNECTED;
    }

    public synchronized void start()
    {
        stop();
    }

    public synchronized void connect(BluetoothDevice device)
    {
        stop();
        mState = STATE_CONNECTING;
        mHandler.post(mListener::onConnectingBluetoothDevice);
        mLink = new Link(link -> {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            link.hold(socket);
            socket.connect();
            return socket;
        });
        mLink.thread.start();
    }

    public synchronized void connectServer()
    {
        stop();
        mState = STATE_LISTENING;
        mLink = new Link(link -> {
            BluetoothServerSocket server = mAdapter.listenUsingRfcommWithServiceRecord("BluetoothSerial", SPP_UUID);
            link.hold(server);
            try
            {
                return server.accept();
            }
            finally
            {
                server.close();
            }
        });
        mLink.thread.start();
    }

    public void write(byte[] data)
    {
        write(data, 0, data.length);
    }

    public void write(byte[] data, int off, int len)
    {
        Link link;
        synchronized (this)
        {
            link = mLink;
        }
        if (link == null || link.socket == null)
            return;
        try
        {
            link.socket.getOutputStream().write(data, off, len);
            String message = new String(data, off, len);
            mHandler.post(() -> mListener.onBluetoothSerialWrite(message));
        }
        catch (IOException e)
        {
            link.lost();
        }
    }

    public synchronized void stop()
    {
        if (mLink != null)
        {
            mLink.close();
            mLink = null;
        }
        mState = STATE_NONE;
    }

    private interface Opener
    {
        BluetoothSocket open(Link link) throws IOException;
    }

    /** One link: its thread opens it, then reads it until it is closed or lost. */
    private class Link implements Runnable
    {
        private final Opener opener;
        private final Thread thread = new Thread(this, "BluetoothSerial");
        private Closeable pending;
        private volatile BluetoothSocket socket;

        Link(Opener opener)
        {
            this.opener = opener;
        }

        synchronized void hold(Closeable closeable) throws IOException
        {
            if (thread.isInterrupted())
                throw new IOException("Closed");
            pending = closeable;
        }

        @Override
        public void run()
        {
            try
            {
                BluetoothSocket linked = opener.open(this);
                BluetoothDevice device = linked.getRemoteDevice();
                synchronized (BluetoothSerial.this)
                {
                    if (mLink != this)
                    {
                        linked.close();
                        return;
                    }
                    socket = linked;
                    hold(linked);
                    mState = STATE_CONNECTED;
                }
                String name = device == null ? null : device.getName();
                String address = device == null ? null : device.getAddress();
                mHandler.post(() -> mListener.onBluetoothDeviceConnected(name, address));

                InputStream in = linked.getInputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) >= 0)
                {
                    byte[] chunk = Arrays.copyOf(buffer, len);
                    mHandler.post(() -> mListener.onBluetoothSerialRead(chunk));
                }
                lost();
            }
            catch (IOException e)
            {
                lost();
            }
        }

        /** A failed or lost link ends in state 0, unless it was stopped on purpose. */
        void lost()
        {
            synchronized (BluetoothSerial.this)
            {
                if (mLink != this)
                    return;
                close();
                mLink = null;
                mState = STATE_NONE;
            }
            mHandler.post(mListener::onBluetoothDeviceDisconnected);
        }

        synchronized void close()
        {
            // The interrupt also ends a read that closing the socket leaves waiting.
            thread.interrupt();
            if (pending != null)
            {
                try
                {
                    pending.close();
                }
                catch (IOException ignored) {}
            }
        }
    }
}
