/*
 * Button click handler that sends BluetoothService a start intent carrying its fixed action
 * string, then shows a toast.
 */
package org.privedex.easysms;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public class BluetoothManualListener implements View.OnClickListener
{
	private static final String LOGTAG = "EasySMS." + BluetoothManualListener.class.getSimpleName();

	protected String action = null;

	protected BluetoothManualListener(String action)
	{
		this.action = action;
	}

	public void onClick(View v)
	{
		Log.d(LOGTAG, "Button clicked, action " + action);

		Intent i = new Intent(v.getContext(), BluetoothService.class);
		i.putExtra("action", action);
		v.getContext().startService(i);

		Log.d(LOGTAG, "Service notified." );

		// Any action other than "manual-on" is reported as stopped. The action must not be null,
		// or equals throws.
		String text = "Bluetooth Service " + (action.equals("manual-on") ?
				v.getResources().getString(R.string.str_started) :
					v.getResources().getString(R.string.str_stopped));

		Toast.makeText(v.getContext(), text, Toast.LENGTH_SHORT).show();
	}
}
