// Stand-in base for Android's own content providers (SMS store, call log, contacts, blocked numbers),
// which Robolectric lacks: each stand-in keeps its rows in an in-memory SQLite database and runs the
// caller's projection, selection, arguments and sort order as given, through SQLiteQueryBuilder.
package com.lorroria.android.eb.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public abstract class StandInProvider extends ContentProvider {

    protected SQLiteDatabase db;

    /** The CREATE statements of the stand-in's tables. */
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            db.execSQL(sql);
        }
        return true;
    }

    /**
     * Queries table. The stand-in's own condition (may be null) comes before the caller's selection,
     * so its arguments come first. The cursor watches the whole authority, as Android's own do.
     */
    protected Cursor query(Uri uri, String table, String own, String[] ownArgs,
                           String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        if (own != null) {
            builder.appendWhere(own);
        }
        Cursor cursor = builder.query(db, projection, selection, args(ownArgs, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(),
                new Uri.Builder().scheme("content").authority(uri.getAuthority()).build());
        return cursor;
    }

    /** Only the SMS store takes updates, and only the stand-ins the code deletes from take deletes. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    protected int update(Uri uri, String table, String own, String[] ownArgs,
                         ContentValues values, String selection, String[] selectionArgs) {
        int rows = db.update(table, values, where(own, selection), args(ownArgs, selectionArgs));
        changed(uri);
        return rows;
    }

    protected int delete(Uri uri, String table, String own, String[] ownArgs, String selection, String[] selectionArgs) {
        int rows = db.delete(table, where(own, selection), args(ownArgs, selectionArgs));
        changed(uri);
        return rows;
    }

    protected void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static String where(String own, String selection) {
        if (own == null) return selection;
        if (selection == null || selection.isEmpty()) return own;
        return own + " AND (" + selection + ")";
    }

    private static String[] args(String[] own, String[] selectionArgs) {
        if (own == null) return selectionArgs;
        if (selectionArgs == null) return own;
        String[] all = new String[own.length + selectionArgs.length];
        System.arraycopy(own, 0, all, 0, own.length);
        System.arraycopy(selectionArgs, 0, all, own.length, selectionArgs.length);
        return all;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
