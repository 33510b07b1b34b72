/*
 * Binds rows of a phone-contacts cursor into list rows that show the display name, the number, a
 * readable number-type label and an avatar. getView moves the shared cursor to the requested
 * position, then reads each column in its own try block, so a failing column leaves only that
 * field unset. The avatar first tries the contact's thumbnail URI. On any failure it shows a text
 * avatar with a round colored background, picked by avatarBackgroundLogic from the number's last
 * character. The cursor comes from the caller and is never closed here.
 */
package com.lorroria.android.eb;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorroria.android.eb.helpers.ImageCircular;

public class NewConversationAdapter extends BaseAdapter {

    Context mContext;
    /**
     * Shared by every row; getView repositions it on each call, so its position is that of the
     * last row bound.
     */
    Cursor cursor;
    LayoutInflater inflater;


    public NewConversationAdapter(Context c, Cursor cursor) {
        mContext = c;
        this.cursor = cursor;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed; row data is read straight from the cursor inside getView.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The ID is the list position, not a contact ID, so it follows the row's place rather than
        // the contact when the cursor content changes.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Every read below uses the cursor's current row, so this must come first; otherwise a
        // recycled view would show another row's data.
        cursor.moveToPosition(position);

        Holder holder;

        // Child views are looked up only when a row is inflated; recycled views carry their Holder
        // in the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.new_conversation_row, parent, false);
            holder = new Holder();
            holder.newConversationContactName = view.findViewById(R.id.newConversationContactName);
            holder.newConversationContactNumber = view.findViewById(R.id.newConversationContactNumber);
            holder.newConversationContactType = view.findViewById(R.id.newConversationContactType);
            holder.newConversationTextAvatar = view.findViewById(R.id.newConversationTextAvatar);
            holder.newConversationContactAvatar = view.findViewById(R.id.newConversationContactAvatar);

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // Starts as empty so the avatar fallback always has a value, even when the column read
        // throws; getString may still return null, which the checks below handle.
        String contactName = "";
        try {
            contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            holder.newConversationContactName.setText(contactName);
        } catch (Exception e) {
        }

        String contactNumber = "";
        try {
            contactNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
            holder.newConversationContactNumber.setText(contactNumber);
        } catch (Exception e) {
        }

        try {
            // The stored integer type becomes a label through getNumberType, for example
            // TYPE_MOBILE gives "Mobile".
            int numberType = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE));
            String contactType = getNumberType(numberType);
            holder.newConversationContactType.setText(contactType);
        } catch (Exception e) {
        }

        try {
            // The photo view is shown up front; any exception in this block, such as a missing
            // column or a thumbnail that cannot be loaded, switches to the text avatar in the
            // catch.
            holder.newConversationContactAvatar.setVisibility(View.VISIBLE);
            holder.newConversationTextAvatar.setVisibility(View.GONE);
            String imageUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));

            Bitmap bitmapImage = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(imageUri));
            // The size passed is 40dp converted to pixels, for example 80 at density 2.0.
            holder.newConversationContactAvatar.setImageDrawable(new ImageCircular(bitmapImage, dpToPx(40)));

        } catch (Exception e) {
            holder.newConversationContactAvatar.setVisibility(View.GONE);
            holder.newConversationTextAvatar.setVisibility(View.VISIBLE);

            // The number's last character chooses the background, so "555-0127" gives "7" and the
            // drawable round_7; a null or empty number passes "", which maps to 3.
            int backgroundNumber = avatarBackgroundLogic(contactNumber == null || contactNumber.isEmpty() ? "" : String.valueOf(contactNumber.charAt(contactNumber.length() - 1)));
            // The drawable is looked up by name at runtime; getIdentifier returns 0 when no
            // round_N drawable exists.
            int backgroundId = mContext.getResources().getIdentifier("round_" + backgroundNumber, "drawable", mContext.getPackageName());
            holder.newConversationTextAvatar.setBackgroundResource(backgroundId);

            // A named contact shows the upper-cased first letter, for example "maria" gives "M".
            // Icon and padding are reset because a recycled view may still carry the person icon.
            if (contactName != null && !contactName.isEmpty()) {
                holder.newConversationTextAvatar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.newConversationTextAvatar.setPadding(0, 0, 0, 0);
                holder.newConversationTextAvatar.setText(contactName.substring(0, 1).toUpperCase());
            } else {
                // For an unnamed contact, a number ending in a digit gets the generic person icon
                // inset 8dp from the left. An empty or null number also throws on the parse below
                // and lands in the catch.
                try {
                    // Throws when the number ends with a non-digit, falling back to a letter avatar
                    Integer.parseInt(String.valueOf(contactNumber.charAt(contactNumber.length() - 1)));
                    holder.newConversationTextAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_white_24dp, 0, 0, 0);
                    holder.newConversationTextAvatar.setPadding(dpToPx(8), 0, 0, 0);
                    holder.newConversationTextAvatar.setText(null);

                } catch (Exception eI) {

                    holder.newConversationTextAvatar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.newConversationTextAvatar.setPadding(0, 0, 0, 0);
                    // Otherwise the avatar shows the number's first character upper-cased, for
                    // example "info" gives "I", or no text when the number is empty.
                    holder.newConversationTextAvatar.setText(contactNumber == null || contactNumber.isEmpty() ? null : String.valueOf(contactNumber.charAt(0)).toUpperCase());
                }
            }

        }


        return view;
    }


    /**
     * Caches a row's child views so findViewById runs once per inflated view rather than on every
     * bind.
     */
    class Holder {
        TextView newConversationContactName, newConversationContactNumber, newConversationContactType;
        TextView newConversationTextAvatar;
        ImageView newConversationContactAvatar;
    }


    /**
     * Any value not listed falls back to "Other", the same label as TYPE_OTHER; the labels are
     * fixed English strings, not resources.
     */
    private String getNumberType(int numberType) {
        String type;
        switch (numberType) {

            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                type = "Custom";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                type = "Home";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                type = "Mobile";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                type = "Work";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                type = "Fax work";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                type = "Fax home";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                type = "Pager";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                type = "Other";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                type = "Callback";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                type = "Car";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                type = "Company main";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                type = "Isdn";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                type = "Main";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                type = "Other fax";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                type = "Radio";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                type = "Telex";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                type = "TTY TDD";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                type = "Work mobile";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                type = "Work pager";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                type = "Assistant";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                type = "MMS";
                break;

            default:
                type = "Other";
                break;


        }

        return type;
    }

    private int dpToPx(int dp) {

        // Pixels are dp times the display density, rounded, so 8dp at density 2.625 gives 21.
        float density = mContext.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);

    }

    /**
     * Maps one character, ignoring case, to a background index 0–9. Digits map to themselves.
     * Letters go in groups of three: a–c 0, d–f 1, g–i 2, j–l 4, up to y–z 9, so letters never
     * give 3. Anything else, including "" or "+", keeps the default 3.
     */
    private int avatarBackgroundLogic(String c) {

        int bLogic = 3;
        if (c.equalsIgnoreCase("0")) {
            bLogic = 0;
        } else if (c.equalsIgnoreCase("1")) {
            bLogic = 1;
        } else if (c.equalsIgnoreCase("2")) {
            bLogic = 2;
        } else if (c.equalsIgnoreCase("3")) {
            bLogic = 3;
        } else if (c.equalsIgnoreCase("4")) {
            bLogic = 4;
        } else if (c.equalsIgnoreCase("5")) {
            bLogic = 5;
        } else if (c.equalsIgnoreCase("6")) {
            bLogic = 6;
        } else if (c.equalsIgnoreCase("7")) {
            bLogic = 7;
        } else if (c.equalsIgnoreCase("8")) {
            bLogic = 8;
        } else if (c.equalsIgnoreCase("9")) {
            bLogic = 9;
        } else if (c.equalsIgnoreCase("a") || c.equalsIgnoreCase("b") || c.equalsIgnoreCase("c")) {
            bLogic = 0;
        } else if (c.equalsIgnoreCase("d") || c.equalsIgnoreCase("e") || c.equalsIgnoreCase("f")) {
            bLogic = 1;
        } else if (c.equalsIgnoreCase("g") || c.equalsIgnoreCase("h") || c.equalsIgnoreCase("i")) {
            bLogic = 2;
        } else if (c.equalsIgnoreCase("j") || c.equalsIgnoreCase("k") || c.equalsIgnoreCase("l")) {
            bLogic = 4;
        } else if (c.equalsIgnoreCase("m") || c.equalsIgnoreCase("n") || c.equalsIgnoreCase("o")) {
            bLogic = 5;
        } else if (c.equalsIgnoreCase("p") || c.equalsIgnoreCase("q") || c.equalsIgnoreCase("r")) {
            bLogic = 6;
        } else if (c.equalsIgnoreCase("s") || c.equalsIgnoreCase("t") || c.equalsIgnoreCase("u")) {
            bLogic = 7;
        } else if (c.equalsIgnoreCase("v") || c.equalsIgnoreCase("w") || c.equalsIgnoreCase("x")) {
            bLogic = 8;
        } else if (c.equalsIgnoreCase("y") || c.equalsIgnoreCase("z")) {
            bLogic = 9;
        }

        return bLogic;

    }


}
