/*
 * Binds each row of a call-log Cursor to a calls_log_item view, showing the number, cached caller
 * name, call-type icon, avatar colour and elapsed time. getView moves the shared cursor to the
 * requested position before reading, so the cursor must stay open and unchanged while the list is
 * displayed. Highlight and checkbox state come from the static BlacklistCallsLog.selectionPosition
 * collection, matched against the position as a string.
 */
package com.lorroria.android.eb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MyCallsCursorAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Cursor cursor;
    private Context mContext;

    MyCallsCursorAdapter(Context context, Cursor cursor){
        this.mContext = context;
        this.cursor = cursor;
        this.inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Row count is the cursor's row count. getItem returns null and the id is the position, so
        // callers must address rows by position.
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
     * Caches the row's views so a recycled row, found through its tag, skips findViewById.
     */
    class Holder{
        TextView callsTextAvatar, logCallsNumber, logCallType, logCallerName, logCallPeriod;
        CheckBox callsCheckbox;
        RelativeLayout callsLogItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every column read below uses the cursor's current row, so this move must come first.
        cursor.moveToPosition(position);
        @SuppressLint("ViewHolder") View rowView = null;
        Holder holder;
        if(convertView == null){
            rowView = inflater.inflate(R.layout.calls_log_item, parent, false);
            holder = new Holder();
            holder.callsTextAvatar = rowView.findViewById(R.id.callsTextAvatar);
            holder.logCallsNumber = rowView.findViewById(R.id.logCallsNumber);
            holder.logCallType = rowView.findViewById(R.id.logCallType);
            holder.logCallerName = rowView.findViewById(R.id.logCallerName);
            holder.logCallPeriod = rowView.findViewById(R.id.logCallPeriod);
            holder.callsLogItem = rowView.findViewById(R.id.callsLogItem);
            holder.callsCheckbox = rowView.findViewById(R.id.callsCheckbox);
            rowView.setTag(holder);
        }else{
            // A recycled view still shows the previous row, so every field is set again below.
            rowView = convertView;
            holder = (Holder) rowView.getTag();
        }
        MyUtil myUtil = new MyUtil();

        //For Selection
        try {
            // Positions are stored as strings, hence String.valueOf. An exception leaves the
            // previous background and check state.
            if (BlacklistCallsLog.selectionPosition.contains(String.valueOf(position))) {
                holder.callsLogItem.setBackgroundColor(mContext.getColor(R.color.list_item_selected_background));
                holder.callsCheckbox.setChecked(true);
            } else {
                holder.callsLogItem.setBackgroundColor(mContext.getColor(R.color.list_item_background));
                holder.callsCheckbox.setChecked(false);
            }
        }catch (Exception ignored){}

        try {
            // getColumnIndexOrThrow throws if a column is missing, and the catch below then skips
            // the rest of this row's binding.
            String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
            holder.logCallsNumber.setText(phoneNumber);

            // An empty or null number has no last digit and gets the default avatar colour.
            String numberLastDigit = phoneNumber == null || phoneNumber.isEmpty() ? "" : String.valueOf(phoneNumber.charAt(phoneNumber.length() - 1));
            int avatarLogic = myUtil.avatarBackgroundLogic(numberLastDigit);
            int avatarResourceId = mContext.getResources().getIdentifier("round_" + avatarLogic, "drawable", mContext.getPackageName());
            holder.callsTextAvatar.setBackgroundResource(avatarResourceId);

            int callTypeCode = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE));
            // Every type other than incoming or outgoing, such as rejected or voicemail, is shown
            // with the missed-call text and icon.
            if(callTypeCode == CallLog.Calls.INCOMING_TYPE){
                holder.logCallType.setText(R.string.incoming_call);
                holder.callsTextAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.round_phone_callback_white_24, 0, 0, 0);
            }else if(callTypeCode == CallLog.Calls.OUTGOING_TYPE){
                holder.logCallType.setText(R.string.outgoing_call);
                holder.callsTextAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.round_phone_forwarded_white_24, 0, 0, 0);
            }else{
                holder.logCallType.setText(R.string.missed_call);
                holder.callsTextAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.round_phone_missed_white_24, 0, 0, 0);
            }

            // CACHED_NAME can be null for unknown numbers, and setText(null) shows an empty field.
            String callerName = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
            holder.logCallerName.setText(callerName);

            // DATE is epoch milliseconds; getTimeDifference turns it into the relative period
            // text.
            long callLongDate = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE));
            holder.logCallPeriod.setText(myUtil.getTimeDifference(mContext, callLongDate));

        }catch (Exception ignored){}




        return rowView;
    }
}
