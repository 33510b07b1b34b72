// Stand-in for Android's own blocked-number list (BlockedNumberContract, authority
// "com.android.blockednumber"), which Robolectric lacks: BlockedNumbers.CONTENT_URI with original_number;
// insert returns the row's uri (a number already listed is replaced, as on a device), delete by that uri,
// query; and the contract's calls is_blocked, unblock and can_current_user_block_numbers. As on a device,
// only the default phone or SMS app may read or write the list (SecurityException otherwise).
package com.lorroria.android.eb.standin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BlockedNumberContract;
import android.provider.Telephony;
import android.telecom.TelecomManager;

public class BlockedNumbersStandIn extends StandInProvider {

    @Override
    protected String[] schema() {
        return new String[] {"CREATE TABLE blocked (_id INTEGER PRIMARY KEY, original_number TEXT UNIQUE, e164_number TEXT)"};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        allowed();
        return query(uri, "blocked", own(uri), ownArgs(uri), projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        allowed();
        // e164_number is kept only as the caller supplies it, whereas the platform's provider
        // derives it from original_number when it is absent.
        long id = db.insertWithOnConflict("blocked", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        allowed();
        return delete(uri, "blocked", own(uri), ownArgs(uri), selection, selectionArgs);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if (BlockedNumberContract.METHOD_CAN_CURRENT_USER_BLOCK_NUMBERS.equals(method)) {
            // The answer is always true in this stub, whereas the platform's answer depends on the
            // current user.
            result.putBoolean(BlockedNumberContract.RES_CAN_BLOCK_NUMBERS, true);
            return result;
        }
        allowed();
        if (BlockedNumberContract.METHOD_IS_BLOCKED.equals(method)) {
            Cursor cursor = db.query("blocked", null, "PHONE_NUMBERS_EQUAL(original_number, ?)", new String[] {arg}, null, null, null);
            result.putBoolean(BlockedNumberContract.RES_NUMBER_IS_BLOCKED, cursor.getCount() > 0);
            cursor.close();
        } else if (BlockedNumberContract.METHOD_UNBLOCK.equals(method)) {
            result.putInt(BlockedNumberContract.RES_NUM_ROWS_DELETED,
                    delete(BlockedNumberContract.BlockedNumbers.CONTENT_URI, "blocked", "PHONE_NUMBERS_EQUAL(original_number, ?)",
                            new String[] {arg}, null, null));
        }
        return result;
    }

    private static String own(Uri uri) {
        return uri.getPathSegments().size() > 1 ? "_id=?" : null;
    }

    private static String[] ownArgs(Uri uri) {
        return uri.getPathSegments().size() > 1 ? new String[] {uri.getLastPathSegment()} : null;
    }

    private void allowed() {
        Context context = getContext();
        String dialer = ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).getDefaultDialerPackage();
        if (!context.getPackageName().equals(dialer)
                && !context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context))) {
            throw new SecurityException("Caller must be the default phone or SMS app");
        }
    }
}
