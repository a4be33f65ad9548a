/*
 * Draws one week of tasks: a header of seven weekday names and day numbers, and a BlocksLayout
 * with one block per task due that week. setSelectedTime stores any instant inside the week,
 * rewrites the header and calls showPage. showPage clears the blocks and queries the tasks table
 * for due dates from Monday 00:00 up to the next Monday. Each task becomes a one-hour BlockView
 * placed in a column by weekday and coloured by priority, and clicking it passes the task id as a
 * string to the registered listener. Weeks start on Monday whatever the device locale.
 */
package com.melverel.xekele.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.provider.XEKELEDataBaseHelper;
import com.melverel.xekele.tasks.Task;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class WeekView extends LinearLayout {

    public WeekView(Context context) {
        super(context);
        init();
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Labels for the day-of-month numbers, Monday to Sunday, filled by updatWeekDays.
     */
    private TextView tViewMonday;
    private TextView tViewTuesday;
    private TextView tViewWenesday;
    private TextView tViewThuersday;
    private TextView tViewFriday;
    private TextView tViewSaturday;
    private TextView tViewSunday;

    /**
     * Labels for the short weekday names, Monday to Sunday, in the default locale's wording.
     */
    private TextView tViewMondayText;
    private TextView tViewTuesdayText;
    private TextView tViewWenesdayText;
    private TextView tViewThuersdayText;
    private TextView tViewFridayText;
    private TextView tViewSaturdayText;
    private TextView tViewSundayText;

    private BlocksLayout blocksLayout;

    /**
     * Any instant in the shown week; both the header and the query derive that week's Monday from
     * it.
     */
    private long mDate;

    /**
     * Header first, then blocks; both read mDate, so it is set before either runs.
     */
    public void setSelectedTime(long date) {
        mDate = date;
        updatWeekDays();
        showPage();
    }

    public long getSelectedTime() {
        return mDate;
    }

    private OnBlockClickListener mListener;

    public void setOnBlockClickListener(OnBlockClickListener l) {
        mListener = l;
    }

    public interface OnBlockClickListener {
        public void onBlockClick(String blockId);
    }

    /**
     * Opens its own database on each call, so calling it after a task changes picks up that
     * change; an empty result leaves the layout empty.
     */
    public void showPage() {

        // Cleared first so that reloading the same week does not stack duplicate blocks.
        blocksLayout.removeAllBlocks();
        XEKELEDataBaseHelper dbHelper = new XEKELEDataBaseHelper(getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if(db != null){
        	try{
        		Calendar gCalendar = Calendar.getInstance();
                gCalendar.setTimeInMillis(mDate);
                // clear() resets all fields. Setting the year and the day of year of mDate, less
                // its days since Monday (Monday 0 to Sunday 6), gives Monday 00:00 of mDate's week
                // in the default time zone, whatever the locale's week numbering.
                GregorianCalendar tmpCalendar = new GregorianCalendar();
                tmpCalendar.clear();
                tmpCalendar.setFirstDayOfWeek(Calendar.MONDAY);
                tmpCalendar.set(Calendar.YEAR, gCalendar.get(Calendar.YEAR));
                // (DAY_OF_WEEK + 5) % 7 turns Monday (2) into 0 and Sunday (1) into 6. Example: a
                // Wednesday (4) on day 100 gives 100 - 9 % 7 = 98, its Monday. If that Monday lies
                // in the previous year, the day of year drops to zero or below, and the lenient
                // calendar rolls it back into that year.
                tmpCalendar.set(Calendar.DAY_OF_YEAR, gCalendar.get(Calendar.DAY_OF_YEAR) - (gCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7);
                long begin = tmpCalendar.getTimeInMillis();
                // Seven calendar days, so a week with a daylight-saving change keeps its own
                // Sunday evening; the last millisecond before next Monday ends the range.
                tmpCalendar.add(Calendar.DAY_OF_YEAR, 7);
                long end = tmpCalendar.getTimeInMillis() - 1;
                String[] columns = new String[]{"id", "due_date", "priority"};
                String selection = "due_date between ? and ?";
        		// BETWEEN includes both bounds, and both are passed as millisecond values.
        		Cursor c = db.query("tasks", columns, selection, new String[]{String.valueOf(begin), String.valueOf(end)}, null, null, null);
                // moveToFirst is false when there are no rows, so no blocks are added.
                if(c.moveToFirst()){
                    int taskIdColumnIndex = c.getColumnIndex("id");
                    int taskDueDateColumnIndex = c.getColumnIndex("due_date");
                    int taskPriorityColumnIndex = c.getColumnIndex("priority");
                    do{
                        int taskId = c.getInt(taskIdColumnIndex);
                        long taskDueDate = c.getLong(taskDueDateColumnIndex);
                        int taskPriority = c.getInt(taskPriorityColumnIndex);
                        tmpCalendar.setTimeInMillis(taskDueDate);
                        int column = 0;
                        // Columns run from Monday 0 to Sunday 6. DAY_OF_WEEK counts Sunday as 1,
                        // so Sunday is set to 6 and every other day loses 2; for example, Friday
                        // (6) becomes 4.
                        if(tmpCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                    		column = 6;
                    	else
                    		column = tmpCalendar.get(Calendar.DAY_OF_WEEK) - 2;
                        
                        int accentColor;
                        // Any priority outside the four known values is drawn white.
                        switch(taskPriority){
                        case Task.priority_low:
                        	accentColor = getResources().getColor(R.color.priority_low_backg);
                        	break;
                        case Task.priority_medium:
                        	accentColor = getResources().getColor(R.color.priority_medium_backg);
                        	break;
                        case Task.priority_high:
                        	accentColor = getResources().getColor(R.color.priority_high_backg);
                        	break;
                        case Task.priority_vip:
                        	accentColor = getResources().getColor(R.color.priority_vip_backg);
                        	break;
                        default:
                        	accentColor = getResources().getColor(R.color.white);
                        	break;
                        }
                    	
                    	// Every block is drawn one hour long starting at the due
                    	// date, with an empty title.
                    	final BlockView blockView = new BlockView(getContext(), String.valueOf(taskId), "",
                                taskDueDate, taskDueDate + DateUtils.HOUR_IN_MILLIS, false, column, accentColor);
                        // The listener is read at click time, so one set after the blocks are
                        // drawn still receives the click; with none set, the click is ignored.
                        blockView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                if (mListener != null) {
                                    mListener.onBlockClick(blockView.getBlockId());
                                }
                            }
                        });
                        blocksLayout.addBlock(blockView);
                        
                    }while(c.moveToNext());
                }
                
                c.close();
        	}catch(Exception e){
        		
        	}
        	finally{
        		// Closed whether or not the query succeeds.
        		db.close();
        	}
        }
        
        
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the layout to this view; every label lookup below needs these ids to exist in
        // it.
        inflater.inflate(R.layout.weeks_content, this, true);

        blocksLayout = (BlocksLayout) findViewById(R.id.blocks);

        tViewMondayText = (TextView) findViewById(R.id.lbl_monday_text);
        tViewTuesdayText = (TextView) findViewById(R.id.lbl_tuesday_text);
        tViewWenesdayText = (TextView) findViewById(R.id.lbl_wenesday_text);
        tViewThuersdayText = (TextView) findViewById(R.id.lbl_thuersday_text);
        tViewFridayText = (TextView) findViewById(R.id.lbl_friday_text);
        tViewSaturdayText = (TextView) findViewById(R.id.lbl_saturday_text);
        tViewSundayText = (TextView) findViewById(R.id.lbl_sunday_text);

        tViewMonday = (TextView) findViewById(R.id.lblMonday);
        tViewTuesday = (TextView) findViewById(R.id.lblTuesday);
        tViewWenesday = (TextView) findViewById(R.id.lblWenesday);
        tViewThuersday = (TextView) findViewById(R.id.lblThuersday);
        tViewFriday = (TextView) findViewById(R.id.lblFriday);
        tViewSaturday = (TextView) findViewById(R.id.lblSaturday);
        tViewSunday = (TextView) findViewById(R.id.lblSunday);
    }

    private void updatWeekDays() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mDate);
        GregorianCalendar mCalendar = new GregorianCalendar();
        mCalendar.clear();
        mCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        mCalendar.set(Calendar.YEAR, c.get(Calendar.YEAR));
        // Same Monday calculation as showPage, so the header and the blocks show the same week.
        mCalendar.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) - (c.get(Calendar.DAY_OF_WEEK) + 5) % 7);

        // EE gives the abbreviated weekday name in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EE");
        tViewMondayText.setText(sdf.format(mCalendar.getTime()));
        tViewMonday.setText("" + mCalendar.get(Calendar.DAY_OF_MONTH));

        // Adding one day of year at a time rolls over month and year ends; for example, Monday the
        // 30th of a 31-day month is followed by 31, then 1.
        mCalendar.add(Calendar.DAY_OF_YEAR, 1);
        tViewTuesdayText.setText(sdf.format(mCalendar.getTime()));
        tViewTuesday.setText("" + mCalendar.get(Calendar.DAY_OF_MONTH));

        mCalendar.add(Calendar.DAY_OF_YEAR, 1);
        tViewWenesdayText.setText(sdf.format(mCalendar.getTime()));
        tViewWenesday.setText("" + mCalendar.get(Calendar.DAY_OF_MONTH));

        mCalendar.add(Calendar.DAY_OF_YEAR, 1);
        tViewThuersdayText.setText(sdf.format(mCalendar.getTime()));
        tViewThuersday.setText("" + mCalendar.get(Calendar.DAY_OF_MONTH));

        mCalendar.add(Calendar.DAY_OF_YEAR, 1);
        tViewFridayText.setText(sdf.format(mCalendar.getTime()));
        tViewFriday.setText("" + mCalendar.get(Calendar.DAY_OF_MONTH));

        mCalendar.add(Calendar.DAY_OF_YEAR, 1);
        tViewSaturdayText.setText(sdf.format(mCalendar.getTime()));
        tViewSaturday.setText("" + mCalendar.get(Calendar.DAY_OF_MONTH));

        mCalendar.add(Calendar.DAY_OF_YEAR, 1);
        tViewSundayText.setText(sdf.format(mCalendar.getTime()));
        tViewSunday.setText("" + mCalendar.get(Calendar.DAY_OF_MONTH));
    }
}
