/*
 * Shows the blocked-SMS entries of the local log database, newest first, with sender, name, date,
 * time and message body, and lets the user delete one entry or clear all SMS entries. The
 * DBAdapter is opened in onCreate before fillData first queries it and is closed in onDestroy.
 * Every change is followed by fillData, which swaps in a fresh cursor adapter between saving and
 * restoring the scroll position. A tap on a row opens the context menu used for deletion.
 */
package com.lorroria.android.eb;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

public class BlockedSMS extends ListActivity {

    private DBAdapter mDbHelper;
    /**
     * Static, so the scroll position is kept across instances of this screen; it is separate from
     * the one in BlockedCalls.
     */
    private static int listScrollPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar color can only be set from Lollipop on.
            getWindow().setStatusBarColor(getResources().getColor(R.color.blocked_sms_status_bar));
        }

        setContentView(R.layout.blocked_sms);

        // Replacing Action Bar with Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.btn_BlockedSMS);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        mDbHelper = new DBAdapter(this);
        // Opened before fillData because the query in fillData needs a live database.
        mDbHelper.open();
        fillData();
        // Lets a long press open the context menu; a tap does the same through onListItemClick.
        registerForContextMenu(getListView());

        // Look up the AdView as a resource and load a request.
        final NativeExpressAdView adViewBlockedSMS = findViewById(R.id.adViewNativeBlockedSMS);
        AdRequest adRequestBlockedSMS = new AdRequest.Builder().build();
        adViewBlockedSMS.loadAd(adRequestBlockedSMS);
        adViewBlockedSMS.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int error) {
                // Hides the ad view when no ad loads, so an empty slot is not shown.
                adViewBlockedSMS.setVisibility(View.GONE);
            }
        });
    }

    private void fillData() {
        // Saved first because setting a new adapter moves the list back to the top.
        saveListScrollPosition();

        Cursor blockedSMSCursor = mDbHelper.fetchAllBlockedSMS();
        // The activity manages this cursor's lifecycle, so each refresh hands over a new cursor.
        startManagingCursor(blockedSMSCursor);

        String[] from = new String[]{DBAdapter.KEY_BLK_NUMBER, DBAdapter.KEY_BLK_DATE,
                DBAdapter.KEY_BLK_NAME, DBAdapter.KEY_BLK_TIME, DBAdapter.KEY_BLK_SMS_BODY};
        int[] to = new int[]{R.id.blockedsms_number, R.id.blockedsms_date, R.id.blockedsms_name,
                R.id.blockedsms_time, R.id.blocked_sms};

        // The five columns map in order onto the five row views; the cursor also carries _id,
        // which the adapter requires and which becomes each row's id.
        SimpleCursorAdapter blockedSMS = new SimpleCursorAdapter(this, R.layout.blocked_sms_row,
                blockedSMSCursor, from, to);

        setListAdapter(blockedSMS);

        restoreListScrollPosition();
    }

    private void clearAll() {
        // Deletes only rows marked as SMS; false when nothing was deleted, including an already
        // empty log.
        if (mDbHelper.clearBlockedSMS()) {
            Toast.makeText(this, getString(R.string.blocked_log_clear_all_successful), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.blocked_log_clear_all_unsuccessful), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the database opened in onCreate.
        mDbHelper.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.blocked_log_options_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_blocked_log_home:
                finish();
                break;

            case R.id.menu_blocked_log_clear_all:
                clearAll();
                // Refresh so the cleared entries disappear from the list.
                fillData();
                break;

            default:
                return super.onMenuItemSelected(featureId, item);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.blocked_log_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.blocked_log_remove_item:
                // The same delete by _id serves both logs, since call and SMS entries share one
                // table.
                if (mDbHelper.deleteBlockedLog(info.id)) {
                    Toast.makeText(this, getString(R.string.task_delete_message), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.task_delete_fail_message), Toast.LENGTH_SHORT).show();
                }
                fillData();
                break;

            case R.id.blocked_log_clear_all:
                clearAll();
                fillData();
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        openContextMenu(v);
    }

    public void saveListScrollPosition() {
        listScrollPosition = getListView().getFirstVisiblePosition();
    }

    public void restoreListScrollPosition() {
        getListView().setSelection(listScrollPosition);
    }
}
