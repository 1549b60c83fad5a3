package com.calratec.libspap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** PCI UART jobs on a pseudo-terminal pair that socat links. */
@RunWith(RobolectricTestRunner.class)
public class PciTest
{
    private final spap s = new spap();
    private Activity activity;
    private Process socat;
    private String end;
    private FileInputStream farIn;
    private FileOutputStream farOut;

    @Before
    public void linkPair() throws IOException
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        s.SetSPAPContext(activity);
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").start();
        BufferedReader log = new BufferedReader(new InputStreamReader(socat.getErrorStream()));
        Pattern pty = Pattern.compile("PTY is (\\S+)");
        String[] ends = new String[2];
        for (int found = 0; found < 2; )
        {
            Matcher m = pty.matcher(log.readLine());
            if (m.find())
                ends[found++] = m.group(1);
        }
        end = ends[0];
        farIn = new FileInputStream(ends[1]);
        farOut = new FileOutputStream(ends[1]);
    }

    @After
    public void unlink() throws IOException
    {
        s.ShutDown();
        farIn.close();
        farOut.close();
        socat.destroy();
    }

    private static SpapConfig config()
    {
        SpapConfig config = new SpapConfig();
        config.BaudRate = 115200;
        config.DataBit = 8;
        config.Parity = 0;
        config.StopBit = 1;
        return config;
    }

    private String farRead(int count) throws IOException
    {
        Poll.until(count + " bytes at the far end", () -> {
            try {
                return farIn.available() >= count;
            } catch (IOException e) {
                return false;
            }
        });
        byte[] data = new byte[count];
        return new String(data, 0, farIn.read(data), StandardCharsets.US_ASCII);
    }

    @Test
    public void openWriteReadAndList() throws IOException
    {
        assertTrue(spap.GetPCIConnection(activity).contains(end + ",,;"));

        SpapConfig config = config();
        int h = s.OpenPCI(end, config);
        assertEquals(0, h);

        s.Write(h, "hello");
        assertEquals("hello", farRead(5));
        s.WriteBuffer(h, "buffered".getBytes(StandardCharsets.US_ASCII), 3);
        assertEquals("buf", farRead(3));

        Poll.until("the reader", () -> s.ReadDataAvailable(h) == 0);
        farOut.write(new byte[] { 'x', 0, 'y' });
        Poll.until("3 bytes", () -> s.ReadDataAvailable(h) == 3);
        assertEquals(3, s.ReadData(h, 8));
        assertEquals(0, s.m_byteData[1]);

        config.DiscardNull = 1;
        farOut.write(new byte[] { 'x', 0, 'y' });
        Poll.until("3 bytes", () -> s.ReadDataAvailable(h) == 3);
        assertEquals(2, s.ReadData(h, 8));
        assertEquals("xy", new String(s.m_byteData, 0, 2, StandardCharsets.US_ASCII));
    }

    @Test
    public void unlistedOrOpenPathGivesMinusOne()
    {
        assertEquals(-1, s.OpenPCI("/dev/no-such-uart", config()));
        assertEquals(0, s.OpenPCI(end, config()));
        assertEquals(-1, s.OpenPCI(end, config()));
    }

    @Test
    public void closeStopsTheReaderAfterItsCurrentRead() throws IOException
    {
        int h = s.OpenPCI(end, config());
        Poll.until("the reader", () -> s.ReadDataAvailable(h) == 0);
        s.Close(h);
        assertEquals(0, s.ReadDataAvailable(h));

        farOut.write('z');
        Poll.until("the reader to stop", () -> s.ReadDataAvailable(h) == -1);
        assertEquals(0, s.OpenPCI(end, config()));
    }
}
