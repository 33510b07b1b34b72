/*
 * Shows the stored blacklist entries in a list and lets the user add, edit, delete or clear them.
 * fillData reads every entry through the DBAdapter opened in onCreate and binds number and caller
 * name to each row, keeping the scroll position across refreshes. The floating button opens an add
 * menu. Each of its items checks runtime permissions, commits the "calls" flag to the "onoff"
 * preferences and starts the editor, the contact picker, or a recent-calls or recent-SMS list. A
 * denied request is answered in onRequestPermissionsResult with a snackbar that leads to this
 * app's settings page. Every activity result refreshes the list, and a picked contact is looked up
 * and passed to BlackListNewItem as a prefilled add.
 */
package com.lorroria.android.eb;

import android.Manifest;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

public class BlackList extends ListActivity {
    /**
     * Request codes for startActivityForResult. Only ACTIVITY_CONTACT gets its own handling in
     * onActivityResult; the others lead only to the refresh that every result triggers.
     */
    private static final int ACTIVITY_CREATE = 0;
    private static final int ACTIVITY_EDIT = 1;
    private static final int ACTIVITY_CONTACT = 2;

    private static final int ACTIVITY_RECENT_CALLS = 4;
    private static final int ACTIVITY_RECENT_SMS = 5;

    /**
     * Request codes for requestPermissions, matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_PHONE_NUMBER = 11;
    private static final int PERMISSION_CONTACT_NUMBER = 12;
    private static final int PERMISSION_RECENT_CALLS = 13;
    private static final int PERMISSION_RECENT_SMS = 14;

    /**
     * Static, so the preferences and the one shared editor outlive this instance; onCreate must
     * set both before any add item or permission result writes through onOffEditor.
     */
    private static SharedPreferences onOff = null;
    private static SharedPreferences.Editor onOffEditor = null;

    /**
     * Static first visible row index, written by saveListScrollPosition and read back by
     * restoreListScrollPosition around each adapter swap in fillData.
     */
    private static int listScrollPosition = 0;
    private DBAdapter mDbHelper;
    FloatingActionButton fab;
    Snackbar snackbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, so older devices skip it and keep the default
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.blacklist_status_bar));
        }
        setContentView(R.layout.black_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.btn_BlackList);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // The toolbar's back arrow closes this screen by finishing the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        fab = findViewById(R.id.blacklistFab);


        mDbHelper = new DBAdapter(this);
        // The adapter is opened once here and stays open until onDestroy, because fillData needs
        // it open.
        mDbHelper.open();
        fillData();
        // The editor is kept and reused by every add path.
        onOff = getSharedPreferences("onoff", MODE_PRIVATE);
        onOffEditor = onOff.edit();

        registerForContextMenu(getListView());
        // The button has no action of its own: a click opens its registered context menu, and
        // onCreateContextMenu fills it with the add menu because the view is fab.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(v);
            }
        });
        registerForContextMenu(fab);
    }

    /**
     * Rebuilds the adapter from a fresh cursor of all entries after each change. setListAdapter
     * resets the list, so the first visible position is captured before it and reapplied after it;
     * deleting a row far down then keeps the view in place. startManagingCursor ties the cursor to
     * the activity's lifecycle. SimpleCursorAdapter needs an _id column in the cursor, and that id
     * is what the row menus later receive as info.id.
     */
    private void fillData() {
        saveListScrollPosition();

        Cursor entriesCursor = mDbHelper.fetchAllBlacklistEntries();
        startManagingCursor(entriesCursor);
        // from and to pair by position: PhoneNumber goes to R.id.phoneNumber and CallerName to
        // R.id.callerName, so both arrays must keep the same length and order.
        String[] from = new String[] {"PhoneNumber", "CallerName" };
        int[] to = new int[] {R.id.phoneNumber, R.id.callerName };

        SimpleCursorAdapter entries = new SimpleCursorAdapter(this, R.layout.black_list_row, entriesCursor, from, to);
        setListAdapter(entries);

        restoreListScrollPosition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the single open in onCreate; nothing may call fillData after this point.
        mDbHelper.close();
    }

    /**
     * Picks the menu by which view asked. The button gets the add menu, and any other view (the
     * list rows) gets the edit, delete and clear-all menu. An open snackbar is dismissed in both
     * cases because it is indefinite and would otherwise stay over the list while a new action
     * starts.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater mi = getMenuInflater();
        if (v == fab) {
            mi.inflate(R.menu.black_list_add, menu);
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
        } else {
            mi.inflate(R.menu.black_list_long_press, menu);
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
        }
    }

    /**
     * Handles both menus. info is cast up front, but only edit and delete read it; they come from
     * row menus, where it carries the row's database id. Each add item follows one pattern. On
     * Android 6.0 and later it checks the needed runtime permissions; if any is missing, it
     * requests them and stops, and onRequestPermissionsResult continues. Otherwise, and always
     * below 6.0 where permissions are granted at install, it commits "calls" = true to "onoff" and
     * starts the next screen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item){
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch(item.getItemId())  {
            case R.id.black_list_menu_edit:
                Intent blackListEditIntent = new Intent(this,BlackListNewItem.class);
                // "Status" true makes BlackListNewItem load the row with this _id for editing
                // instead of starting a new entry.
                blackListEditIntent.putExtra("Status", true);
                blackListEditIntent.putExtra("_id", info.id);
                startActivityForResult(blackListEditIntent , ACTIVITY_EDIT);
                return true;
            case R.id.black_list_menu_delete:
                // The toast reports success or failure, and the list is refreshed in both cases.
                if (mDbHelper.deleteBlacklistEntry(info.id)) {
                    Toast.makeText(this, getString(R.string.task_delete_message), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.task_delete_fail_message), Toast.LENGTH_SHORT).show();
                }
                fillData();
                return true;
            case R.id.black_list_menu_clearAll:
                // Removes every entry at once; a failure reuses the delete failure message.
                if (mDbHelper.clearBlacklist()) {
                    Toast.makeText(this, getString(R.string.blacklist_clear_all_successful), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.task_delete_fail_message), Toast.LENGTH_SHORT).show();
                }
                fillData();
                return true;
            case R.id.menu_insert_black_list_btn:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_PHONE_NUMBER);
                    }else{
                        onOffEditor.putBoolean("calls", true);
                        // commit writes synchronously, so the flag is stored before the editor
                        // starts.
                        onOffEditor.commit();
                        openNewItemEditor();
                    }
                } else {
                    onOffEditor.putBoolean("calls", true);
                    onOffEditor.commit();
                    openNewItemEditor();
                }
                return true;
            case R.id.menu_insert_contactnumber_btn:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The contact path needs both WRITE_CONTACTS and CALL_PHONE, and missing
                    // either requests both. In the result, index 0 is WRITE_CONTACTS and index 1
                    // is CALL_PHONE.
                    if(checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                            checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                        requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE}, PERMISSION_CONTACT_NUMBER);
                    }else{
                        onOffEditor.putBoolean("calls", true);
                        onOffEditor.commit();
                        // ACTION_PICK on the phone table lets the user choose one phone-number
                        // row; onActivityResult handles the answer under ACTIVITY_CONTACT.
                        Intent contractIntent = new Intent(Intent.ACTION_PICK,ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                        startActivityForResult(contractIntent,ACTIVITY_CONTACT);
                    }
                } else {
                    onOffEditor.putBoolean("calls", true);
                    onOffEditor.commit();
                    Intent contractIntent = new Intent(Intent.ACTION_PICK,ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    startActivityForResult(contractIntent,ACTIVITY_CONTACT);
                }
                return true;
            case R.id.menu_insert_recentcall_btn:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED){
                        requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, PERMISSION_RECENT_CALLS);
                    }else{
                        onOffEditor.putBoolean("calls", true);
                        onOffEditor.commit();
                        // The recent-calls list hands the chosen call to BlackListNewItem itself
                        // and finishes, so its result here only causes a refresh.
                        Intent recentCallIntent = new Intent(this, BlackListRecentCallList.class);
                        startActivityForResult(recentCallIntent, ACTIVITY_RECENT_CALLS);
                    }
                } else {
                    onOffEditor.putBoolean("calls", true);
                    onOffEditor.commit();
                    Intent recentCallIntent = new Intent(this, BlackListRecentCallList.class);
                    startActivityForResult(recentCallIntent, ACTIVITY_RECENT_CALLS);
                }
                return true;
            case R.id.menu_insert_recentSMS_btn:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED ||
                            checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                                checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED){
                        // The order of this array fixes the index of each entry in grantResults
                        // for PERMISSION_RECENT_SMS.
                        requestPermissions(new String[]{Manifest.permission.READ_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CONTACTS}, PERMISSION_RECENT_SMS);
                    }else{
                        onOffEditor.putBoolean("calls", true);
                        onOffEditor.commit();
                        Intent recentSMSIntent = new Intent(this, BlackListRecentSMSList.class);
                        startActivityForResult(recentSMSIntent, ACTIVITY_RECENT_SMS);
                    }
                } else {
                    onOffEditor.putBoolean("calls", true);
                    onOffEditor.commit();
                    Intent recentSMSIntent = new Intent(this, BlackListRecentSMSList.class);
                    startActivityForResult(recentSMSIntent, ACTIVITY_RECENT_SMS);
                }
                return true;
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // On a grant each case repeats its add path from onContextItemSelected. On a denial an
            // indefinite snackbar offers to open this app's system settings page, where the
            // permission can be granted by hand.
            case PERMISSION_PHONE_NUMBER: {
                // grantResults can be empty when the request is interrupted, hence the length
                // check before indexing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onOffEditor.putBoolean("calls", true);
                    onOffEditor.commit();
                    openNewItemEditor();
                } else {
                    snackbar = Snackbar
                            .make(getListView(), getString(R.string.permission_snackbar_CALL_PHONE), Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.btn_Settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // A "package:" URI with this app's package name makes the
                                    // settings screen open on this app's details page.
                                    Uri uri = Uri.parse("package:" + getPackageName());
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                    snackbar.show();
                }
                break;
            }
            case PERMISSION_CONTACT_NUMBER: {
                // Both entries must be granted; index 1 exists because the contact path asked for
                // two permissions.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    onOffEditor.putBoolean("calls", true);
                    onOffEditor.commit();
                    Intent contractIntent = new Intent(Intent.ACTION_PICK,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    startActivityForResult(contractIntent, ACTIVITY_CONTACT);
                } else {
                    snackbar = Snackbar
                            .make(getListView(), getString(R.string.permission_snackbar_WRITE_CONTACTS), Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.btn_Settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.parse("package:" + getPackageName());
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                    snackbar.show();
                }
                break;
            }
            case PERMISSION_RECENT_CALLS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onOffEditor.putBoolean("calls", true);
                    onOffEditor.commit();
                    Intent recentCallIntent = new Intent(this, BlackListRecentCallList.class);
                    startActivityForResult(recentCallIntent, ACTIVITY_RECENT_CALLS);
                } else {
                    snackbar = Snackbar
                            .make(getListView(), getString(R.string.permission_snackbar_Recent_calls), Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.btn_Settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.parse("package:" + getPackageName());
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                    snackbar.show();
                }
                break;
            }
            case PERMISSION_RECENT_SMS: {
                // All three of READ_SMS, CALL_PHONE and WRITE_CONTACTS must be granted before the
                // SMS list opens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    onOffEditor.putBoolean("calls", true);
                    onOffEditor.commit();
                    Intent recentSMSIntent = new Intent(this, BlackListRecentSMSList.class);
                    startActivityForResult(recentSMSIntent, ACTIVITY_RECENT_SMS);
                } else {
                    snackbar = Snackbar
                            .make(getListView(), getString(R.string.permission_snackbar_Recent_sms), Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.btn_Settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.parse("package:" + getPackageName());
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                    snackbar.show();
                }
                break;
            }
        }
    }

    /**
     * Passes no extras, so BlackListNewItem opens as a blank new entry with the name field hidden.
     */
    private void openNewItemEditor() {
        Intent i = new Intent(this, BlackListNewItem.class);
        startActivityForResult(i, ACTIVITY_CREATE);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // A plain tap opens the same edit, delete and clear-all menu as a long press.
        openContextMenu(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Runs for every request and result code, cancellations included, so changes made in any
        // started screen show up.
        fillData();

        switch(requestCode) {
            case ACTIVITY_CONTACT:
                if(resultCode == RESULT_OK) {
                    try{
                        // The last path segment of the returned URI is taken as the chosen row's
                        // id and matched against the _id column of the phone table.
                        Uri contentUri = intent.getData();
                        String contactId = contentUri.getLastPathSegment();
                        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.RawContacts._ID+ "=?", new String[]{contactId}, null);
                        startManagingCursor(cursor);
                        Boolean numbersExist = cursor.moveToFirst();
                        int phoneNumberColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        int contactNameColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        String phoneNumber = "";
                        String contactName = "";
                        // If several rows match, the loop keeps the last row's number and name;
                        // with no match, both stay empty.
                        while(numbersExist) {
                            phoneNumber = cursor.getString(phoneNumberColumnIndex);
                            // A null number or name throws here and lands in the catch, which
                            // shows the same no-number toast.
                            phoneNumber = phoneNumber.trim();
                            contactName = cursor.getString(contactNameColumnIndex);
                            contactName = contactName.trim();
                            numbersExist = cursor.moveToNext();
                        }
                        stopManagingCursor(cursor);
                        cursor.close();

                        // An empty number, from no matching row or a blank value, shows a toast
                        // instead of opening the editor.
                        if(!phoneNumber.equals("")) {

                            Intent i = new Intent(this, BlackListNewItem.class);
                            // "Status" false makes the editor treat this as a new entry prefilled
                            // with these values; ACTIVITY_CREATE means its return refreshes the
                            // list.
                            i.putExtra("Status", false);
                            i.putExtra("ContactNumber",phoneNumber);
                            i.putExtra("ContactName",contactName);
                            startActivityForResult(i, ACTIVITY_CREATE);
                        } else {
                            Toast.makeText(BlackList.this, getString(R.string.no_number_found), Toast.LENGTH_SHORT).show();
                        }

                    }catch (Exception e){
                        // Any failure, such as a null intent or null data, ends the same way as an
                        // empty number.
                        Toast.makeText(BlackList.this, getString(R.string.no_number_found), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

        }
    }

    /**
     * Called by fillData before each adapter swap; restoreListScrollPosition applies the value
     * afterwards.
     */
    public void saveListScrollPosition() {
        listScrollPosition = getListView().getFirstVisiblePosition();
    }

    public void restoreListScrollPosition() {
        getListView().setSelection(listScrollPosition);
    }
}
