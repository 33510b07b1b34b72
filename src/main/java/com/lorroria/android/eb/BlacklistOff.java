/*
 * Removes every number stored in the blacklist database from the system BlockedNumbers provider,
 * on a background thread. For each stored number it inserts a provider row to obtain that row's
 * Uri, then deletes through that Uri. It returns 1 when the pass completes and -1 if any step
 * throws, closing the cursor and database on both paths.
 */
package com.lorroria.android.eb;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BlockedNumberContract;

public class BlacklistOff extends AsyncTask<Integer, Integer, Integer> {

    @SuppressLint("StaticFieldLeak")
    private Context ctx;

    /**
     * The context is kept for the task's lifetime to reach the database and the content resolver.
     */
    BlacklistOff(Context context) {

        ctx = context;
    }

    @Override
    protected Integer doInBackground(Integer... integers) {

        // Removes each number stored in the database from the BlockedNumbers provider
        DBAdapter dbAdapter = new DBAdapter(ctx);
        Cursor cursor = null;
        try {

            dbAdapter.open();

            cursor = dbAdapter.fetchAllNumbers();

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    @SuppressLint("Range") String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("PhoneNumber"));
                    values.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, phoneNumber);

                    Uri uri = ctx.getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values);

                    // A null Uri means the insert produced no row, so nothing is deleted for that
                    // number.
                    if (uri != null) {
                        ctx.getContentResolver().delete(uri, null, null);
                    }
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
