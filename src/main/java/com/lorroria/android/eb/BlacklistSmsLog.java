/*
 * Lists the senders of SMS inbox messages, one row per address and newest first, excluding numbers
 * already in the blacklist database, and lets the user select rows to blacklist. cursorLoad runs
 * the inbox query once at creation and backs MySmsCursorAdapter with the cursor. Row taps toggle
 * positions in the static selectionPosition list, and the floating button resolves each position
 * through that cursor, looks up a sender name with MyUtil and writes the entry. The database is
 * opened in onCreate and closed in onDestroy, which also clears the shared selection.
 */
package com.lorroria.android.eb;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BlacklistSmsLog extends AppCompatActivity{

    // Declaring variables
    ListView smsLogListView;                            // Listview to display list
    TextView smsLogEmptyText;                            // A TextView which will show while list is empty
    TextView smsLogSelectedText;                        // A TextView which count the number of selected items
    FloatingActionButton smsFab;                        // Fab button to add selected item to blacklist
    MySmsCursorAdapter mySmsCursorAdapter;                // Created Custom Cursor Adapter
    Cursor cursor = null;
    Context context;
    DBAdapter dbAdapter;
    /**
     * Static, so every instance reads the same list until onDestroy clears it.
     */
    public static List<String> selectionPosition = new ArrayList<>();    // List to hold selected item ids

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blacklist_sms_log);

        context = this;

        dbAdapter = new DBAdapter(this);
        dbAdapter.open();

        // Initialization
        smsLogListView = findViewById(R.id.smsLogListView);
        smsLogEmptyText = findViewById(R.id.smsLogEmptyText);
        smsLogSelectedText = findViewById(R.id.smsLogSelectedText);
        smsFab = findViewById(R.id.smsFab);

        smsLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint({"SetTextI18n", "RestrictedApi"})
            @Override
            public void onItemClick(AdapterView<?> p, View v, int position, long id) {
                // Tapping a row twice removes its position; e.g. taps on rows 0, 3, 0 leave ["3"]
                // and the label shows 1.
                if (selectionPosition.contains(String.valueOf(position))) {
                    selectionPosition.remove(String.valueOf(position));
                } else {
                    selectionPosition.add(String.valueOf(position));
                }

                mySmsCursorAdapter.notifyDataSetChanged();
                smsLogSelectedText.setText(getString(R.string.selected) + ": " + selectionPosition.size());

                // The add button is shown only while one or more rows are selected.
                if (0 < selectionPosition.size()) {
                    smsFab.setVisibility(View.VISIBLE);
                } else {
                    smsFab.setVisibility(View.GONE);
                }
            }
        });

        /*
         * Floating action button holds "Ok" action
         */
        smsFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (String s : selectionPosition) {

                    // Each stored position is a row of this cursor, the same one the adapter
                    // displays, and its address column gives the sender number.
                    cursor.moveToPosition(Integer.parseInt(s));

                    // Get sender number and name
                    @SuppressLint("Range") String smsNumber = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                    // The name is looked up separately from the address, because the inbox query
                    // returns no contact name.
                    @SuppressLint("Range") String callerName = new MyUtil().getSenderName(context, cursor.getString(cursor.getColumnIndexOrThrow("address")));

                    dbAdapter.createBlacklistEntry(smsNumber, callerName);
                }

                // Closed before finishing, since no more rows will be read.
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

        // Cleared so the next opening of this screen starts with no selected rows.
        selectionPosition.clear();

    }

    /**
     * Without READ_SMS it returns at once, leaving both the list and the empty text as laid out.
     */
    private void cursorLoad() {

        if ((PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.READ_SMS))) {

            // DISTINCT on the address, together with the GROUP BY carried in the selection, keeps
            // one row per sender.
            String[] projection = { "DISTINCT " + Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.BODY };

            StringBuilder selectedNumber = new StringBuilder();
            List<String> selectedNumberArgs = new ArrayList<>();

            Cursor cursorBlocked = dbAdapter.fetchAllNumbers();

            if (cursorBlocked != null) {

                if (cursorBlocked.getCount() > 0) {

                    // For two stored numbers this produces "?,?" with a matching two-item argument
                    // list; no comma follows the last placeholder.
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

            if (0 < selectedNumber.length()) {

                // The selection ends with a closing parenthesis and a GROUP BY, relying on the
                // provider wrapping the selection in parentheses so that the final SQL groups rows
                // by address.
                cursor = getContentResolver().query(Uri.parse("content://sms/inbox"),
                        projection,
                        Telephony.Sms.ADDRESS + " NOT IN (" + selectedNumber + ")) GROUP BY (address",
                        selectedNumberArgs.toArray(new String[0]),
                        Telephony.Sms.DATE + " DESC");

            } else {
                // With no blacklist entries the filter is only the fixed type condition, grouped
                // by address the same way.
                cursor = getContentResolver().query(Uri.parse("content://sms/inbox"),
                        projection,
                        "type=1" + ") GROUP BY (address",
                        null,
                        Telephony.Sms.DATE + " DESC");
            }

            if (cursor != null) {

                // Checking if sms inbox is empty or not
                if (cursor.getCount() > 0) {

                    // A non-empty result shows the list with a new adapter; otherwise only the
                    // empty text shows and the adapter stays null.
                    smsLogListView.setVisibility(View.VISIBLE);
                    smsLogEmptyText.setVisibility(View.GONE);

                    mySmsCursorAdapter = new MySmsCursorAdapter(context, cursor);
                    smsLogListView.setAdapter(mySmsCursorAdapter);

                } else {

                    smsLogListView.setVisibility(View.GONE);
                    smsLogEmptyText.setVisibility(View.VISIBLE);

                }
            }
        }
    }
}
