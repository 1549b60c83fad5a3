/*
 * Stand-in for SerialPortFinder of Android-SerialPort-API (android.serialport), which no
 * reachable registry serves. It lists the device nodes of the serial and pseudo-terminal slave
 * drivers named in /proc/tty/drivers.
 */
package android.serialport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder
{
    public String[] getAllDevicesPath()
    {
        List<String> devices = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers")))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // driver name, node prefix, major, minors, type
                String[] fields = line.trim().split(" +");
                if (fields.length < 5)
                    continue;
                String type = fields[fields.length - 1];
                File prefix = new File(fields[1]);
                if (type.equals("pty:slave"))
                {
                    // /dev/pts/<n>
                    String[] names = prefix.list();
                    for (String name : names == null ? new String[0] : names)
                        if (name.matches("[0-9]+"))
                            devices.add(new File(prefix, name).getPath());
                }
                else if (type.equals("serial"))
                {
                    // /dev/ttyS0, /dev/ttyS1, ...
                    File[] nodes = prefix.getParentFile().listFiles();
                    for (File node : nodes == null ? new File[0] : nodes)
                        if (node.getName().startsWith(prefix.getName()))
                            devices.add(node.getPath());
                }
            }
        }
        catch (IOException e)
        {
            devices.clear();
        }
        return devices.toArray(new String[0]);
    }
}
