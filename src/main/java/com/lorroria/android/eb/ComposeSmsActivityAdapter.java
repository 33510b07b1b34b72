/*
 * Supplies one chat-bubble row per SMS in a cursor, with incoming messages on the left and every
 * other type on the right. getView moves the shared cursor to the row and inflates the matching
 * layout. It fills in the body, a status caption, the send time with a delivery icon, and an
 * avatar for incoming rows. The avatar falls back from the contact photo to the contact's initial,
 * then a person icon, then the sender's first letter. A failed message shows a resend button
 * tagged with its _id; tapping it opens DialogResentConfirmation, which resends the stored text
 * through ComposeSmsSentAction.
 */
package com.lorroria.android.eb;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroria.android.eb.helpers.ImageCircular;
import com.lorroria.android.eb.helpers.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ComposeSmsActivityAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Read by position in getView and never closed by this adapter.
	 */
	private Cursor cursor;

	ComposeSmsActivityAdapter(Context context, Cursor c) {
		mContext = context;
		cursor = c;

		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		// Rows are read straight from the cursor in getView, so no item object is handed out.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Attached to each row view as its tag, though getView always builds a new one.
	 */
	class Holder {
		TextView composeTextAvatar, composeBubbleMessage, composeBubbleTime,
				composeBubbleMessageOtherType;
		ImageView composeContactAvatar;
		ImageButton smsResentButton;
	}

	@SuppressLint({"InlinedApi", "SetTextI18n", "SimpleDateFormat"})
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Every column read below depends on this move, because the cursor is shared by all rows.
		cursor.moveToPosition(position);

		// get columns data

		int msg_type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));

		// get layout from xml file
		if (msg_type == Telephony.Sms.MESSAGE_TYPE_INBOX)
			view = inflater.inflate(
					R.layout.compose_sms_activity_row_bubble_left, parent,
					false);
		else
			view = inflater.inflate(
					R.layout.compose_sms_activity_row_bubble_right, parent,
					false);

		// A fresh view and holder are made for every row. The bubble layout differs between inbox
		// and other types, so a recycled view could carry the wrong side.
		final Holder holder = new Holder();

		holder.composeTextAvatar = view.findViewById(R.id.composeTextAvatar);
		holder.composeContactAvatar = view
				.findViewById(R.id.composeContactAvatar);
		holder.composeBubbleMessage = view
				.findViewById(R.id.composeBubbleMessage);
		holder.composeBubbleTime = view.findViewById(R.id.composeBubbleTime);
		holder.composeBubbleMessageOtherType = view
				.findViewById(R.id.composeBubbleMessageOtherType);
		holder.smsResentButton = view.findViewById(R.id.smsResentButton);
		view.setTag(holder);

		try {
			// The listener below casts this tag back to long to find which failed message to
			// resend.
			holder.smsResentButton.setTag(cursor.getLong(cursor
					.getColumnIndexOrThrow("_id")));
		} catch (Exception e) {
		}

		holder.smsResentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long failedMsgId = (long) holder.smsResentButton.getTag();
				FragmentManager fragmentManager = ((FragmentActivity) mContext)
						.getSupportFragmentManager();
				// The id travels in the fragment arguments, so it survives the fragment being
				// recreated.
				DialogFragment alertFrag = new DialogResentConfirmation(
						failedMsgId);
				alertFrag.show(fragmentManager, "Resent Confirmation");

			}
		});

		try {
			holder.composeBubbleMessage.setText(cursor.getString(cursor
					.getColumnIndexOrThrow("body")));

			// Every caption is reset to visible and the resend button hidden, then the switch
			// narrows them per message type.
			holder.composeBubbleTime.setVisibility(View.VISIBLE);
			holder.composeBubbleMessage.setVisibility(View.VISIBLE);
			holder.composeBubbleMessageOtherType.setVisibility(View.VISIBLE);
			holder.smsResentButton.setVisibility(View.GONE);

			switch (msg_type) {
			case Telephony.Sms.MESSAGE_TYPE_DRAFT:
				// A draft shows only its caption with a down arrow and cleared margins; the body
				// and time are hidden.
				holder.composeBubbleMessageOtherType
						.setText(mContext.getResources()
								.getString(R.string.draft) + " \u2193");
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.composeBubbleMessageOtherType
						.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				holder.composeBubbleMessageOtherType.setLayoutParams(params);
				holder.composeBubbleTime.setVisibility(View.GONE);
				holder.composeBubbleMessage.setVisibility(View.GONE);
				break;
			case Telephony.Sms.MESSAGE_TYPE_OUTBOX:
				holder.composeBubbleMessageOtherType
						.setText(R.string.outbox);
				break;
			case Telephony.Sms.MESSAGE_TYPE_FAILED:
				// Only failed messages expose the resend button.
				holder.smsResentButton.setVisibility(View.VISIBLE);
				holder.composeBubbleMessageOtherType
						.setText(R.string.failed);
				break;
			case Telephony.Sms.MESSAGE_TYPE_QUEUED:
				holder.composeBubbleMessageOtherType
						.setText(R.string.queued);
				break;
			default:
				// Inbox and sent messages carry no status caption.
				holder.composeBubbleMessageOtherType.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}

		try {
			Long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
			SimpleDateFormat dateStringFormat;
			// Shows the weekday, month, day and time; messages older than six months get the year
			// in place of the weekday.
			dateStringFormat = new SimpleDateFormat("EEE, MMM d \u2022 h:mm a");

			Calendar sixMonthsAgo = Calendar.getInstance();
			sixMonthsAgo.add(Calendar.MONTH, -6);

			if (new Date(date).before(sixMonthsAgo.getTime())) {
				dateStringFormat = new SimpleDateFormat("MMM d, yyyy \u2022 h:mm a");
			}

			holder.composeBubbleTime.setText(dateStringFormat.format(date));
			// A complete status gets the double-tick icon and a pending one the forward icon. Other
			// statuses get none, and a freshly inflated view needs no clearing.
			if (cursor.getInt(cursor.getColumnIndexOrThrow("status")) == Telephony.Sms.STATUS_COMPLETE) { // delivered
				holder.composeBubbleTime.setCompoundDrawablePadding(15);
				holder.composeBubbleTime
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								null,
								mContext.getResources().getDrawable(
										R.drawable.baseline_done_all_black_18),
								null);

			} else if (cursor.getInt(cursor.getColumnIndexOrThrow("status")) == Telephony.Sms.STATUS_PENDING) { // sent
				holder.composeBubbleTime.setCompoundDrawablePadding(15);
				holder.composeBubbleTime
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								null,
								mContext.getResources().getDrawable(
										R.drawable.baseline_forward_black_18),
								null);
			}

		} catch (Exception e) {

		}

		if (msg_type == Telephony.Sms.MESSAGE_TYPE_INBOX) {
			try {
				// Only incoming rows get an avatar.
				String address = cursor.getString(cursor
						.getColumnIndexOrThrow("address"));
				if (address != null && !address.isEmpty()) {
					String[] contactDetails = getDisplayNameAndPhotoUri(address);

					try {
						holder.composeContactAvatar
								.setVisibility(View.VISIBLE);
						holder.composeTextAvatar.setVisibility(View.GONE);
						// When no photo loads, as with the empty URI that an unmatched lookup
						// returns, the catch below draws a text avatar instead.
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(
								mContext.getContentResolver(),
								Uri.parse(contactDetails[1]));
						holder.composeContactAvatar.setImageDrawable(
								new ImageCircular(bitmap, new ImageUtil()
										.dpToPx(mContext, 40)));
					} catch (Exception e) {
						holder.composeContactAvatar.setVisibility(View.GONE);
						holder.composeTextAvatar.setVisibility(View.VISIBLE);
						holder.composeTextAvatar
								.setBackgroundResource(R.drawable.round_bubble_left);

						// A known contact shows the first letter of the name in upper case, so
						// "alex" gives "A".
						if (contactDetails[0] != null && !contactDetails[0].isEmpty()) {
							holder.composeTextAvatar
									.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
							holder.composeTextAvatar.setPadding(0, 0, 0, 0);
							holder.composeTextAvatar
									.setText(contactDetails[0].substring(0, 1)
											.toUpperCase());
						} else {
							try {// unknown number but numeric
								// The last character decides the case: "+15551234" ends in "4" and
								// gets the person icon, while "Bank" ends in "k", so the parse
								// throws and "B" is shown.
								Integer.parseInt(String.valueOf(address
										.charAt(address.length() - 1)));
								holder.composeTextAvatar
										.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_white_24dp,0,0,0);
								holder.composeTextAvatar.setPadding(new ImageUtil().dpToPx(mContext, 8), 0, 0, 0);

								holder.composeTextAvatar.setText(null);
							} catch (Exception ex) {// non-numeric sender
								holder.composeTextAvatar
								.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
								holder.composeTextAvatar.setPadding(0, 0, 0, 0);
								holder.composeTextAvatar.setText(String.valueOf(address
										.charAt(0)).toUpperCase());
							}

						}
					}
				} else {
					// An empty or null address hides both avatar views.
					holder.composeContactAvatar.setVisibility(View.GONE);
					holder.composeTextAvatar.setVisibility(View.GONE);
				}

			} catch (Exception e) {

			}
		}
		return view;
	}

	/**
	 * Returns the display name and photo URI of the first contact that PhoneLookup matches to
	 * number. Both stay "" when nothing matches or the query throws, and the cursor is closed in
	 * every case.
	 */
	private String[] getDisplayNameAndPhotoUri(String number) {
		String[] nameAndPhotoUri = new String[2];
		nameAndPhotoUri[0] = "";
		nameAndPhotoUri[1] = "";
		Cursor c = null;
		try {
			// The number is encoded so that characters such as "#" cannot break the lookup path.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			ContentResolver contentResolver = mContext.getContentResolver();
			c = contentResolver.query(uri, new String[]{
					ContactsContract.PhoneLookup.DISPLAY_NAME,
					ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);

			if (c != null && c.moveToFirst()) {
				nameAndPhotoUri[0] = c.getString(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
				nameAndPhotoUri[1] = c.getString(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI));
			}
		} catch (Exception e) {

		} finally {
			if (c != null) {
				c.close();
			}
		}
		return nameAndPhotoUri;
	}
	
	/**
	 * Asks whether to resend the failed message whose _id the arguments hold, read into messageId.
	 */
	@SuppressLint("ValidFragment")
	public static class DialogResentConfirmation extends DialogFragment {

		/**
		 * Set from the arguments each time the dialog is created, and read by the resend handler.
		 */
		long messageId;

		/**
		 * No-argument constructor that the system needs to recreate the fragment; the id still
		 * comes from the saved arguments.
		 */
		public DialogResentConfirmation() {
		}

		DialogResentConfirmation(long id) {
			Bundle args = new Bundle();
			args.putLong("_id", id);
			setArguments(args);
		}

		@NonNull
        @Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			messageId = getArguments().getLong("_id");

			return new AlertDialog.Builder(getActivity())
					.setTitle(
							getResources().getString(R.string.failed_to_send))
					.setMessage(
							getResources().getString(
									R.string.failed_to_send_message_try_again))
					.setPositiveButton(
							getResources().getString(
									R.string.btn_try_again),
							new DialogInterface.OnClickListener() {
								@SuppressLint("InlinedApi")
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Cursor c = null;
									try {
										// Looks the message up in the failed box by _id, and
										// resends only if a row with a non-empty body is found.
										c = getActivity().getContentResolver()
												.query(Uri
														.parse("content://sms/failed"),
														new String[] { "body",
																"address" },
														"_id=" + messageId, null,
														null);
										if (c != null && c.moveToFirst()) {
											String msgBody = c.getString(c
													.getColumnIndexOrThrow("body"));
											String msgAddress = c.getString(c
													.getColumnIndexOrThrow("address"));
											if (msgBody != null
													&& !msgBody.isEmpty()) {
												try {
													// The failed row is deleted only after send returns
													// without throwing. On failure the row stays and a
													// toast is shown.
													new ComposeSmsSentAction()
															.send(getActivity()
																	.getApplicationContext(),
																	msgAddress,
																	msgBody, 1);
													getActivity().getContentResolver().delete(Uri.parse("content://sms/" + messageId), null, null); // delete
												} catch (Exception s) {
													Toast.makeText(
															getActivity()
																	.getApplicationContext(),
																	R.string.sending_failed,
															Toast.LENGTH_SHORT)
															.show();
												}

											}
										}
									} catch (Exception e) {

									} finally {
										if (c != null) {
											c.close();
										}
									}
								}
							})
					.setNegativeButton(
							getResources().getString(
									R.string.btn_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Cancel only dismisses, so the failed row stays and can be
									// retried later.
									DialogResentConfirmation.this.dismiss();
								}
							}).create();
		}
	}


}
