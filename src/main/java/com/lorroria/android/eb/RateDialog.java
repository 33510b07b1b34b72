/*
 * Dialog-styled activity that asks for a star rating and routes it. A low rating opens
 * FeedbackDialog, a high one opens the app's store page, and the "later" button just closes. Every
 * path ends with finish(), so the activity does not stay on the back stack.
 */
package com.lorroria.android.eb;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;

public class RateDialog extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //remove title bar
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        //set the content view
        setContentView(R.layout.dialog_rate);

        AppCompatButton btnLater = findViewById(R.id.btnRateLater);
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        AppCompatRatingBar ratingBar = findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The cast truncates, so 3.5 stars becomes 3 and goes to feedback, while 4 and
                // above go to the store.
                int intRating = (int) rating;
                if (intRating < 4) {
                    feedbackDialog();
                } else {
                    rateAction();
                }
            }
        });
    }

    public void rateAction() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.lorroria.android.eb"));
        // Skips the launch when no installed app handles the market scheme; without this check
        // startActivity would throw ActivityNotFoundException. The activity closes either way.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
        finish();
    }

    public void feedbackDialog() {
        //start feedback dialog, finish activity
        startActivity(new Intent(this, FeedbackDialog.class));
        finish();
    }
}
