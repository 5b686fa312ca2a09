package elreren.license;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;

import org.junit.Test;

import elreren.net.MulticastProperties;

/**
 * The engine licence monitor started as its user starts it, listening on the loopback interface
 * (a free group port, so nothing else on this machine hears it) while a controller announces.
 */
public class LicenseMonitorTest
{
    @Test(timeout = 30000)
    public void engineMonitorMainRunsOnPrintingWhatItHears() throws Exception
    {
        final PrintStream console = System.out;
        final String port = Integer.toString(MulticastProperties.getGroupPort());
        try (DatagramSocket free = new DatagramSocket(0)) {
            MulticastProperties.setGroupPort(Integer.toString(free.getLocalPort()));
        }
        final ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown, true));
        try {
            final Thread main = new Thread(() -> EngineLicenseMonitor.main(new String[] {"ENGINE:127.0.0.1:1099:engine"}));
            main.setDaemon(true);
            main.start();
            // announce until the monitor has joined the group and heard it
            while (!shown.toString().contains(":ANNOUNCE:CONTROLLER:127.0.0.1:4000:controller")) {
                new LicenseAnnouncement(new LicenseMonitorMemento("CONTROLLER", "127.0.0.1", "4000", "controller"));
                Thread.sleep(200);
            }
            Thread.sleep(500);
            assertTrue(shown.toString(), shown.toString().startsWith("announceReceived:") && main.isAlive());
        }
        finally {
            System.setOut(console);
            MulticastProperties.setGroupPort(port);
        }
    }
}
