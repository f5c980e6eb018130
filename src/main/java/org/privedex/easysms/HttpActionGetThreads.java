/*
 * Builds the conversations page in two passes. SMS rows, then MMS rows, each newest first, are
 * folded into one Conversation per thread id. Each Conversation counts all messages and the unread
 * ones and keeps the newest message's id, text and date. The list is then sorted by Conversation's
 * natural order and written as an HTML table, with each row naming the contact and linking to its
 * thread.
 */
package org.privedex.easysms;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The list of conversations, newest first; each row opens its thread in the showthread frame.
 */
public class HttpActionGetThreads {

	public static void process(Service service, Map<String, String> params, BufferedWriter out) throws Exception {
		SharedPreferences pref = service.getSharedPreferences(MainActivity.EASY_SMS_SP, Context.MODE_PRIVATE);
		boolean showPictures = pref.getBoolean(MainActivity.SHOW_PICTURES, true);
		// The stored offset is in hours. For example, 2 adds 7200000 ms to every shown date.
		long offset = pref.getInt(MainActivity.TIMEZONE_OFFSET, 0) * 3600000L;

		Map<Integer, Conversation> threads = new LinkedHashMap<Integer, Conversation>();
		Cursor sms = service.getContentResolver().query(MessageHelper.SMS_URI,
				new String[] { "_id", "thread_id", "address", "body", "date", "read", "type", "status" }, null, null, "date DESC");
		while (sms.moveToNext()) {
			Conversation c = add(threads, sms.getInt(1), sms.getLong(4), sms.getInt(5) != 0);
			// Rows arrive newest first, so count 1 marks the thread's first and newest SMS. Later
			// rows only raise the counters.
			if (c.count == 1) {
				c.lastMessageId = sms.getInt(0);
				c.address = sms.getString(2);
				c.body = sms.getString(3);
				c.type = sms.getInt(6);
				c.status = sms.getInt(7);
			}
		}
		sms.close();
		Cursor mms = service.getContentResolver().query(Uri.parse("content://mms"),
				new String[] { "_id", "thread_id", "date", "read", "sub" }, null, null, "date DESC");
		while (mms.moveToNext()) {
			// MMS dates are multiplied by 1000 so they compare with SMS dates in milliseconds.
			long date = mms.getLong(2) * 1000L;
			Conversation c = add(threads, mms.getInt(1), date, mms.getInt(3) != 0);
			// An MMS replaces the kept preview only if it is at least as new. The first MMS of a
			// thread with no SMS always passes, because add has just set date to its own date.
			if (c.date <= date) {
				c.date = date;
				c.lastMessageId = mms.getInt(0);
				String subject = mms.getString(4);
				c.body = TextUtils.isEmpty(subject) ? HttpActionShowThread.getMmsText(service, mms.getInt(0)) : subject;
			}
		}
		mms.close();
		List<Conversation> conversations = new ArrayList<Conversation>(threads.values());
		Collections.sort(conversations);

		out.write("<html><head><link rel=\"stylesheet\" href=\"/style.css\" type=\"text/css\" media=\"screen\" />"
				+ "<META HTTP-EQUIV=\"content-type\" CONTENT=\"text/html; charset=utf-8\"></head><body bgcolor=\"#DDDDDD\">");
		out.write("<table width=\"100%\">");
		out.write("<tr><td colspan=3><b>" + service.getResources().getString(R.string.index_conversations) + "</b></td></tr>");
		for (Conversation c : conversations) {
			String[] info = Util.getNameAndAddressAndPersonByThread(service, Integer.toString(c.threadId));
			// Uses the contact name first, then the SMS address, then the thread's address. A
			// thread with only MMS has no address set, so it falls to info[1].
			c.name = info[0] != null ? info[0] : (c.address != null ? c.address : info[1]);
			// info[2] must hold a number, or parseInt throws and the rest of the page is not
			// written.
			c.contactId = Integer.parseInt(info[2]);
			String name = TextUtils.htmlEncode(c.name);
			String open = "onClick=\"top.window.showthread.location.href='/showthread?thread=" + c.threadId + "'\"";
			out.write("<tr id=\"" + name + "\" bgcolor=\"" + (c.unreadCount > 0 ? "#FFFFFF" : "#EEEEEE") + "\" " + open + ">");
			if (showPictures) {
				out.write("<td width=48><img width=48 height=48 src=\"/getpicture?id=" + c.contactId + "\"/></td>");
			}
			out.write("<td valign=top><a href=\"/showthread?thread=" + c.threadId + "\" target=\"showthread\">"
					+ (c.unreadCount > 0 ? "<b>" + name + "</b>" : name) + "</a> (" + c.count
					+ (c.unreadCount > 0 ? ", <b>" + c.unreadCount + "</b>" : "") + ")<br/>"
					+ Util.format(service, c.date + offset) + "<br/>" + TextUtils.htmlEncode(c.body == null ? "" : c.body) + "</td>");
			out.write("</tr>");
		}
		out.write("</table></body></html>");
	}

	/**
	 * Finds or creates the thread's entry, seeding its date with the first row seen. It counts the
	 * row, and counts it again as unread if read is false.
	 */
	private static Conversation add(Map<Integer, Conversation> threads, int threadId, long date, boolean read) {
		Conversation c = threads.get(threadId);
		if (c == null) {
			c = new Conversation();
			c.threadId = threadId;
			c.date = date;
			threads.put(threadId, c);
		}
		c.count++;
		if (!read) {
			c.unreadCount++;
		}
		return c;
	}
}
