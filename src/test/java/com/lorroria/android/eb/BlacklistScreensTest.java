package com.lorroria.android.eb;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.BlockedNumberContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The newest version's main screen, default phone app guard, add screens and blocking switch. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void beDefaultDialer() {
        shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).setDefaultDialerPackage(app.getPackageName());
    }

    private DBAdapter store(String... numberNamePairs) {
        DBAdapter db = new DBAdapter(app).open();
        for (int i = 0; i < numberNamePairs.length; i += 2) {
            db.createBlacklistEntry(numberNamePairs[i], numberNamePairs[i + 1]);
        }
        return db;
    }

    /** Stored numbers, newest first, as "number/name". */
    private String stored() {
        Cursor c = new DBAdapter(app).open().fetchAllBlacklistEntries();
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getString(1)).append('/').append(c.getString(2)).append(' ');
        c.close();
        return s.toString().trim();
    }

    private int blockedCount() {
        Cursor c = app.getContentResolver().query(BlockedNumberContract.BlockedNumbers.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the add screen the menu item starts for a result, checking request code 1. */
    private static <T extends Activity> T openForResult(MainActivity main, int menuId, Class<T> screen, ShadowActivity.IntentForResult[] started) {
        shadowOf(main).clickMenuItem(menuId);
        started[0] = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started[0].intent.getComponent().getClassName());
        assertEquals(1, started[0].requestCode);
        return Robolectric.buildActivity(screen, started[0].intent).setup().get();
    }

    @Test
    public void mainScreenListsNumbersNewestFirstTogglesSelectionRemovesSelectedAndOpensGuard() {
        StandIns.install();
        // Not the default phone app, nothing stored: the guard opens over an empty text.
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(GuardActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.blacklistEmptyText).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.blacklistListView).getVisibility());

        beDefaultDialer();
        store("+15550101", "Alice", "+15550102", "", "+15550103", "Carol").close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        ListView list = main.findViewById(R.id.blacklistListView);
        assertEquals(3, list.getCount());
        View top = row(list, 0);
        assertEquals("+15550103", text(top, R.id.blacklistNumber));
        assertEquals("Carol", text(top, R.id.blacklistCallerName));
        assertEquals(R.drawable.round_3, shadowOf(top.findViewById(R.id.textAvatar).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.blacklistCallerName).getVisibility());

        tap(list, 0);
        tap(list, 2);
        tap(list, 2);
        assertEquals("[0]", MainActivity.selectionPosition.toString());
        assertEquals(app.getColor(R.color.list_item_selected_background),
                ((ColorDrawable) row(list, 0).findViewById(R.id.blacklistItem).getBackground()).getColor());
        assertEquals(app.getColor(R.color.list_item_background),
                ((ColorDrawable) row(list, 2).findViewById(R.id.blacklistItem).getBackground()).getColor());

        shadowOf(main).clickMenuItem(R.id.menu_main_remove);
        assertEquals("+15550102/ +15550101/Alice", stored());
        assertEquals(2, list.getCount());
        assertTrue(MainActivity.selectionPosition.isEmpty());
    }

    @Test
    public void guardAsksToBecomeDefaultDialerAndOpensMainOnOk() {
        StandIns.install();
        GuardActivity guard = Robolectric.buildActivity(GuardActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        guard.findViewById(R.id.btn_guard_continue).performClick();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(guard).getNextStartedActivityForResult();
        assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, request.intent.getAction());
        assertEquals(app.getPackageName(), request.intent.getStringExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME));

        shadowOf(guard).clearNextStartedActivities();
        // Refused: the guard stays.
        shadowOf(guard).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(guard).getNextStartedActivity());
        assertFalse(guard.isFinishing());

        shadowOf(guard).receiveResult(request.intent, Activity.RESULT_OK, null);
        Intent home = shadowOf(guard).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(guard.isFinishing());

        GuardActivity closed = Robolectric.buildActivity(GuardActivity.class).setup().get();
        closed.findViewById(R.id.btn_guard_close).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void addTypedNumberStoresItAndMainListShowsIt() {
        StandIns.install();
        beDefaultDialer();
        store("+15550110", "").close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.blacklistListView);
        tap(list, 0);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        BlacklistAdd add = openForResult(main, R.id.menu_main_add, BlacklistAdd.class, started);

        EditText number = add.findViewById(R.id.blacklistInputNumber);
        add.findViewById(R.id.btnBlacklistInputInsert).performClick();
        assertNotNull(number.getAnimation());
        assertFalse(add.isFinishing());
        assertEquals("+15550110/", stored());

        number.setText("+15550111");
        ((EditText) add.findViewById(R.id.blacklistInputNumberName)).setText("Bob");
        add.findViewById(R.id.btnBlacklistInputInsert).performClick();
        assertEquals("+15550111 blocked", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertTrue(add.isFinishing());
        assertEquals("+15550111/Bob +15550110/", stored());

        shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_OK, null);
        assertEquals(2, list.getCount());
        // The reloaded list starts with no selection, so Remove can't hit the row that moved down.
        assertTrue(MainActivity.selectionPosition.isEmpty());
        assertEquals("Bob", text(row(list, 0), R.id.blacklistCallerName));

        BlacklistAdd twice = openForResult(main, R.id.menu_main_add, BlacklistAdd.class, started);
        ((EditText) twice.findViewById(R.id.blacklistInputNumber)).setText("+15550110");
        twice.findViewById(R.id.btnBlacklistInputInsert).performClick();
        assertEquals("+15550110 is already blocked", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(twice).getResultCode());
        assertEquals("+15550111/Bob +15550110/", stored());
    }

    @Test
    public void callsLogListsUnlistedCallsNewestFirstAndStoresSelected() {
        StandIns.install();
        beDefaultDialer();
        store("+15550203", "").close();
        String[][] calls = {{"+15550201", "Dave", "1000"}, {"+15550202", "Eve", "2000"}, {"+15550203", "Listed", "3000"}};
        for (String[] call : calls) {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, call[0]);
            values.put(CallLog.Calls.CACHED_NAME, call[1]);
            values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
            values.put(CallLog.Calls.DATE, Long.parseLong(call[2]));
            app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Without READ_CALL_LOG the menu asks for it and opens nothing.
        shadowOf(main).clickMenuItem(R.id.menu_main_calls_log);
        assertArrayEquals(new String[] {Manifest.permission.READ_CALL_LOG}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        BlacklistCallsLog log = openForResult(main, R.id.menu_main_calls_log, BlacklistCallsLog.class, started);
        ListView list = log.findViewById(R.id.callsLogListView);
        View fab = log.findViewById(R.id.callsFab);
        assertEquals(2, list.getCount());
        assertEquals("+15550202", text(row(list, 0), R.id.logCallsNumber));
        assertEquals("Dave", text(row(list, 1), R.id.logCallerName));

        tap(list, 0);
        assertEquals(View.VISIBLE, fab.getVisibility());
        tap(list, 0);
        assertEquals(View.GONE, fab.getVisibility());
        tap(list, 0);
        tap(list, 1);
        assertEquals("Selected: 2", ((TextView) log.findViewById(R.id.callsLogSelectedText)).getText().toString());
        fab.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(log).getResultCode());
        assertTrue(log.isFinishing());
        assertEquals(3, new DBAdapter(app).open().countBlacklist());
        assertTrue(stored().contains("+15550202/Eve") && stored().contains("+15550201/Dave"));

        // Every call listed now: the empty text.
        BlacklistCallsLog none = Robolectric.buildActivity(BlacklistCallsLog.class).setup().get();
        assertEquals(View.VISIBLE, none.findViewById(R.id.callsLogEmptyText).getVisibility());
    }

    @Test
    public void smsLogListsUnlistedSendersOnceWithContactNamesAndStoresSelected() {
        StandIns.install();
        beDefaultDialer();
        store("+15550303", "").close();
        String[][] sms = {{"+15550301", "3000"}, {"+15550301", "4000"}, {"+15550302", "1000"}, {"+15550303", "5000"}};
        for (String[] message : sms) {
            ContentValues values = new ContentValues();
            values.put("address", message[0]);
            values.put("body", "hello " + message[1]);
            values.put("date", Long.parseLong(message[1]));
            values.put("type", 1);
            app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        }
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+15550301");
        contact.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Frank");
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contact);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.menu_main_sms_log);
        assertArrayEquals(new String[] {Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        BlacklistSmsLog log = openForResult(main, R.id.menu_main_sms_log, BlacklistSmsLog.class, started);
        ListView list = log.findViewById(R.id.smsLogListView);
        assertEquals(2, list.getCount());
        assertEquals("+15550301", text(row(list, 0), R.id.logSmsNumber));
        assertEquals("Frank", text(row(list, 0), R.id.smsLogCallerName));

        tap(list, 0);
        tap(list, 1);
        log.findViewById(R.id.smsFab).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(log).getResultCode());
        assertEquals(3, new DBAdapter(app).open().countBlacklist());
        assertTrue(stored().contains("+15550301/Frank") && stored().contains("+15550302/"));
    }

    @Test
    public void blockingSwitchCopiesNumbersToAndRemovesThemFromAndroidsBlockedList() throws Exception {
        StandIns.install();
        store("+15550401", "", "+15550402", "").close();
        // Not the default phone app: the provider refuses.
        assertEquals(-1, (int) new BlacklistOn(app).execute(0).get());
        assertEquals(-1, (int) new BlacklistOff(app).execute(0).get());

        beDefaultDialer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Switch onOff = main.findViewById(R.id.blacklistSwitch);
        onOff.performClick();
        assertTrue(app.getSharedPreferences(MyConstant.KEY_BLACKLIST_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(MyConstant.KEY_BLACKLIST_ONOFF, false));
        waitFor(() -> blockedCount() == 2);

        // While on, an added number joins the list and a removed one leaves it.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        BlacklistAdd add = openForResult(main, R.id.menu_main_add, BlacklistAdd.class, started);
        ((EditText) add.findViewById(R.id.blacklistInputNumber)).setText("+15550403");
        add.findViewById(R.id.btnBlacklistInputInsert).performClick();
        shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_OK, null);
        waitFor(() -> blockedCount() == 3);
        ListView list = main.findViewById(R.id.blacklistListView);
        tap(list, 2);
        shadowOf(main).clickMenuItem(R.id.menu_main_remove);
        assertEquals(2, blockedCount());
        assertFalse(app.getContentResolver().call(BlockedNumberContract.AUTHORITY_URI,
                BlockedNumberContract.METHOD_IS_BLOCKED, "+15550401", null).getBoolean(BlockedNumberContract.RES_NUMBER_IS_BLOCKED));

        onOff.performClick();
        assertFalse(app.getSharedPreferences(MyConstant.KEY_BLACKLIST_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(MyConstant.KEY_BLACKLIST_ONOFF, true));
        waitFor(() -> blockedCount() == 0);
    }
}
