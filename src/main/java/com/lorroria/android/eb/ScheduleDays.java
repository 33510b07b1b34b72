/*
 * Decides whether today's weekday is enabled in a private schedule preferences file, and keeps a
 * separate triggered flag in the same file. isDaysEnable formats today's weekday name and compares
 * it with the names getDayOfWeek builds for day numbers 1 to 7. Each of those days is paired with
 * its own key, and a day whose key was never stored counts as enabled.
 */
package com.lorroria.android.eb;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

class ScheduleDays {
    boolean isDaysEnable(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("com.lorroria.android.eb.SP.SCHEDULE", Context.MODE_PRIVATE);
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTimeInMillis(System.currentTimeMillis());
        // Both this name and getDayOfWeek use the default locale, so the compared names are in the
        // same language, and case is ignored.
        String dayOfWeek = new SimpleDateFormat("EEEE", Locale.getDefault()).format(rightNow.getTime());
        // Day numbers follow Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday, so DAY1
        // holds Sunday's setting.
        if (dayOfWeek.equalsIgnoreCase(getDayOfWeek(1)) && sp.getBoolean("com.lorroria.android.eb.KEY_SCHEDULE_DAY1", true)) {
            return true;
        }else if (dayOfWeek.equalsIgnoreCase(getDayOfWeek(2)) && sp.getBoolean("com.lorroria.android.eb.KEY_SCHEDULE_DAY2", true)) {
            return true;
        }else if (dayOfWeek.equalsIgnoreCase(getDayOfWeek(3)) && sp.getBoolean("com.lorroria.android.eb.KEY_SCHEDULE_DAY3", true)) {
            return true;
        }else if (dayOfWeek.equalsIgnoreCase(getDayOfWeek(4)) && sp.getBoolean("com.lorroria.android.eb.KEY_SCHEDULE_DAY4", true)) {
            return true;
        }else if (dayOfWeek.equalsIgnoreCase(getDayOfWeek(5)) && sp.getBoolean("com.lorroria.android.eb.KEY_SCHEDULE_DAY5", true)) {
            return true;
        }else if (dayOfWeek.equalsIgnoreCase(getDayOfWeek(6)) && sp.getBoolean("com.lorroria.android.eb.KEY_SCHEDULE_DAY6", true)) {
            return true;
        }else if (dayOfWeek.equalsIgnoreCase(getDayOfWeek(7)) && sp.getBoolean("com.lorroria.android.eb.KEY_SCHEDULE_DAY7", true)) {
            return true;
        }else return false;
    }

    private String getDayOfWeek(int dayNum) {
        // localized full name of the given day of the week
        SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        // Setting DAY_OF_WEEK moves the calendar to that weekday within its current week, and only
        // the name is formatted, so the date itself does not matter.
        cal.set(Calendar.DAY_OF_WEEK,dayNum);
        return dayNameFormat.format(cal.getTime());
    }
    void setFromTriggered(final Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("com.lorroria.android.eb.SP.SCHEDULE",Context.MODE_PRIVATE).edit();
        editor.putBoolean("com.lorroria.android.eb.KEY_FROM_TRIGGERED",true);
        // apply writes to disk asynchronously, but a later isFromTriggered call in the same
        // process already sees the new value.
        editor.apply();
    }
    void unsetFromTriggered(final Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("com.lorroria.android.eb.SP.SCHEDULE",Context.MODE_PRIVATE).edit();
        editor.putBoolean("com.lorroria.android.eb.KEY_FROM_TRIGGERED",false);
        editor.apply();
    }
    boolean isFromTriggered(final Context context){
        // Returns false when the flag was never written.
        return context.getSharedPreferences("com.lorroria.android.eb.SP.SCHEDULE",Context.MODE_PRIVATE).getBoolean("com.lorroria.android.eb.KEY_FROM_TRIGGERED", false);
    }
}
