/*
 * Drives the app's call and SMS blocking receivers with Robolectric broadcasts and checks what
 * they end, abort and log. Each test first calls list(), which runs StandIns.install(), keeps the
 * returned telephony object and fills the blacklist. ring() compares that object's endedCalls
 * counter before and after a ringing broadcast. Switches live in the "onoff" shared preferences
 * that set() writes, and lastLog() reads the newest blocked-log row back as a pipe-joined string.
 * phoneState() and sms() idle the main looper after each broadcast, so every assertion sees the
 * receivers' finished work.
 */
package com.lorroria.android.eb;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.lorroria.android.eb.helpers.DBAdapter;
import com.lorroria.android.eb.standin.TelephonyStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older blocking receivers, then their number matching and withheld-caller rules. */
@RunWith(RobolectricTestRunner.class)
public class BlockingReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned only by list(), so ring() needs list() to have run first in the same test.
     */
    private TelephonyStandIn telephony;

    private DBAdapter list(String... numberNamePairs) {
        telephony = StandIns.install();
        DBAdapter db = new DBAdapter(app).open();
        // Arguments alternate number then name; an odd count reads past the end at
        // numberNamePairs[i + 1] and throws.
        for (int i = 0; i < numberNamePairs.length; i += 2) db.createBlacklistEntry(numberNamePairs[i], numberNamePairs[i + 1]);
        return db;
    }

    private void set(String key, boolean on) {
        // Writes the same preference file the receivers read; commit() finishes the write before
        // the next broadcast goes out.
        app.getSharedPreferences("onoff", Context.MODE_PRIVATE).edit().putBoolean(key, on).commit();
    }

    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Robolectric queues the broadcast on the main looper; idling it runs the receivers now,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rings from number; true when the call was ended. */
    private boolean ring(String number) {
        // A difference, not an absolute count, so each of several rings in one test gets its own
        // answer: before 2, after 3 gives true.
        int before = telephony.endedCalls;
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        return telephony.endedCalls > before;
    }

    /** Newest log row of the call or SMS kind as "number|name|date|time|body". */
    private static String lastLog(DBAdapter db, boolean sms) {
        // Both fetches return the newest row first, so moveToFirst() lands on the latest log
        // entry.
        Cursor c = sms ? db.fetchAllBlockedSMS() : db.fetchAllBlockedCalls();
        StringBuilder s = new StringBuilder();
        // Starts at column 1, so column 0 is left out; a separator goes between columns but not
        // after the last, and an empty cursor gives "".
        if (c.moveToFirst()) for (int i = 1; i < c.getColumnCount(); i++) s.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : "");
        c.close();
        return s.toString();
    }

    @Test
    public void incomingCallFromListedNumberIsEndedLoggedAndRemovedFromCallLog() {
        DBAdapter db = list("+15550101", "Alice", "+15550102", "Bob");
        // One listed and one unlisted number in the call log, so the later query can show that
        // only the blocked caller's entry is removed.
        for (String n : new String[] {"+15550101", "+15550199"}) {
            ContentValues v = new ContentValues();
            v.put(CallLog.Calls.NUMBER, n);
            app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
        }
        // The "calls" switch is not on yet, so a listed caller still rings through and nothing is
        // logged.
        assertFalse(ring("+15550101"));
        assertEquals(0, db.countblockedCalls());

        set("calls", true);
        // The date is taken both before and after the ring, so the check still passes if midnight
        // falls in between.
        String before = new SimpleDateFormat("dd MMM yyyy").format(new Date());
        assertTrue(ring("+15550101"));
        // split() takes a regular expression, hence the escaped pipe.
        String[] row = lastLog(db, false).split("\\|");
        assertEquals("+15550101", row[0]);
        assertEquals("Alice", row[1]);
        assertTrue(row[2].equals(before) || row[2].equals(new SimpleDateFormat("dd MMM yyyy").format(new Date())));
        // The call log is queried after the idle broadcast, and by then only the unlisted number's
        // row is left.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        Cursor calls = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] {CallLog.Calls.NUMBER}, null, null, null);
        assertEquals(1, calls.getCount());
        calls.moveToFirst();
        assertEquals("+15550199", calls.getString(0));
        calls.close();

        set("keep_blocked_calls_log", false);
        // With keep_blocked_calls_log off, the call is still ended but the count stays at 1, so no
        // new row is written.
        assertTrue(ring("+15550102"));
        assertEquals(1, db.countblockedCalls());
    }

    @Test
    public void callerMatchingComparesDialableNumbersLooselyAndTextSendersExactlyCaseBlind() {
        // One dialable number and one text sender, to show the two matching rules side by side.
        DBAdapter db = list("+15550100101", "Alice", "SHOP", "Shop");
        set("calls", true);
        // Missing the leading +1 still matches: "5550100101" is caught by the listed
        // "+15550100101".
        assertTrue(ring("5550100101"));
        // Eighteen characters are exactly "+15550100101" (12), "|" and "Alice" (5); the log keeps
        // the listed spelling, not the ringing one.
        assertEquals("+15550100101|Alice", lastLog(db, false).substring(0, 18));
        // "shop" matches "SHOP" without regard to case, and the row again shows the listed
        // spelling.
        assertTrue(ring("shop"));
        assertTrue(lastLog(db, false).startsWith("SHOP|Shop|"));
        // A different last digit, a longer text sender and an unlisted number all ring through.
        assertFalse(ring("+15550100102"));
        assertFalse(ring("SHOP1"));
        assertFalse(ring("12345"));
        assertEquals(2, db.countblockedCalls());
    }

    @Test
    public void withheldCallersAreEndedAndLoggedAsPrivateWhileBlockPrivateCallsIsOn() {
        DBAdapter db = list("+15550101", "Alice");
        set("calls", true);
        // Each of these sender strings, including the empty one and "-2", counts as a withheld
        // caller.
        String[] withheld = {"", "Unknown", "PRIVATE", "Payphone", "Unknown call", "unknown number", "Private call",
                "Private number", "-2"};
        for (String n : withheld) {
            assertTrue(n, ring(n));
            // Withheld callers are logged under the private_number text with an empty name.
            assertEquals(app.getString(R.string.private_number) + "||", lastLog(db, false).substring(0, 16));
        }
        // A real but unlisted number is not ended, so the count below is exactly one row per
        // withheld string.
        assertFalse(ring("5551234567"));
        assertEquals(withheld.length, db.countblockedCalls());
        // A ringing broadcast without a number: a withheld caller before Android 9; from 9 on every call also sends one.
        assertFalse(ring(null));
        int sdk = Build.VERSION.SDK_INT;
        // Fakes API level 27, the last level before Android 9, to reach the other branch.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            assertTrue(ring(null));
        } finally {
            // Restored in finally so a failed assertion does not leave the faked level in place.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(app.getString(R.string.private_number) + "||", lastLog(db, false).substring(0, 16));
        set("block_private_calls", false);
        assertFalse(ring("Private"));
        assertFalse(ring(""));
    }

    @Test
    public void smsFromListedOrWithheldSenderIsAbortedAndLoggedWithItsOwnTimeBeforeKitKat() {
        DBAdapter db = list("+15550101", "Alice", "SHOP", "Shop");
        // A one-element array so the anonymous receiver can change the count.
        final int[] passed = {0};
        // This receiver only counts broadcasts that get to it, so passed stays put whenever a
        // blocking receiver aborts the ordered broadcast first.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passed[0]++;
            }
        }, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        long time = 1426325160000L; // 14 Mar 2015 09:26 UTC
        // "hh:mm a" is a 12-hour clock with an AM/PM marker, the form the log row is compared
        // against.
        SimpleDateFormat date = new SimpleDateFormat("dd MMM yyyy"), hour = new SimpleDateFormat("hh:mm a");
        int sdk = Build.VERSION.SDK_INT;
        // API 18 comes before KitKat, the case this test covers.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            sms("+15550199", "Hello", time);
            assertEquals(1, passed[0]);
            sms("+15550101", "Hello Alice", time);
            assertEquals(1, passed[0]);
            // The logged date and time come from the message's own timestamp, not the moment it
            // arrived.
            assertEquals("+15550101|Alice|" + date.format(time) + "|" + hour.format(time) + "|Hello Alice", lastLog(db, true));
            // A case-blind text-sender match is aborted too, so passed stays at 1.
            sms("shop", "Sale", time);
            assertEquals(1, passed[0]);
            set("sms", false);
            sms("+15550101", "Again", time);
            assertEquals(2, passed[0]);
            set("sms", true);
            // A withheld sender is aborted and logged as private_number with its body kept.
            sms("Private", "Secret", time);
            assertEquals(2, passed[0]);
            assertTrue(lastLog(db, true).startsWith(app.getString(R.string.private_number) + "||"));
            assertTrue(lastLog(db, true).endsWith("|Secret"));
            // Three rows: the listed number, "shop" and the withheld sender.
            assertEquals(3, db.countblockedSMS());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private void sms(String sender, String body, long time) {
        // Ordered, so a receiver can abort it; the "pdus" extra holds a single PDU in the "3gpp"
        // format built by Pdus.deliver.
        app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {Pdus.deliver(sender, body, time)}).putExtra("format", "3gpp"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
