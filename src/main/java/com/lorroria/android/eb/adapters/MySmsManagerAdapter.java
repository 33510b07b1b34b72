/*
 * Binds a cursor of SMS conversation rows to list rows, each showing a contact name or formatted
 * address, the message snippet, the date, the read state through the typeface, and an avatar.
 * getView resolves each row's recipient_ids to an address through the canonical-address provider,
 * then looks that address up in contacts for a display name and photo URI. Recycled row views keep
 * their child views in a Holder tag. The adapter repositions the cursor it is given but never
 * closes it.
 */
package com.lorroria.android.eb.adapters;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorroria.android.eb.R;
import com.lorroria.android.eb.helpers.ImageCircular;
import com.lorroria.android.eb.helpers.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MySmsManagerAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Shared with the caller; getView moves it, so its position is whichever row was drawn last.
     */
    private Cursor cursor;

    public MySmsManagerAdapter(Context context, Cursor cursor) {
        this.mContext = context;
        this.cursor = cursor;
        this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        // Always returns null, so callers must rely on getItemId, which is the row position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InlinedApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Must run first so that every column read below targets this row.
        cursor.moveToPosition(position);

        Holder holder;

        // A row view is inflated once and its children are cached in the Holder; a recycled view
        // keeps the settings of an earlier row, so typeface, visibility, padding and text are set
        // on every path below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_sms_manager_row, parent, false);
            holder = new Holder();

            holder.phoneNumber = convertView.findViewById(R.id.smsContactNumber);
            holder.textMessage = convertView.findViewById(R.id.smsMessage);
            holder.contactAvatar = convertView.findViewById(R.id.contactAvatar);
            holder.textAvatar = convertView.findViewById(R.id.textAvatar);
            holder.smsDate = convertView.findViewById(R.id.smsDate);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Address of SMS's Sender
        String smsAddress = null;
        //call method to get the address
        long recipientAddress = 0;
        try {
            // If the column is missing or unreadable, the id stays 0 and the lookup below still
            // runs with it.
            recipientAddress = cursor.getLong(cursor.getColumnIndexOrThrow("recipient_ids"));
        } catch (Exception ignored) {
        }
        try {
            smsAddress = getPhoneNumber(recipientAddress);
        } catch (Exception ignored) {
        }

        String[] nameAndPhotoUri = new String[]{null, null};
        try {
            nameAndPhotoUri = getDisplayNameAndPhotoUri(smsAddress);
        } catch (Exception ignored) {
        }

        // Shown by preference: contact name, then the formatted address, then the anonymous string
        // when there is no address at all.
        String displayName = nameAndPhotoUri[0];
        if (displayName != null && !displayName.isEmpty())
            holder.phoneNumber.setText(displayName);
        else if (smsAddress != null && !smsAddress.isEmpty()) {

            String formattedAddress = smsAddress;
            try {
                // Only dialable addresses are formatted, and only on API 21 and above, using the
                // default locale's country; a null or empty result falls back to the raw address.
                if (numberIsDialable(smsAddress)) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        formattedAddress = PhoneNumberUtils.formatNumber(smsAddress, Locale.getDefault().getCountry());
                    else
                        formattedAddress = smsAddress;

                    if (formattedAddress == null || formattedAddress.isEmpty())
                        formattedAddress = smsAddress;
                }

            } catch (Exception ignored) {
                formattedAddress = smsAddress;
            }

            holder.phoneNumber.setText(formattedAddress);
        } else
            holder.phoneNumber.setText(mContext.getResources().getString(R.string.anonymous));

        try {
            int isSmsRead = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.READ));
            // A read value of 0 marks an unread conversation, shown in bold with up to three
            // snippet lines instead of one.
            if (isSmsRead == 0) {
                holder.phoneNumber.setTypeface(Typeface.DEFAULT_BOLD);
                holder.textMessage.setTypeface(Typeface.DEFAULT_BOLD);
                holder.textMessage.setMaxLines(3);
            } else {
                holder.phoneNumber.setTypeface(Typeface.DEFAULT);
                holder.textMessage.setTypeface(Typeface.DEFAULT);
                holder.textMessage.setMaxLines(1);
            }
        } catch (Exception ignored) {
        }

        try {
            holder.textMessage.setText(cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.Conversations.SNIPPET)));
        } catch (Exception ignored) {
        }

        try {
            Long dateMillis = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE));
            // Shows day, short month and 12-hour time with AM/PM, without the year.
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM, hh:mm a");
            holder.smsDate.setText(formatter.format(dateMillis));
        } catch (Exception ignored) {
        }

        if (smsAddress != null && !smsAddress.isEmpty())
            try {
                holder.contactAvatar.setVisibility(View.VISIBLE);
                holder.textAvatar.setVisibility(View.GONE);
                String uri = nameAndPhotoUri[1];
                // Any failure to load the contact photo, including a contact with no photo, drops
                // to the text avatar in the catch block.
                Bitmap original = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(uri));

                ImageCircular imageCircular = new ImageCircular(original, new ImageUtil().dpToPx(mContext, 40));
                holder.contactAvatar.setImageDrawable(imageCircular);
            } catch (Exception e) {
                holder.contactAvatar.setVisibility(View.GONE);
                holder.textAvatar.setVisibility(View.VISIBLE);

                // The background follows the last character of the address; for "+15551234" it is
                // "4", giving drawable round_4.
                String num = String.valueOf(smsAddress.charAt(smsAddress.length() - 1));
                int bgNum = avatarBackgroundLogic(num);
                int id = mContext.getResources().getIdentifier("round_" + bgNum, "drawable", mContext.getPackageName());
                holder.textAvatar.setBackgroundResource(id);
                if (displayName != null && !displayName.isEmpty()) {
                    holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.textAvatar.setPadding(0, 0, 0, 0);
                    // A known contact gets the first letter of its name in upper case, with no
                    // icon or padding.
                    holder.textAvatar.setText(displayName.substring(0, 1).toUpperCase());
                } else {
                    String lastNumLogic = String.valueOf(smsAddress.charAt(smsAddress.length() - 1));
                    try {
                        // a numeric address gets the person icon, anything else its first letter
                        Integer.parseInt(lastNumLogic);
                        holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_white_24dp, 0, 0, 0);
                        holder.textAvatar.setPadding(new ImageUtil().dpToPx(mContext, 8), 0, 0, 0);
                        holder.textAvatar.setText(null);
                    } catch (Exception ex) {
                        holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.textAvatar.setPadding(0, 0, 0, 0);
                        // A non-numeric sender such as "bank" shows its first character in upper
                        // case, "B".
                        holder.textAvatar.setText(String.valueOf(smsAddress.charAt(0)).toUpperCase());
                    }
                }
            }
        else
            try {
                // With no address the avatar is always the person icon on the fixed round_3
                // background.
                holder.contactAvatar.setVisibility(View.GONE);
                holder.textAvatar.setVisibility(View.VISIBLE);
                int id = mContext.getResources().getIdentifier("round_" + 3, "drawable", mContext.getPackageName());
                holder.textAvatar.setBackgroundResource(id);
                holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_white_24dp, 0, 0, 0);
                holder.textAvatar.setPadding(new ImageUtil().dpToPx(mContext, 8), 0, 0, 0);
                holder.textAvatar.setText(null);
            } catch (Exception ignored) {
            }


        return convertView;
    }

    @SuppressLint("InlinedApi")
    private String getPhoneNumber(long recipient_id) {
        Cursor canonicalCursor = null;
        String phoneNumber = "";
        try {
            canonicalCursor = mContext.getContentResolver().query(
                    ContentUris.withAppendedId(Uri.parse("content://mms-sms/canonical-address"), recipient_id),
                    new String[]{Telephony.Sms.ADDRESS}, null, null, null);
            if (canonicalCursor != null && canonicalCursor.moveToFirst()) {
                phoneNumber = canonicalCursor.getString(canonicalCursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
            }
        } catch (Exception ignored) {
        } finally {
            if (canonicalCursor != null) {
                canonicalCursor.close();
            }
        }
        return phoneNumber;
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    class Holder {
        TextView phoneNumber;
        TextView textMessage;
        ImageView contactAvatar;
        TextView textAvatar;
        TextView smsDate;
    }

    /**
     * Returns {name, photo URI}; both stay "" when no contact matches or the query throws, and a
     * matched contact without a photo gives null for the URI.
     */
    private String[] getDisplayNameAndPhotoUri(String phoneNumber) {
        Cursor phones = null;
        String[] data = new String[]{"", ""};
        try {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            String[] mPhoneNumberProjection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI

            };
            phones = mContext.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
            if (phones != null && phones.moveToFirst()) {
                int name_index = phones.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME);
                int photoUri_index = phones.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI);
                data[0] = phones.getString(name_index);
                data[1] = phones.getString(photoUri_index);
            }
        } catch (Exception exception) {
            return data;
        } finally {
            if (phones != null) {
                phones.close();
            }
        }

        return data;
    }

    /**
     * Maps one character to a background index from 0 to 9: digits map to themselves, letters go
     * in groups of three with 3 skipped (j, k, l give 4), y and z give 9, and anything else gives
     * 5.
     */
    private int avatarBackgroundLogic(String str) {
        int bgNum = 9;

        if (str.equalsIgnoreCase("0"))
            bgNum = 0;
        else if (str.equalsIgnoreCase("1"))
            bgNum = 1;
        else if (str.equalsIgnoreCase("2"))
            bgNum = 2;
        else if (str.equalsIgnoreCase("3"))
            bgNum = 3;
        else if (str.equalsIgnoreCase("4"))
            bgNum = 4;
        else if (str.equalsIgnoreCase("5"))
            bgNum = 5;
        else if (str.equalsIgnoreCase("6"))
            bgNum = 6;
        else if (str.equalsIgnoreCase("7"))
            bgNum = 7;
        else if (str.equalsIgnoreCase("8"))
            bgNum = 8;
        else if (str.equalsIgnoreCase("9"))
            bgNum = 9;
        else if (str.equalsIgnoreCase("a") || str.equalsIgnoreCase("b") || str.equalsIgnoreCase("c"))
            bgNum = 0;
        else if (str.equalsIgnoreCase("d") || str.equalsIgnoreCase("e") || str.equalsIgnoreCase("f"))
            bgNum = 1;
        else if (str.equalsIgnoreCase("g") || str.equalsIgnoreCase("h") || str.equalsIgnoreCase("i"))
            bgNum = 2;
        else if (str.equalsIgnoreCase("j") || str.equalsIgnoreCase("k") || str.equalsIgnoreCase("l"))
            bgNum = 4;
        else if (str.equalsIgnoreCase("m") || str.equalsIgnoreCase("n") || str.equalsIgnoreCase("o"))
            bgNum = 5;
        else if (str.equalsIgnoreCase("p") || str.equalsIgnoreCase("q") || str.equalsIgnoreCase("r"))
            bgNum = 6;
        else if (str.equalsIgnoreCase("s") || str.equalsIgnoreCase("t") || str.equalsIgnoreCase("u"))
            bgNum = 7;
        else if (str.equalsIgnoreCase("v") || str.equalsIgnoreCase("w") || str.equalsIgnoreCase("x"))
            bgNum = 8;
        else if (str.equalsIgnoreCase("y") || str.equalsIgnoreCase("z"))
            bgNum = 9;
        else
            bgNum = 5;

        return bgNum;
    }

    /**
     * Strips formatting characters first, then requires every remaining character to pass
     * isDialable; "(555) 123-4567" becomes "5551234567" and passes, while "Bank" fails.
     */
    private boolean numberIsDialable(String address) {
        String tempAddressForChecking = normalizePhoneNumberSpaceOut(address);
        boolean numberIsDialable = true;
        for (int i = 0; i < tempAddressForChecking.length(); i++) {
            char dialableChar = tempAddressForChecking.charAt(i);
            if (!PhoneNumberUtils.isDialable(dialableChar)) {
                numberIsDialable = false;
                break;
            }
        }
        return numberIsDialable;
    }

    /**
     * Only upper-case "N" is removed, so lower-case letters remain and make the address
     * non-dialable.
     */
    private String normalizePhoneNumberSpaceOut(String phoneNumber) {
        phoneNumber = phoneNumber.replace("(", "");
        phoneNumber = phoneNumber.replace("/", "");
        phoneNumber = phoneNumber.replace(")", "");
        phoneNumber = phoneNumber.replace("N", "");
        phoneNumber = phoneNumber.replace(",", "");
        phoneNumber = phoneNumber.replace(".", "");
        phoneNumber = phoneNumber.replace("*", "");
        phoneNumber = phoneNumber.replace(";", "");
        phoneNumber = phoneNumber.replace("#", "");
        phoneNumber = phoneNumber.replace("-", "");
        phoneNumber = phoneNumber.replace(" ", "");
        return phoneNumber;
    }
}
