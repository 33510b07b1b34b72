// Stand-in for Android's own SMS store (Telephony.Sms), which Robolectric lacks: authority "sms"
// (content://sms/, sms/inbox, sms/draft, sms/failed, sms/<id>) and authority "mms-sms"
// (content://mms-sms/conversations?simple=true, content://mms-sms/canonical-address/<id>).
// Register one instance under both authorities ("sms;mms-sms"). One thread per address: a thread's id
// is its canonical address id, so a thread's recipient_ids equals its _id here.
package com.lorroria.android.eb.standin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

public class SmsStandIn extends StandInProvider {

    private static final int ALL = 0, INBOX = 1, DRAFT = 3, FAILED = 5, MESSAGE = 100, CONVERSATIONS = 101, CANONICAL = 102;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("sms", null, ALL);
        MATCHER.addURI("sms", "inbox", INBOX);
        MATCHER.addURI("sms", "draft", DRAFT);
        MATCHER.addURI("sms", "failed", FAILED);
        MATCHER.addURI("sms", "#", MESSAGE);
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
        MATCHER.addURI("mms-sms", "canonical-address/#", CANONICAL);
    }

    @Override
    protected String[] schema() {
        // The conversations view has only _id, recipient_ids, snippet, date and read, whereas the
        // platform's threads also carry columns such as message_count.
        return new String[] {
                "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)",
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT,"
                        + " date INTEGER, date_sent INTEGER DEFAULT 0, type INTEGER, read INTEGER DEFAULT 0,"
                        + " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, service_center TEXT)",
                // One row per thread that holds messages: its newest message gives snippet and date,
                // and it is read when all its messages are.
                "CREATE VIEW conversations AS SELECT a._id AS _id, a._id AS recipient_ids,"
                        + " (SELECT body FROM sms WHERE thread_id = a._id ORDER BY date DESC LIMIT 1) AS snippet,"
                        + " (SELECT MAX(date) FROM sms WHERE thread_id = a._id) AS date,"
                        + " (SELECT MIN(read) FROM sms WHERE thread_id = a._id) AS read"
                        + " FROM canonical_addresses a WHERE a._id IN (SELECT thread_id FROM sms)"
        };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        if (match == CONVERSATIONS) {
            return query(uri, "conversations", null, null, projection, selection, selectionArgs, sortOrder);
        }
        if (match == CANONICAL) {
            return query(uri, "canonical_addresses", "_id=?", new String[] {uri.getLastPathSegment()},
                    projection, selection, selectionArgs, sortOrder);
        }
        return query(uri, "sms", own(match), ownArgs(uri, match), projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The uri is only checked here. An insert into sms/inbox, sms/draft or sms/failed does not
        // set type from that folder, and date gets no default, whereas the platform's SMS provider
        // fills both, so callers must put them in values.
        match(uri);
        ContentValues row = new ContentValues(values);
        String address = row.getAsString("address");
        if (!TextUtils.isEmpty(address)) {
            row.put("thread_id", threadId(address));
        }
        // As on a device, every message outside the inbox is stored as read.
        Integer type = row.getAsInteger("type");
        if (!row.containsKey("read") && (type == null || type != INBOX)) {
            row.put("read", 1);
        }
        long id = db.insert("sms", null, row);
        changed(uri);
        changed(Uri.parse("content://mms-sms"));
        return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int rows = update(uri, "sms", own(match), ownArgs(uri, match), values, selection, selectionArgs);
        changed(Uri.parse("content://mms-sms"));
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int rows = delete(uri, "sms", own(match), ownArgs(uri, match), selection, selectionArgs);
        changed(Uri.parse("content://mms-sms"));
        return rows;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
        return match;
    }

    private static String own(int match) {
        if (match == ALL) return null;
        return match == MESSAGE ? "_id=?" : "type=?";
    }

    private static String[] ownArgs(Uri uri, int match) {
        if (match == ALL) return null;
        return new String[] {match == MESSAGE ? uri.getLastPathSegment() : String.valueOf(match)};
    }

    /** The thread of this address (phone numbers compared as Android does), made on first use. */
    private long threadId(String address) {
        String where = PhoneNumberUtils.isWellFormedSmsAddress(address) ? "PHONE_NUMBERS_EQUAL(address, ?)" : "address = ?";
        Cursor cursor = db.query("canonical_addresses", new String[] {"_id"}, where, new String[] {address}, null, null, null);
        try {
            if (cursor.moveToFirst()) return cursor.getLong(0);
        } finally {
            cursor.close();
        }
        ContentValues row = new ContentValues();
        row.put("address", address);
        return db.insert("canonical_addresses", null, row);
    }
}
