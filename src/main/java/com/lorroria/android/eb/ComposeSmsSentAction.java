package com.lorroria.android.eb;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Date;

/**
 * Stores an outgoing SMS in the provider as sent and hands it to SmsManager.
 */
public class ComposeSmsSentAction {

    /**
     * The row gets type sent, status pending, read 1 and date = now. Every part's sent
     * PendingIntent reaches SmsSentReceiver with that date as "timeStamp", so a failure marks this
     * row. The date is also the request code, which keeps different messages' PendingIntents (and
     * their extras) apart. Both callers pass 1 as the last argument; it changes nothing.
     * Exceptions are left to the callers.
     */
    public void send(Context context, String address, String body, int ignored) {

        long timeStamp = new Date().getTime();

        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("type", Telephony.Sms.MESSAGE_TYPE_SENT);
        values.put("status", Telephony.Sms.STATUS_PENDING);
        values.put("read", 1);
        values.put("date", timeStamp);
        context.getContentResolver().insert(Uri.parse("content://sms/"), values);

        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(body);

        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            Intent sentIntent = new Intent(context, SmsSentReceiver.class);
            sentIntent.putExtra("timeStamp", timeStamp);
            sentIntents.add(PendingIntent.getBroadcast(context, (int) timeStamp, sentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }

        smsManager.sendMultipartTextMessage(address, null, parts, sentIntents, null);
    }
}
