/*
 * Stores SMS in one conversation and renders it through the HTTP /showthread page, checking how
 * smileys, links, the contact picture, time offsets and message order appear. message remembers
 * the thread of the number it writes to. show switches off any settings it is given, starts the
 * service only on its first call and fetches the page for that thread, so one test can render the
 * same conversation before and after a setting changes.
 */
package org.privedex.easysms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The settings that change how /showthread shows a conversation. */
public class DisplaySettingsTest extends ServiceTestBase {
    private String thread;

    /**
     * Settings are only ever switched off, and show() with no arguments renders with the defaults.
     * Because the service is started once, a later call depends on the page reading the
     * preferences on each request.
     */
    private String show(String... settings) throws Exception {
        for (String setting : settings) prefs().edit().putBoolean(setting, false).commit();
        if (service == null) startService();
        return get("/showthread?thread=" + thread);
    }

    private void message(String text, long date) {
        // Every message goes to the same number, so they all share one thread, and thread is
        // refreshed from it after each write.
        sms("+4930555", text, 1, 1, date);
        thread = Integer.toString(threadOf("+4930555"));
    }

    @Test
    public void smileysBecomeIconsLongestFirstAfterEscaping() throws Exception {
        message("<i>0:-) & :-) :'(", 1000);
        String page = show();
        // HTML is escaped before smileys are replaced, so "<i>" becomes "&lt;i&gt;". "0:-)" turns
        // into the angel icon as a whole instead of leaving a "0" before the shorter ":-)", and
        // the "&" inside each icon URL appears as "&amp;".
        assertTrue(page.contains("&lt;i&gt;<img src=\"/geticon?id=emo&amp;param=angel\" alt=\"angel\"/> &amp; "
            + "<img src=\"/geticon?id=emo&amp;param=happy\" alt=\"happy\"/> <img src=\"/geticon?id=emo&amp;param=crying\""));
        assertTrue(show(MainActivity.SHOW_SMILEYS).contains("&lt;i&gt;0:-) &amp; :-) :&#39;("));
    }

    @Test
    public void addressesBecomeLinksThatOpenANewWindow() throws Exception {
        message("see www.example.org/a?b=1&c=2 or https://x.example/:P", 1000);
        String page = show();
        assertTrue(page.contains("see <a href=\"http://www.example.org/a?b=1&amp;c=2\" target=\"_blank\">www.example.org/a?b=1&amp;c=2</a>"));
        assertTrue(page.contains("<a href=\"https://x.example/:P\" target=\"_blank\">"));
        page = show(MainActivity.SHOW_LINKS);
        // With links off, the address stays plain text but is still escaped, and no anchor
        // starting with http appears anywhere.
        assertTrue(page.contains("see www.example.org/a?b=1&amp;c=2 or https") && !page.contains("<a href=\"http"));
    }

    @Test
    public void contactPictureHeadsThePageOnlyWithShowPictures() throws Exception {
        message("hi", 1000);
        assertTrue(show().contains("<img width=48 height=48 src=\"/getpicture?id=0\"/>"));
        assertFalse(show(MainActivity.SHOW_PICTURES).contains("/getpicture"));
    }

    @Test
    public void datesAreShiftedAndOldStyleOrderNeedsTheKey() throws Exception {
        long hour = 3600000L;
        long now = System.currentTimeMillis();
        message("first", now - 3 * hour);
        message("second", now - 2 * hour);
        prefs().edit().putInt(MainActivity.TIMEZONE_OFFSET, -1).putBoolean(MainActivity.THREAD_OLDSTYLE, true).commit();
        String page = show();
        // An offset of -1 moves the shown time back one hour: the message stored at now minus 3
        // hours is printed with the formatted time of now minus 4 hours.
        assertTrue(page.contains(Util.format(app, now - 4 * hour) + "</td><td>\r\nfirst"));
        // without the key package thread-oldstyle is ignored: newest first
        assertTrue(page.indexOf("second") < page.indexOf("first"));
    }
}
