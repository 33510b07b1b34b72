package com.lorroria.android.eb.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lorroria.android.eb.ComposeSmsActivity;
import com.lorroria.android.eb.R;
import com.lorroria.android.eb.helpers.ImageUtil;
import com.lorroria.android.eb.helpers.MyConstant;

/**
 * Posts the new-message notification for the newest inbox message of a sender. The notification
 * id is the message's thread id, which ComposeSmsActivity cancels when the thread is opened.
 */
public class MyNotificationController {

    public void showNotification(Context context, String sender) {

        int threadId;
        String body;

        Cursor c = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
                new String[]{"thread_id", "body"}, "address=?", new String[]{sender}, "date DESC");
        try {
            if (c == null || !c.moveToFirst())
                return;
            threadId = c.getInt(c.getColumnIndexOrThrow("thread_id"));
            body = c.getString(c.getColumnIndexOrThrow("body"));
        } finally {
            if (c != null)
                c.close();
        }

        String title = getContactName(context, sender);
        if (title == null || title.isEmpty())
            title = sender;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(MyConstant.ANDROID_CHANNEL_ID,
                    MyConstant.ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }

        // Opens the thread the way MySmsManager does; the request code keeps threads apart.
        Intent intent = new Intent(context, ComposeSmsActivity.class);
        intent.setAction(MyConstant.KEY_ACTION_COMPOSE_SMS_ACTIVITY);
        intent.setData(Uri.fromParts("thread", String.valueOf(threadId), null));
        PendingIntent contentIntent = PendingIntent.getActivity(context, threadId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MyConstant.ANDROID_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_person_white_24dp)
                .setContentTitle(title)
                .setContentText(body)
                .setLargeIcon(new ImageUtil().getAvatarLarge(context, sender))
                .setGroup(MyConstant.GROUP_KEY_SMS)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManagerCompat.from(context).notify(threadId, builder.build());
    }

    private String getContactName(Context context, String number) {
        Cursor c = null;
        String name = null;
        try {
            c = context.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst())
                name = c.getString(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
        } catch (Exception ignored) {
        } finally {
            if (c != null)
                c.close();
        }
        return name;
    }
}
