/*
 * Lists one row per sender with the number of stored offline messages from that sender, under
 * today's date and weekday. onResume opens the database and runs a grouped query the first time.
 * On later resumes it requeries the same cursor, so counts change after the details screen deletes
 * a sender's messages on pause. Tapping a row recovers that group's sender from its row id and
 * opens OfflineMessagesDetailsActivity for that sender.
 */
package com.melverel.xekele.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.contacts.ContactManager;
import com.melverel.xekele.provider.XEKELEDataBaseHelper;
import com.melverel.xekele.util.DateFormatHelper;

import java.util.Calendar;

/**
 * This class is responsible for showing groups of messages received from a contact. 
 */
public class OfflineMessagesGroups extends ListActivity {
	
	private OfflineMessagesGroupsAdapter adapter = null;
	private Cursor cursor;
	private XEKELEDataBaseHelper dbh;
	private SQLiteDatabase db;
	private TextView lbl_date, lbl_weekDay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.offline_messages_grupos);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		// With no senders, the list is hidden and the empty view is shown.
		getListView().setEmptyView(findViewById(R.id.empty));
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				
				// Look up the sender of the selected group and open its messages
				Cursor c = db.query("offline_messages", new String[]{"sender"}, 
						"_id=?", new String[]{String.valueOf(id)}, null, null, null);
				c.moveToFirst();
				String sender = c.getString(0);
				c.close();
				
				Intent intent = new Intent(OfflineMessagesGroups.this, OfflineMessagesDetailsActivity.class);
				intent.putExtra(OfflineMessagesDetailsActivity.Extras_Sender, sender);
				startActivity(intent);
			}
		});
		
		lbl_date = (TextView) findViewById(R.id.lbl_date);
		lbl_weekDay = (TextView) findViewById(R.id.lbl_week_day);
		
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based (January is 0), and it is passed to DateFormatHelper as is.
		int month = calendar.get(Calendar.MONTH);
		int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
		
		lbl_date.setText(DateFormatHelper.getDate(year, month, day_of_month));
		lbl_weekDay.setText(DateFormatHelper.getWeekDay());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The first onResume, straight after onCreate, finds no adapter and builds everything.
		// Later resumes only rerun the existing query.
		if (getListView().getAdapter() != null) {
			
			((OfflineMessagesGroupsAdapter) getListView().getAdapter()).getCursor().requery();
		}else {
			
			dbh = new XEKELEDataBaseHelper(this);			
			db = dbh.getReadableDatabase();	
			
			if (db != null) {
				// CursorAdapter needs the _id column. The count alias is the name bindView reads
				// the total by.
				String query = "select _id,sender,count(*) as count from offline_messages group by sender";
				cursor = db.rawQuery(query, null);
				adapter = new OfflineMessagesGroupsAdapter(this, cursor);
				getListView().setAdapter(adapter);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Exceptions raised while closing are caught and ignored.
		try{
			super.onDestroy();
			if(adapter != null)
					adapter.getCursor().close();
			if(cursor != null)
				cursor.close();
			if ((db!=null))
				db.close();
		}catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Fills each row with the sender's display name and the number of messages in that sender's
	 * group.
	 */
	class OfflineMessagesGroupsAdapter extends CursorAdapter {

		public OfflineMessagesGroupsAdapter(Context context, Cursor c) {
			super(context, c);			
		}

		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
		
			TextView lbl_sender = (TextView) view.findViewById(R.id.lbl_convesation_title);
			TextView lbl_messages_count = (TextView) view.findViewById(R.id.lbl_conversation_date);
			
			String sender = cursor.getString(cursor.getColumnIndex("sender"));
			// When the sender is not a known contact, the raw sender id is shown instead.
			if(ContactManager.getInstance().getContact(sender)!= null)
				lbl_sender.setText(ContactManager.getInstance().getContact(sender).getName());
			else
				lbl_sender.setText(sender);
			
			int count = cursor.getInt(cursor.getColumnIndex("count"));
			// offline_messages_count is a format string that takes the integer count.
			lbl_messages_count.setText(String.format(getString(R.string.offline_messages_count), count));
			
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			
			View v = LayoutInflater.from(context).inflate(R.layout.chat_historial_item, parent, false);			
			bindView(v, context, cursor);
			return v;
		}

	}
}
