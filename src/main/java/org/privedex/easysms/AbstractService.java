/*
 * Gives the two connection services a shared lifecycle. onCreate registers a phone state listener
 * and a battery receiver, and onDestroy unregisters both and drops the foreground notification.
 * Subclasses call setForeground to post a notification built from their own id and connection
 * type. The listeners are kept in fields so that onDestroy unregisters the same instances that
 * onCreate registered.
 */
package org.privedex.easysms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Base of the Wifi/USB and Bluetooth services: the foreground notification, and the phone status
 * listeners whose state the web interface shows as icons, registered while the service lives.
 */
public abstract class AbstractService extends Service {
	private static final String LOGTAG = "EasySMS." + AbstractService.class.getSimpleName();

	private static final String CHANNEL_ID = "easysms";

	private StateListener stateListener;

	private BatteryListener batteryListener;

	/**
	 * Passed to startForeground as the notification id.
	 */
	protected abstract int getNotificationId();

	/**
	 * Shown as the notification's content text.
	 */
	protected abstract String getConnectionType();

	/**
	 * Returning null means clients cannot bind, so the service can only be started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate() {
		super.onCreate();
		// onSignalStrengthsChanged exists since SDK 7; older platforms only report the asu.
		boolean froyo = AbstractBluetoothWrapper.BUILD_VERSION >= Build.VERSION_CODES.ECLAIR_MR1;
		// The listen mask below uses the same froyo test, so the signal flag always matches the
		// listener class chosen here.
		stateListener = froyo ? new FroyoStateListener() : new StateListener();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(stateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
				| (froyo ? PhoneStateListener.LISTEN_SIGNAL_STRENGTHS : PhoneStateListener.LISTEN_SIGNAL_STRENGTH));
		batteryListener = new BatteryListener();
		registerReceiver(batteryListener, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		Log.d(LOGTAG, "status listeners registered");
	}

	@Override
	public void onDestroy() {
		// Undoes onCreate. LISTEN_NONE with the same listener instance stops its callbacks. The
		// battery receiver must be the instance registered there, since unregistering an unknown
		// receiver throws.
		super.onDestroy();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(stateListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(batteryListener);
		// Passing true also removes the notification posted by setForeground.
		stopForeground(true);
		Log.d(LOGTAG, "status listeners unregistered");
	}

	/** Shows the "service running" notification with the connection type and keeps the service in the foreground. */
	@SuppressWarnings("deprecation")
	protected void setForeground() {
		Notification.Builder builder;
		// From Android O (SDK 26) a notification needs a channel. Creating a channel id that
		// already exists does not add a second one, so repeated calls reuse it.
		if (AbstractBluetoothWrapper.BUILD_VERSION >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		Intent open = new Intent(this, MainActivity.class);
		builder.setSmallIcon(R.drawable.notification)
				.setContentTitle(getString(R.string.service_running))
				.setContentText(getConnectionType())
				.setContentIntent(PendingIntent.getActivity(this, 0, open, MessageHelper.PENDING_INTENT_FLAGS));
		startForeground(getNotificationId(), builder.build());
	}
}
