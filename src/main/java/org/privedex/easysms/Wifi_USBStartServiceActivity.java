/*
 * Activity with no UI that sends a MANUAL_ON broadcast to Wifi_USBEventReceiver, shows a started
 * toast and finishes at once. The toast appears before the service has acted, so it does not
 * confirm that the server is running.
 */
package org.privedex.easysms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class Wifi_USBStartServiceActivity extends Activity
{
	private static final String LOGTAG = "EasySMS." + Wifi_USBStartServiceActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent i = new Intent(this, Wifi_USBEventReceiver.class);
		i.setAction(Wifi_USBEventReceiver.ACTION_WIFI_MANUAL);
		i.putExtra(Wifi_USBEventReceiver.ACTION,Wifi_USBEventReceiver.MANUAL_ON);
		sendBroadcast( i );

		Log.d(LOGTAG, "Service notified." );

		String text = "Wifi/USB Service " + 	getResources().getString(R.string.str_started);

		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();		

		finish();
	}
}
