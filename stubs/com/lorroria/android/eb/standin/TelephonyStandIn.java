// Stand-in for the device's hidden telephony service (com.android.internal.telephony.ITelephony), which
// Robolectric lacks on sdk 35 (no endCall there): BlockIncomingCalls reaches endCall() through reflection
// (getDeclaredMethod, so this class declares it itself); it counts the calls it ended. Installed with the
// hidden TelephonyManager.setupITelephonyForTest.
package com.lorroria.android.eb.standin;

import com.android.internal.telephony.ITelephony;

public class TelephonyStandIn extends ITelephony.Default {

    /** How many calls endCall() ended. */
    public int endedCalls;

    public boolean endCall() {
        endedCalls++;
        return true;
    }
}
