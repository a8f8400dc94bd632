/*
 * Splits a byte stream into messages ended by a configurable terminator, using a fixed 1024-byte
 * buffer that keeps leftover bytes between calls. getMessage() first looks for a complete message
 * already buffered, otherwise reads more, and returns the text before the terminator; end of
 * stream or interruption yields an empty string. A message longer than the buffer is dropped up to
 * its terminator. setTerminationBytes must be given a non-empty array before getMessage is called,
 * since matching reads its first byte.
 */
package com.dallelor.analogpresets.client;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.system.ArrayUtils;

import java.io.IOException;
import java.io.InputStream;

public class ClientHandler
{
	private final byte[] _inBuffer = new byte[1024];
	private final InputStream _in;
	private boolean _isSocket;
	/**
	 * Count of valid bytes at the start of _inBuffer; bytes past it are stale.
	 */
	private int _inBufferPos = 0;
	/**
	 * Set when the buffer filled without a terminator; the next message found is the tail of that
	 * oversized one and is skipped.
	 */
	private boolean _discardingMessage = false;
	private byte[] _terminationBytes = new byte[0]; 
	
	public ClientHandler(InputStream in, boolean isSocket)
	{
		_in = in;
		_isSocket = isSocket;
	}
	
	public void setTerminationBytes(byte[] terminationBytes)
	{
		_terminationBytes = terminationBytes;
	}

	public String getMessage() throws IOException
	{		
		try
		{
			int terminationIndex;
			while(true)
			{
				if (_inBufferPos > 0)
				{
					terminationIndex = getTerminationIndex();
					if (terminationIndex >= 0)
					{
						String message = new String(_inBuffer, 0, terminationIndex);
						// Example with terminator CR LF and buffer "hi\r\nyo" (6 bytes): index 2
						// gives "hi", 4 bytes are consumed, and "yo" moves to the front with
						// _inBufferPos 2.
						final int bytesConsumed = terminationIndex + _terminationBytes.length;
						ArrayUtils.arraycopy(_inBuffer, bytesConsumed, _inBuffer, 0, _inBufferPos - bytesConsumed);
						_inBufferPos -= bytesConsumed;
						if (_discardingMessage)
						{
							// remainder of a message that did not fit in the buffer
							_discardingMessage = false;
							continue;
						}
						return message;
					}
				}
				if (_inBufferPos >= _inBuffer.length)
				{
					AppLog.error("Message exceeds " + _inBuffer.length + " bytes and is discarded");
					// keep enough bytes to detect a terminator split across reads
					int keep = Math.min(Math.max(_terminationBytes.length - 1, 0), _inBufferPos);
					// With a CR LF terminator keep is 1, so a CR in the last slot survives and can
					// pair with an LF from the next read.
					ArrayUtils.arraycopy(_inBuffer, _inBufferPos - keep, _inBuffer, 0, keep);
					_inBufferPos = keep;
					_discardingMessage = true;
				}
				// Without a socket, available() is polled every 250 ms so read() is entered only
				// once data exists; interrupting that sleep returns an empty string.
				if(!_isSocket) waitForNewData();
				int bytesRead = _in.read(_inBuffer, _inBufferPos, _inBuffer.length - _inBufferPos);
				// trace
				System.out.println(bytesRead + " bytes read");
				// -1 means the peer closed its end; bytes still buffered without a terminator are
				// not returned.
				if (-1 == bytesRead)
				{
				    AppLog.info("client disconnected");
				    // send empty string so client can disconnect from this handler
				    return "";
				}				
				_inBufferPos += bytesRead;
			}
		}
		catch(InterruptedException e){ return "";}
		catch(IOException ex)
		{
			// "socket closed" passes through unchanged so ClientConnection can log it as a
			// disconnect; other I/O errors are wrapped unchecked.
			if ("socket closed".equalsIgnoreCase(ex.getMessage()))
			{
				throw ex;
			}
			else
			{
				throw new RuntimeException("Error getting message", ex);
			}
		}
	}
	
	private boolean isDataAvailable() throws IOException
	{
		return (_in.available()>0);
		
	}
	
	private void waitForNewData() throws IOException, InterruptedException
	{
		while (!isDataAvailable())
			Thread.sleep(250);
	}
	
	/**
	 * Returns the first offset where the whole terminator lies inside the valid bytes; a
	 * terminator cut off at the end of the buffered data gives -1 until more bytes arrive.
	 */
	private int getTerminationIndex()
	{
		for(int i=0; i<_inBufferPos; i++)
		{
			if(_inBuffer[i] == _terminationBytes[0])
			{
				int j = 1;
				while (j<_terminationBytes.length && (i+j)<_inBufferPos && _inBuffer[i+j] == _terminationBytes[j])
				{
					j++;
				}

				if (j == _terminationBytes.length)
				{
					return i;
				}
			}
		}
		return -1;
	}
}
