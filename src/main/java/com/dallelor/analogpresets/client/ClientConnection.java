/*
 * Serves one accepted TCP socket. The constructor takes the socket's streams and schedules a
 * delayed greeting. run(), meant for its own thread, reads terminator-delimited messages through a
 * ClientHandler and hands each one to the registered listener until the peer disconnects. Outgoing
 * text goes through send(), which appends the configured terminator. Config must be loaded before
 * run() or send() is used, since both read the termination bytes from it, and setListener should
 * be called before run() starts.
 */
package com.dallelor.analogpresets.client;

import com.dallelor.analogpresets.IClient;
import com.dallelor.analogpresets.configuration.Config;
import com.dallelor.janoslib.io.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ClientConnection implements Runnable, IClient
{
	private Socket                    _socket;
	private InputStream               _inStream;
	private OutputStream              _outStream;
	private ClientConnectionListener  _listener;
	/**
	 * Peer host address and port joined by a colon; used in log lines and as the reader thread's
	 * name.
	 */
	public String                     _socketInfo;

	public ClientConnection(Socket socket)
	{
		try
		{
			_socket = socket;
			_socketInfo = _socket.getInetAddress().getHostAddress() + ":" + _socket.getPort();
			_inStream = socket.getInputStream();
			_outStream = socket.getOutputStream();
			AppLog.info(_socketInfo + " is connected");

			// send welcome message after a short delay
			Thread thd = new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					try {
						Thread.sleep(1000);
						send("Client Connected");
					} catch (InterruptedException ex) {
						AppLog.error(ex);
					}
				}
			});
			// The greeting thread sleeps one second before writing; if stream setup failed,
			// _outStream is null and send() writes nothing.
			thd.start();
		}
		catch (IOException ex)
		{
			AppLog.error(ex);
		}
	}
	
	@Override
	public String getSocketInfo()
	{
		return _socketInfo;
	}
	
	private void closeSocket()
	{
		try
		{
			if (null != _inStream)
			{
				_inStream.close();
				_inStream = null;
			}
			if (null != _outStream)
			{
				_outStream.close();
				_outStream = null;
			}
			if (null != _socket)
			{
				_socket.close();
				_socket = null;
			}
		}
		catch (IOException ex) {ex.printStackTrace();}
	}
	
	public void setListener(ClientConnectionListener listener)
	{
		_listener = listener;
	}

	@Override
	public void run()
	{
		ClientHandler ch;
		try
		{
			Thread.currentThread().setName(_socketInfo);
			// Passing true whenever a socket is present makes the handler block in read() instead
			// of polling available().
			ch = new ClientHandler(_inStream, _socket != null);
			byte[] terminationBytes = Config.getTerminationBytes();
			ch.setTerminationBytes(terminationBytes);
			
			String message;
			// closeSocket() is the only place that nulls _socket, and it runs in finally, so this
			// loop ends by break or by an exception.
			while (_socket != null)
			{
				message = ch.getMessage();
				if (_listener != null)
				{
					// An empty string is the handler's signal for end of stream or interruption,
					// so it ends the loop; an empty line sent by the peer also arrives as an empty
					// string and ends it.
					if(!message.equals("")) _listener.processMessage(this, message);
					else break;
				}
				else
				{
					AppLog.error("Client listener not defined");
					continue;
				}
			}
		}
		catch (Exception ex) 
		{ 
			// An exception whose message is "socket closed" (rethrown unchanged by ClientHandler)
			// is logged as an ordinary disconnect; anything else is logged as an error.
			String message = ex.getMessage();
			if (message != null && message.equalsIgnoreCase("socket closed")) {AppLog.info(_socketInfo + " has disconnected");}
			else AppLog.error(ex);
		}
		finally		{closeSocket();}
	}

	/**
	 * Synchronized so the greeting thread and other callers cannot interleave one message's text
	 * and terminator with another's; after closeSocket() nulls the stream, calls do nothing.
	 */
	@Override
	public synchronized void send(String s)
	{
		try
		{
			if (null != _outStream)
			{
				_outStream.write(s.getBytes());
				_outStream.write(Config.getTerminationBytes());
				_outStream.flush();
			}
		}
		catch (Exception ex) { ex.printStackTrace();}
	}
}
