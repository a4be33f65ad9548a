/*
 * Shows the notes saved for one task, under a header with today's date and weekday. onCreate reads
 * the task id from the launching intent, queries the tasks_notes table for rows with that task_id,
 * and gives the cursor to an inner CursorAdapter that fills one row layout per note. onDestroy
 * closes the cursor and the database and ignores any exception raised while doing so.
 */
package com.melverel.xekele.ui;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.provider.XEKELEDataBaseHelper;
import com.melverel.xekele.util.DateFormatHelper;

import java.util.Calendar;

public class TaskNotesHistorialActivity extends ListActivity {
	public static final String Extras_ID_TASK = "id_task";

	private XEKELEDataBaseHelper dbh;
	private SQLiteDatabase db;
	private Cursor cursor;
	
	private TextView lbl_date;
	private TextView lbl_weekDay;
	
	NotesCursorAdapter adapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.task_notes_historial);
		// The empty view is shown in place of the list when the query returns no rows.
		getListView().setEmptyView(findViewById(R.id.empty));
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
		this.lbl_date = (TextView) this.findViewById(R.id.lbl_date);
		this.lbl_weekDay = (TextView) this.findViewById(R.id.lbl_week_day);
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based (January is 0), and it is passed to DateFormatHelper
		// unchanged.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		this.lbl_date.setText(DateFormatHelper.getDate(year, month, day));
		this.lbl_weekDay.setText(DateFormatHelper.getWeekDay());

		// The launching intent must carry extras; if the id key is absent, getInt returns 0.
		int mIdTask = getIntent().getExtras().getInt(Extras_ID_TASK);
		
		dbh = new XEKELEDataBaseHelper(this);
		db = dbh.getReadableDatabase();
		
		if (db != null) {
			// CursorAdapter needs a column named _id, so the id column is aliased.
			String[] columns = {"id as _id", "note", "date"};
			String where = "task_id=?";
			cursor = db.query("tasks_notes", columns, where, new String[]{String.valueOf(mIdTask)}, null, null, null);
			adapter = new NotesCursorAdapter(this, cursor);
			getListView().setAdapter(adapter);
		}
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			
			if (adapter != null) {
				// The adapter holds the same cursor as the cursor field, and both are closed
				// before the database.
				adapter.getCursor().close();
				adapter = null;
			}

			if (cursor != null) {
				cursor.close();
				cursor = null;
			}

			if (db != null) {
				db.close();
				db = null;
			}

			dbh = null;
		} catch (Exception e) {
			//Do Nothing
		}
	}
	
	class NotesCursorAdapter extends CursorAdapter {

		public NotesCursorAdapter(Context context, Cursor cursor) {
			super(context, cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView lbl_note = (TextView) view.findViewById(R.id.lbl_nota);
			TextView lbl_date = (TextView) view.findViewById(R.id.lbl_date);	

			lbl_note.setText(cursor.getString(cursor.getColumnIndex("note")));

			long date = cursor.getLong(cursor.getColumnIndex("date"));
			// The note date is stored as a long, and the application setting selects European or
			// non-European formatting.
			lbl_date.setText(DateFormatHelper.getDate(date,((XEKELEAplication)getApplicationContext()).showTaskDatesInEuropeanFormat()));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Passing false leaves the row unattached, so the list view adds it itself.
			View v = inflater.inflate(R.layout.task_note_item, parent, false);
			bindView(v, context, cursor);
			return v;
		}
	}	
}
