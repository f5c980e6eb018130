/*
 * Sends one message with the SMTP settings saved by EMailConfigActivity, using HtmlEmail from
 * Apache Commons Email. Each call rereads the preferences, so values saved just before take
 * effect. Sending is tried up to ten times in a row with no delay between attempts. The method
 * returns only after a successful send and rethrows the last exception after the tenth failure.
 */
package org.privedex.easysms;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.apache.commons.mail.HtmlEmail;

/**
 * Sends emails
 */
public class EMailSender {
  private final static String LOGTAG = "EasySMS."
      + MainActivity.class.getSimpleName();

  /**
   * Send EMail with the stored SMTP settings. If no receiver is given, the
   * mail goes to the configured sender address.
   * 
   * @return true if the mail was sent
   */
  public static boolean sendEMail(Context context, String receiver,
      String subject, String body) throws Exception {
    SharedPreferences pref =
        context.getSharedPreferences("EasySMS", Context.MODE_PRIVATE);
    int port = pref.getInt(EMailConfigActivity.EMAIL_PORT, 465);
    Log.d(LOGTAG, "PPORT: " + port);
    boolean tls = pref.getBoolean(EMailConfigActivity.USE_TLS, true);
    boolean ssl = pref.getBoolean(EMailConfigActivity.USE_SSL, true);
    String login = pref.getString(EMailConfigActivity.EMAIL_LOGIN, null);
    String fromAddress =
        pref.getString(EMailConfigActivity.EMAIL_FROM_ADDRESS, null);
    String fromName =
        pref.getString(EMailConfigActivity.EMAIL_FROM_NAME, null);
    Log.d(LOGTAG, "SENDER name: " + fromName);
    Log.d(LOGTAG, "SENDER address: " + fromAddress);
    String pass = pref.getString(EMailConfigActivity.EMAIL_PASSWORD, null);
    String smtpServer =
        pref.getString(EMailConfigActivity.EMAIL_SERVER, null);
    int tries = 0;
    boolean result = false;
    // A null receiver sends the mail to the configured sender address, as the settings test does.
    if (receiver == null) {
      receiver = fromAddress;
    }

    while (!result && tries < 10) {
      try {
        Log.d(LOGTAG, "Configure mail, try " + tries);
        // A new HtmlEmail for each attempt, so nothing from a failed attempt carries into the next
        // one.
        HtmlEmail email = new HtmlEmail();
        email.setCharset("UTF-8");
        email.setHostName(smtpServer);
        email.setSmtpPort(port);
        email.setAuthentication(login, pass);
        email.addTo(receiver);
        email.setTLS(tls);
        email.setSSL(ssl);
        email.setFrom(fromAddress, fromName);
        email.setSubject(subject);
        email.setMsg(body);
        // The same body is set as plain text and as HTML, so a client showing either part sees the
        // same text.
        email.setHtmlMsg(body);
        Log.d(LOGTAG, "Sending, try " + tries + "...");
        String emailSent = email.send();
        result = true;
        Log.d(LOGTAG, "SENT, try " + tries + "...: " + emailSent);
      } catch (Exception e) {
        e.printStackTrace();
        tries++;
        // Trace: failures on attempts 0 through 8 loop again; the tenth failure makes tries 10 and
        // the exception leaves the method.
        if (tries >= 10) {
          throw e;
        }
      }
    }
    return result;
  }
}
