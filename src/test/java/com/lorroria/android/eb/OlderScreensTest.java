/*
 * Drives the older activities built with Robolectric: the blacklist, its number editor, the
 * recent-call and recent-SMS pickers, the two blocked logs and Settings. Tests seed the screens'
 * DBAdapter and the content providers, mostly after StandIns.install(), then check list rows,
 * toasts and the intents started. menu() taps a button or first list row and picks an entry from
 * the dialog that opens, row() builds a row view straight from the adapter, and last() reads the
 * started-activity queue and clears it so the next check sees only later starts.
 */
package com.lorroria.android.eb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older version's list screens, pickers, logs and settings. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    /**
     * The same log type codes as in DBAdapterRulesTest.
     */
    private static final String CALL = "2130837508", SMS = "2130837510";
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view (button or list row) and picks item index of the context menu it opens. */
    private static void menu(View v, int index) {
        idle();
        // For a list, clicking the first row with its item id is what opens the row's menu.
        if (v instanceof ListView) {
            ListView l = (ListView) v;
            l.performItemClick(l.getChildAt(0), 0, l.getItemIdAtPosition(0));
        } else {
            v.performClick();
        }
        idle();
        // index counts from 0 in the dialog's item order.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        idle();
    }

    /** The activity started last; older ones are forgotten. */
    private static Intent last(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Cleared so an intent started earlier can't answer a later check.
        shadowOf(a).clearNextStartedActivities();
        return i;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View row(ListView l, int i) {
        // A null convertView makes the adapter inflate a fresh row, so rows can be read even when
        // they aren't laid out on screen.
        return l.getAdapter().getView(i, null, l);
    }

    private Uri insert(Uri uri, Object... pairs) {
        ContentValues v = new ContentValues();
        // Every value is stored as a string, so 1 becomes "1".
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return app.getContentResolver().insert(uri, v);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void confirm(Activity a) {
        a.findViewById(R.id.btn_black_list_confirm).performClick();
    }

    @Test
    public void blackListShowsNumbersAddMenuNeedsPermissionsRowMenuEditsDeletesClears() {
        StandIns.install();
        DBAdapter db = new DBAdapter(app).open();
        db.createBlacklistEntry("+15550101", "Alice");
        long bob = db.createBlacklistEntry("+15550102", "Bob");
        // The spaces around the number show that the editor later gets it trimmed.
        Uri carol = insert(Phone.CONTENT_URI, Phone.NUMBER, " +15550103 ", Phone.DISPLAY_NAME, "Carol");
        BlackList a = Robolectric.buildActivity(BlackList.class).setup().get();
        ListView list = a.getListView();
        // Newest first: Bob, added last, is row 0.
        assertEquals(2, list.getCount());
        assertEquals("+15550102", text(row(list, 0), R.id.phoneNumber));
        assertEquals("Bob", text(row(list, 0), R.id.callerName));

        View fab = a.findViewById(R.id.blacklistFab);
        menu(fab, 0);
        // Without permissions, item 0 asks for them with request code 11 instead of opening the
        // editor.
        assertEquals(11, shadowOf(a).getLastRequestedPermission().requestCode);
        // A denial shows a snackbar whose action opens this app's details page in system settings.
        a.onRequestPermissionsResult(11, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(a.snackbar.isShown());
        a.snackbar.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent settings = last(a);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // The "calls" switch stays off while permissions are missing.
        assertFalse(app.getSharedPreferences("onoff", 0).getBoolean("calls", false));

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        // Once granted, item 0 opens the editor and turns the "calls" switch on.
        menu(fab, 0);
        assertEquals(BlackListNewItem.class.getName(), last(a).getComponent().getClassName());
        assertTrue(app.getSharedPreferences("onoff", 0).getBoolean("calls", false));
        // Items 2 and 3 open the recent-call and recent-SMS pickers; item 1, below, opens the
        // contact picker.
        menu(fab, 2);
        assertEquals(BlackListRecentCallList.class.getName(), last(a).getComponent().getClassName());
        menu(fab, 3);
        assertEquals(BlackListRecentSMSList.class.getName(), last(a).getComponent().getClassName());
        menu(fab, 1);
        Intent pick = last(a);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_URI, pick.getData());
        // A picked contact opens the editor with a trimmed number, the name and Status false for a
        // new entry.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(carol));
        Intent editor = last(a);
        assertEquals("+15550103", editor.getStringExtra("ContactNumber"));
        assertEquals("Carol", editor.getStringExtra("ContactName"));
        assertFalse(editor.getBooleanExtra("Status", true));
        // A contact row that doesn't exist gives the no_number_found toast instead of an editor.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "99")));
        assertEquals(a.getString(R.string.no_number_found), toast());

        // Row 0 is Bob; item 0 opens the editor with Status true and his row id.
        menu(list, 0);
        editor = last(a);
        assertTrue(editor.getBooleanExtra("Status", false));
        assertEquals(bob, editor.getLongExtra("_id", 0));
        // Item 1 deletes the row, leaving only Alice.
        menu(list, 1);
        assertEquals(a.getString(R.string.task_delete_message), toast());
        assertEquals(1, list.getCount());
        assertEquals("+15550101", text(row(list, 0), R.id.phoneNumber));
        // Item 2 clears the whole list.
        menu(list, 2);
        assertEquals(a.getString(R.string.blacklist_clear_all_successful), toast());
        assertEquals(0, list.getCount());
    }

    @Test
    public void numberEditorAddsPrefillsEditsAndRefusesEmptyOrListedNumbers() {
        StandIns.install();
        DBAdapter db = new DBAdapter(app).open();
        long alice = db.createBlacklistEntry("+15550101", "Alice");
        BlackListNewItem e = Robolectric.buildActivity(BlackListNewItem.class).setup().get();
        // The name field is hidden for a plain add.
        assertEquals(View.GONE, e.findViewById(R.id.cName).getVisibility());
        // An empty number is refused and the editor stays open.
        confirm(e);
        assertFalse(e.isFinishing());
        ((EditText) e.findViewById(R.id.number)).setText("+15550102");
        confirm(e);
        assertEquals(e.getString(R.string.task_saved_message), toast());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        assertTrue(e.isFinishing());

        // Status false with a prefilled number that is already listed gives the unsaved toast.
        Intent add = new Intent(app, BlackListNewItem.class).putExtra("Status", false)
                .putExtra("ContactNumber", "+15550101").putExtra("ContactName", "Al");
        e = Robolectric.buildActivity(BlackListNewItem.class, add).setup().get();
        assertEquals("Al", text(e.getWindow().getDecorView(), R.id.cName));
        confirm(e);
        assertEquals(e.getString(R.string.task_unsaved_message), toast());

        // Status true with an _id loads the stored row for editing.
        Intent edit = new Intent(app, BlackListNewItem.class).putExtra("Status", true).putExtra("_id", alice);
        e = Robolectric.buildActivity(BlackListNewItem.class, edit).setup().get();
        assertEquals("+15550101", text(e.getWindow().getDecorView(), R.id.number));
        ((EditText) e.findViewById(R.id.cName)).setText("Alicia");
        confirm(e);
        assertEquals(e.getString(R.string.task_update_message), toast());
        // An edit changes the row in place, so the count stays at 2.
        assertEquals(2, db.countBlacklist());
        assertEquals("Alicia", db.fetchBlacklistEntry(alice).getString(2));

        // Changing the number to one that is already listed fails and leaves the stored number
        // alone.
        e = Robolectric.buildActivity(BlackListNewItem.class, edit).setup().get();
        ((EditText) e.findViewById(R.id.number)).setText("+15550102");
        confirm(e);
        assertEquals(e.getString(R.string.task_update_fail_message), toast());
        assertEquals("+15550101", db.fetchBlacklistEntry(alice).getString(1));

        // After recreate() the editor still saves a new number.
        e = Robolectric.buildActivity(BlackListNewItem.class).setup().recreate().get();
        ((EditText) e.findViewById(R.id.number)).setText("+15550103");
        confirm(e);
        assertEquals(e.getString(R.string.task_saved_message), toast());
        assertEquals(3, db.countBlacklist());
    }

    @Test
    public void recentCallsPickerListsFiftyNewestCallsAndOpensEditorPrefilled() {
        StandIns.install();
        long now = new Date().getTime();
        // 52 calls one minute apart, newest first, with the type cycling 1, 2, 3 (incoming,
        // outgoing and missed in CallLog).
        for (int i = 0; i < 52; i++) {
            insert(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, "+15550" + (100 + i), CallLog.Calls.TYPE, 1 + i % 3,
                    CallLog.Calls.DATE, now - i * 60000L, CallLog.Calls.CACHED_NAME, "N" + i);
        }
        BlackListRecentCallList a = Robolectric.buildActivity(BlackListRecentCallList.class).setup().get();
        ListView list = a.getListView();
        // The picker shows at most the 50 newest calls.
        assertEquals(50, list.getCount());
        String[] types = {"call_type_incoming_call", "call_type_outgoing_call", "call_type_missed_call"};
        for (int i = 0; i < 3; i++) {
            View r = row(list, i);
            assertEquals("+15550" + (100 + i), text(r, R.id.recent_call_number));
            // The expected text is looked up by resource name, so row i shows the type of call i.
            assertEquals(a.getString(a.getResources().getIdentifier(types[i], "string", a.getPackageName())),
                    text(r, R.id.recent_call_type));
        }
        assertEquals("N0", text(row(list, 0), R.id.recent_call_name));
        // Tapping the third row opens the editor with that call's number and cached name, and the
        // picker closes.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Intent editor = last(a);
        assertEquals(BlackListNewItem.class.getName(), editor.getComponent().getClassName());
        assertEquals("+15550102", editor.getStringExtra("ContactNumber"));
        assertEquals("N2", editor.getStringExtra("ContactName"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void recentSmsPickerListsInboxWithContactNamesAndOpensEditorWithRawAddress() {
        StandIns.install();
        long now = new Date().getTime();
        insert(Phone.CONTENT_URI, Phone.NUMBER, "+15550101", Phone.DISPLAY_NAME, "Alice");
        Uri inbox = Uri.parse("content://sms/inbox");
        // Type 2 is a sent message, so only the two received ones are listed, newest first.
        insert(inbox, "address", "+15550101", "body", "Hi from Alice", "date", now - 2000, "type", 1);
        insert(inbox, "address", "+15550102", "body", "Hi from Bob", "date", now - 1000, "type", 1);
        insert(inbox, "address", "+15550103", "body", "Sent by me", "date", now, "type", 2);
        BlackListRecentSMSList a = Robolectric.buildActivity(BlackListRecentSMSList.class).setup().get();
        ListView list = a.getListView();
        assertEquals(2, list.getCount());
        assertEquals("+15550102", text(row(list, 0), R.id.recent_sms_number));
        assertEquals("Hi from Bob", text(row(list, 0), R.id.sms_content));
        // A number found in contacts is shown by contact name, yet the editor gets the raw
        // address.
        assertEquals("Alice", text(row(list, 1), R.id.recent_sms_number));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent editor = last(a);
        assertEquals("+15550101", editor.getStringExtra("ContactNumber"));
        assertEquals("Alice", editor.getStringExtra("ContactName"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void pickersTellAgeInWholeSecondsMinutesHoursThenYesterdayAndDays() {
        StandIns.install();
        long now = new Date().getTime();
        // Ages are 3 s, 90 s, 59 min, about 2 h 2 min, 25 h and 50 h; each is cut down to whole
        // units, so 90 s reads "1 minutes ago" and 50 h reads "2 days ago".
        long[] ages = {3000, 90000, 3540000, 7300000, 90000000, 180000000};
        // The first text is a pattern because a few seconds can pass between inserting the rows
        // and building the list.
        String[] shown = {"[3-9] seconds ago", "1 minutes ago", "59 minutes ago", "2 hours ago", "yesterday", "2 days ago"};
        for (long age : ages) {
            // The age goes into the number so every row is distinct; sorted newest first, row i
            // matches ages[i].
            insert(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, "+1555" + age, CallLog.Calls.DATE, now - age);
            insert(Uri.parse("content://sms/inbox"), "address", "+1555" + age, "body", "b", "date", now - age, "type", 1);
        }
        ListView calls = Robolectric.buildActivity(BlackListRecentCallList.class).setup().get().getListView();
        ListView sms = Robolectric.buildActivity(BlackListRecentSMSList.class).setup().get().getListView();
        for (int i = 0; i < ages.length; i++) {
            assertTrue(text(row(calls, i), R.id.recent_call_duration).matches(shown[i]));
            assertTrue(text(row(sms, i), R.id.recent_sms_duration).matches(shown[i]));
        }
    }

    @Test
    public void blockedCallsLogListsCallsNewestFirstRemovesOneClearsAllAndHidesEmptyAdSlot() {
        StandIns.install();
        DBAdapter db = new DBAdapter(app).open();
        db.insertBlockedLog(CALL, "+15550101", "Alice", "01 Mar 2020", "09:00 AM", "");
        db.insertBlockedLog(CALL, "+15550102", "", "02 Mar 2020", "10:00 AM", "");
        // The SMS row must not show up in the calls log.
        db.insertBlockedLog(SMS, "+15550103", "", "03 Mar 2020", "11:00 AM", "text");
        BlockedCalls a = Robolectric.buildActivity(BlockedCalls.class).setup().get();
        idle();
        // The ad slot is gone after idling the looper.
        assertEquals(View.GONE, a.findViewById(R.id.adViewNativeBlockedCalls).getVisibility());
        ListView list = a.getListView();
        assertEquals(2, list.getCount());
        View r = row(list, 0);
        // Row 0 is the newest call, shown with its own stored date and time text.
        assertEquals("+15550102 02 Mar 2020 10:00 AM", text(r, R.id.blocked_number) + " "
                + text(r, R.id.blocked_date) + " " + text(r, R.id.blocked_time));
        assertEquals("Alice", text(row(list, 1), R.id.blocked_name));
        // Item 0 of the row menu deletes that entry.
        menu(list, 0);
        assertEquals(a.getString(R.string.task_delete_message), toast());
        assertEquals(1, list.getCount());
        // Clear all comes from the options menu; a second clear with nothing left gives the
        // unsuccessful toast.
        shadowOf(a).clickMenuItem(R.id.menu_blocked_log_clear_all);
        assertEquals(a.getString(R.string.blocked_log_clear_all_successful), toast());
        assertEquals(0, list.getCount());
        shadowOf(a).clickMenuItem(R.id.menu_blocked_log_clear_all);
        assertEquals(a.getString(R.string.blocked_log_clear_all_unsuccessful), toast());
    }

    @Test
    public void blockedSmsLogListsMessagesWithBodyRemovesOneClearsAllAndHidesEmptyAdSlot() {
        StandIns.install();
        DBAdapter db = new DBAdapter(app).open();
        db.insertBlockedLog(SMS, "+15550101", "Alice", "01 Mar 2020", "09:00 AM", "first");
        db.insertBlockedLog(SMS, "+15550102", "", "02 Mar 2020", "10:00 AM", "second");
        db.insertBlockedLog(SMS, "+15550104", "", "04 Mar 2020", "12:00 PM", "third");
        // The call row must not show up in the SMS log.
        db.insertBlockedLog(CALL, "+15550103", "", "03 Mar 2020", "11:00 AM", "");
        BlockedSMS a = Robolectric.buildActivity(BlockedSMS.class).setup().get();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.adViewNativeBlockedSMS).getVisibility());
        ListView list = a.getListView();
        assertEquals(3, list.getCount());
        assertEquals("+15550104", text(row(list, 0), R.id.blockedsms_number));
        assertEquals("third", text(row(list, 0), R.id.blocked_sms));
        assertEquals("Alice", text(row(list, 2), R.id.blockedsms_name));
        // This log's row menu holds both delete (0) and clear all (1).
        menu(list, 0);
        assertEquals(a.getString(R.string.task_delete_message), toast());
        // After "third" is deleted, "second" is the newest row.
        assertEquals("second", text(row(list, 0), R.id.blocked_sms));
        menu(list, 1);
        assertEquals(a.getString(R.string.blocked_log_clear_all_successful), toast());
        assertEquals(0, list.getCount());
        shadowOf(a).clickMenuItem(R.id.menu_blocked_log_clear_all);
        assertEquals(a.getString(R.string.blocked_log_clear_all_unsuccessful), toast());
    }

    @Test
    public void settingsWarnWhenPartialRingIsSwitchedOnAndKeepLogOptionsStayCheckedOfferingPro() {
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        CheckBoxPreference ring = (CheckBoxPreference) s.findPreference("remove_partial_ring");
        // Checking remove_partial_ring shows the partial_ring warning.
        ring.performClick(s.getPreferenceScreen());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.getString(R.string.settings_partial_ring_message), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ring.performClick(s.getPreferenceScreen());
        // The second click shows no new dialog: the latest one is still the first warning.
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
        ((CheckBoxPreference) s.findPreference("preference_keep_blocked_calls_log")).performClick(s.getPreferenceScreen());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With no app to open a market link, the positive button starts nothing.
        assertNull(shadowOf(s).getNextStartedActivity()); // no store app
        ScheduleAndDialogsTest.installStoreApp();
        for (String key : new String[] {"preference_keep_blocked_calls_log", "preference_keep_blocked_sms_log"}) {
            CheckBoxPreference keep = (CheckBoxPreference) s.findPreference(key);
            keep.performClick(s.getPreferenceScreen());
            // Both keep-log options stay checked after a click, and each click shows a new dialog.
            assertTrue(keep.isChecked());
            AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
            assertNotSame(warning, pro);
            warning = pro;
            pro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("market://details?id=com.lorroria.android.ebp", last(s).getDataString());
        }
    }
}
