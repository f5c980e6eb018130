/*
 * Drives BluetoothService under Robolectric: the main screen's buttons, or a direct start command,
 * deliver an "action" extra of "manual-on" or "manual-off", and an adapter state broadcast starts
 * or stops the service when AUTO_BT is on. The service publishes its listening socket in the
 * static btServerSocket and serves from the static serverThread. A simulated remote device
 * connects to the last server socket the shadow adapter created, writes raw GET requests into its
 * socket's input feeder and reads length-prefixed responses from the output sink. The server runs
 * on its own thread, so the tests poll with waitFor rather than idling a looper.
 */
package org.privedex.easysms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.privedex.easysms.stubs.ShadowRfcommBluetoothAdapter;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth service: buttons, automatic start, and HTTP over RFCOMM channel 25. */
public class BluetoothTest extends ServiceTestBase {
    /**
     * Held in a field so the After hook can destroy whichever service a test built, which closes
     * its server before the next test runs.
     */
    private ServiceController<BluetoothService> bluetooth;

    @After
    public void stopBluetooth() {
        if (bluetooth != null) bluetooth.destroy();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart, so about 5 seconds. The assertion after the loop
        // turns a condition that never becomes true into a test failure instead of a hang.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** A remote device that connects to the server once it listens. */
    private static android.bluetooth.BluetoothSocket connectDevice(String address) throws Exception {
        // The device can only connect once the service thread has created its server socket, so it
        // waits for the static field first.
        waitFor(() -> BluetoothService.btServerSocket != null);
        android.bluetooth.BluetoothSocket device = shadowOf(ShadowRfcommBluetoothAdapter.lastServerSocket).deviceConnected(
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        device.connect();
        return device;
    }

    /** One request over the connection: the 4-byte little-endian length, then the response. */
    private static String request(ShadowBluetoothSocket socket, DataInputStream in, String path) throws Exception {
        // The feeder is the device-side input of the socket the server reads from, so bytes
        // written here arrive at the service as a request.
        OutputStream out = socket.getInputStreamFeeder();
        out.write(("GET " + path + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        byte[] prefix = new byte[4];
        in.readFully(prefix);
        // Decodes four little-endian bytes, masking each with 0xff so a negative signed byte does
        // not spread ones into the higher bits. For example, 0x10 0x01 0x00 0x00 gives 0x0110 =
        // 272.
        int length = (prefix[0] & 0xff) | (prefix[1] & 0xff) << 8 | (prefix[2] & 0xff) << 16 | (prefix[3] & 0xff) << 24;
        byte[] body = new byte[length];
        in.readFully(body);
        return new String(body, StandardCharsets.UTF_8);
    }

    @Test
    public void buttonsStartTheServerThatAnswersARemoteDeviceUntilItLeaves() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().findViewById(R.id.btonbutton).performClick();
        assertEquals("Bluetooth Service started", ShadowToast.getTextOfLatestToast());
        Intent on = nextStart();
        assertEquals("manual-on", on.getStringExtra("action"));
        // The intent recorded from the button click is replayed into a real service controller,
        // because the click itself only records the start request.
        bluetooth = Robolectric.buildService(BluetoothService.class, on).create().startCommand(0, 1);
        android.bluetooth.BluetoothSocket device = connectDevice("00:11:22:33:44:55");
        ShadowBluetoothSocket socket = shadowOf(device);
        DataInputStream in = new DataInputStream(socket.getOutputStreamSink());

        String css = request(socket, in, "/style.css");
        // The length bounds show that a response longer than 256 bytes still arrives as one
        // length-prefixed message.
        assertTrue(css.length() > 256 && css.length() <= 512); // two chunks
        assertTrue(css.startsWith("HTTP/1.1 200 OK") && css.endsWith("cursor:default; }\r\n\r\n"));
        assertTrue(request(socket, in, "/nothing").startsWith("HTTP/1.1 404 NOT FOUND"));

        // Closing the feeder ends the server's reads on this connection, and the service then
        // stops itself. That happens on the server thread, so the test polls for it.
        socket.getInputStreamFeeder().close();
        waitFor(() -> shadowOf(bluetooth.get()).isStoppedBySelf());
        assertFalse(device.isConnected());

        screen.get().findViewById(R.id.btoffbutton).performClick();
        assertEquals("Bluetooth Service stopped", ShadowToast.getTextOfLatestToast());
        assertEquals("manual-off", nextStart().getStringExtra("action"));
    }

    @Test
    public void stopButtonClosesAWaitingServer() throws Exception {
        bluetooth = Robolectric.buildService(BluetoothService.class).create();
        // Calling onStartCommand directly is the only way to pass a null intent, which the
        // controller's startCommand never delivers.
        bluetooth.get().onStartCommand(null, 0, 1); // a sticky restart after the process died starts it
        waitFor(() -> BluetoothService.btServerSocket != null);
        bluetooth.withIntent(new Intent().putExtra("action", "manual-off")).startCommand(0, 2);
        // Checked right after the command returns, so the manual-off command clears btServerSocket
        // synchronously. The thread's end is only awaited afterwards.
        assertNull(BluetoothService.btServerSocket);
        waitFor(() -> BluetoothService.serverThread == null);
        assertTrue(shadowOf(bluetooth.get()).isStoppedBySelf());
    }

    @Test
    public void stopEndsTheConnectionAndTheNextStartServesAlone() throws Exception {
        bluetooth = Robolectric.buildService(BluetoothService.class, new Intent().putExtra("action", "manual-on")).create().startCommand(0, 1);
        android.bluetooth.BluetoothSocket first = connectDevice("00:11:22:33:44:55");
        assertTrue(request(shadowOf(first), new DataInputStream(shadowOf(first).getOutputStreamSink()), "/style.css").startsWith("HTTP/1.1 200"));
        // Captured before the stop so the test can later prove that the first server thread ends
        // rather than keeps running beside the new one.
        Thread old = BluetoothService.serverThread;
        bluetooth.withIntent(new Intent().putExtra("action", "manual-off")).startCommand(0, 2);
        assertFalse(first.isConnected());

        bluetooth.withIntent(new Intent().putExtra("action", "manual-on")).startCommand(0, 3);
        waitFor(() -> BluetoothService.btServerSocket != null);
        shadowOf(first).getInputStreamFeeder().close(); // the old thread's reads end too
        // The join has a 5-second limit, so a thread that never finishes fails the isAlive check
        // instead of blocking the test.
        old.join(5000);
        assertFalse(old.isAlive());
        // A second device address shows that the new server accepts a fresh connection after the
        // old one was closed.
        android.bluetooth.BluetoothSocket second = connectDevice("00:11:22:33:44:66");
        assertTrue(request(shadowOf(second), new DataInputStream(shadowOf(second).getOutputStreamSink()), "/style.css").startsWith("HTTP/1.1 200"));
    }

    @Test
    public void adapterStateStartsAndStopsTheServiceWhenAutoBtIsOn() {
        // AUTO_BT is at its default here, so STATE_ON produces an automatic start whose intent
        // carries no action extra.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Intent auto = nextStart();
        assertEquals(BluetoothService.class.getName(), auto.getComponent().getClassName());
        assertFalse(auto.hasExtra("action"));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // The main looper is idled before the stopped-service record is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // commit writes synchronously, so the next broadcast already sees AUTO_BT false and no
        // start is recorded.
        prefs().edit().putBoolean(MainActivity.AUTO_BT, false).commit();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertNull(nextStart());
    }
}
