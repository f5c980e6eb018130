/*
 * Lets the user edit the SMTP settings for outgoing mail and keeps them in the private "EasySMS"
 * preferences file, which EMailSender reads through the same key constants. onResume copies stored
 * values, or defaults, into the form, and save writes the form back. onPause calls save, so
 * leaving the screen keeps the edits. The test button saves first, then sends a real message
 * through EMailSender and records the outcome under EMAIL_OK. A focus listener on the port field
 * and the parsing in save both fall back to port 465.
 */
package org.privedex.easysms;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The activity for configuring EMail settings
 */
public class EMailConfigActivity extends Activity {
  private static final String LOGTAG = "EasySMS." + EMailConfigActivity.class.getSimpleName();

  /**
   * Preference keys shared with EMailSender; renaming one leaves values already stored under the
   * old key unread.
   */
  protected static final String EMAIL_SERVER = "email-server";
  protected static final String EMAIL_PORT = "email-port";
  protected static final String EMAIL_FROM_ADDRESS = "email-from-address";
  protected static final String EMAIL_FROM_NAME = "email-from-name";
  protected static final String USE_SSL = "use-ssl";
  protected static final String USE_TLS = "use-tls";
  protected static final String EMAIL_LOGIN = "email-login";
  protected static final String EMAIL_PASSWORD = "email-password";
  protected static final String EMAIL_ADD_HISTORY = "email-add-history";

  /**
   * Written by the test button here: true after a send that returned true, false when it returned
   * false or threw.
   */
  protected static final String EMAIL_OK = "email-ok";

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(LOGTAG, "onCreate");
    // Any failure while inflating the layout or wiring the listeners is caught below, logged and
    // shown as a toast.
    try {
      setContentView(R.layout.layoutemail);
      final Button saveButton = ((Button) findViewById(R.id.saveemailbutton));
      saveButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          saveButton.requestFocus();
          // Persists the form before the confirmation toast, so the toast only appears after the
          // commit has returned.
          save(view.getContext());
          Toast.makeText(view.getContext(),
              view.getResources().getString(R.string.str_saved),
              Toast.LENGTH_SHORT).show();
        }
      });

      final Button testButton = ((Button) findViewById(R.id.testemailbutton));
      testButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          // Saving comes first because EMailSender reads its settings from preferences, not from
          // the form; without it the test would use the last stored values.
          save(view.getContext());
          testButton.requestFocus();
          testEmail(view.getContext());
        }

        private void testEmail(Context context) {
          // Stays false when sendEMail throws, so an exception also records EMAIL_OK as false
          // below.
          boolean result = false;
          try {
            result =
                EMailSender.sendEMail(context, null, "Test from EasySMS",
                    "It works!");
            if (result) {
              Toast.makeText(context, "Test ok!", Toast.LENGTH_SHORT).show();
            } else {
              Toast.makeText(context, "Test failed", Toast.LENGTH_LONG).show();
            }
          } catch (Exception e) {
            e.printStackTrace();
            // Builds a message with at most two levels of cause, e.g. "Error: X, Caused by: Y,
            // Caused by: Z"; deeper causes are dropped.
            String message = "Error: " + e.getLocalizedMessage();
            if (e.getCause() != null) {
              message += ", Caused by: " + e.getCause();
              if (e.getCause().getCause() != null) {
                message += ", Caused by: " + e.getCause().getCause();
              }
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
          }
          SharedPreferences pref =
              getSharedPreferences("EasySMS", MODE_PRIVATE);
          // Stored whether the send succeeded, failed or threw, overwriting any earlier test
          // result.
          pref.edit().putBoolean(EMAIL_OK, result).commit();
        }
      });

      final EditText port = (EditText) findViewById(R.id.portEmailField);
      // Runs on both gaining and losing focus. Blank text becomes 465, and so does text that is no
      // number or any value of 65535 or more.
      port.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        public void onFocusChange(View view, boolean hasFocus) {
          if (port == view) {
            String newText = port.getText().toString();
            if (newText.trim().equals("")) {
              port.setText("465");
            } else {
              try {
                if (Integer.parseInt(newText.trim()) >= 65535) {
                  port.setText("465");
                }
              } catch (NumberFormatException e) {
                port.setText("465");
              }
            }
          }
        }
      });
    } catch (Exception e) {
      Log.e(LOGTAG, "Error onCreate)", e);
      Toast.makeText(EMailConfigActivity.this, e.toString(),
          Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d(LOGTAG, "onResume");
    CharSequence title = getResources().getString(R.string.app_name);
    setTitle(title);
    // Refills every field from preferences each time the screen returns; with nothing stored, the
    // boxes are checked and the port shows 465.
    SharedPreferences pref =
        getSharedPreferences("EasySMS", MODE_PRIVATE);
    CheckBox useSSLBox = (CheckBox) findViewById(R.id.sslField);
    CheckBox useTLSBox = (CheckBox) findViewById(R.id.tlsField);
    CheckBox addHistoryBox = (CheckBox) findViewById(R.id.addHistoryBox);
    EditText port = (EditText) findViewById(R.id.portEmailField);
    EditText fromAddress =
        (EditText) findViewById(R.id.fromAddressEmailField);
    EditText fromName = (EditText) findViewById(R.id.fromNameEmailField);
    EditText server = (EditText) findViewById(R.id.serverEmailField);
    EditText login = (EditText) findViewById(R.id.loginEmailField);
    EditText password = (EditText) findViewById(R.id.passwordEmailField);
    addHistoryBox.setChecked(pref.getBoolean(EMAIL_ADD_HISTORY, true));
    useSSLBox.setChecked(pref.getBoolean(USE_SSL, true));
    useTLSBox.setChecked(pref.getBoolean(USE_TLS, true));
    // The port is kept as an int, so it is turned into text for the field by string concatenation.
    port.setText(pref.getInt(EMAIL_PORT, 465) + "");
    fromAddress.setText(pref.getString(EMAIL_FROM_ADDRESS, null));
    fromName.setText(pref.getString(EMAIL_FROM_NAME, null));
    server.setText(pref.getString(EMAIL_SERVER, null));
    login.setText(pref.getString(EMAIL_LOGIN, null));
    password.setText(pref.getString(EMAIL_PASSWORD, null));
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving on pause keeps edits even when the user leaves without pressing the save button.
    save(this);
  }

  /**
   * Reads the widgets of this activity's layout, so it needs the view set up in onCreate; the
   * context argument only decides where preferences are opened. Strings are stored as getText() +
   * "", so the stored value is never null and an empty field is saved as an empty string.
   */
  protected void save(Context context) {
    Log.d(LOGTAG, "save settings");
    SharedPreferences pref =
        context.getSharedPreferences("EasySMS", MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    CheckBox useSSLBox = (CheckBox) findViewById(R.id.sslField);
    CheckBox useTLSBox = (CheckBox) findViewById(R.id.tlsField);
    CheckBox addHistoryBox = (CheckBox) findViewById(R.id.addHistoryBox);
    EditText port = (EditText) findViewById(R.id.portEmailField);
    EditText fromAddress =
        (EditText) findViewById(R.id.fromAddressEmailField);
    EditText fromName = (EditText) findViewById(R.id.fromNameEmailField);
    EditText server = (EditText) findViewById(R.id.serverEmailField);
    EditText login = (EditText) findViewById(R.id.loginEmailField);
    EditText password = (EditText) findViewById(R.id.passwordEmailField);
    editor.putBoolean(EMAIL_ADD_HISTORY, addHistoryBox.isChecked());
    editor.putBoolean(USE_SSL, useSSLBox.isChecked());
    editor.putBoolean(USE_TLS, useTLSBox.isChecked());
    editor.putString(EMAIL_FROM_ADDRESS, fromAddress.getText() + "");
    editor.putString(EMAIL_FROM_NAME, fromName.getText() + "");
    editor.putString(EMAIL_SERVER, server.getText() + "");
    editor.putString(EMAIL_LOGIN, login.getText() + "");
    editor.putString(EMAIL_PASSWORD, password.getText() + "");
    // Default that survives a failed parse: "abc" stores 465 while the field keeps showing "abc";
    // "70000" parses but is at or above 65535, so both the stored value and the field become 465;
    // "587" is stored as 587.
    int portInt = 465;
    try {
      portInt = Integer.parseInt((port.getText() + "").trim());
      if (portInt >= 65535) {
        portInt = 465;
        port.setText("465");
      }
    } catch (Exception e) {
      // ignored
    }
    editor.putInt(EMAIL_PORT, portInt);
    // commit writes synchronously, so EMailSender sees the new values as soon as save returns.
    editor.commit();
  }
}
