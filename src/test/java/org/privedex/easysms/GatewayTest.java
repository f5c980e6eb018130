package org.privedex.easysms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.net.Uri;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Test;
import org.privedex.easysms.stubs.SmsGateways;

/** Sending through the CherrySMS and ChompSMS gateways, against their stand-ins. */
public class GatewayTest extends ServiceTestBase {
    private HttpServer gateway;

    @After
    public void stopGateway() {
        gateway.stop(0);
    }

    private int sentRows() {
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms/sent"), null, null, null, null)) {
            return c.getCount();
        }
    }

    private String cherryButton(String password) throws Exception {
        // The gateway account has login "cherry", password "pw" and 5 credits. The preferences get
        // the same login and whichever password the test passes, so "wrong" causes a refused
        // login.
        gateway = SmsGateways.cherrySms(new SmsGateways.Account("cherry", "pw", 5));
        prefs().edit().putString(MainActivity.CHERRYSMS_LOGIN, "cherry").putString(MainActivity.CHERRYSMS_PWD, password).commit();
        sms("+4930555", "hi", 1, 1, 1000);
        startService();
        return get("/showthread?thread=" + threadOf("+4930555") + "&action=cherrysms&text=via+cherry");
    }

    @Test
    public void cherrySmsButtonSendsAndStoresCreditsAndTheSentRow() throws Exception {
        String page = cherryButton("pw");
        assertTrue(page.contains("<p><b>sent</b></p>"));
        // One message costs one credit: 5 on the account leaves 4 stored in the preferences.
        assertEquals(4, prefs().getInt(MainActivity.CHERRYSMS_CREDITS, 0));
        assertEquals(1, sentRows());
        assertTrue(page.contains("name=\"cherrysms\""));
        // hidden by the setting; ChompSMS needs the key package besides a token
        prefs().edit().putBoolean(MainActivity.CHERRYSMS_BUTTON, true).putString(MainActivity.CHOMPSMS_TOKEN, "t").commit();
        // Thread 1 is requested directly. With CHERRYSMS_BUTTON set, the CherrySMS button is
        // hidden, and the token alone does not show the ChompSMS one.
        page = get("/showthread?thread=1");
        assertFalse(page.contains("name=\"cherrysms\"") || page.contains("name=\"chompsms\""));
    }

    @Test
    public void refusedCherrySmsLoginShowsItsErrorText() throws Exception {
        assertTrue(cherryButton("wrong").contains("<p><b>CherrySMS: login failed, check login and password</b></p>"));
        assertEquals(0, sentRows());
    }

    @Test
    public void chompSmsSendsWithTheStoredTokenAndRefusesABadOne() throws Exception {
        // The first argument, the login, is null because this gateway is reached with the token
        // only. The account starts with 3 credits, so one send leaves 2 stored.
        SmsGateways.Account account = new SmsGateways.Account(null, "token", 3);
        gateway = SmsGateways.chompSms(account);
        prefs().edit().putString(MainActivity.CHOMPSMS_TOKEN, "token").commit();
        // The service is only created, not started, because sendSMS needs it only as its context.
        service = org.robolectric.Robolectric.buildService(Wifi_USBService.class).create();
        int[] threads = MessageHelper.sendSMS(service.get(), new String[] {"+4930555"}, "via chomp", 0, "chompsms");
        assertEquals(threadOf("+4930555"), threads[0]);
        assertEquals(2, prefs().getInt(MainActivity.CHOMPSMS_CREDITS, 0));
        assertEquals(1, sentRows());
        prefs().edit().putString(MainActivity.CHOMPSMS_TOKEN, "bad").commit();
        try {
            MessageHelper.sendSMS(service.get(), new String[] {"+4930555"}, "again", 0, "chompsms");
            // fail() makes the test fail if sendSMS returns normally for a refused token.
            fail();
        } catch (RuntimeException e) {
            // The gateway's error text reaches the caller as the RuntimeException message.
            assertEquals("error: Invalid voucher token", e.getMessage());
        }
        // The refused send adds no sent row, so the count stays at the one from the first send.
        assertEquals(1, sentRows());
    }
}
