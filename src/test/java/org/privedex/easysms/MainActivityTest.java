/*
 * Exercises the settings screen directly with Robolectric and checks the SharedPreferences file
 * named EASY_SMS_SP. Every test gets a freshly set-up MainActivity, changes its views, and then
 * pauses it or presses Save to store the values; a new activity reads them back. The port field is
 * also normalised when it loses focus. Further tests press the buttons that clear the caches, open
 * the donate page and open the e-mail settings.
 */
package org.privedex.easysms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Field initialisers run for every test, because JUnit makes a new instance per test method,
     * so each test starts with its own activity already created and resumed.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.EASY_SMS_SP, 0);
    }

    @SuppressWarnings("unchecked")
    private <T extends android.view.View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    @Test
    public void opensWithDefaultsAndStoresEveryValueOnLeaving() {
        // These are the values a fresh install shows: port 2511, an empty update interval, smileys
        // and automatic Bluetooth on, and the mail button not hidden.
        assertEquals("EasySMS (1.0)", activity.getTitle().toString());
        assertEquals("2511", ((EditText) view(R.id.portField)).getText().toString());
        assertEquals("", ((EditText) view(R.id.updateField)).getText().toString());
        assertTrue(((CheckBox) view(R.id.showsmileys)).isChecked());
        assertTrue(((CheckBox) view(R.id.autostartbt)).isChecked());
        assertFalse(((CheckBox) view(R.id.hidemail)).isChecked());
        // without the key package the donate-only fields are read-only
        assertFalse(((EditText) view(R.id.chompsmsField)).isEnabled());
        assertFalse(((CheckBox) view(R.id.threadoldstyle)).isEnabled());

        ((EditText) view(R.id.loginField)).setText("anna");
        ((EditText) view(R.id.updateField)).setText("30");
        ((EditText) view(R.id.portField)).setText("8080");
        ((CheckBox) view(R.id.showlinks)).setChecked(false);
        ((CheckBox) view(R.id.autostartbt)).setChecked(false);
        ((EditText) view(R.id.cherryloginField)).setText("cherry");
        ((Spinner) view(R.id.spinner1)).setSelection(3);
        // Pausing is what writes the fields to the preferences, so the values are read only after
        // it.
        controller.pause();

        SharedPreferences p = prefs();
        assertEquals("anna", p.getString(MainActivity.LOGINNAME, null));
        assertEquals(30, p.getInt(MainActivity.UPDATE_INTERVAL, 0));
        assertEquals(8080, p.getInt(MainActivity.PORT, 0));
        assertFalse(p.getBoolean(MainActivity.SHOW_LINKS, true));
        assertFalse(p.getBoolean(MainActivity.AUTO_BT, true));
        // SHOW_SMILEYS was not touched. Reading it with a default of false shows that pausing
        // stores unchanged boxes too.
        assertTrue(p.getBoolean(MainActivity.SHOW_SMILEYS, false));
        assertEquals("cherry", p.getString(MainActivity.CHERRYSMS_LOGIN, null));
        // Spinner position 3 is stored both as the offset and as the position; here the two values
        // match.
        assertEquals(3, p.getInt(MainActivity.TIMEZONE_OFFSET, 0));
        assertEquals(3, p.getInt(MainActivity.TIMEZONE_OFFSET_POSITION, 0));

        // A second activity set up from the same preferences must show the stored spinner position
        // and port again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, ((Spinner) again.findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertEquals("8080", ((EditText) again.findViewById(R.id.portField)).getText().toString());
    }

    @Test
    public void saveButtonNormalisesThePort() {
        EditText port = view(R.id.portField);
        // Save keeps ports from 1025 to 65534. 1024, 65535 and an empty field are stored as 2511,
        // and the "Saved" toast appears every time.
        String[][] cases = {{"1024", "2511"}, {"1025", "1025"}, {"65534", "65534"}, {"65535", "2511"}, {"", "2511"}};
        for (String[] c : cases) {
            port.setText(c[0]);
            activity.findViewById(R.id.savebutton).performClick();
            // c[0] names the typed port in the assertion message.
            assertEquals(c[0], Integer.parseInt(c[1]), prefs().getInt(MainActivity.PORT, 0));
            assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        }
        // On focus loss, 80 and a value too large for an int are replaced with 2511 in the field.
        // "2512 " with its trailing space is left exactly as typed.
        String[][] left = {{"80", "2511"}, {"99999999999", "2511"}, {"2512 ", "2512 "}};
        for (String[] c : left) {
            port.setText(c[0]);
            // Calling the listener directly simulates leaving the field.
            port.getOnFocusChangeListener().onFocusChange(port, false);
            assertEquals(c[1], port.getText().toString());
        }
    }

    @Test
    public void restrictWifiEnablesTheSsidField() {
        CheckBox restrict = view(R.id.restrictwifi);
        restrict.setChecked(true);
        assertTrue(((EditText) view(R.id.ssids)).isEnabled());
        restrict.setChecked(false);
        assertFalse(((EditText) view(R.id.ssids)).isEnabled());
    }

    @Test
    public void clearCacheEmptiesCachesAndFiles() throws Exception {
        // Fills all three in-memory caches and writes a file into the cache directory, so the test
        // can show that one button press empties every one of them.
        Util.CACHE_CONTACTID_TO_NAME.put("1", "Anna");
        Util.CACHE_THREAD_TO_VARIOUS.put("1", new String[3]);
        HttpActionShowThread.THREAD_CACHE.put("1", new MMSMessage());
        File dir = new File("/sdcard/.easysms");
        // The directory is created first so the file write cannot fail on a missing parent.
        dir.mkdirs();
        File cached = new File(dir, "7");
        Files.write(cached.toPath(), new byte[] {1});
        activity.findViewById(R.id.clearcachebutton).performClick();
        assertTrue(Util.CACHE_CONTACTID_TO_NAME.isEmpty() && Util.CACHE_THREAD_TO_VARIOUS.isEmpty());
        assertTrue(HttpActionShowThread.THREAD_CACHE.isEmpty());
        assertFalse(cached.exists());
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void donateImageOpensTheDonatePage() {
        activity.findViewById(R.id.donatepaypalbutton).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The started intent must carry this exact page address as its data.
        assertEquals("http://www.sms-app.example/donateinfo", browser.getDataString());
    }

    @Test
    public void mailButtonOpensTheEmailSettings() {
        activity.findViewById(R.id.buttonmail).performClick();
        assertEquals(EMailConfigActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
