/*
 * Lists up to fifty of the newest messages in the device SMS inbox and lets the user pick one to
 * start a blacklist entry. onCreate copies each cursor row into the data array, then into the map
 * list that the SimpleAdapter binds. onListItemClick later reads the same data array by row, so
 * both depend on the array order matching the list order.
 */
package com.lorroria.android.eb;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BlackListRecentSMSList extends ListActivity {

    private SimpleAdapter smsAdapter;
    /**
     * Read by index below: 0 is the sender address, 1 the receive time in epoch milliseconds, and
     * 2 the body.
     */
    final String[] projection = new String[]{"address", "date", "body"};
    /**
     * The provider accepts LIMIT appended to the sort order, so only the 50 newest rows come back.
     */
    String strOrder = "date DESC LIMIT 50";
    /**
     * One row per message with five slots: 0 is the shown label (contact name or raw address), 1
     * the relative age, 2 the body, 3 the raw address, and 4 the contact name or an empty string.
     * It stays null when the inbox returns no rows.
     */
    String[][] data = null;
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    long diffSeconds;
    String timeBefore = "";
    long timeDifference;
    int dataRow = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.black_list_recent_call);

        try {
            Uri uriSms = Uri.parse("content://sms/inbox");
            Cursor c = getContentResolver().query(uriSms, projection, null, null, strOrder);

            int cRow = c.getCount();

            if (cRow > 0) {
                data = new String[cRow][5];

                while (c.moveToNext()) {
                    // Age in milliseconds, which each bucket below divides with truncation: 90000
                    // ms gives 90 seconds, fails the under-60 test, and becomes 1 minute.
                    timeDifference = new Date().getTime() - c.getLong(1);
                    diffSeconds = timeDifference / 1000;

                    if (diffSeconds < 60) {
                        timeBefore = diffSeconds + " " + getResources().getString(R.string.time_seconds_ago);
                    } else {
                        long diffMinutes = timeDifference / (60 * 1000);

                        if (diffMinutes < 60) {
                            timeBefore = diffMinutes + " " + getResources().getString(R.string.time_minutes_ago);
                        } else {
                            long diffHours = timeDifference / (60 * 60 * 1000);

                            if (diffHours < 24) {
                                timeBefore = diffHours + " " + getResources().getString(R.string.time_hours_ago);
                            } else {
                                // Reached only at 24 hours or more: 36 hours gives diffDays 1 and
                                // the yesterday text, while 50 hours gives 2 and the days-ago
                                // text.
                                long diffDays = timeDifference / (24 * 60 * 60 * 1000);

                                if (diffDays == 1) {
                                    timeBefore = getResources().getString(R.string.time_yesterday);
                                } else {
                                    timeBefore = diffDays + " " + getResources().getString(R.string.time_days_ago);
                                }
                            }
                        }
                    }

                    Cursor cName = getContentResolver().query(
                            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                    Uri.encode(c.getString(0))),
                            new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                            null, null, null);

                    // An empty lookup cursor means no contact matches, so the raw address becomes
                    // the label.
                    if (cName.moveToNext()) {
                        data[dataRow][0] = cName.getString(0);
                        data[dataRow][4] = cName.getString(0);
                    } else {
                        data[dataRow][0] = c.getString(0);
                        data[dataRow][4] = "";
                    }

                    cName.close();

                    data[dataRow][1] = timeBefore;
                    data[dataRow][2] = c.getString(2);
                    data[dataRow][3] = c.getString(0);
                    dataRow++;
                }

                // SimpleAdapter binds by map key, so only the shown slots are copied; slots 3 and
                // 4 stay in data for the click handler.
                for (int i = 0; i < data.length; i++) {
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("number", data[i][0]);
                    item.put("timebefore", data[i][1]);
                    item.put("content", data[i][2]);
                    list.add(item);
                }
            }

            c.close();

            smsAdapter = new SimpleAdapter(BlackListRecentSMSList.this, list, R.layout.black_list_recent_sms_row,
                    new String[]{"number", "timebefore", "content"},
                    new int[]{R.id.recent_sms_number, R.id.recent_sms_duration, R.id.sms_content});

            setListAdapter(smsAdapter);

            setTitle(R.string.recent_sms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Intent i = new Intent(BlackListRecentSMSList.this, BlackListNewItem.class);
        i.putExtra("Status", false);
        // SimpleAdapter reports each item's position as its id, so id indexes the data row that
        // filled the clicked item.
        i.putExtra("ContactNumber", data[(int) id][3]);
        i.putExtra("ContactName", data[(int) id][4]);
        startActivity(i);
        finish();
    }

}
