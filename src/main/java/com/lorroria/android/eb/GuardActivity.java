/*
 * Asks the user to make this app the default phone app and moves on to the main screen once that
 * is granted. A dialog with linkable explanatory text is shown on creation and again from the
 * continue button, and its positive button sends the system change-default-dialer request.
 * onActivityResult matches the request code and, only on RESULT_OK, opens MainActivity and
 * finishes. A refusal leaves this screen up with its close and continue buttons.
 */
package com.lorroria.android.eb;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telecom.TelecomManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class GuardActivity extends AppCompatActivity{

    /**
     * Request code for the default dialer prompt, matched in onActivityResult.
     */
    private final static int RESULT_DEFAULT_DIALER = 1;

    Button btnGuardClose;
    Button btnGuardContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guard);

        btnGuardClose = findViewById(R.id.btn_guard_close);
        btnGuardContinue = findViewById(R.id.btn_guard_continue);

        btnGuardContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                defaultPhoneAppDialog();
            }
        });

        btnGuardClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        defaultPhoneAppDialog();

    }

    /**
     * Builds and shows a new dialog on every call, with a custom TextView as its whole content.
     */
    private void defaultPhoneAppDialog() {

        TextView textView = new TextView(this);
        textView.setText(R.string.default_phone_app_msg);
        textView.setTextSize(16);
        textView.setTextColor(getColor(R.color.blacklistNumber));
        textView.setLinkTextColor(getColor(R.color.colorPrimaryDark));
        textView.setHighlightColor(getColor(R.color.round_2));

        // Needed so that links in the message text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // Padding order is left, top, right, bottom: 25dp on three sides and 12dp at the bottom,
        // converted to pixels by MyUtil.
        textView.setPadding(
                new MyUtil().dpToPxByValue(getApplicationContext(), 25),
                new MyUtil().dpToPxByValue(getApplicationContext(), 25),
                new MyUtil().dpToPxByValue(getApplicationContext(), 25),
                new MyUtil().dpToPxByValue(getApplicationContext(), 12)
        );

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(textView);

        builder.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Request being made to become the default phone app
                Intent setDefaultPhoneApp = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                setDefaultPhoneApp.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                        getPackageName());
                startActivityForResult(setDefaultPhoneApp, RESULT_DEFAULT_DIALER);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {

                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // The buttons are looked up after show(), once the dialog has created them; the null
        // checks skip recoloring any button that is missing.
        final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (negativeButton != null) {
            negativeButton.setTextColor(getColor(R.color.colorAccent));
        }
        if (positiveButton != null) {
            positiveButton.setTextColor(getColor(R.color.colorAccent));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other request codes, and any result other than RESULT_OK, are ignored, so this screen
        // stays open.
        if (requestCode == RESULT_DEFAULT_DIALER) {

            if (resultCode == RESULT_OK) {

                startActivityHome();
            }
        }
    }

    public void startActivityHome() {

        // Open main screen
        Intent intentHome = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity in the task, and finish()
        // drops this screen so that back does not return here.
        intentHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentHome);
        finish();
    }
}
