package com.lorroria.android.eb;

import android.content.ContentProvider;
import android.provider.BlockedNumberContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.lorroria.android.eb.standin.BlockedNumbersStandIn;
import com.lorroria.android.eb.standin.CallLogStandIn;
import com.lorroria.android.eb.standin.ContactsStandIn;
import com.lorroria.android.eb.standin.SmsServiceStandIn;
import com.lorroria.android.eb.standin.SmsStandIn;
import com.lorroria.android.eb.standin.TelephonyStandIn;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Installs the stand-ins for the phone's own services (stubs/com/lorroria/android/eb/standin): the SMS
 * store, call log, contacts and blocked-number providers, empty, the telephony service and the SMS sending
 * service. Call it at the start of each test; it returns the telephony stand-in, whose endedCalls counts the
 * ended calls.
 */
public final class StandIns {

    /** The last test's providers, shut down (their databases closed) by the next install. */
    private static final List<ContentProvider> installed = new ArrayList<>();

    public static TelephonyStandIn install() {
        for (ContentProvider provider : installed) {
            provider.shutdown();
        }
        installed.clear();
        installed.add(Robolectric.setupContentProvider(SmsStandIn.class, "sms;mms-sms"));
        installed.add(Robolectric.setupContentProvider(CallLogStandIn.class, CallLog.AUTHORITY));
        installed.add(Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY));
        installed.add(Robolectric.setupContentProvider(BlockedNumbersStandIn.class, BlockedNumberContract.AUTHORITY));
        TelephonyStandIn telephony = new TelephonyStandIn();
        TelephonyManager.setupITelephonyForTest(telephony);
        ShadowServiceManager.addBinderService("isms", ISms.class, new SmsServiceStandIn());
        return telephony;
    }
}
