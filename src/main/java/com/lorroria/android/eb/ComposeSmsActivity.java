/*
 * Shows one SMS conversation, lets the user reply to it, and keeps its draft and read state up to
 * date. onCreate reads the intent's action and scheme-specific part into inputData, starts loader
 * 1, wires the buttons and fills the text box from any saved draft. onCreateLoader queries the SMS
 * provider by phone number, by exact address or by thread id, depending on the action.
 * onLoadFinished then binds the rows to the list, records threadId and address, sets the title and
 * starts a thread that cancels the notification and marks matching messages read and seen. Static
 * fields carry the cursor, list, address, title, database helper and scroll state to the static
 * dialog fragments. onDestroy replaces the thread's stored draft with any unsent text.
 */
package com.lorroria.android.eb;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroria.android.eb.helpers.DBAdapter;
import com.lorroria.android.eb.helpers.DialogMessageDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ComposeSmsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Created while the activity is built on the main thread, so runnables posted from the worker
	 * thread in the send handler run on the UI thread, where views may be changed.
	 */
	final Handler handler = new Handler();
	final Handler handlerNotification = new Handler();
	/**
	 * Number used for sending, calling, adding a contact and blacklisting; onLoadFinished sets it
	 * to the first loaded row's address, or to inputData when there is none.
	 */
	static String address;
	/**
	 * Holds the same text as the toolbar title; the blacklist dialog shows it and compares it with
	 * address to decide whether a contact name exists.
	 */
	static String blacklistDialogTitle;
	/**
	 * Cursor of the last non-empty load; the action mode and the delete dialog move it to the
	 * long-pressed position to read that row.
	 */
	static Cursor mCursor;
	@SuppressLint("StaticFieldLeak")
	private static DBAdapter mDbHelper;

	private static int listPosition;//if a message is deleted, store the position of listview here
	private static int listTop;//top offset of the first visible item, restored after a delete
	private static boolean isDeleted;//true if the onloadfinished loaded after a delete, only then restore the saved list position

	@SuppressLint("StaticFieldLeak")
	static ListView listSms;
	TextView emptySms;
	EditText composeText;
	TextView composeSmsCount;
	ImageButton composeSent;
	ImageButton composeBtnCall;
	ImageButton composeBtnBlacklist;
	ImageButton composeBtnAddContact;

	ComposeSmsActivityAdapter adapter;

	String action;
	Intent intent;
	Uri data;
	/**
	 * Empty by default so the dialability checks and queries get a string even when the intent
	 * carries no data; it holds a number or address for SEND/SENDTO and a thread id for the custom
	 * action.
	 */
	String inputData = "";
	/**
	 * Taken from the first loaded row; used as the notification id and in deleteDraft's selection,
	 * and stays null until a non-empty load.
	 */
	String threadId;
	String phoneNumber;
	Toolbar toolbar;

	@SuppressLint("PrivateResource")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//status bar color
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.sms_status_bar));
		}

		setContentView(R.layout.compose_sms_activity);

		toolbar = findViewById(R.id.toolbarSms);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);//defaultBackDrawable
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBackActivity();
			}
		});

		// If reading the intent fails, action stays null, so onCreateLoader returns no loader and
		// draftTextLoad reads nothing.
		try {
			intent = getIntent();
			action = intent.getAction();
			data = intent.getData();
			if (data != null) {
				inputData = data.getSchemeSpecificPart();
			}
		} catch (Exception ignored) {
		}

		// The result arrives later through onLoadFinished, which uses the view fields assigned
		// below.
		getSupportLoaderManager().initLoader(1, null, this);

		mDbHelper = new DBAdapter(this);

		listSms = findViewById(R.id.composeActivityListView);
		emptySms = findViewById(R.id.composeActivityEmptyTextView);

		composeText = findViewById(R.id.composeText);

		composeSmsCount = findViewById(R.id.composeSmsCount);

		composeSent = findViewById(R.id.composeSent);

		composeBtnCall = findViewById(R.id.composeBtnCall);
		composeBtnBlacklist = findViewById(R.id.composeBtnBlacklist);
		composeBtnAddContact = findViewById(R.id.composeBtnAddContact);

		listSms.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// The long-pressed position is kept in the callback and used as the row index into
				// mCursor for every menu action.
				startActionMode(new ActionBarCallBack(position)); //the menu items come from compose_action.xml
				return true;
			}
		});
		composeText.addTextChangedListener(new TextWatcher() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// calculateLength returns {parts, code units used, code units left in the current
				// part, encoding}; for example, 10 plain characters give 150 left in 1 part, shown
				// as "150 / 1".
				int[] counter = SmsMessage.calculateLength(s, false);//counts the given string here
				composeSmsCount.setText(counter[2] + " / " + counter[0]);//remaining characters / number of messages
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		composeSent.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				final String textBody = composeText.getText().toString();
				// Empty text sends nothing.
				if (!textBody.isEmpty()) {
					try {
						ComposeSmsSentAction composeSmsSentAction = new ComposeSmsSentAction();
						// address comes from onLoadFinished, so a tap before the load finishes
						// sends to whatever address holds at that time.
						composeSmsSentAction.send(getApplicationContext(), address, textBody, 1);

						// Clearing the box before onDestroy means the sent text is not saved again
						// as a draft; deleteDraft then removes the thread's earlier stored draft.
						composeText.setText("");

						deleteDraft();

						// Tells a caller that started this screen for a result that a message was
						// sent.
						setResult(RESULT_OK);

						final LinearLayout progressBarLayout = findViewById(R.id.progressBarLayout);
						progressBarLayout.setVisibility(View.VISIBLE);

						//hide the progress bar after a delay that grows with the number of parts
						final ArrayList<String> parts = SmsManager.getDefault().divideMessage(textBody);
						// For a text split into 3 parts, the progress bar stays for 3 * 300 + 1000
						// = 1900 ms before the posted runnable hides it.
						final Thread thread = new Thread(new Runnable() {
							public void run() {
								try {
									Thread.sleep((parts.size() * 300) + 1000);//getting sleep time with respect to parts size
								} catch (Exception ignored) {
								}

								handler.post(new Runnable() {
									public void run() {
										progressBarLayout.setVisibility(View.GONE);
									}
								});
							}
						});
						thread.start();
					} catch (Exception ignored) {
						// When sending throws, the text box is not cleared, so the user keeps the
						// unsent text.
						Toast.makeText(getApplicationContext(), R.string.sending_failed, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		composeBtnCall.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("MissingPermission")
			@Override
			public void onClick(View v) {
				// Without CALL_PHONE on API 23+ the permission is asked for; a later tap places the call.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
					return;
				}
				//will call and go to call screen
				Uri numberUri = Uri.parse("tel:" + address);
				Intent callIntent = new Intent(Intent.ACTION_CALL, numberUri);
				startActivity(callIntent);
			}
		});
		composeBtnBlacklist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager manager = getSupportFragmentManager();
				DialogBlacklistConfirmation dialog = new DialogBlacklistConfirmation();
				// The dialog reads the static address and blacklistDialogTitle set by
				// onLoadFinished and setToolbarTitle.
				dialog.show(manager, "Blacklist Confirmation");
			}
		});
		composeBtnAddContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_INSERT);
				i.setType(ContactsContract.RawContacts.CONTENT_TYPE);
				// Opens the system's new-contact screen with address already filled in as the
				// phone number.
				i.putExtra(ContactsContract.Intents.Insert.PHONE, address);
				startActivity(i);
			}
		});
		try {
			// Setting the draft text fires the TextWatcher, so the counter shows the draft's
			// length right away.
			draftTextLoad();//the TextWatcher is set above, so this has to run after it
		} catch (Exception ignored) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the open in onResume.
		mDbHelper.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDbHelper.open();
	}

	/**
	 * On KitKat and later, the activity finishes only when its caller is one of the three listed
	 * screens; any other caller leaves it open. With no calling activity, getCallingActivity
	 * returns null and the NullPointerException lands in the catch, which opens MySmsManager and
	 * finishes.
	 */
	private void goBackActivity() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (getCallingActivity().getShortClassName().equals(".MySmsManager")) {
					finish();
				} else if (getCallingActivity().getShortClassName().equals(".NewConversation")) {
					finish();
				} else if (getCallingActivity().getShortClassName().equals(".MySmsSearchManager")) {
					finish();
				}
			} else {
				finish();
			}
		} catch (Exception e) {
			//if no launch point activity found, this method will go back to MySmsManager
			Intent intent = new Intent(this, MySmsManager.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Context action bar for one long-pressed message; pos is that message's row in mCursor.
	 */
	class ActionBarCallBack implements ActionMode.Callback {
		int pos;

		ActionBarCallBack(int position) {
			pos = position;
		}

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.compose_action, menu);
			return true;
		}

		@SuppressLint("InlinedApi")
		public boolean onActionItemClicked(final ActionMode am, MenuItem item) {
			// If the row can't be read, body stays empty, so copy and share pass an empty string.
			String body = "";
			try {
				mCursor.moveToPosition(pos);
				body = mCursor.getString(mCursor.getColumnIndexOrThrow("body"));
			} catch (Exception ignored) {
			}

			switch (item.getItemId()) {
				case R.id.cs_menu_copy_text:
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("message body", body);
					if (clipboard != null) {
						clipboard.setPrimaryClip(clip);
					}
					Toast.makeText(getApplicationContext(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
					// Each handled item closes the action mode after doing its work.
					am.finish();
					return true;
				case R.id.cs_menu_delete:
					FragmentManager manager = getSupportFragmentManager();
					// pos goes into the fragment's argument bundle rather than a field, so it
					// survives when the framework recreates the dialog.
					DialogDeleteConfirmation dialog = new DialogDeleteConfirmation(pos);
					dialog.show(manager, "Delete Confirmation");
					am.finish();
					return true;
				case R.id.cs_menu_share:
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_TEXT, body);
					startActivity(Intent.createChooser(share, getResources().getString(R.string.share_title)));
					am.finish();
					return true;
				case R.id.cs_menu_view_details:
					String smsDetails = "";
					// Times are shown as month abbreviation, day, year, then 12-hour time with
					// AM/PM, in the device's default locale.
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy, hh:mm a");

					/*Type*/
					try {
						mCursor.moveToPosition(pos);
						// The type line is added only when the cursor could be moved to the row.
						smsDetails += "Type: Text message";
					} catch (Exception ignored) {
					}

					long datesent = 0;
					long date = 0;
					// Stays 0 when the type column can't be read, so the row is then labelled like
					// an outgoing message ("To:" and "Sent:").
					int sms_type = 0;
					try {
						sms_type = mCursor.getInt(mCursor.getColumnIndexOrThrow("type"));
					} catch (Exception ignored) {
					}

					/*From/To*/
					try {
						String fromTo = mCursor.getString(mCursor.getColumnIndexOrThrow("address"));
						if (sms_type == Telephony.Sms.MESSAGE_TYPE_INBOX) {
							smsDetails += "\nFrom: " + fromTo;
						} else {
							smsDetails += "\nTo: " + fromTo;
						}
					} catch (Exception ignored) {
					}

					/*Service Center*/
					try {
						String serviceCenter = mCursor.getString(mCursor.getColumnIndexOrThrow("service_center"));
						smsDetails += "\nService Center: " + serviceCenter;
					} catch (Exception ignored) {
					}

					// Inbox rows show date_sent as "Sent" when it is not 0 and date as "Received";
					// other rows show date as "Sent" and, further down, date_sent as "Delivered"
					// when it is neither 0 nor -1.
					if (sms_type == Telephony.Sms.MESSAGE_TYPE_INBOX) {
						/*Sent*/
						try {
							datesent = mCursor.getLong(mCursor.getColumnIndexOrThrow("date_sent"));
							if (datesent != 0) {
								smsDetails += "\nSent: " + sdf.format(datesent);
							}
						} catch (Exception ignored) {
						}
					}


					/*Date*/
					try {
						date = mCursor.getLong(mCursor.getColumnIndexOrThrow("date"));
					} catch (Exception ignored) {
					}
					// If date couldn't be read it stays 0, and the line shows the formatted epoch
					// start.
					if (sms_type == Telephony.Sms.MESSAGE_TYPE_INBOX) {
						smsDetails += "\nReceived: " + sdf.format(date);
					} else {
						smsDetails += "\nSent: " + sdf.format(date);
					}

					/*Delivered*/
					if (sms_type != Telephony.Sms.MESSAGE_TYPE_INBOX) {
						try {
							datesent = mCursor.getLong(mCursor.getColumnIndexOrThrow("date_sent"));
							if (datesent != 0 && datesent != -1) {
								smsDetails += "\nDelivered: " + sdf.format(datesent);
							}
						} catch (Exception ignored) {
						}
					}

					FragmentManager manager1 = getSupportFragmentManager();
					DialogMessageDetails dialogDetails = new DialogMessageDetails(smsDetails);
					// STYLE_NO_TITLE with theme 0 shows the details text without a dialog title
					// bar.
					dialogDetails.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
					dialogDetails.show(manager1, "SMS Details");
					am.finish();
					return true;
			}
			return false;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		public void onDestroyActionMode(ActionMode mode) {
		}
	}

	/**
	 * Confirms and deletes one message; the public no-argument constructor lets the framework
	 * recreate it, and the position is restored from its argument bundle.
	 */
	public static class DialogDeleteConfirmation extends DialogFragment {
		public DialogDeleteConfirmation() {
		}

		@SuppressLint("ValidFragment")
		DialogDeleteConfirmation(int pos) {
			Bundle args = new Bundle();
			args.putInt("pos", pos);
			setArguments(args);
		}

		int pos;

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Read on each dialog creation so a recreated fragment still deletes the right row.
			pos = getArguments().getInt("pos");
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setTitle(getResources().getString(R.string.delete_this_message))
					.setMessage(getResources().getString(R.string.this_action_cannot_be_undone))
					.setPositiveButton(getResources().getString(R.string.cs_menu_delete),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									try {
										/*-----------RELATED TO THE SCROLL POSITION MAINTAIN AFTER DELETION-----------*/
										//CALCULATING THE SCROLL POSITION
										listPosition = listSms.getFirstVisiblePosition();
										View v = listSms.getChildAt(0);
										// (listTop) top position changes with each view height

										//Listview's children starts from the y value equals listSms.getPaddingTop().
										//as children starts from this padding value, this(listSms.getPaddingTop()) value have to subtract from v.getTop() to start the list from perfect position
										listTop = (v == null) ? 0 : (v.getTop() - listSms.getPaddingTop());
										isDeleted = true;
										/*----------------------------------------------------------------------------*/

										/*-----------RELATED TO THE ACTUAL DELETION-----------*/
										mCursor.moveToPosition(pos);
										long messageId = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
										// Deletes by the row's _id via the single-message provider
										// URI.
										Uri deleteUri = Uri.parse("content://sms/" + messageId);
										getActivity().getContentResolver().delete(deleteUri, null, null);
										Toast.makeText(getActivity(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
									} catch (Exception e) {
										// Any failure, such as a missing cursor or a refused
										// delete, shows the failure toast; the scroll state saved
										// above is still set.
										Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
									}
									/*---------------------------------------------------*/
								}
							}
					)
					// Set the negative/cancel button OnClickListener
					.setNegativeButton(getResources().getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dismiss();
								}
							}
					)
					.create();
			return alertDialog;
		}
	}
	/**
	 * Adds address to the app's blacklist through mDbHelper, with the contact name when one was
	 * found.
	 */
	public static class DialogBlacklistConfirmation extends DialogFragment {
		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setTitle(blacklistDialogTitle)
					.setMessage(getResources().getString(R.string.do_you_want_to_blacklist_this_number))
					.setPositiveButton(getResources().getString(R.string.btn_BlackList),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String name = blacklistDialogTitle;
									// When no contact name was found, the title equals the
									// address or its formatted form, so an empty name is stored
									// instead of repeating the number.
									if(address.equals(blacklistDialogTitle) || address.equals(PhoneNumberUtils.stripSeparators(blacklistDialogTitle))){//if the compose activity has no name associated with, title will be address
										name = "";
									}

									long result = mDbHelper.createBlacklistEntry(address, name);
									// createBlacklistEntry returning a value above 0 counts as saved.
									if (result > 0) {
										Toast.makeText(getActivity(), getString(R.string.blacklisted_wont_be_notified_anymore), Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(getActivity(), getString(R.string.task_unsaved_message), Toast.LENGTH_LONG).show();
									}
								}
							}
					)
					// Set the negative/cancel button OnClickListener
					.setNegativeButton(getResources().getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dismiss();
								}
							}
					)
					.create();
			return alertDialog;
		}
	}
	@Override
	public void onBackPressed() {
		goBackActivity();
	}
	@SuppressLint("InlinedApi")
	protected void onDestroy() {
		// Drops a pending progress-bar hide so it does not run after the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		handlerNotification.removeCallbacksAndMessages(null);

		//saves the unsent text as a draft
		String draftBody = composeText.getText().toString();
		// The thread's earlier draft is removed, then non-empty text is kept as a draft with the
		// current time.
		deleteDraft();
		if (!draftBody.isEmpty()) {
			long currentTime = new Date().getTime();

			// insert message in Drafts folder
			ContentValues values = new ContentValues();
			values.put("address", address);
			values.put("body", draftBody);
			values.put("type", Telephony.Sms.MESSAGE_TYPE_DRAFT);
			values.put("date", currentTime);
			// Inserted as a draft-type row in the SMS provider, which is where draftTextLoad looks
			// for it the next time the conversation opens.
			getContentResolver().insert(Uri.parse("content://sms/"), values);

			composeText.setText("");

			Toast.makeText(getApplicationContext(), R.string.saved_as_draft, Toast.LENGTH_SHORT).show();
		}
		super.onDestroy();
	}

	// cancels the notification and marks the thread as read
	public class UpdateAsReadAndSeenByThreadId implements Runnable {
		@SuppressLint("InlinedApi")
		public void run() {
			//deleting notification
            try {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                notificationManager.cancel(Integer.parseInt(inputData));
                //inputData is the thread_id and notification id
            } catch (Exception ignored) {
            }
            //updating the db as seen & read
            try {
                ContentValues values = new ContentValues();
                values.put("read", 1);
                values.put("seen", 1);
                // read=0 limits the update to unread rows of this thread.
                getContentResolver().update(Uri.parse("content://sms/"), values, "thread_id=? AND read=0", new String[]{String.valueOf(inputData)});
            } catch (Exception ignored) {
            }
		}
	}
	/**
	 * Used when the sender is not dialable, such as a name made of letters, so the address is
	 * matched exactly instead of with PHONE_NUMBERS_EQUAL.
	 */
	public class UpdateAsReadAndSeenByNonDialableNumber implements Runnable {
		@SuppressLint("InlinedApi")
		public void run() {
			try {
				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
				// threadId is set in onLoadFinished before this runnable is started.
				notificationManager.cancel(Integer.parseInt(threadId));//threadId is also the notification id
			} catch (Exception ignored) {
			}
			try {
				ContentValues values = new ContentValues();
				values.put("read", 1);
				values.put("seen", 1);
				getContentResolver().update(Uri.parse("content://sms/"), values, "address=? AND read=0", new String[]{String.valueOf(inputData)});
			} catch (Exception ignored) {
			}
		}
	}
	/**
	 * Matches with PHONE_NUMBERS_EQUAL on the stripped number, so stored addresses that differ
	 * only in formatting are also marked read and seen.
	 */
	public class UpdateAsReadAndSeenByDialableNumber implements Runnable {
		@SuppressLint("InlinedApi")
		public void run() {
			//deleting notification
			try {
				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
				notificationManager.cancel(Integer.parseInt(threadId));//threadId is also the notification id
			} catch (Exception ignored) {
			}
			// Editing database
			try {
				ContentValues values = new ContentValues();
				values.put("read", 1);
				values.put("seen", 1);
				getContentResolver().update(Uri.parse("content://sms/"), values, "PHONE_NUMBERS_EQUAL(address, ?) AND read=0", new String[]{PhoneNumberUtils.stripSeparators(inputData)});
			} catch (Exception ignored) {
			}
		}
	}
	/**
	 * Returns one of three selections, each sorted by date ascending: PHONE_NUMBERS_EQUAL on the
	 * stripped number for a dialable SEND/SENDTO target, an exact address match for a non-dialable
	 * one, or thread_id for the custom action string; a null or other action returns null.
	 */
	@SuppressLint("InlinedApi")
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri smsURI = Uri.parse("content://sms/");
		String[] projection = new String[]{"_id", "read", "seen", "thread_id", "address", "date", "date_sent", "type", "body", "status", "service_center"};
		if(action != null)
		if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SENDTO)) {
			if (numberIsDialable(inputData)) {
				return new CursorLoader(ComposeSmsActivity.this, smsURI, projection, "PHONE_NUMBERS_EQUAL(address, ?)", new String[]{PhoneNumberUtils.stripSeparators(inputData)}, "date");
			} else {
				return new CursorLoader(ComposeSmsActivity.this, smsURI, projection, "address=?", new String[]{inputData}, "date");
			}
		} else if (action.equals("com.lorroria.android.eb.sms.ComposeSmsActivity")) {
			return new CursorLoader(ComposeSmsActivity.this, smsURI, projection, "thread_id=?", new String[]{String.valueOf(inputData)}, "date");
		}
		return null;
	}
	@SuppressLint("InlinedApi")
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		try {
			// With no rows, mCursor, the adapter and threadId keep their earlier values, and the
			// title is built from inputData.
			if (cursor.getCount() < 1) {
				listSms.setVisibility(View.GONE);
				emptySms.setVisibility(View.GONE);
				setToolbarTitle(inputData);
			}else{
				listSms.setVisibility(View.VISIBLE);
				emptySms.setVisibility(View.GONE);
				mCursor = cursor;

				cursor.moveToFirst();
				adapter = new ComposeSmsActivityAdapter(ComposeSmsActivity.this, cursor);
				listSms.setAdapter(adapter);
				// moveToFirst with date-ascending order makes this the thread of the oldest
				// matching message.
				threadId = cursor.getString(cursor.getColumnIndexOrThrow("thread_id"));

				if (action != null) {
					if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SENDTO)) {
						if (numberIsDialable(inputData)) {
							new Thread(new UpdateAsReadAndSeenByDialableNumber()).start();
						} else {
							new Thread(new UpdateAsReadAndSeenByNonDialableNumber()).start();
						}
					} else if (action.equals("com.lorroria.android.eb.sms.ComposeSmsActivity")) {
						new Thread(new UpdateAsReadAndSeenByThreadId()).start();
					}
				}
				//RELATED TO THE SCROLL POSITION MAINTAIN AFTER DELETION
				if (isDeleted) {
					listSms.setSelectionFromTop(listPosition, listTop);
					isDeleted = false;
				}

				phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("address"));
				//setting toolbar title
				setToolbarTitle(phoneNumber);
			}

			// Prefers the address stored on the message and falls back to the number or thread id
			// from the intent.
			if (phoneNumber != null && !phoneNumber.isEmpty()) {
				address = phoneNumber;
			} else {
				address = inputData;
			}
			//if is not dialable
			if (!numberIsDialable(address)) {
				composeBtnCall.setAlpha(0.5f);//dims the call button
				composeBtnCall.setClickable(false);
				RelativeLayout bottom_footer = findViewById(R.id.bottom_footer_compose_activity);
				bottom_footer.setVisibility(View.GONE);
			}
		} catch (Exception ignored) {}
	}
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	/**
	 * Strips the characters listed in normalizePhoneNumberSpaceOut, then requires every remaining
	 * character to pass PhoneNumberUtils.isDialable. For example, "(012) 345-67" becomes
	 * "01234567" and is dialable, while "Info" fails at 'I'. An empty string passes, and null
	 * throws.
	 */
	public boolean numberIsDialable(String str) {
		String alphaNumericNumber = normalizePhoneNumberSpaceOut(str);
		int len = alphaNumericNumber.length();
		for (int n = 0; n < len; n++) {
			if (!PhoneNumberUtils.isDialable((alphaNumericNumber.charAt(n)))) {
				return false;
			}
		}
		return true;
	}
	public String normalizePhoneNumberSpaceOut(String str) {
		// Only uppercase N is removed; a lowercase n stays and makes the number non-dialable.
		return str.replace("(", "").replace("/", "").replace(")", "")
				.replace("N", "").replace(",", "").replace(".", "")
				.replace("*", "").replace(";", "").replace("#", "")
				.replace("-", "").replace(" ", "");
	}
	public void setToolbarTitle(String address) {
		// The parameter hides the static address field, so reassigning it below changes only the
		// title text, not the number used for sending.
		if (address == null || address.isEmpty()) {
			toolbar.setTitle(inputData);
			blacklistDialogTitle = inputData;
		} else {
			Cursor contacts = null;
			try{
				// PhoneLookup matches the number against the device contacts; the first match's
				// display name becomes the title.
				contacts = getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)), new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
				if (contacts != null) {
					if (contacts.moveToFirst()) {
						address = contacts.getString(contacts.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
					}else{
					    //the number is not available in local contacts, then will try to parse and set the formatted number as title
                        try {
							if (numberIsDialable(address)) {
								String defaultCountryIso = "";
								String formattedNumber = "";
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									defaultCountryIso = Locale.getDefault().getCountry();
									// Formats for the device locale's country on API 21 and later;
									// a null or empty result falls back to the raw number below.
									formattedNumber = PhoneNumberUtils.formatNumber(address, defaultCountryIso);
								} else {//below SDK 21
									formattedNumber = address;
								}
								if (formattedNumber == null || formattedNumber.isEmpty()) {
									formattedNumber = address;
								}
								address = formattedNumber;
							}
						}catch (Exception ignored) {}
					}
				}
				toolbar.setTitle(address);
				blacklistDialogTitle = address;
			}catch(Exception ignored){
			    // If the lookup fails, the title is whatever the parameter held when the exception
			    // happened.
			    toolbar.setTitle(address);
			    blacklistDialogTitle = address;
			}finally {
				if(contacts != null){
					contacts.close();
				}
			}
		}
	}
	/*draft load*/
	@SuppressLint("InlinedApi")
	private void draftTextLoad() {
		Uri uriSms = Uri.parse("content://sms/draft");
		String[] columns = new String[]{"body"};
		Cursor c = null;
		try{
			if(action!=null) {
				if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SENDTO)) {
					if (numberIsDialable(inputData)) {
						c = getContentResolver().query(uriSms, columns, "PHONE_NUMBERS_EQUAL(address, ?)", new String[]{PhoneNumberUtils.stripSeparators(inputData)}, null);

						if (c != null && c.moveToFirst()) {
							composeText.setText(c.getString(c.getColumnIndexOrThrow("body")));
							composeText.setSelection(composeText.getText().length());
						}
					} else {
						c = getContentResolver().query(uriSms, columns, "address=?", new String[]{inputData}, null);
						if (c != null && c.moveToFirst()) {
							composeText.setText(c.getString(c.getColumnIndexOrThrow("body")));
							composeText.setSelection(composeText.getText().length());
						}
					}
				} else if (action.equals("com.lorroria.android.eb.sms.ComposeSmsActivity")) {
					c = getContentResolver().query(uriSms, columns, "thread_id=?", new String[]{String.valueOf(inputData)}, null);
					if (c != null && c.moveToFirst()) {
						composeText.setText(c.getString(c.getColumnIndexOrThrow("body")));
						composeText.setSelection(composeText.getText().length());
					}
				}
			}
		}catch (Exception ignored){
		}finally {
            if(c != null){
                c.close();
            }
        }
	}
	/*delete draft*/
	@SuppressLint("InlinedApi")
	private void deleteDraft() {//deleting the previous draft texts
		Cursor c = null;
        try {
            c = getContentResolver().query(Uri.parse("content://sms/draft"), new String[]{"_id"}, "thread_id=" + threadId, null, null);
            if (c != null && c.moveToFirst()) {
                String id = c.getString(c.getColumnIndexOrThrow("_id"));
                getContentResolver().delete(Uri.parse("content://sms/" + id), null, null);
            }
        }catch (Exception ignored){
        }finally {
            if(c != null){
                c.close();
            }
        }
	}
}
