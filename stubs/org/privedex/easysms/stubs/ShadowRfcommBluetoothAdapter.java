/*
 * listenUsingRfcommOn makes a Robolectric shadow server socket on the given channel and keeps the
 * newest one in lastServerSocket for a test to reach.
 */
package org.privedex.easysms.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

/**
 * Stand-in for the phone's Bluetooth RFCOMM server socket, on top of Robolectric's Bluetooth shadows:
 * Robolectric 4.18.1 does not shadow the hidden BluetoothAdapter.listenUsingRfcommOn(int).
 * Extends the stock shadow so everything else (getDefaultAdapter, getRemoteDevice, ...) keeps working.
 */
@Implements(BluetoothAdapter.class)
public class ShadowRfcommBluetoothAdapter extends ShadowBluetoothAdapter {
    /** The server socket last opened, for a remote device to connect to. */
    public static volatile BluetoothServerSocket lastServerSocket;

    @Implementation
    protected BluetoothServerSocket listenUsingRfcommOn(int channel) {
        lastServerSocket = ShadowBluetoothServerSocket.newInstance(BluetoothSocket.TYPE_RFCOMM, true, true, channel);
        return lastServerSocket;
    }
}
