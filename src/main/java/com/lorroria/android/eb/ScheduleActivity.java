/*
 * Screen for a time-window schedule made of a master switch, seven weekday checkboxes and From/To
 * times, all persisted in the SP.SCHEDULE preferences file. Edits to the times or days go through
 * setScheduleAfter, which re-arms the MyAlarm schedule only while the stored on/off flag and the
 * switch are both on. The Play Billing subscription list is checked when the switch is turned on
 * and on each resume while the flag is set. A non-empty list enables the schedule and the day
 * boxes. An empty list disables them, and when the check came from the switch it also starts a
 * purchase flow, whose result is handled by the client's PurchasesUpdatedListener.
 */
package com.lorroria.android.eb;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ScheduleActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Master schedule toggle with this activity as its listener. The listener is detached around
     * programmatic setChecked(true) calls so that onCheckedChanged does not rerun the billing
     * check.
     */
    Switch scheduleSwitch;
    /**
     * Day checkboxes 1 to 7, matching Calendar.DAY_OF_WEEK values (1 is Sunday). Each box's state
     * is stored under KEY_SCHEDULE_DAYn.
     */
    CheckBox schedule_switch_day1, schedule_switch_day2,
            schedule_switch_day3, schedule_switch_day4,
            schedule_switch_day5, schedule_switch_day6,
            schedule_switch_day7;
    /**
     * Day-name labels for the checkboxes, plus the From and To time labels shown in "hh:mm a"
     * form.
     */
    TextView schedule_day1, schedule_day2,
            schedule_day3, schedule_day4,
            schedule_day5, schedule_day6,
            schedule_day7, schedule_from, schedule_to;

    /**
     * Supplies the saved From/To times, flips the stored on/off flag, and arms or cancels the
     * schedule alarms.
     */
    MyAlarm myAlarm;
    /**
     * The same preferences file that the other methods open by name; it is used here to read
     * KEY_SCHEDULE_ONOFF.
     */
    SharedPreferences spSchedule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        // Order matters: iniSwitchOfDays must find the checkboxes before checkedSwitchOfDays calls
        // setChecked on them, or those fields are still null.
        iniViewsOfDays();
        iniSwitchOfDays();
        checkedSwitchOfDays();

        scheduleSwitch = findViewById(R.id.schedule_switch_schedule);
        // Registering this activity routes switch changes to onCheckedChanged, where only this
        // switch's id is handled.
        scheduleSwitch.setOnCheckedChangeListener(this);

        // Mode 0 is MODE_PRIVATE, the same mode the other lookups of this file use, so all of them
        // get one shared preferences instance.
        spSchedule = this.getSharedPreferences("com.lorroria.android.eb.SP.SCHEDULE", 0);

        myAlarm = new MyAlarm(getApplicationContext());

        // set saved From time for schedule
        final Calendar myCalendarFrom = Calendar.getInstance();
        // Only the hour and minute of the stored time are shown. The "hh:mm a" pattern gives a
        // 12-hour clock with an AM/PM marker, so 21:05 shows as 09:05 PM in an English locale.
        myCalendarFrom.setTimeInMillis(myAlarm.getFromTime());
        final SimpleDateFormat sdfFrom = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        schedule_from = findViewById(R.id.schedule_from);
        schedule_from.setText(sdfFrom.format(myCalendarFrom.getTime()));
        schedule_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get From time saved for schedule
                Calendar myCalendar = Calendar.getInstance();
                // The picker is seeded from MyAlarm each time it opens, so it reflects the last
                // saved value rather than the label text. The false passed after hour and minute
                // opens it in 12-hour mode to match the label.
                myCalendar.setTimeInMillis(myAlarm.getFromTime());
                // HOUR_OF_DAY gives 0–23, the range TimePickerDialog expects for its initial hour.
                int hour = myCalendar.get(Calendar.HOUR_OF_DAY);
                int minute = myCalendar.get(Calendar.MINUTE);

                // show the time picker dialog
                new TimePickerDialog(ScheduleActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        // get the data from picker dialog
                        // save the time in hour and minute which was picked above
                        SharedPreferences sp = getSharedPreferences("com.lorroria.android.eb.SP.SCHEDULE", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // The picker reports the hour as 0–23. apply updates the in-memory
                        // preferences at once and writes to disk later, so any read of this file
                        // made right after, including the re-arming below, sees the new hour and
                        // minute.
                        editor.putInt("com.lorroria.android.eb.KEY_SCHEDULE_FROM_HOUR", hour);
                        editor.putInt("com.lorroria.android.eb.KEY_SCHEDULE_FROM_MINUTE", minute);
                        editor.apply();

                        // get the data from picker dialog
                        // set time in calendar which was picked above to set the text of the textView to show it
                        Calendar setCalendar = Calendar.getInstance();
                        // A fresh Calendar holds today's date, and only its hour and minute are
                        // replaced, which is all the label's pattern prints.
                        setCalendar.set(Calendar.HOUR_OF_DAY, hour);
                        setCalendar.set(Calendar.MINUTE, minute);
                        // update the previous From text
                        schedule_from.setText(sdfFrom.format(setCalendar.getTime()));

                        // set the schedule after changing the schedule from time
                        setScheduleAfter();
                    }
                }, hour, minute, false).show();
            }
        });

        // set saved To time for schedule
        final Calendar myCalendarTo = Calendar.getInstance();
        myCalendarTo.setTimeInMillis(myAlarm.getToTime());
        final SimpleDateFormat sdfTo = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        schedule_to = findViewById(R.id.schedule_to);
        schedule_to.setText(sdfTo.format(myCalendarTo.getTime()));
        schedule_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get To time saved for schedule
                Calendar myCalendar = Calendar.getInstance();
                // The To picker mirrors From: it is seeded from MyAlarm.getToTime and shown in
                // 12-hour mode.
                myCalendar.setTimeInMillis(myAlarm.getToTime());
                int hour = myCalendar.get(Calendar.HOUR_OF_DAY);
                int minute = myCalendar.get(Calendar.MINUTE);

                // show the time picker dialog
                new TimePickerDialog(ScheduleActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        // get the data from picker dialog
                        // save the time in hour and minute which was picked above
                        SharedPreferences sp = getSharedPreferences("com.lorroria.android.eb.SP.SCHEDULE", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // Stored under the TO keys. Saving, the label update and re-arming then
                        // follow the same order as for From.
                        editor.putInt("com.lorroria.android.eb.KEY_SCHEDULE_TO_HOUR", hour);
                        editor.putInt("com.lorroria.android.eb.KEY_SCHEDULE_TO_MINUTE", minute);
                        editor.apply();

                        // get the data from picker dialog
                        // set time in calendar which was picked above to set the text of the textView to show it
                        Calendar setCalendar = Calendar.getInstance();
                        setCalendar.set(Calendar.HOUR_OF_DAY, hour);
                        setCalendar.set(Calendar.MINUTE, minute);
                        // update the previous To text
                        schedule_to.setText(sdfTo.format(setCalendar.getTime()));

                        // set the schedule after changing the schedule to time
                        setScheduleAfter();
                    }
                }, hour, minute, false).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // check if the purchase/trial is end, stop schedule if the trial is over
        if (spSchedule.getBoolean("com.lorroria.android.eb.KEY_SCHEDULE_ONOFF", false)) {
            // The entitlement check runs only when the stored flag says the schedule is on; with
            // the flag off nothing here touches the UI. A new BillingClient is built on each
            // resume. Its purchase listener is empty because no purchase flow is started from
            // here.
            BillingClient billingClient = BillingClient.newBuilder(getApplicationContext())
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                        }
                    })
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int responseCode) {
                    // Non-OK setup results and disconnects leave the screen and the stored flag
                    // untouched.
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        // check purchase or trial
                        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        // Any subscription in the returned list counts as entitlement; the list's
                        // contents are not inspected further.
                        if (purchasesResult.getPurchasesList().size() > 0) {
                            // has purchase or trial, enable switch
                            // turn the schedule switch on without listener
                            scheduleSwitch.setOnCheckedChangeListener(null);
                            // With the listener detached, this call does not start a second
                            // billing client or re-arm the schedule through onCheckedChanged.
                            scheduleSwitch.setChecked(true);
                            // restore the listener
                            scheduleSwitch.setOnCheckedChangeListener(ScheduleActivity.this);
                            // enable other switch
                            enableSwitchOfDays();
                        } else {
                            // has no trial and purchase, disable schedule mode switch
                            // and make schedule sp as disabled
                            myAlarm.setSPDisable();
                            disableSwitchOfDays();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }

    }

    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, boolean b) {
        // on checked changed event
        switch (compoundButton.getId()) {
            // Only the master switch's id is handled; any other button using this listener is
            // ignored.
            case R.id.schedule_switch_schedule: {
                // Turning the switch on enables nothing until billing answers. With an existing
                // subscription, the schedule is enabled in onBillingSetupFinished. Otherwise the
                // switch is turned back off and a purchase flow is offered, whose outcome arrives
                // in onPurchasesUpdated.
                if (b) {
                    // check if the app is sponsored, ask to sponsor otherwise
                    BillingClient billingClient_7 = BillingClient.newBuilder(getApplicationContext())
                            .setListener(new PurchasesUpdatedListener() {
                                @Override
                                public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                                    // Receives the result of the flow launched below. An OK code
                                    // with a purchase list re-checks the switch without
                                    // re-entering this method, since it was unchecked while the
                                    // offer was shown. It then runs the same enable steps as the
                                    // subscribed path.
                                    if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                                        // set it as checked
                                        scheduleSwitch.setOnCheckedChangeListener(null);
                                        scheduleSwitch.setChecked(true);
                                        scheduleSwitch.setOnCheckedChangeListener(ScheduleActivity.this);
                                        myAlarm.setSPEnable();
                                        enableSwitchOfDays();

                                        // start turning off the calls and sms automatically
                                        // blacklist off
                                        BlacklistOff blacklistOff = new BlacklistOff(getApplicationContext());
                                        // Executed with 0 right after enabling. The same
                                        // BlacklistOff-then-unsetFromTriggered pair follows every
                                        // enable in this class.
                                        blacklistOff.execute(0);

                                        // set schedule from triggered to false
                                        ScheduleDays scheduleDays = new ScheduleDays();
                                        scheduleDays.unsetFromTriggered(getApplicationContext());
                                        // end turning off the calls and sms automatically

                                    }
                                }
                            })
                            .build();
                    billingClient_7.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(int responseCode) {
                            // If setup fails, the switch stays checked but nothing is enabled or
                            // stored.
                            if (responseCode == BillingClient.BillingResponse.OK) {
                                // check purchase or is trial on
                                Purchase.PurchasesResult purchasesResult = billingClient_7.queryPurchases(BillingClient.SkuType.SUBS);
                                // A non-empty SUBS list means a purchase or trial is present, so
                                // the schedule is enabled without any purchase prompt. In the else
                                // branch the switch is unchecked while its listener is still
                                // attached. That change re-enters onCheckedChanged with b false
                                // and runs setSPDisable and disableSwitchOfDays before the
                                // explicit calls repeat them.
                                if (purchasesResult.getPurchasesList().size() > 0) {
                                    // purchased or trial is going on, enable schedule mode, dont ask to sponsor
                                    myAlarm.setSPEnable();
                                    enableSwitchOfDays();

                                    // start turning off the calls and sms automatically
                                    // blacklist off
                                    BlacklistOff blacklistOff = new BlacklistOff(getApplicationContext());
                                    blacklistOff.execute(0);

                                    // set schedule from triggered to false
                                    ScheduleDays scheduleDays = new ScheduleDays();
                                    scheduleDays.unsetFromTriggered(getApplicationContext());
                                    // end turning off the calls and sms automatically

                                } else {
                                    // trial or purchase expired, ask to purchase to enable schedule mode
                                    scheduleSwitch.setChecked(false);
                                    // disable schedule sp
                                    myAlarm.setSPDisable();
                                    // disable all other switch
                                    disableSwitchOfDays();

                                    // ask for purchase
                                    List<String> skuList = new ArrayList<>();
                                    // A single subscription SKU is requested. The first returned
                                    // detail launches the flow, and an empty or failed query shows
                                    // nothing.
                                    skuList.add("easy_blocker_monthly_0_99");
                                    SkuDetailsParams params = SkuDetailsParams.newBuilder()
                                            .setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
                                            .build();
                                    billingClient_7.querySkuDetailsAsync(params,
                                            new SkuDetailsResponseListener() {
                                                @Override
                                                public void onSkuDetailsResponse(int responseCode,
                                                                                 List<SkuDetails> skuDetailsList) {
                                                    // launch the purchase flow for the subscription
                                                    if (responseCode == BillingClient.BillingResponse.OK &&
                                                            skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                                .setSkuDetails(skuDetailsList.get(0))
                                                                .build();
                                                        // The flow needs this activity to host the purchase
                                                        // UI, and its outcome goes to the
                                                        // PurchasesUpdatedListener set on billingClient_7.
                                                        billingClient_7.launchBillingFlow(ScheduleActivity.this, flowParams);
                                                    }
                                                }
                                            });
                                }
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                        }
                    });
                } else {
                    // disable schedule mode sp
                    myAlarm.setSPDisable();
                    // disable all other switch
                    disableSwitchOfDays();
                }
                break;
            }
        }
    }

    private void iniViewsOfDays() {
        schedule_day1 = findViewById(R.id.schedule_day1);
        schedule_day2 = findViewById(R.id.schedule_day2);
        schedule_day3 = findViewById(R.id.schedule_day3);
        schedule_day4 = findViewById(R.id.schedule_day4);
        schedule_day5 = findViewById(R.id.schedule_day5);
        schedule_day6 = findViewById(R.id.schedule_day6);
        schedule_day7 = findViewById(R.id.schedule_day7);

        // Labels are filled with getDayOfWeek(1..7), so day1 reads as Sunday's name and day7 as
        // Saturday's, in the device language.
        schedule_day1.setText(getDayOfWeek(1));
        schedule_day2.setText(getDayOfWeek(2));
        schedule_day3.setText(getDayOfWeek(3));
        schedule_day4.setText(getDayOfWeek(4));
        schedule_day5.setText(getDayOfWeek(5));
        schedule_day6.setText(getDayOfWeek(6));
        schedule_day7.setText(getDayOfWeek(7));
    }

    private String getDayOfWeek(int dayNumber) {
        SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE", Locale.getDefault());
        Calendar myCalender = Calendar.getInstance();
        // Setting DAY_OF_WEEK moves the current date within its week, where 1 is Calendar.SUNDAY
        // and 7 is Calendar.SATURDAY. The "EEEE" pattern prints the full localized day name.
        myCalender.set(Calendar.DAY_OF_WEEK, dayNumber);
        return sdfDay.format(myCalender.getTime());
    }

    private void iniSwitchOfDays() {
        schedule_switch_day1 = findViewById(R.id.schedule_switch_day1);
        schedule_switch_day2 = findViewById(R.id.schedule_switch_day2);
        schedule_switch_day3 = findViewById(R.id.schedule_switch_day3);
        schedule_switch_day4 = findViewById(R.id.schedule_switch_day4);
        schedule_switch_day5 = findViewById(R.id.schedule_switch_day5);
        schedule_switch_day6 = findViewById(R.id.schedule_switch_day6);
        schedule_switch_day7 = findViewById(R.id.schedule_switch_day7);
    }

    private void enableSwitchOfDays() {
        // Only enables the boxes; their checked state and stored values are not changed.
        schedule_switch_day1.setEnabled(true);
        schedule_switch_day2.setEnabled(true);
        schedule_switch_day3.setEnabled(true);
        schedule_switch_day4.setEnabled(true);
        schedule_switch_day5.setEnabled(true);
        schedule_switch_day6.setEnabled(true);
        schedule_switch_day7.setEnabled(true);
    }

    private void disableSwitchOfDays() {
        // Disabled boxes keep their checked state and stored KEY_SCHEDULE_DAYn values, so enabling
        // them again shows the earlier selection.
        schedule_switch_day1.setEnabled(false);
        schedule_switch_day2.setEnabled(false);
        schedule_switch_day3.setEnabled(false);
        schedule_switch_day4.setEnabled(false);
        schedule_switch_day5.setEnabled(false);
        schedule_switch_day6.setEnabled(false);
        schedule_switch_day7.setEnabled(false);
    }

    private void setCheckedValue(String scheduleDay) {
        SharedPreferences sp = getSharedPreferences("com.lorroria.android.eb.SP.SCHEDULE", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Writes true under the given day key, which onCheckboxClicked passes as one of
        // KEY_SCHEDULE_DAY1..7.
        editor.putBoolean(scheduleDay, true);
        editor.apply();
    }

    private void setUncheckedValue(String scheduleDay) {
        SharedPreferences sp = getSharedPreferences("com.lorroria.android.eb.SP.SCHEDULE", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stores an explicit false. Removing the key instead would read back as checked, since
        // checkedSwitchOfDays defaults to true.
        editor.putBoolean(scheduleDay, false);
        editor.apply();
    }

    public void onCheckboxClicked(View view) {
        // The view is cast to CheckBox, so this handler only fits the day checkboxes. The state
        // read here is the one after the click.
        boolean checked = ((CheckBox) view).isChecked();

        // Each case stores the new state under its day key and then re-arms the schedule. An id
        // not listed here does nothing.
        switch (view.getId()) {
            case R.id.schedule_switch_day1:
                if (checked) {
                    setCheckedValue("com.lorroria.android.eb.KEY_SCHEDULE_DAY1");
                } else {
                    setUncheckedValue("com.lorroria.android.eb.KEY_SCHEDULE_DAY1");
                }
                setScheduleAfter();
                break;
            case R.id.schedule_switch_day2:
                if (checked) {
                    setCheckedValue("com.lorroria.android.eb.KEY_SCHEDULE_DAY2");
                } else {
                    setUncheckedValue("com.lorroria.android.eb.KEY_SCHEDULE_DAY2");
                }
                setScheduleAfter();
                break;
            case R.id.schedule_switch_day3:
                if (checked) {
                    setCheckedValue("com.lorroria.android.eb.KEY_SCHEDULE_DAY3");
                } else {
                    setUncheckedValue("com.lorroria.android.eb.KEY_SCHEDULE_DAY3");
                }
                setScheduleAfter();
                break;
            case R.id.schedule_switch_day4:
                if (checked) {
                    setCheckedValue("com.lorroria.android.eb.KEY_SCHEDULE_DAY4");
                } else {
                    setUncheckedValue("com.lorroria.android.eb.KEY_SCHEDULE_DAY4");
                }
                setScheduleAfter();
                break;
            case R.id.schedule_switch_day5:
                if (checked) {
                    setCheckedValue("com.lorroria.android.eb.KEY_SCHEDULE_DAY5");
                } else {
                    setUncheckedValue("com.lorroria.android.eb.KEY_SCHEDULE_DAY5");
                }
                setScheduleAfter();
                break;
            case R.id.schedule_switch_day6:
                if (checked) {
                    setCheckedValue("com.lorroria.android.eb.KEY_SCHEDULE_DAY6");
                } else {
                    setUncheckedValue("com.lorroria.android.eb.KEY_SCHEDULE_DAY6");
                }
                setScheduleAfter();
                break;
            case R.id.schedule_switch_day7:
                if (checked) {
                    setCheckedValue("com.lorroria.android.eb.KEY_SCHEDULE_DAY7");
                } else {
                    setUncheckedValue("com.lorroria.android.eb.KEY_SCHEDULE_DAY7");
                }
                setScheduleAfter();
                break;
        }
    }

    // check the day switches that are saved as enabled
    private void checkedSwitchOfDays() {
        SharedPreferences sp = getSharedPreferences("com.lorroria.android.eb.SP.SCHEDULE", MODE_PRIVATE);
        // Missing keys default to true, so on first launch all seven days show as checked. A
        // stored false only leaves the box in its layout state, because this method never calls
        // setChecked(false).
        if (sp.getBoolean("com.lorroria.android.eb.KEY_SCHEDULE_DAY1", true)) {
            schedule_switch_day1.setChecked(true);
        }
        if (sp.getBoolean("com.lorroria.android.eb.KEY_SCHEDULE_DAY2", true)) {
            schedule_switch_day2.setChecked(true);
        }
        if (sp.getBoolean("com.lorroria.android.eb.KEY_SCHEDULE_DAY3", true)) {
            schedule_switch_day3.setChecked(true);
        }
        if (sp.getBoolean("com.lorroria.android.eb.KEY_SCHEDULE_DAY4", true)) {
            schedule_switch_day4.setChecked(true);
        }
        if (sp.getBoolean("com.lorroria.android.eb.KEY_SCHEDULE_DAY5", true)) {
            schedule_switch_day5.setChecked(true);
        }
        if (sp.getBoolean("com.lorroria.android.eb.KEY_SCHEDULE_DAY6", true)) {
            schedule_switch_day6.setChecked(true);
        }
        if (sp.getBoolean("com.lorroria.android.eb.KEY_SCHEDULE_DAY7", true)) {
            schedule_switch_day7.setChecked(true);
        }
    }

    private void setScheduleAfter() {
        // Both the stored flag and the switch must be on. With either one off, edits are only
        // saved and no alarm is touched.
        if (spSchedule.getBoolean("com.lorroria.android.eb.KEY_SCHEDULE_ONOFF", false) && scheduleSwitch.isChecked()) {
            // delete the current schedule alarms
            myAlarm.stopFromSchedule();
            myAlarm.stopToSchedule();
            // set the schedule alarms again
            myAlarm.startFromSchedule();
            myAlarm.startToSchedule();

            // start turning off the calls and sms automatically
            // blacklist off
            BlacklistOff blacklistOff = new BlacklistOff(getApplicationContext());
            // As after enabling in onCheckedChanged, BlacklistOff runs with 0, and the
            // From-triggered marker is cleared once the alarms are re-armed.
            blacklistOff.execute(0);

            // set schedule from triggered to false
            ScheduleDays scheduleDays = new ScheduleDays();
            scheduleDays.unsetFromTriggered(getApplicationContext());
            // end turning off the calls and sms automatically
        }
    }
}
