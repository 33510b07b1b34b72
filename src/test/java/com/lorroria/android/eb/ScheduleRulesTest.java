/*
 * Robolectric tests for rules read from the schedule preference file: whether today's own weekday
 * switch lets the schedule run, the from-triggered mark that ScheduleDays sets and clears, and how
 * MyAlarm turns saved hours and minutes into a time today. Both tests write preference keys
 * directly and compare results against the current calendar, so they hold on any weekday.
 */
package com.lorroria.android.eb;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the schedule rests on: ScheduleDays' day rule and mark, MyAlarm's default and saved times. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the same schedule file that ScheduleDays and MyAlarm read, so writes made here
     * change their results.
     */
    private final SharedPreferences sp = app.getSharedPreferences(MyConstant.SP_Schedule, Context.MODE_PRIVATE);

    @Test
    public void todayCountsOnlyWhenItsOwnDayIsOnAndDefaultsOn() {
        ScheduleDays days = new ScheduleDays();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7. today % 7 + 1 gives the next day and wraps 7 to
        // 1, so other never equals today.
        int other = today % 7 + 1;
        assertTrue(days.isDaysEnable(app));

        // The literal key must match the one ScheduleDays reads. Turning another day off leaves
        // today enabled, because only today's own key counts.
        sp.edit().putBoolean("com.lorroria.android.eb.KEY_SCHEDULE_DAY" + other, false).commit();
        assertTrue(days.isDaysEnable(app));
        sp.edit().putBoolean("com.lorroria.android.eb.KEY_SCHEDULE_DAY" + today, false)
                .putBoolean("com.lorroria.android.eb.KEY_SCHEDULE_DAY" + other, true).commit();
        assertFalse(days.isDaysEnable(app));

        assertFalse(days.isFromTriggered(app));
        days.setFromTriggered(app);
        assertTrue(days.isFromTriggered(app));
        days.unsetFromTriggered(app);
        assertFalse(days.isFromTriggered(app));
    }

    @Test
    public void alarmTimesUseSavedValuesAndFallBackPerFieldToDefaults() {
        MyAlarm alarm = new MyAlarm(app);
        assertTime(8, 30, alarm.getFromTime());
        assertTime(16, 15, alarm.getToTime());

        sp.edit().putInt(MyConstant.KEY_SCHEDULE_FROM_HOUR, 22).putInt(MyConstant.KEY_SCHEDULE_FROM_MINUTE, 0)
                .putInt(MyConstant.KEY_SCHEDULE_TO_HOUR, 6).commit();
        assertTime(22, 0, alarm.getFromTime());
        // The hour is saved as 6 but the to-minute is missing, so each field falls back to its own
        // default, 15, independently.
        assertTime(6, 15, alarm.getToTime());
        sp.edit().putInt(MyConstant.KEY_SCHEDULE_TO_MINUTE, 45).commit();
        assertTime(6, 45, alarm.getToTime());
    }

    /**
     * Compares hour, minute and second as text; for example, 22:00 must read "22:0:0". It also
     * requires the same day of the year as now, so the times are built on today's date.
     */
    private static void assertTime(int hour, int minute, long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        assertEquals(hour + ":" + minute + ":0", calendar.get(Calendar.HOUR_OF_DAY) + ":"
                + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND));
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), calendar.get(Calendar.DAY_OF_YEAR));
    }
}
