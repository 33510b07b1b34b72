/*
 * Handles an incoming SMS broadcast by joining the bodies of all its PDUs into one text and taking
 * the sender, service centre and sender timestamp from the last PDU read. It then either stores
 * the message in the SMS provider's inbox and shows a notification, or aborts the broadcast and
 * may log the message through DBAdapter. Settings come from the "onoff" SharedPreferences, which
 * onReceive loads into a static field before anything else reads them. blockSMS relies on that
 * field and on onReceive having already created mDbHelper, so it must only be reached from
 * onReceive.
 */
package com.lorroria.android.eb;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.lorroria.android.eb.helpers.DBAdapter;
import com.lorroria.android.eb.notification.MyNotificationController;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SmsReceiver extends BroadcastReceiver {

    /**
     * Static, but reloaded at the start of every onReceive; blockSMS reads it without loading it
     * again.
     */
    private static SharedPreferences onOff;

    /**
     * Created in onReceive just before the block list scan; blockSMS reopens this same instance,
     * so blockSMS cannot run before that point.
     */
    private DBAdapter mDbHelper;

    /**
     * Set by a block list match or by the private-sender rules; when true the message goes to
     * blockSMS instead of the inbox.
     */
    boolean blockedNumber = false;
    /**
     * When true, blockSMS logs the resource's private-number text instead of the caller and clears
     * the name.
     */
    boolean blockPrivate = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        onOff = context.getSharedPreferences("onoff", Context.MODE_PRIVATE);

        try {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            // The "pdus" extra holds one raw byte array per part, so a long message arrives as
            // several entries.
            Object[] pdus = (Object[]) bundle.get("pdus");

            SmsMessage message;
            String msg_from = "";
            String msgBody = "";
            String serviceCenter = "";
            long dateSent = 0;
            long date = 0;

            // Each part appends its body, while the address, service centre and timestamps are
            // overwritten, so the values from the last part are kept; date is the device clock
            // when the part is read.
            for (int i = 0; i < pdus.length; i++) {

                try {
                    message = SmsMessage.createFromPdu((byte[]) pdus[i]);
                } catch (Exception ignored) {
                    // One part that cannot be parsed drops the whole message: nothing is stored,
                    // notified or aborted.
                    return;
                }

                try {
                    msgBody += message.getMessageBody();
                } catch (Exception ignored) {
                }

                try {
                    msg_from = message.getOriginatingAddress();
                } catch (Exception ignored) {
                    // An unreadable sender address counts as private when "block_private_calls" is
                    // set, which defaults to true.
                    try {
                        if (onOff.getBoolean("block_private_calls", true)) {
                            blockPrivate = true;
                            blockedNumber = true;
                        }
                    } catch (Exception ignored1) {
                        return;
                    }
                }

                try {
                    serviceCenter = message.getServiceCenterAddress();
                } catch (Exception ignored) {
                }

                try {
                    dateSent = message.getTimestampMillis();
                } catch (Exception ignored) {
                }

                try {
                    date = new Date().getTime();
                } catch (Exception ignored) {
                }

            }// end for loop

            // The block list is consulted only when "sms" is true and the
            // "com.lorroria.android.ebp" package is absent. In every other case the message is
            // stored and notified straight away.
            try {
                if (!onOff.getBoolean("sms", false)) {
                    insertContentSms(context, msgBody, msg_from, serviceCenter, dateSent, date);
                    MyNotificationController notificationController = new MyNotificationController();
                    notificationController.showNotification(context, msg_from);
                    return;
                } else {
                    if (ebpInstalled(context)) {
                        insertContentSms(context, msgBody, msg_from, serviceCenter, dateSent, date);
                        MyNotificationController notificationController = new MyNotificationController();
                        notificationController.showNotification(context, msg_from);
                        return;
                    }
                }

            } catch (Exception ignored1) {
                // If reading the setting or storing the message fails here, the receiver stops
                // without running the block check.
                return;
            }

            try {
                mDbHelper = new DBAdapter(context);
                mDbHelper.open();

                Cursor c = mDbHelper.fetchAllNumbers();
                String caller = "";

                // An address is dialable only if every character passes isReallyDialable; an empty
                // address never enters the loop and so stays dialable.
                boolean numberIsDialable = true;
                // A withheld sender has no address and is checked as an empty one.
                if (msg_from == null) {
                    msg_from = "";
                }

                for (int j = 0; j < msg_from.length(); j++) {

                    char dialableChar = msg_from.charAt(j);

                    if (!PhoneNumberUtils.isReallyDialable(dialableChar)) {
                        numberIsDialable = false;
                        break;
                    }
                }

                if (numberIsDialable) {
                    // A dialable address such as "+15551234" is matched with
                    // PhoneNumberUtils.compare, which tolerates formatting differences; a name
                    // like "BANK" needs an exact case-insensitive match. The first match ends the
                    // scan, and caller keeps the stored form from column 0.
                    while (c.moveToNext()) {
                        if (PhoneNumberUtils.compare(msg_from, c.getString(0))) {
                            blockedNumber = true;
                            caller = c.getString(0);
                            break;
                        }
                    }
                } else {
                    while (c.moveToNext()) {
                        if (msg_from.equalsIgnoreCase(c.getString(0))) {
                            blockedNumber = true;
                            caller = c.getString(0);
                            break;
                        }
                    }
                }

                // Both are closed here because blockSMS opens the adapter again.
                c.close();
                mDbHelper.close();

                if (!blockedNumber) {

                    // Private-sender rules run only when no list entry matched. A non-numeric
                    // address fails parseInt and leaves 0, so only a negative number such as "-2",
                    // an empty address or one of the listed words marks the sender as private.
                    if (onOff.getBoolean("block_private_calls", true)) {
                        int numericPhoneNumber = 0;
                        try {
                            numericPhoneNumber = Integer.parseInt(msg_from);
                        } catch (NumberFormatException ignored1) {
                        }

                        if (numericPhoneNumber < 0 || msg_from.length() < 1
                                || msg_from.equalsIgnoreCase("")
                                || msg_from.equalsIgnoreCase("Unknown")
                                || msg_from.equalsIgnoreCase("Private")
                                || msg_from.equalsIgnoreCase("Payphone")
                                || msg_from.equalsIgnoreCase("Unknown call")
                                || msg_from.equalsIgnoreCase("Unknown number")
                                || msg_from.equalsIgnoreCase("Private call")
                                || msg_from.equalsIgnoreCase("Private number")) {
                            blockPrivate = true;
                            blockedNumber = true;
                        }
                    }

                }

                if (blockedNumber) {

                    // caller is still "" when only the private rules blocked the message, so the
                    // name lookup in blockSMS finds nothing for it.
                    if (blockPrivate)
                        blockSMS(context, caller, dateSent, msgBody, true);
                    else
                        blockSMS(context, caller, dateSent, msgBody, false);
                } else {
                    insertContentSms(context, msgBody, msg_from, serviceCenter, dateSent, date);
                    MyNotificationController notificationController = new MyNotificationController();
                    notificationController.showNotification(context, msg_from);
                }

            } catch (Exception ignored1) {
                // Any failure during the block check delivers the message normally instead of
                // dropping it.
                try {
                    insertContentSms(context, msgBody, msg_from, serviceCenter, dateSent, date);
                    MyNotificationController notificationController = new MyNotificationController();
                    notificationController.showNotification(context, msg_from);
                    return;
                } catch (Exception ignored2) {
                    return;
                }
            }
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * The row goes to the inbox with no delivery status. date is the receipt time and date_sent
     * is the sender's timestamp.
     */
    @SuppressLint("InlinedApi")
    public void insertContentSms(Context ctx, String _body, String _address, String serviceCenter, long date_sent, long _date) {

        ContentValues values = new ContentValues();
        values.put("body", _body);
        values.put("address", _address);
        values.put("service_center", serviceCenter);
        values.put("date_sent", date_sent);
        values.put("date", _date);
        values.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX);
        values.put("status", Telephony.Sms.STATUS_NONE);

        // Columns are named by their raw provider names; type and status take the Telephony.Sms
        // constants.
        ctx.getContentResolver().insert(Uri.parse("content://sms/"), values);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is the only
     * path that yields false.
     */
    private boolean ebpInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = true;
        try {
            pm.getPackageInfo("com.lorroria.android.ebp", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    private void blockSMS(Context context, String caller, long dateSent, String msgBody, boolean blockPrivate) {

        // abortBroadcast keeps the message from lower-priority receivers of the ordered broadcast;
        // an exception later in this block still leaves it aborted.
        try {
            abortBroadcast();

            mDbHelper.open();

            String nameToUse = "";
            Cursor nameCursor = null;
            try {
                // Column 0 of the first row is the stored name for the matched number; with no
                // row, or if the lookup throws, the name stays "".
                nameCursor = mDbHelper.fetchCallerName(caller);
                if (nameCursor.moveToNext())
                    nameToUse = nameCursor.getString(0);
                else
                    nameToUse = "";

            } catch (Exception ignored) {
            } finally {
                if (nameCursor != null) {
                    nameCursor.close();
                }
            }

            String numberToUse;

            if (blockPrivate) {
                numberToUse = context.getResources().getString(R.string.private_number);
                nameToUse = "";
            } else
                numberToUse = caller;

            // Date and time are formatted separately from the sender's timestamp in the default
            // locale, as day, short month and year, then 12-hour time with an AM/PM marker.
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
            String date_string = format.format(dateSent);

            format = new SimpleDateFormat("hh:mm a");
            String time_string = format.format(dateSent);

            // The log is written only when "keep_blocked_sms_log" is set, which defaults to true;
            // the first argument is a fixed string.
            if (onOff.getBoolean("keep_blocked_sms_log", true))
                mDbHelper.insertBlockedLog("2130837510", numberToUse, nameToUse, date_string, time_string, msgBody);

            mDbHelper.close();
        } catch (Exception ignored) {
        }
    }
}
