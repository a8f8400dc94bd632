/*
 * Brings up one shared instance of AnalogPresetsMain for the tests of a JVM, and offers small
 * helpers: a polling wait, a relay bit check and a launcher that runs the program in a child JVM.
 * start writes the registry and the flash configuration before the program thread runs, so the
 * program finds both when it starts. It returns only once the program's TCP ports accept
 * connections. Several test classes call start, and the synchronized flag makes every call after
 * the first do nothing.
 */
package com.dallelor.analogpresets;

import com.dallelor.system.JANOS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the program once per test run, as AnalogPresetsMain.main does, in the scratch folder
 * target/test-run on the device stand-in, with this configuration and these modules.
 */
public class TestDevice
{
    /**
     * JSON written to flash/analogpresets.json. The doubled backslashes reach the JSON parser as
     * escaped backslashes, so the program reads the termination string as the four characters
     * backslash, r, backslash, n rather than as control characters. TransitionTime appears both as
     * a JSON number and as quoted text.
     */
    public static final String CONFIG = "{\"GlobalTransitionTime\":300,"
            + "\"Client\":{\"TcpServerPort\":9700,\"TerminationString\":\"\\\\r\\\\n\"},\"LevelSettings\":["
            + "{\"Name\":\"Relay\",\"Trigger\":\"DIN3\",\"RelayOutputAction\":\"c5\",\"TransitionTime\":\"0\"},"
            + "{\"Name\":\"Timed\",\"RelayOutputAction\":\"c7\",\"EndRelayOutputAction\":\"o7\"},"
            + "{\"Name\":\"Relay2\",\"Trigger\":\"din3\",\"RelayOutputAction\":\"c6\",\"TransitionTime\":\"0\"},"
            + "{\"Name\":\"Chain\",\"Trigger\":\"ROUT9\",\"RelayOutputAction\":\"c+2\",\"TransitionTime\":\"0\"},"
            + "{\"Name\":\"Remote\",\"RelayOutputAction\":\"c+4\",\"TransitionTime\":\"0\"},"
            + "{\"Name\":\"TenVolt\",\"Setting\":\"25,75\",\"TenVoltOutputChannel\":\"1,3\",\"TransitionTime\":100},"
            + "{\"Name\":\"FourTwenty\",\"Setting\":\"40\",\"FourTwentyOutputChannel\":\"2,3\",\"TransitionTime\":\"200\"},"
            + "{\"Name\":\"Led/\",\"Setting\":\"50,100\",\"ThreeChannelLedOutputChannel\":\"2,4\",\"TransitionTime\":\"1000\"}]}";

    /**
     * Addresses of the registered modules; the low byte is the module type (F9, FD or FE), as
     * SensorPort.getDeviceType reads it.
     */
    public static final long F9_1 = 0x00000000000101F9L, F9_2 = 0x00000000000201F9L;
    /**
     * FD_3 has its top nibble set, so as a Java long it is negative; the registry holds it as
     * unsigned hex, which JANOS parses with parseUnsignedLong.
     */
    public static final long FD_1 = 0x00000000000101FDL, FD_2 = 0x00000000000201FDL, FD_3 = 0xF0000000000301FDL;
    public static final long FE_1 = 0x00000000000101FEL, FE_2 = 0x00000000000201FEL;

    private static boolean _started;

    public static synchronized void start() throws Exception
    {
        // The check runs under the method lock, so concurrent callers from several test classes
        // start the program only once.
        if (_started) return;
        _started = true;

        // Removes any registry.txt left in the run folder by an earlier run before the module list
        // is written.
        Files.deleteIfExists(JANOS.REGISTRY_FILE.toPath());
        new File("flash").mkdirs();
        Files.writeString(new File("flash/analogpresets.json").toPath(), CONFIG);
        // Name and address pairs, stored as Externals/DeviceOrder/<name> = <hex>, which
        // getExternalDeviceList turns into bus addresses: three F9, three FD and two FE modules.
        String[] modules = {"TypeF9_1", "00000000000101F9", "TypeF9_2", "00000000000201F9", "TypeF9_3", "00000000000301F9",
                "TypeFD_1", "00000000000101FD", "TypeFD_2", "00000000000201FD", "TypeFD_3", "F0000000000301FD",
                "TypeFE_1", "00000000000101FE", "TypeFE_2", "00000000000201FE"};
        for (int i = 0; i < modules.length; i += 2)
            JANOS.setRegistryString("Externals/DeviceOrder/" + modules[i], modules[i + 1]);

        // main runs on a daemon thread so that it does not keep the test JVM alive once the tests
        // end.
        Thread main = new Thread(() -> AnalogPresetsMain.main(new String[0]));
        main.setDaemon(true);
        main.start();
        // Ports 9700 and 9702 must both accept a connection; 9700 is the TcpServerPort of CONFIG.
        waitFor(() -> canConnect(9700) && canConnect(9702), "the program's servers are up");
    }

    private static boolean canConnect(int port)
    {
        // Connects and closes at once; any failure, such as a refused connection, counts as not
        // yet listening.
        try (Socket socket = new Socket("localhost", port))
        {
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException
    {
        // Checks the condition every 10 ms for up to 5 seconds. A condition that is already true
        // returns at once, and a failed check past the deadline fails the test with the given
        // description.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting until " + what);
            Thread.sleep(10);
        }
    }

    public static boolean relayClosed(int relay)
    {
        // Relays are numbered from 1: relay 16 tests bit 15, mask 0x8000.
        return 0 != (JANOS.getOutputStates() & (1 << (relay - 1)));
    }

    /**
     * Runs the program in a JVM of its own in this folder; returns its exit code and then its output.
     */
    public static List<String> runProgram(String... args) throws Exception
    {
        // The child JVM uses the same Java home and class path, with java.base patched by the path
        // in the json.patch system property.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--patch-module", "java.base=" + System.getProperty("json.patch"),
                "-cp", System.getProperty("java.class.path"), AnalogPresetsMain.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reading the merged output to its end before waiting keeps the child from blocking on a
        // full pipe; transferTo returns once the child closes its output.
        process.getInputStream().transferTo(output);
        // Fails the test if the child has not exited within 20 seconds after its output ends.
        assertTrue(process.waitFor(20, TimeUnit.SECONDS), "the program ends");
        return Arrays.asList(String.valueOf(process.exitValue()), output.toString());
    }
}
