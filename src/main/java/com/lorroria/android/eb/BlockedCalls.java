/*
 * Shows the blocked-call entries of the local log database, newest first, and lets the user delete
 * one entry or clear all call entries. onCreate opens the DBAdapter before fillData runs its first
 * query, and onDestroy closes it, so every database call here falls between those two. fillData
 * rebuilds the cursor adapter after each change, saving the scroll position first and restoring it
 * afterward so the list keeps its place. Tapping a row opens the same context menu as a long
 * press.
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

public class BlockedCalls extends ListActivity {

    private DBAdapter mDbHelper;
    /**
     * Static, so the first visible row survives across instances of this screen and is shared by
     * them.
     */
    private static int listScrollPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from Lollipop on, hence the version check.
            getWindow().setStatusBarColor(getResources().getColor(R.color.blocked_calls_status_bar));
        }

        setContentView(R.layout.blocked_calls);

        // Replacing Action Bar with Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.btn_BlockedCalls);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        mDbHelper = new DBAdapter(this);
        // Must come before fillData, which queries through the open database.
        mDbHelper.open();
        fillData();
        // Enables the long-press menu; onListItemClick opens the same menu on a plain tap.
        registerForContextMenu(getListView());

        // Look up the AdView as a resource and load a request.
        final NativeExpressAdView adViewBlockedCalls = findViewById(R.id.adViewNativeBlockedCalls);
        AdRequest adRequestBlockedCalls = new AdRequest.Builder().build();
        adViewBlockedCalls.loadAd(adRequestBlockedCalls);
        adViewBlockedCalls.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int error) {
                // A failed ad load hides the view so it takes no space in the layout.
                adViewBlockedCalls.setVisibility(View.GONE);
            }
        });

    }

    private void fillData() {
        // Recorded before the adapter is replaced, because a new adapter shows the list from its
        // top.
        saveListScrollPosition();

        Cursor blockedLogCursor = mDbHelper.fetchAllBlockedCalls();
        // The activity then handles this cursor across pause and resume, and each refresh hands it
        // a new cursor.
        startManagingCursor(blockedLogCursor);

        String[] from = new String[]{DBAdapter.KEY_BLK_NUMBER, DBAdapter.KEY_BLK_DATE,
                DBAdapter.KEY_BLK_NAME, DBAdapter.KEY_BLK_TIME};
        int[] to = new int[]{R.id.blocked_number, R.id.blocked_date, R.id.blocked_name,
                R.id.blocked_time};

        // SimpleCursorAdapter needs an _id column, which fetchAllBlockedCalls selects; those ids
        // reach onContextItemSelected as info.id.
        SimpleCursorAdapter blockedLog = new SimpleCursorAdapter(this, R.layout.blocked_calls_row,
                blockedLogCursor, from, to);

        setListAdapter(blockedLog);

        restoreListScrollPosition();
    }

    private void clearAll() {
        // True only when at least one call entry was deleted, so an already empty log shows the
        // unsuccessful message.
        if (mDbHelper.clearBlockedCalls()) {
            Toast.makeText(this, getString(R.string.blocked_log_clear_all_successful), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.blocked_log_clear_all_unsuccessful), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate.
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
                // Requery so the cleared rows leave the list.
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
                // info.id is the _id of the pressed row, so only that log row is removed.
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
