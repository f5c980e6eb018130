/*
 * Settings screen for the app. onCreate attaches listeners to the buttons, the port field, the
 * Wi-Fi restriction checkbox and the time-zone spinner. onResume loads the stored settings from
 * the EASY_SMS_SP preferences into the views. save writes them back; it runs from the save button
 * and from onPause, so leaving the screen also keeps edits. Between load and save the views
 * themselves hold the values, and both methods look each view up again by id. isDonate decides
 * which views are enabled and also sets Util.MAX_SMS_CHARS, caching a positive answer in the
 * static DONATE_VERSION.
 */
package org.privedex.easysms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;

public class MainActivity extends Activity
{
    /**
     * Tag for this class's log lines. Its prefix is the same text as EASY_SMS, which other classes
     * put in front of their own tags.
     */
    protected static final String LOGTAG = "EasySMS." + MainActivity.class.getSimpleName();

    /**
     * Keys into the EASY_SMS_SP preferences file. save writes each key it handles from one view,
     * and onResume reads it back with a default. MessageDeliveryReceiver reads REQ_REPORT from the
     * same file.
     */
    protected static final String AUTO_WIFI = "auto-wifi";

    protected static final String AUTO_BT = "auto-bt";

    /**
     * Stored as an int. onResume shows a stored 0 as an empty field, and save turns empty or
     * unparseable text back into 0.
     */
    protected static final String UPDATE_INTERVAL = "updateInterval";

    protected static final String CHOMPSMS_TOKEN = "chompsms-token";

    protected static final String CHOMPSMS_CREDITS = "chompsms-credits";

    protected static final String CHERRYSMS_BUTTON = "cherry-button";
    protected static final String MAIL_BUTTON = "mail-button";

    protected static final String MAX_UNREAD_ID = "maxUnreadId";

    protected static final String CHERRYSMS_CREDITS = "cherrysms-credits";

    protected static final String CHERRYSMS_PWD = "cherry-pwd";

    protected static final String CHERRYSMS_LOGIN = "cherry-login";

    protected static final String PASSWORD = "password";

    protected static final String LOGINNAME = "loginname";

    /**
     * Stored as an int with 2511 as the default in both onResume and save. Only values from 1025
     * to 65534 are kept.
     */
    protected static final String PORT = "port";

    protected static final String SHOW_LINKS = "show-links";

    protected static final String SHOW_PICTURES = "show-pictures";

    protected static final String SHOW_SMILEYS = "show-smileys";

    protected static final String SHOW_ALERT_DIALOG = "show-alert-dialog";

    protected static final String KEEP_WIFI = "keep-wifi";

    protected static final String EASY_SMS = "EasySMS.";

    protected static final String AUTO_MARK_READ = "auto-mark-read";

    protected static final String EASY_SMS_SP = "EasySMS";

    protected static final String THREAD_OLDSTYLE = "thread-oldstyle";

    protected static final String DIRECT_SEND = "direct-send";

    protected static final String REQ_REPORT = "req-report";

    protected static final String RESTRICT_WIFI = "restrict-wifi";

    protected static final String WIFI_SSIDS = "wifi-ssids";

    /**
     * TIMEZONE_OFFSET holds the number parsed from the selected spinner entry.
     * TIMEZONE_OFFSET_POSITION below holds that entry's index, which onResume uses to reselect it.
     */
    protected static final String TIMEZONE_OFFSET = "timezone-offset";

    protected static final String TIMEZONE_OFFSET_POSITION = "timezone-offset-position";

    /**
     * Static cache shared by every caller of isDonate. Once it is set true it stays true for the
     * life of the process, and later calls skip the package lookups.
     */
    static boolean DONATE_VERSION = false; 
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The whole setup sits in one try block. If any lookup or cast throws, the error is logged
        // and shown as a long toast, and listeners after the failing step are never attached.
        try
        {
            setContentView(R.layout.layout);
            ImageView donateButton=(ImageView)findViewById(R.id.donatepaypalbutton);
            // Opens the page with ACTION_VIEW. onResume hides this button and its two labels
            // whenever isDonate returns true.
            donateButton.setOnClickListener(new View.OnClickListener()
            {
                
                public void onClick(View v)
                {
                    Uri myUri = Uri.parse("http://www.sms-app.example/donateinfo");
                    Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, myUri);
                    startActivity(myIntent);
                }
            });
                      
            // The paired buttons differ only in the mode string, manual-on or manual-off, handed
            // to their listener.
            Button manWifion = (Button) findViewById(R.id.wifionbutton);
            manWifion.setOnClickListener(new Wifi_USBManualListener("manual-on"));
            Button manWifioff = (Button) findViewById(R.id.wifioffbutton);
            manWifioff.setOnClickListener(new Wifi_USBManualListener("manual-off"));
            Button manBTon = (Button) findViewById(R.id.btonbutton);
            manBTon.setOnClickListener(new BluetoothManualListener("manual-on"));
            Button manBToff = (Button) findViewById(R.id.btoffbutton);
            manBToff.setOnClickListener(new BluetoothManualListener("manual-off"));
            final Button saveButton = (Button) findViewById(R.id.savebutton);
            saveButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // Moving focus onto the button takes it away from a field being edited, such
                    // as the port field. That field's focus listener can then normalise it before
                    // save reads the views.
                    saveButton.requestFocus();
                    // save uses the passed context only to open the preferences; the views are
                    // still looked up on this activity.
                    save(view.getContext());
                    // commit in save is synchronous, so this toast appears after the values are
                    // written.
                    Toast.makeText(view.getContext(), view.getResources().getString(R.string.str_saved), Toast.LENGTH_SHORT).show();
                }
            });
            final Button clearCacheButton = (Button) findViewById(R.id.clearcachebutton);
            clearCacheButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    clearCacheButton.requestFocus();
                    clearCache(view.getContext());
                    Toast.makeText(view.getContext(), view.getResources().getString(R.string.str_cachecleared), Toast.LENGTH_SHORT).show();
                }
            });
            
            Button buttonEMail = (Button) findViewById(R.id.buttonmail);
            // The activity is captured here because inside the anonymous listener "this" would be
            // the listener, not the activity.
            final Activity activity=this;
            buttonEMail.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    Intent myIntent = new Intent(activity, EMailConfigActivity.class);
                    startActivity(myIntent);
                }
            });
            // Leaving the port field normalises it. Empty text, text that is no number, or a number
            // outside 1025..65534, becomes 2511; for example 80, 1024 and 65535 all turn into 2511.
            final EditText port = (EditText) findViewById(R.id.portField);
            port.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                public void onFocusChange(View view, boolean hasFocus)
                {
                    // hasFocus is not checked, so the normalising runs both when the field gains
                    // focus and when it loses it.
                    if (port == view)
                    {
                        String newText = port.getText().toString();
                        // Whitespace-only text counts as empty.
                        if (newText.trim().equals(""))
                        {
                            port.setText("2511");
                        }
                        else
                        {
                            try
                            {
                                // The text is trimmed before parsing, so " 3000 " is accepted and
                                // left as typed; save trims it again before storing 3000.
                                int newPort = Integer.parseInt(newText.trim());
                                if (newPort <= 1024 || newPort >= 65535)
                                {
                                    port.setText("2511");
                                }
                            }
                            catch (NumberFormatException e)
                            {
                                port.setText("2511");
                            }
                        }
                    }
                }
            });
            CheckBox restrictWifi = (CheckBox) findViewById(R.id.restrictwifi);
            // Besides user taps, this listener fires when onResume calls setChecked with a value
            // that changes the box, so loading a stored value also enables or disables the SSID
            // field.
            restrictWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        findViewById(R.id.ssids).setEnabled(true);
                    }
                    else
                    {
                        findViewById(R.id.ssids).setEnabled(false);
                    }
                }

            });
            Spinner spinner = (Spinner) findViewById(R.id.spinner1);
            // The entries come from R.array.timezones. save parses the selected entry as an
            // integer after removing any plus sign, so every entry must have that form.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.timezones,
                android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                // Selection is only logged here; the chosen value is read when save runs.
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    Log.d(LOGTAG, "timezone offset selected: " + parent.getSelectedItem());
                }

                public void onNothingSelected(AdapterView<?> parent)
                {
                }

            });
        }
        catch (Exception e)
        {
            Log.e(LOGTAG, "Error onCreate)", e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns whether the donate features are enabled. On every call it also sets
     * Util.MAX_SMS_CHARS to 160 or 918 to match, so calling it has a side effect even when the
     * answer is cached.
     */
    public static boolean isDonate(Context context)
    {
        // The lookups run only while the cached flag is false; once it is true they are skipped.
        if (!DONATE_VERSION)
        {
            try
            {
              // getApplicationInfo throws when no package with that name is installed. The empty
              // catch then leaves the flag false.
              context.getPackageManager().getApplicationInfo("org.privedex.easysmskey", PackageManager.GET_META_DATA);  
              DONATE_VERSION=true;
              Log.d(LOGTAG, "key");
            }
            catch (Exception e)
            {
                
            }
            // The test is on the string form of this class's package, so the result depends on the
            // package the class is compiled into.
            boolean isMarketDonate = MainActivity.class.getPackage().toString().contains("donate");
            if (isMarketDonate)
            {
                Log.d(LOGTAG, "+market donate");
                try
                {
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo("org.privedex.easysmsdonate",
                        PackageManager.GET_META_DATA);
                    // The other package must be installed and its sourceDir path must contain
                    // "private" or "secure"; otherwise the flag stays false. A failed lookup is
                    // only logged.
                    if (info.sourceDir.contains("private") || info.sourceDir.contains("secure"))
                    {
                        Log.d(LOGTAG, "++market donate");
                        DONATE_VERSION = true;
                    }
                    
                }
                catch (Exception e)
                {
                    Log.d(LOGTAG, "wrong d");
                }
            }            
        }
        // Runs whether or not the lookups were skipped, so the character limit always matches the
        // current flag.
        if (!DONATE_VERSION)
        {
            Util.MAX_SMS_CHARS = 160;
        }
        else
        {
            Util.MAX_SMS_CHARS = 918;                        
        }
        return DONATE_VERSION;
    }

    @Override
    protected void onResume()
    {
        // Settings are reloaded on every return to the front. Because onPause saved them just
        // before, edits made before the pause come back unchanged.
        super.onResume();
        Log.d(LOGTAG,"onResume");
        String title = getResources().getString(R.string.app_name);
        String version = getResources().getString(R.string.version_name);
        // The title depends on both the package name test and isDonate. Outside a donate package
        // with isDonate true it becomes "name (version, donate)". With isDonate false it becomes
        // "name (version)".
        if (!MainActivity.class.getPackage().toString().contains("donate"))
        {
            if (isDonate(this))
                title = getResources().getString(R.string.app_name) + " (" + version + ", donate)";
            else
                title = getResources().getString(R.string.app_name) + " (" + version + ")";
        }
        else
        {
            if (isDonate(this))
                title += " (" + version + ")";
            else
            {
                title += " (" + version + ", Pirate copy) ";
                // Shown on every resume in this case. It is not cancelable, so only its Ok button
                // closes it.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("This looks like a pirate copy. Please reinstall the app from the market.").setCancelable(
                    false).setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }
        // Hides the donate button and its two labels.
        if (isDonate(this))
        {
            findViewById(R.id.donatepaypal1).setVisibility(View.GONE);
            findViewById(R.id.donatepaypal2).setVisibility(View.GONE);
            findViewById(R.id.donatepaypalbutton).setVisibility(View.GONE);
        }

        setTitle(title);

        SharedPreferences pref = getSharedPreferences(EASY_SMS_SP, MODE_PRIVATE);
        CheckBox autoWifi = (CheckBox) findViewById(R.id.autostartwifi);
        CheckBox autoBT = (CheckBox) findViewById(R.id.autostartbt);
        EditText loginname = (EditText) findViewById(R.id.loginField);
        EditText password = (EditText) findViewById(R.id.passwordField);
        EditText chompID = (EditText) findViewById(R.id.chompsmsField);
        EditText cherryLoginname = (EditText) findViewById(R.id.cherryloginField);
        EditText cherryPwd = (EditText) findViewById(R.id.cherrypasswordField);
        CheckBox cherryButton = (CheckBox) findViewById(R.id.hidecherrybutton);
        CheckBox mailButton = (CheckBox) findViewById(R.id.hidemail);
        EditText port = (EditText) findViewById(R.id.portField);
        EditText updateInterval = (EditText) findViewById(R.id.updateField);
        CheckBox keepWifi = (CheckBox) findViewById(R.id.keepwifi);
        CheckBox showAlertDialog = (CheckBox) findViewById(R.id.shownewmessagealert);
        CheckBox showSmileys = (CheckBox) findViewById(R.id.showsmileys);
        CheckBox showLinks = (CheckBox) findViewById(R.id.showlinks);
        CheckBox showPictures = (CheckBox) findViewById(R.id.showpictures);
        CheckBox showThreadOldstyle = (CheckBox) findViewById(R.id.threadoldstyle);
        CheckBox autoMarkRead = (CheckBox) findViewById(R.id.automarkread);
        CheckBox directSend = (CheckBox) findViewById(R.id.directsend);
        CheckBox reqReport = (CheckBox) findViewById(R.id.reqreport);
        CheckBox restrictWifi = (CheckBox) findViewById(R.id.restrictwifi);
        EditText ssids = (EditText) findViewById(R.id.ssids);
        Spinner timezoneSpinner = (Spinner) findViewById(R.id.spinner1);
        
        // A stored position is reselected, and 0, the first entry, is used when none was saved.
        int position=pref.getInt(TIMEZONE_OFFSET_POSITION, 0);
        System.out.println("OFFSET: " + position+" ************************************************************************");
        timezoneSpinner.setSelection(position);
        
        restrictWifi.setChecked(pref.getBoolean(RESTRICT_WIFI, false));
        ssids.setText(pref.getString(WIFI_SSIDS, null));

        // Report requests default to on, the same default MessageDeliveryReceiver uses when it
        // reads this key.
        reqReport.setChecked(pref.getBoolean(REQ_REPORT, true));
        directSend.setChecked(pref.getBoolean(DIRECT_SEND, false));
        // On Cupcake both boxes are unchecked and disabled. The next save, at the latest on pause,
        // then stores false for both keys.
        if (AbstractBluetoothWrapper.BUILD_VERSION == Build.VERSION_CODES.CUPCAKE)
        {
            directSend.setEnabled(false);
            directSend.setChecked(false);
            reqReport.setEnabled(false);
            reqReport.setChecked(false);
        }
        // Above Cupcake both boxes are enabled again. Below Cupcake neither branch runs, so the
        // layout's enabled state stays.
        if (AbstractBluetoothWrapper.BUILD_VERSION > Build.VERSION_CODES.CUPCAKE)
        {
            directSend.setEnabled(true);
            reqReport.setEnabled(true);
        }
        // This runs after restrictWifi.setChecked, so the checkbox listener cannot re-enable the
        // SSID field afterwards. The disabled views still get their stored values below, and save
        // still writes them.
        if (!isDonate(this))
        {
            chompID.setEnabled(false);
            showThreadOldstyle.setEnabled(false);
            restrictWifi.setEnabled(false);
            ssids.setEnabled(false);
        }
        // Defaults when a key is missing: the alert, smiley, link, picture, auto-mark-read, auto
        // Wi-Fi and auto Bluetooth boxes start checked. Every other box here starts unchecked, and
        // text fields start empty.
        mailButton.setChecked(pref.getBoolean(MAIL_BUTTON, false));
        cherryButton.setChecked(pref.getBoolean(CHERRYSMS_BUTTON, false));
        keepWifi.setChecked(pref.getBoolean(KEEP_WIFI, false));
        showAlertDialog.setChecked(pref.getBoolean(SHOW_ALERT_DIALOG, true));
        showSmileys.setChecked(pref.getBoolean(SHOW_SMILEYS, true));
        showLinks.setChecked(pref.getBoolean(SHOW_LINKS, true));
        showPictures.setChecked(pref.getBoolean(SHOW_PICTURES, true));
        showThreadOldstyle.setChecked(pref.getBoolean(THREAD_OLDSTYLE, false));
        autoMarkRead.setChecked(pref.getBoolean(AUTO_MARK_READ, true));
        autoWifi.setChecked(pref.getBoolean(AUTO_WIFI, true));
        autoBT.setChecked(pref.getBoolean(AUTO_BT, true));
        loginname.setText(pref.getString(LOGINNAME, ""));
        password.setText(pref.getString(PASSWORD, ""));
        port.setText(Integer.toString(pref.getInt(PORT, 2511)));
        chompID.setText(pref.getString(CHOMPSMS_TOKEN, ""));
        cherryLoginname.setText(pref.getString(CHERRYSMS_LOGIN, ""));
        cherryPwd.setText(pref.getString(CHERRYSMS_PWD, ""));
        // A stored 0 shows as an empty field; for example a stored 15 shows "15".
        updateInterval.setText(pref.getInt(UPDATE_INTERVAL, 0) != 0 ? Integer.toString(pref.getInt(UPDATE_INTERVAL, 0))
            : "");
    }

    @Override
    protected void onPause()
    {
        // Saving on every pause keeps edits when the user leaves without pressing save. No toast
        // is shown on this path.
        super.onPause();
        save(this);
    }

    protected void clearCache(Context context)
    {
        Log.d(LOGTAG,"clear cache");
        try
        {
            // Empties the in-memory caches in Util and HttpActionShowThread, so later lookups
            // build them again.
            Util.CACHE_NUMBER_TO_NAME_N_CONTACTID.clear();
            Util.CACHE_CONTACTID_TO_NAME.clear();
            Util.CACHE_CONTACTID_TO_EMAILS.clear();
            Util.CACHE_THREAD_TO_VARIOUS.clear();
            HttpActionShowThread.THREAD_CACHE.clear();
            // Only entries directly inside this fixed folder are deleted, and only when the folder
            // exists.
            File f=new File("/sdcard/.easysms/");
            if (f.exists() && f.isDirectory())
            {
                File[] files = f.listFiles();
                for (int cntr = 0; cntr < files.length; cntr++)
                    files[cntr].delete();
            }
        }
        catch (Throwable t)
        {
            // Any Throwable is caught and logged, so the button's "cache cleared" toast still
            // appears after a failure.
            Log.e("Clear cache failed", t.getMessage(), t);
        }
        Log.d(LOGTAG,"clear cache done");
        
    }

    protected void save(Context context)
    {
        Log.d(LOGTAG,"save settings");
        // Every write below goes into one editor and is stored together by the single commit at
        // the end.
        SharedPreferences pref = context.getSharedPreferences(EASY_SMS_SP, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        CheckBox autoWifi = (CheckBox) findViewById(R.id.autostartwifi);
        CheckBox autoBT = (CheckBox) findViewById(R.id.autostartbt);
        EditText loginname = (EditText) findViewById(R.id.loginField);
        EditText password = (EditText) findViewById(R.id.passwordField);
        EditText chompID = (EditText) findViewById(R.id.chompsmsField);
        EditText cherryLoginname = (EditText) findViewById(R.id.cherryloginField);
        EditText cherryPwd = (EditText) findViewById(R.id.cherrypasswordField);
        CheckBox cherryButton = (CheckBox) findViewById(R.id.hidecherrybutton);
        CheckBox mailButton = (CheckBox) findViewById(R.id.hidemail);
        EditText port = (EditText) findViewById(R.id.portField);
        EditText update = (EditText) findViewById(R.id.updateField);
        CheckBox keepWifi = (CheckBox) findViewById(R.id.keepwifi);
        CheckBox showAlertDialog = (CheckBox) findViewById(R.id.shownewmessagealert);
        CheckBox showLinks = (CheckBox) findViewById(R.id.showlinks);
        CheckBox showSmileys = (CheckBox) findViewById(R.id.showsmileys);
        CheckBox showPictures = (CheckBox) findViewById(R.id.showpictures);
        CheckBox showThreadOldstyle = (CheckBox) findViewById(R.id.threadoldstyle);
        CheckBox autoMarkRead = (CheckBox) findViewById(R.id.automarkread);
        CheckBox directSend = (CheckBox) findViewById(R.id.directsend);
        CheckBox reqReport = (CheckBox) findViewById(R.id.reqreport);
        CheckBox restrictWifi = (CheckBox) findViewById(R.id.restrictwifi);
        EditText ssids = (EditText) findViewById(R.id.ssids);
        Spinner timezoneSpinner = (Spinner) findViewById(R.id.spinner1);
        // The selected entry's text minus any "+" is parsed as an int; for example "+2" becomes 2
        // and "-5" stays -5.
        editor.putInt(TIMEZONE_OFFSET, Integer.parseInt(timezoneSpinner.getSelectedItem().toString().replace("+","")));
        // The index is stored next to the value so onResume can reselect the same entry.
        editor.putInt(TIMEZONE_OFFSET_POSITION, timezoneSpinner.getSelectedItemPosition());
        editor.putBoolean(RESTRICT_WIFI, restrictWifi.isChecked());
        editor.putString(WIFI_SSIDS, ssids.getText().toString());
        editor.putBoolean(REQ_REPORT, reqReport.isChecked());
        editor.putBoolean(DIRECT_SEND, directSend.isChecked());
        editor.putBoolean(KEEP_WIFI, keepWifi.isChecked());
        editor.putBoolean(SHOW_ALERT_DIALOG, showAlertDialog.isChecked());
        editor.putBoolean(SHOW_SMILEYS, showSmileys.isChecked());
        editor.putBoolean(SHOW_LINKS, showLinks.isChecked());
        editor.putBoolean(CHERRYSMS_BUTTON, cherryButton.isChecked());
        editor.putBoolean(MAIL_BUTTON, mailButton.isChecked());
        editor.putBoolean(SHOW_PICTURES, showPictures.isChecked());
        editor.putBoolean(THREAD_OLDSTYLE, showThreadOldstyle.isChecked());
        editor.putBoolean(AUTO_MARK_READ, autoMarkRead.isChecked());
        editor.putBoolean(AUTO_WIFI, autoWifi.isChecked());
        editor.putBoolean(AUTO_BT, autoBT.isChecked());
        editor.putString(LOGINNAME, loginname.getText().toString());
        editor.putString(PASSWORD, password.getText().toString());
        editor.putString(CHOMPSMS_TOKEN, chompID.getText().toString());
        editor.putString(CHERRYSMS_LOGIN, cherryLoginname.getText().toString());
        editor.putString(CHERRYSMS_PWD, cherryPwd.getText().toString());

        // For example, "8080" is stored as typed, while "80" or "65535" resets the field and
        // stores 2511. Text that is not a number also stores 2511.
        int portInt = 2511;
        try
        {
            portInt = Integer.parseInt(port.getText().toString().trim());
            if (portInt <= 1024 || portInt >= 65535)
            {
                port.setText("2511");
                portInt = 2511;
            }
        }
        catch (Exception e)
        {
        }
        editor.putInt(PORT, portInt);
        // Empty or non-numeric text stores 0, which onResume shows again as an empty field.
        int updateInt = 0;
        try
        {
            updateInt = Integer.parseInt(update.getText().toString().trim());
        }
        catch (Exception e)
        {
        }
        editor.putInt(UPDATE_INTERVAL, updateInt);

        // commit writes synchronously, so the save button's toast follows a finished write.
        editor.commit();
    }

}
