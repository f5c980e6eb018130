/*
 * Starts the service and checks that it registers a FroyoStateListener with the TelephonyManager.
 * It then checks how battery broadcasts, signal strength and data state map to drawables, read
 * back through static getters. It also checks that the battery icon is served over HTTP, and that
 * battery updates stop once the service is destroyed.
 */
package org.privedex.easysms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import org.junit.Test;

/** The phone status listeners that a running service registers, and the icons they choose. */
public class StatusIconsTest extends ServiceTestBase {

    private void battery(int level, int plugged) {
        // The scale is 200, so the level counts out of 200: 20 gives 10 %, 200 gives 100 % and 100
        // gives 50 %. Idling the main looper delivers the broadcast before the caller reads the
        // icon.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 200)
            .putExtra("plugged", plugged));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listenersLiveWithTheServiceAndChooseTheIcons() throws Exception {
        startService();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        PhoneStateListener listener = shadowOf(tm).getListener();
        assertTrue(listener instanceof FroyoStateListener);

        battery(20, 0); // 10 %
        assertEquals(R.drawable.bat_15, BatteryListener.getLevel());
        battery(200, 1);
        assertEquals(R.drawable.charge_99, BatteryListener.getLevel());
        battery(100, 0);
        assertEquals(R.drawable.bat_50, BatteryListener.getLevel());
        assertTrue(get("/geticon?id=batt").contains("Content-Type: image/png"));

        // Before any service state or signal report arrives, the strength icon is expected to be
        // signal_9.
        assertEquals(R.drawable.signal_9, StateListener.getStrength());
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        listener.onServiceStateChanged(inService);
        // Pairs of ASU value and expected icon. The value 99 is expected to show signal_0, the
        // same as the weak value 2.
        int[][] asuToIcon = {{99, R.drawable.signal_0}, {2, R.drawable.signal_0}, {3, R.drawable.signal_1}, {7, R.drawable.signal_2},
            {8, R.drawable.signal_3}, {12, R.drawable.signal_4}};
        for (int[] c : asuToIcon) {
            listener.onSignalStrengthChanged(c[0]);
            assertEquals(c[1], StateListener.getStrength());
        }
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_HSPA);
        assertEquals(R.drawable.data_4, StateListener.getDataType());
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_HSPA);
        assertEquals(R.drawable.data_0, StateListener.getDataType());

        service.destroy();
        service = null;
        // After destroy, a level-10 broadcast must leave the icon at bat_50, so the battery
        // listener is expected to be unregistered with the service.
        battery(10, 0);
        assertEquals(R.drawable.bat_50, BatteryListener.getLevel());
    }
}
