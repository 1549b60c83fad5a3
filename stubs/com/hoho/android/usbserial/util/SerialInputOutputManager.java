/*
 * Stand-in for SerialInputOutputManager of usb-serial-for-android (com.hoho.android.usbserial),
 * which no reachable registry serves. run() reads the port into a receive buffer that readData
 * drains; writes go to the port at once, since a read waits for a whole packet.
 */
package com.hoho.android.usbserial.util;

import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable
{
    private static final String TAG = "SerialInputOutputManager";
    private static final int BUFSIZ = 1024 * 1024 * 2;
    private static final int READ_SIZE = 4096;
    private static final int WRITE_TIMEOUT_MILLIS = 1000;

    private final UsbSerialPort mSerialPort;
    private final ByteBuffer mReadBuffer = ByteBuffer.allocate(BUFSIZ);
    private volatile State mState = State.STOPPED;

    public enum State
    {
        STOPPED,
        RUNNING,
        STOPPING
    }

    /** Only the type that the constructor takes; received data stays in the manager's buffer. */
    public interface Listener
    {
    }

    public SerialInputOutputManager(UsbSerialPort serialPort, Listener listener)
    {
        mSerialPort = serialPort;
    }

    public UsbSerialPort getDriver()
    {
        return mSerialPort;
    }

    public State getState()
    {
        return mState;
    }

    public void stop()
    {
        if (mState == State.RUNNING)
            mState = State.STOPPING;
    }

    public void writeAsync(byte[] data)
    {
        writeAsync(data, data.length);
    }

    public void writeAsync(byte[] data, int len)
    {
        try
        {
            mSerialPort.write(Arrays.copyOf(data, len), WRITE_TIMEOUT_MILLIS);
        }
        catch (IOException e)
        {
            Log.w(TAG, "Write failed: " + e.getMessage());
        }
    }

    /** Drains the receive buffer like TCPInputOutputManager; discardNull drops 0x00 bytes. */
    public int readData(byte[] data, int len, boolean discardNull)
    {
        int count = 0;
        synchronized (mReadBuffer)
        {
            ((Buffer) mReadBuffer).flip();
            for (int i = 0; i < len && mReadBuffer.hasRemaining(); i++)
            {
                byte b = mReadBuffer.get();
                if (!discardNull || b != 0)
                    data[count++] = b;
            }
            mReadBuffer.compact();
        }
        return count;
    }

    public int readDataAvailable()
    {
        synchronized (mReadBuffer)
        {
            return mReadBuffer.position();
        }
    }

    @Override
    public void run()
    {
        synchronized (this)
        {
            if (mState != State.STOPPED)
                throw new IllegalStateException("Already running.");
            mState = State.RUNNING;
        }
        byte[] data = new byte[READ_SIZE];
        try
        {
            while (mState == State.RUNNING)
            {
                int len = mSerialPort.read(data, 0);
                synchronized (mReadBuffer)
                {
                    mReadBuffer.put(data, 0, len);
                }
            }
        }
        catch (IOException e)
        {
            // In this stub a read error ends the loop with only a log entry; the library passes
            // the error to its listener's onRunError.
            Log.i(TAG, "Run ending: " + e.getMessage());
        }
        finally
        {
            mState = State.STOPPED;
        }
    }
}
