/*
 * Gates entry to MySmsManager behind two conditions: this app must be the default SMS app, and on
 * API 23+ READ_SMS, CALL_PHONE and WRITE_CONTACTS must be granted. Cancel just finishes. Continue
 * first checks the default app and, if needed, starts the system change-default dialog, whose
 * result arrives in onActivityResult. It then asks for the permissions, whose answer arrives in
 * onRequestPermissionsResult. Each successful path ends in startActivityMySmsManager, which also
 * finishes this screen.
 */
package com.lorroria.android.eb.helpers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import com.lorroria.android.eb.MySmsManager;
import com.lorroria.android.eb.R;

public class GuardActivity extends Activity {

    /**
     * Request codes that tell the two asynchronous callbacks apart; they only need to differ from
     * each other.
     */
    private static final int FOR_RESULT_DEFAULT_SMS_INTENT = 1;
    private static final int PERMISSION_FOR_SMS_MODULE = 2;

    Button btnGuardCancel, btnGuardContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.guard_activity);
        btnGuardCancel = findViewById(R.id.btn_guard_cancel);
        btnGuardContinue = findViewById(R.id.btn_guard_continue);

        btnGuardCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });

        btnGuardContinue.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {

                String myPackageName = getPackageName();
                String defaultApp = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());

                // A null default package also fails equals, so the change dialog is shown in that
                // case too.
                if(!myPackageName.equals(defaultApp)) {
                    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                    startActivityForResult(intent, FOR_RESULT_DEFAULT_SMS_INTENT);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isPermissionForSMSModule()){
                    requestPermissionForSMSModule(PERMISSION_FOR_SMS_MODULE);
                } else {
                    startActivityMySmsManager();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == FOR_RESULT_DEFAULT_SMS_INTENT ) {
            // Only an accepted change goes on: on API 23+ missing permissions are asked for first,
            // else MySmsManager opens.
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isPermissionForSMSModule())
                    requestPermissionForSMSModule(PERMISSION_FOR_SMS_MODULE);
                else
                    startActivityMySmsManager();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == PERMISSION_FOR_SMS_MODULE ) {
            // Proceeds only if all three permissions from requestPermissionForSMSModule were
            // granted; a denial or a cancelled request with empty results leaves the user on this
            // screen to press Continue again.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {

                startActivityMySmsManager();

            }
        }
    }

    @SuppressLint("NewApi")
    public boolean isPermissionForSMSModule() {

        return (checkSelfPermission(Manifest.permission.READ_SMS)
                == PackageManager.PERMISSION_GRANTED)
                &&
                (checkSelfPermission(Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED)

                && (checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                == PackageManager.PERMISSION_GRANTED);

    }


    @SuppressLint("NewApi")
    public void requestPermissionForSMSModule(int requestCode) {

        // The order of this array fixes the indices 0 to 2 that are checked in
        // onRequestPermissionsResult.
        requestPermissions(new String[] {Manifest.permission.READ_SMS,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.WRITE_CONTACTS},
                requestCode);
    }

    public void startActivityMySmsManager() {

        Intent mySmsMessenger = new Intent(GuardActivity.this,  MySmsManager.class);
        // CLEAR_TOP removes activities above an existing MySmsManager in the task, and finish()
        // then drops this screen so Back does not return to it.
        mySmsMessenger.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mySmsMessenger);
        finish();
    }
}
