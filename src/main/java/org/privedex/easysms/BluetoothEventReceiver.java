/*
 * Reads the adapter state extra from each broadcast, checks the preference, then sends a plain
 * start or stop intent to BluetoothService.
 */
package org.privedex.easysms;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts BluetoothService without an action (its automatic start) when the Bluetooth adapter turns
 * on, and stops it when the adapter turns off, while the auto-bt setting is on.
 */
public class BluetoothEventReceiver extends BroadcastReceiver
{
	private static final String LOGTAG = "EasySMS." + BluetoothEventReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// ERROR is the fallback when the extra is absent. It matches neither branch below, so such
		// a broadcast does nothing.
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		Log.d(LOGTAG, "Received: " + intent.getAction() + ", state " + state);
		// The setting defaults to true, so automatic start and stop apply until the user turns
		// them off.
		if (!context.getSharedPreferences(MainActivity.EASY_SMS_SP, Context.MODE_PRIVATE).getBoolean(MainActivity.AUTO_BT, true))
		{
			Log.d(LOGTAG, "Autostart/stop not configured");
			return;
		}
		Intent i = new Intent(context, BluetoothService.class);
		if (state == BluetoothAdapter.STATE_ON)
		{
			context.startService(i);
		}
		else if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF)
		{
			context.stopService(i);
		}
	}
}
