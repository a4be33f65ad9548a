/*
 * Shows the stored offline messages from the single sender passed in the "sender" extra, then
 * deletes them when the screen pauses. onCreate resolves a display name through ContactManager,
 * falling back to the raw sender id, and uses it in the header and the chat button. It then
 * queries that sender's rows from offline_messages and binds them through the inner CursorAdapter.
 * The cursor and the database are closed in onDestroy.
 */
package com.melverel.xekele.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.contacts.ContactManager;
import com.melverel.xekele.provider.XEKELEDataBaseHelper;
import com.melverel.xekele.util.DateFormatHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for showing the detailed offline messages received from a contact.
 */
public class OfflineMessagesDetailsActivity extends Activity {
	
	private ListView messagesList;
	private TextView textViewSender;
	private Button btnChat;
	private OfflineMessagesAdapter adapter = null;
	private Cursor cursor;
	private XEKELEDataBaseHelper dbh;
	private SQLiteDatabase db;
	private String sender, sender_name;
	/**
	 * Extra key that the caller must set. onCreate reads it from getExtras() without a null check
	 * of the Bundle.
	 */
	public static final String Extras_Sender = "sender"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_messages_detail);		
		messagesList = (ListView) findViewById(R.id.messagesListView);
		messagesList.setCacheColorHint(Color.TRANSPARENT);
		textViewSender = (TextView) findViewById(R.id.lbl_contacts_online);
		btnChat = (Button) findViewById(R.id.btn_init_chat);
		sender = getIntent().getExtras().getString(Extras_Sender);
		
		// Senders not in the contact list are shown by their raw id in the header, the button and
		// every row.
		if(ContactManager.getInstance().getContact(sender)!= null)
			sender_name = ContactManager.getInstance().getContact(sender).getName();
		else
			sender_name = sender;
		
		textViewSender.setText(String.format(getString(R.string.offline_messages_from), sender_name));
		btnChat.setText(String.format(getString(R.string.conversations_with), sender_name));
		
		btnChat.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				List<String> participantIds = new ArrayList<String>();
				participantIds.add(sender);				
			}
		});
		
		
		dbh = new XEKELEDataBaseHelper(this);
		db = dbh.getReadableDatabase();	
		
		if (db != null) {
			// The sender is passed as a bound argument, not spliced into the SQL. All columns come
			// back in the table's default order.
			cursor = db.query("offline_messages", null, "sender=?", new String[]{sender}, null, null, null);
			adapter = new OfflineMessagesAdapter(this, cursor);
			messagesList.setAdapter(adapter);		
		}

	}
	
	/**
	 * Closes the cursor and database on destroy; any exception raised while closing is swallowed.
	 */
	@Override
	protected void onDestroy() {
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
	
	@Override
	protected void onPause() {
		// Messages from this sender are removed once they have been shown, before the groups list
		// resumes and requeries its counts
		XEKELEAplication.offlineMsgManager.deleteMessagesFrom(sender);
		super.onPause();
	}
	
	/**
	 * Binds one offline message per row. The content and time columns are read by name from the
	 * cursor handed in by CursorAdapter.
	 */
	class OfflineMessagesAdapter extends CursorAdapter {

		public OfflineMessagesAdapter(Context context, Cursor c) {
			super(context, c);			
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			
			TextView sender = (TextView) v.findViewById(R.id.sender_name);
			TextView time = (TextView) v.findViewById(R.id.time_arrived);
			TextView message = (TextView) v.findViewById(R.id.message_txt);
			
			// Every row shares the name worked out in onCreate, because the query only returns
			// rows from this sender.
			sender.setText(sender_name);
			message.setText(cursor.getString(cursor.getColumnIndex("content")));

			// The time column holds a long, which DateFormatHelper turns into display text.
			long date = cursor.getLong(cursor.getColumnIndex("time"));
			time.setText(DateFormatHelper.getTimeReceivedAsString(date));
			
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			
			View v = LayoutInflater.from(context).inflate(R.layout.conversation_msg, parent, false);			
			bindView(v, context, cursor);
			return v;
		}

	}

}
