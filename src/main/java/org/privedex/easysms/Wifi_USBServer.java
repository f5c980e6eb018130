/*
 * Runs on its own thread, started by Wifi_USBService, which sets serviceInstance and
 * restrictInterface first. It opens a TCP server socket on the "port" preference (default 2511),
 * optionally bound to the IPv4 address of wlan0 or eth0, and passes each accepted connection to
 * HttpActionHandler.handleClient one at a time. The service asks it to stop through shouldStop and
 * waits until hasStopped turns true.
 */
package org.privedex.easysms;

import android.app.Service;
import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

public class Wifi_USBServer implements Runnable
{
	private static final String LOGTAG = "EasySMS."
			+ Wifi_USBServer.class.getSimpleName();

	Service serviceInstance;
	/**
	 * Written by the service thread and read by this loop; volatile so the change is seen here.
	 */
	volatile boolean shouldStop = false;
	/**
	 * Also set in the finally block, so a server that ended on an error still releases stopServer
	 * from its wait loop.
	 */
	volatile boolean hasStopped = false;
	boolean restrictInterface = false;

	public void run()
	{
		ServerSocket tcpServerSocket = null;
		int port = 0;
		try
		{
			port = serviceInstance.getSharedPreferences("EasySMS", Context.MODE_PRIVATE).getInt("port", 2511);
			
			// If no address is found, because no interface matched or the lookup threw, the socket
			// falls back to all interfaces.
			if( restrictInterface )
			{
				InetAddress ethAddr = null;
				try
				{
					for (Enumeration<NetworkInterface> interfaceList = NetworkInterface.getNetworkInterfaces();  
							interfaceList.hasMoreElements();) 
					{
						NetworkInterface iface = interfaceList.nextElement();
						// The Wifi interface is wlan0 on most phones, eth0 on some; browsers reach it
						// by its IPv4 address, which is not always listed first
						if (iface.getDisplayName().equals("eth0") || iface.getDisplayName().equals("wlan0")) 
						{
							for (InterfaceAddress address : iface.getInterfaceAddresses())
							{
								if (address.getAddress() instanceof Inet4Address)
								{
									// Keeps the last IPv4 address of the first matching interface;
									// IPv6 addresses are skipped.
									ethAddr = address.getAddress();
								}
							}
							break;
						}
					}
				}
				catch (Exception e) 
				{
					Log.w(LOGTAG, "Could not filter interface", e );
				}
				
				if( ethAddr != null )
				{
					Log.d(LOGTAG, "Filter on wlan interface: " + ethAddr);
					// 50 is the accept backlog; binding to one address limits connections to that
					// interface.
					tcpServerSocket = new ServerSocket(port, 50, ethAddr );
				}
				else
					tcpServerSocket = new ServerSocket(port);
			}
			else
				tcpServerSocket = new ServerSocket(port);

			tcpServerSocket.setReuseAddress(true);
			
			// Periodic timeout so the stop flag is checked
			tcpServerSocket.setSoTimeout(1000);

			Log.i(LOGTAG, "STARTED!");

			// Clients are handled one after another, so a slow client delays both the next accept
			// and the stop check.
			while (true)
			{
				Socket tcpClientSocket = null;					
				
				Log.d(LOGTAG, "Warte auf connect");
				try
				{
					tcpClientSocket = tcpServerSocket.accept();
				}
				catch( SocketTimeoutException ste )
				{
					// With the one-second timeout a stop request is noticed within about a second
					// while the server is idle.
					if( shouldStop )
					{
						Log.d(LOGTAG, "Stop requested..." );
						break;
					}
					else
						continue;
				}
				Log.d(LOGTAG, "Connect!");

				BufferedInputStream bufferedIn = new BufferedInputStream(tcpClientSocket.getInputStream(), 256);
				BufferedOutputStream bufferedOut = new BufferedOutputStream(tcpClientSocket.getOutputStream(), 4096);
				
				HttpActionHandler.handleClient(bufferedIn, bufferedOut, serviceInstance);

				try
				{
					bufferedIn.close();
					bufferedOut.flush();
					bufferedOut.close();
					tcpClientSocket.close();
				}
				catch (SocketException se)
				{
					Log.e(LOGTAG, "Something wrong with our client :(", se );
				}

				// Checked after each client too, so a stop requested during a request ends the
				// loop without waiting for another timeout.
				if( shouldStop ) 
				{
					Log.d(LOGTAG, "Stop server" );
					break;
				}
			}
			
			tcpServerSocket.close();
			hasStopped = true;

			Log.i(LOGTAG, "STOPPED!");
		}
		catch (Throwable t)
		{
			// Any failure, including a port that cannot be bound, ends the server; the finally
			// block still marks it stopped.
			Log.e(LOGTAG, "Server error", t );
		}
		finally
		{
			try
			{
				tcpServerSocket.close();
			}
			catch (Exception ex)
			{
				// ignore
			}
			hasStopped = true;
		}
	}
}
