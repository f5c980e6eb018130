/*
 * Covers starting and stopping the service. The settings-screen buttons and the shortcut
 * activities only request a start carrying an action extra. nextStart picks that intent up, and
 * startService or deliver passes it to the service. Broadcasts for Wifi network, supplicant, Wifi
 * state and USB storage are checked for the action they request, depending on AUTO_WIFI,
 * RESTRICT_WIFI with its SSID list, and ADB. The static usb and wifi flags of Wifi_USBService
 * persist between tests, so they are reset after each one.
 */
package org.privedex.easysms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Starting and stopping the Wifi/USB service: buttons, shortcuts and the automatic receiver. */
public class WifiUsbServiceTest extends ServiceTestBase {

    @After
    public void resetConnections() {
        Wifi_USBService.usb = false;
        Wifi_USBService.wifi = false;
    }

    private boolean listening() {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private void deliver(Intent intent) throws Exception {
        // Start id 2 follows the first start. The loop then waits up to 40 × 50 ms, two seconds,
        // while the port still answers. It returns at once if the port is already closed, and a
        // server that keeps running costs the full wait.
        service.withIntent(intent).startCommand(0, 2);
        for (int i = 0; i < 40 && listening(); i++) Thread.sleep(50);
    }

    @Test
    public void buttonsStartAndStopTheServerOnTheStoredPort() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().findViewById(R.id.wifionbutton).performClick();
        assertEquals("Wifi/USB Service started", ShadowToast.getTextOfLatestToast());
        Intent on = nextStart();
        assertEquals("manual-on", on.getStringExtra("action"));
        startService(on);
        // A null intent and an intent without an action are both expected to leave the running
        // server untouched.
        service.get().onStartCommand(null, 0, 2); // a sticky restart after the process died
        service.get().onStartCommand(new Intent(), 0, 3);
        assertTrue(get("/").contains("<iframe src=\"/getthreads?\""));
        // The service is expected to run in the foreground under notification id 1.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());

        screen.get().findViewById(R.id.wifioffbutton).performClick();
        assertEquals("Wifi/USB Service stopped", ShadowToast.getTextOfLatestToast());
        deliver(nextStart());
        assertFalse(listening());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void shortcutsAskForStartAndStop() {
        ActivityController<Wifi_USBStartServiceActivity> start = Robolectric.buildActivity(Wifi_USBStartServiceActivity.class).create();
        // The shortcut activity finishes itself right after requesting the start.
        assertTrue(start.get().isFinishing());
        assertEquals("manual-on", nextStart().getStringExtra("action"));
        Robolectric.buildActivity(Wifi_USBStopServiceActivity.class).create();
        assertEquals("manual-off", nextStart().getStringExtra("action"));
        assertEquals("Wifi/USB Service stopped", ShadowToast.getTextOfLatestToast());
    }

    private Intent wifiState(NetworkInfo.State state, String ssid) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The broadcast carries only the NetworkInfo, so the SSID is set on the WifiManager's
        // connection info. The SSID test below depends on it being there.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
            true, state);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra("networkInfo", network);
    }

    @Test
    public void wifiConnectStartsAndDisconnectStopsWhenAutoWifiIsOn() {
        app.sendBroadcast(wifiState(NetworkInfo.State.CONNECTED, "home"));
        Intent start = nextStart();
        assertEquals("wifi-on", start.getStringExtra("action"));
        // Without RESTRICT_WIFI, the start does not ask to bind to the Wifi interface only.
        assertFalse(start.getBooleanExtra("restrict-interface", false));
        app.sendBroadcast(wifiState(NetworkInfo.State.DISCONNECTED, "home"));
        assertEquals("wifi-off", nextStart().getStringExtra("action"));
        // CONNECTING requests nothing. A supplicant disconnect and a disabling Wifi state each
        // request wifi-off, and the enabled state requests nothing.
        app.sendBroadcast(wifiState(NetworkInfo.State.CONNECTING, "home"));
        assertNull(nextStart());
        app.sendBroadcast(new Intent("android.net.wifi.supplicant.CONNECTION_CHANGE").putExtra("connected", false));
        assertEquals("wifi-off", nextStart().getStringExtra("action"));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra("wifi_state", WifiManager.WIFI_STATE_ENABLED));
        assertNull(nextStart());
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra("wifi_state", WifiManager.WIFI_STATE_DISABLING));
        assertEquals("wifi-off", nextStart().getStringExtra("action"));

        // AUTO_WIFI acted as on without being set, and turning it off stops the automatic start.
        prefs().edit().putBoolean(MainActivity.AUTO_WIFI, false).commit();
        app.sendBroadcast(wifiState(NetworkInfo.State.CONNECTED, "home"));
        assertNull(nextStart());
    }

    @Test
    public void ssidRestrictionAllowsOnlyTheListedNetworks() {
        // The list is split at semicolons with surrounding spaces ignored, so cafe is allowed and
        // home is refused with a toast.
        prefs().edit().putBoolean(MainActivity.RESTRICT_WIFI, true).putString(MainActivity.WIFI_SSIDS, "office; cafe").commit();
        app.sendBroadcast(wifiState(NetworkInfo.State.CONNECTED, "home"));
        assertNull(nextStart());
        assertEquals("EasySMS autostart forbidden, no allowed Wifi found", ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(wifiState(NetworkInfo.State.CONNECTED, "cafe"));
        assertTrue(nextStart().getBooleanExtra("restrict-interface", false));
    }

    @Test
    public void restrictedServerListensOnTheWifiInterfaceOnly() throws Exception {
        // Takes the last IPv4 address of the first interface named wlan0 or eth0 that has one on
        // the host running the test.
        InetAddress wifi = null; // the IPv4 address of the Wifi interface, where the host has one
        for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (wifi == null && (i.getName().equals("wlan0") || i.getName().equals("eth0"))) {
                for (InetAddress a : Collections.list(i.getInetAddresses())) {
                    if (a instanceof Inet4Address) wifi = a;
                }
            }
        }
        startService(new Intent().putExtra("action", "wifi-on").putExtra("restrict-interface", true),
            wifi == null ? InetAddress.getLoopbackAddress() : wifi);
        // Without such an interface, the server is expected to be reachable over loopback. With
        // one, it listens on that address only, so loopback must be refused.
        assertEquals(wifi == null, listening());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void usbConnectStartsOnlyWithAdbAndWifiOffKeepsServingUsb() throws Exception {
        // With ADB off, a USB connection requests nothing. After ADB is enabled, the same
        // broadcast requests usb-on.
        app.sendBroadcast(new Intent("android.intent.action.UMS_CONNECTED"));
        assertNull(nextStart());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        app.sendBroadcast(new Intent("android.intent.action.UMS_CONNECTED"));
        Intent usbOn = nextStart();
        assertEquals("usb-on", usbOn.getStringExtra("action"));
        startService(usbOn);
        // wifi-off while USB is connected must keep the server up. Only the USB disconnect, with
        // ADB now off, stops it.
        deliver(new Intent(app, Wifi_USBService.class).putExtra("action", "wifi-off"));
        assertTrue(listening());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
        app.sendBroadcast(new Intent("android.intent.action.UMS_DISCONNECTED"));
        deliver(nextStart());
        assertFalse(listening());
    }
}
