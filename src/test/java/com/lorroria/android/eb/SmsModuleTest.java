/*
 * Robolectric tests for the SMS module: the default-app and permission guard, the conversation
 * list, the conversation screen with its send, resend, draft, message-action, call and blacklist
 * paths, incoming delivery with optional blocking, and new-message notifications. Tests put rows
 * straight into the shadowed SMS and contacts providers through static helpers, open screens, then
 * read results back from those providers, the notification manager, toasts and started intents.
 * The conversation screen keeps its state in static fields, so open() closes earlier screens and
 * clears address before starting a new one, then waits for address to be set again. Asynchronous
 * work is awaited with waitFor, which idles the main looper and sleeps between checks.
 */
package com.lorroria.android.eb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorroria.android.eb.adapters.MySmsManagerAdapter;
import com.lorroria.android.eb.helpers.DBAdapter;
import com.lorroria.android.eb.helpers.GuardActivity;
import com.lorroria.android.eb.helpers.MyConstant;
import com.lorroria.android.eb.notification.MyNotificationController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SMS module: conversations, compose, send, receive, notifications. */
@RunWith(RobolectricTestRunner.class)
public class SmsModuleTest {

    /** Conversation screens opened: destroyed before the next opens and after each test. */
    static final List<ActivityController<ComposeSmsActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        StandIns.install();
    }

    @After
    public void tearDown() {
        // Closes every conversation screen the test opened, so no loader left over from this test
        // writes the static fields during the next test.
        closeAll();
    }

    static void closeAll() {
        for (ActivityController<ComposeSmsActivity> c : opened) {
            // Skips screens a test has already destroyed through its own pause, stop and destroy
            // calls. The idle after the loop drains callbacks posted during teardown.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        opened.clear();
        idle();
    }

    static Application ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times, idling and then sleeping 20 ms each time, about two seconds in
        // all. The final assert makes a timeout fail the test instead of letting it pass silently.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * type uses the provider's message-box codes: 1 inbox, 2 sent, 3 draft, 5 failed. The new row
     * id is parsed from the returned URI, and the provider assigns the thread_id from the address.
     */
    static long sms(String address, String body, int type, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("type", type);
        v.put("date", date);
        return ContentUris.parseId(ctx().getContentResolver().insert(Uri.parse("content://sms/"), v));
    }

    static void contact(String number, String name) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        v.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        // Adds a phone row with a number and a display name, so screens can show a name instead of
        // the number.
        ctx().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    /** The value of column in the first SMS row matching where, or null. */
    static String sms(String column, String where, String... args) {
        // Rows are sorted by date, so the first match is the oldest. getString returns numeric
        // columns as text, which is why callers compare with strings such as "2".
        try (Cursor c = ctx().getContentResolver().query(Uri.parse("content://sms/"), null, where, args, "date")) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    static long thread(long smsId) {
        // Returns the thread id the provider assigned to that message, as a long.
        return Long.parseLong(sms("thread_id", "_id=" + smsId));
    }

    static Intent threadIntent(long threadId) {
        // The data URI has the form thread:<id>; for example, thread 7 gives "thread:7", and the
        // screen reads the id from the scheme-specific part.
        return new Intent(MyConstant.KEY_ACTION_COMPOSE_SMS_ACTIVITY, Uri.fromParts("thread", "" + threadId, null));
    }

    /**
     * Closes the conversation screens open so far (their reloads would write the screen's static
     * fields) and starts a new one, waiting until its loader has delivered.
     */
    static ActivityController<ComposeSmsActivity> open(Intent intent) throws InterruptedException {
        closeAll();
        // Clears address so the wait below ends only when the new screen's loader sets it again,
        // not on a value left by an earlier screen.
        ComposeSmsActivity.address = null;
        ActivityController<ComposeSmsActivity> c = Robolectric.buildActivity(ComposeSmsActivity.class, intent).setup();
        opened.add(c);
        waitFor(() -> ComposeSmsActivity.address != null);
        return c;
    }

    static View bubble(int position) {
        // Builds the row view for position fresh from the adapter, without a recycled view, so
        // asserts see exactly what the adapter produces for that message.
        return ComposeSmsActivity.listSms.getAdapter().getView(position, null, ComposeSmsActivity.listSms);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void confirm() {
        // Presses OK on the most recently shown alert dialog, then drains the looper so the
        // confirmed action has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Robolectric keeps one SmsReceiver per test (Android makes one per broadcast) and its blocked
     * flags stay set, so a test delivers at most one blocked message, as its last.
     */
    static void deliver(String sender, String body, long time, boolean ordered) {
        // Wraps one PDU from Pdus in an SMS_DELIVER intent with the "pdus" and "format" extras the
        // platform reads. Only an ordered broadcast can be cut short by abortBroadcast, so the
        // blocking tests pass ordered as true.
        Intent i = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{Pdus.deliver(sender, body, time)}).putExtra("format", "3gpp");
        if (ordered) ctx().sendOrderedBroadcast(i, null);
        else ctx().sendBroadcast(i);
        idle();
    }

    static Cursor blockedSms(DBAdapter db) {
        // Opens the adapter and moves to the first row so callers can read columns at once. The
        // caller must close db afterwards.
        Cursor c = db.open().fetchAllBlockedSMS();
        c.moveToFirst();
        return c;
    }

    static Notification notification(long id) {
        // Notifications are looked up by thread id cast to int, the same id used when posting one
        // for a conversation.
        return shadowOf((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) id);
    }

    static String nextStarted(Activity a) {
        // Takes the next started activity from the shadow's queue, so each call consumes one
        // intent.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void guardActivityAsksToBecomeDefaultSmsAppThenForPermissionsAndOpensConversations() {
        GuardActivity guard = Robolectric.buildActivity(GuardActivity.class).setup().get();
        // This app is not yet the default SMS app, so Continue first asks the system to change the
        // default and names this package.
        click(guard, R.id.btn_guard_continue);
        ShadowActivity.IntentForResult ask = shadowOf(guard).getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.intent.getAction());
        assertEquals(ctx().getPackageName(), ask.intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // After the change is accepted, three permissions are requested in this order.
        shadowOf(guard).receiveResult(ask.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(guard).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_SMS, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_CONTACTS}, asked.requestedPermissions);
        // A grant result of 0 is PERMISSION_GRANTED. With all three granted, the guard opens the
        // conversation list and finishes.
        guard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0});
        assertEquals(MySmsManager.class.getName(), nextStarted(guard));
        assertTrue(guard.isFinishing());

        // Once this app is the default SMS app, the change-default request is skipped and
        // permissions are asked for directly.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(ctx().getPackageName());
        GuardActivity again = Robolectric.buildActivity(GuardActivity.class).setup().get();
        click(again, R.id.btn_guard_continue);
        ShadowActivity.PermissionsRequest request = shadowOf(again).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_SMS, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_CONTACTS}, request.requestedPermissions);
        again.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0});
        assertEquals(MySmsManager.class.getName(), nextStarted(again));

        // With the permissions already granted, Continue goes straight to the conversation list.
        shadowOf(ctx()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CONTACTS);
        GuardActivity ready = Robolectric.buildActivity(GuardActivity.class).setup().get();
        click(ready, R.id.btn_guard_continue);
        assertEquals(MySmsManager.class.getName(), nextStarted(ready));

        GuardActivity cancelled = Robolectric.buildActivity(GuardActivity.class).setup().get();
        click(cancelled, R.id.btn_guard_cancel);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void conversationsListNewestFirstAndTapOpensThatThread() {
        contact("+15550100", "Alice");
        contact("+15550199", "Bob");
        // Type 2 is a sent message at time 1000. The second contact's received message at time
        // 2000 makes its thread the newer of the two.
        sms("+15550100", "Hi Bob", 2, 1000);
        long bobThread = thread(sms("+15550199", "Hi Alice", 1, 2000));
        MySmsManager manager = Robolectric.buildActivity(MySmsManager.class).setup().get();
        // Because this app is not the default SMS app, setup also starts the guard screen, yet the
        // list below still loads.
        assertEquals(GuardActivity.class.getName(), nextStarted(manager)); // not the default SMS app

        ListView list = manager.findViewById(R.id.mySmsManagerListView);
        // There is one row per thread, newest first.
        assertEquals(2, list.getCount());
        View first = list.getAdapter().getView(0, null, list);
        TextView name = first.findViewById(R.id.smsContactNumber);
        assertEquals("Bob", name.getText().toString());
        // The newest row holds an unread received message, so the name is shown in bold.
        assertEquals(Typeface.DEFAULT_BOLD, name.getTypeface()); // unread
        assertEquals("Hi Alice", ((TextView) first.findViewById(R.id.smsMessage)).getText().toString());
        assertEquals("Alice", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.smsContactNumber)).getText().toString());

        // Tapping a row starts the conversation screen for a result, with request code 1 and the
        // thread id in its data URI.
        list.performItemClick(first, 0, 0);
        ShadowActivity.IntentForResult open = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(ComposeSmsActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(MyConstant.KEY_ACTION_COMPOSE_SMS_ACTIVITY, open.intent.getAction());
        assertEquals("" + bobThread, open.intent.getData().getSchemeSpecificPart());
        assertEquals(1, open.requestCode);

        sms("+15550177", "New one", 1, 3000);
        shadowOf(manager).receiveResult(open.intent, Activity.RESULT_OK, null);
        // A message added while the conversation was open appears once the result comes back, so
        // the list reloads on result.
        assertEquals(3, list.getCount());

        // Recipient id 999 resolves to no address. The reused row view first has its photo shown
        // and its text avatar hidden, to prove getView resets both views on a recycled row.
        MatrixCursor noAddress = new MatrixCursor(new String[]{"recipient_ids", "read", "snippet", "date"});
        noAddress.addRow(new Object[]{999, 1, "From nowhere", 4000});
        first.findViewById(R.id.contactAvatar).setVisibility(View.VISIBLE); // as a row with a photo leaves it
        first.findViewById(R.id.textAvatar).setVisibility(View.GONE);
        new MySmsManagerAdapter(manager, noAddress).getView(0, first, list);
        assertEquals(View.GONE, first.findViewById(R.id.contactAvatar).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.textAvatar).getVisibility());

        // NewConversationAdapter: a contact row without a number gets a text avatar, named or not.
        MatrixCursor people = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE});
        // One row has an empty number and one a null number. Their text avatars are the
        // upper-cased first letter of the name, or empty when the name is empty.
        people.addRow(new Object[]{"carol", "", 2});
        people.addRow(new Object[]{"", null, 2});
        NewConversationAdapter contacts = new NewConversationAdapter(manager, people);
        assertEquals("C", ((TextView) contacts.getView(0, null, list).findViewById(R.id.newConversationTextAvatar)).getText().toString());
        assertEquals("", ((TextView) contacts.getView(1, null, list).findViewById(R.id.newConversationTextAvatar)).getText().toString());
    }

    @Test
    public void conversationScreenShowsBubblesOldestFirstMarksReadAndCancelsNotification() throws Exception {
        contact("+15550100", "Alice");
        long thread = thread(sms("+15550100", "Morning", 1, 1000));
        sms("+15550100", "Reply", 2, 2000);
        // Type 5 is a failed message. The message from another address is in another thread and
        // must not appear on this screen.
        sms("+15550100", "Oops", 5, 3000);
        sms("+15550199", "Elsewhere", 1, 4000);
        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification under the thread id beforehand, so the test can check that opening
        // the conversation cancels it.
        nm.notify((int) thread, new Notification.Builder(ctx(), "c").setSmallIcon(R.drawable.ic_person_white_24dp).build());

        ComposeSmsActivity a = open(threadIntent(thread)).get();
        // Only this thread's three messages are shown, oldest first.
        assertEquals(3, ComposeSmsActivity.listSms.getCount());
        assertEquals("Morning", ((TextView) bubble(0).findViewById(R.id.composeBubbleMessage)).getText().toString());
        // An incoming bubble has an avatar view; a sent bubble uses a layout without one.
        assertNotNull(bubble(0).findViewById(R.id.composeContactAvatar)); // incoming: left, with avatar
        assertNull(bubble(1).findViewById(R.id.composeContactAvatar));
        // A failed message shows a "Failed" label in its bubble.
        assertEquals("Failed", ((TextView) bubble(2).findViewById(R.id.composeBubbleMessageOtherType)).getText().toString());
        assertEquals("Alice", ((Toolbar) a.findViewById(R.id.toolbarSms)).getTitle().toString());
        // Marking messages read and cancelling the notification happen asynchronously, so the test
        // waits for both. The other thread's message stays unread.
        waitFor(() -> "1".equals(sms("read", "body='Morning'")) && notification(thread) == null);
        assertEquals("0", sms("read", "body='Elsewhere'"));

        ((EditText) a.findViewById(R.id.composeText)).setText("Hello");
        // "Hello" takes 5 of a 160-character single part, so the counter shows 155 left in 1 part.
        assertEquals("155 / 1", ((TextView) a.findViewById(R.id.composeSmsCount)).getText().toString());
    }

    @Test
    public void sendStoresSentMessageSendsItWithTimeStampAndDeletesDraft() throws Exception {
        long thread = thread(sms("+15550100", "Are you there?", 1, 1000));
        // A type 3 draft exists in the thread, so the test can check that sending removes it.
        sms("+15550100", "unfinished", 3, 1500);
        ComposeSmsActivity a = open(threadIntent(thread)).get();
        EditText box = a.findViewById(R.id.composeText);

        box.setText("");
        // Sending an empty box stores no sent message.
        click(a, R.id.composeSent);
        assertNull(sms("_id", "type=2"));

        box.setText("On my way");
        click(a, R.id.composeSent);
        assertEquals("2", sms("type", "body='On my way'"));
        // The sent row is type 2 with status 32 (pending), in the same thread as the conversation.
        assertEquals("32", sms("status", "body='On my way'"));
        assertEquals("" + thread, sms("thread_id", "body='On my way'"));
        SmsManager smsManager = SmsManager.getDefault();
        // The message goes out through sendMultipartTextMessage to the thread's address.
        assertEquals("+15550100", shadowOf(smsManager).getLastSentMultipartTextMessageParams().getDestinationAddress());
        PendingIntent sent = shadowOf(smsManager).getLastSentMultipartTextMessageParams().getSentIntents().get(0);
        Intent report = shadowOf(sent).getSavedIntent();
        // The sent report is aimed at SmsSentReceiver and carries a timeStamp equal to the stored
        // row's date, so the report can be matched to that row.
        assertEquals(SmsSentReceiver.class.getName(), report.getComponent().getClassName());
        assertEquals(sms("date", "body='On my way'"), "" + report.getLongExtra("timeStamp", 0));
        // After sending, the input is cleared and the draft row is gone.
        assertEquals("", box.getText().toString());
        assertNull(sms("_id", "type=3"));
    }

    @Test
    public void failedSendIsMarkedFailedWithToastAndResendReplacesIt() throws Exception {
        long thread = thread(sms("+15550100", "Ping", 1, 1000));
        ComposeSmsActivity a = open(threadIntent(thread)).get();
        ((EditText) a.findViewById(R.id.composeText)).setText("Lost words");
        click(a, R.id.composeSent);
        PendingIntent sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0);

        // An OK result leaves the row as sent and shows no toast.
        sent.send(ctx(), Activity.RESULT_OK, null);
        idle();
        assertEquals("2", sms("type", "body='Lost words'"));
        assertNull(ShadowToast.getTextOfLatestToast());

        // A generic failure turns only this row into type 5 and shows the generic-failure toast;
        // the received message keeps type 1.
        sent.send(ctx(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        idle();
        assertEquals("5", sms("type", "body='Lost words'"));
        assertEquals("1", sms("type", "body='Ping'"));
        assertEquals(ctx().getString(R.string.generic_failure), ShadowToast.getTextOfLatestToast());

        ActivityController<ComposeSmsActivity> c = open(threadIntent(thread));
        // Bubble 1 is the failed message, after the received one. Recreating the screen between
        // the resend tap and the confirmation checks that the resend dialog survives recreation.
        bubble(1).findViewById(R.id.smsResentButton).performClick();
        idle();
        c.recreate();
        idle();
        confirm();
        // After the confirmation no failed row remains, and the text is stored as sent again.
        assertNull(sms("_id", "type=5"));
        assertEquals("2", sms("type", "body='Lost words'"));
    }

    /** A long press on a bubble, then one item of its action menu. */
    static void action(ComposeSmsActivity a, int position, int itemId) {
        // Calls the long-click listener directly with a null view, reads the started action mode
        // from the decor view's private field, and runs one item of its menu as if tapped.
        ComposeSmsActivity.listSms.getOnItemLongClickListener().onItemLongClick(ComposeSmsActivity.listSms, null, position, position);
        ActionMode mode = ReflectionHelpers.getField(a.getWindow().getDecorView(), "mPrimaryActionMode");
        mode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    @Test
    public void messageActionsCopyShareDetailsAndDelete() throws Exception {
        long first = sms("+15550100", "First note", 1, 1000);
        ContentValues center = new ContentValues();
        // Sets a service centre on the first message, so the details text can show it.
        center.put("service_center", "+447785016005");
        ctx().getContentResolver().update(Uri.parse("content://sms/" + first), center, null, null);
        long thread = thread(first);
        sms("+15550100", "Second note", 2, 2000);
        ActivityController<ComposeSmsActivity> c = open(threadIntent(thread));
        ComposeSmsActivity a = c.get();

        // Copy puts the bubble's body on the clipboard and shows a toast.
        action(a, 0, R.id.cs_menu_copy_text);
        ClipboardManager clipboard = (ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("First note", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(ctx().getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        // Share starts a chooser around a send intent whose EXTRA_TEXT holds that bubble's body.
        action(a, 1, R.id.cs_menu_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Second note", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // Details opens a dialog fragment tagged "SMS Details". Its text starts with the type,
        // sender and service-centre lines and includes a received-time line.
        action(a, 0, R.id.cs_menu_view_details);
        DialogFragment details = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("SMS Details");
        String text = ((TextView) details.getView().findViewById(R.id.dialog_message_details)).getText().toString();
        assertTrue(text, text.startsWith("Type: Text message\nFrom: +15550100\nService Center: +447785016005\n"));
        assertTrue(text, text.contains("\nReceived: "));
        // After recreation the fragment manager restores the details fragment, and its text must
        // be identical.
        a = c.recreate().get();
        details = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("SMS Details");
        assertEquals(text, ((TextView) details.getView().findViewById(R.id.dialog_message_details)).getText().toString());
        // Dismissed before the next action so it does not stay on screen over the delete flow.
        details.dismiss();
        idle();

        // Delete asks for confirmation. Recreating the screen before confirming checks that the
        // dialog survives, and the confirmed delete removes the row and shows a toast.
        action(a, 1, R.id.cs_menu_delete);
        c.recreate();
        idle();
        confirm();
        assertNull(sms("_id", "body='Second note'"));
        assertEquals(ctx().getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callBlacklistAndAddContactButtons() throws Exception {
        contact("+15550100", "Alice");
        ComposeSmsActivity a = open(threadIntent(thread(sms("+15550100", "Hello", 1, 1000)))).get();

        // Without CALL_PHONE the call button requests the permission instead of calling, so the
        // next started intent is the permission request.
        click(a, R.id.composeBtnCall);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction()); // no call yet
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(ctx()).grantPermissions(Manifest.permission.CALL_PHONE);
        // With the permission granted, the button dials the thread's number through ACTION_CALL.
        click(a, R.id.composeBtnCall);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550100", call.getDataString());

        // Add-contact opens a contact insert screen with the number filled in.
        click(a, R.id.composeBtnAddContact);
        Intent insert = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("+15550100", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // After confirmation the blacklist entry stores the number in column 1 and the contact's
        // name in column 2.
        click(a, R.id.composeBtnBlacklist);
        confirm();
        assertEquals(ctx().getString(R.string.blacklisted_wont_be_notified_anymore), ShadowToast.getTextOfLatestToast());
        DBAdapter db = new DBAdapter(ctx());
        Cursor listed = db.open().fetchAllBlacklistEntries();
        assertTrue(listed.moveToFirst());
        assertEquals("+15550100", listed.getString(1));
        assertEquals("Alice", listed.getString(2));
        db.close();

        // Blacklisting the same number again is confirmed but not saved; the task-unsaved toast is
        // shown instead.
        click(a, R.id.composeBtnBlacklist);
        confirm();
        assertEquals(ctx().getString(R.string.task_unsaved_message), ShadowToast.getTextOfLatestToast());

        // Without a contact the title shows the formatted number, and the name is stored empty.
        a = open(threadIntent(thread(sms("+447700900562", "Hello", 1, 2000)))).get();
        // The number has no contact, so the title shows the number in formatted international
        // form.
        assertEquals("+44 7700 900562", ((Toolbar) a.findViewById(R.id.toolbarSms)).getTitle().toString());
        click(a, R.id.composeBtnBlacklist);
        confirm();
        listed = db.open().fetchAllBlacklistEntries();
        assertTrue(listed.moveToFirst());
        assertEquals("+447700900562", listed.getString(1));
        // With no contact, the blacklist entry's name is stored as an empty string.
        assertEquals("", listed.getString(2));
        db.close();
    }

    @Test
    public void leavingWithTextSavesDraftReopeningRestoresItLeavingEmptyDeletesIt() throws Exception {
        long thread = thread(sms("+15550100", "Hi", 1, 1000));
        ActivityController<ComposeSmsActivity> c = open(threadIntent(thread));
        ((EditText) c.get().findViewById(R.id.composeText)).setText("See you at 5");
        // Leaving with text in the box saves it as a type 3 draft in this thread and shows the
        // saved-as-draft toast.
        c.pause().stop().destroy();
        assertEquals("See you at 5", sms("body", "type=3 AND thread_id=" + thread));
        assertEquals(ctx().getString(R.string.saved_as_draft), ShadowToast.getTextOfLatestToast());

        c = open(threadIntent(thread));
        // Reopening fills the box with the draft. Leaving again without changes keeps exactly one
        // draft rather than adding another.
        assertEquals("See you at 5", ((EditText) c.get().findViewById(R.id.composeText)).getText().toString());
        c.pause().stop().destroy();
        try (Cursor drafts = ctx().getContentResolver().query(Uri.parse("content://sms/draft"), null, null, null, null)) {
            assertEquals(1, drafts.getCount());
        }

        c = open(threadIntent(thread));
        EditText box = c.get().findViewById(R.id.composeText);
        assertEquals("See you at 5", box.getText().toString());
        // Clearing the box before leaving deletes the draft.
        box.setText("");
        c.pause().stop().destroy();
        assertNull(sms("_id", "type=3"));
    }

    @Test
    public void deliveredSmsIsStoredAndNotifiedOrBlockedAndLoggedWhenSmsBlockingIsOn() throws Exception {
        // This fixed time goes into the PDU as the sender's time stamp and must come back as
        // date_sent. The date column holds the receive time, so it is at least the time taken
        // before delivery.
        long time = 1700000000000L;
        long before = System.currentTimeMillis();
        deliver("+15550100", "Lunch today?", time, false); // "sms" off by default
        assertEquals("1", sms("type", "address='+15550100'"));
        // The stored message is type 1 (inbox) with status -1 (none).
        assertEquals("-1", sms("status", "address='+15550100'"));
        assertEquals("" + time, sms("date_sent", "address='+15550100'"));
        assertTrue(Long.parseLong(sms("date", "address='+15550100'")) >= before);
        // The notification is posted under the thread id. With no contact, its title is the
        // sender's number.
        Notification n = notification(Long.parseLong(sms("thread_id", "address='+15550100'")));
        assertEquals("+15550100", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lunch today?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Setting "sms" to true in the "onoff" preferences turns SMS blocking on for the
        // deliveries below.
        ctx().getSharedPreferences("onoff", 0).edit().putBoolean("sms", true).commit();
        DBAdapter db = new DBAdapter(ctx());
        db.open().createBlacklistEntry("+15550123", "Spam Co");
        db.close();
        // A sender that is not on the blacklist is still stored and notified while blocking is on.
        deliver("+15550177", "Still here", time, true);
        assertEquals("Still here", sms("body", "address='+15550177'"));
        assertNotNull(notification(Long.parseLong(sms("thread_id", "address='+15550177'"))));
        // A blacklisted sender's message is not written to the SMS provider.
        deliver("+15550123", "Win a prize", time, true);
        assertNull(sms("_id", "address='+15550123'"));

        // The blocked message is logged instead. Column 1 holds the number, 2 the blacklist name,
        // 3 the date as "dd MMM yyyy", 4 the time as "hh:mm a" (both in the default time zone),
        // and 5 the body.
        Cursor log = blockedSms(db);
        assertEquals(1, log.getCount());
        assertEquals("+15550123", log.getString(1));
        assertEquals("Spam Co", log.getString(2));
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(time), log.getString(3));
        assertEquals(new SimpleDateFormat("hh:mm a").format(time), log.getString(4));
        assertEquals("Win a prize", log.getString(5));
        db.close();
    }

    @Test
    public void newMessageNotificationShowsNewestMessageAndTapOpensConversation() throws Exception {
        contact("+15550100", "Alice");
        sms("+15550100", "Old news", 1, 1000);
        long thread = thread(sms("+15550100", "Fresh news", 1, 2000));
        sms("+15550199", "Other", 1, 3000);
        // The notification for an address uses that address's newest message. The other address's
        // later message must not be used.
        new MyNotificationController().showNotification(ctx(), "+15550100");
        // An address with no messages gets no notification, so only one is posted.
        new MyNotificationController().showNotification(ctx(), "+15550111"); // no message: nothing posted

        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        Notification n = notification(thread);
        // The notification uses the app's channel, shows the contact name as title and the newest
        // body as text, and has a large icon.
        assertEquals(MyConstant.ANDROID_CHANNEL_ID, n.getChannelId());
        assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Fresh news", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getLargeIcon());

        // Tapping the notification opens the conversation screen, with the thread id in its data
        // URI.
        n.contentIntent.send();
        Intent opened = shadowOf(ctx()).getNextStartedActivity();
        assertEquals(ComposeSmsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(MyConstant.KEY_ACTION_COMPOSE_SMS_ACTIVITY, opened.getAction());
        assertEquals("" + thread, opened.getData().getSchemeSpecificPart());
    }
}
