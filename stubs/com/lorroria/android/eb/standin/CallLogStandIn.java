// Stand-in for Android's own call log (CallLog.Calls, authority "call_log"), which Robolectric lacks:
// content://call_log/calls with the columns number, name, type and date; query, insert, delete.
package com.lorroria.android.eb.standin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class CallLogStandIn extends StandInProvider {

    @Override
    protected String[] schema() {
        return new String[] {"CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, date INTEGER)"};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, "calls", null, null, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("calls", null, values);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return delete(uri, "calls", null, null, selection, selectionArgs);
    }
}
