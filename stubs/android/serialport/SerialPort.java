/*
 * Stand-in for SerialPort of Android-SerialPort-API (android.serialport), which no reachable
 * registry serves. The line is set with stty, and the streams are plain file streams on the node.
 */
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort
{
    private final FileInputStream mInputStream;
    private final FileOutputStream mOutputStream;

    private SerialPort(File device) throws IOException
    {
        mInputStream = new FileInputStream(device);
        try
        {
            mOutputStream = new FileOutputStream(device);
        }
        catch (IOException e)
        {
            mInputStream.close();
            throw e;
        }
    }

    public static Builder newBuilder(File device, int baudrate)
    {
        return new Builder(device, baudrate);
    }

    public InputStream getInputStream()
    {
        return mInputStream;
    }

    public OutputStream getOutputStream()
    {
        return mOutputStream;
    }

    public void close()
    {
        try
        {
            mInputStream.close();
            mOutputStream.close();
        }
        catch (IOException ignored) {}
    }

    public static final class Builder
    {
        private final File device;
        private final int baudrate;
        private int parity = 0;
        private int dataBits = 8;
        private int stopBits = 1;

        private Builder(File device, int baudrate)
        {
            this.device = device;
            this.baudrate = baudrate;
        }

        /** 1 odd, 2 even, anything else none */
        public Builder parity(int parity)
        {
            this.parity = parity;
            return this;
        }

        public Builder dataBits(int dataBits)
        {
            this.dataBits = dataBits;
            return this;
        }

        public Builder stopBits(int stopBits)
        {
            this.stopBits = stopBits;
            return this;
        }

        public SerialPort build() throws IOException
        {
            int bits = dataBits >= 5 && dataBits <= 7 ? dataBits : 8;
            Process stty = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate),
                    "cs" + bits,
                    (parity == 1 || parity == 2 ? "" : "-") + "parenb",
                    (parity == 1 ? "" : "-") + "parodd",
                    (stopBits == 2 ? "" : "-") + "cstopb",
                    "raw", "-echo")
                    .redirectErrorStream(true)
                    .start();
            try
            {
                String output = new String(stty.getInputStream().readAllBytes());
                if (stty.waitFor() != 0)
                    throw new IOException("stty failed on " + device + ": " + output.trim());
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new IOException("stty interrupted", e);
            }
            return new SerialPort(device);
        }
    }
}
