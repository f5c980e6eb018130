/*
 * Inserts an MMS with a text part and an image part into the content provider, then checks over
 * HTTP what each page shows. The thread list must show the MMS subject. The thread page must show
 * the subject, the text and an inline image link, above an older SMS. /getfile must return the
 * image bytes. A part changed in the provider must appear only after the settings screen's
 * clear-cache button is pressed.
 */
package org.privedex.easysms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import java.io.OutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;

/** MMS in the conversation pages, their parts kept in THREAD_CACHE and served through /getfile. */
public class MmsTest extends ServiceTestBase {
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /**
     * Columns come as name/value pairs, and every value is stored through toString. An odd number
     * of arguments throws ArrayIndexOutOfBoundsException when the last name is read.
     */
    private Uri insert(String uri, Object... columns) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) values.put((String) columns[i], columns[i + 1].toString());
        return app.getContentResolver().insert(Uri.parse(uri), values);
    }

    @Test
    public void mmsPartsAreShownOnceReadAndServedAsFiles() throws Exception {
        int thread = threadOf("+4930555");
        String mms = insert("content://mms", "thread_id", thread, "date", 1700000000, "msg_box", 1, "sub", "Holiday")
            .getLastPathSegment();
        Uri text = insert("content://mms/part", "mid", mms, "ct", "text/plain", "text", "look at this");
        Uri image = insert("content://mms/part", "mid", mms, "ct", "image/png", "name", "pic.png");
        try (OutputStream out = app.getContentResolver().openOutputStream(image)) {
            out.write(IMAGE);
        }
        // The MMS date is in seconds and this SMS date is in milliseconds. That makes the SMS the
        // older message, so it must appear after the MMS text on the page.
        sms("+4930555", "older sms", 1, 1, 1600000000000L);
        startService();
        assertTrue(get("/getthreads?").contains("<br/>Holiday</td>"));
        String file = "mms_" + image.getLastPathSegment();
        String page = get("/showthread?thread=" + thread);
        assertTrue(page.contains("<b>Holiday</b><br/>\r\nlook at this\r\n<br/><img src=\"/getfile?id=" + file
            + "&amp;contentType=image%2Fpng&amp;name=pic.png\" alt=\"pic.png\"/>"));
        assertTrue(page.indexOf("look at this") < page.indexOf("older sms"));
        // The response holds the headers before the body, so only its last IMAGE.length bytes are
        // compared.
        byte[] served = getBytes("/getfile?id=" + file + "&contentType=image%2Fpng&name=pic.png");
        assertArrayEquals(IMAGE, Arrays.copyOfRange(served, served.length - IMAGE.length, served.length));

        ContentValues changed = new ContentValues();
        changed.put("text", "changed");
        // The part text changes in the provider, yet the page is expected to keep the old text
        // until the clear-cache button below is pressed.
        app.getContentResolver().update(text, changed, null, null);
        assertTrue(get("/showthread?thread=" + thread).contains("look at this"));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.findViewById(R.id.clearcachebutton).performClick();
        assertTrue(get("/showthread?thread=" + thread).contains("<b>Holiday</b><br/>\r\nchanged"));
    }
}
