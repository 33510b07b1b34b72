/*
 * Shows the device call log, newest first, without numbers already stored in the blacklist
 * database, and lets the user tick rows to add them to that blacklist. cursorLoad queries the call
 * log provider once at creation and hands the cursor to MyCallsCursorAdapter. Taps toggle row
 * positions in the static selectionPosition list, and the floating button reads those positions
 * back from the same cursor to create entries. The database stays open from onCreate to onDestroy,
 * which also closes the cursor and empties the shared selection so a later visit starts with
 * nothing selected.
 */
package com.lorroria.android.eb;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BlacklistCallsLog extends AppCompatActivity {

    // Declaring variables
    public static List<String> selectionPosition = new ArrayList<>();    // List to hold selected item ids
    ListView callsLogListView;                                            // Listview to display list
    TextView callsLogEmptyText;                                            // A TextView which will show while list is empty
    TextView callsLogSelectedText;                                        // A TextView which count the number of selected items
    FloatingActionButton callsFab;                                        // Fab button to add selected item to blacklist
    MyCallsCursorAdapter myCallsCursorAdapter;                            // Created Custom Cursor Adapter
    /**
     * Holds the call log query result; stays null if READ_CALL_LOG is not granted or the query
     * returns null, in which case no adapter is set.
     */
    Cursor cursor = null;
    Context context;
    DBAdapter dbAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blacklist_calls_log);

        context = this;

        dbAdapter = new DBAdapter(this);
        dbAdapter.open();

        // Initialization
        callsLogListView = findViewById(R.id.callsLogListView);
        callsLogEmptyText = findViewById(R.id.callsLogEmptyText);
        callsLogSelectedText = findViewById(R.id.callsLogSelectedText);
        callsFab = findViewById(R.id.callsFab);

        callsLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint({"SetTextI18n", "RestrictedApi"})
            @Override
            public void onItemClick(AdapterView<?> p, View v, int position, long id) {
                // Positions are stored as decimal strings, so a second tap on a row removes it;
                // e.g. tapping rows 2, 5, 2 leaves ["5"] and the label reads 1.
                if (selectionPosition.contains(String.valueOf(position))) {
                    selectionPosition.remove(String.valueOf(position));
                } else {
                    selectionPosition.add(String.valueOf(position));
                }

                myCallsCursorAdapter.notifyDataSetChanged();
                callsLogSelectedText.setText(getString(R.string.selected) + ": " + selectionPosition.size());

                // The add button is visible only while at least one row is selected.
                if (selectionPosition.size() > 0) {
                    callsFab.setVisibility(View.VISIBLE);
                } else {
                    callsFab.setVisibility(View.GONE);
                }
            }
        });

        /*
         * Floating action button holds "OK" action
         */
        callsFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Positions index into the same cursor the adapter displays, so each selected row
                // maps to one call log entry and becomes one database entry, in tap order.
                for (String s : selectionPosition) {

                    cursor.moveToPosition(Integer.parseInt(s));

                    // Get call log history
                    @SuppressLint("Range") String callNumber = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
                    // The cached name can be null for callers the system has no name for; it is
                    // passed to the database as returned.
                    @SuppressLint("Range") String callerName = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));

                    dbAdapter.createBlacklistEntry(callNumber, callerName);
                }

                // Closed here before finishing, since no more rows will be read from it.
                cursor.close();

                setResult(RESULT_OK);
                finish();
            }
        });

        cursorLoad();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (cursor != null) {
            cursor.close();
        }
        dbAdapter.close();

        // selectionPosition is static and outlives the activity, so it is cleared here to keep
        // earlier picks from showing up in the next instance.
        selectionPosition.clear();

    }

    /**
     * Builds a NOT IN filter from all stored blacklist numbers, queries the call log with it, and
     * then switches between the list and the empty-text view. Without READ_CALL_LOG it does
     * nothing and the views stay as laid out.
     */
    private void cursorLoad() {

        if ((PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.READ_CALL_LOG))) {

            String[] projection = {
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE,
            };

            StringBuilder selectedNumber = new StringBuilder();
            List<String> selectedNumberArgs = new ArrayList<>();

            Cursor cursorBlocked = dbAdapter.fetchAllNumbers();

            if (cursorBlocked != null) {

                if (cursorBlocked.getCount() > 0) {
                    // Placeholders and arguments grow together: for three stored numbers the loop
                    // yields "?,?,?" and a three-item argument list, with no comma after the last
                    // placeholder.
                    for (int i = 0; i < cursorBlocked.getCount(); i++) {

                        cursorBlocked.moveToNext();

                        @SuppressLint("Range") String phoneNumber = cursorBlocked.getString(cursorBlocked.getColumnIndexOrThrow("PhoneNumber"));

                        // Blocked numbers are bound as arguments, not written into the selection
                        selectedNumber.append("?");
                        selectedNumberArgs.add(String.valueOf(phoneNumber));

                        if (i != cursorBlocked.getCount() - 1) {
                            selectedNumber.append(",");
                        }
                    }
                }

                cursorBlocked.close();
            }

            // An empty blacklist leaves the builder empty, so the whole call log is queried
            // without a selection.
            if (0 < selectedNumber.length()) {

                cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                        projection,
                        CallLog.Calls.NUMBER + " NOT IN (" + selectedNumber + ")",
                        selectedNumberArgs.toArray(new String[0]),
                        CallLog.Calls.DATE + " DESC");

            } else {

                cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                        projection,
                        null,
                        null,
                        CallLog.Calls.DATE + " DESC");
            }

            if (cursor != null) {

                // Checking if call log is empty or not
                if (cursor.getCount() > 0) {

                    // A non-empty result shows the list and builds the adapter over this cursor;
                    // an empty one shows only the placeholder text and leaves the adapter null.
                    callsLogListView.setVisibility(View.VISIBLE);
                    callsLogEmptyText.setVisibility(View.GONE);

                    myCallsCursorAdapter = new MyCallsCursorAdapter(context, cursor);

                    callsLogListView.setAdapter(myCallsCursorAdapter);

                } else {

                    callsLogListView.setVisibility(View.GONE);
                    callsLogEmptyText.setVisibility(View.VISIBLE);

                }
            }
        }
    }
}
