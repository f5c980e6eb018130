/*
 * Serves one conversation. process first runs any requested action, so its result appears above
 * the list. It then reads the thread's SMS and MMS through readMessages, writes each message with
 * formatText or writeMms, optionally marks the thread read, and writes the reply form. The form's
 * buttons submit back to this page with an action value. The parts of each MMS are read once per
 * MMS id, copied to files and kept in THREAD_CACHE, which later requests share under its lock.
 * doAction routes the action to MessageHelper or to mail and turns the outcome or a failure into
 * one status line.
 */
package org.privedex.easysms;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One conversation (SMS and MMS) with the reply form below it, and the form's actions: send,
 * save a draft, send through a gateway, mail.
 */
public class HttpActionShowThread {
	private static final String LOGTAG = "EasySMS." + HttpActionShowThread.class.getSimpleName();

	/** MMS already read, by MMS id: their parts are written once to /sdcard/.easysms. */
	static final Map<String, MMSMessage> THREAD_CACHE = new HashMap<String, MMSMessage>();

	private static final Uri MMS_URI = Uri.parse("content://mms");

	private static final Uri MMS_PART_URI = Uri.parse("content://mms/part");

	private static final Pattern LINK = Pattern.compile("(https?://|www\\.)[^\\s<>\"]+", Pattern.CASE_INSENSITIVE);

	/**
	 * Length of the longest candidate key that smileys tries at each position.
	 */
	private static final int MAX_SMILEY_LENGTH = 4;

	public static void process(Service service, Map<String, String> params, BufferedWriter out) throws Exception {
		Resources res = service.getResources();
		SharedPreferences pref = service.getSharedPreferences(MainActivity.EASY_SMS_SP, Context.MODE_PRIVATE);
		out.write("<html><head><link rel=\"stylesheet\" href=\"/style.css\" type=\"text/css\" media=\"screen\" />"
				+ "<META HTTP-EQUIV=\"content-type\" CONTENT=\"text/html; charset=utf-8\"></head><body bgcolor=\"#DDDDDD\">");
		String thread = params.get("thread");
		// Without a thread the page is empty but still closed properly.
		if (thread == null) {
			out.write("</body></html>");
			return;
		}
		String[] info = Util.getNameAndAddressAndPersonByThread(service, thread);
		String name = info[0] != null ? info[0] : info[1];
		String action = params.get("action");
		String text = params.get("text");
		// The action runs before the messages are read, so a message just sent or saved already
		// appears in the list below.
		if (action != null && text != null) {
			out.write("<p><b>" + TextUtils.htmlEncode(doAction(service, pref, thread, info, action, text, params.get("draftid"))) + "</b></p>");
		}
		if (pref.getBoolean(MainActivity.SHOW_PICTURES, true)) {
			out.write("<img width=48 height=48 src=\"/getpicture?id=" + info[2] + "\"/>");
		}
		out.write("<b>" + TextUtils.htmlEncode(name) + "</b> " + TextUtils.htmlEncode(info[1]) + "<br/>");

		List<Message> messages = readMessages(service, thread);
		// Old style reverses readMessages' newest-first order, and only when MainActivity.isDonate
		// is true.
		if (pref.getBoolean(MainActivity.THREAD_OLDSTYLE, false) && MainActivity.isDonate(service)) {
			Collections.reverse(messages);
		}
		boolean smileys = pref.getBoolean(MainActivity.SHOW_SMILEYS, true);
		boolean links = pref.getBoolean(MainActivity.SHOW_LINKS, true);
		long offset = pref.getInt(MainActivity.TIMEZONE_OFFSET, 0) * 3600000L;
		boolean hasDraft = false;
		out.write("<table width=\"100%\">");
		for (Message m : messages) {
			// Type 1 is the inbox type. Every other type, including drafts and failed messages, is
			// shown as the user's own message.
			boolean own = m.type != 1;
			out.write("<tr bgcolor=\"" + (own ? "#EEEEEE" : "#FFFFFF") + "\"><td valign=top width=\"20%\"><b>"
					+ TextUtils.htmlEncode(own ? res.getString(R.string.thread_me) : name) + "</b><br/>"
					+ Util.format(service, m.date + offset) + (own ? "<br/><i>" + stateText(res, m) + "</i>" : "") + "</td><td>");
			if (m instanceof MMSMessage) {
				writeMms(out, (MMSMessage) m, smileys, links);
			} else {
				out.write(formatText(m.body, smileys, links));
			}
			if (m.type == MessageHelper.TYPE_DRAFT) {
				hasDraft = true;
				// Escapes the draft body for a single-quoted JavaScript string, then HTML-encodes
				// it because it sits inside an onClick attribute. Line breaks become <br> so the
				// call stays on one line.
				String js = m.body.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "<br>");
				out.write(" <a href=\"#\" onClick=\"editDraft(" + m.id + ", '" + TextUtils.htmlEncode(js) + "'); return false;\">"
						+ res.getString(R.string.thread_action_modify) + "</a>");
			}
			out.write("</td></tr>");
		}
		out.write("</table>");
		// With the default setting, opening a thread marks all its unread SMS and MMS read.
		if (pref.getBoolean(MainActivity.AUTO_MARK_READ, true)) {
			markRead(service, thread);
		}
		// hasDraft tells the script and the form that a draft exists. The form then disables its
		// save-draft button.
		Util.writeScript(service, out, hasDraft);
		writeForm(service, pref, out, thread, hasDraft);
		out.write("</body></html>");
	}

	private static String doAction(Service service, SharedPreferences pref, String thread, String[] info, String action, String text, String draftId) {
		Resources res = service.getResources();
		// 0 means there is no draft to replace.
		int draft = draftId == null ? 0 : Integer.parseInt(draftId);
		// Replies always go to the single address of the thread.
		String[] numbers = new String[] { info[1] };
		try {
			if ("savedraft".equals(action)) {
				// The draft being edited is removed first, so saving does not leave two drafts.
				MessageHelper.deleteDraft(service, draft);
				MessageHelper.saveDraft(service, numbers, text);
				return res.getString(R.string.thread_state_draft);
			}
			if ("mail".equals(action)) {
				return mail(service, pref, thread, info, text);
			}
			// Any action other than the two gateways, including "send", goes through the carrier.
			String via = "cherrysms".equals(action) || "chompsms".equals(action) ? action : "carrier";
			int[] threadIds = MessageHelper.sendSMS(service, numbers, text, draft, via);
			// Only one number is sent to, so its thread id decides the status; 0 means the carrier
			// send failed.
			return res.getString(threadIds[0] != 0 ? R.string.thread_state_sent : R.string.thread_state_error);
		} catch (RuntimeException e) {
			Log.e(LOGTAG, "Action " + action + " failed", e);
			// A CherrySMS failure is looked up as a string resource named error_cherry_ plus the
			// exception message. With no such resource, getIdentifier returns 0 and the raw
			// message is shown instead.
			int error = "cherrysms".equals(action)
					? res.getIdentifier("error_cherry_" + e.getMessage(), "string", service.getPackageName()) : 0;
			return error != 0 ? res.getString(error) : res.getString(R.string.thread_state_error) + ": " + e.getMessage();
		}
	}

	private static String mail(Service service, SharedPreferences pref, String thread, String[] info, String text) {
		Resources res = service.getResources();
		// Nothing is mailed until the EMAIL_OK preference is true.
		if (!pref.getBoolean(EMailConfigActivity.EMAIL_OK, false)) {
			return res.getString(R.string.email_not_configured);
		}
		// Only the contact's first e-mail address receives the mail. A contact without any address
		// gets the refusal text.
		List<String> emails = Util.getEmailsByContactId2(info[2], service);
		if (emails.isEmpty()) {
			return res.getString(R.string.email_not_allowed);
		}
		StringBuilder body = new StringBuilder(res.getString(R.string.email_reply_to_sms_long));
		// Passing false for smileys and links keeps the mail to escaped text with <br/> breaks.
		body.append("<br/><br/>").append(formatText(text, false, false));
		if (pref.getBoolean(EMailConfigActivity.EMAIL_ADD_HISTORY, true)) {
			body.append("<br/><br/>").append(res.getString(R.string.email_history)).append("<br/>");
			// The history lists the thread in readMessages' order, newest first, one line per
			// message.
			for (Message m : readMessages(service, thread)) {
				body.append(res.getString(m.type == 1 ? R.string.email_you : R.string.email_me)).append(": ")
						.append(formatText(m.body, false, false)).append("<br/>");
			}
		}
		try {
			EMailSender.sendEMail(service, emails.get(0), res.getString(R.string.email_reply_to_sms), body.toString());
		} catch (Exception e) {
			// Wrapped so that doAction's RuntimeException handler turns the failure into a status
			// line.
			throw new RuntimeException(e.getMessage(), e);
		}
		return res.getString(R.string.email_mailed_to) + " " + emails.get(0);
	}

	private static void writeForm(Service service, SharedPreferences pref, BufferedWriter out, String thread, boolean hasDraft) throws Exception {
		Resources res = service.getResources();
		out.write("<form name=\"sendform\" method=\"GET\" action=\"/showthread\">");
		// The hidden thread field makes every submit reload this same thread. Each button rewrites
		// the action field before submitting.
		out.write("<input type=\"hidden\" name=\"thread\" value=\"" + thread + "\"/>");
		out.write("<input type=\"hidden\" name=\"draftid\" value=\"\"/>");
		out.write("<input type=\"hidden\" name=\"action\" value=\"send\"/>");
		// The counters start at 160 characters and one SMS; the page script updates them on each
		// key press.
		out.write("<span id=\"leftchars\" name=\"leftchars\">160</span>/<span id=\"smscount\" name=\"smscount\">1</span> (<span id=\"leftTotal\" name=\"leftTotal\">"
				+ Util.MAX_SMS_CHARS + "</span>)<br/>");
		out.write("<textarea onkeyup=\"updateCharCounter();\" cols=\"70\" rows=\"5\" name=\"text\"></textarea><br/>");
		out.write("<input type=\"submit\" name=\"senden\" value=\"" + res.getString(R.string.thread_action_send)
				+ "\" onClick=\"document.forms[0].action.value='send'; return checkContent();\"/>");
		out.write("<input type=\"button\" name=\"entwurf\" value=\""
				+ res.getString(hasDraft ? R.string.thread_draft_available : R.string.thread_save_draft) + "\""
				+ (hasDraft ? " disabled" : "") + " onClick=\"if (checkContent()) saveDraft();\"/>");
		// CHERRYSMS_BUTTON and MAIL_BUTTON hide their buttons when true.
		if (!pref.getBoolean(MainActivity.CHERRYSMS_BUTTON, false)) {
			out.write(actionButton("cherrysms", res.getString(R.string.cherrysmsinfo)) + " <small>" + res.getString(R.string.cherrysmsremove) + "</small>");
		}
		// The ChompSMS button needs both a stored token and MainActivity.isDonate.
		if (!"".equals(pref.getString(MainActivity.CHOMPSMS_TOKEN, "")) && MainActivity.isDonate(service)) {
			out.write(actionButton("chompsms", "ChompSMS"));
		}
		if (!pref.getBoolean(MainActivity.MAIL_BUTTON, false)) {
			out.write(actionButton("mail", res.getString(R.string.email_send)));
		}
		out.write("</form>");
	}

	/**
	 * Builds a submit button that sets the hidden action field to its own name, then runs the
	 * content check.
	 */
	private static String actionButton(String action, String label) {
		return "<input type=\"submit\" name=\"" + action + "\" value=\"" + label + "\" onClick=\"document.forms[0].action.value='"
				+ action + "'; return checkContent();\"/>";
	}

	private static String stateText(Resources res, Message m) {
		switch (m.type) {
		case MessageHelper.TYPE_DRAFT:
			return res.getString(R.string.thread_state_draft);
		case MessageHelper.TYPE_QUEUED:
			return res.getString(R.string.thread_state_queued);
		case MessageHelper.TYPE_OUTBOX:
			return res.getString(R.string.thread_state_outgoing);
		case MessageHelper.TYPE_FAILED:
			return res.getString(R.string.thread_state_error);
		default:
			// status as MessageDeliveryReceiver writes it: -1 no report asked, 64 waiting, 0 delivered
			if (m instanceof MMSMessage || m.status == -1) return res.getString(R.string.thread_state_sent);
			// MMS have no delivery status here, so a sent MMS always shows as sent.
			if (m.status == 0) return res.getString(R.string.thread_state_delivered);
			if (m.status == 64) return res.getString(R.string.thread_state_wait_report);
			// Any other status code shows as sent, with an unknown delivery result.
			return res.getString(R.string.thread_state_sent_unknown);
		}
	}

	/** SMS and MMS of a thread, newest first. */
	private static List<Message> readMessages(Service service, String thread) {
		// Neither query asks for an order; Collections.sort with Message's natural order sets the
		// final order.
		List<Message> messages = new ArrayList<Message>();
		Cursor sms = service.getContentResolver().query(MessageHelper.SMS_URI,
				new String[] { "_id", "address", "date", "read", "status", "type", "body" }, "thread_id=?", new String[] { thread }, null);
		while (sms.moveToNext()) {
			Message m = new Message();
			m.id = sms.getInt(0);
			m.threadId = Integer.parseInt(thread);
			m.address = sms.getString(1);
			m.date = sms.getLong(2);
			m.isRead = sms.getInt(3) != 0;
			m.status = sms.getInt(4);
			m.type = sms.getInt(5);
			// A null body becomes an empty string, so formatText and the draft escaping always get
			// a string.
			m.body = sms.getString(6) == null ? "" : sms.getString(6);
			messages.add(m);
		}
		sms.close();
		Cursor mms = service.getContentResolver().query(MMS_URI, new String[] { "_id", "date", "read", "msg_box", "sub" },
				"thread_id=?", new String[] { thread }, null);
		while (mms.moveToNext()) {
			// The cached MMS object is changed in place, so the fields below are overwritten on
			// every request.
			MMSMessage m = readMms(service, mms.getString(0));
			m.threadId = Integer.parseInt(thread);
			m.date = mms.getLong(1) * 1000L;
			m.isRead = mms.getInt(2) != 0;
			// msg_box uses the same box numbers as the SMS type column, so 1 again means received.
			m.type = mms.getInt(3);
			m.subject = mms.getString(4);
			messages.add(m);
		}
		mms.close();
		Collections.sort(messages);
		return messages;
	}

	/** The MMS with its parts, from THREAD_CACHE or read once and kept there. */
	private static MMSMessage readMms(Service service, String id) {
		// The lock is held for the whole lookup and load, so concurrent requests read a given MMS
		// from the provider only once.
		synchronized (THREAD_CACHE) {
			MMSMessage m = THREAD_CACHE.get(id);
			if (m != null) {
				return m;
			}
			m = new MMSMessage();
			m.id = Integer.parseInt(id);
			Cursor parts = service.getContentResolver().query(MMS_PART_URI, new String[] { "_id", "ct", "name", "text" },
					"mid=?", new String[] { id }, null);
			while (parts.moveToNext()) {
				String type = parts.getString(1);
				if ("text/plain".equals(type)) {
					// All text parts are joined into the body in query order.
					m.body += parts.getString(3) == null ? "" : parts.getString(3);
				} else if (!"application/smil".equals(type)) {
					// Every type other than text/plain and SMIL becomes a file part.
					MMSMessagePart part = new MMSMessagePart();
					part.contentType = type;
					// A part without a name is named part plus its id. For example, part id 17
					// becomes part17.
					part.contentName = parts.getString(2) == null ? "part" + parts.getString(0) : parts.getString(2);
					part.contentFile = savePart(service, parts.getString(0));
					m.parts.add(part);
				}
			}
			parts.close();
			THREAD_CACHE.put(id, m);
			return m;
		}
	}

	private static File savePart(Service service, String partId) {
		// Each part has one file named by its part id, so saving the same part again overwrites
		// that file.
		File file = new File("/sdcard/.easysms/", "mms_" + partId);
		file.getParentFile().mkdirs();
		try (InputStream in = service.getContentResolver().openInputStream(Uri.withAppendedPath(MMS_PART_URI, partId));
				OutputStream fileOut = new FileOutputStream(file)) {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				fileOut.write(buf, 0, len);
			}
		} catch (Exception e) {
			// A failed copy is only logged. The File is still returned and may be missing or
			// partial.
			Log.e(LOGTAG, "Could not save MMS part " + partId, e);
		}
		return file;
	}

	/** The text parts of an MMS, for the conversation list. */
	static String getMmsText(Service service, int mmsId) {
		StringBuilder text = new StringBuilder();
		// Unlike readMms, this reads only the text parts, without the cache, and joins them with
		// no separator.
		Cursor parts = service.getContentResolver().query(MMS_PART_URI, new String[] { "text" }, "mid=? AND ct='text/plain'",
				new String[] { Integer.toString(mmsId) }, null);
		while (parts.moveToNext()) {
			text.append(parts.getString(0));
		}
		parts.close();
		return text.toString();
	}

	private static void writeMms(BufferedWriter out, MMSMessage m, boolean smileys, boolean links) throws Exception {
		if (!TextUtils.isEmpty(m.subject)) {
			out.write("<b>" + TextUtils.htmlEncode(m.subject) + "</b><br/>");
		}
		out.write(formatText(m.body, smileys, links));
		for (MMSMessagePart part : m.parts) {
			String name = TextUtils.htmlEncode(part.contentName);
			// The file name, content type and part name travel as /getfile query parameters. & is
			// written as &amp; because the URL sits in an HTML attribute.
			String url = "/getfile?id=" + part.contentFile.getName() + "&amp;contentType=" + URLEncoder.encode(part.contentType, "UTF-8")
					+ "&amp;name=" + URLEncoder.encode(part.contentName, "UTF-8");
			// Image parts are shown inline; any other type becomes a download link.
			out.write("<br/>" + (part.contentType.startsWith("image/") ? "<img src=\"" + url + "\" alt=\"" + name + "\"/>"
					: "<a href=\"" + url + "\">" + name + "</a>"));
		}
	}

	private static void markRead(Service service, String thread) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		String[] args = new String[] { thread };
		// Only unread rows are updated, so a thread that is already read causes no writes.
		service.getContentResolver().update(MessageHelper.SMS_URI, values, "thread_id=? AND read=0", args);
		service.getContentResolver().update(MMS_URI, values, "thread_id=? AND read=0", args);
	}

	/** HTML-escapes text; then links (http, https, www.) open in a new window and smileys become icons. */
	static String formatText(String text, boolean smileys, boolean links) {
		StringBuilder result = new StringBuilder();
		// The matcher runs over the raw text. Only the pieces between links go through smileys,
		// and each link is encoded on its own, so escaping never splits a URL.
		Matcher matcher = LINK.matcher(text);
		int start = 0;
		// With links off, the loop never runs and the whole text goes through smileys once.
		while (links && matcher.find()) {
			result.append(smileys(text.substring(start, matcher.start()), smileys));
			String url = TextUtils.htmlEncode(matcher.group());
			result.append("<a href=\"" + (url.toLowerCase().startsWith("www.") ? "http://" : "") + url + "\" target=\"_blank\">" + url + "</a>");
			start = matcher.end();
		}
		result.append(smileys(text.substring(start), smileys));
		// Line breaks become <br/> last, after all escaping, so these tags are not encoded.
		return result.toString().replace("\r\n", "<br/>").replace("\n", "<br/>");
	}

	private static String smileys(String text, boolean smileys) {
		if (!smileys) {
			return TextUtils.htmlEncode(text);
		}
		StringBuilder result = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			// the longest smiley that starts here wins
			int len = Math.min(MAX_SMILEY_LENGTH, text.length() - i);
			// Tries the longest candidate first and shrinks it. At text ":-)" index 0, len starts
			// at min(4, 3) = 3. If no length down to 1 is a key, one encoded character is copied
			// instead.
			while (len > 0 && !EmoIcons.smileyToEmo.containsKey(text.substring(i, i + len))) {
				len--;
			}
			if (len > 0) {
				String emo = EmoIcons.smileyToEmo.get(text.substring(i, i + len));
				result.append("<img src=\"/geticon?id=emo&amp;param=" + emo + "\" alt=\"" + emo + "\"/>");
				i += len;
			} else {
				result.append(TextUtils.htmlEncode(text.substring(i, i + 1)));
				i++;
			}
		}
		return result.toString();
	}
}
