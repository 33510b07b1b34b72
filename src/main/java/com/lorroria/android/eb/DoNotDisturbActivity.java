/*
 * Shows the do-not-disturb screen by inflating its layout; it has no further behavior.
 */
package com.lorroria.android.eb;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class DoNotDisturbActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_do_not_disturb);
        
    }
}
