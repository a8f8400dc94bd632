/*
 * Runs the whole program once on a simulated device before all tests, then drives it from outside:
 * command-line runs, configuration loading and saving, module discovery from the registry, TCP,
 * UDP and websocket commands, IO events, and the analog and LED transitions, whose output words
 * are read back from device blocks. The tests share one running program and its configuration, so
 * each test that changes the configuration restores the original in a finally block. Most checks
 * poll with waitFor because levels run on other threads.
 */
package com.dallelor.analogpresets;

import com.dallelor.analogpresets.configuration.Config;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Json;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.dallelor.analogpresets.TestDevice.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The program's jobs, through AnalogPresetsMain as it starts, its servers and the IO monitors.
 */
class AnalogPresetsMainTest
{
    @BeforeAll
    static void startProgram() throws Exception
    {
        // Started once for the class; every test sees the same program, servers and device state.
        TestDevice.start();
    }

    @Test
    void versionPrintsBuildInfoAndExits() throws Exception
    {
        // Element 0 of the result is compared with the exit code and element 1 with the printed
        // text.
        List<String> result = runProgram("--version");
        assertEquals("0", result.get(0));
        assertTrue(result.get(1).contains("Name: AnalogPresets\nVersion: 2.3.394\nBuild Time: 09/27/21 14:28 EDT"), result.get(1));
    }

    @Test
    void startArmsTheWatchdogAndASecondStartExits() throws Exception
    {
        // The instance started in startProgram left watchdog action 0 and holds the lock, so this
        // second run exits with 1.
        assertEquals(0, JANOS.ApplicationWatchdogAction);
        List<String> result = runProgram();
        assertEquals("1", result.get(0));
        assertTrue(result.get(1).contains("Another instance is already running"), result.get(1));
    }

    @Test
    void configurationIsReadIntoLevelsAndWrittenBackCleaned() throws Exception
    {
        // Values from the configuration TestDevice starts with: a 300 ms global time, TCP port
        // 9700 and a CR LF terminator.
        assertEquals(300, Config.GlobalTransitionTime);
        assertEquals(9700, Config.getTcpServerPort());
        assertArrayEquals(new byte[] {13, 10}, Config.getTerminationBytes());

        TriggerPointConfig led = ((Level)Config.ConfiguredLevels.get("Led")).getTriggerPointConfig();
        // Led sets dimmer channels 2 and 4 to 50% and 100% with its own 1000 ms transition.
        assertArrayEquals(new double[] {50, 100}, led.Settings);
        assertArrayEquals(new int[] {2, 4}, led.ThreeChannelDimmerChannels);
        assertEquals(1000, led.getTransitionTime());
        assertEquals("DIN3", ((Level)Config.ConfiguredLevels.get("Relay")).getTriggerPointConfig().Trigger);
        TriggerPointConfig timed = ((Level)Config.ConfiguredLevels.get("Timed")).getTriggerPointConfig();
        assertEquals("o7", timed.EndRelayOutputAction);
        assertEquals(300, timed.getTransitionTime(), "no TransitionTime: the global one");
        assertEquals(100, ((Level)Config.ConfiguredLevels.get("TenVolt")).getTriggerPointConfig().getTransitionTime());

        // Loading writes the configuration back to flash.
        String saved = Files.readString(new File("flash/analogpresets.json").toPath());
        assertTrue(saved.contains("\"Name\":\"Led\""), saved);
    }

    @Test
    void configurationDefaultsAndTerminationEscapes() throws Exception
    {
        Json original = Config.getJson();
        try
        {
            // There is no global time or Client block here, so the defaults of 5000 ms, port 9700
            // and CR LF apply; a level whose Setting is not a number is dropped, and an empty
            // TransitionTime takes the global time.
            Config.saveConfig(new Json("{\"LevelSettings\":[{\"Name\":\"Bad\",\"Setting\":\"x\"},{\"Name\":\"Empty\",\"TransitionTime\":\"\"}]}"));
            assertEquals(5000, Config.GlobalTransitionTime);
            assertEquals(9700, Config.getTcpServerPort());
            assertArrayEquals(new byte[] {13, 10}, Config.getTerminationBytes());
            assertFalse(Config.ConfiguredLevels.containsKey("Bad"), "a bad setting number drops the level");
            TriggerPointConfig empty = ((Level)Config.ConfiguredLevels.get("Empty")).getTriggerPointConfig();
            assertEquals("none", empty.RelayOutputAction);
            assertEquals(5000, empty.getTransitionTime());

            // A port that is not a number falls back to 9700, and the terminator's escapes become
            // bytes, \t giving 9 and \0 giving 0.
            Config.saveConfig(new Json("{\"Client\":{\"TcpServerPort\":\"x\",\"TerminationString\":\"\\\\t\\\\0\\\\\\\\\\\\q|\"}}"));
            assertEquals(9700, Config.getTcpServerPort());
            assertArrayEquals(new byte[] {9, 0, '|'}, Config.getTerminationBytes());
        }
        finally
        {
            // Restores the shared configuration for the other tests.
            Config.saveConfig(original);
        }
    }

    @Test
    void registryConfigurationIsUpgradedOnce() throws Exception
    {
        Json original = Config.getJson();
        try
        {
            // Configuration held as registry keys, both under LevelSettings/[name] and as a
            // Level_[name] key.
            JANOS.setRegistryString("AppData/AnalogPresets/Client/TerminationString", "\\r\\n");
            JANOS.setRegistryString("AppData/AnalogPresets/LevelSettings/Lobby/Trigger", "DIN2");
            JANOS.setRegistryString("AppData/AnalogPresets/LevelSettings/Lobby/Setting", "25");
            JANOS.setRegistryString("AppData/AnalogPresets/Level_Hall/Setting", "75");
            // Loading moves the keys into the flash JSON, keeping Level_Hall as its name, and
            // erases them from the registry.
            Config.loadConfiguration();

            Json[] levels = (Json[])new Json(new File("flash/analogpresets.json")).get("LevelSettings");
            assertEquals("Level_Hall", levels[0].get("Name"));
            assertEquals("75", levels[0].get("Setting"));
            assertEquals("Lobby", levels[1].get("Name"));
            assertEquals("DIN2", levels[1].get("Trigger"));
            assertEquals(0, JANOS.getRegistryList("AppData/AnalogPresets").length, "the old keys are erased");
            assertEquals(5000, Config.GlobalTransitionTime);

            // A second load finds no registry keys and reads the flash file, still with two
            // levels.
            Config.loadConfiguration();
            assertEquals(2, Config.ConfiguredLevels.size());
            assertTrue(Config.ConfiguredLevels.containsKey("Lobby"));
        }
        finally
        {
            Config.saveConfig(original);
        }
    }

    @Test
    void modulesListedInTheRegistryAreFound()
    {
        // Addresses come in registry index order; FD_3 has its top bit set and so is a negative
        // long.
        assertArrayEquals(new long[] {F9_1, F9_2, 0x301F9L}, AnalogPresetsMain._f9Addresses);
        assertEquals(FD_1, AnalogPresetsMain._fdDevices[0].Address);
        assertEquals(FD_3, AnalogPresetsMain._fdDevices[2].Address, "an address with its top bit set");
        assertEquals(FE_2, AnalogPresetsMain._feDevices[1].Address);
        assertEquals(2, AnalogPresetsMain._feDevices.length);
    }

    private static String send(OutputStream out, BufferedReader in, String message) throws Exception
    {
        // Each command ends in CR LF, and each reply is read as one line.
        out.write((message + "\r\n").getBytes());
        return in.readLine();
    }

    @Test
    void tcpTextCommands() throws Exception
    {
        Jrmon.parseCommand("o+4");
        try (Socket socket = new Socket("localhost", 9700))
        {
            socket.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            // The server greets a new connection before any command.
            assertEquals("Client Connected", in.readLine());
            assertEquals("Invalid command: hello", send(out, in, "hello"));
            assertEquals("'nowhere' does not exist", send(out, in, "trigger nowhere"));
            assertEquals("Missing space after trigger command", send(out, in, "trigger"));

            // 1500 characters form one over-long line; the reply to the next command shows none of
            // it was joined to that command.
            char[] oversize = new char[1500];
            Arrays.fill(oversize, 'x');
            out.write((new String(oversize) + "\r\n").getBytes());
            assertEquals("Invalid command: next", send(out, in, "next"), "the oversize message is discarded");

            // Commands and level names match in any case: TRIGGER Remote here, trigger remote over
            // UDP and REMOTE over websocket.
            out.write("TRIGGER Remote\r\n".getBytes());
            // The trigger's effect is checked on relay 12 rather than in a reply.
            waitFor(() -> relayClosed(12), "the level closes relay 12");
        }
    }

    @Test
    void udpTextCommands() throws Exception
    {
        Jrmon.parseCommand("o+4");
        try (DatagramSocket socket = new DatagramSocket())
        {
            socket.setSoTimeout(5000);
            byte[] message = "bogus".getBytes();
            socket.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), AssemblyInfo.DEFAULT_UDP_PORT));
            DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
            socket.receive(reply);
            // The UDP reply comes back to this socket's port with the CR LF terminator appended.
            assertEquals("Invalid command: bogus\r\n", new String(reply.getData(), 0, reply.getLength()));

            message = "trigger remote".getBytes();
            socket.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), AssemblyInfo.DEFAULT_UDP_PORT));
            waitFor(() -> relayClosed(12), "the level closes relay 12");
        }
    }

    private static class Client extends WebSocketClient
    {
        /**
         * Filled on the library's thread and drained by request, which gets null if no reply
         * arrives within 5 s.
         */
        final LinkedBlockingQueue<Json> replies = new LinkedBlockingQueue<>();

        Client() throws Exception
        {
            super(new URI("ws://localhost:9702"));
            // Fails the test when the connection is not open within 5 s.
            assertTrue(connectBlocking(5, TimeUnit.SECONDS));
        }

        Json request(String json) throws Exception
        {
            send(json);
            return replies.poll(5, TimeUnit.SECONDS);
        }

        public void onMessage(String text) { replies.add(new Json(text)); }
        public void onOpen(ServerHandshake handshake) { }
        public void onClose(int code, String reason, boolean remote) { }
        public void onError(Exception ex) { }
    }

    @Test
    void websocketGetConfig() throws Exception
    {
        Client client = new Client();
        // MsgId 7 must come back in the reply.
        Json reply = client.request("{\"Message\":\"get-config\",\"MsgId\":7}");
        client.close();

        assertEquals("config-resp", reply.get("Message"));
        assertEquals(7, reply.get("MsgId"));
        assertEquals("2.3.394", reply.get("Version"));
        Json devices = (Json)reply.get("Devices");
        // Each module type TestDevice registers is reported as present, and all eight configured
        // levels are returned.
        assertEquals(Boolean.TRUE, devices.get("FourTwentyPresent"));
        assertEquals(Boolean.TRUE, devices.get("TenVoltPresent"));
        assertEquals(Boolean.TRUE, devices.get("ThreeChannelLEDPresent"));
        assertEquals(8, ((Json[])((Json)reply.get("Config")).get("LevelSettings")).length);
    }

    @Test
    void websocketSaveConfig() throws Exception
    {
        Json original = Config.getJson();
        Json config = new Json(TestDevice.CONFIG);
        Json[] levels = (Json[])config.get("LevelSettings");
        // Appends a ninth level, Saved, to a copy of the starting configuration.
        levels = Arrays.copyOf(levels, levels.length + 1);
        levels[levels.length - 1] = new Json("{\"Name\":\"Saved\",\"TransitionTime\":\"0\"}");
        config.put("LevelSettings", levels);
        Json request = new Json("{\"Message\":\"save-config\",\"MsgId\":8}");
        request.put("Config", config);
        try
        {
            Client client = new Client();
            Json reply = client.request(request.toString());
            client.close();

            assertEquals("config-resp", reply.get("Message"));
            assertEquals(8, reply.get("MsgId"));
            // Saving applies the configuration and writes it to flash.
            assertTrue(Config.ConfiguredLevels.containsKey("Saved"));
            assertTrue(Files.readString(new File("flash/analogpresets.json").toPath()).contains("\"Saved\""));
        }
        finally
        {
            Config.saveConfig(original);
        }
    }

    @Test
    void websocketExecuteLevel() throws Exception
    {
        Jrmon.parseCommand("o+4");
        Client client = new Client();
        // Sent without waiting for a reply; the relay shows the level ran.
        client.send("{\"Message\":\"execute-level\",\"MsgId\":9,\"LevelName\":\"REMOTE\"}");
        waitFor(() -> relayClosed(12), "the level closes relay 12");
        client.close();
    }

    @Test
    void digitalInputRunsEveryLevelOfItsTrigger() throws Exception
    {
        Jrmon.parseCommand("o56");
        // Input index 2 is DIN3; going low then high gives a change that the monitor reports.
        JANOS.setInputState(2, false);
        JANOS.setInputState(2, true);
        // Both levels triggered by DIN3 run from the one event.
        waitFor(() -> relayClosed(5) && relayClosed(6), "DIN3 runs Relay and Relay2");
    }

    @Test
    void relayOutputClosingRunsItsLevels() throws Exception
    {
        Jrmon.parseCommand("o+1+2");
        Jrmon.parseCommand("c+1");
        waitFor(() -> relayClosed(10), "ROUT9 runs Chain, which closes relay 10");
    }

    @Test
    void levelEndsWithItsEndRelayActionAfterTheTransitionTime() throws Exception
    {
        // The lowercase name still finds the level Timed.
        AnalogPresetsMain.INSTANCE.triggerLevelByName("timed", "test");
        waitFor(() -> relayClosed(7), "the relay action closes relay 7");
        long closed = System.currentTimeMillis();
        waitFor(() -> !relayClosed(7), "the end relay action opens relay 7");
        // 250 rather than 300 leaves slack for polling.
        assertTrue(System.currentTimeMillis() - closed >= 250, "after the global transition time of 300 ms");
    }

    private static int outputWord(long address, int output) throws Exception
    {
        // Output words start at byte 8 of the block, two bytes each, read unsigned.
        return ArrayUtils.getShort(JANOS.readDeviceBlock(address), 8 + output * 2) & 0xFFFF;
    }

    @Test
    void tenVoltTransitionSetsTwoChannelsAModule() throws Exception
    {
        AnalogPresetsMain.INSTANCE.triggerLevelByName("TenVolt", "test");
        waitFor(() -> {
            try
            {
                // 25% of 65535 is 16383.75, cut to 16383; 75% is 49151.25, cut to 49151.
                return 16383 == outputWord(FD_1, 0) && 49151 == outputWord(FD_2, 0);
            }
            catch (Exception ex)
            {
                return false;
            }
        }, "channel 1 is module 1 output 1 at 25%, channel 3 module 2 output 1 at 75%");
    }

    @Test
    void fourTwentyTransitionRampsToTheSetting() throws Exception
    {
        AnalogPresetsMain.INSTANCE.triggerLevelByName("FourTwenty", "test");
        // An array, so the lambda can record a ramp value across polls.
        boolean[] rampSeen = {false};
        waitFor(() -> {
            try
            {
                int first = outputWord(FE_1, 1);
                // 40% of 65535 is 26214; any value seen strictly between 0 and that shows the
                // output ramped.
                rampSeen[0] |= 0 < first && first < 26214;
                return 26214 == first && 26214 == outputWord(FE_2, 0);
            }
            catch (Exception ex)
            {
                return false;
            }
        }, "channel 2 is module 1 output 2, channel 3 module 2 output 1, both at 40%");
        assertTrue(rampSeen[0], "the output passes the values between");
    }

    @Test
    void threeChannelLedTransitionSendsDimmerFrames() throws Exception
    {
        AnalogPresetsMain.INSTANCE.triggerLevelByName("Led", "test");
        waitFor(() -> {
            try
            {
                byte[] first = JANOS.readDeviceBlock(F9_1);
                byte[] second = JANOS.readDeviceBlock(F9_2);
                // levels and slew times are little-endian: 50% is 0x8000, 100% 0xFFFF, 1000 ms 0x03E8
                return first[0] == 0 && first[2] == 0 && first[3] == (byte)0x80 && first[12] == (byte)0xE8 && first[13] == 3
                        && second[0] == (byte)0xFF && second[1] == (byte)0xFF && second[2] == 0;
            }
            catch (Exception ex)
            {
                return false;
            }
        }, "channel 2 is dimmer 1 channel 2 at 50%, channel 4 dimmer 2 channel 1 at 100%");

        // channel 64 is channel 1 of the 22nd dimmer, here dimmer 1 again
        long[] addresses = AnalogPresetsMain._f9Addresses;
        // Only index 21 holds a real address; the field is static, so it is restored in finally
        // for the other tests.
        AnalogPresetsMain._f9Addresses = new long[22];
        AnalogPresetsMain._f9Addresses[21] = F9_1;
        try
        {
            TriggerPointConfig config = new TriggerPointConfig("Channel64");
            config.Settings = new double[] {25};
            config.ThreeChannelDimmerChannels = new int[] {64};
            // Run directly on the test thread, so the block is written when run returns.
            new ThreeChannelLedTransition(config).run();
        }
        finally
        {
            AnalogPresetsMain._f9Addresses = addresses;
        }
        // Byte 1 is the high byte of dimmer channel 1's little-endian level.
        assertEquals(0x40, JANOS.readDeviceBlock(F9_1)[1], "25% is 0x4000");
    }
}
