package com.calratec.libspap;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/**
 * Does Unity's part: makes a spap, hands it the activity, lists the devices and sends a line
 * through a TCP pair. Start it with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void run() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        spap s = new spap();
        s.SetSPAPContext(activity);

        System.out.println("USB: " + spap.GetUSBConnection(activity));
        System.out.println("PCI: " + spap.GetPCIConnection(activity));
        System.out.println("Bluetooth: " + spap.GetBluetoothConnection(activity));

        String port;
        try (ServerSocket free = new ServerSocket(0))
        {
            port = String.valueOf(free.getLocalPort());
        }
        int server = s.OpenSerialEmulatorTCP("", port);
        int client = s.OpenSerialEmulatorTCP("127.0.0.1", port);
        System.out.println("server handle " + server + ", client handle " + client);

        StringBuilder received = new StringBuilder();
        String line = "Hello from Unity\n";
        boolean sent = false;
        // One pass a frame, as Unity's Update() would poll.
        for (int frame = 0; frame < 300 && received.indexOf("\n") < 0; frame++)
        {
            if (!sent && s.GetDSR(client))
            {
                s.Write(client, line);
                sent = true;
            }
            int available = s.ReadDataAvailable(server);
            if (available > 0)
            {
                long count = s.ReadData(server, available);
                received.append(new String(s.m_byteData, 0, (int) count));
            }
            Thread.sleep(16);
        }
        System.out.print("server received: " + received);

        s.ShutDown();
    }
}
