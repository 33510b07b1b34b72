/*
 * Holds the preference file names, preference keys, PendingIntent request codes and default
 * schedule times shared by the blacklist, billing and schedule classes. The key strings are the
 * names under which values are persisted, so renaming one makes values saved under the old name
 * unreachable.
 */
package com.lorroria.android.eb;

class MyConstant {
    //====================================================BlacklistON-OFF
    static final String KEY_FROM_TRIGGERED = "com.lorroria.android.eb.KEY_FROM_TRIGGERED";
    /**
     * KEY_BLACKLIST_ONOFF and KEY_FROM_TRIGGERED are keys, while KEY_BLACKLIST_SHARED_PREFERENCES
     * names a preference file.
     */
    static final String KEY_BLACKLIST_ONOFF = "com.lorroria.android.eb.KEY_BLACKLIST_ONOFF";
    static final String KEY_BLACKLIST_SHARED_PREFERENCES = "com.lorroria.android.eb.BLACKLIST_SHARED_PREFERENCES";

    //===================================================In-App-Billing
    static final String SUBS_PRODUCT_ID = "easy_blocker_monthly_0_99";

    //====================================================For Schedule
    static final String KEY_Schedule_ONOFF = "com.lorroria.android.eb.KEY_SCHEDULE_ONOFF";

    /**
     * MyAlarm passes these as PendingIntent request codes; an alarm can only be cancelled by a
     * PendingIntent built with the same code and target class.
     */
    static final int PENDING_INTENT_REQUEST_CODE_FROM = 11;
    static final int PENDING_INTENT_REQUEST_CODE_TO = 22;

    /**
     * One file holds the schedule on/off flag and the four from/to time keys that MyAlarm reads.
     */
    static final String SP_Schedule = "com.lorroria.android.eb.SP.SCHEDULE";

    static final String KEY_SCHEDULE_FROM_HOUR = "com.lorroria.android.eb.KEY_SCHEDULE_FROM_HOUR";
    static final String KEY_SCHEDULE_FROM_MINUTE = "com.lorroria.android.eb.KEY_SCHEDULE_FROM_MINUTE";
    static final String KEY_SCHEDULE_TO_HOUR = "com.lorroria.android.eb.KEY_SCHEDULE_TO_HOUR";
    static final String KEY_SCHEDULE_TO_MINUTE = "com.lorroria.android.eb.KEY_SCHEDULE_TO_MINUTE";

    /**
     * Seven separate day keys, one per day slot.
     */
    static final String KEY_SCHEDULE_DAY1 = "com.lorroria.android.eb.KEY_SCHEDULE_DAY1";
    static final String KEY_SCHEDULE_DAY2 = "com.lorroria.android.eb.KEY_SCHEDULE_DAY2";
    static final String KEY_SCHEDULE_DAY3 = "com.lorroria.android.eb.KEY_SCHEDULE_DAY3";
    static final String KEY_SCHEDULE_DAY4 = "com.lorroria.android.eb.KEY_SCHEDULE_DAY4";
    static final String KEY_SCHEDULE_DAY5 = "com.lorroria.android.eb.KEY_SCHEDULE_DAY5";
    static final String KEY_SCHEDULE_DAY6 = "com.lorroria.android.eb.KEY_SCHEDULE_DAY6";
    static final String KEY_SCHEDULE_DAY7 = "com.lorroria.android.eb.KEY_SCHEDULE_DAY7";

    /**
     * MyAlarm uses these defaults of 08:30 for "from" and 16:15 for "to" for each hour or minute
     * that is not stored.
     */
    static final int DEFAULT_SCHEDULE_FROM_HOUR = 8;
    static final int DEFAULT_SCHEDULE_FROM_MINUTE = 30;
    static final int DEFAULT_SCHEDULE_TO_HOUR = 16;
    static final int DEFAULT_SCHEDULE_TO_MINUTE = 15;
}
