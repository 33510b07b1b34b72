/*
 * Holds shared string constants used as keys and identifiers: intent extra keys, a reply input
 * key, a notification group key, an action name, and a notification channel ID with its display
 * name.
 */
package com.lorroria.android.eb.helpers;

public class MyConstant {


    public static final String KEY_EXTRA_SENDER_ON_REPLY = "com.lorroria.android.eb.notification.action.reply.sender";

    public static final String KEY_EXTRA_THREAD_ID_ON_DISMISSED = "com.lorroria.android.eb.notification.threadId";

    public static final String KEY_EXTRA_THREAD_ID_ON_MARK_READ = "com.lorroria.android.eb.notification.action.markread.threadId";

    /**
     * Has no package prefix, unlike the other keys.
     */
    public static final String KEY_TEXT_REPLY = "eb.notification.reply";

    public static final String GROUP_KEY_SMS = "com.lorroria.android.eb.notification";

    public static final String KEY_ACTION_COMPOSE_SMS_ACTIVITY = "com.lorroria.android.eb.sms.ComposeSmsActivity";

    public static final String ANDROID_CHANNEL_ID = "com.lorroria.android.eb.notificationChannel";
    public static final String ANDROID_CHANNEL_NAME = "Default";
}
