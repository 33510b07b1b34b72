/*
 * Shows that the receivers' helpers.DBAdapter and the screens' DBAdapter read and write one
 * blocked log, where a type code keeps calls apart from SMS. Rows added through either adapter
 * show up in both, newest first. Counts and clears are split by code, and a clear reports whether
 * it removed anything.
 */
package com.lorroria.android.eb;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** DBAdapter's call and SMS codes and counts, in both DBAdapter classes, which share one database. */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterRulesTest {

    /**
     * Type codes for the log's first argument, copied as they stand; any other value is counted
     * only by countBlockedLog().
     */
    private static final String CALL = "2130837508", SMS = "2130837510";

    /**
     * Joins column 1 of each row with spaces and closes the cursor.
     */
    private static String numbers(Cursor c) {
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getString(1)).append(' ');
        c.close();
        return s.toString().trim();
    }

    @Test
    public void blockedLogKeepsCallsAndSmsApartByCodeInBothAdapters() {
        StandIns.install();
        com.lorroria.android.eb.helpers.DBAdapter receivers =
                new com.lorroria.android.eb.helpers.DBAdapter(RuntimeEnvironment.getApplication()).open();
        DBAdapter screens = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        receivers.insertBlockedLog(CALL, "c1", "", "d", "t", "");
        screens.insertBlockedLog(SMS, "s1", "", "d", "t", "one");
        receivers.insertBlockedLog(SMS, "s2", "", "d", "t", "two");
        screens.insertBlockedLog(CALL, "c2", "", "d", "t", "");
        // An unknown code is stored, but neither the call nor the SMS queries list it.
        receivers.insertBlockedLog("other", "x", "", "d", "t", "");

        // Newest first, whichever adapter wrote the row.
        assertEquals("c2 c1", numbers(screens.fetchAllBlockedCalls()));
        assertEquals("c2 c1", numbers(receivers.fetchAllBlockedCalls()));
        assertEquals("s2 s1", numbers(screens.fetchAllBlockedSMS()));
        assertEquals("s2 s1", numbers(receivers.fetchAllBlockedSMS()));
        assertEquals(2, screens.countblockedCalls());
        assertEquals(2, receivers.countblockedSMS());
        assertEquals(5, screens.countBlockedLog());

        assertTrue(screens.clearBlockedCalls());
        // Nothing is left to delete, so the second clear returns false.
        assertFalse(receivers.clearBlockedCalls());
        assertEquals(0, receivers.countblockedCalls());
        assertEquals(2, screens.countblockedSMS());
        assertTrue(receivers.clearBlockedSMS());
        assertFalse(screens.clearBlockedSMS());
        assertEquals(0, screens.countblockedSMS());
        // Only the "other" row is left.
        assertEquals(1, receivers.countBlockedLog());
    }
}
