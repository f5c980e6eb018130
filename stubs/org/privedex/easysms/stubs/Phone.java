package org.privedex.easysms.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.privedex.easysms.MainActivity;
import org.privedex.easysms.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for the phone that runs the app (the start command): Robolectric hosts the app with
 * the PhoneProvider stand-in, opens MainActivity, presses the Wifi/USB start button, starts each
 * service the app asks the system for (and ends it when it stops itself), until standard input
 * ends. Lines on standard input: "sms NUMBER TEXT" delivers an incoming SMS, "contact NAME NUMBER"
 * adds a contact.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int contacts;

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
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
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
        }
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
        } else if (!line.isEmpty()) {
            System.out.println("Phone: unknown command; use: sms NUMBER TEXT | contact NAME NUMBER");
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
