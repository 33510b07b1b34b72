/*
 * Binds each row of an SMS Cursor to an sms_log_item view, showing the sender address, elapsed
 * time, resolved sender name, message body and an avatar colour. getView moves the shared cursor
 * to the requested position and reuses a Holder stored as the view's tag. Highlight and checkbox
 * state come from the static BlacklistSmsLog.selectionPosition collection, matched against the
 * position as a string.
 */
package com.lorroria.android.eb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MySmsCursorAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Cursor cursor;
    private Context mContext;

    MySmsCursorAdapter(Context context, Cursor cursor){
        this.mContext = context;
        this.cursor = cursor;
        this.inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Row count is the cursor's row count; getItem returns null and the id is the position.
        return cursor.getCount();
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
     * Holder caches this row's views and is kept as the view's tag for recycling.
     */
    class Holder{
        TextView smsTextAvatar, logSmsNumber, logSmsTimePeriod, smsLogCallerName, smsLogMessage;
        CheckBox smsCheckbox;
        RelativeLayout smsLogItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // All column reads below use the cursor's current row, so this move must come first.
        cursor.moveToPosition(position);
        @SuppressLint("ViewHolder") View rowView = null;
        Holder holder;
        if(convertView == null){
            rowView = inflater.inflate(R.layout.sms_log_item, parent, false);
            holder = new Holder();
            holder.smsTextAvatar = rowView.findViewById(R.id.smsTextAvatar);
            holder.logSmsNumber = rowView.findViewById(R.id.logSmsNumber);
            holder.logSmsTimePeriod = rowView.findViewById(R.id.logSmsTimePeriod);
            holder.smsLogCallerName = rowView.findViewById(R.id.smsLogCallerName);
            holder.smsLogMessage = rowView.findViewById(R.id.smsLogMessage);
            holder.smsLogItem = rowView.findViewById(R.id.smsLogItem);
            holder.smsCheckbox = rowView.findViewById(R.id.smsCheckbox);
            rowView.setTag(holder);
        }else{
            // A recycled view still shows the previous message, so each field is set again below.
            rowView = convertView;
            holder = (Holder) rowView.getTag();
        }
        MyUtil myUtil = new MyUtil();

        //For Selection
        try {
            // Positions are stored as strings; an exception leaves the previous background and
            // check state.
            if (BlacklistSmsLog.selectionPosition.contains(String.valueOf(position))) {
                holder.smsLogItem.setBackgroundColor(mContext.getColor(R.color.list_item_selected_background));
                holder.smsCheckbox.setChecked(true);
            } else {
                holder.smsLogItem.setBackgroundColor(mContext.getColor(R.color.list_item_background));
                holder.smsCheckbox.setChecked(false);
            }
        }catch (Exception ignored){}

        try{
            // ADDRESS is the other party's number; a missing column throws and the catch skips the
            // rest of the row.
            String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
            holder.logSmsNumber.setText(phoneNumber);

            // An empty or null address has no last digit and gets the default avatar colour.
            String numberLastDigit = phoneNumber == null || phoneNumber.isEmpty() ? "" : String.valueOf(phoneNumber.charAt(phoneNumber.length() - 1));
            int avatarLogic = myUtil.avatarBackgroundLogic(numberLastDigit);
            // getIdentifier returns 0 if no "round_N" drawable exists for the computed suffix.
            int avatarResourceId = mContext.getResources().getIdentifier("round_" + avatarLogic, "drawable", mContext.getPackageName());
            holder.smsTextAvatar.setBackgroundResource(avatarResourceId);

            // DATE is epoch milliseconds; getTimeDifference turns it into the relative period
            // text.
            long smsLongDate = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE));
            holder.logSmsTimePeriod.setText(myUtil.getTimeDifference(mContext, smsLongDate));

            // The name does not come from a cursor column: MyUtil.getSenderName resolves it from
            // the address each time the row is bound.
            String callerName = myUtil.getSenderName(mContext, phoneNumber);
            holder.smsLogCallerName.setText(callerName);

            // BODY is shown as the full message text.
            String msg = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.BODY));
            holder.smsLogMessage.setText(msg);

        } catch (Exception ignored){}

        return rowView;
    }
}
