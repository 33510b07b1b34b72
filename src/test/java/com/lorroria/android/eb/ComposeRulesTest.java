/*
 * Checks the rules under the SMS module with helpers imported from SmsModuleTest: opening
 * ComposeSmsActivity, seeding and reading messages, delivering incoming texts and reading the
 * blocked SMS log. Each test starts with StandIns.install() in setUp and ends with closeAll() in
 * tearDown. One test checks when the compose screen lets the user call and reply, one checks how
 * SmsSentReceiver turns a sent-report result code into a failed message and a toast, and three
 * check how an incoming sender is matched against the blacklist, removed from the inbox and
 * logged.
 */
package com.lorroria.android.eb;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;

import com.lorroria.android.eb.helpers.DBAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.lorroria.android.eb.SmsModuleTest.blockedSms;
import static com.lorroria.android.eb.SmsModuleTest.closeAll;
import static com.lorroria.android.eb.SmsModuleTest.ctx;
import static com.lorroria.android.eb.SmsModuleTest.deliver;
import static com.lorroria.android.eb.SmsModuleTest.idle;
import static com.lorroria.android.eb.SmsModuleTest.open;
import static com.lorroria.android.eb.SmsModuleTest.sms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules under the SMS module: dialable senders, sent-report codes, SmsReceiver's sender matching. */
@RunWith(RobolectricTestRunner.class)
public class ComposeRulesTest {

    @Before
    public void setUp() {
        StandIns.install();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    /** Call button alpha / clickable, reply bar visibility. */
    private static String callAndReply(Intent intent) throws InterruptedException {
        // open() builds the activity for the intent, and get() hands back the instance whose views
        // are read.
        ComposeSmsActivity a = open(intent).get();
        View call = a.findViewById(R.id.composeBtnCall);
        // The result reads "alpha/clickable/replyBarShown", for example "0.5/false/false" for a
        // sender that can't be dialled.
        return call.getAlpha() + "/" + call.isClickable() + "/"
                + (a.findViewById(R.id.bottom_footer_compose_activity).getVisibility() == View.VISIBLE);
    }

    @Test
    public void nonDialableSenderDimsCallAndHidesReplyBarDialableNumberDoesNot() throws Exception {
        // The four-argument sms() stores a message as address, body, type and date; type 1 is the
        // standard inbox type.
        sms("BANKINFO", "Code 1234", 1, 1000);
        sms("+15550100", "Hi", 1, 2000);
        // Letters in the sender make it non-dialable: the call button is half-faded and can't be
        // clicked, and the reply bar is hidden.
        assertEquals("0.5/false/false", callAndReply(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:BANKINFO"))));
        // Only BANKINFO's one message is loaded for the thread.
        assertEquals(1, ComposeSmsActivity.listSms.getCount());
        // An address with no stored messages is judged the same way.
        assertEquals("0.5/false/false", callAndReply(new Intent(Intent.ACTION_SEND, Uri.parse("sms:Alerts")))); // no messages
        // "555 0100" is resolved to the stored address "+15550100", which becomes the screen's
        // address.
        assertEquals("1.0/true/true", callAndReply(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:555 0100"))));
        assertEquals("+15550100", ComposeSmsActivity.address);
        // Spaces, brackets and dashes still leave the number dialable.
        assertEquals("1.0/true/true", callAndReply(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+1 (555) 010-0199"))));
        assertEquals("1.0/true/true", callAndReply(new Intent(Intent.ACTION_SEND))); // no data: no address yet
    }

    private static void sentReport(long timeStamp, int code) {
        // The report code arrives as the ordered broadcast's initial result code, and the
        // timeStamp extra picks the message by its date.
        ctx().sendOrderedBroadcast(new Intent(ctx(), SmsSentReceiver.class).putExtra("timeStamp", timeStamp),
                null, null, null, code, null, null);
        idle();
    }

    @Test
    public void sentReportMarksOnlyThatMessageFailedAndToastsPerErrorCode() {
        sms("+15550100", "a", 2, 1000);
        sms("+15550100", "b", 2, 2000);
        sms("+15550100", "c", 2, 3000);
        // Only the message dated 2000 changes from sent (2) to failed (5); its neighbours stay at
        // 2.
        sentReport(2000, SmsManager.RESULT_ERROR_RADIO_OFF);
        // The two-argument sms() reads one column of the row matching the where clause, or null
        // when there is no such row.
        assertEquals("5", sms("type", "body='b'"));
        assertEquals("2", sms("type", "body='a'"));
        assertEquals(ctx().getString(R.string.radio_off), ShadowToast.getTextOfLatestToast());
        sentReport(1000, SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals("5", sms("type", "body='a'"));
        assertEquals(ctx().getString(R.string.no_service), ShadowToast.getTextOfLatestToast());
        // A code without its own message gets the generic_failure toast.
        sentReport(3000, SmsManager.RESULT_ERROR_NULL_PDU);
        assertEquals("5", sms("type", "body='c'"));
        assertEquals(ctx().getString(R.string.generic_failure), ShadowToast.getTextOfLatestToast());
    }

    /** Turns SMS blocking on and lists number with name. */
    private static void blockSmsOf(String number, String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        ctx().getSharedPreferences("onoff", 0).edit().putBoolean("sms", true).commit();
        DBAdapter db = new DBAdapter(ctx());
        db.open().createBlacklistEntry(number, name);
        db.close();
    }

    /** Row count, then the newest row's number, name and body. */
    private static String blockedLog() {
        DBAdapter db = new DBAdapter(ctx());
        Cursor log = blockedSms(db);
        // getString() is called without a move first, so blockedSms() must return the cursor
        // already on its newest row; columns 1, 2 and 5 give, for example,
        // "1:555-0100|Ann|caught".
        String rows = log.getCount() + (log.getCount() > 0 ? ":" + log.getString(1) + "|" + log.getString(2) + "|" + log.getString(5) : "");
        db.close();
        return rows;
    }

    @Test
    public void numericSendersMatchListedNumbersWhateverTheirFormat() {
        blockSmsOf("555-0100", "Ann");
        // "+15550199" differs from the listed number, so it stays in the inbox with its body.
        deliver("+15550199", "near miss", 1000, true);
        assertEquals("near miss", sms("body", "address='+15550199'"));
        deliver("+15550100", "caught", 1000, true);
        // The caught message is removed, so no row with that address is left.
        assertNull(sms("_id", "address='+15550100'"));
        // The log keeps the listed spelling "555-0100", not the sender's "+15550100".
        assertEquals("1:555-0100|Ann|caught", blockedLog());
    }

    @Test
    public void textSendersMatchListedNamesExactlyIgnoringCase() {
        blockSmsOf("BankInfo", "");
        deliver("BankInfo2", "other sender", 1000, true);
        assertEquals("other sender", sms("body", "address='BankInfo2'"));
        // "BANKINFO" matches "BankInfo" without regard to case, while "BankInfo2" above did not
        // match.
        deliver("BANKINFO", "caught", 1000, true);
        assertNull(sms("_id", "address='BANKINFO'"));
        assertEquals("1:BankInfo||caught", blockedLog());
    }

    @Test
    public void withheldSenderIsLoggedAsPrivateUnlessPrivateBlockingIsOff() {
        blockSmsOf("+15550100", "");
        // With private blocking off, a withheld sender's message stays in the inbox.
        ctx().getSharedPreferences("onoff", 0).edit().putBoolean("block_private_calls", false).commit();
        deliver("Private", "let through", 1000, true);
        assertEquals("let through", sms("body", "address='Private'"));
        ctx().getSharedPreferences("onoff", 0).edit().putBoolean("block_private_calls", true).commit();
        // An empty sender counts as withheld once private blocking is back on.
        deliver("", "caught", 1000, true);
        assertNull(sms("_id", "body='caught'"));
        assertEquals("1:" + ctx().getString(R.string.private_number) + "||caught", blockedLog());
    }
}
