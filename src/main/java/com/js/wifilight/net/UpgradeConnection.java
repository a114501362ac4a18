/*
 * Opens a TCP connection to a device's IP on port 8089 for raw byte transfer, starting the connect
 * on its own thread as soon as it is constructed. send writes the latest byte array on a new
 * thread. readByte reads synchronously on the caller's thread, since no read loop runs here. A
 * send made before the socket is connected writes nothing. disconnectRunnable closes the socket
 * and resets the fields.
 */
package com.js.wifilight.net;

import android.os.Handler;

import com.js.wifilight.bean.Device;
import com.js.wifilight.bean.DeviceState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class UpgradeConnection 
{
	private static final String TAG = "WIFI";
	private String ip;
	private int ipStart;
	private String ipPrefix;
	private OutputStream os;
	private InputStream is;
	private static final int PORT = 8089;
	private Device device;
	
	private boolean isConnected = false;
	private Handler mHandler = null;
	private Socket socket = null;
	private boolean isTerminated = false;
	/**
	 * Holds one pending block; a send made before the previous thread wrote replaces it.
	 */
	private byte[] outMsg;

	/**
	 * Connecting is asynchronous, so isConnected is still false when this returns.
	 */
	public UpgradeConnection(Device device)
	{
		this.device = device;
		if(device!=null)
		{
			// state 1: connecting
			device.setState(DeviceState.CONNECTING);
			this.ip = device.getIp();
			Thread t = new Thread(createRunnable);
			t.start();
		}
	}
	
	public void setHandler(Handler handler)
	{
		this.mHandler = handler;
	}
	
	public boolean isConnected()
	{
		return this.isConnected;
	}
	
	/**
	 * Returns the byte count read, or -1 when the stream has ended. It returns 0 when no open
	 * socket exists or the read throws, for example before the input stream is set.
	 */
	public int readByte(byte[] rxData)
	{
    	int ret = 0;
		if( socket==null || isTerminated || socket.isClosed() || socket.isInputShutdown())
    	{
    		return ret;
    	}
		try {
			ret = is.read(rxData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
    }
	
	public void send(byte[] msg)
	{
		this.outMsg = msg;
		Thread t = new Thread(sendRunnable);
		t.start();
	}

	public Runnable createRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			try
			{	
				socket = new Socket(ip, PORT);
				if(socket.isConnected())
				{
					isConnected = true;
					// state 2: connected
					device.setState(DeviceState.CONNECTED);
					is = socket.getInputStream();
				}
			} 
			catch (UnknownHostException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				isConnected = false;
				e.printStackTrace();
			}
		}
	};
	
	public Runnable sendRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			try 
			{
				if(socket==null || !socket.isConnected())
				{
					return;
				}
				// A null or empty block is skipped.
				if(outMsg!=null && outMsg.length>0)
				{
					// YModem blocks are binary: send every byte
					os = socket.getOutputStream();
					os.write(outMsg);
					os.flush();
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	public Runnable disconnectRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			try 
			{
				// The device state is set only when a connected socket was closed; the finally
				// block clears the fields anyway.
				if(socket!=null && socket.isConnected()) 
				{
					isTerminated = true;
					socket.close();
					// state 0: disconnected
					device.setState(DeviceState.DISCONNECT);
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			finally
			{
				isConnected = false;
				socket = null;
				mHandler = null;
			}
		}
	};
	
	public void disconnect()
	{
		Thread t = new Thread(disconnectRunnable);
		t.start();
	}
}
