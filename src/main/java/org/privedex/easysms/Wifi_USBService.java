/*
 * Android service that owns the server thread and decides from the action strings in onStart
 * whether it runs. Static wifi and usb flags record which links are up, and an off event stops the
 * server only when the other link is also down. A partial wake lock is held from onCreate to
 * onDestroy, and a Wi-Fi lock is held while the server runs if "keep-wifi" is set. The static
 * fields are shared by every instance in the process and are changed on the service's thread,
 * while the server itself runs on its own thread.
 */
package org.privedex.easysms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

public class Wifi_USBService extends AbstractService
{
	private static final String LOGTAG = "EasySMS."
			+ Wifi_USBService.class.getSimpleName();

	/**
	 * Acquired in onCreate and released in onDestroy.
	 */
	static PowerManager.WakeLock wakeLock;
	
	/**
	 * Static, so the thread and server handles outlive a single service instance in the same
	 * process.
	 */
	static Thread	 thread = null;
	static Wifi_USBServer	 server = null;
	/**
	 * Each flag is set by its own on/off action and read by the other link's off action to decide
	 * whether to keep running.
	 */
	static boolean usb = false;
	static boolean wifi = false;
	static WifiManager.WifiLock wifiLock = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Log.d(LOGTAG, "Service created.");

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EasySMS Wifi/USB Service");
		
		wakeLock.acquire();

		Log.d(LOGTAG, "Acquired wake lock." );
	}

	@Override
	protected int getNotificationId()
	{
		return 1;
	}

	@Override
	protected String getConnectionType()
	{
		// Gives "Wifi/USB", plus the IPv4 address when Wi-Fi is enabled and has one.
		android.net.wifi.WifiManager wifiMgr = (android.net.wifi.WifiManager) getSystemService(Context.WIFI_SERVICE);

		String ip = "";
        if( wifiMgr.isWifiEnabled() == true )
        {
        	android.net.wifi.WifiInfo wifi = wifiMgr.getConnectionInfo();
        	if( wifi.getIpAddress() != 0 )
        	{
        		int i = wifi.getIpAddress();
        		// The int holds the first octet in its lowest byte, so 0x0101A8C0 becomes
        		// 192.168.1.1.
        		int b1 = i & 0xff;
        		int b2 = (i >> 8) & 0xff;
        		int b3 = (i >> 16) & 0xff;
        		int b4 = (i >> 24) & 0xff;
        		ip = ", " + b1 + "." + b2 + "." + b3 + "." + b4;
        	}
        }
        
        return "Wifi/USB" + ip;
	}
	
	boolean isRunning()
	{
		// A server that died on an error has hasStopped set, so it counts as not running and the
		// next on action starts a new one.
		return (server != null) && !server.hasStopped
				&& !server.shouldStop;
	}
	
	void startServer()
	{
		// Manual and USB starts always listen on all interfaces.
		startServer( false );
	}

	void startServer( boolean filter )
	{
		Log.i(LOGTAG, "startServer");
		setForeground();
		
		SharedPreferences pref = getSharedPreferences("EasySMS", MODE_PRIVATE);
		// Defaults to true, so the Wi-Fi lock is taken unless it is switched off.
		boolean keepWifi = pref.getBoolean("keep-wifi", true);
		
		// Clear maxUnreadId
		pref.edit().putInt("maxUnreadId", 0).commit();
		
		
		// Releases a lock left from an earlier start before creating a new one, so only one lock
		// is held.
		if( wifiLock != null )
		{
			Log.d(LOGTAG, "Found old wifi lock. Releasing." );
			wifiLock.release();
			Log.d(LOGTAG, "Lock released? " + 	!wifiLock.isHeld() );
			wifiLock = null;
		}
		
		if( keepWifi )
		{
			Log.d(LOGTAG, "Will try to acquire WIFI Lock if wifi online!");
			wifiLock = ((android.net.wifi.WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock("EasySMS");

			Log.d(LOGTAG, "Got " + wifiLock );
			wifiLock.acquire();
			Log.d(LOGTAG, "Lock acquired? " + wifiLock.isHeld() );
		}		

		// The fields are set before thread.start, so the new thread sees them.
		server = new Wifi_USBServer();
		server.serviceInstance = this;
		server.restrictInterface = filter;

		thread = new Thread(server, "Wifi_USBServer");
		thread.start();
		
		Log.i(LOGTAG, "startServer done");
	}

	void stopServer()
	{
		try
		{
			if( wifiLock != null )
			{
				Log.d(LOGTAG, "Releasing wifi lock");
				wifiLock.release();
				Log.d(LOGTAG, "Lock released? " + 	!wifiLock.isHeld() );
				wifiLock = null;
			}
					
			Log.i(LOGTAG, "stopServer");
			// The flag is set before waiting; the server exits at its next accept timeout or after
			// its current client.
			if (server != null) server.shouldStop = true;
			
			if (thread != null)
			{
				thread.interrupt();
				thread = null;
				Log.i(LOGTAG, "Interrupted server.");
			}
	
			if (server != null)
			{
				// Polls in 100 ms steps until the server's finally block runs, which can take up
				// to one accept timeout plus the current client.
				while (!server.hasStopped)
				{
					try
					{
						Log.d(LOGTAG, "Wait for server death" );
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						Log.w(LOGTAG, "Could not wait for server death", e );
					}
				}
	
				server = null;
			}
			Log.i(LOGTAG, "stopServer done");
		}
		catch( Exception ex	)
		{
			Log.e(LOGTAG,"unexepcted exception", ex );
			throw new RuntimeException(ex);
		}
		finally
		{
			// Runs whether or not stopping succeeded, so every stop also ends the service.
			stopSelf();
		}
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		Log.d(LOGTAG, "onStart: " + intent );

		// A sticky restart after the process died brings no intent
		String action = intent == null ? null : intent.getStringExtra(Wifi_USBEventReceiver.ACTION);
		// The flag is read for every action but used only for WIFI_ON.
		boolean restrictInterface = intent != null && intent.getBooleanExtra("restrict-interface", false);
		Log.d(LOGTAG, "action=" + action );

		if( action == null )
			Log.d(LOGTAG, "Unknown action");
		else if( action.equals(Wifi_USBEventReceiver.MANUAL_OFF))
		{
			if( isRunning())
			{
				Log.d(LOGTAG, "manual off");
				stopServer();
			}
			else Log.d(LOGTAG, "already stopped");
			stopSelf();
		}
		else if( action.equals(Wifi_USBEventReceiver.MANUAL_ON))
		{
			// Manual start leaves the wifi and usb flags alone, so a later off event with both
			// flags false stops it.
			if( !isRunning() )
			{
				Log.d(LOGTAG, "manual on");
				startServer();
			}
			else Log.d(LOGTAG, "already running");
		}
		else if( action.equals(Wifi_USBEventReceiver.WIFI_ON))
		{
			wifi = true;
			if( isRunning())
			{
				Log.d(LOGTAG, "already running");
			}
			else
				startServer( restrictInterface );
		}
		else if( action.equals(Wifi_USBEventReceiver.USB_ON))
		{
			usb = true;
			if( isRunning())
			{
				Log.d(LOGTAG, "already running");
			}
			else
				startServer();
		}
		else if( action.equals(Wifi_USBEventReceiver.WIFI_OFF))
		{
			// For example, with usb true a WIFI_OFF keeps the server, and a later USB_OFF with
			// wifi false stops it.
			wifi = false;
			if( isRunning())
			{
				if( !usb )
				{
					Log.d(LOGTAG, "stop server - wifi off, usb also");
					stopServer();
				}
				else
					Log.d(LOGTAG, "stop server canceled - usb still connected");
			}
			else
			{
				Log.d(LOGTAG, "already stopped");
				// Nothing is running, so the service instance is ended at once.
				stopSelf();
			}
		}
		else if( action.equals(Wifi_USBEventReceiver.USB_OFF))
		{
			usb = false;
			if( isRunning())
			{
				if( !wifi )
				{
					Log.d(LOGTAG, "stop server - usb off, wifi also");
					stopServer();
				}
				else
					Log.d(LOGTAG, "stop server canceled - wifi still online");
			}
			else
			{
				Log.d(LOGTAG, "already stopped");
				stopSelf();
			}
		}
		else
			Log.d(LOGTAG, "Unknown action");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Log.d(LOGTAG,"onDestroy");
		// Balances the acquire in onCreate.
		if (wakeLock != null) 
		{
			wakeLock.release();
			Log.d(LOGTAG, "Released wake lock" );
		}
		// A server that ended by itself leaves its wifi lock held
		if (wifiLock != null)
		{
			wifiLock.release();
			wifiLock = null;
		}

		Log.i(LOGTAG, "onDestroy called.");
		// The server is only told to stop and is not waited for; its thread closes its own socket.
		if (server != null)
		{
			server.shouldStop = true;
			server = null;
		}
		
		if (thread != null)
		{
			thread.interrupt();
			thread = null;
			Log.i(LOGTAG, "Interrupted server.");
		}
	}
}
