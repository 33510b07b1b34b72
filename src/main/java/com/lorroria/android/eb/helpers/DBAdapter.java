package com.lorroria.android.eb.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wraps one SQLite database holding two tables, the black list and the blocked log. open() must
 * run before any other method, because until then mDb is null.
 */
public class DBAdapter {


    /**
     *
     *                      START BLACK LIST SECTION
     *
     */

    public static final String KEY_ROWID = "_id";
    public static final String KEY_PHONE_NUMBER = "PhoneNumber";
    public static final String KEY_CALLER_NAME = "CallerName";

    private static final String DATABASE_NAME = "SuperCallBlocker";
    private static final String DATABASE_TABLE = "BlackList";
    /**
     * Raising this number runs onUpgrade on the next open, which drops both tables and every
     * stored entry.
     */
    private static final int DATABASE_VERSION = 1;
    public static String[] ALL_COLUMN_KEYS = { KEY_ROWID, KEY_PHONE_NUMBER, KEY_CALLER_NAME };


    /**
     * PhoneNumber is UNIQUE and not null, so inserting a number that is already listed, or a null
     * number, fails the insert.
     */
    private static final String DATABASE_CREATE =
            "create table " + DATABASE_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
                    + KEY_PHONE_NUMBER + " text UNIQUE not null, "
                    + KEY_CALLER_NAME + " text);";

    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public DBAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public DBAdapter open() throws SQLException {
        // getWritableDatabase runs DatabaseHelper.onCreate the first time the database file is
        // created, so both tables exist after this call.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }


    public void close() {
        // After this, mDb must not be used until open() is called again.
        mDbHelper.close();
    }

    /**
     * Add a new black list entry using the phone number and caller name provided.
     * If the entry is successfully created return the new rowId for it, otherwise
     * return a -1 to indicate failure.
     *
     * @param phoneNumber the blocked phone number
     * @param callerName the name of the caller
     * @return rowId or -1 if failed
     */
    public long createBlacklistEntry(String phoneNumber, String callerName) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_PHONE_NUMBER, phoneNumber);
        initialValues.put(KEY_CALLER_NAME, callerName);

        // Returns -1 when the row is rejected, for example by the UNIQUE constraint on a number
        // that is already listed.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Delete the black list entry with the given rowId
     *
     * @param rowId id of entry to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteBlacklistEntry(long rowId) {

        // Returns false when no row has this id.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return a Cursor over all black list entries in the database, in last to
     * first arrival order
     *
     * @return Cursor over all entries
     */
    public Cursor fetchAllBlacklistEntries() {

        // Autoincrement ids only grow, so descending id order puts the newest entry first.
        return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_PHONE_NUMBER, KEY_CALLER_NAME }, null, null, null, null,
                KEY_ROWID + " DESC");
    }
    /**
     * Returns only the number column, in no guaranteed order.
     */
    public Cursor fetchAllNumbers() {


        return mDb.query(DATABASE_TABLE, new String[] { KEY_PHONE_NUMBER }, null, null, null, null, null);
    }

    /**
     * Return a Cursor positioned at the black list entry that matches the given rowId
     *
     * @param rowId id of entry to retrieve
     * @return Cursor positioned to matching entry, if found
     * @throws SQLException if the query fails
     */
    public Cursor fetchBlacklistEntry(long rowId) throws SQLException {

        // The _id column is the primary key, so this matches at most one row. If nothing matches,
        // moveToFirst finds no row, and the caller has to check getCount() before reading.
        Cursor mCursor =

                mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, KEY_PHONE_NUMBER, KEY_CALLER_NAME }, KEY_ROWID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Return a Cursor over the caller names stored for the given phoneNumber.
     *
     * @param phoneNumber number to search in black list
     * @return Cursor over the matching entries, not moved to the first row
     * @throws SQLException
     */
    public Cursor fetchCallerName(String phoneNumber) throws SQLException {

        // The number is bound as an argument rather than concatenated into the SQL. String.valueOf
        // turns a null number into the text "null", which is then searched for literally. The
        // caller must close the returned cursor.
        Cursor mCursor =

                mDb.query(DATABASE_TABLE, new String[] { KEY_CALLER_NAME }, KEY_PHONE_NUMBER + "=?",
                        new String[] { String.valueOf(phoneNumber) }, null, null, null,
                        null);
        return mCursor;
    }

    /**
     * Update the black list entry using the details provided. The entry to be updated is
     * specified using the rowId, and it is altered to use the phone number and caller
     * name values passed in
     *
     * @param rowId id of entry to update
     * @param phoneNumber value to set the phone number to
     * @param callerName value to set the caller name to
     * @return true if the entry was successfully updated, false otherwise
     */
    public boolean updateBlacklistEntry(long rowId, String phoneNumber, String callerName) {
        ContentValues args = new ContentValues();
        args.put(KEY_PHONE_NUMBER, phoneNumber);
        args.put(KEY_CALLER_NAME, callerName);

        // Returns false when no row has this id.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public boolean clearBlacklist(){

        // The where clause "1" matches every row and lets delete report how many rows it removed,
        // so this is false only when the table was already empty.
        return mDb.delete(DATABASE_TABLE, "1", null) > 0;
    }

    public long countBlacklist() {

        // Counts all black list rows without loading them.
        return  DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE);
    }


    /**
     *
     *                      START BLOCKED LOG SECTION
     *
     */

    public static final String KEY_BLK_ROWID = "_id";
    public static final String KEY_BLK_CALL_SMS = "Call_SMS";
    public static final String KEY_BLK_NUMBER = "Number";
    public static final String KEY_BLK_NAME = "Name";
    public static final String KEY_BLK_DATE = "Date";
    public static final String KEY_BLK_TIME = "Time";
    public static final String KEY_BLK_SMS_BODY = "SMS_Body";

    private static final String DATABASE_BLK_TABLE = "BlockedLog";

    /**
     * No column here is constrained, so any of them may be null and duplicate rows are allowed.
     */
    private static final String DATABASE_CREATE_BLK =
            "create table " + DATABASE_BLK_TABLE + " (" + KEY_BLK_ROWID + " integer primary key autoincrement, "
                    + KEY_BLK_CALL_SMS + " text, "
                    + KEY_BLK_NUMBER + " text, "
                    + KEY_BLK_NAME + " text, "
                    + KEY_BLK_DATE + " text, "
                    + KEY_BLK_TIME + " text, "
                    + KEY_BLK_SMS_BODY + " text);";

    /**
     * call_sms must be exactly one of the two codes the call and SMS queries below filter on. A
     * row with any other value is counted only by countBlockedLog.
     */
    public long insertBlockedLog(String call_sms, String number, String name, String date, String time, String body) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_BLK_CALL_SMS, call_sms);
        initialValues.put(KEY_BLK_NUMBER, number);
        initialValues.put(KEY_BLK_NAME, name);
        initialValues.put(KEY_BLK_DATE, date);
        initialValues.put(KEY_BLK_TIME, time);
        initialValues.put(KEY_BLK_SMS_BODY, body);
        return mDb.insert(DATABASE_BLK_TABLE, null, initialValues);
    }

    public Cursor fetchAllBlockedCalls() {

        // Returns call rows only, newest first. The SMS body column is left out.
        return mDb.query(
                DATABASE_BLK_TABLE,
                new String[] {
                        KEY_BLK_ROWID, KEY_BLK_NUMBER, KEY_BLK_NAME, KEY_BLK_DATE, KEY_BLK_TIME
                        }, KEY_BLK_CALL_SMS + "='2130837508'", null,
                null, null,
                KEY_BLK_ROWID + " DESC");

    }

    /**
     * Returns SMS rows only, newest first, including the body.
     */
    public Cursor fetchAllBlockedSMS() {

        return mDb.query(
                DATABASE_BLK_TABLE,
                new String[] {
                        KEY_BLK_ROWID, KEY_BLK_NUMBER, KEY_BLK_NAME, KEY_BLK_DATE, KEY_BLK_TIME, KEY_BLK_SMS_BODY
                }, KEY_BLK_CALL_SMS + "='2130837510'", null,
                null, null,
                KEY_BLK_ROWID + " DESC");
    }
    public boolean deleteBlockedLog(long rowId) {

        return mDb.delete(DATABASE_BLK_TABLE, KEY_BLK_ROWID + "=" + rowId, null) > 0;
    }

    public boolean clearBlockedCalls() {

        // Removes call rows only. SMS rows in the same table stay.
        return mDb.delete(DATABASE_BLK_TABLE, KEY_BLK_CALL_SMS + "='2130837508'", null) > 0;
    }

    public boolean clearBlockedSMS() {

        return mDb.delete(DATABASE_BLK_TABLE, KEY_BLK_CALL_SMS + "='2130837510'", null) > 0;
    }

    public long countBlockedLog() {

        // Counts call and SMS rows together.
        return  DatabaseUtils.queryNumEntries(mDb, DATABASE_BLK_TABLE);
    }

    public int countblockedCalls() {

         // Counts by loading the matching ids. The cursor is closed before the count is returned.
         Cursor mCursor = mDb.query(
                DATABASE_BLK_TABLE,
                new String[] {
                        KEY_BLK_ROWID
                }, KEY_BLK_CALL_SMS + "='2130837508'", null,
                null, null,null);

         int count = mCursor.getCount();
         mCursor.close();
         return count;

    }

    public int countblockedSMS() {

         Cursor mCursor = mDb.query(DATABASE_BLK_TABLE,
                new String[] {
                        KEY_BLK_ROWID
                }, KEY_BLK_CALL_SMS + "='2130837510'", null,
                null, null, null );

         int count = mCursor.getCount();
         mCursor.close();
         return count;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DATABASE_CREATE);
            // Both tables live in one database file, so one onCreate builds both.
            db.execSQL(DATABASE_CREATE_BLK);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Every upgrade discards all black list and log data, then recreates the empty tables.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BLK_TABLE);

            onCreate(db);
        }
    }
}
