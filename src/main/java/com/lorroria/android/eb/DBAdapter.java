package com.lorroria.android.eb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds one SQLite database with the BlackList of numbers and the BlockedLog of blocked calls and
 * messages. open() must run before any other method.
 */
public class DBAdapter {
	
	private static final String DATABASE_NAME = "SuperCallBlocker";
	/**
	 * Raising this triggers onUpgrade, which drops both tables and loses every stored number and
	 * log entry.
	 */
	private static final int DATABASE_VERSION = 1;
	
	// BLACK_LIST table
	private static final String DATABASE_TABLE = "BlackList";
	
	// BlACK_LIST TABLE COLUMNS
	public static final String KEY_ROWID = "_id";
	public static final String KEY_PHONE_NUMBER = "PhoneNumber";
	public static final String KEY_CALLER_NAME = "CallerName";

	public static String[] ALL_COLUMN_KEYS = new String[] {
		KEY_ROWID,
		KEY_PHONE_NUMBER,
		KEY_CALLER_NAME
	};
	
	// BlACK_LIST CREATE TABLE
	private static final String DATABASE_CREATE = 
			"create table " + DATABASE_TABLE +
			" (_id integer primary key autoincrement, PhoneNumber text UNIQUE not null, CallerName text);";

	
	// BLOCKED_LOG table
	private static final String DATABASE_BLK_TABLE = "BlockedLog";
	
	// BLOCKED_LOG TABLE COLUMNS
	public static final String KEY_BLK_ROWID = "_id";
	/**
	 * Call and message rows differ only by this column. Fetch, clear and count match it against
	 * fixed strings, so rows must be stored with exactly those values to show up.
	 */
	public static final String KEY_BLK_CALL_SMS = "Call_SMS";
	public static final String KEY_BLK_NUMBER = "Number";
	public static final String KEY_BLK_NAME = "Name";
	public static final String KEY_BLK_DATE = "Date";
	public static final String KEY_BLK_TIME = "Time";
	public static final String KEY_BLK_SMS_BODY = "SMS_Body";

	
	// BlOCKED_LOG CREATE TABLE
	private static final String DATABASE_CREATE_BLK = 
			"create table " + DATABASE_BLK_TABLE + 
			" (_id integer primary key autoincrement, Call_SMS text, Number text, Name text, Date text, Time text, SMS_Body text);";
	
	// ---------------------------------------------------------
	
	private final Context mCtx; 
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
	
	/**
     * Database helper class to create a database
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Creates the tables when the database is first created
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
            db.execSQL(DATABASE_CREATE_BLK);
        }

        /**
         * Takes care database upgrade
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Tables are dropped and recreated, not migrated.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BLK_TABLE);
            onCreate(db);
        }
    }
    
    /**
     * DBAdapter constructor
     * @param ctx the context to be associated with
     */
    public DBAdapter(Context ctx) 
    {
        this.mCtx = ctx;
    }
    
    /**
     * Open the database, creates one if the database does not exist
     * @return this
     * @throws SQLException is thrown by getWritableDatabase()
     */
    public DBAdapter open() throws SQLException 
    {
        mDbHelper = new DatabaseHelper(mCtx);
        // The first call creates the file and runs onCreate. Later calls open the existing tables.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    
    /**
     * Close the database
     */
    public void close() 
    {
        mDbHelper.close();
    }

	// ---insert Phone number ---
	public long createBlacklistEntry(String phoneNumber, String callerName) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_PHONE_NUMBER, phoneNumber);
        initialValues.put(KEY_CALLER_NAME, callerName);
        // PhoneNumber is UNIQUE, so a number already listed is not added and insert returns -1.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }
	
	// Delete Phone number By ROW ID
	public boolean deleteBlacklistEntry(long rowId) 
    {
       // rowId is a long, so the concatenated clause needs no quoting. Returns true only if a row
       // went away.
       return mDb.delete(DATABASE_TABLE, KEY_ROWID 
               + "=" + rowId, null) > 0;
    }
	
	// fetch All Phone number
	public Cursor fetchAllBlacklistEntries() 
    {
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_PHONE_NUMBER,
                KEY_CALLER_NAME}, null, null, null, null, KEY_ROWID + " DESC");
    }
	
	// fetch All Phone number only
	public Cursor fetchAllNumbers() 
    {
        return mDb.query(DATABASE_TABLE, new String[] {KEY_PHONE_NUMBER
               }, null, null, null, null, null);
    }
	
	// fetch Phone number by ROW ID
	public Cursor fetchBlacklistEntry(long rowId) throws SQLException 
    {
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
                KEY_PHONE_NUMBER, KEY_CALLER_NAME}, KEY_ROWID + 
                "=" + rowId, null, null, null, null, null);
        if (mCursor != null) {
            // Leaves the cursor on its first row. When no row matches, moveToFirst returns false
            // and the cursor is empty.
            mCursor.moveToFirst();
        }
        return mCursor;
    }
	
	// fetch Caller name by Phone number
	public Cursor fetchCallerName(String phoneNumber) throws SQLException 
    {
        // The match is exact text on the stored number. The caller owns and must close the cursor,
        // which is empty for an unlisted number.
        Cursor mCursor =
                mDb.query(DATABASE_TABLE, new String[] {KEY_CALLER_NAME}
                , KEY_PHONE_NUMBER + 
                "=?", new String[] {String.valueOf(phoneNumber)},
                null, null, null, null);
        
        return mCursor;
    }
    
	// Update Phone number by ROW ID
    public boolean updateBlacklistEntry(long rowId, String phoneNumber, 
            String callerName) 
    {
        ContentValues args = new ContentValues();
        args.put(KEY_PHONE_NUMBER, phoneNumber);
        args.put(KEY_CALLER_NAME, callerName);
        return mDb.updateWithOnConflict(DATABASE_TABLE, args, KEY_ROWID + 
                "=" + rowId, null, SQLiteDatabase.CONFLICT_IGNORE) > 0;
    }
    
    // Clear BlackList
    public boolean clearBlacklist()
    {
      // A "1" where clause deletes every row while still reporting the count. An already empty
      // table gives false.
      return mDb.delete(DATABASE_TABLE, "1", null) > 0;
    }
    
    // Count number of rows in BlackList table
 	public long countBlacklist()
	{
		return DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE);
	}

    // ---------- Calls and SMS Blocked Log Database ----------

	// New blocked item
	public long insertBlockedLog(String Call_SMS, String number, String name, String date, String time, String SMS_Body)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_BLK_CALL_SMS, Call_SMS);
        initialValues.put(KEY_BLK_NUMBER, number);
        initialValues.put(KEY_BLK_NAME, name);
        initialValues.put(KEY_BLK_DATE, date);
        initialValues.put(KEY_BLK_TIME, time);
        initialValues.put(KEY_BLK_SMS_BODY, SMS_Body);
		return mDb.insert(DATABASE_BLK_TABLE, null, initialValues);
	}
	
	// Fetch All Blocked Call Items
	public Cursor fetchAllBlockedCalls() 
    {
       // Includes _id because SimpleCursorAdapter needs that column; KEY_ROWID and KEY_BLK_ROWID
       // share that name.
       return mDb.query(DATABASE_BLK_TABLE, new String[] {KEY_ROWID, KEY_BLK_NUMBER,
    	   KEY_BLK_NAME, KEY_BLK_DATE, KEY_BLK_TIME}, KEY_BLK_CALL_SMS+"='2130837508'",
               null, null, null, KEY_ROWID + " DESC");
       
    }
	
	// Fetch All Blocked SMS Items
	public Cursor fetchAllBlockedSMS() 
    {
       return mDb.query(DATABASE_BLK_TABLE, new String[] {KEY_ROWID, KEY_BLK_NUMBER,
    	   KEY_BLK_NAME, KEY_BLK_DATE, KEY_BLK_TIME, KEY_BLK_SMS_BODY}, KEY_BLK_CALL_SMS+"='2130837510'",
               null, null, null, KEY_ROWID + " DESC");
       
    }
	
	// Delete an Item from the blocked list by rowId
	public boolean deleteBlockedLog(long rowId) 
    {
       // One delete serves both lists, as calls and messages share the table.
       return mDb.delete(DATABASE_BLK_TABLE, KEY_ROWID 
               + "=" + rowId, null) > 0;
    }
	
	// Clear All Blocked Call Items
	public boolean clearBlockedCalls()
    {
      // Returns false when no call rows existed, so an empty log also yields the failure message.
      return mDb.delete(DATABASE_BLK_TABLE, KEY_BLK_CALL_SMS+"='2130837508'", null) > 0;
    }
	
	// Clear All Blocked SMS Items
	public boolean clearBlockedSMS()
    {
      return mDb.delete(DATABASE_BLK_TABLE, KEY_BLK_CALL_SMS+"='2130837510'", null) > 0;
    }
	
    // Count number of row from BLocked log database
 	public long countBlockedLog()
	{
		return DatabaseUtils.queryNumEntries(mDb, DATABASE_BLK_TABLE);
	}
	
 	// Count number of rows with Blocked Call from BLocked log database
 	public int countblockedCalls()
 	{
		int blockedCalls;
		// Counts by loading the matching ids and closes the cursor before returning.
		Cursor cBlockedCalls = mDb.query(DATABASE_BLK_TABLE, new String[] {KEY_ROWID}, KEY_BLK_CALL_SMS+"='2130837508'",
				null, null, null, null);

		blockedCalls = cBlockedCalls.getCount();
		cBlockedCalls.close();
 		return blockedCalls;
 	}

	// Count number of rows with Blocked SMS from BLocked log database
	public int countblockedSMS()
	{
		int blockedSMS;
		Cursor cBlockedSMS = mDb.query(DATABASE_BLK_TABLE, new String[] {KEY_ROWID}, KEY_BLK_CALL_SMS+"='2130837510'",
				null, null, null, null);

		blockedSMS = cBlockedSMS.getCount();
		cBlockedSMS.close();
		return blockedSMS;
	}
}
