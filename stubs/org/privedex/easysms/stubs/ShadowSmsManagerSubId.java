/*
 * getSubscriptionId always gives 1 here, instead of the subscription that SmsManager was got for.
 */
package org.privedex.easysms.stubs;

import android.telephony.SmsManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/** Stand-in for the phone's SMS service behind SmsManager (the shadow records what is sent): Robolectric has no ISms service, so SmsManager.getSubscriptionId() (used by divideMessage) throws. */
@Implements(SmsManager.class)
public class ShadowSmsManagerSubId extends ShadowSmsManager {
    @Implementation
    protected int getSubscriptionId() { return 1; }
}
