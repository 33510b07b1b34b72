/*
 * Collects free-text feedback on a titleless dialog-style screen and hands it to an email app
 * addressed to the support address from resources. Cancel simply closes the screen. Submit shakes
 * the field when it is empty; otherwise it builds a mailto SENDTO intent with recipient, subject
 * and the typed text and launches it. The screen closes only after an email app has been launched.
 */
package com.lorroria.android.eb;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class FeedbackDialog extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_feedback);

        AppCompatButton btnFeedBackCancel = findViewById(R.id.btnFeedBackCancel);
        btnFeedBackCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();

            }
        });

        AppCompatButton btnFeedbackSubmit = findViewById(R.id.btnFeedbackSubmit);
        btnFeedbackSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppCompatEditText mFeedbackInput = findViewById(R.id.editTextFeedback);

                if (mFeedbackInput.length() < 1) {

                    Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);

                    mFeedbackInput.startAnimation(shake);

                } else {

                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    // ACTION_SENDTO with a bare mailto URI limits matching apps to email clients,
                    // and the recipients come from EXTRA_EMAIL.
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.support_email)});
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.suggestion_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, mFeedbackInput.getText());

                    // When no activity can handle the intent, nothing is started and the dialog
                    // stays open with the typed text kept.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });

    }
}
