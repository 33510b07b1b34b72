/*
 * Form for adding a blacklist entry or editing one, saving number and name through DBAdapter. The
 * launch extras pick the mode. "Status" true loads the row given by "_id" for editing, and
 * "Status" false prefills a new entry from "ContactNumber" and "ContactName". With no extras the
 * form is blank and the name field is hidden. The database is open only between onResume and
 * onPause, and populateFields runs in onResume while it is open. Confirm saves only when the
 * number field has text and then returns RESULT_OK; cancel closes without setting a result.
 */
package com.lorroria.android.eb;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class BlackListNewItem extends Activity {
	/**
	 * null means the next save inserts; non-null means it updates that row. An edit load or a
	 * successful insert sets it.
	 */
	private Long mRowId;
	private EditText numberText;
	private EditText nameText;
	private Button mConfirmButton;
	private Button mCancelButton;
	private DBAdapter mDbHelper;
	private boolean buyProDialog = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDbHelper = new DBAdapter(this);
        setContentView(R.layout.black_list_new_item);
        numberText = findViewById(R.id.number);
        nameText = findViewById(R.id.cName);
        mConfirmButton = findViewById(R.id.btn_black_list_confirm);
        mCancelButton = findViewById(R.id.btn_black_list_cancel);
        
        // After recreation mRowId comes from saved state when a row was being edited or already
        // saved, so populateFields does not reload from the extras; an unsaved add stays null.
        mRowId = savedInstanceState != null && savedInstanceState.containsKey("_id") ? Long.valueOf(savedInstanceState.getLong("_id")) : null;
        
        registerButtonListenersAndSetDefaultText();
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mRowId != null) {
            outState.putLong("_id", mRowId);
        }
    }

    @Override 
    protected void onPause() {
        super.onPause();
        // Pairs with the open in onResume, so every database call must happen while the activity
        // is resumed; the confirm click always does.
        mDbHelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDbHelper.open();
        populateFields();
    }
    
    private void registerButtonListenersAndSetDefaultText() {
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// length counts the characters typed; with an empty number the click does nothing
            	// and the form stays open without a message.
            	if(numberText.length()>0){
            		saveState();
        			if(buyProDialog){
        				SharedPreferences dialogPreferences = getSharedPreferences("dialogPreferences", MODE_PRIVATE);
        				SharedPreferences.Editor editor = dialogPreferences.edit();
        				editor.putBoolean("dialog", true);
        				editor.commit();
        			}
        			setResult(RESULT_OK);
        			finish();
            	}                
            }
        });
        
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	finish();
            }
        });
    }
    
    /**
     * For an edit, loading sets mRowId, so later resumes keep what the user typed instead of
     * reloading the row. For a prefilled add, mRowId stays null and the extras are applied again
     * on each resume.
     */
    private void populateFields() {
        Bundle extras = getIntent().getExtras();
        if(extras == null){nameText.setVisibility(View.GONE);}
        if (mRowId == null && extras != null) {
        	if(extras.getBoolean("Status")){
        		setTitle(R.string.blacklist_edit_phone_number);
        		mRowId = extras.getLong("_id");
        		Cursor entry = mDbHelper.fetchBlacklistEntry(mRowId);
        		numberText.setText(entry.getString(entry.getColumnIndexOrThrow("PhoneNumber")));
        		nameText.setText(entry.getString(entry.getColumnIndexOrThrow("CallerName")));
        		entry.close();
        	}else{
        		mRowId = null;
        		numberText.setText(extras.getString("ContactNumber"));
        		nameText.setText(extras.getString("ContactName"));
        	}
        }
    }

    private void saveState() {
        if (mRowId == null) {
        	addToBlackList();
        } else {
        	editToBlackList();
        }
    }
    
    private void addToBlackList() {
        String number = numberText.getText().toString();
        String name = nameText.getText().toString();
        long id = mDbHelper.createBlacklistEntry(number, name);
        // An id above 0 counts as success. Storing it makes any later save update this row instead
        // of inserting a second one.
        if (id > 0) {
            mRowId = id;
            Toast.makeText(this, getString(R.string.task_saved_message), Toast.LENGTH_SHORT).show();
        } else {
        	Toast.makeText(this, getString(R.string.task_unsaved_message), Toast.LENGTH_SHORT).show();
        }
    }
    
    private void editToBlackList() {
        String number = numberText.getText().toString();
        String name = nameText.getText().toString();
        if (mDbHelper.updateBlacklistEntry(mRowId, number, name)) {
        	Toast.makeText(this, getString(R.string.task_update_message), Toast.LENGTH_SHORT).show();
        } else {
        	Toast.makeText(this, getString(R.string.task_update_fail_message), Toast.LENGTH_SHORT).show();
        }
    }
}
