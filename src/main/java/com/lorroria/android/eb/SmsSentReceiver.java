/*
 * Reacts to the sent-status broadcast of an outgoing SMS. For four failure codes it marks the
 * stored message as failed and shows a toast. Success and other codes pass through the switch with
 * no action.
 */
package com.lorroria.android.eb;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.widget.Toast;

public class SmsSentReceiver extends BroadcastReceiver {

    Context ctx;
    Intent sentIntent;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Kept in fields so updateAsFailed can reach the current broadcast; both are overwritten
        // on every call.
        ctx = context;
        sentIntent = intent;

        switch (getResultCode()) {

            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:

                updateAsFailed();

                Toast.makeText(context, R.string.generic_failure, Toast.LENGTH_SHORT).show();

                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:

                updateAsFailed();

                Toast.makeText(context, R.string.radio_off, Toast.LENGTH_SHORT).show();

                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:

                updateAsFailed();

                Toast.makeText(context, R.string.generic_failure, Toast.LENGTH_SHORT).show();

                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:

                updateAsFailed();

                Toast.makeText(context, R.string.no_service, Toast.LENGTH_SHORT).show();

                break;

        }

    }

    private void updateAsFailed() {
        try {
            ContentValues values = new ContentValues();
            values.put(Sms.TYPE, Sms.MESSAGE_TYPE_FAILED);

            // The message is matched by its date column against the intent's "timeStamp" extra, so
            // the sender must supply the saved date; a missing extra matches date=0, and any
            // exception is swallowed.
            ctx.getContentResolver().update(Uri.parse(
                    "content://sms/"), values, "date=" + sentIntent.getLongExtra("timeStamp", 0), null);

        } catch (Exception e) {
        }
    }

}
