/*
 * Runs as a single JUnit test under Robolectric, whose main loop polls lines queued by a daemon
 * standard-input reader and, after each line, advances the main looper by 50 ms, starts or
 * destroys the services the app asked for and prints newly received mail. A line holding only a
 * NUL character is queued when input ends; it stops the loop, which then stops the SMTP server and
 * destroys the services and the activity.
 */
package org.privedex.easysms.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.CheckBox;
import android.widget.EditText;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.mail.internet.MimeMessage;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.privedex.easysms.EMailConfigActivity;
import org.privedex.easysms.MainActivity;
import org.privedex.easysms.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the phone that runs the app (the start command): Robolectric hosts the app with
 * the PhoneProvider stand-in, opens MainActivity, presses the Wifi/USB start button, starts each
 * service the app asks the system for (and ends it when it stops itself), until standard input
 * ends. Lines on standard input: "sms NUMBER TEXT" delivers an incoming SMS, "mms NUMBER FILE"
 * an incoming MMS with that file as its part, "contact NAME NUMBER"
 * adds a contact, "email ID ADDRESS" gives contact ID an e-mail address, and "mailsetup HOST PORT
 * ADDRESS" fills the e-mail settings screen (plain SMTP) and presses Test, "cherry LOGIN PASSWORD"
 * saves the CherrySMS login in the settings screen, "press ID" presses a button of the settings
 * screen (wifionbutton, wifioffbutton, btonbutton, btoffbutton), and "btget PATH" sends an HTTP GET
 * as a remote Bluetooth device connected to the RFCOMM server (connecting anew when the server
 * closed the connection) and prints the answer. With EASYSMS_SMTP=PORT
 * in the environment a local SMTP server (GreenMail) runs on 127.0.0.1:PORT and prints what it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int contacts;
    private GreenMail smtp;
    private ActivityController<MainActivity> activity;
    private android.bluetooth.BluetoothSocket btSocket;
    private ShadowBluetoothSocket btDevice;
    private DataInputStream btIn;
    private int mails;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("easysms.log")) ShadowLog.stream = System.out;
        PhoneProvider.install();
        String smtpPort = System.getenv("EASYSMS_SMTP");
        if (smtpPort != null) {
            smtp = new GreenMail(new ServerSetup(Integer.parseInt(smtpPort), "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
            smtp.start();
            System.out.println("Phone: SMTP server on 127.0.0.1:" + smtpPort);
        }
        Application app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        activity.get().findViewById(R.id.wifionbutton).performClick();
        Queue<String> lines = new ConcurrentLinkedQueue<>();
        Thread stdin = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("\0");
        }, "stdin");
        stdin.setDaemon(true);
        stdin.start();
        int port = app.getSharedPreferences("EasySMS", 0).getInt("port", 2511);
        System.out.println("Phone: EasySMS serves http://localhost:" + port + "/ (end standard input to stop)");
        for (String line = ""; !"\0".equals(line); line = lines.poll()) {
            if (line != null) command(app, line.trim());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runServices(app);
            if (line == null) Thread.sleep(50);
            printMails();
        }
        if (smtp != null) smtp.stop();
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        activity.pause().stop().destroy();
    }

    private void command(Application app, String line) {
        String[] words = line.split("\\s+", 3);
        if (words[0].equals("sms") && words.length == 3) {
            ContentValues values = new ContentValues();
            values.put("address", words[1]);
            values.put("body", words[2]);
            app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
            System.out.println("Phone: SMS from " + words[1] + " received");
        } else if (words[0].equals("mms") && words.length == 3) {
            mms(app, words[1], new File(words[2]));
        } else if (words[0].equals("contact") && line.lastIndexOf(' ') > 8) {
            ContentValues values = new ContentValues();
            values.put("contact_id", ++contacts);
            values.put("raw_contact_id", contacts);
            values.put("display_name", line.substring(8, line.lastIndexOf(' ')));
            values.put("mimetype", PhoneProvider.PHONE);
            values.put("data1", line.substring(line.lastIndexOf(' ') + 1));
            values.put("data2", 2);
            app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), values);
            System.out.println("Phone: contact " + contacts + " added");
        } else if (words[0].equals("email") && words.length == 3) {
            ContentValues values = new ContentValues();
            values.put("contact_id", Integer.parseInt(words[1]));
            values.put("mimetype", "vnd.android.cursor.item/email_v2");
            values.put("data1", words[2]);
            app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), values);
            System.out.println("Phone: e-mail address added to contact " + words[1]);
        } else if (words[0].equals("cherry") && words.length == 3) {
            ((EditText) activity.get().findViewById(R.id.cherryloginField)).setText(words[1]);
            ((EditText) activity.get().findViewById(R.id.cherrypasswordField)).setText(words[2]);
            activity.get().findViewById(R.id.savebutton).performClick();
            System.out.println("Phone: CherrySMS login saved in the settings screen");
        } else if (words[0].equals("press") && words.length == 2) {
            activity.get().findViewById(app.getResources().getIdentifier(words[1], "id", app.getPackageName())).performClick();
            System.out.println("Phone: pressed " + words[1] + ": " + ShadowToast.getTextOfLatestToast());
        } else if (words[0].equals("btget") && words.length == 2) {
            btGet(words[1]);
        } else if (words[0].equals("mailsetup") && line.split("\\s+").length == 4) {
            mailSetup(line.split("\\s+"));
        } else if (!line.isEmpty()) {
            System.out.println("Phone: unknown command; use: sms NUMBER TEXT | mms NUMBER FILE | contact NAME NUMBER | email ID ADDRESS"
                + " | mailsetup HOST PORT ADDRESS | cherry LOGIN PASSWORD | press ID | btget PATH");
        }
    }

    /** An incoming MMS from number with the file as its only part, stored as the phone's MMS app does. */
    private void mms(Application app, String number, File file) {
        try {
            ContentValues pdu = new ContentValues();
            pdu.put("thread_id", Telephony.Threads.getOrCreateThreadId(app, number));
            pdu.put("date", System.currentTimeMillis() / 1000);
            pdu.put("sub", file.getName());
            String id = app.getContentResolver().insert(Uri.parse("content://mms"), pdu).getLastPathSegment();
            ContentValues part = new ContentValues();
            part.put("mid", id);
            String type = Files.probeContentType(file.toPath());
            part.put("ct", type == null ? "application/octet-stream" : type);
            part.put("name", file.getName());
            try (OutputStream out = app.getContentResolver().openOutputStream(app.getContentResolver().insert(Uri.parse("content://mms/part"), part))) {
                Files.copy(file.toPath(), out);
            }
            System.out.println("Phone: MMS from " + number + " received");
        } catch (Exception e) {
            System.out.println("Phone: MMS not stored: " + e);
        }
    }

    /** Fills the e-mail settings screen as its user would, presses Test and leaves the screen. */
    private void mailSetup(String[] words) {
        ActivityController<EMailConfigActivity> screen = Robolectric.buildActivity(EMailConfigActivity.class).setup();
        EMailConfigActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.serverEmailField)).setText(words[1]);
        ((EditText) activity.findViewById(R.id.portEmailField)).setText(words[2]);
        ((EditText) activity.findViewById(R.id.fromAddressEmailField)).setText(words[3]);
        ((EditText) activity.findViewById(R.id.loginEmailField)).setText(words[3]);
        ((CheckBox) activity.findViewById(R.id.sslField)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.tlsField)).setChecked(false);
        activity.findViewById(R.id.testemailbutton).performClick();
        System.out.println("Phone: e-mail settings screen says: " + ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
    }

    /** A remote device on RFCOMM channel 25: one GET, answered as a little-endian length and the response. */
    private void btGet(String path) {
        try {
            if (btSocket == null || !btSocket.isConnected()) { // connects anew once the server closed the connection
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
                btSocket = shadowOf(ShadowRfcommBluetoothAdapter.lastServerSocket).deviceConnected(device);
                btSocket.connect();
                btDevice = shadowOf(btSocket);
                btIn = new DataInputStream(btDevice.getOutputStreamSink());
            }
            btDevice.getInputStreamFeeder().write(("GET " + path + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            byte[] length = new byte[4];
            btIn.readFully(length);
            byte[] body = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
            btIn.readFully(body);
            System.out.println("Phone: Bluetooth answer, " + body.length + " bytes:\n" + new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.out.println("Phone: Bluetooth request failed (start the service with: press btonbutton): " + e);
        }
    }

    private void printMails() throws Exception {
        if (smtp == null) return;
        MimeMessage[] received = smtp.getReceivedMessages();
        for (; mails < received.length; mails++) {
            System.out.println("Phone: SMTP server got \"" + received[mails].getSubject() + "\" for "
                + received[mails].getAllRecipients()[0] + ":\n" + GreenMailUtil.getBody(received[mails]));
        }
    }

    /** Starts what the app asked for and ends the services that stopped themselves. */
    private void runServices(Application app) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> cls = serviceClass(intent);
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = services.remove(serviceClass(intent));
            if (controller != null) controller.destroy();
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                it.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
