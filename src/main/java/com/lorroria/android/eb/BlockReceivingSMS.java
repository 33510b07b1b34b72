/*
 * Drops incoming SMS broadcasts from stored blocked senders or withheld senders on devices below
 * KitKat, and logs each dropped message. onReceive joins the bodies of all PDUs into messageBody
 * and keeps the last PDU's timestamp and sender. It then matches the sender against every row from
 * DBAdapter.fetchAllNumbers, the same way calls are matched. blockSMS aborts the ordered broadcast
 * and writes a log row from the fields that onReceive filled, so those fields must be set before
 * it runs.
 */
package com.lorroria.android.eb;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.lorroria.android.eb.helpers.DBAdapter;

import java.text.SimpleDateFormat;

public class BlockReceivingSMS extends BroadcastReceiver {

	private Context ctx = null;
	private DBAdapter mDbHelper;
	/**
	 * When true, blockSMS logs the private_number text instead of the sender and no contact name.
	 */
	boolean blockPrivate = false;
	private String incommingNumber = "", messageBody;
	private long timeStamp;
	private static SharedPreferences onOff;

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		ctx = context;
		onOff = ctx.getSharedPreferences("onoff", Context.MODE_PRIVATE);
		// ---get the SMS message passed in---
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// The sms switch defaults to true, unlike the calls switch for calls.
			if(!appInstalled() && onOff.getBoolean("sms", true)){
				try {
					Bundle bundle = intent.getExtras();
					SmsMessage[] msgs = null;

					if (bundle != null) {
						// ---retrieve the SMS message received---
						Object[] pdus = (Object[]) bundle.get("pdus");
						messageBody = "";
						msgs = new SmsMessage[pdus.length];
						// For a multipart message the bodies are joined in PDU order, and the
						// timestamp and sender end up as those of the last part.
						for (int i = 0; i < msgs.length; i++) {
							msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
							messageBody += msgs[i].getMessageBody().toString();
							timeStamp = msgs[i].getTimestampMillis();
							try {
								incommingNumber = msgs[i].getOriginatingAddress();
							} catch (Exception e) {
								if (onOff.getBoolean("block_private_calls", true)) {
									blockPrivate = true;
									mDbHelper.open();
									blockSMS("pvt");
									mDbHelper.close();
								}
							}
						}
					}

					mDbHelper = new DBAdapter(ctx);
					mDbHelper.open();
					Cursor c2 = mDbHelper.fetchAllNumbers();
					boolean isRealNumber = true;
					// A withheld sender has no address and is checked as an empty one.
					if (incommingNumber == null) {
						incommingNumber = "";
					}
					// first check if the incoming number is not a text string, but a number
					for (int i = 0; i < incommingNumber.length(); i++) {
						if (!PhoneNumberUtils.isReallyDialable(incommingNumber.charAt(i))) {
							isRealNumber = false;
							break;
							// This incoming number is a text string, not a real number
						}
					}

					boolean trackBlocked = false;
					// Dialable senders are compared loosely with PhoneNumberUtils.compare, and
					// text senders by exact case-insensitive match. The first match blocks the
					// message and ends the scan.
					if (isRealNumber) {
						while (c2.moveToNext()) {
							if (PhoneNumberUtils.compare(incommingNumber,
									c2.getString(0))) {
								blockSMS(c2.getString(0));
								trackBlocked = true;
								break;
							}
						}
					} else {
						while (c2.moveToNext()) {
							if (incommingNumber.equalsIgnoreCase(c2.getString(0))) {
								blockSMS(c2.getString(0));
								trackBlocked = true;
								break;
							}
						}
					}
					c2.close();
					mDbHelper.close();
					// Reached after the adapter is closed, which is why the private case reopens
					// it around blockSMS.
					if ((!trackBlocked)
							&& onOff.getBoolean("block_private_calls", true)) {

						// Stays 0 when parsing fails, so only a parsed negative value such as "-2"
						// makes !(number >= 0) true.
						int number = 0;
						try {
							number = Integer.parseInt(incommingNumber);

						} catch (NumberFormatException e) {

						}
						if ((!(number >= 0)) || (incommingNumber.length() < 1)
								|| (incommingNumber.equalsIgnoreCase(""))
								|| (incommingNumber.equalsIgnoreCase("Unknown"))
								|| (incommingNumber.equalsIgnoreCase("Private"))
								|| (incommingNumber.equalsIgnoreCase("Payphone"))
								|| (incommingNumber
								.equalsIgnoreCase("Unknown call"))
								|| (incommingNumber
								.equalsIgnoreCase("Unknown number"))
								|| (incommingNumber
								.equalsIgnoreCase("Private call"))
								|| (incommingNumber
								.equalsIgnoreCase("Private number"))) {
							blockPrivate = true;
							mDbHelper.open();
							blockSMS("pvt");
							mDbHelper.close();
						}
					}

				} catch (Exception e) {
				}
			}
		}
	}

	private boolean appInstalled() {


		String uri = "com.lorroria.android.ebp";
		PackageManager pm = ctx.getPackageManager();
		boolean app_installed;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	@SuppressLint("SimpleDateFormat")
	private void blockSMS(String number) {
		try {
			// Aborted before any lookup, so a failing log write still leaves the message dropped
			// for lower-priority receivers.
			this.abortBroadcast();
			Cursor c = mDbHelper.fetchCallerName(number);
			String contactName = "";
			if (c.moveToNext()) {
				contactName = c.getString(0);
			}

			c.close();
			if (blockPrivate) {
				incommingNumber = ctx.getResources().getString(
						R.string.private_number);
				contactName = "";
			}

			SimpleDateFormat df1 = new SimpleDateFormat("dd MMM yyyy");
			SimpleDateFormat df2 = new SimpleDateFormat("hh:mm a");

			// Date and time come from the message's own timestamp, not from the moment of
			// blocking.
			String thisDate = df1.format(timeStamp);
			String thisTime = df2.format(timeStamp);

			// Logged only while keep_blocked_sms_log is on, its default, with the joined body as
			// the last field.
			if ((onOff.getBoolean("keep_blocked_sms_log", true))) {
				mDbHelper.insertBlockedLog("2130837510",
						incommingNumber, contactName, thisDate, thisTime,
						messageBody);
			}
		} catch (Exception e) {
		}

	}

}
