/*
 * Binds rows of a blacklist Cursor, with "PhoneNumber" and "CallerName" columns, to blacklist_item
 * views. Each row shows the number, an optional caller name and an avatar whose colour and person
 * icon are chosen from the number's last character. Like the log adapters, getView repositions the
 * shared cursor and reuses a Holder kept in the view's tag. Highlighting follows the static
 * MainActivity.selectionPosition collection, matched against the position as a string; this
 * adapter has no checkbox.
 */
package com.lorroria.android.eb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MyCursorAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Cursor cursor;
    private Context mContext;

    MyCursorAdapter(Context context, Cursor cursor){
        this.mContext = context;
        this.cursor = cursor;
        this.inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Row count is the cursor's row count; getItem returns null and the id is the position.
        return this.cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Views found once when the row is inflated and reused for recycled rows through the tag.
     */
    class Holder{
        TextView blacklistNumber, blacklistCallerName, textAvatar;
        RelativeLayout blacklistItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions the shared cursor on the requested row before any column is read.
        cursor.moveToPosition(position);
        @SuppressLint("ViewHolder") View rowView = null;
        final Holder holder;
        if(convertView == null){
            rowView = this.inflater.inflate(R.layout.blacklist_item, parent, false);
            holder = new Holder();

            holder.blacklistNumber = rowView.findViewById(R.id.blacklistNumber);
            holder.blacklistCallerName = rowView.findViewById(R.id.blacklistCallerName);
            holder.textAvatar = rowView.findViewById(R.id.textAvatar);
            holder.blacklistItem = rowView.findViewById(R.id.blacklistItem);

            rowView.setTag(holder);
        } else{
            // A recycled view keeps the previous row's text, visibility and padding until they are
            // set again below.
            rowView = convertView;
            holder = (Holder) rowView.getTag();
        }
        MyUtil myUtil = new MyUtil();

        //For Selection
        if (MainActivity.selectionPosition.contains(String.valueOf(position))) {
            holder.blacklistItem.setBackgroundColor(mContext.getColor(R.color.list_item_selected_background));
        } else {
            holder.blacklistItem.setBackgroundColor(mContext.getColor(R.color.list_item_background));
        }
        try {
            // Column names are literal strings and must match the blacklist table; a missing
            // column throws and the outer catch skips the rest of the row.
            String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("PhoneNumber"));
            holder.blacklistNumber.setText(phoneNumber);

            // An empty or null number has no last digit and gets the default avatar colour.
            String numberLastDigit = phoneNumber == null || phoneNumber.isEmpty() ? "" : String.valueOf(phoneNumber.charAt(phoneNumber.length() - 1));

            int avatarLogic = myUtil.avatarBackgroundLogic(numberLastDigit);

            // Builds the drawable name "round_N" from avatarLogic; getIdentifier returns 0 if no
            // drawable has that name.
            int avatarResourceId = mContext.getResources().getIdentifier("round_" + avatarLogic, "drawable", mContext.getPackageName());
            holder.textAvatar.setBackgroundResource(avatarResourceId);

            // Picks the person icon whose suffix matches avatarLogic for values 0 to 9; any other
            // value leaves the icon already on the view.
            if(avatarLogic == 0) holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.round_person_white_24_round_0, 0, 0, 0);
            else if(avatarLogic == 1) holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.round_person_white_24_round_1, 0, 0, 0);
            else if(avatarLogic == 2) holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.round_person_white_24_round_2, 0, 0, 0);
            else if(avatarLogic == 3) holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.round_person_white_24_round_3, 0, 0, 0);
            else if(avatarLogic == 4) holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.round_person_white_24_round_4, 0, 0, 0);
            else if(avatarLogic == 5) holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.round_person_white_24_round_5, 0, 0, 0);
            else if(avatarLogic == 6) holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.round_person_white_24_round_6, 0, 0, 0);
            else if(avatarLogic == 7) holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.round_person_white_24_round_7, 0, 0, 0);
            else if(avatarLogic == 8) holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.round_person_white_24_round_8, 0, 0, 0);
            else if(avatarLogic == 9) holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.round_person_white_24_round_9, 0, 0, 0);

            try{
                // The name is shown only when non-empty. A null name throws in length(), and the
                // catch below treats it like an empty name.
                String callerName = cursor.getString(cursor.getColumnIndexOrThrow("CallerName"));
                if(callerName.length() > 0){
                    holder.blacklistCallerName.setVisibility(View.VISIBLE);
                    holder.blacklistCallerName.setText(callerName);
                    // With a name shown, the number has no top padding; without one, it is pushed
                    // down by dpToPx's value.
                    holder.blacklistNumber.setPadding(0, 0, 0, 0);
                }else{
                    holder.blacklistCallerName.setVisibility(View.GONE);
                    holder.blacklistNumber.setPadding(0, myUtil.dpToPx(mContext), 0, 0);
                }
            }catch (Exception e){
                holder.blacklistCallerName.setVisibility(View.GONE);
                holder.blacklistNumber.setPadding(0, myUtil.dpToPx(mContext), 0, 0);
            }

        }catch (Exception ignored){}
        return rowView;
    }
}
