/*
 * Starts the presets application and routes triggers to configured levels. main checks startup
 * conditions and builds INSTANCE. Its init loads the configuration, scans the three kinds of
 * external modules into static arrays, starts two IO log monitors, a TCP server, a UDP server and
 * a websocket server, then sleeps forever. Digital input and relay output changes arrive in
 * onIoChannelEvent, and text commands from TCP clients arrive in processMessage. Both paths end in
 * triggerLevel, which runs a level's relay action and then its analog transition.
 * FourTwentyTransition reads the static FE array by module index, so the scan has to finish before
 * any trigger arrives.
 */
package com.dallelor.analogpresets;

import com.lanlarex.janoslib.iolog.DigitalInputChannelEvent;
import com.lanlarex.janoslib.iolog.DigitalInputsIoLogMonitor;
import com.lanlarex.janoslib.iolog.DigitalOutputChannelEvent;
import com.lanlarex.janoslib.iolog.DigitalOutputsIoLogMonitor;
import com.lanlarex.janoslib.iolog.IoChannelEvent;
import com.lanlarex.janoslib.iolog.IoChannelLogListener;
import com.dallelor.analogpresets.client.ClientConnection;
import com.dallelor.analogpresets.client.ClientConnectionListener;
import com.dallelor.analogpresets.configuration.Config;
import com.dallelor.analogpresets.websockethandlers.ExecuteLevelHandler;
import com.dallelor.analogpresets.websockethandlers.GetConfigHandler;
import com.dallelor.analogpresets.websockethandlers.SaveConfigHandler;
import com.dallelor.janoslib.externalio.TypeF9;
import com.dallelor.janoslib.externalio.TypeFD;
import com.dallelor.janoslib.externalio.TypeFE;
import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.messaging.websocket.WebsocketConnectionEventObject;
import com.dallelor.janoslib.messaging.websocket.WebsocketMessageEventObject;
import com.dallelor.janoslib.messaging.websocket.WebsocketServer;
import com.dallelor.janoslib.messaging.websocket.WebsocketServerListener;
import com.dallelor.janoslib.net.TcpServer;
import com.dallelor.janoslib.net.TcpServerEvent;
import com.dallelor.janoslib.net.TcpServerListener;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.system.DuplicateInstance;
import com.dallelor.janoslib.system.MinimumVersion;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;

public class AnalogPresetsMain
        implements IoChannelLogListener, TcpServerListener, ClientConnectionListener, WebsocketServerListener
{
    /**
     * Assigned in main just before init is called on it.
     */
    public static AnalogPresetsMain INSTANCE;

    /**
     * Public static, so transition code reads these arrays directly; they are filled only by
     * getConnectedDevices during init.
     */
    public static TypeF9[] _f9Devices;
    public static TypeFD[] _fdDevices;
    public static TypeFE[] _feDevices;

    /**
     * Contains addresses of _f9Devices
     */
    public static long[] _f9Addresses;

    private WebsocketServer _websocketServer = null;

    private Level _loadedLevel = null;

    public static void main(String[] args)
    {
        // Constructed first because Application.init below needs it.
        AssemblyInfo assemblyInfo = new AssemblyInfo();

        // Exactly one argument equal to --version prints the build details and exits with status
        // 0. Any other arguments are ignored and startup continues.
        if (1 == args.length)
        {
            if ("--version".equals(args[0]))
            {
                System.out.println("Name: " + AssemblyInfo.getName());
                System.out.println("Version: " + AssemblyInfo.getVersion());
                System.out.println("Build Time: " + AssemblyInfo.getBuildTime());

                System.exit(0);
            }
        }

        try
        {
            Application.init(assemblyInfo);

            // Startup stops here with a fatal log when the OS is below the minimum; main just
            // returns because nothing has been started yet.
            if (!MinimumVersion.atLeast("dimmer module", "1.0.6"))
            {
                AppLog.fatal("The OS version does not meet the minimum requirements");
                return;
            }

            // A second running copy exits with status 1 before any port is opened.
            if (DuplicateInstance.isDuplicateInstance())
            {
                AppLog.fatal("Another instance is already running");
                System.exit(1);
            }

            Application.enableApplicationWatchdog(0);

            INSTANCE = new AnalogPresetsMain();
            INSTANCE.init();
        }
        catch (Exception ex)
        {
            // Any failure during startup, including one thrown from init, is logged and ends the
            // process with status -1.
            ex.printStackTrace();
            AppLog.error("Unable to init", ex);

            // if this goes off there isn't anything practical we can do to recover so just exit
            System.exit(-1);
        }
    }

    /**
     * Order matters here. Config is loaded first because the TCP port and the level lookups read
     * it, and devices are scanned before the monitors and servers can deliver triggers.
     * sleepForever keeps this thread from returning, so init blocks for the life of the process.
     */
    public void init() throws InterruptedException
    {
        // get the configuration
        Config.loadConfiguration();

        // read the attached devices
        getConnectedDevices();

        // set up handlers
        setupIOMonitor();

        // set up servers
        startTcpServer();
        startUdpServer();
        setupWebsocketServer();

        // sleep and let the threads do their thing
        Application.sleepForever();
    }

    @Override
    public void onIoChannelEvent(IoChannelEvent ioEvent)
    {
        // Only events whose State is true cause a trigger. A true State on input channel 2 becomes
        // the trigger name DIN2, and on relay output 2 it becomes ROUT2. Both monitors call this
        // method, each from its own thread.
        if (ioEvent instanceof DigitalInputChannelEvent)
        {
            if (((DigitalInputChannelEvent)ioEvent).State)
            {
                System.out.println("DIN" + ((DigitalInputChannelEvent)ioEvent).Channel + " has changed");
                alertTrigger("DIN" + ((DigitalInputChannelEvent)ioEvent).Channel);
            }
        }
        else if (ioEvent instanceof DigitalOutputChannelEvent)
        {
            if (((DigitalOutputChannelEvent)ioEvent).State)
            {
                System.out.println("ROUT" + ((DigitalOutputChannelEvent)ioEvent).Channel + " has changed");
                alertTrigger("ROUT" + ((DigitalOutputChannelEvent)ioEvent).Channel);
            }
        }
    }

    private void getConnectedDevices()
    {
        getF9Devices();
        getFDDevices();
        getFEDevices();
    }

    private void getF9Devices()
    {
        System.out.println("Get F9 devices");

        _f9Devices = TypeF9.getDeviceArray();
        // Parallel to _f9Devices: entry i holds that device's Address, and it stays 0 when the
        // device entry is null.
        _f9Addresses = new long[_f9Devices.length];

        AppLog.info("Found " + _f9Devices.length + " LED Dimmer devices");
        for (int i=0; i<_f9Devices.length; i++)
        {
            TypeF9 f9 = _f9Devices[i];

            System.out.println("   " + f9);

            if (null != f9)
            {
                _f9Addresses[i] = f9.Address;
            }
        }
    }

    private void getFDDevices()
    {
        System.out.println("Get FD devices");

        _fdDevices = TypeFD.getDeviceArray();

        AppLog.info("Found " + _fdDevices.length + " 10v devices");
        for (int i=0; i<_fdDevices.length; i++)
        {
            TypeFD fd = _fdDevices[i];

            System.out.println("   " + fd);
        }
    }

    private void getFEDevices()
    {
        System.out.println("Get FE devices");

        _feDevices = TypeFE.getDeviceArray();

        AppLog.info("Found " + _feDevices.length + " 4-20ma devices");
        for (int i=0; i<_feDevices.length; i++)
        {
            TypeFE fe = _feDevices[i];

            System.out.println("   " + fe);
        }
    }

    /**
     * Each monitor starts its own thread, so onIoChannelEvent can run on two threads at once.
     */
    private void setupIOMonitor()
    {
        DigitalInputsIoLogMonitor digitalInputsIoLogMonitor = new DigitalInputsIoLogMonitor();
        digitalInputsIoLogMonitor.addIoChannelLogEventListener(this);
        digitalInputsIoLogMonitor.start();

        DigitalOutputsIoLogMonitor digitalOutputsIoLogMonitor = new DigitalOutputsIoLogMonitor();
        digitalOutputsIoLogMonitor.addIoChannelLogEventListener(this);
        digitalOutputsIoLogMonitor.start();
    }

    private void startTcpServer()
    {
        // get the configured port to listen on
        int tcpServerPort = Config.getTcpServerPort();

        // initialize and start the server
        TcpServer tcpServer = new TcpServer("Tcp Server", tcpServerPort);
        tcpServer.setTcpServerListener(this);
        tcpServer.start();
    }

    private void startUdpServer()
    {
        // The UDP port is the fixed default from AssemblyInfo, while the TCP port comes from
        // Config.
        UdpServer udpServer = new UdpServer(AssemblyInfo.DEFAULT_UDP_PORT);
        udpServer.setListener(this);
        udpServer.start();
    }

    /**
     * Registers this object as listener for the app ID and adds three protocol handlers, each of
     * which gets a reference to this object.
     */
    private void setupWebsocketServer()
    {
        // set up the websocket server
        _websocketServer = new WebsocketServer();

        // listen for messages for this app ID
        _websocketServer.addMessageListener(AssemblyInfo.APP_ID, this);

        // set up handlers to use the standard protocol
        _websocketServer.addMessageHandler(new GetConfigHandler(this));
        _websocketServer.addMessageHandler(new SaveConfigHandler(this));
        _websocketServer.addMessageHandler(new ExecuteLevelHandler(this));
    }

    @Override
    public void websocketClientConnected(WebsocketConnectionEventObject eventObject)
    {
        AppLog.info("WebSocket client connected: " + eventObject.getClientInformation().getClientString());
    }

    @Override
    public void websocketClientDisconnected(WebsocketConnectionEventObject eventObject)
    {
        AppLog.info("WebSocket client disconnected: " + eventObject.getClientInformation().getClientString());
    }

    @Override
    public void websocketMessageReceived(WebsocketMessageEventObject eventObject)
    {
        // Messages for this app ID are meant for the registered message handlers; one reaching
        // this listener raises a RuntimeException.
        throw new RuntimeException("Please use websocket message handler");
    }

    // handles a new client connection, creates a new thread that's hanging on a read, then starts it
    @Override
    public void clientConnected(TcpServerEvent evt)
    {
        Socket socket = evt.getSocket();

        ClientConnection clientConnection = new ClientConnection(socket);
        clientConnection.setListener(this);

        Thread thd = new Thread(clientConnection);
        // Each connection reads on its own daemon thread, so accepting is not held up by one
        // client, and open connections do not keep the JVM alive.
        thd.setDaemon(true);
        thd.start();
    }

    @Override
    public void processMessage(IClient client, String message)
    {
        try
        {
            // The whole message is lowercased once, so 'TRIGGER Evening' is handled as 'trigger
            // evening'; level keys are still compared ignoring case.
            String lowercaseMessage = message.toLowerCase();

            // everything starts with trigger, if not that, all bets are off
            if (!lowercaseMessage.startsWith("trigger"))
            {
                throw new Exception("Invalid command: " + message);
            }

            processTriggerMessage(client, lowercaseMessage);
        }
        catch (Exception ex)
        {
            // Every failure, including an unknown level, is logged, and the exception text is sent
            // back as the reply when the client is not null.
            AppLog.error("Error processing client message", ex);

            // send back the error message
            if (null != client)
            {
                client.send(ex.getMessage());
            }
        }
    }

    private void processTriggerMessage(IClient client, String lowercaseMessage) throws Exception
    {
        // the command must be followed by a space and a level name, if not then bail
        int spacePos = lowercaseMessage.indexOf(" ");
        // The level name is everything after the first space, trimmed, so 'trigger  evening '
        // gives 'evening'. A message with no space, such as 'trigger', gets the missing-space
        // error.
        if (spacePos > 0)
        {
            String levelName = lowercaseMessage.substring(spacePos);
            levelName = levelName.trim();

            Enumeration e = Config.ConfiguredLevels.keys();

            boolean levelFound = false;
            // Keys are compared ignoring case, and the search stops at the first match, so one
            // command fires at most one level.
            while (!levelFound && e.hasMoreElements())
            {
                String key = (String)e.nextElement();
                if (levelName.equalsIgnoreCase(key))
                {
                    Level level = (Level) Config.ConfiguredLevels.get(key);
                    // The client's socket info is passed on as the caller string.
                    triggerLevel(level, client.getSocketInfo());
                    levelFound = true;
                }
            }

            if (!levelFound)
            {
                throw new Exception("'" + levelName + "' does not exist");
            }
        }
        else
        {
            throw new Exception("Missing space after trigger command");
        }
    }

    private void alertTrigger(String trigger)
    {
        // iterate through all levels
        Enumeration e = Config.ConfiguredLevels.elements();
        // Unlike a named command, this fires every level whose Trigger matches ignoring case. The
        // trigger name, such as DIN2, is passed as the caller string.
        while (e.hasMoreElements())
        {
            Level level = (Level)e.nextElement();
            TriggerPointConfig triggerPointConfig = level.getTriggerPointConfig();

            if (triggerPointConfig.Trigger.equalsIgnoreCase(trigger))
            {
                // trigger the matching level
                triggerLevel(level, trigger);
            }
        }
    }

    /**
     * Matches the level's TriggerPointConfig.Name rather than its map key, fires only the first
     * match, and does nothing when no name matches.
     */
    public void triggerLevelByName(String levelName, String callerString)
    {
         // iterate through all levels
        Enumeration e = Config.ConfiguredLevels.elements();
        while (e.hasMoreElements())
        {
            Level level = (Level)e.nextElement();
            TriggerPointConfig triggerPointConfig = level.getTriggerPointConfig();

            if (triggerPointConfig.Name.equalsIgnoreCase(levelName))
            {
                // run the command
                triggerLevel(level, callerString);
                return;
            }
        }
    }

    private void triggerLevel(Level level, String callerString)
    {
        try
        {
            // Relay outputs are set before the analog transition starts. An IOException from this
            // block is logged with the level name, and one from the relay step means the
            // transition is skipped; other exceptions reach the caller.
            TriggerPointConfig triggerPointConfig = level.getTriggerPointConfig();

            // execute relay outputs
            Jrmon.parseCommand(triggerPointConfig.RelayOutputAction);

            // execute analog outputs
            level.executeTransition(callerString);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            AppLog.error("Error triggering level: " + level.getTriggerPointConfig().Name, ex);
        }
    }
}
