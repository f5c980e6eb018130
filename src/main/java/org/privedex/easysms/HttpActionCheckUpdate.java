/*
 * Finds the newest unread inbox SMS above the id stored in preferences and stores that id. It then
 * writes a page whose script reloads the threads frame and, if enabled, raises an alert.
 */
package org.privedex.easysms;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedWriter;
import java.util.Map;

/**
 * Polled by the index page: reloads the conversations when an unread SMS newer than the last one
 * reported has arrived.
 */
public class HttpActionCheckUpdate {
	private static final String LOGTAG = "EasySMS." + HttpActionCheckUpdate.class.getSimpleName();

	public static void process(Context context, Map<String, String> requestParams, BufferedWriter writer) throws Exception {
		SharedPreferences pref = context.getSharedPreferences(MainActivity.EASY_SMS_SP, Context.MODE_PRIVATE);
		int maxUnreadId = pref.getInt(MainActivity.MAX_UNREAD_ID, 0);
		int newest = 0;
		// Only unread rows above the last reported id count, sorted newest first, so moveToFirst
		// yields the highest new id. An empty result leaves newest at 0, and the page is written
		// without a script.
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] { "_id" },
				"read=0 AND _id>?", new String[] { Integer.toString(maxUnreadId) }, "_id DESC");
		if (cursor.moveToFirst()) {
			newest = cursor.getInt(0);
		}
		cursor.close();
		writer.write("<html><body>");
		if (newest != 0) {
			Log.d(LOGTAG, "New unread message " + newest);
			// The id is stored before answering, so the next poll no longer reports this message,
			// only later ones.
			pref.edit().putInt(MainActivity.MAX_UNREAD_ID, newest).commit();
			writer.write("<script language=\"javascript\" type=\"text/javascript\">");
			writer.write("top.window.threads.location.href='/getthreads?';");
			if (pref.getBoolean(MainActivity.SHOW_ALERT_DIALOG, true)) {
				writer.write("alert('" + context.getResources().getString(R.string.index_newmessages) + "');");
			}
			writer.write("</script>");
		}
		writer.write("</body></html>");
	}
}
