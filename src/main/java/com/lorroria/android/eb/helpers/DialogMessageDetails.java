package com.lorroria.android.eb.helpers;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lorroria.android.eb.R;

/**
 * Shows one message text in a dialog without a title bar. The text comes from the constructor,
 * kept in the arguments so that a recreated dialog shows it again.
 */
@SuppressLint("ValidFragment")
public class DialogMessageDetails extends DialogFragment {

    String msgDetails;

    public DialogMessageDetails() {
    }

    public DialogMessageDetails(String msgDetails) {
        Bundle args = new Bundle();
        args.putString("msgDetails", msgDetails);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getDialog() is null when the fragment is not shown as a dialog; the exception is
        // swallowed so the view still inflates.
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            // ... in case we don't have dialog
        }

        View view = inflater.inflate(R.layout.dialog_fragment_sms_details, container, false);
        TextView tv = view.findViewById(R.id.dialog_message_details);
        msgDetails = getArguments().getString("msgDetails");
        tv.setText(msgDetails);

        return view;
    }
}
