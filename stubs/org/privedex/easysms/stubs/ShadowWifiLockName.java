/*
 * toString always gives the fixed text WifiLock, not the tag and state that a phone's lock prints.
 */
package org.privedex.easysms.stubs;

import android.net.wifi.WifiManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for the phone's Wifi lock: Robolectric's lock has no binder, so WifiLock.toString(),
 * which the service logs, throws. Keeps the stock shadow's acquire/release/isHeld.
 */
@Implements(WifiManager.WifiLock.class)
public class ShadowWifiLockName extends ShadowWifiManager.ShadowWifiLock {
    @Implementation
    @Override
    public String toString() {
        return "WifiLock";
    }
}
