/*
 * Builds the HTML page that sends a text message, or saves it as a draft, for one or more
 * recipients, and then shows the entry form again. process reads the empf, text and type request
 * entries and splits empf into tokens. It sorts the tokens into valid and invalid ones, passes the
 * valid ones to MessageHelper.sendSMS or saveDraft, and lists the outcome. writeForm then emits
 * the form whose fields carry those same three parameters back to process on the next submit.
 * Everything is written straight to the given writer in page order.
 */
package org.privedex.easysms;

import android.app.Service;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class HttpActionNewMessage {

    private static final String LOGTAG = "EasySMS." + HttpActionNewMessage.class.getSimpleName();

    /**
     * The whole page is always written. If a parameter is missing or empty, only the script, the
     * reset link and a blank form appear below the header, with no result lists.
     */
    public static void process(final Service service, final Map<String, String> reqMap, final BufferedWriter bw) throws Exception {
        bw.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\"\r\nhttp://www.w3.org/TR/html4/strict.dtd>\r\n<html><head><link rel=\"stylesheet\" href=\"/style.css\" type=\"text/css\" media=\"screen\" /><META HTTP-EQUIV=\"content-type\" CONTENT=\"text/html; charset=utf-8\"></head><body  bgcolor=\"#DDDDDD\">");
        final String empfs = reqMap.get("empf");
        final String text = reqMap.get("text");
        final String type = reqMap.get("type");
        // Any other type value, including null or "send", sends instead of saving.
        final boolean draft = "draft".equals(type);
        if (empfs != null && text != null) {
            // Empty values produce no lists and no log entry, unlike null values, which log a
            // warning.
            if ("".equals(empfs) || "".equals(text)) {
                // ignore
            } else {
                // empf and validEmpf grow in lockstep: empf holds the address passed on, and
                // validEmpf holds the token as typed, so index i of the returned ids maps back to
                // the user's input.
                final List<String> empf = new ArrayList<String>();
                final List<String> validEmpf = new ArrayList<String>();
                final List<String> invalidEmpf = new ArrayList<String>();
                // Both ';' and ',' separate recipients; StringTokenizer drops empty pieces between
                // adjacent separators.
                final StringTokenizer st1 = new StringTokenizer(empfs, ";,");
                while (st1.hasMoreElements()) {
                    final String nextToken = st1.nextToken().trim();
                    final String token;
                    // A bracketed token uses only the text between the first '[' and the first
                    // ']', e.g. "Home [+12 345]" sends to "+12 345" without a digit check.
                    if (nextToken.contains("[") && nextToken.contains("]")) {
                        token = nextToken.substring(nextToken.indexOf("[") + 1, nextToken.indexOf("]")).trim();
                        Log.d(LOGTAG, "Will send to: " + token);
                    } else if (!nextToken.contains("[") && !nextToken.contains("]")) {
                        // accept, try later on to send to it
                        final String nr = nextToken.trim().replace("+", "00").replace("-", "").replace("/", "").replace("*", "").replace("#", "").replace("p", "").replace("w", "");
                        // The stripped copy only serves the numeric check. '+' becomes "00" and
                        // the characters - / * # p w are removed, so "+1-555" checks as "001555"
                        // while token keeps "001-555". Strings beyond long range also fail.
                        try {
                            Long.parseLong(nr);
                            token = nextToken.replace("+", "00");
                            Log.d(LOGTAG, "will send to: " + token);
                        } catch (final Exception e) {
                            // not a number
                            Log.w(LOGTAG, "invalid number", e);
                            invalidEmpf.add(nextToken);
                            continue;
                        }

                    } else {
                        // skip
                        invalidEmpf.add(nextToken);
                        // A token containing only one of the two brackets is rejected.
                        Log.e(LOGTAG, "skip number " + nextToken);
                        continue;
                    }
                    empf.add(token);
                    validEmpf.add(nextToken);
                }

                // When every token was rejected, nothing is sent and only the failed list follows.
                if (!validEmpf.isEmpty()) {
                    bw.write("<h5>" + service.getResources().getString(R.string.newmessage_sendsuccess) + "</h5>");
                    bw.write("<ul>");
                    final int[] threadIds;
                    if (draft) {
                        threadIds = MessageHelper.saveDraft(service, empf.toArray(new String[0]), text);
                    } else {
                        threadIds = MessageHelper.sendSMS(service, empf.toArray(new String[0]), text, 0, "carrier");
                    }
                    // Position i of the returned ids belongs to validEmpf at i. An id of 0 moves
                    // that recipient to the failed list, so one request can print both headings.
                    for (int i = 0; i < validEmpf.size(); i++) {
                        if (threadIds[i] != 0) {
                            bw.write("<li>" + TextUtils.htmlEncode(validEmpf.get(i)) + " [Thread: " + threadIds[i] + "]" + "</li>");
                        } else {
                            invalidEmpf.add(validEmpf.get(i));
                        }
                    }
                    bw.write("</ul>");
                }
                // Holds both tokens that failed parsing and recipients whose returned id was 0.
                if (!invalidEmpf.isEmpty()) {
                    bw.write("<h5>" + service.getResources().getString(R.string.newmessage_sendfailed) + "</h5>");
                    bw.write("<ul>");
                    for (int i = 0; i < invalidEmpf.size(); i++) {
                        bw.write("<li>" + TextUtils.htmlEncode(invalidEmpf.get(i)) + "</li>");
                    }
                    bw.write("</ul>");
                }
            }
        } else {
            Log.w(LOGTAG, "Text oder empfaenger fehlen");
        }
        Util.writeScript(service, bw, false);
        // The reset link requests /newmessage with no parameters, which renders just the empty
        // form.
        bw.write("<div id=\"r3\" style=\"position: fixed; top:0; right:0; height: 18px; width: 90px; background-color: #CCCCCC; text-align: right; \"><small><a href=\"/newmessage?\">" + service.getResources().getString(R.string.newmessage_reset) + "</a></small></div>");
        writeForm(service, bw);
        bw.write("</body></html>");
    }

    /**
     * Submits by GET to /newmessage with text, empf and type. The hidden empf and type fields
     * start empty and are filled by page script (setToField and the button handlers) before
     * submission.
     */
    private static void writeForm(final Service service, final BufferedWriter bw) throws Exception {
        bw.write("<form name=\"sendform\" method=\"GET\" action=\"/newmessage\">");
        bw.write("<table border=0 hspacing=0 vspacing=0>");
        // Adds a notice row only when MainActivity.isDonate returns false.
        if (!MainActivity.isDonate(service)) {
            bw.write("<tr><td>" + service.getResources().getString(R.string.donate_long_sms_support) + "</td></tr>");
        }
        bw.write("<tr><td colspan=\"2\"><b>" + service.getResources().getString(R.string.thread_recipient) + ":</b>&nbsp;&nbsp;" + service.getResources().getString(R.string.newmessage_select_ab) + " <a href=\"/\" onClick=\"promptNumber(); return false;\">" + service.getResources().getString(R.string.newmessage_select_free) + "</a>" + "</td></tr>");
        // The counters start at 160 characters left and 1 message, with leftTotal at
        // Util.MAX_SMS_CHARS; updateCharCounter changes them on every key release.
        bw.write("<tr><td width=\"400\" id=\"empf\"></td><td width=\"120\" align=\"left\"><span id=\"leftchars\" name=\"leftchars\">160</span>/<span id=\"smscount\" name=\"smscount\">1</span> (<span id=\"leftTotal\" name=\"leftTotal\">" + Util.MAX_SMS_CHARS + "</span>)</td></tr><tr><td colspan=2>");
        bw.write("<textarea onkeyup=\"updateCharCounter();\" cols=\"70\" rows=\"5\" name=\"text\">");
        bw.write("</textarea><br/>");
        bw.write("<input type=\"hidden\" name=\"empf\" value=\"\"/>");
        bw.write("<input type=\"hidden\" name=\"type\" value=\"\"/>");
        // The submit button is cancelled when either check returns false. The draft button below
        // is a plain button that submits only when both checks pass.
        bw.write("<input onClick=\"document.forms[0].type.value='send'; return setToField() && checkContent();\" type=\"submit\" value=\"" + service.getResources().getString(R.string.thread_action_send) + "\"/>");
        bw.write("<input onClick=\"document.forms[0].type.value='draft'; if (setToField() && checkContent()) document.forms[0].submit();\" type=\"button\" value=\"" + service.getResources().getString(R.string.thread_save_draft) + "\"/>");
        bw.write("</td></tr></table></form>");
    }
}
