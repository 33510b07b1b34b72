package com.lorroria.android.eb;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The app's start here: Robolectric is its host. Stores two numbers, launches MainActivity as
 * Android's launcher would and prints the rows the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        StandIns.install();
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.createBlacklistEntry("+15550100", "Alice");
        db.createBlacklistEntry("+15550199", "");
        db.close();

        // The launcher asks the package manager for the app's MAIN/LAUNCHER activity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        ListView list = main.findViewById(R.id.blacklistListView);
        for (int i = 0; i < list.getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("MainActivity row " + i + ": "
                    + ((TextView) row.findViewById(R.id.blacklistNumber)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.blacklistCallerName)).getText());
        }
        assertEquals(2, list.getCount());
    }
}
