package com.calratec.libspap;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** Waits for what the library's own threads do. */
final class Poll
{
    private Poll() {}

    static void until(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Reads what the handle has until count bytes came in (or the wait ends). */
    static String read(spap s, int handle, int count)
    {
        StringBuilder text = new StringBuilder();
        until(count + " bytes on handle " + handle, () -> {
            int available = s.ReadDataAvailable(handle);
            if (available > 0)
            {
                long n = s.ReadData(handle, available);
                text.append(new String(s.m_byteData, 0, (int) n));
            }
            return text.length() >= count;
        });
        return text.toString();
    }
}
