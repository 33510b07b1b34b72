/*
 * Lists up to 50 of the newest call-log entries, each with its number, a call-type label, the
 * cached name and a relative time, so one can be picked for the blacklist. onCreate fills the data
 * table from the call-log cursor, copies each row into a map and binds the maps to the row layout
 * through a SimpleAdapter. A tap opens BlackListNewItem prefilled with that call's number and name
 * and closes this list.
 */
package com.lorroria.android.eb;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BlackListRecentCallList extends ListActivity{
	
	private SimpleAdapter sa;
	final String[] projection = new String[] {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE};
	/**
	 * LIMIT 50 is appended to the sort order string, so the query that reaches the call log
	 * carries a row limit.
	 */
	String strOrder = CallLog.Calls.DATE + " DESC LIMIT 50";
	String[][] data = null;
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	String timeBefore = "";
	long timeDifference;
	long diffSeconds;
	int type;
	String callType ="";
	String name ="";
	int dataRow = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.black_list_recent_call);

		// Any exception is printed and skips the rest of setup, including the adapter and the
		// title.
		try{
			Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, strOrder);
			
			int cRow = c.getCount();
			if (cRow > 0) {
				data = new String[cRow][4];
				
				while (c.moveToNext()){
					// Index 3 is DATE because the cursor indexes follow the projection order:
					// number, cached name, type, date.
					timeDifference = new Date().getTime() - c.getLong(3);
					diffSeconds = timeDifference / 1000;
					
					// Each unit is computed from the full millisecond gap. For example, 90 000 ms
					// gives 90 s, which is not under 60, so it becomes 1 minute. 30 hours (108 000
					// 000 ms) is not under 24, so it becomes 1 day and shows as yesterday; 50
					// hours shows as 2 days ago.
					if(diffSeconds < 60) {timeBefore = diffSeconds + " " + getResources().getString(R.string.time_seconds_ago);}
					else{
						long diffMinutes = timeDifference/60000;
						if(diffMinutes<60) {timeBefore = diffMinutes + " " + getResources().getString(R.string.time_minutes_ago);}
						else{
							long diffHours = timeDifference/3600000;
							if(diffHours<24) {timeBefore = diffHours + " " + getResources().getString(R.string.time_hours_ago);}
							else{
								long diffDays = timeDifference/86400000;
								if(diffDays == 1) {timeBefore = getResources().getString(R.string.time_yesterday);}
								else {timeBefore = diffDays + " " + getResources().getString(R.string.time_days_ago);}
							}
						}						
					}					

					type = c.getInt(2);
					// Any type other than incoming or outgoing is labelled missed.
					if (type == CallLog.Calls.INCOMING_TYPE) {callType = getResources().getString(R.string.call_type_incoming_call);}
			        else if (type == CallLog.Calls.OUTGOING_TYPE) {callType = getResources().getString(R.string.call_type_outgoing_call);}
			        else {callType = getResources().getString(R.string.call_type_missed_call);}
					
					// A null cached name becomes empty, so the row shows no name.
					if(c.getString(1)==null) {name = "";}
					else {name = c.getString(1);}

					data [dataRow] [0] = c.getString(0);
					data [dataRow] [1] = callType;
					data [dataRow] [2] = name;
					data [dataRow] [3] = timeBefore;
					dataRow++;
				}
				
				for(int i=0;i<data.length;i++)
				{
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("number", data[i][0]);
					item.put("calltype", data[i][1]); 
					item.put("name", data[i][2]);
					item.put("timebefore", data[i][3]);
					list.add(item);
				}
			}
			// Closed in the empty case too, where data stays null and the list gets no rows.
			c.close();

			sa = new SimpleAdapter(this, list, R.layout.black_list_recent_call_row, new String[] { "number", "calltype", "name", "timebefore" }, new int[] { R.id.recent_call_number, R.id.recent_call_type, R.id.recent_call_name, R.id.recent_call_duration });
			setListAdapter(sa);
			setTitle(R.string.recent_calls);	
		} catch(Exception e){e.printStackTrace();}		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent(this,BlackListNewItem.class);
		i.putExtra("Status", false);
		// SimpleAdapter's item id is the row position, and list was built from data in the same
		// order, so id indexes data directly.
		i.putExtra("ContactName",data[(int) id][2]);
		i.putExtra("ContactNumber",data[(int) id][0]);
		// The editor is started without a result, and finishing here means leaving the editor goes
		// back past this list.
		startActivity(i);
		finish();
	}
}
