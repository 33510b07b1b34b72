// Stand-in for Android's own contacts (ContactsContract, authority "com.android.contacts"), which
// Robolectric lacks: phone rows behind CommonDataKinds.Phone.CONTENT_URI (_id, number, display_name,
// type, photo_uri, photo_thumb_uri; tests insert them there) and PhoneLookup.CONTENT_FILTER_URI/<number>,
// which finds them by PHONE_NUMBERS_EQUAL.
package com.lorroria.android.eb.standin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class ContactsStandIn extends StandInProvider {

    @Override
    protected String[] schema() {
        // data1 is Phone.NUMBER and data2 is Phone.TYPE.
        return new String[] {"CREATE TABLE phones (_id INTEGER PRIMARY KEY, data1 TEXT, display_name TEXT,"
                + " data2 INTEGER, photo_uri TEXT, photo_thumb_uri TEXT)"};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("phone_lookup".equals(uri.getPathSegments().get(0))) {
            return query(uri, "phones", "PHONE_NUMBERS_EQUAL(data1, ?)", new String[] {uri.getLastPathSegment()},
                    projection, selection, selectionArgs, sortOrder);
        }
        return query(uri, "phones", null, null, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("phones", null, values);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }
}
