/*
 * Keeps the phone's latest service state, signal strength in ASU and data connection type in
 * static fields written by Android telephony callbacks, and turns them into drawable resource ids
 * for display. The fields are static, so the static getters return whatever the most recent
 * callback on any instance stored. Before any callback arrives, inService is false, getStrength
 * gives signal_9 and getDataType gives data_0.
 */
package org.privedex.easysms;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

public class StateListener extends PhoneStateListener {
    private static final String LOGTAG = "EasySMS." + StateListener.class.getSimpleName();

    /**
     * Stays null until the first onServiceStateChanged, and inService treats null as out of
     * service.
     */
    protected static ServiceState serviceState;
    protected static int dataType = R.drawable.data_0;
    protected static int asu;

    public static boolean inService() {        
        boolean result = ((serviceState != null) &&
                          (serviceState.getState() ==
                           ServiceState.STATE_IN_SERVICE));
        Log.d(LOGTAG, "Returning inService " + result);
        return result;
    }
    
    public static int getStrength() {
        // Used whenever the phone is not in service, including before any service state has been
        // received.
        int strength = R.drawable.signal_9;
        if (inService()) {
            // An ASU of 99 means the signal is unknown, so it shows the same empty icon as a very
            // weak signal. For example, asu 10 fails the check for 12 or more, passes the check
            // for 8 or more, and gives signal_3.
            if ((asu <= 2) || (asu == 99)) {
                strength = R.drawable.signal_0;
            } else {
                if (asu >= 12) {
                    strength = R.drawable.signal_4;
                } else if (asu >= 8) {
                    strength = R.drawable.signal_3;
                } else if (asu >= 5) {
                    strength = R.drawable.signal_2;
                } else {
                    strength = R.drawable.signal_1;
                }
            }
        }
        Log.d(LOGTAG, "Returning strength " + strength);
        return strength;
    }
    
    public static int getDataType() {
        Log.d(LOGTAG, "Returning dataType " + dataType);
        return dataType;
    }

    // get the current mobile network state
    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        Log.d(LOGTAG, "Data connection changed: " + state + "/" + networkType);
        // Any state other than connected resets the icon to data_0, and connected network types
        // not listed here fall back to data_1.
        if (state == TelephonyManager.DATA_CONNECTED) {
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_EDGE: dataType = R.drawable.data_2; break;
                case TelephonyManager.NETWORK_TYPE_UMTS: dataType = R.drawable.data_3; break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT: dataType = R.drawable.data_9; break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A: dataType = R.drawable.data_3; break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA: dataType = R.drawable.data_4; break;
                default: dataType = R.drawable.data_1; break;
            }
        } else {
            dataType = R.drawable.data_0;
        }
    }

    // get the current mobile service state
    @Override
    public void onServiceStateChanged(ServiceState state) {
        Log.d(LOGTAG, "service state changed: " + state.getState());
        serviceState = state;
    }

    // get the current mobile signal strength 
    @Override 
    public void onSignalStrengthChanged(int newAsu) {
        Log.d(LOGTAG, "signal strength changed: " + newAsu);
        // Only the raw value is stored here; getStrength maps it to an icon each time it is
        // called.
        asu = newAsu;
    }
}
