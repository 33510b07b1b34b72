/*
 * Ends incoming calls whose number matches a stored blocked entry, or that look withheld, and
 * later removes the call-log rows for that number. onReceive handles each phone-state broadcast.
 * On the ringing state it reads the number and compares it with every row from
 * DBAdapter.fetchAllNumbers. On a match it ends the call through reflection and calls blockCalls,
 * which stores the number and a hideBlockedCalls flag in shared preferences. A later broadcast in
 * any other state sees that flag, deletes the call-log rows for the stored number after a short
 * wait and clears the flag, so state passes between broadcasts only through those preferences.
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
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.lorroria.android.eb.helpers.DBAdapter;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BlockIncomingCalls extends BroadcastReceiver {
	private Context ctx = null;
	/**
	 * Editor for the hideBlockedCalls preferences, created in onReceive and used by blockCalls, so
	 * both write the same file.
	 */
	SharedPreferences.Editor editor;
	private DBAdapter mDbHelper;
	/**
	 * Settings holding the on/off switches, reloaded at the start of every broadcast.
	 */
	private static SharedPreferences onOff;

	@SuppressLint({ "MissingPermission", "UnsafeProtectedBroadcastReceiver",
			"ApplySharedPref" })
	@Override
	public void onReceive(Context context, Intent intent) {
		ctx = context;
		SharedPreferences sharedPref = ctx.getSharedPreferences(
				"hideBlockedCalls", Context.MODE_PRIVATE);
		editor = sharedPref.edit();
		onOff = ctx.getSharedPreferences("onoff", Context.MODE_PRIVATE);
		// Does nothing while the package "com.lorroria.android.ebp" is installed, or while the
		// "calls" switch is off, which is its default.
		if (!appInstalled()) {
			if (onOff.getBoolean("calls", false)) {
				try {
					TelephonyManager telephony = (TelephonyManager) ctx
							.getSystemService(Context.TELEPHONY_SERVICE);
					// ITelephony is hidden, so endCall is reached through reflection
					Method getITelephony = telephony.getClass().getDeclaredMethod("getITelephony");
					getITelephony.setAccessible(true);
					Object telephonyService = getITelephony.invoke(telephony);
					// Looked up before the state is checked, so a failed lookup ends in the outer
					// catch, and that broadcast neither blocks a call nor cleans the log.
					Method endCall = telephonyService.getClass().getDeclaredMethod(
							"endCall");

					// Only the ringing state blocks; every other state falls through to the
					// call-log cleanup below.
					if ((intent
							.getExtras()
							.getString(TelephonyManager.EXTRA_STATE)
							.equals(TelephonyManager.EXTRA_STATE_RINGING))) {
						String incomingNumber = null;

						try {
							incomingNumber = intent
									.getExtras()
									.getString(
											TelephonyManager.EXTRA_INCOMING_NUMBER);
						} catch (Exception e) {
							// If reading the number throws, the call is treated as private and
							// ended at once when block_private_calls is on, which is its default.
							if (onOff.getBoolean("block_private_calls", true)) {
								endCall.invoke(telephonyService);
								blockCalls("pvt", null, true);

							}
						}
						// Before Android 9 a withheld caller's broadcast carries no number. From 9 on
						// every call also arrives once without it, so there an absent number is skipped.
						if (incomingNumber == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
							incomingNumber = "";
						}
						boolean isRealNumber = true;
						// first check if the incoming number is not a text
						// string, but a number
						for (int i = 0; i < incomingNumber.length(); i++) {
							if (!PhoneNumberUtils
									.isReallyDialable(incomingNumber.charAt(i))) {
								isRealNumber = false;
								break;
								// This incoming number is a text string, not a
								// real
								// number
							}
						}
						// Kept in the field so blockCalls can look up the caller name and write
						// the log through this open connection.
						mDbHelper = new DBAdapter(ctx);
						mDbHelper.open();
						Cursor c2 = mDbHelper.fetchAllNumbers();
						boolean trackBlocked = false;
						// Dialable numbers go through PhoneNumberUtils.compare, which matches
						// loosely rather than character by character; text senders need an exact,
						// case-insensitive match. The first matching row ends the call and stops
						// the scan.
						if (isRealNumber) {
							while (c2.moveToNext()) {
								if (PhoneNumberUtils.compare(incomingNumber,
										c2.getString(0))) {
									endCall.invoke(telephonyService);
									blockCalls(c2.getString(0), incomingNumber,
											false);
									trackBlocked = true;
									break;
								}
							}
						} else {
							while (c2.moveToNext()) {
								if (incomingNumber.equalsIgnoreCase(c2
										.getString(0))) {
									endCall.invoke(telephonyService);
									blockCalls(c2.getString(0), incomingNumber,
											false);
									trackBlocked = true;
									break;
								}
							}
						}
						c2.close();
						// The withheld-number test runs only when no stored entry matched.
						if ((!trackBlocked)
								&& onOff.getBoolean("block_private_calls", true)) {

							// Stays 0 when parsing fails, as for "12345678901", which is too large
							// for an int, so only a parsed negative value such as "-2" trips the
							// first test.
							int number = 0;
							try {
								number = Integer.parseInt(incomingNumber);

							} catch (Exception e) {

							}
							// An empty number, or one of these captions in any case (so "PRIVATE"
							// also counts), is treated as withheld.
							if (number < 0 || incomingNumber.length() < 1
									|| incomingNumber.equalsIgnoreCase("")
									|| incomingNumber
											.equalsIgnoreCase("Unknown")
									|| incomingNumber
											.equalsIgnoreCase("Private")
									|| incomingNumber
											.equalsIgnoreCase("Payphone")
									|| incomingNumber
											.equalsIgnoreCase("Unknown call")
									|| incomingNumber
											.equalsIgnoreCase("Unknown number")
									|| incomingNumber
											.equalsIgnoreCase("Private call")
									|| incomingNumber
											.equalsIgnoreCase("Private number")) {
								endCall.invoke(telephonyService);
								blockCalls("pvt", incomingNumber, true);

							}
						}
						mDbHelper.close();
						// Returning here leaves the cleanup below to a later, non-ringing
						// broadcast.
						return;

					}

					if (sharedPref.getBoolean("hideBlockedCalls", false)) {
						// Sleeps 1500 ms on the receiver thread before it deletes the matching
						// rows.
						Thread.sleep(1500);
						try {
							String number = sharedPref.getString(
									"incommingNumber", "0");
							String where = CallLog.Calls.NUMBER + " = ?";
							ctx.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
									where, new String[] { number });

						} catch (Exception e) {
						}
						// Cleared whether or not the delete succeeded, so the cleanup runs once
						// per blocked call.
						editor.putBoolean("hideBlockedCalls", false);
						editor.putString("incommingNumber", "");
						editor.commit();
					}

				} catch (Exception e) {

				}

			}
		}

	}

	/**
	 * True only when the package manager finds the named package; NameNotFoundException gives
	 * false.
	 */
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

	/**
	 * Looks up a stored caller name for number, then stores blockedNumber (or "" for unknown
	 * callers) with the hide flag for the later cleanup. It then logs the block with the current
	 * date and time if keep_blocked_calls_log is on, which is its default. Every failure is
	 * swallowed.
	 */
	@SuppressLint("SimpleDateFormat")
	private void blockCalls(String number, String blockedNumber,
			boolean unknownNumber) {
		try {
			Cursor c = null;
			String contactName = "";
			try {
				c = mDbHelper.fetchCallerName(number);
				if (c.moveToNext()) {
					contactName = c.getString(0);
				}
			} catch (Exception e) {

			} finally {
				if (c != null) {
					c.close();
				}
			}
			if (unknownNumber) {
				// Unknown callers are logged under the localized private_number text, with no
				// name.
				number = ctx.getResources().getString(R.string.private_number);
				editor.putString("incommingNumber", "");
				contactName = "";
			} else {
				editor.putString("incommingNumber", blockedNumber);
			}

			editor.putBoolean("hideBlockedCalls", true);
			// commit writes synchronously, so the flag is stored before the next broadcast reads
			// it.
			editor.commit();

			Calendar c1 = Calendar.getInstance();
			// The day, short month name and four-digit year, then a 12-hour time with an AM/PM
			// marker.
			SimpleDateFormat df1 = new SimpleDateFormat("dd MMM yyyy");
			SimpleDateFormat df2 = new SimpleDateFormat("hh:mm a");
			String thisDate = df1.format(c1.getTime());
			String thisTime = df2.format(c1.getTime());

			if ((onOff.getBoolean("keep_blocked_calls_log", true))) {
				mDbHelper.insertBlockedLog("2130837508",
						number, contactName, thisDate, thisTime, "");
			}
		} catch (Exception e) {
		}

	}
}
