/*
 * Resolves phone numbers, conversation threads and contact ids to display names, addresses and
 * e-mails through Android content providers, and builds the date labels and the JavaScript for a
 * browser-based SMS page. Lookups check static maps first and store their answers there, so one
 * process-wide cache is shared by every caller and nothing in this class ever removes entries.
 * Number lookup tries the newer contacts data table first and falls back to a looser LIKE match on
 * any throwable. The date helpers share one Calendar, so getDay must run before getTime reads it.
 */
package org.privedex.easysms;

import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Util {

	static final String EMPTY_STRING = "";

	/**
	 * CRLF line break, kept here for callers that write text output.
	 */
	static final String NEWLINE = "\r\n";

	private static final String LOGTAG = "EasySMS."
			+ Util.class.getSimpleName();

	/**
	 * Shared and changed by getDay, which leaves it set to the message time for getTime;
	 * concurrent callers would see each other's values.
	 */
	static final Calendar CALENDAR = Calendar.getInstance(Locale.GERMANY);

	/**
	 * Older contacts phone table; chosen over the V2 URI when
	 * AbstractBluetoothWrapper.USE_BACKPORT is set.
	 */
	@SuppressWarnings("deprecation")
	private static final Uri PHONES_WITH_PRESENCE_URI_V1 = Uri
			.parse(Contacts.Phones.CONTENT_URI + "_with_presence");

	private static final Uri PHONES_WITH_PRESENCE_URI_V2 = Uri
			.parse("content://com.android.contacts/data"); // Data.CONTENT_URI;

	private static final String CALLER_ID_SELECTION_V1 = "PHONE_NUMBERS_EQUAL("
			+ "number" + ",?)";

	/**
	 * The only '+' in this string sits inside GLOB('+*'); getNameAndContactByNumber2 replaces it
	 * with the min-match key of the number, so the subquery keeps raw contacts whose normalized
	 * number matches that key.
	 */
	private static final String CALLER_ID_SELECTION_V2 = "PHONE_NUMBERS_EQUAL("
			+ "data1"
			+ ",?)AND "
			+ "mimetype"
			+ "='vnd.android.cursor.item/phone_v2' AND "
			+ "raw_contact_id"
			+ " IN (SELECT raw_contact_id FROM phone_lookup WHERE normalized_number GLOB('+*'))";

	private static final String[] CALLER_ID_PROJECTION_V1 = new String[] {
			"name", "person" };

	/**
	 * Both column constants index into either projection, because both list the name first and the
	 * contact id second.
	 */
	private static final int CONTACT_NAME_COLUMN = 0;

	private static final int CONTACT_ID_COLUMN = 1;

	private static final String[] CALLER_ID_PROJECTION_V2 = new String[] {
			"display_name", // 0
			"contact_id", // 1
	};

	/**
	 * Keyed by the number with spaces, hyphens and separators removed; the value is {name,
	 * contactId}, and "0" as the id means no match. Callers get the same array that is cached.
	 */
	public static final Map<String, String[]> CACHE_NUMBER_TO_NAME_N_CONTACTID = new HashMap<String, String[]>();

	public static final Map<String, String> CACHE_CONTACTID_TO_NAME = new HashMap<String, String>();

	public static final Map<String, List<String>> CACHE_CONTACTID_TO_EMAILS = new HashMap<String, List<String>>();

	/**
	 * Value is {name, address, person id} as built by getNameAndAddressAndPersonByThread, keyed by
	 * thread id.
	 */
	public static final Map<String, String[]> CACHE_THREAD_TO_VARIOUS = new HashMap<String, String[]>();

	/**
	 * 160 * 6 - 42 = 918, which is exactly 6 * 153, so it allows six concatenated parts of 153
	 * characters; writeScript lowers it to 160 when isDonate is false.
	 */
	static int MAX_SMS_CHARS = ((160 * 6) - 42);

	/**
	 * Returns {name, contactId}, or {cleaned number, "0"} when no contact matches; null or empty
	 * input gives {"EmptyAddress", "0"} and is not cached.
	 */
	protected static String[] getNameAndContactByNumber2(String anAddress,
			Service context) {
		Cursor cursor = null;
		String[] result = null;
		String address = anAddress;
		try {
			Log.d(LOGTAG, "getNameAndContactByNumber2 resolve " + anAddress);
			if (null == anAddress || anAddress.equals(EMPTY_STRING)) {
				result = new String[] { "EmptyAddress", "0" };
				return result;
			}
			// Spaces and hyphens are removed before the cache check, so "12 34" and "12-34" hit
			// the same entry as "1234".
			address = anAddress.replace(" ", "");
			address = address.replace("-", "");

			if (CACHE_NUMBER_TO_NAME_N_CONTACTID.containsKey(address)) {
				Log.d(LOGTAG, "Returning info from cache about no " + address);
				return CACHE_NUMBER_TO_NAME_N_CONTACTID.get(address);
			}

			// The default is set before stripSeparators, so an unmatched number is returned with
			// only spaces and hyphens removed.
			result = new String[] { address, "0" };

			address = PhoneNumberUtils.stripSeparators(address);

			Log.d(LOGTAG, "getNameAndContactByNumber2 resolve " + address);
			if (AbstractBluetoothWrapper.USE_BACKPORT) {
				Log.d(LOGTAG, "Using donut number matching");
				cursor = context.getContentResolver().query(
						PHONES_WITH_PRESENCE_URI_V1, CALLER_ID_PROJECTION_V1,
						CALLER_ID_SELECTION_V1, new String[] { address }, null);
			} else {
				String sel = CALLER_ID_SELECTION_V2;
				sel = sel.replace("+", PhoneNumberUtils
						.toCallerIDMinMatch(address));
				Log.d(LOGTAG, "Using eclair number matching");
				cursor = context.getContentResolver().query(
						PHONES_WITH_PRESENCE_URI_V2,
						CALLER_ID_PROJECTION_V2,
						sel, new String[] { address }, null);
			}
			// Read errors are logged and swallowed here, leaving the default result; the finally
			// block closes the cursor in every case.
			try {
				if (cursor.moveToFirst()) {
					final String name = cursor.getString(CONTACT_NAME_COLUMN);
					final long contactId = cursor
							.getLong(CONTACT_ID_COLUMN);
					result[0] = name;
					result[1] = Long.toString(contactId);
				}
				// Misses are cached too, so a number without a contact is not queried again, and
				// the id-to-name cache learns the pair as well.
				CACHE_NUMBER_TO_NAME_N_CONTACTID.put(address, result);
				CACHE_CONTACTID_TO_NAME.put(result[1], result[0]);
			} catch (Exception e) {
				Log.e(LOGTAG, "Error", e);
			} finally {
				cursor.close();
			}

		} catch (Throwable t) {
			// Any throwable in the query path, including one from the provider, falls back to the
			// LIKE-based lookup with the address as cleaned up to that point.
			Log.w(LOGTAG, "getNameAndContactByNumber2 failed - try old version", t);
			return getNameAndContactByNumber(address, context);
		}
		Log.d(LOGTAG, "getNameAndContactByNumber2 resolved " + address + " to " + result[0]
				+ "/" + result[1]);
		return result;
	}

	/**
	 * Resolves a thread in two queries, first to its recipient value and then through
	 * canonical-address to the real address, and then names that address through
	 * getNameAndContactByNumber2.
	 */
	protected static String[] getNameAndAddressAndPersonByThread(
			Service service, String threadId) {
		Log.d(LOGTAG, "Get name, addres, person by thread id: " + threadId);
		String[] result;
		if (CACHE_THREAD_TO_VARIOUS.containsKey(threadId)) {
			Log.d(LOGTAG, "Returning info from cache about thread " + threadId);
			result = CACHE_THREAD_TO_VARIOUS.get(threadId);
			Log.d(LOGTAG, "Get name, addres, person by thread id returns: "
					+ result[0] + "/" + result[1] + "/" + result[2]);
		} else {
			Uri currentThreadUri = Uri
					.parse("content://mms-sms/conversations/" + threadId
							+ "/recipients");
			Cursor recipients = service.getContentResolver().query(
					currentThreadUri, null, null, null, null);

			String number = null;
			if (recipients.moveToNext()) {
				// Only the third column of the first recipient row is read; a thread with several
				// recipients resolves to just this one.
				number = recipients.getString(2);
				if (number != null) {
					Log.d(LOGTAG, "Resolved thread id to recipients " + number);
				}
			}
			recipients.close();
			result = new String[3];
			// These defaults remain when the canonical-address query has no row: address "?",
			// person 0 and a null name in result[0].
			String address = "?";
			int person = 0;
			{
				Uri target = Uri
						.parse("content://mms-sms/canonical-address/" + number);
				Cursor addr = service.getContentResolver().query(target, null,
						null, null, null);

				if (addr.moveToNext()) {
					address = addr.getString(0);
					if (address != null) {
						address = address.replace(" ", "");
						address = address.replace("-", "");
					}
					String[] nameAndContact = getNameAndContactByNumber2(address,
							service);
					// The id was produced by Long.toString, so it is parsed back here as an int.
					person = Integer.parseInt(nameAndContact[1]);
					result[0] = nameAndContact[0];
				}

				result[1] = address;
				result[2] = person + "";

				addr.close();
			}
			Log.d(LOGTAG, "Get name, addres, person by thread id returns: "
					+ result[0] + "/" + result[1] + "/" + result[2]);
			// Stored even when nothing resolved, so a thread that failed once keeps returning its
			// defaults.
			CACHE_THREAD_TO_VARIOUS.put(threadId, result);
		}

		return result;
	}

	/**
	 * Looks the id up in the phone table behind MessageHelper.CONTACT_PHONE_URI, matching the
	 * person column and sharing CACHE_CONTACTID_TO_NAME with the other lookups.
	 */
	protected static String getNameByContactId(int contactId, Service context) {
		Log.d(LOGTAG, "Get name by contact id: " + contactId);
		String result = CACHE_CONTACTID_TO_NAME.get(Integer.toString(contactId));

		if (result != null) {
			Log.d(LOGTAG, "Returning info from cache about contact "
					+ contactId);
		} else {
			String selection = "person = ?";

			Cursor cur = context.getContentResolver().query(
					MessageHelper.CONTACT_PHONE_URI,
					new String[] { "person", "display_name" },
					selection, new String[] { Integer.toString(contactId) },
					null);

			if (cur.moveToFirst()) {
				result = cur.getString(1);
				CACHE_CONTACTID_TO_NAME
						.put(Integer.toString(contactId), result);
			} else {
				// Placeholders are not cached, so an unknown id is queried again on the next call.
				result = "Unknown Person " + contactId;
			}

			cur.close();
			Log.d(LOGTAG, "Get name by contact id returns: " + result + "");
		}

		return result;
	}

	/**
	 * Same contract as getNameByContactId but reads the contacts data table, where a contact has
	 * many rows; the display name of the first row returned is used.
	 */
	protected static String getNameByContactId2(int contactId,
			Service context) {
		Log.d(LOGTAG, "Get name by contact id 2: " + contactId);
		String result = CACHE_CONTACTID_TO_NAME.get(Integer.toString(contactId));

		if (result != null) {
			Log.d(LOGTAG, "Returning info from cache about contact "
					+ contactId);
		} else {
			// Plain concatenation here comes from an int argument, so the selection holds only
			// digits and the sign.
			String selection = "contact_id=" + contactId;
			Uri target = Uri.parse("content://com.android.contacts/data");
			Cursor cur = context.getContentResolver().query(target,
					new String[] { "contact_id", "display_name" },
					selection, null, null);

			if (cur.moveToFirst()) {
				result = cur.getString(1);
				CACHE_CONTACTID_TO_NAME
						.put(Integer.toString(contactId), result);
			} else {
				result = "Unknown Person " + contactId;
			}

			cur.close();
			Log.d(LOGTAG, "Get name by contact id2 returns: " + result + "");
		}

		return result;
	}

	/**
	 * Collects data1 of every e-mail row of the contact; an empty list is a valid answer and is
	 * cached like any other.
	 */
	protected static List<String> getEmailsByContactId2(String contactId,
			Service context) {
		List<String> results = CACHE_CONTACTID_TO_EMAILS.get(contactId);

		if (results != null) {
			Log.d(LOGTAG, "Returning emails from cache about contact "
					+ contactId);
		} else {
			results = new ArrayList<String>();
			try {
				Uri target = Uri.parse("content://com.android.contacts/data");
				String selection = "mimetype='vnd.android.cursor.item/email_v2' and contact_id=?";
				Cursor cur = context.getContentResolver().query(
						target,
						new String[] { "contact_id", "display_name",
								"is_primary", "starred", "_id",
								"data1", "is_primary" }, selection,
						new String[] { contactId }, null);
				// Rows come in provider order, so the list order is not chosen by this code.
				while (cur.moveToNext()) {
					int dataIdx = cur.getColumnIndex("data1");
					String email = cur.getString(dataIdx);
					results.add(email);
				}
				cur.close();

				System.out.println("Emails: " + results);
				CACHE_CONTACTID_TO_EMAILS.put(contactId, results);

			} catch (Exception sqe) {
				Log.d(LOGTAG, sqe.getMessage(), sqe);
			}
		}

		return results;
	}

	/**
	 * Fallback lookup that matches loosely: the number is shortened to a middle fragment and
	 * searched with LIKE, or compared exactly, and the first matching row wins. Results are not
	 * cached.
	 */
	private static String[] getNameAndContactByNumber(String anAddress,
			Service context) {
		Log.d(LOGTAG, "Get name by number: " + anAddress);
		String result[] = null;

		String address = anAddress;
		if (anAddress != null) {
			address = anAddress.replace(" ", "");
			address = address.replace("-", "");
		}
		String sender = address;
		// Prefixes are peeled off in order: '+', then "00", then one '0', then two more leading
		// characters when over two remain. Example: "0012345" drops "00" to get "12345", drops
		// "12" to get "345", and searches "%345%".
		if (sender.startsWith("+")) {
			sender = sender.substring(1);
		}
		if (sender.startsWith("00")) {
			sender = sender.substring(2);
		}
		if (sender.startsWith("0")) {
			sender = sender.substring(1);
		}
		if (sender.length() > 2) {
			sender = sender.substring(2);
		}
		sender = "%" + sender + "%";

		Log.d(LOGTAG, "resolve with number " + sender + "/" + address);

		Cursor cur = context.getContentResolver().query(
				MessageHelper.CONTACT_PHONE_URI,
				new String[] { "person", "display_name" },
				"number like ? or number = ?", new String[] { sender, address },
				null);
		if (cur.moveToFirst()) {
			String id = cur.getString(0);
			String name = cur.getString(1);
			// The query returns the id first and the name second; the result is reordered to
			// {name, id} to match getNameAndContactByNumber2.
			result = new String[] { name, id };
		} else {
			result = new String[] { address, "0" };
		}

		cur.close();

		Log.d(LOGTAG, "Get name by number returns: " + result[0] + "/"
				+ result[1]);
		return result;
	}

	/**
	 * Yields "<day label>, H:MM", for example the today label followed by ", 9:05"; getDay must
	 * run first because it positions CALENDAR for getTime.
	 */
	static String format(Context context, long time) {
		StringBuilder dateString = new StringBuilder();
		dateString.append(getDay(context, time)).append(", ");
		dateString.append(getTime());
		return dateString.toString();
	}

	private static String getDay(final Context pContext, final long date) {
		String result = "";
		// Days are told apart by year and day of year, and yesterday may lie in the last year
		CALENDAR.setTimeInMillis(System.currentTimeMillis());
		// Day keys are year * 1000 + day of year, so day 1 of year Y gives Y*1000+1 and the day
		// before it gives (Y-1)*1000+365 or 366, still telling the two apart.
		final int actualDay = CALENDAR.get(Calendar.YEAR) * 1000 + CALENDAR.get(Calendar.DAY_OF_YEAR);
		CALENDAR.add(Calendar.DAY_OF_YEAR, -1);
		final int yesterday = CALENDAR.get(Calendar.YEAR) * 1000 + CALENDAR.get(Calendar.DAY_OF_YEAR);
		// CALENDAR is left at the message time here, and getTime reads it afterwards.
		CALENDAR.setTimeInMillis(date);
		final int currentDay = CALENDAR.get(Calendar.YEAR) * 1000 + CALENDAR.get(Calendar.DAY_OF_YEAR);

		if (actualDay == currentDay) {
			result = pContext.getResources().getString(R.string.str_today);
		} else if (yesterday == currentDay) {
			result = pContext.getResources().getString(R.string.str_yesterday);
		} else { // anotherDate
			switch (CALENDAR.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.MONDAY:
				result += pContext.getResources().getString(
						R.string.str_monday)
						+ ", ";
				break;
			case Calendar.TUESDAY:
				result += pContext.getResources().getString(
						R.string.str_tuesday)
						+ ", ";
				break;
			case Calendar.WEDNESDAY:
				result += pContext.getResources().getString(
						R.string.str_wednesday)
						+ ", ";
				break;
			case Calendar.THURSDAY:
				result += pContext.getResources().getString(
						R.string.str_thursday)
						+ ", ";
				break;
			case Calendar.FRIDAY:
				result += pContext.getResources().getString(R.string.str_friday)
						+ ", ";
				break;
			case Calendar.SATURDAY:
				result += pContext.getResources().getString(
						R.string.str_saturday)
						+ ", ";
				break;
			case Calendar.SUNDAY:
				result += pContext.getResources().getString(R.string.str_sunday)
						+ ", ";
				break;
			default:
				break;
			}
			// MONTH is zero-based, so month index 2 with day 5 prints "5.3.", after the weekday
			// label and ", ".
			result += CALENDAR.get(Calendar.DAY_OF_MONTH) + "."
					+ (CALENDAR.get(Calendar.MONTH)+1) + ".";
		}

		return result;
	}

	/**
	 * Minutes are zero-padded and hours are not, so 9 h 5 min gives "9:05" and 14 h 30 min gives
	 * "14:30".
	 */
	private static String getTime() {
		String minute = "";
		String hour = "";

		int intminute = CALENDAR.get(Calendar.MINUTE);
		if (intminute < 10) {
			minute += "0";
		}
		minute += intminute;
		int inthour = CALENDAR.get(Calendar.HOUR_OF_DAY);
		hour += inthour;

		return new StringBuilder(hour).append(":").append(minute).toString();
	}

	static String format(Context context, Date date) {
		return format(context, date.getTime());
	}

	/**
	 * Writes a client-side script block that counts SMS characters, manages drafts, keeps the
	 * recipient list in the showthread frame and filters the threads frame; resource strings are
	 * placed inside single-quoted JavaScript literals.
	 */
	static void writeScript(Context context, BufferedWriter bos, boolean hasDraft)
			throws Exception {

		// The lowered limit stays in the static field for every later call in the process.
		if (!MainActivity.isDonate(context)) {
			MAX_SMS_CHARS = 160;
		}

		bos.write(" <script language=\"javascript\" type=\"text/javascript\">");
		bos.write("   function updateCharCounter() {");
		bos.write("     doc = document;");
		bos.write("     len = document.forms[0].text.value.length;");
		bos.write("     var leftTotal = " + MAX_SMS_CHARS + " - len;");
		bos.write("     var leftPart = 160 - len;");
		bos.write("     var sms = 1;");
		// One SMS up to 160 characters; beyond that parts of 153 are counted, so length 200 gives
		// 2 parts (1 full plus a remainder of 47) and leftPart 306 - 200 = 106. Past MAX_SMS_CHARS
		// the text is cut off at the limit.
		bos.write("     if (len <= 160) {");
		bos.write("     } else if (len <= " + MAX_SMS_CHARS + ") {");
		bos.write("       var add = 0;");
		bos.write("       if (len % 153 != 0) {");
		bos.write("         add++;");
		bos.write("       }");
		bos.write("       sms = parseInt((len / 153)) + add;");
		bos.write("       leftPart = (sms*153)-len;");
		bos.write("     } else {");
		bos.write("       sms = 6;");
		bos.write("       leftPart = 0;");
		bos.write("       leftTotal++;");
		bos.write("       document.forms[0].text.value = document.forms[0].text.value.substr(0, "
				+ MAX_SMS_CHARS + ");");
		bos.write("     }");
		bos.write("     fields = doc.getElementById( \"leftchars\" );");
		bos.write("     fields.innerHTML = \"\"+leftPart;");
		bos.write("     fields = doc.getElementById( \"smscount\" );");
		bos.write("     fields.innerHTML = \"\"+sms;");
		bos.write("     fields = doc.getElementById( \"leftTotal\" );");
		bos.write("     fields.innerHTML = \"\"+leftTotal;");
		bos.write("   }");
		// Returning false from this check presumably keeps an empty message from being submitted;
		// the alert tells the user why.
		bos.write("   function checkContent() {");
		bos.write("     len = document.forms[0].text.value.length;");
		bos.write("     if (len == 0) {");
		bos.write("       alert('"
				+ context.getResources().getString(R.string.thread_no_text)
				+ "');");
		bos.write("       return false;");
		bos.write("     } else {");
		bos.write("       return true;");
		bos.write("     }");
		bos.write("   }");
		// Drafts are stored with <br> for line breaks, and these are turned back into CRLF for the
		// textarea; draftid marks the send as using the existing draft.
		bos.write("   function editDraft(id, body) {");
		bos.write("     document.forms[0].text.value = body.replace(/<br>/g, '\\r\\n');");
		bos.write("     document.forms[0].draftid.value = id;");
		bos.write("     document.forms[0].senden.value = '"
				+ context.getResources()
						.getString(R.string.thread_send_draft) + "';");
		bos.write("     document.forms[0].entwurf.disabled = false;");
		bos.write("     document.forms[0].entwurf.value ='"
				+ context.getResources().getString(
						R.string.thread_update_draft) + "';");
		bos.write("   }");
		bos.write("   function saveDraft() {");
		// An empty draftid is replaced with '0' before submitting, which the server side reads as
		// a new draft.
		bos.write("     if (0 == document.forms[0].draftid.value.length) {");
		bos.write("       document.forms[0].draftid.value = '0';");
		bos.write("     }");
		bos.write("     document.forms[0].action.value = 'savedraft';");
		bos.write("     document.forms[0].submit();");
		bos.write("   }");
		bos.write("   function clearContent() {");
		bos.write("     document.forms[0].text.value = '';");
		bos.write("     document.forms[0].draftid.value = '';");
		bos.write("     document.forms[0].senden.value = '"
				+ context.getResources().getString(
						R.string.thread_action_send) + "';");
		// Whether the draft button is disabled after clearing is fixed when the script is
		// generated, depending on hasDraft, not on the state of the page.
		if (hasDraft) {
			bos.write("     document.forms[0].entwurf.disabled = true;");
			bos.write("     document.forms[0].entwurf.value ='"
					+ context.getResources().getString(
							R.string.thread_draft_available) + "';");
		} else {
			bos.write("     document.forms[0].entwurf.disabled = false;");
			bos.write("     document.forms[0].entwurf.value ='"
					+ context.getResources().getString(
							R.string.thread_save_draft) + "';");
		}
		bos.write("     updateCharCounter();");
		bos.write("   }");
		bos.write("   function trim(s) {");
		bos.write("     return s.replace (/^\\s+/, '').replace (/\\s+$/, '');");
		bos.write("   }");
		bos.write("  function removeEmpf(what) {");
		// The link href is "rem:" plus the entry, so substring(4) removes that prefix; the entry
		// is then removed from the 'empf' HTML in several serialized forms (decoded, encoded with
		// brackets restored, with <BR>, and both attribute orders) because browsers render
		// innerHTML differently.
		bos.write("    var d = decodeURI((what+'').substring(4));");
		bos.write("    if (d.lastIndexOf('/') > 0) {");
		bos.write("      d = d.substring(d.lastIndexOf('/'));");
		bos.write("    }");
		bos.write("    top.window.showthread.document.getElementById('empf').innerHTML =top.window.showthread.document.getElementById('empf').innerHTML.replace(d, '');");
		bos.write("    var s = encodeURI(d).replace('%5B','[').replace('%5D', ']');");
		bos.write("    top.window.showthread.document.getElementById('empf').innerHTML =top.window.showthread.document.getElementById('empf').innerHTML.replace(s, '');");
		bos.write("    top.window.showthread.document.getElementById('empf').innerHTML =top.window.showthread.document.getElementById('empf').innerHTML.replace(d.substring(0, d.length-4)+'<BR>', '');");
		bos.write("    top.window.showthread.document.getElementById('empf').innerHTML =top.window.showthread.document.getElementById('empf').innerHTML.replace('<A onclick=\"removeEmpf(this); return false;\" href=\"rem:\"></A>', '');");
		bos.write("    top.window.showthread.document.getElementById('empf').innerHTML =top.window.showthread.document.getElementById('empf').innerHTML.replace('<a href=\"rem:\" onclick=\"removeEmpf(this); return false;\"></a>', '');");
		bos.write("    ");
		bos.write("  }");

		bos.write("  function setToField() {");
		bos.write("    var empfColl = top.window.showthread.document.getElementById('empf').getElementsByTagName('a');");
		bos.write("    var appendedEmpf = '';");
		bos.write("    for (var i=0; i < empfColl.length; i++) {");
		// The recipient list is rebuilt from the visible text of every link in 'empf' and copied
		// into the hidden empf field; an all-blank list is refused.
		bos.write("      appendedEmpf = appendedEmpf + empfColl[i].firstChild.nodeValue;");
		bos.write("    }");
		bos.write("    if (trim(appendedEmpf).length == 0) {");
		bos.write("      alert('"
				+ context.getResources().getString(
						R.string.thread_no_recipients) + "');");
		bos.write("      return false;");
		bos.write("    }");
		bos.write("    top.window.showthread.document.forms[0].empf.value=appendedEmpf;");
		bos.write("    return true;");
		bos.write("  }");

		bos.write("   function addNumber(name, phonenumber) {");
		// Each recipient becomes "name [number]" inside a rem: link whose click calls removeEmpf,
		// matching the forms that function strips.
		bos.write("     var x = name + ' [' + phonenumber + ']';");
		bos.write("     var link = '<a href=\"rem:'+x+';<br>\" onClick=\"removeEmpf(this); return false;\">'+x+';<br></a>'");
		bos.write("     top.window.showthread.document.getElementById('empf').innerHTML = top.window.showthread.document.getElementById('empf').innerHTML + link;");
		bos.write("     ");
		bos.write("   }");
		bos.write("   function promptNumber() {");
		bos.write("     var x = window.prompt ('"
				+ context.getResources().getString(
						R.string.thread_enter_number) + "', '');");
		bos.write("     if (null != x && x.length != 0) {");
		// Input is split on commas and each part keeps only its digits plus a leading '+', so "+1
		// (23) 4" becomes "+1234", added with '?' as the name.
		bos.write("       var numbers = x.split(\",\");");
		bos.write("       for (var i=0; i < numbers.length; i++) {");
		bos.write("         x = numbers[i];");
		bos.write("         var had_plus = x.substr(0, 1) === '+';");
		bos.write("         x = x.replace(new RegExp('[^0-9]', 'g'), '');");
		bos.write("         if (had_plus) { x = '+' + x; }");
		bos.write("         addNumber('?', x);");
		bos.write("       }");
		bos.write("     }");
		bos.write("   }");
		bos.write("   var lastInput = \"\";");
		// lastInput stops repeated filtering with unchanged text; the match is a lowercase
		// substring search on each row id.
		bos.write("   function filterAddressbook(filter) {");
		bos.write("     if (filter == null && lastInput == \"\") {");
		bos.write("       return;");
		bos.write("     }");
		bos.write("     if (filter == lastInput) {");
		bos.write("       return;");
		bos.write("     }");
		bos.write("     filter = filter.toLowerCase();");
		bos.write("     lastInput = filter;");
		bos.write("     var elements = top.window.threads.document.getElementsByTagName('tr');");
		// Starts at index 1 to skip the first row, and skips rows whose table is not a direct
		// child of BODY so that nested tables keep their rows.
		bos.write("     for (var x = 1; x < elements.length; x++) {");
		bos.write("       var row = elements[x];");
		bos.write("       if (row.parentNode.parentNode.parentNode.tagName != \"BODY\") {");
		bos.write("         continue;");
		bos.write("       }");
		bos.write("       var rowName = row.id;");
		bos.write("       //alert(row.name + \" \" + row.id + \" \" + row);");
		bos.write("       if (null != rowName && rowName.toLowerCase().indexOf(filter) >= 0) {");
		bos.write("         row.style.visibility = \"visible\";");
		bos.write("         row.style.display = \"\";");
		bos.write("       } else {");
		bos.write("         row.style.visibility = \"hidden\";");
		bos.write("         row.style.display = \"none\";");
		bos.write("       }");
		bos.write("     }");
		bos.write("   }");

		bos.write(" </script>");
	}
}
