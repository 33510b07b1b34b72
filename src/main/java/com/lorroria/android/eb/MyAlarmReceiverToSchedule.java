/*
 * Handles the daily "to" alarm by turning blacklisting off through BlacklistOff and clearing the
 * from-trigger mark in ScheduleDays. It compares the stored to and from times through MyAlarm.
 * When "to" is later, the work runs after a delay posted on a Handler; otherwise it runs at once.
 */
package com.lorroria.android.eb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

public class MyAlarmReceiverToSchedule extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Toast.makeText(context, "To", Toast.LENGTH_LONG).show();

        MyAlarm myAlarm = new MyAlarm(context);
        long toTime = myAlarm.getToTime();
        long fromTime = myAlarm.getFromTime();
        // Both values carry today's date, so only the time of day is compared. With the defaults,
        // 16:15 is later than 08:30, so the delayed branch is taken.
        if(toTime > fromTime){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new BlacklistOff(context).execute(0);
                    new ScheduleDays().unsetFromTriggered(context);
                    Toast.makeText(context, "After Delay execute", Toast.LENGTH_LONG).show();
                }
            }, 7500);
        }else{
            new BlacklistOff(context).execute(0);
            new ScheduleDays().unsetFromTriggered(context);
            Toast.makeText(context, "Direct execute Done", Toast.LENGTH_LONG).show();
        }
    }
}
