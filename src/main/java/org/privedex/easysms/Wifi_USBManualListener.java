/*
 * Click handler for a button that sends the stored action string to Wifi_USBEventReceiver as a
 * manual broadcast and then shows a started or stopped toast.
 */
package org.privedex.easysms;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public class Wifi_USBManualListener implements View.OnClickListener
{
	private static final String LOGTAG = "EasySMS." + Wifi_USBManualListener.class.getSimpleName();

	/**
	 * Set once by the constructor and sent unchanged on every click.
	 */
	protected String action = null;

	protected Wifi_USBManualListener(String action)
	{
		this.action = action;
	}

	public void onClick(View v)
	{
		Log.d(LOGTAG, "Button clicked, action " + action);

		Intent i = new Intent(v.getContext(), Wifi_USBEventReceiver.class);
		i.setAction(Wifi_USBEventReceiver.ACTION_WIFI_MANUAL);
		i.putExtra(Wifi_USBEventReceiver.ACTION,	action );
		v.getContext().sendBroadcast( i );

		Log.d(LOGTAG, "Service notified." );

		// Any action other than "manual-on" shows the stopped text; the toast reflects the
		// request, not the outcome.
		String text = "Wifi/USB Service " + (action.equals("manual-on") ? 
				v.getResources().getString(R.string.str_started) : 
					v.getResources().getString(R.string.str_stopped));

		Toast.makeText(v.getContext(), text, Toast.LENGTH_SHORT).show();
	}
}
