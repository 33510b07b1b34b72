// Stand-in for the device's SMS-sending service ("isms", com.android.internal.telephony.ISms), which
// Robolectric lacks: without it SmsManager refuses to divide or send a message. Its calls do nothing and the
// app's sent and delivered intents are fired by whoever drives the send. Installed with Robolectric's
// ShadowServiceManager.addBinderService("isms", ...).
package com.lorroria.android.eb.standin;

import android.os.Binder;
import android.os.IBinder;

import com.android.internal.telephony.ISms;

public class SmsServiceStandIn extends ISms.Default {

    @Override
    public IBinder asBinder() {
        return new Binder();
    }
}
