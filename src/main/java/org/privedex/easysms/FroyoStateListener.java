/*
 * Reads the GSM signal strength whenever the telephony system reports a change, calling
 * getGsmSignalStrength and keeping the result in the asu field inherited from StateListener. Each
 * callback also sets MainActivity.DONATE_VERSION to false.
 */
package org.privedex.easysms;

import android.telephony.SignalStrength;
import android.util.Log;

public class FroyoStateListener extends StateListener {
  private static final String LOGTAG = "EasySMS." + StateListener.class.getSimpleName();

  @Override
  public void onSignalStrengthsChanged(SignalStrength signalStrength) {
    MainActivity.DONATE_VERSION = false;
    Log.d(LOGTAG, "signal strengths changed: " + signalStrength);
    try {
      // looked up by reflection, stored in the inherited field
      asu =
          (Integer) (signalStrength.getClass().getMethod("getGsmSignalStrength")
              .invoke(signalStrength));
      Log.d(LOGTAG, "signal strengths changed: " + asu);
    } catch (Exception e) {
      // On failure asu keeps its previous value.
      Log.w(LOGTAG, "Error on signalstrength", e);
    }
  }
}
