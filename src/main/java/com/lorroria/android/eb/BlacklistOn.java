/*
 * Copies every number in the blacklist database into the system BlockedNumbers provider on a
 * background thread, one insert per stored row. It returns 1 after a full pass and -1 if anything
 * throws, closing the cursor and database either way.
 */
package com.lorroria.android.eb;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BlockedNumberContract;

public class BlacklistOn extends AsyncTask<Integer, Integer, Integer> {

    @SuppressLint("StaticFieldLeak")
    private Context ctx;

    BlacklistOn(Context context) {

        ctx = context;
    }

    /**
     * The integer parameters are not read; the result depends only on the database contents and
     * the provider.
     */
    @Override
    protected Integer doInBackground(Integer... integers) {

        DBAdapter dbAdapter = new DBAdapter(ctx);
        Cursor cursor = null;
        try {

            dbAdapter.open();

            // Loads all blocked number from database and input to BlockedNumbers provider
            cursor = dbAdapter.fetchAllNumbers();

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    @SuppressLint("Range") String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("PhoneNumber"));
                    values.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, phoneNumber);

                    // The returned Uri is not checked; the loop moves on to the next number
                    // whatever the insert gave back.
                    ctx.getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values);

                }

                cursor.close();
            }

            dbAdapter.close();

            return 1;

        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            dbAdapter.close();

            return -1;
        }
    }
}
