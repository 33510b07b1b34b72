package com.lorroria.android.eb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorroria.android.eb.adapters.MySmsManagerAdapter;
import com.lorroria.android.eb.helpers.GuardActivity;
import com.lorroria.android.eb.helpers.MyConstant;

/**
 * The conversation list, newest first. A tap opens ComposeSmsActivity on that thread for a result,
 * and the list is read again when it returns.
 */
public class MySmsManager extends Activity {

    private static final int FOR_RESULT_COMPOSE_SMS = 1;

    ListView listConversations;
    Cursor cursor;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_sms_manager);

        listConversations = findViewById(R.id.mySmsManagerListView);
        listConversations.setEmptyView(findViewById(R.id.mySmsManagerEmptyText));

        listConversations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cursor.moveToPosition(position);
                String threadId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));

                Intent intent = new Intent(MySmsManager.this, ComposeSmsActivity.class);
                intent.setAction(MyConstant.KEY_ACTION_COMPOSE_SMS_ACTIVITY);
                // ComposeSmsActivity reads the thread id from getData().getSchemeSpecificPart().
                intent.setData(Uri.fromParts("thread", threadId, null));
                startActivityForResult(intent, FOR_RESULT_COMPOSE_SMS);
            }
        });

        loadConversations();

        // Reading the list needs no default role, but sending and storing messages does.
        if (!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
            startActivity(new Intent(this, GuardActivity.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FOR_RESULT_COMPOSE_SMS) {
            loadConversations();
        }
    }

    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    private void loadConversations() {
        Cursor old = cursor;
        cursor = getContentResolver().query(Uri.parse("content://mms-sms/conversations?simple=true"),
                new String[]{"_id", "recipient_ids", "snippet", "date", "read"}, null, null, "date DESC");
        listConversations.setAdapter(new MySmsManagerAdapter(this, cursor));
        if (old != null) {
            old.close();
        }
    }
}
