/*
 * Stores the latest battery level and plugged state from each battery broadcast in static fields,
 * which getLevel later turns into a drawable id. Nothing resets the fields, so the last report
 * stays until the next one arrives.
 */
package org.privedex.easysms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Keeps the battery level and charging state that the battery broadcasts report, for the status
 * icon of the web interface.
 */
public class BatteryListener extends BroadcastReceiver {
    private static final String LOGTAG = "EasySMS." + BatteryListener.class.getSimpleName();

    /** Level in percent, -1 until the first broadcast. */
    protected static int level = -1;
    protected static boolean charging;

    @Override
    public void onReceive(Context context, Intent intent) {
        int raw = intent.getIntExtra("level", -1);
        int scale = intent.getIntExtra("scale", 100);
        // Scales the level to percent. A missing level or a non-positive scale gives -1, the
        // unknown state. Example: level 45 of scale 50 gives 45*100/50 = 90.
        level = (raw < 0 || scale <= 0) ? -1 : raw * 100 / scale;
        // Any nonzero plugged value counts as charging, whatever the power source.
        charging = intent.getIntExtra("plugged", 0) != 0;
        Log.d(LOGTAG, "battery level " + level + ", charging " + charging);
    }

    /** The icon for the current level: bat_unknown before any report, charge_ while plugged in. */
    public static int getLevel() {
        if (level < 0) {
            return R.drawable.bat_unknown;
        }
        if (charging) {
            if (level <= 15) return R.drawable.charge_15;
            if (level <= 30) return R.drawable.charge_30;
            if (level <= 50) return R.drawable.charge_50;
            if (level <= 70) return R.drawable.charge_70;
            if (level <= 90) return R.drawable.charge_90;
            return R.drawable.charge_99;
        }
        // The uncharged scale has an extra step at 8 percent. Example: 12 passes bat_08 and gets
        // bat_15.
        if (level <= 8) return R.drawable.bat_08;
        if (level <= 15) return R.drawable.bat_15;
        if (level <= 30) return R.drawable.bat_30;
        if (level <= 50) return R.drawable.bat_50;
        if (level <= 70) return R.drawable.bat_70;
        if (level <= 90) return R.drawable.bat_90;
        return R.drawable.bat_99;
    }
}
