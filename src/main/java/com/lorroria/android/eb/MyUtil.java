/*
 * Stateless helpers for the UI layer: they map a one-character string to an avatar colour index,
 * render an elapsed time as localized "ago" text, look up a contact's display name for a phone
 * number, and convert dp to pixels using the screen density. None of the methods keeps state, so
 * one instance can serve any caller. The methods that need resources or the contacts provider take
 * a Context.
 */
package com.lorroria.android.eb;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Date;

class MyUtil {

    // Calculate the color for avatar background according to the number
    int avatarBackgroundLogic(String number) {
        // Expects a single character, and matching ignores case, so "K" and "k" both give 4.
        // Digits map to themselves, and letters in groups of three map to an index from 0 to 9.
        // Anything else, such as an empty string, a longer string or a symbol, falls through to 5.
        // A null argument throws NullPointerException at this first comparison.
        if (number.equalsIgnoreCase("0")) {
            return 0;
        } else if (number.equalsIgnoreCase("1")) {
            return 1;
        } else if (number.equalsIgnoreCase("2")) {
            return 2;
        } else if (number.equalsIgnoreCase("3")) {
            return 3;
        } else if (number.equalsIgnoreCase("4")) {
            return 4;
        } else if (number.equalsIgnoreCase("5")) {
            return 5;
        } else if (number.equalsIgnoreCase("6")) {
            return 6;
        } else if (number.equalsIgnoreCase("7")) {
            return 7;
        } else if (number.equalsIgnoreCase("8")) {
            return 8;
        } else if (number.equalsIgnoreCase("9")) {
            return 9;
        } else if (number.equalsIgnoreCase("a") || number.equalsIgnoreCase("b") || number.equalsIgnoreCase("c")) {
            return 0;
        } else if (number.equalsIgnoreCase("d") || number.equalsIgnoreCase("e") || number.equalsIgnoreCase("f")) {
            return 1;
        } else if (number.equalsIgnoreCase("g") || number.equalsIgnoreCase("h") || number.equalsIgnoreCase("i")) {
            return 2;
        } else if (number.equalsIgnoreCase("j") || number.equalsIgnoreCase("k") || number.equalsIgnoreCase("l")) {
            return 4;
        } else if (number.equalsIgnoreCase("m") || number.equalsIgnoreCase("n") || number.equalsIgnoreCase("o")) {
            return 5;
        } else if (number.equalsIgnoreCase("p") || number.equalsIgnoreCase("q") || number.equalsIgnoreCase("r")) {
            return 6;
        } else if (number.equalsIgnoreCase("s") || number.equalsIgnoreCase("t") || number.equalsIgnoreCase("u")) {
            return 7;
        } else if (number.equalsIgnoreCase("v") || number.equalsIgnoreCase("w") || number.equalsIgnoreCase("x")) {
            return 8;
        } else if (number.equalsIgnoreCase("y") || number.equalsIgnoreCase("z")) {
            return 9;
        } else {
            return 5;
        }
    }

    String getTimeDifference(Context context, long dateTimeMillis) {
        // Positive when dateTimeMillis lies in the past. A future timestamp makes every count
        // negative, so the result lands in the seconds branch.
        final long timeDiffMilliSec = new Date().getTime() - dateTimeMillis;
        final long timeDiffSec = timeDiffMilliSec / 1000;

        String timeDiff;
        if (timeDiffSec < 60) {
            timeDiff = timeDiffSec + " " + context.getString(R.string.seconds_ago);
        } else {
            // Each unit is divided from the raw milliseconds with integer division, so values
            // truncate: 90 000 ms gives 1 minute, and 7 199 000 ms gives 1 hour.
            final long timeDiffMin = timeDiffMilliSec / (60 * 1000);
            if (timeDiffMin < 60) {
                timeDiff = timeDiffMin + " " + context.getString(R.string.minutes_ago);
            } else {
                final long timeDiffHour = timeDiffMilliSec / (60 * 60 * 1000);
                if (timeDiffHour < 24) {
                    timeDiff = timeDiffHour + " " + context.getString(R.string.hours_ago);
                } else {
                    final long timeDiffDay = timeDiffMilliSec / (24 * 60 * 60 * 1000);
                    // Any age from 24 up to 47 hours truncates to one day and reads as
                    // "yesterday"; for example, 36 hours gives timeDiffDay 1. Two days or more use
                    // the day count.
                    if (timeDiffDay == 1)
                        timeDiff = context.getString(R.string.yesterday);
                    else
                        timeDiff = timeDiffDay + " " + context.getString(R.string.days_ago);
                }
            }
        }
        return timeDiff;
    }

    // Get sender's name from contact list from phone by his sender number
    String getSenderName(Context context, String senderNumber) {
        // Returned unchanged when the permission is missing, the provider gives no cursor, or no
        // contact matches, so callers get an empty string rather than null.
        String senderName = "";
        if (context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            ContentResolver contentResolver = context.getContentResolver();
            // PhoneLookup matches the number against contacts, and Uri.encode escapes characters
            // such as '+' or '#' so they stay inside the path segment. Only the display-name
            // column is requested, and only the first row is read.
            Cursor cursor = contentResolver.query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(senderNumber)),
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    senderName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
                // Closed whether or not a row was found, so the cursor is released on both paths.
                cursor.close();
            }
        }
        return senderName;
    }

    // convert 8dp to pixels
    int dpToPx(Context context) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return Math.round(8 * scale);
    }

    // convert dp to pixel using the value given
    int dpToPxByValue(Context context, float valueToConvertToDP) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return Math.round(valueToConvertToDP * scale);
    }

}
