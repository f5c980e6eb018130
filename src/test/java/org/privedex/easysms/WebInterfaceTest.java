/*
 * Each test seeds the provider with SMS rows, contacts, groups or files, sets preferences, starts
 * the service and reads pages through raw GETs. It then asserts on HTML fragments and on the
 * provider rows that the pages change. Several tests change preferences after startService, so the
 * pages are expected to read them on every request. The helpers at the end read one column, set an
 * SMS status and list a thread's rows in insertion order.
 */
package org.privedex.easysms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;

/** The pages of the web interface, through the running Wifi/USB service. */
public class WebInterfaceTest extends ServiceTestBase {
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";

    /**
     * The body starts after the first blank line. If there is none, indexOf gives -1 and
     * substring(3) returns the whole response minus its first three characters.
     */
    private static String body(String response) {
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void basicAuthenticationGuardsEveryPageWhenALoginIsStored() throws Exception {
        startService();
        // With no login stored, the page is open. Once a name and password are saved, requests
        // without matching Basic credentials are expected to get a 401, sent as HTTP/1.0.
        assertTrue(get("/index.html").startsWith("HTTP/1.1 200 OK"));
        prefs().edit().putString(MainActivity.LOGINNAME, "anna").putString(MainActivity.PASSWORD, "secret").commit();
        assertTrue(get("/index.html").startsWith("HTTP/1.0 401"));
        assertTrue(get("/index.html", "Authorization: Basic YW5uYTp3cm9uZw==\r\n").startsWith("HTTP/1.0 401")); // anna:wrong
        assertTrue(get("/index.html", "Authorization: Basic YW5uYQ==\r\n").startsWith("HTTP/1.0 401")); // no colon
        assertTrue(get("/index.html", "Authorization: Basic YW5uYTpzZWNyZXQ=\r\n").startsWith("HTTP/1.1 200 OK")); // anna:secret
    }

    @Test
    public void indexPollsForUpdatesOnlyWithAnInterval() throws Exception {
        startService();
        String page = get("/");
        assertTrue(page.contains("<iframe src=\"/getthreads?\""));
        // Without an interval the index has no polling script. With 7, the timeout becomes 7 ×
        // 1000 = 7000 ms.
        assertFalse(page.contains("/checkUpdate"));
        prefs().edit().putInt(MainActivity.UPDATE_INTERVAL, 7).commit();
        assertTrue(get("/").contains("setTimeout(\"checkUpdate()\", 7000)"));
    }

    @Test
    public void threadsListNewestFirstWithNamesCountsAndShiftedDates() throws Exception {
        // The contact's number has spaces and the SMS address does not, so the name is expected to
        // be found by the digits alone.
        contact(5, "Anna", PHONE, "+49 170 1234567");
        long hour = 3600000L;
        long now = System.currentTimeMillis();
        sms("+491701234567", "old", 1, 1, now - 5 * hour);
        // read 0 makes this the thread's only unread message, so the row shows 2 messages with 1
        // unread.
        sms("+491701234567", "latest from anna", 1, 0, now - 4 * hour);
        // This number has no contact, so its row id is the number itself. Being the newest, the
        // row must come before the contact's row.
        sms("0301234", "from bob", 2, 1, now - hour);
        // An offset of 2 shifts shown times by two hours: the latest message at now − 4 h shows as
        // now − 2 h.
        prefs().edit().putInt(MainActivity.TIMEZONE_OFFSET, 2).putBoolean(MainActivity.SHOW_PICTURES, false).commit();
        startService();
        String page = get("/getthreads?");
        int bob = page.indexOf("<tr id=\"0301234\"");
        int anna = page.indexOf("<tr id=\"Anna\"");
        assertTrue(bob > 0 && anna > bob);
        assertTrue(page.contains("/showthread?thread=" + threadOf("+491701234567")));
        assertTrue(page.contains("<b>Anna</b></a> (2, <b>1</b>)"));
        assertTrue(page.contains(Util.format(app, now - 2 * hour) + "<br/>latest from anna"));
        assertFalse(page.contains("/getpicture"));
        prefs().edit().putBoolean(MainActivity.SHOW_PICTURES, true).commit();
        assertTrue(get("/getthreads?").contains("/getpicture?id=5"));
    }

    @Test
    public void showThreadListsMessagesWithStatesAndMarksThemRead() throws Exception {
        contact(3, "Carl", PHONE, "+4930555");
        long now = System.currentTimeMillis();
        long in = sms("+4930555", "hello <b>", 1, 0, now - 9000);
        long delivered = sms("+4930555", "got it", 2, 1, now - 8000);
        // Status 0 is expected to show as delivered and 64 as sent, waiting for report. Type 6 is
        // expected to show as queued and type 3 as draft.
        setStatus(delivered, 0);
        long waiting = sms("+4930555", "waiting", 2, 1, now - 7000);
        setStatus(waiting, 64);
        sms("+4930555", "queued", 6, 1, now - 6000);
        long draft = sms("+4930555", "my 'draft'", 3, 1, now - 5000);
        startService();
        int thread = threadOf("+4930555");
        String page = get("/showthread?thread=" + thread);
        // The newest message comes first: the draft, 4 s newer, stands above the incoming message.
        // Quotes and markup in bodies must come out HTML-encoded.
        assertTrue(page.indexOf("my &#39;draft&#39;") < page.indexOf("hello &lt;b&gt;"));
        assertTrue(page.contains("<b>Carl</b><br/>"));
        assertTrue(page.contains("<i>delivered</i>") && page.contains("<i>sent, waiting for report</i>")
            && page.contains("<i>queued</i>") && page.contains("<i>draft</i>"));
        assertTrue(page.contains("editDraft(" + draft + ", '"));
        assertTrue(page.contains("name=\"entwurf\" value=\"Draft available\" disabled"));
        assertTrue(page.contains("id=\"leftchars\"") && page.contains("name=\"draftid\""));
        // AUTO_MARK_READ is left unset here, and opening the thread is expected to mark the
        // incoming message read.
        assertEquals(1, read(in));
        // Without a thread parameter, the page is an empty body with no table and no reply form.
        String empty = get("/showthread?");
        assertTrue(empty.contains("<body") && !empty.contains("<form") && !empty.contains("<table"));
    }

    @Test
    public void autoMarkReadOffLeavesMessagesUnread() throws Exception {
        long in = sms("+4930555", "hello", 1, 0, 1000);
        prefs().edit().putBoolean(MainActivity.AUTO_MARK_READ, false).commit();
        startService();
        get("/showthread?thread=" + threadOf("+4930555"));
        assertEquals(0, read(in));
    }

    @Test
    public void replyFormSendsSavesAndReplacesDrafts() throws Exception {
        long draft = sms("+4930555", "draft", 3, 1, 1000);
        startService();
        int thread = threadOf("+4930555");
        // savedraft with a draftid replaces that draft, so the thread holds a single type 3 row
        // with the new text.
        String page = get("/showthread?thread=" + thread + "&action=savedraft&draftid=" + draft + "&text=new+draft");
        assertTrue(page.contains("<p><b>draft</b></p>"));
        assertEquals(Arrays.asList("3:new draft"), rows(thread));
        // The replacement draft has a new id, read back from the draft view. Sending with that
        // draftid leaves one type 6 row and no draft.
        long newDraft = Long.parseLong(column("content://sms/draft", "_id"));
        page = get("/showthread?thread=" + thread + "&action=send&draftid=" + newDraft + "&text=hi+there");
        assertTrue(page.contains("<p><b>sent</b></p>"));
        assertEquals(Arrays.asList("6:hi there"), rows(thread));
    }

    @Test
    public void newMessageSendsToValidRecipientsAndListsTheRest() throws Exception {
        startService();
        // empf holds a semicolon-separated list: a name with a bracketed number, a bare number,
        // and two entries without a usable number. Only the first two get a message and a thread,
        // and the rest are listed as not sent.
        String page = get("/newmessage?empf=Anna+%5B%2B4930555%5D%3B0171-222%3Babc%3B%5Bx&text=hi&type=send");
        assertTrue(page.contains("<h5>Sent to</h5>"));
        assertTrue(page.contains("<li>Anna [+4930555] [Thread: " + threadOf("+4930555") + "]</li>"));
        assertTrue(page.contains("<li>0171-222 [Thread: " + threadOf("0171-222") + "]</li>"));
        assertTrue(page.contains("<h5>Not sent to</h5>\r\n<ul>\r\n<li>abc</li>\r\n<li>[x</li>"));
        get("/newmessage?empf=%2B4930555&text=later&type=draft");
        // The sent message is stored as type 6 and the draft as type 3 in the same thread, in
        // request order.
        assertEquals(Arrays.asList("6:hi", "3:later"), rows(threadOf("+4930555")));
        assertFalse(get("/newmessage?").contains("<h5>"));
    }

    @Test
    public void addressbookListsGroupsAndContactsWithTheirNumbers() throws Exception {
        contact(1, "Anna", PHONE, "+49 170-111");
        // Two numbers of one contact give two rows, each with spaces and dashes removed from the
        // number.
        contact(1, "Anna", PHONE, "+49 170-222");
        contact(2, "Bob", PHONE, "0301234");
        contact(3, "<b>Cy</b> \"C\"", PHONE, "0309");
        android.content.ContentValues group = new android.content.ContentValues();
        group.put("title", "<i>Friends</i>");
        long groupId = Long.parseLong(app.getContentResolver().insert(Uri.parse("content://com.android.contacts/groups"), group)
            .getLastPathSegment());
        // A group_membership row whose data1 is the group id puts contact 2 into the group, so the
        // group row is expected to count 1 contact.
        contact(2, "Bob", "vnd.android.cursor.item/group_membership", Long.toString(groupId));
        startService();
        String page = get("/addressbook?");
        assertTrue(page.contains("<b>Group: &lt;i&gt;Friends&lt;/i&gt;</b></td><td  ><b>1 Contacts</b>"));
        // markup in names stays text: encoded once in the page, twice where addNumber writes it into the page again
        assertTrue(page.contains("<tr id=\"&lt;b&gt;Cy&lt;/b&gt; &quot;C&quot;\" bgcolor=\"#EEEEEE\" onClick=\"addNumber("
            + "'&amp;lt;b&amp;gt;Cy&amp;lt;/b&amp;gt; &amp;quot;C&amp;quot;','0309')\""));
        assertFalse(page.contains("<i>Friends") || page.contains("<b>Cy"));
        assertTrue(page.contains("<tr id=\"Anna\""));
        assertTrue(page.contains("onClick=\"addNumber('Anna','+49170222')\" >+49170222"));
        assertTrue(page.contains("<tr id=\"Bob\" bgcolor=\"#EEEEEE\" onClick=\"addNumber('Bob','0301234')\""));
        assertTrue(page.contains("name=\"searchit\""));
    }

    @Test
    public void checkUpdateReportsEachNewUnreadMessageOnce() throws Exception {
        startService();
        // With no unread message the answer has no script. A new unread row makes it reload the
        // thread list, alert, and store that row's id in MAX_UNREAD_ID, so the next poll is silent
        // again.
        assertFalse(get("/checkUpdate").contains("<script"));
        long id = sms("+4930555", "new", 1, 0, 1000);
        String page = get("/checkUpdate");
        assertTrue(page.contains("top.window.threads.location.href='/getthreads?'"));
        assertTrue(page.contains("alert('New messages received')"));
        assertEquals(id, prefs().getInt(MainActivity.MAX_UNREAD_ID, 0));
        assertFalse(get("/checkUpdate").contains("<script"));
        // With SHOW_ALERT_DIALOG off, a newer message still reloads the list but shows no alert.
        prefs().edit().putBoolean(MainActivity.SHOW_ALERT_DIALOG, false).commit();
        sms("+4930555", "newer", 1, 0, 2000);
        page = get("/checkUpdate");
        assertTrue(page.contains("location.href") && !page.contains("alert("));
    }

    @Test
    public void picturesIconsAndFilesAreServedAsImages() throws Exception {
        startService();
        // Ids 0 and group have no photo rows, and both are still expected to get a PNG.
        assertTrue(isPng(getBytes("/getpicture?id=0")));
        assertTrue(isPng(getBytes("/getpicture?id=group")));
        java.io.ByteArrayOutputStream photo = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, photo);
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("contact_id", 9);
        values.put("mimetype", "vnd.android.cursor.item/photo");
        values.put("data15", photo.toByteArray());
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), values);
        // The served photo is expected to be written to this file. Deleting it first lets the size
        // check show that this request wrote it.
        File cached = new File("/sdcard/.easysms/9");
        cached.delete();
        assertTrue(isPng(getBytes("/getpicture?id=9")));
        assertTrue(cached.length() > 0);
        for (String icon : new String[] {"batt", "data", "signal", "emo&param=happy"}) {
            assertTrue(icon, isPng(getBytes("/geticon?id=" + icon)));
        }
        File dir = new File("/sdcard/.easysms");
        dir.mkdirs();
        Files.write(new File(dir, "note.txt").toPath(), "file content".getBytes());
        String file = get("/getfile?id=note.txt&contentType=text%2Fplain&name=n.txt");
        assertTrue(file.contains("Content-Type: text/plain\r\nContent-Disposition: filename=n.txt\r\n\r\nfile content"));
        // line breaks in the header values start no header of their own
        assertFalse(get("/getfile?id=note.txt&contentType=text%2Fplain%0D%0AX-A:%201&name=n.txt%0D%0AX-B:%201").contains("\nX-"));
        // A path climbing out of the folder through ../ must not return the contents of the system
        // file.
        assertFalse(get("/getfile?id=..%2F..%2Fetc%2Fpasswd").contains("root:"));
    }

    @Test
    public void staticPagesAndUnknownPaths() throws Exception {
        startService();
        assertTrue(get("/donate.html").contains("<h2>Thank you for using EasySMS</h2>"));
        assertTrue(get("/style.css").contains("font-family"));
        byte[] favicon = getBytes("/favicon.ico");
        // The body length is the total minus the offset of the blank line and its 4 bytes.
        // ISO-8859-1 maps each byte to one char, so that offset is also a byte index.
        assertEquals(2238, favicon.length - new String(favicon, "ISO-8859-1").indexOf("\r\n\r\n") - 4);
        assertTrue(get("/nothing").startsWith("HTTP/1.1 404 NOT FOUND"));
    }

    private static boolean isPng(byte[] response) {
        String text = new String(response, java.nio.charset.StandardCharsets.ISO_8859_1);
        return text.contains("Content-Type: image/png") && body(text).startsWith("\u0089PNG");
    }

    private int read(long id) {
        // A missing row makes column give null, and parseInt then throws NumberFormatException.
        return Integer.parseInt(column("content://sms/" + id, "read"));
    }

    private String column(String uri, String column) {
        try (Cursor c = app.getContentResolver().query(Uri.parse(uri), new String[] {column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void setStatus(long id, int status) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("status", status);
        app.getContentResolver().update(Uri.parse("content://sms/" + id), values, null, null);
    }

    /** type:body of each row of a thread, oldest first. */
    private java.util.List<String> rows(int thread) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        // Rows are ordered by _id, which is insertion order rather than date order.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] {"type", "body"}, "thread_id=" + thread, null, "_id")) {
            while (c.moveToNext()) rows.add(c.getInt(0) + ":" + c.getString(1));
        }
        return rows;
    }
}
