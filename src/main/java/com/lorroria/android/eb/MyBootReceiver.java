package com.lorroria.android.eb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Alarms do not survive a reboot: with the schedule on, this arms the From and To alarms again.
 * MyAlarm enables this receiver only while the schedule is on.
 */
public class MyBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            SharedPreferences spSchedule = context.getSharedPreferences(MyConstant.SP_Schedule, Context.MODE_PRIVATE);

            if (spSchedule.getBoolean(MyConstant.KEY_Schedule_ONOFF, false)) {
                MyAlarm myAlarm = new MyAlarm(context);
                myAlarm.startFromSchedule();
                myAlarm.startToSchedule();
            }
        }
    }
}
