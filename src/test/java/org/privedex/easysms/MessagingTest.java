package org.privedex.easysms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;

/** MessageHelper sending and storing, and the delivery reports that MessageDeliveryReceiver writes. */
public class MessagingTest extends ServiceTestBase {
    /**
     * 200 'x' characters, made by replacing the NULs of a new char array. That is more than the
     * 160 a single GSM 7-bit SMS holds, so the text is sent in two parts.
     */
    private static final String LONG_TEXT = new String(new char[200]).replace('\0', 'x');

    @Before
    public void createService() {
        // Only created, because sendSMS uses it as the context for sending and storing.
        service = Robolectric.buildService(Wifi_USBService.class).create();
    }

    private String row(int thread) {
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] {"type", "status"}, "thread_id=" + thread, null, null)) {
            // Returns null when the thread has no row.
            return c.moveToFirst() ? c.getInt(0) + "/" + c.getInt(1) : null;
        }
    }

    private ShadowSmsManager.TextMultipartParams sent() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    private void report(PendingIntent intent, int resultCode) throws Exception {
        intent.send(app, resultCode, null);
        // Idling delivers the broadcast to its receiver before the test reads the row or MONITOR.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void directSendSplitsTheTextAndReportsUpdateTheRow() throws Exception {
        prefs().edit().putBoolean(MainActivity.DIRECT_SEND, true).commit();
        int[] threads = MessageHelper.sendSMS(service.get(), new String[] {"+4930555"}, LONG_TEXT, 0, "carrier");
        assertArrayEquals(new int[] {threadOf("+4930555")}, threads);
        // Right after sending, the row is in the outbox (4) with no status.
        assertEquals("4/-1", row(threads[0]));
        ShadowSmsManager.TextMultipartParams params = sent();
        assertEquals("+4930555", params.getDestinationAddress());
        assertEquals(2, params.getParts().size());
        List<PendingIntent> reports = params.getDeliveryIntents();
        // Only the last part carries a delivery intent; the first part's slot is null.
        assertNull(reports.get(0));
        // MONITOR holds exactly one entry for this message. Its value counts the parts sent
        // successfully against the total.
        String id = MessageHelper.MONITOR.keySet().iterator().next();
        report(params.getSentIntents().get(0), Activity.RESULT_OK);
        // One successful part of two gives {1, 2}, and the row stays in the outbox until every
        // part is reported.
        assertArrayEquals(new int[] {1, 2}, MessageHelper.MONITOR.get(id));
        assertEquals("4/-1", row(threads[0]));
        report(params.getSentIntents().get(1), Activity.RESULT_OK);
        assertArrayEquals(new int[] {2, 2}, MessageHelper.MONITOR.get(id));
        // After the second part succeeds, the row becomes sent (2) with status pending (64) while
        // it waits for the delivery report.
        assertEquals("2/64", row(threads[0]));
        report(reports.get(1), Activity.RESULT_OK);
        // The delivery report on the last part marks the row complete (0).
        assertEquals("2/0", row(threads[0]));
    }

    @Test
    public void failedPartsAndUnrequestedReports() throws Exception {
        prefs().edit().putBoolean(MainActivity.DIRECT_SEND, true).putBoolean(MainActivity.REQ_REPORT, false).commit();
        int thread = MessageHelper.sendSMS(service.get(), new String[] {"+4930555"}, LONG_TEXT, 0, "carrier")[0];
        ShadowSmsManager.TextMultipartParams params = sent();
        // With REQ_REPORT off, not even the last part gets a delivery intent.
        assertNull(params.getDeliveryIntents().get(1));
        String id = MessageHelper.MONITOR.keySet().iterator().next();
        report(params.getSentIntents().get(0), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // A failed part does not raise the success count, so the value stays at {0, 2}.
        assertArrayEquals(new int[] {0, 2}, MessageHelper.MONITOR.get(id));
        report(params.getSentIntents().get(1), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // Once both parts have failed, the row becomes failed (5).
        assertEquals("5/-1", row(thread));
        int other = MessageHelper.sendSMS(service.get(), new String[] {"+4940777"}, "short", 0, "carrier")[0];
        report(sent().getSentIntents().get(0), Activity.RESULT_OK);
        // A one-part message without a requested report goes straight to sent (2) with no pending
        // status, because no delivery report will come.
        assertEquals("2/-1", row(other));
    }

    @Test
    public void oneThreadIdPerNumberAndZeroForAFailedNumber() {
        prefs().edit().putBoolean(MainActivity.DIRECT_SEND, true).commit();
        // The empty number still gets a thread and a failed row (5), but its slot in the result is
        // 0, while the other numbers get their thread ids in input order.
        int[] threads = MessageHelper.sendSMS(service.get(), new String[] {"+4930555", "", "0301234"}, "hi", 0, "carrier");
        assertArrayEquals(new int[] {threadOf("+4930555"), 0, threadOf("0301234")}, threads);
        assertEquals("5/-1", row(threadOf("")));
    }

    @Test
    public void withoutDirectSendTheMessageIsQueuedForTheMessagingApp() {
        int thread = MessageHelper.sendSMS(service.get(), new String[] {"+4930555"}, "hi", 0, "carrier")[0];
        // Without direct send, the row is stored as queued (6), and a SEND_MESSAGE broadcast asks
        // the messaging app to send it.
        assertEquals("6/-1", row(thread));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
            .anyMatch(i -> "com.android.mms.transaction.SEND_MESSAGE".equals(i.getAction())));
    }
}
