/*
 * Schedules two daily repeating wall-clock alarms and switches MyBootReceiver on or off along with
 * them. One alarm sends a broadcast to MyAlarmReceiverFromSchedule at the stored "from" time, and
 * the other sends one to MyAlarmReceiverToSchedule at the stored "to" time. setSPEnable and
 * setSPDisable are the entry points: each writes the on/off flag to the schedule preferences, then
 * starts or cancels both alarms and the boot receiver together. Both times are read from the same
 * preferences file and fall back to MyConstant defaults when a key has never been written.
 */
package com.lorroria.android.eb;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.Calendar;

class MyAlarm {

    private Context ctx;
    private SharedPreferences spSchedule;

    /**
     * Both PendingIntents are rebuilt on each construction from a fixed request code and target
     * class, so a new MyAlarm instance produces matching PendingIntents and its stop methods can
     * cancel alarms set by an earlier instance.
     */
    private PendingIntent pendingIntentFrom, pendingIntentTo;
    private AlarmManager alarmManager;

    MyAlarm(Context ctx){
        this.ctx = ctx;
        this.alarmManager = (AlarmManager) this.ctx.getSystemService(Context.ALARM_SERVICE);

        this.spSchedule = this.ctx.getSharedPreferences(
                MyConstant.SP_Schedule,
                Context.MODE_PRIVATE);
        // FLAG_UPDATE_CURRENT returns the existing matching PendingIntent if one exists, so
        // constructing MyAlarm repeatedly does not create extra alarm targets.
        pendingIntentFrom = PendingIntent.getBroadcast(
                this.ctx,
                MyConstant.PENDING_INTENT_REQUEST_CODE_FROM,
                new Intent(this.ctx, MyAlarmReceiverFromSchedule.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntentTo = PendingIntent.getBroadcast(
                this.ctx,
                MyConstant.PENDING_INTENT_REQUEST_CODE_TO,
                new Intent(this.ctx, MyAlarmReceiverToSchedule.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    void startFromSchedule(){
        if(alarmManager != null) {
            // RTC alarms do not wake the device. The first trigger is today's "from" time, so if
            // that time has already passed, AlarmManager fires at once and then every
            // INTERVAL_DAY. For example, enabling at 10:00 with the 08:30 default fires
            // immediately.
            alarmManager.setRepeating(
                    AlarmManager.RTC,
                    getFromTime(),
                    AlarmManager.INTERVAL_DAY,
                    pendingIntentFrom);
            Toast.makeText(ctx, "Set From", Toast.LENGTH_LONG).show();
        }
    }

    void stopFromSchedule(){
        try {
            if (alarmManager != null) {
                // cancel removes any alarm whose PendingIntent matches pendingIntentFrom; a
                // failure is only printed, so the toast is skipped and the flag in preferences is
                // left as already written.
                alarmManager.cancel(pendingIntentFrom);
                Toast.makeText(ctx, "Stop From", Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    void startToSchedule(){
        if(alarmManager != null) {
            alarmManager.setRepeating(
                    AlarmManager.RTC,
                    getToTime(),
                    AlarmManager.INTERVAL_DAY,
                    pendingIntentTo);
            Toast.makeText(ctx, "Set To", Toast.LENGTH_LONG).show();
        }
    }

    void stopToSchedule(){
        try {
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntentTo);
                Toast.makeText(ctx, "Stop To", Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Enabling the manifest component with DONT_KILL_APP lets MyBootReceiver receive broadcasts
     * without restarting the app; the setting persists until stopBootReceiver changes it.
     */
    private void startBootReceiver(){
        ComponentName receiver = new ComponentName(ctx, MyBootReceiver.class);
        ctx.getPackageManager().setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    private void stopBootReceiver(){
        ComponentName receiver = new ComponentName(ctx, MyBootReceiver.class);
        ctx.getPackageManager().setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Only the hour, minute and second fields are replaced, so the date, time zone and
     * milliseconds come from now. Called at 14:05:42.317 with (8, 30), it returns today at
     * 08:30:00.317, which is earlier than now.
     */
    private long getCustomTimeInMilliseconds(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so the
     * flag reads true before startAlarm arms anything.
     */
    void setSPEnable(){
        SharedPreferences sp = ctx.getSharedPreferences(MyConstant.SP_Schedule, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(MyConstant.KEY_Schedule_ONOFF, true);
        editor.apply();
        startAlarm();
    }

    void setSPDisable(){
        SharedPreferences sp = ctx.getSharedPreferences(MyConstant.SP_Schedule, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(MyConstant.KEY_Schedule_ONOFF, false);
        editor.apply();
        stopAlarm();
    }

    /**
     * Sets the from alarm, then the to alarm, then enables the boot receiver; stopAlarm undoes the
     * same three steps.
     */
    private void startAlarm(){
        startFromSchedule();
        startToSchedule();
        startBootReceiver();
    }

    private void stopAlarm(){
        stopFromSchedule();
        stopToSchedule();
        stopBootReceiver();
    }

    long getFromTime(){
        // -1 marks a missing key, so hour and minute fall back independently; a stored hour of 9
        // with no minute gives 9:30, using DEFAULT_SCHEDULE_FROM_MINUTE.
        int hour = spSchedule.getInt(MyConstant.KEY_SCHEDULE_FROM_HOUR, -1);
        int minute = spSchedule.getInt(MyConstant.KEY_SCHEDULE_FROM_MINUTE, -1);
        if(hour == -1) hour = MyConstant.DEFAULT_SCHEDULE_FROM_HOUR;
        if(minute == -1) minute = MyConstant.DEFAULT_SCHEDULE_FROM_MINUTE;
        return getCustomTimeInMilliseconds(hour, minute);
    }

    long getToTime(){
        // Same fallback as getFromTime; with nothing stored, the result is today at 16:15.
        int hour = spSchedule.getInt(MyConstant.KEY_SCHEDULE_TO_HOUR, -1);
        int minute = spSchedule.getInt(MyConstant.KEY_SCHEDULE_TO_MINUTE, -1);
        if(hour == -1) hour = MyConstant.DEFAULT_SCHEDULE_TO_HOUR;
        if(minute == -1) minute = MyConstant.DEFAULT_SCHEDULE_TO_MINUTE;
        return getCustomTimeInMilliseconds(hour, minute);
    }

}
