/*
 * Writes outgoing text into the SMS provider and sends it one of three ways. A gateway sends it
 * and the row is stored as sent. By default the row is queued and the phone's messaging app is
 * asked to send it. With direct send, SmsManager sends it with sent and delivery PendingIntents
 * aimed at MessageDeliveryReceiver. Each path returns the thread id of the stored row. MONITOR
 * holds the expected part count of multi-part direct sends, keyed by the row id that the intents
 * carry.
 */
package org.privedex.easysms;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends and stores messages in the phone's SMS provider.
 */
public class MessageHelper {
	private static final String LOGTAG = "EasySMS." + MessageHelper.class.getSimpleName();

	@SuppressWarnings("deprecation")
	static final Uri CONTACT_PHONE_URI = Contacts.Phones.CONTENT_URI;

	static final Uri SMS_URI = Uri.parse("content://sms");

	/** Multi-part messages being sent: row id to {parts sent, parts expected}. */
	static final Map<String, int[]> MONITOR = new HashMap<String, int[]>();

	/** PendingIntent.FLAG_IMMUTABLE where the platform has it (SDK 23), as SDK 31 requires. */
	static final int PENDING_INTENT_FLAGS = AbstractBluetoothWrapper.BUILD_VERSION >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

	/**
	 * Values of the provider's type column. Received messages, type 1, are compared as a literal
	 * in HttpActionShowThread.
	 */
	static final int TYPE_SENT = 2;
	static final int TYPE_DRAFT = 3;
	static final int TYPE_OUTBOX = 4;
	static final int TYPE_FAILED = 5;
	static final int TYPE_QUEUED = 6;

	/** Asks the phone's messaging app to send the queued messages. */
	private static final String ACTION_SEND_QUEUED = "com.android.mms.transaction.SEND_MESSAGE";

	/**
	 * Sends text to each number through the carrier or the gateway named by via ("carrier",
	 * "cherrysms", "chompsms") and removes the draft draftId (0: none). Returns one thread id per
	 * number, 0 where that number failed; a gateway error is thrown with the gateway's message.
	 */
	static int[] sendSMS(Service service, String[] numbers, String text, int draftId, String via) {
		SharedPreferences pref = service.getSharedPreferences(MainActivity.EASY_SMS_SP, Context.MODE_PRIVATE);
		// The draft is deleted before any send, so it is gone even if every number then fails.
		deleteDraft(service, draftId);
		int[] threadIds = new int[numbers.length];
		for (int i = 0; i < numbers.length; i++) {
			String number = numbers[i];
			if ("cherrysms".equals(via)) {
				int credits = CherrySMS.sendSMS(number, pref.getString(MainActivity.CHERRYSMS_LOGIN, ""),
						pref.getString(MainActivity.CHERRYSMS_PWD, ""), text);
				// The gateway's returned credit is kept in preferences. The row is stored only
				// after the gateway call returns.
				pref.edit().putInt(MainActivity.CHERRYSMS_CREDITS, credits).commit();
				// Gateway messages are stored directly as TYPE_SENT, since the carrier path is not
				// used.
				threadIds[i] = getThreadId(service, store(service, number, text, TYPE_SENT));
			} else if ("chompsms".equals(via)) {
				int credits = ChompSMS.sendSMS(number, pref.getString(MainActivity.CHOMPSMS_TOKEN, ""), text);
				pref.edit().putInt(MainActivity.CHOMPSMS_CREDITS, credits).commit();
				threadIds[i] = getThreadId(service, store(service, number, text, TYPE_SENT));
			} else {
				// A carrier failure does not stop the loop; it leaves 0 for that number.
				threadIds[i] = sendByCarrier(service, pref, number, text);
			}
		}
		return threadIds;
	}

	/** Stores text as a draft for each number; returns one thread id per number. */
	static int[] saveDraft(Service service, String[] numbers, String text) {
		int[] threadIds = new int[numbers.length];
		for (int i = 0; i < numbers.length; i++) {
			threadIds[i] = getThreadId(service, store(service, numbers[i], text, TYPE_DRAFT));
		}
		return threadIds;
	}

	/** Removes the draft row draftId; 0 means none. */
	static void deleteDraft(Context context, int draftId) {
		if (draftId != 0) {
			context.getContentResolver().delete(Uri.withAppendedPath(SMS_URI, Integer.toString(draftId)), null, null);
		}
	}

	private static int sendByCarrier(Service service, SharedPreferences pref, String number, String text) {
		Uri row = null;
		try {
			// On the default path the row is queued and the messaging app is asked to send it, so
			// this method never learns whether it went out.
			if (!pref.getBoolean(MainActivity.DIRECT_SEND, false)) {
				row = store(service, number, text, TYPE_QUEUED);
				service.sendBroadcast(new Intent(ACTION_SEND_QUEUED));
				return getThreadId(service, row);
			}
			row = store(service, number, text, TYPE_OUTBOX);
			// The new row's id, the last segment of its URI, tags every PendingIntent so the
			// receiver can find the row.
			String id = row.getLastPathSegment();
			SmsManager smsManager = SmsManager.getDefault();
			// divideMessage splits text longer than one SMS; a short text gives a single part.
			ArrayList<String> parts = smsManager.divideMessage(text);
			boolean report = pref.getBoolean(MainActivity.REQ_REPORT, true);
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
			if (parts.size() > 1) {
				// Only multi-part sends are tracked. For example, 3 parts store {0, 3}.
				MONITOR.put(id, new int[] { 0, parts.size() });
			}
			for (int part = 0; part < parts.size(); part++) {
				boolean last = part == parts.size() - 1;
				// Earlier parts carry id+++index and the last part carries the bare id, so every
				// intent URI differs and getBroadcast does not merge them. Example: row 42 in 3
				// parts gives 42+++0, 42+++1, 42.
				sentIntents.add(deliveryIntent(service, MessageDeliveryReceiver.ACTION_SENT, last ? id : id + "+++" + part));
				// Only the last part asks for a delivery report, and only when reports are
				// enabled; null requests none.
				deliveryIntents.add(report && last ? deliveryIntent(service, MessageDeliveryReceiver.ACTION_DELIVERED, id) : null);
			}
			smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, deliveryIntents);
			return getThreadId(service, row);
		} catch (Exception e) {
			// Any failure returns 0. If the row was already stored, it is marked failed so the
			// thread shows the error.
			Log.e(LOGTAG, "Could not send to " + number, e);
			if (row != null) {
				ContentValues failed = new ContentValues();
				failed.put("type", TYPE_FAILED);
				service.getContentResolver().update(row, failed, null, null);
			}
			return 0;
		}
	}

	private static PendingIntent deliveryIntent(Context context, String action, String id) {
		// The id lives in the data URI, which intent matching compares, so intents for different
		// rows stay distinct.
		Intent intent = new Intent(action, Uri.parse("easysms://" + id), context, MessageDeliveryReceiver.class);
		return PendingIntent.getBroadcast(context, 0, intent, PENDING_INTENT_FLAGS);
	}

	/**
	 * Every stored message is marked read and dated now. The provider assigns its thread from the
	 * address.
	 */
	private static Uri store(Context context, String number, String text, int type) {
		ContentValues values = new ContentValues();
		values.put("address", number);
		values.put("body", text);
		values.put("date", System.currentTimeMillis());
		values.put("read", 1);
		values.put("type", type);
		return context.getContentResolver().insert(SMS_URI, values);
	}

	private static int getThreadId(Context context, Uri row) {
		Cursor cursor = context.getContentResolver().query(row, new String[] { "thread_id" }, null, null, null);
		try {
			// An empty result gives 0, the same value that callers treat as failure.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}
}
