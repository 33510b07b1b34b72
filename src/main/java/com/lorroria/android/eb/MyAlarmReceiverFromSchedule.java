/*
 * Handles the daily "from" alarm. It connects to the Play Billing client, and only if the query
 * returns at least one subscription purchase does it turn blacklisting on through BlacklistOn and
 * mark the from-trigger through ScheduleDays. Both steps depend on ScheduleDays.isDaysEnable
 * returning true. When no purchase is returned, it disables the whole schedule through
 * MyAlarm.setSPDisable, which cancels both alarms and the boot receiver.
 */
package com.lorroria.android.eb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class MyAlarmReceiverFromSchedule extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        final BillingClient billingClient = BillingClient.newBuilder(context)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

                    }
                }).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // 0 is the billing library's OK response. Any other setup result does nothing, so
                // the schedule stays armed and the next daily alarm tries again.
                if(responseCode == 0) {
                    // Any non-empty list of subscription purchases counts, whatever its SKU; an
                    // empty list is treated as not subscribed.
                    if(billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                            .getPurchasesList().size() > 0){
                        if(new ScheduleDays().isDaysEnable(context)) {
                            new BlacklistOn(context).execute(0);
                            new ScheduleDays().setFromTriggered(context);
                            Toast.makeText(context, "Trigger From", Toast.LENGTH_LONG).show();
                        }
                        else Toast.makeText(context, "Disable From", Toast.LENGTH_LONG).show();
                    }
                    else{
                        // No active subscription: turn the schedule off
                        new MyAlarm(context).setSPDisable();
                        Toast.makeText(context, "Disable Alarm", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }
}
