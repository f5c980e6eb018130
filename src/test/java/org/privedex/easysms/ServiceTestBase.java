/*
 * Shared Robolectric base for the service tests. Before each test it installs PhoneProvider, picks
 * a port the system reports free and stores it in the preferences for the service to use. Tests
 * start Wifi_USBService through startService, which waits until a socket connects, then talk to it
 * with raw HTTP/1.1 GETs. After each test the service is destroyed and the static caches of Util,
 * HttpActionShowThread and MessageHelper are emptied, since statics outlive a test and would carry
 * data into the next one.
 */
package org.privedex.easysms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.privedex.easysms.stubs.PhoneProvider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The phone stand-in, the Wifi/USB service on a free port, and an HTTP client for it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    protected Application app;
    protected PhoneProvider phone;
    protected ServiceController<Wifi_USBService> service;
    protected int port;

    @Before
    public void setUpPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        phone = PhoneProvider.install();
        // Binding port 0 lets the system choose an unused port. The socket is closed at once, so
        // another process could take the port before the service binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // commit writes synchronously, so the port is stored before any service start reads it.
        prefs().edit().putInt(MainActivity.PORT, port).commit();
    }

    @After
    public void tearDownCaches() {
        if (service != null) service.destroy();
        phone.shutdown();
        Util.CACHE_NUMBER_TO_NAME_N_CONTACTID.clear();
        Util.CACHE_CONTACTID_TO_NAME.clear();
        Util.CACHE_CONTACTID_TO_EMAILS.clear();
        Util.CACHE_THREAD_TO_VARIOUS.clear();
        HttpActionShowThread.THREAD_CACHE.clear();
        MessageHelper.MONITOR.clear();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(MainActivity.EASY_SMS_SP, 0);
    }

    /** The next service start that the app asked the system for, once the main looper has run. */
    protected Intent nextStart() {
        // Idling the main looper first runs work queued on the main thread, so starts requested
        // from there are recorded. getNextStartedService gives null when no start was requested.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Starts the service with the intent the app sent and waits until its server answers. */
    protected void startService(Intent intent) throws Exception {
        startService(intent, InetAddress.getByName("127.0.0.1"));
    }

    /** The same, waiting until the server answers at the given address. */
    protected void startService(Intent intent, InetAddress address) throws Exception {
        // create and startCommand with start id 1 run onCreate and onStartCommand with the given
        // intent. The loop below then polls, because the test cannot call the server before it
        // accepts connections.
        service = Robolectric.buildService(Wifi_USBService.class, intent).create().startCommand(0, 1);
        // Tries up to 100 times, 50 ms apart, so about five seconds. A successful connect counts
        // as the server being up, and the probe socket is closed right away.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket(address, port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("server did not start on " + port);
    }

    protected void startService() throws Exception {
        startService(new Intent(app, Wifi_USBService.class).putExtra("action", "manual-on"));
    }

    /** The whole response, headers included, of a GET with optional request headers. */
    protected String get(String path, String... headers) throws Exception {
        return new String(getBytes(path, headers), StandardCharsets.UTF_8);
    }

    protected byte[] getBytes(String path, String... headers) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            // A blank line ends the request, so each extra header must carry its own CRLF, as the
            // callers pass them. No Connection header is sent, so transferTo returns only when the
            // server closes the socket. A server that kept the socket open would hang the test.
            out.write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n" + String.join("", headers) + "\r\n")
                .getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toByteArray();
        }
    }

    /** Inserts an SMS row as the phone would and returns its id. */
    protected long sms(String address, String body, int type, int read, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("type", type);
        values.put("read", read);
        values.put("date", date);
        // The last path segment of the returned URI is parsed as the new row id.
        return Long.parseLong(app.getContentResolver().insert(Uri.parse("content://sms"), values).getLastPathSegment());
    }

    protected void contact(int id, String name, String mimetype, String data1) {
        ContentValues values = new ContentValues();
        values.put("contact_id", id);
        values.put("raw_contact_id", id);
        values.put("display_name", name);
        values.put("mimetype", mimetype);
        values.put("data1", data1);
        values.put("data2", 2);
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), values);
    }

    protected int threadOf(String address) {
        // getOrCreateThreadId gives the existing id for an address that already has messages, so
        // tests can call it after inserting rows to find their thread.
        return (int) android.provider.Telephony.Threads.getOrCreateThreadId(app, address);
    }
}
