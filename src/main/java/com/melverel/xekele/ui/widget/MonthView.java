/*
 * Draws one month as a seven-column grid: a row of weekday names starting on Monday, followed by
 * 42 day cells. These six weeks cover the selected month plus the tail of the previous one and the
 * head of the next. Setting the selected time refills the adapter, which lays out the cells and
 * then queries the tasks table to mark days of the month that have tasks due. Tapping a day of the
 * shown month reports the day, zero-based month and year to the listener; cells of other months do
 * not react.
 */
package com.melverel.xekele.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.provider.XEKELEDataBaseHelper;
import com.melverel.xekele.util.DateFormatHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class MonthView extends GridView {
	private long mDate;
	private OnDaySelectedListener mListener;
	private MonthAdapter mAdapter;

	public MonthView(Context context) {
		super(context);
		// Seven columns with the stretch mode give one column per weekday; both constructors set
		// the same layout.
		setNumColumns(7);
		setVerticalSpacing(1);
		setHorizontalSpacing(1);
		setStretchMode(STRETCH_COLUMN_WIDTH);
	}

	public MonthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNumColumns(7);
		setVerticalSpacing(1);
		setHorizontalSpacing(1);
		setStretchMode(STRETCH_COLUMN_WIDTH);
	}

	/**
	 * Each call rebuilds every cell and queries the database again.
	 */
	public void setSelectedTime(long date) {
		mDate = date;
		initMonthView();
	}

	public long getSelectedTime() {
		return mDate;
	}

	public String getDateAsString() {
		return DateFormatHelper.getMonthDate(mDate);
	}


	public void setOnDaySelectedListener(OnDaySelectedListener l) {
		mListener = l;
	}

	private void initMonthView() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mDate);
		// The adapter is created and attached on the first call only; later calls reuse it and
		// notify the grid to redraw.
		if (mAdapter == null) {
			mAdapter = new MonthAdapter(getContext());
			mAdapter.init(calendar.get(Calendar.MONTH),
					calendar.get(Calendar.YEAR));
			setAdapter(mAdapter);
		} else {
			mAdapter.init(
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.YEAR));
			mAdapter.notifyDataSetChanged();
		}
	}

	class MonthAdapter extends BaseAdapter {
		private String[] weekDays;
		private MonthDay[] days;
		private Context context;
		private final int FIRST_DAY_OF_WEEK = Calendar.SUNDAY;
		private Calendar toDay;

		/**
		 * Weekday headers are formatted from the current week moved to its Monday, giving seven
		 * short names in Monday-to-Sunday order to match the grid's offset.
		 */
		public MonthAdapter(Context ctn) {
			toDay = Calendar.getInstance();
			weekDays = new String[7];
			days = new MonthDay[42];
			context = ctn;
			GregorianCalendar c = new GregorianCalendar();
			c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			SimpleDateFormat sdf = new SimpleDateFormat("EE");
			for( int i = 0 ; i < 7 ; i++ ){
				weekDays[i] = sdf.format(c.getTime());
				c.add(Calendar.DAY_OF_YEAR, 1); 
			}

		}

		/**
		 * Always 49: seven header cells plus 42 day cells, which makes seven grid rows.
		 */
		public int getCount() {
			return weekDays.length+days.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Positions 0 to 6 are headers, and any position p of 7 or more shows days[p-7]. Every
		 * branch resets clickability, text colour and background, because convertView may come
		 * from the other kind of cell.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Resources res = context.getResources();
			View item = convertView;
			if( item == null ){
				LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				item = li.inflate(R.layout.day_of_month, null);
			}
			if( position < 7 ){
				// A recycled day cell may come in clickable, with its day's listener.
				item.setClickable(false);
				item.setFocusable(false);
				item.setBackgroundResource(R.color.week_day_header_backg_color);
				((TextView)item).setText(weekDays[position]);
				((TextView)item).setTextSize(14.0f);
				((TextView)item).setTextColor(res.getColor(R.color.white));
			} else {
				// Layer 0 is the tinted cell background and layer 1 the task marker, which stays
				// hidden at alpha 0 unless the day has a task, when it goes to 255.
				LayerDrawable backgDrawable = (LayerDrawable)res.getDrawable(R.drawable.month_day_backg);
				backgDrawable.getDrawable(0).setColorFilter(res.getColor(R.color.month_day_backg_color), PorterDuff.Mode.SRC_ATOP);
				backgDrawable.getDrawable(1).setAlpha(0);
				item.setBackgroundDrawable(backgDrawable);
				((TextView)item).setTextColor(res.getColor(R.color.white));
				final MonthDay day = days[position-7];
				// Here inActiveMonth is true for cells of the previous or next month, which are
				// dimmed and not clickable.
				if( day.inActiveMonth ){
					item.setClickable(false);
					item.setFocusable(false);
					((TextView)item).setTextColor(res.getColor(R.color.inactive_month_day_text_color));
				} else {
					item.setClickable(true);
					item.setFocusable(true);
					// Today's tint replaces the normal background, and weekend colouring applies
					// only to other days.
					if( day.isToday ){
						backgDrawable.getDrawable(0).setColorFilter(res.getColor(R.color.today_text_color), PorterDuff.Mode.SRC_ATOP);
						backgDrawable.getDrawable(1).setAlpha(0);
						item.setBackgroundDrawable(backgDrawable);
					} else if( day.weekDay == Calendar.SATURDAY ){
						((TextView)item).setTextColor(res.getColor(R.color.saturday_text_color));
					} else if( day.weekDay == Calendar.SUNDAY ){
						((TextView)item).setTextColor(res.getColor(R.color.sunday_text_color));
					}
					if( day.taskAvailable ){
						backgDrawable.getDrawable(1).setAlpha(255);
						item.setBackgroundDrawable(backgDrawable);
					}
					// The listener is read at click time and the month and year come from mDate,
					// so the cell reports the month currently shown.
					item.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if( mListener != null ){
								Calendar c = Calendar.getInstance();
								c.setTimeInMillis(mDate);
								mListener.onDaySelected(day.monthDay,c.get(Calendar.MONTH),c.get(Calendar.YEAR));
							}
						}
					});
				}
				((TextView)item).setText(""+day.monthDay);
				((TextView)item).setTextSize(22.0f);
			}
			return item;
		}

		/**
		 * Cells of the current month start at index offset, the count of weekdays before the 1st
		 * with Monday first. Example: if the 1st is a Wednesday and the month before has 31 days,
		 * offset is 2 and prevDays is 30, so cells 0 and 1 show 30 and 31 and the 1st lands at
		 * index 2. For a month starting on Sunday the offset is 6.
		 */
		public void init(int month, int year) {
			GregorianCalendar selectDate = new GregorianCalendar();
			selectDate.set(Calendar.DAY_OF_MONTH, 1);
			selectDate.set(Calendar.MONTH, month);
			selectDate.set(Calendar.YEAR, year);
			int lastDay = selectDate.getActualMaximum(Calendar.DAY_OF_MONTH);
			int firstDay = selectDate.get(Calendar.DAY_OF_WEEK);
			// number of leading cells taken by the previous month (weeks start on Monday)
			int offset = 0;
			if( firstDay == Calendar.SUNDAY)
				offset = 6;
			else
				offset = firstDay-2;

			// A copy of the 1st moved back one month, used to number the leading cells and find
			// their weekdays.
			Calendar pCalendar = (Calendar) selectDate.clone();
			if (selectDate.get(Calendar.MONTH) == Calendar.JANUARY) {
				pCalendar.set(Calendar.MONTH, Calendar.DECEMBER);
				pCalendar.set(Calendar.YEAR,
						selectDate.get(Calendar.YEAR) - 1);
			} else
				pCalendar.set(Calendar.MONTH,
						selectDate.get(Calendar.MONTH) - 1);
			
			int prevDays = pCalendar
					.getActualMaximum(Calendar.DAY_OF_MONTH)- offset +1;

			// Each branch leaves j one past the offset, so the main loop, starting at j-1,
			// overwrites the last leading cell with the 1st; positionFirstDayMonth therefore
			// equals offset.
			int j = 0;
			if (firstDay > Calendar.SUNDAY) {
				for (j = 0; j < (firstDay - 1); j++) {
					pCalendar.set(Calendar.DAY_OF_MONTH, prevDays);
					days[j] = new MonthDay(prevDays,pCalendar.get(Calendar.DAY_OF_WEEK),false,true);
					prevDays++;
				}
			}
			else { 
				for (j = 0;j<6 ;j++) {
					pCalendar.set(Calendar.DAY_OF_MONTH, prevDays);
					days[j] = new MonthDay(prevDays,	pCalendar.get(Calendar.DAY_OF_WEEK),false,true);
					prevDays++;
				}
				j=7;
			}

			int positionFirstDayMonth = j-1; 
			
			int dayNumber = 1;
			
			Calendar tmpCalendar = (Calendar) selectDate.clone();

			// Fills to the end of the array; numbers past the month's last day roll into the next
			// month when the weekday is computed, and the next loop overwrites those cells.
			for (int i = j - 1; i < days.length; i++) {
				tmpCalendar.set(Calendar.DAY_OF_MONTH,dayNumber);
				boolean inActiveMonth = false;
				int weekDay = tmpCalendar.get(Calendar.DAY_OF_WEEK);
				boolean isToday = tmpCalendar.get(Calendar.YEAR) == toDay.get(Calendar.YEAR) && tmpCalendar.get(Calendar.MONTH) == toDay.get(Calendar.MONTH) && tmpCalendar.get(Calendar.DAY_OF_MONTH)==toDay.get(Calendar.DAY_OF_MONTH);
				days[i] = new MonthDay(dayNumber,weekDay,isToday,inActiveMonth);
				dayNumber++;
			}
			
			// trailing cells belong to the next month
			dayNumber = 1;
			// Index lastDay+offset is the cell after the last day; for example, a 30-day month
			// with offset 2 starts next-month numbering at index 32.
			for(int k = lastDay+offset; k < days.length ; k++){
				tmpCalendar.set(Calendar.DAY_OF_MONTH,dayNumber);
				int weekDay = tmpCalendar.get(Calendar.DAY_OF_WEEK);
				days[k] = new MonthDay(dayNumber,weekDay,false,true);
				dayNumber++;
			}
			
			setDaysWithTasks(positionFirstDayMonth);
		}
		
		/**
		 * Marks task days only inside the shown month; a task due on day d lands at
		 * positionFirstDayMonth+d-1.
		 */
		private void setDaysWithTasks(int positionFirstDayMonth){
			XEKELEDataBaseHelper dbh = new XEKELEDataBaseHelper(getContext());
			SQLiteDatabase db = dbh.getReadableDatabase();
			if( db != null ){
				try{
					GregorianCalendar tmpCalendar = new GregorianCalendar();
					tmpCalendar.setTimeInMillis(mDate);
					// The range runs from midnight of the 1st to the last millisecond before the
					// next month's 1st, since SQL BETWEEN includes both ends.
					tmpCalendar.set(Calendar.DAY_OF_MONTH,1);
					tmpCalendar.set(Calendar.HOUR_OF_DAY,0);
					tmpCalendar.set(Calendar.MINUTE,0);
					tmpCalendar.set(Calendar.SECOND,0);
					tmpCalendar.set(Calendar.MILLISECOND,0);
					long begin = tmpCalendar.getTimeInMillis();
					tmpCalendar.add(Calendar.MONTH, 1);
					long end = tmpCalendar.getTimeInMillis() - 1;
					String [] columns = new String[]{"due_date"};
					String selection = "due_date between ? and ?";
					Cursor c = db.query("tasks",columns,selection,new String[]{String.valueOf(begin),String.valueOf(end)},null,null,null);
					if( c.moveToFirst() ){
						int taskDueDateColumnIndex = c.getColumnIndex("due_date");
						do{
							long taskDueDate = c.getLong(taskDueDateColumnIndex);
							// Due dates are read as milliseconds and mapped to a day in the
							// default time zone, the same zone used to build the range.
							tmpCalendar.clear();
							tmpCalendar.setTimeInMillis(taskDueDate);
							int day_of_month = tmpCalendar.get(Calendar.DAY_OF_MONTH);
							int pos = positionFirstDayMonth + (day_of_month-1);
							days[pos].taskAvailable = true;
						} while(c.moveToNext());
					}
					c.close();
				}catch(Exception e){
					return;
				} finally{
					db.close();
				}
			}
		}
	}

	public interface OnDaySelectedListener {
		public void onDaySelected(int day, int month, int year);
	}

	/**
	 * One grid cell: the day number, the Calendar weekday, a today flag, the other-month flag and
	 * a task flag that setDaysWithTasks sets after construction.
	 */
	class MonthDay {
		public MonthDay(int monthDay, int weekDay, boolean isToday,
				boolean inActiveMonth) {
			this.monthDay = monthDay;
			this.weekDay = weekDay;
			this.isToday = isToday;
			this.inActiveMonth = inActiveMonth;
		}

		public int monthDay;
		public int weekDay;
		public boolean isToday;
		public boolean inActiveMonth;
		public boolean taskAvailable;
	}
}
