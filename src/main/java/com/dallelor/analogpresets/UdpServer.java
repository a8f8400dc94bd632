/*
 * Runs a UDP command server on its own daemon thread: run() binds the port, then loops receiving
 * datagrams, decodes each as text and hands it to the listener along with a UdpClient for its
 * sender. A UdpClient replies through the same bound socket to the datagram's source address and
 * port, and appends the configured terminator bytes. The socket is only assigned inside run(), and
 * a UdpClient only exists after a receive, so a reply never finds it unset. Any IOException from
 * binding or receiving ends the thread.
 */
package com.dallelor.analogpresets;

import com.dallelor.analogpresets.client.ClientConnectionListener;
import com.dallelor.analogpresets.configuration.Config;
import com.dallelor.janoslib.io.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Text commands by datagram: each datagram is one message, and replies go back to its sender
 * followed by the configured terminator.
 */
public class UdpServer implements Runnable
{
    private final int _port;
    private DatagramSocket _socket;
    private ClientConnectionListener _listener;

    public UdpServer(int port)
    {
        _port = port;
    }

    public void setListener(ClientConnectionListener listener)
    {
        _listener = listener;
    }

    public void start()
    {
        // Daemon thread, so the server alone does not keep the JVM running.
        Thread thd = new Thread(this, "Udp Server");
        thd.setDaemon(true);
        thd.start();
    }

    @Override
    public void run()
    {
        try
        {
            _socket = new DatagramSocket(_port);
            AppLog.info("Udp Server listening on port " + _port);
            // A datagram longer than 1024 bytes is cut to its first 1024 by the receive.
            byte[] buffer = new byte[1024];
            while (true)
            {
                // A new packet each round resets its length to the whole buffer, since receive
                // shrinks it to the last datagram's size.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                _socket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength());
                // With no listener set, datagrams are read and dropped unanswered.
                if (null != _listener)
                    _listener.processMessage(new UdpClient(packet.getAddress(), packet.getPort()), message);
            }
        }
        catch (IOException ex)
        {
            AppLog.error("Udp Server on port " + _port + " stopped", ex);
        }
    }

    private class UdpClient implements IClient
    {
        private final InetAddress _senderAddress;
        private final int _senderPort;

        UdpClient(InetAddress address, int port)
        {
            _senderAddress = address;
            _senderPort = port;
        }

        @Override
        public void send(String message)
        {
            try
            {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write(message.getBytes());
                // The terminator follows the message bytes, e.g. "Invalid command: bogus" then CR
                // LF when the terminator is \r\n.
                reply.write(Config.getTerminationBytes());
                _socket.send(new DatagramPacket(reply.toByteArray(), reply.size(), _senderAddress, _senderPort));
            }
            catch (IOException ex)
            {
                AppLog.error(ex);
            }
        }

        @Override
        public String getSocketInfo()
        {
            return _senderAddress.getHostAddress() + ":" + _senderPort;
        }
    }
}
