package com.calratec.libspap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TcpTest
{
    private final spap s = new spap();
    private String port;
    private int server;
    private int client;

    @Before
    public void openPair() throws IOException
    {
        s.SetSPAPContext(Robolectric.buildActivity(Activity.class).setup().get());
        port = freePort();
        server = s.OpenSerialEmulatorTCP("", port);
        client = s.OpenSerialEmulatorTCP("127.0.0.1", port);
        Poll.until("link", () -> s.GetDSR(server) && s.GetDSR(client));
    }

    @After
    public void shutDown()
    {
        s.ShutDown();
    }

    private static String freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return String.valueOf(socket.getLocalPort());
        }
    }

    @Test
    public void writeAndWriteBufferReachTheOtherEnd()
    {
        assertEquals(0, server);
        assertEquals(1, client);
        assertTrue(s.GetCTS(server) && s.GetCTS(client));

        s.Write(client, "hello\n");
        assertEquals("hello\n", Poll.read(s, server, 6));

        s.WriteBuffer(server, "reply-and-more".getBytes(StandardCharsets.US_ASCII), 5);
        assertEquals("reply", Poll.read(s, client, 5));
    }

    @Test
    public void writesWaitForAPeerThatReadsLate() throws Exception
    {
        byte[] chunk = new byte[1_000_000];
        for (int i = 0; i < chunk.length; i++)
            chunk[i] = (byte) ('a' + i % 26);

        // Five chunks fill the socket's send buffer while the peer reads nothing; the rest waits.
        try (ServerSocket late = new ServerSocket(0))
        {
            int h = s.OpenSerialEmulatorTCP("127.0.0.1", String.valueOf(late.getLocalPort()));
            try (Socket peer = late.accept())
            {
                peer.setSoTimeout(5000);
                Poll.until("the client", () -> s.GetDSR(h));
                for (int i = 0; i < 5; i++)
                {
                    s.WriteBuffer(h, chunk, chunk.length);
                    Thread.sleep(100);
                }
                for (int i = 0; i < 5; i++)
                    assertArrayEquals(chunk, peer.getInputStream().readNBytes(chunk.length));
            }
        }
    }

    @Test
    public void readDataDropsNulOnlyWithDiscardNull()
    {
        byte[] data = { 'a', 0, 'b' };
        s.WriteBuffer(client, data, 3);
        Poll.until("3 bytes", () -> s.ReadDataAvailable(server) == 3);
        assertEquals(3, s.ReadData(server, 8));
        assertEquals(0, s.m_byteData[1]);

        // GetConfig hands out the entry's own config.
        s.GetConfig(server).DiscardNull = 1;
        s.WriteBuffer(client, data, 3);
        Poll.until("3 bytes", () -> s.ReadDataAvailable(server) == 3);
        assertEquals(2, s.ReadData(server, 8));
        assertEquals("ab", new String(s.m_byteData, 0, 2, StandardCharsets.US_ASCII));
        assertEquals(0, s.ReadDataAvailable(server));
    }

    @Test
    public void serverLineStatusFollowsItsClients()
    {
        s.Close(client);
        Poll.until("DSR down after the peer closed", () -> !s.GetDSR(server) && !s.GetCTS(server));

        int next = s.OpenSerialEmulatorTCP("127.0.0.1", port);
        Poll.until("DSR up for the next client", () -> s.GetDSR(server) && s.GetDSR(next));
        s.Write(next, "again");
        assertEquals("again", Poll.read(s, server, 5));
    }

    @Test
    public void failedOpensGiveMinusOne() throws IOException
    {
        assertEquals(-1, s.OpenSerialEmulatorTCP("127.0.0.1", ""));

        int nowhere = s.OpenSerialEmulatorTCP("127.0.0.1", freePort());
        assertEquals(2, nowhere);
        Poll.until("the client to stop", () -> s.ReadDataAvailable(nowhere) == -1);
        assertFalse(s.GetDSR(nowhere));
        assertEquals(0, s.ReadData(nowhere, 4));

        // Run here: an unknown host or a port in use stops the manager and closes its sockets.
        TCPInputOutputManager unknown = new TCPInputOutputManager("no-such-host.invalid", Integer.parseInt(port));
        unknown.run();
        assertEquals(TCPInputOutputManager.State.STOPPED, unknown.mState);
        assertNull(unknown.mSocket);
        try (ServerSocket taken = new ServerSocket(0))
        {
            TCPInputOutputManager busy = new TCPInputOutputManager(taken.getLocalPort());
            busy.run();
            assertNull(busy.mSocketServer);
        }
    }

    @Test
    public void closeFreesSlotsAndShutDownClosesAll() throws IOException
    {
        s.Close(server);
        Poll.until("the server to stop", () -> s.ReadDataAvailable(server) == -1);
        s.Close(server);
        s.Close(-1);

        int reused = s.OpenSerialEmulatorTCP("", freePort());
        assertEquals(server, reused);
        // stop() acts on a running manager only, so wait for it to listen.
        Poll.until("the new server", () -> s.ReadDataAvailable(reused) == 0);

        s.ShutDown();
        Poll.until("every handle to stop",
                () -> s.ReadDataAvailable(reused) == -1 && s.ReadDataAvailable(client) == -1);
        assertFalse(s.GetDSR(client));
    }
}
