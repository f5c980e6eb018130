/*
 * Turns system Wi-Fi and USB broadcasts, and manual on/off broadcasts, into one start request for
 * Wifi_USBService that carries an action string and, where it applies, a restrict-interface flag.
 * Manual requests are passed straight through. Automatic events first need the "auto-wifi"
 * preference, and a Wi-Fi connect can also be held to the SSIDs in "wifi-ssids". Any branch that
 * decides to ignore the event returns early, so the service is only called once an action extra
 * has been set.
 */
package org.privedex.easysms;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import java.util.StringTokenizer;

public class Wifi_USBEventReceiver extends BroadcastReceiver
{
	private static final String LOGTAG = "EasySMS." + Wifi_USBEventReceiver.class.getSimpleName();

	/**
	 * Broadcast action used by the manual listener and the start/stop activities; its "action"
	 * extra is copied unchanged into the service intent.
	 */
	static final String ACTION_WIFI_MANUAL = "org.privedex.easysms.ACTION_WIFI_MANUAL";

	/**
	 * Extra key used both on the incoming manual broadcast and on the outgoing service intent,
	 * where Wifi_USBService.onStart reads it.
	 */
	static final String ACTION = "action";

	/**
	 * Action values this receiver sets; Wifi_USBService.onStart compares the extra against these
	 * same constants.
	 */
	static final String WIFI_ON = "wifi-on";
	static final String WIFI_OFF = "wifi-off";
	static final String USB_ON = "usb-on";
	static final String USB_OFF = "usb-off";

	/**
	 * Values sent by the manual listener and activities, forwarded as they are.
	 */
	static final String MANUAL_ON = "manual-on";
	static final String MANUAL_OFF = "manual-off";

	/**
	 * Boolean extra, set only when an allowed SSID matched; the service reads the same literal and
	 * passes it to startServer.
	 */
	static final String RESTRICT_INTERFACE = "restrict-interface";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Built before the branch; every path that does not return adds an action extra before
		// startService at the end.
		Intent i = new Intent(context, Wifi_USBService.class);

		Log.d(LOGTAG, "Received: " + intent.getAction());
		
		// Manual requests skip the auto-wifi preference and the SSID checks entirely.
		if (intent.getAction().equals(ACTION_WIFI_MANUAL))
		{
			Log.d(LOGTAG, "Service: manual override, action "
					+ intent.getStringExtra(ACTION));

			i.putExtra(ACTION, intent.getStringExtra(ACTION));
		}
		else
		{
			SharedPreferences pref = context.getSharedPreferences("EasySMS", Context.MODE_PRIVATE);
			// A missing preference counts as true, so automatic handling is on until it is
			// switched off.
			if( !pref.getBoolean("auto-wifi", true))
			{
				Log.d(LOGTAG, "Autostart/stop not configured");
				return;
			}
			
			if (intent.getAction().equals("android.net.wifi.STATE_CHANGE"))
			{
				android.net.NetworkInfo info = (android.net.NetworkInfo) intent
						.getExtras().get("networkInfo");
				android.net.NetworkInfo.State state = info.getState();

				// Only CONNECTED starts the server; intermediate states such as connecting fall to
				// the last else and return without calling the service.
				if (android.net.NetworkInfo.State.CONNECTED.equals(state))
				{
					Log.d(LOGTAG, "Start service: WiFi connected");

					android.net.wifi.WifiManager wifiMgr = (android.net.wifi.WifiManager) context
							.getSystemService(Context.WIFI_SERVICE);
					android.net.wifi.WifiInfo wifi = wifiMgr.getConnectionInfo();
					
					String ssid = wifi != null ? wifi.getSSID() : "?";
					// Since SDK 17 getSSID() puts a UTF-8 name in quotes
					if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
						ssid = ssid.substring(1, ssid.length() - 1);
					Log.d(LOGTAG, "Connected to SSID " + ssid );
					
					// With a null SSID the restriction is not checked at all and WIFI_ON is still
					// sent.
					if( ssid != null )
					{
						if( pref.getBoolean("restrict-wifi", false))
						{
							Log.d(LOGTAG, "Wifi restriction on" );
					
							String ssids = pref.getString("wifi-ssids", null);
							// An empty or blank list counts as no restriction, so the start goes
							// ahead unfiltered.
							if( ssids != null && !"".equals(ssids.trim()))
							{
								Log.d(LOGTAG, "Wifi restricted to: " + ssids);
								boolean isOk = false;
								
								// Splits on commas or semicolons, so "Home; Office" yields Home
								// and Office after trim; the match is exact and case-sensitive.
								StringTokenizer st = new StringTokenizer(ssids, ",;");
								while( st.hasMoreTokens() )
								{
									String allowedSsid = st.nextToken().trim();
									Log.d(LOGTAG, "Wifi check: " + allowedSsid );
									if( ssid.equals(allowedSsid))
									{
										Log.d(LOGTAG, "Wifi check ok");
										isOk = true;
										
										// Filter on wlan interface only
										i.putExtra(RESTRICT_INTERFACE, true);
										
										// The first match is enough; the remaining entries are not
										// checked.
										break;
									}
									else
										Log.d(LOGTAG, "Wifi check fail");
								}
								
								if( !isOk )
								{
									// No allowed SSID matched, so the user is told and the service
									// is never called.
									Toast.makeText(context, "EasySMS autostart forbidden, no allowed Wifi found",Toast.LENGTH_LONG).show();
									return;
								}
							}
							else
								Log.d(LOGTAG, "Wifi restriction on but no ssids configured. Skip" );
						}
						else
							Log.d(LOGTAG, "Wifi restriction off" );
					}
					else
						Log.d(LOGTAG, "SSID hidden. May not filter" );

					i.putExtra(ACTION, WIFI_ON);
				}
				else if (android.net.NetworkInfo.State.DISCONNECTING.equals(state) || 
						 android.net.NetworkInfo.State.DISCONNECTED.equals(state))
				{
					// The service decides whether a still-connected USB keeps the server alive.
					Log.d(LOGTAG, "Stop service: WiFi disconnecting");
					i.putExtra(ACTION, WIFI_OFF);
				}
				else
				{
					return;
				}
			}
			else if (intent.getAction().equals("android.net.wifi.supplicant.CONNECTION_CHANGE"))
			{
				// Only a loss of the supplicant connection matters; a missing extra counts as a
				// loss.
				if (intent.getBooleanExtra("connected", false))
				{
					return;
				}
				Log.d(LOGTAG, "Stop service: WiFi disabling!");
				i.putExtra(ACTION, WIFI_OFF);
			}
			else if (intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED"))
			{
				// The -1 default makes a missing extra fall through the check below and be
				// ignored; only DISABLING sends WIFI_OFF.
				int	wifiState	= intent.getIntExtra("wifi_state", -1);
				
				if( wifiState != WifiManager.WIFI_STATE_DISABLING ) return;

				Log.d(LOGTAG, "Stop service: WiFi disabling!");
				i.putExtra(ACTION,WIFI_OFF);
			}
			else if (intent.getAction().equals("android.intent.action.UMS_CONNECTED"))
			{
				ContentResolver cr = context.getContentResolver();
				
				// The ADB setting is read with a default of 0, so an unreadable value counts as
				// debugging off.
				boolean debuggingEnabled = android.provider.Settings.Secure.getInt(
						cr, 
						android.provider.Settings.Secure.ADB_ENABLED, 
						0) != 0;

				if( !debuggingEnabled) 
				{
					Log.d(LOGTAG, "Do not start service: USB connected but debugging disabled");
					return;
				}
				Log.d(LOGTAG, "Start service: USB connected, debugging is enabled");
				i.putExtra(ACTION, USB_ON);
			}
			else if (intent.getAction().equals("android.intent.action.UMS_DISCONNECTED"))
			{
				ContentResolver cr = context.getContentResolver();
				
				boolean debuggingEnabled = android.provider.Settings.Secure.getInt(
						cr, 
						android.provider.Settings.Secure.ADB_ENABLED, 
						0) != 0;

				if( debuggingEnabled) 
				{
					Log.d(LOGTAG, "Stop service: USB disconnected, debugging is enabled");
				}
				else
					Log.d(LOGTAG, "Do not stop service: USB disconnected also if debugging disabled");

				// USB off is signalled regardless of the debugging setting
				i.putExtra(ACTION, USB_OFF);
			}
			else
			{
				Log.e(LOGTAG, "Unknown intent: " + intent.getAction());
				return;
			}				
		}
		// Reached only after an action extra was set; every ignore path has already returned.
		context.startService(i);
		Log.d(LOGTAG, "Service called");
	}
}
