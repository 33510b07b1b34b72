/*
 * Lets the user type a phone number and an optional name and store them as a blacklist entry in
 * the app database, shown as a titleless dialog-style screen. The insert button checks that the
 * number is non-empty, calls DBAdapter.createBlacklistEntry and reports the outcome with a toast
 * before closing. The database helper is created once in onCreate but opened in onResume and
 * closed in onPause, so inserts only happen while the screen is resumed.
 */
package com.lorroria.android.eb;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

public class BlacklistAdd extends AppCompatActivity{

    /**
     * Owned by this screen and opened and closed by the resume/pause pair below.
     */
    private DBAdapter mDbHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requesting no title to Dialog
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.blacklist_add);

        mDbHelper = new DBAdapter(this);

        AppCompatButton btnBlacklistInputCancel = findViewById(R.id.btnBlacklistInputCancel);

        btnBlacklistInputCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        AppCompatButton btnBlacklistInputInsert = findViewById(R.id.btnBlacklistInputInsert);

        btnBlacklistInputInsert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppCompatEditText mBlacklistInputNumber = findViewById(R.id.blacklistInputNumber);
                AppCompatEditText mBlacklistInputName = findViewById(R.id.blacklistInputNumberName);

                // Input number on DB
                if (mBlacklistInputNumber.length() < 1) {

                    // An empty number field is rejected by shaking it; nothing is written and the
                    // screen stays open for correction.
                    Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);

                    mBlacklistInputNumber.startAnimation(shake);

                } else {

                    // Only the number is required, so the name may be empty. A positive return
                    // code counts as a new row, and any other value is reported as already
                    // blocked.
                    long code = mDbHelper.createBlacklistEntry(String.valueOf(mBlacklistInputNumber.getText()), String.valueOf(mBlacklistInputName.getText()));

                    if (code > 0) {
                        Toast.makeText(BlacklistAdd.this, mBlacklistInputNumber.getText() + " " + getString(R.string.blocked), Toast.LENGTH_LONG).show();

                        // RESULT_OK is set only for a new entry; the duplicate branch finishes
                        // with the default canceled result, so the caller can tell whether
                        // anything changed.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Toast.makeText(BlacklistAdd.this, mBlacklistInputNumber.getText() + " " + getString(R.string.is_already_blocked), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDbHelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDbHelper.open();
    }
}
