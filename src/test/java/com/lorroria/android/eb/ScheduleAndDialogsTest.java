/*
 * Robolectric tests that drive the schedule screen, the daily pair of schedule alarms and their
 * receivers, and the feedback, rating and do-not-disturb screens. Each test checks results through
 * shadowed system services: stored schedule preferences, the alarms currently armed, the boot
 * receiver's component state, toasts and started intents. A step that writes the schedule file,
 * such as a day click, a picked time, arming or disarming, is checked by reading that file back
 * rather than through the screen. Broadcast tests idle the main looper after sending, because
 * receivers run there and nothing they do is visible until it drains. The "en-rUS" qualifier fixes
 * the day names, 12-hour time text and toast strings that the assertions compare.
 */
package com.lorroria.android.eb;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.BlockedNumberContract;
import android.telecom.TelecomManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The schedule screen, its alarms and receivers, the feedback, rate and do-not-disturb screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class ScheduleAndDialogsTest {

    /**
     * Robolectric gives each test a fresh application, so preferences, alarms and component states
     * start empty in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * This is the preference file the schedule screen and MyAlarm write to, so reading it right
     * after a click shows whether the click was persisted.
     */
    private SharedPreferences schedule() {
        return app.getSharedPreferences(MyConstant.SP_Schedule, Context.MODE_PRIVATE);
    }

    /**
     * These are the alarms the shadow alarm manager holds now. A cancelled alarm drops out of the
     * list, so an empty list means nothing is armed.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Reads DEFAULT until code sets the boot receiver's state. That lets the tests tell a receiver
     * that was never touched from one that was explicitly enabled or disabled.
     */
    private int bootReceiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, MyBootReceiver.class));
    }

    @Test
    public void scheduleScreenShowsDaysAndTimesAndSavesDayClicksAndPickedTime() {
        StandIns.install();
        // Saves a from-time of 21:05 and turns day 3 off before the screen loads, so the screen
        // must show these saved values. The to-time is left unset, so the screen shows its default
        // of 16:15.
        schedule().edit().putInt(MyConstant.KEY_SCHEDULE_FROM_HOUR, 21).putInt(MyConstant.KEY_SCHEDULE_FROM_MINUTE, 5)
                .putBoolean(MyConstant.KEY_SCHEDULE_DAY3, false).commit();
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();

        // Day 1 is Sunday, as in Calendar.DAY_OF_WEEK. Array index i maps to the view ids ending
        // in i+1.
        String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        for (int i = 0; i < 7; i++) {
            assertEquals(days[i], activity.<TextView>findViewById(dayId("schedule_day", i + 1)).getText().toString());
            // Only day 3 (index 2) was saved as false, so every other switch shows checked, which
            // proves unset days default to on.
            assertEquals(i != 2, activity.<CheckBox>findViewById(dayId("schedule_switch_day", i + 1)).isChecked());
        }
        // 21:05 shows in 12-hour form with a zero-padded hour, and the unset to-time shows its
        // 16:15 default.
        assertEquals("09:05 PM", activity.schedule_from.getText().toString());
        assertEquals("04:15 PM", activity.schedule_to.getText().toString());

        // Each click toggles the switch and saves it at once: day 2 goes from its default on to
        // false, and day 3 goes from false to true. Each getBoolean default is the opposite of the
        // expected value, so a key that was not written fails the assert.
        activity.schedule_switch_day2.performClick();
        activity.schedule_switch_day3.performClick();
        assertFalse(schedule().getBoolean(MyConstant.KEY_SCHEDULE_DAY2, true));
        assertTrue(schedule().getBoolean(MyConstant.KEY_SCHEDULE_DAY3, false));

        // Clicking the to-time opens a time picker. Setting 22:40 and pressing OK must save both
        // the hour and the minute and refresh the label.
        activity.schedule_to.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(22, 40);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals(22, schedule().getInt(MyConstant.KEY_SCHEDULE_TO_HOUR, -1));
        assertEquals(40, schedule().getInt(MyConstant.KEY_SCHEDULE_TO_MINUTE, -1));
        assertEquals("10:40 PM", activity.schedule_to.getText().toString());
    }

    /**
     * Looks up a generated view id by its name; for example, "schedule_switch_day" with 3 gives
     * the id of schedule_switch_day3. getIdentifier returns 0 for an unknown name, so findViewById
     * returns null and the test fails.
     */
    private static int dayId(String prefix, int day) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(prefix + day, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void scheduleSwitchUnpaidTurnsBackOffAndResumeDisablesSchedule() {
        StandIns.install();
        // Arms the schedule first. The asserts below show that opening the screen in this setup
        // turns it back off, removes the alarms and disables the day switches.
        new MyAlarm(app).setSPEnable();
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        assertFalse(schedule().getBoolean(MyConstant.KEY_Schedule_ONOFF, true));
        assertTrue(alarms().isEmpty());
        assertFalse(activity.schedule_switch_day1.isEnabled());

        // A tap on the master switch in this setup leaves it unchecked, keeps the stored flag
        // false, keeps the day switches disabled and arms nothing.
        activity.scheduleSwitch.performClick();
        assertFalse(activity.scheduleSwitch.isChecked());
        assertFalse(schedule().getBoolean(MyConstant.KEY_Schedule_ONOFF, true));
        assertFalse(activity.schedule_switch_day7.isEnabled());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void myAlarmArmsDailyFromAndToAlarmsAndBootReceiverThenCancelsThem() throws Exception {
        StandIns.install();
        // Before any enable or disable call, the boot receiver is in its manifest default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, bootReceiverState());
        MyAlarm myAlarm = new MyAlarm(app);
        // Enabling stores the on flag, enables the boot receiver and arms exactly two alarms that
        // repeat every day.
        myAlarm.setSPEnable();
        assertTrue(schedule().getBoolean(MyConstant.KEY_Schedule_ONOFF, false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms();
        assertEquals(2, armed.size());
        // Each alarm is matched to its receiver through the class of its saved intent. The
        // from-receiver's alarm must fire at getFromTime() and the other alarm at getToTime(),
        // with one second of slack for the time that passes between arming and recomputing.
        for (ShadowAlarmManager.ScheduledAlarm alarm : armed) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            String receiver = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            assertEquals(receiver.equals(MyAlarmReceiverFromSchedule.class.getName())
                    ? myAlarm.getFromTime() : myAlarm.getToTime(), alarm.getTriggerAtMs(), 1000);
        }
        assertEquals("Set To", ShadowToast.getTextOfLatestToast());
        // A delivery leaves the PendingIntents alive, so the alarms fire again the next day.
        for (ShadowAlarmManager.ScheduledAlarm alarm : armed) {
            // Fires only the to-alarm, then checks that its PendingIntent is not cancelled by the
            // delivery.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(MyAlarmReceiverToSchedule.class.getName())) {
                alarm.operation.send();
                assertFalse(shadowOf(alarm.operation).isCanceled());
            }
        }
        // Two alarms are still listed after the delivery, so a fired repeating alarm stays
        // scheduled.
        assertEquals(2, alarms().size());

        // Disabling clears the flag and cancels both alarms. It also sets the boot receiver to
        // DISABLED explicitly rather than back to DEFAULT.
        new MyAlarm(app).setSPDisable();
        assertFalse(schedule().getBoolean(MyConstant.KEY_Schedule_ONOFF, true));
        assertTrue(alarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
    }

    @Test
    public void fromAlarmWithoutPurchaseDisablesSchedule() {
        StandIns.install();
        new MyAlarm(app).setSPEnable();
        // Sends the from-alarm broadcast straight to its receiver through an explicit intent. The
        // looper idle below runs the receiver.
        app.sendBroadcast(new Intent(app, MyAlarmReceiverFromSchedule.class));
        shadowOf(Looper.getMainLooper()).idle();
        // In this setup the from-receiver disables the whole schedule, with the same results as
        // setSPDisable. It does not set the from-triggered mark, and it shows the "Disable Alarm"
        // toast.
        assertFalse(schedule().getBoolean(MyConstant.KEY_Schedule_ONOFF, true));
        assertTrue(alarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
        assertFalse(new ScheduleDays().isFromTriggered(app));
        assertEquals("Disable Alarm", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toAlarmTurnsBlockingOffAndClearsMarkAfterDelay() throws Exception {
        StandIns.install();
        // Only the default dialer or SMS app may write to the system blocked-number provider, so
        // this app is made the default dialer before anything is blocked.
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
        DBAdapter db = new DBAdapter(app).open();
        // Two blacklist entries are added, one with an empty name, so both named and unnamed
        // entries are checked to go through blocking and unblocking.
        db.createBlacklistEntry("+15550100", "Alice");
        db.createBlacklistEntry("+15550199", "");
        db.close();
        // Runs the blocking task and waits for its result, so the provider holds both numbers
        // before the to-alarm arrives.
        new BlacklistOn(app).execute(0).get();
        assertEquals(2, blockedCount());
        // Sets the from-triggered mark, which the to-receiver is expected to clear once it
        // unblocks.
        new ScheduleDays().setFromTriggered(app);

        app.sendBroadcast(new Intent(app, MyAlarmReceiverToSchedule.class));
        // After 7000 ms of looper time the numbers are still blocked and the mark is still set, so
        // the to-receiver delays its work past this point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals(2, blockedCount());
        assertTrue(new ScheduleDays().isFromTriggered(app));

        // Another 600 ms passes the delay. The unblocking may then finish on another thread, so
        // the loop idles and sleeps 20 ms up to 100 times, about two seconds, until the provider
        // is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        for (int i = 0; i < 100 && blockedCount() > 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, blockedCount());
        assertFalse(new ScheduleDays().isFromTriggered(app));
    }

    private int blockedCount() {
        // Counts every row in the system blocked-number provider. The cursor is closed before
        // returning, so the polling loop that calls this repeatedly does not leave cursors open.
        Cursor cursor = app.getContentResolver().query(BlockedNumberContract.BlockedNumbers.CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void bootWithScheduleOnArmsBothAlarmsAgain() {
        StandIns.install();
        // The schedule was never enabled, so a boot broadcast must arm nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().isEmpty());

        MyAlarm myAlarm = new MyAlarm(app);
        // Enables the schedule, then cancels both alarms while the stored flag stays on. This
        // recreates the state after a reboot, when alarms are gone but the setting remains.
        myAlarm.setSPEnable();
        myAlarm.stopFromSchedule();
        myAlarm.stopToSchedule();
        assertTrue(alarms().isEmpty());
        // Because the stored flag is on, the boot broadcast re-arms both alarms.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarms().size());
    }

    @Test
    public void feedbackSendsMailToSupportAndShakesEmptyField() {
        FeedbackDialog activity = Robolectric.buildActivity(FeedbackDialog.class).setup().get();
        EditText input = activity.findViewById(R.id.editTextFeedback);
        // Submitting an empty field starts an animation on the input and starts no activity.
        activity.findViewById(R.id.btnFeedbackSubmit).performClick();
        assertNotNull(input.getAnimation());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registers a mail activity for ACTION_SENDTO with a mailto scheme, so the feedback intent
        // has a handler to resolve to.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mail);
        // The text has a line break, to check that multi-line feedback reaches EXTRA_TEXT
        // unchanged.
        input.setText("Works well.\nThanks");
        activity.findViewById(R.id.btnFeedbackSubmit).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The data is a bare "mailto:"; the recipient is carried only in EXTRA_EMAIL.
        assertEquals("mailto:", sent.getDataString());
        assertArrayEquals(new String[]{"support@example.com"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Suggestion", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Works well.\nThanks", sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertTrue(activity.isFinishing());
    }

    /** An app that shows market: store pages. */
    static void installStoreApp() {
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName storeApp = new ComponentName("org.example.store", "org.example.store.Details");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(storeApp);
        // Adds the store activity to the package manager on each call. A test must call this
        // before a rating of four or more if it expects the store page to open.
        shadowOf(pm).addIntentFilterForActivity(storeApp, market);
    }

    @Test
    public void rateBelowFourOpensFeedbackFourOrMoreOpensStoreLaterCloses() {
        RateDialog low = Robolectric.buildActivity(RateDialog.class).setup().get();
        // setRating fires the rating listener directly. A rating below four opens the feedback
        // screen and finishes the rating screen.
        low.<RatingBar>findViewById(R.id.ratingBar).setRating(3);
        assertEquals(FeedbackDialog.class.getName(), shadowOf(low).getNextStartedActivity().getComponent().getClassName());
        assertTrue(low.isFinishing());

        RateDialog noStore = Robolectric.buildActivity(RateDialog.class).setup().get();
        // A high rating with no market handler installed starts nothing, but the screen still
        // finishes.
        noStore.<RatingBar>findViewById(R.id.ratingBar).setRating(5);
        assertNull(shadowOf(noStore).getNextStartedActivity());
        assertTrue(noStore.isFinishing());

        installStoreApp();
        RateDialog high = Robolectric.buildActivity(RateDialog.class).setup().get();
        // Four already counts as high once a store app exists. The rating opens the market details
        // page for this package.
        high.<RatingBar>findViewById(R.id.ratingBar).setRating(4);
        Intent store = shadowOf(high).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lorroria.android.eb", store.getDataString());

        RateDialog later = Robolectric.buildActivity(RateDialog.class).setup().get();
        // "Later" closes the screen without starting anything.
        later.findViewById(R.id.btnRateLater).performClick();
        assertTrue(later.isFinishing());
        assertNull(shadowOf(later).getNextStartedActivity());
    }

    @Test
    public void doNotDisturbShowsItsLayout() {
        DoNotDisturbActivity activity = Robolectric.buildActivity(DoNotDisturbActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of android.R.id.content is the inflated layout's root, and that root's
        // first child is expected to be the text view holding the layout's string.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(R.string.layout_do_not_disturb), text.getText().toString());
    }
}
