/*
 * Shows the tasks due on one calendar day as one-hour blocks. setSelectedTime stores the day's
 * timestamp and reloads at once. showPage clears the blocks, queries the tasks table for due dates
 * inside that day in the device's time zone, colours each block by priority and adds it to the
 * blocks layout. A click on a block passes the block's id string, which is the task id, to the
 * listener.
 */
package com.melverel.xekele.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melverel.xekele.R;
import com.melverel.xekele.provider.XEKELEDataBaseHelper;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.util.DateFormatHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DayView extends LinearLayout implements IViewPage
{
    /**
     * This can be any instant within the shown day. showPage uses only its calendar date, so any
     * time of that day gives the same tasks.
     */
    private long mDate;

    public interface OnBlockClickListener {
        public void onBlockClick(String blockId);
    }

    private BlocksLayout blocksLayout;
    /**
     * The listener is read at click time, so one set after showPage still receives clicks; while
     * it is null, clicks are ignored.
     */
    private OnBlockClickListener mListener;

    public DayView(Context context)
    {
        super(context);
        this.init();
    }

    public DayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.init();
    }

    private void init()
    {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.days_content, this, true); // agregar a este Layout los componentes definidos en R.layout.days_content
        // This must run after inflation, and the cast requires the view with id blocks to be a
        // BlocksLayout.
        blocksLayout = (BlocksLayout) findViewById(R.id.blocks);
    }

    public void setSelectedTime(long timestamp)
    {
        mDate = timestamp;
        // Every call reloads from the database, even when the timestamp is unchanged.
        showPage();
    }

    public long getSelectedTime()
    {
        return mDate;
    }

    public void setOnBlockClickListener(OnBlockClickListener l)
    {
        mListener = l;
    }

    @Override
    public String getPageTitle()
    {
        return DateFormatHelper.getFullDate(mDate);
    }

    @Override
    public void showPage()
    {
        // Blocks are cleared before the database is opened, so the view is left empty when db is
        // null.
        blocksLayout.removeAllBlocks();
        XEKELEDataBaseHelper dh = new XEKELEDataBaseHelper(getContext());
        SQLiteDatabase db = dh.getReadableDatabase();

        if (db != null)
        {
            try
            {
                // Currently Time
                Calendar currentDay = Calendar.getInstance();
                currentDay.setTimeInMillis(mDate);

                // Si current day is between begin-day and end-day then show the current day task's
                GregorianCalendar tmpCalendar = new GregorianCalendar();
                // clear() drops the time fields, so only year, month and day remain. For example,
                // an mDate at 15:30 gives begin at 00:00:00.000 of that day.
                tmpCalendar.clear();
                tmpCalendar.set(Calendar.YEAR, currentDay.get(Calendar.YEAR));
                tmpCalendar.set(Calendar.MONTH, currentDay.get(Calendar.MONTH));
                tmpCalendar.set(Calendar.DAY_OF_MONTH, currentDay.get(Calendar.DAY_OF_MONTH));
                long begin = tmpCalendar.getTimeInMillis();
                // Adding a calendar day, rather than 86,400,000 ms, rolls over month and year ends
                // and follows days of 23 or 25 hours at clock changes. end is then 23:59:59.999 of
                // the shown day.
                tmpCalendar.add(Calendar.DAY_OF_YEAR, 1);
                long end = tmpCalendar.getTimeInMillis() - 1;

                // Columnas a consultar
                String[] columns =
                {
                    "id",
                    "destiny_address",
                    "due_date",
                    "priority"
                };

                // Todas las tareas entre esta fecha
                String selection = "due_date between ? and ?";
                // BETWEEN includes both ends, so end stops a millisecond before the next midnight
                // and a task due at midnight is listed on its own day only.
                Cursor c = db.query("tasks", columns, selection, new String[] { String.valueOf(begin), String.valueOf(end) }, null, null, null);

                Log.i(DayView.class.getSimpleName(), "Task count =" + c.getCount());
                // Hay tareas por mostrar?
                if (c.moveToFirst())
                {
                    final int taskIdColumnIndex         = c.getColumnIndex("id");
                    final int taskDestinyColumnIndex    = c.getColumnIndex("destiny_address");
                    final int taskDueDateColumnIndex    = c.getColumnIndex("due_date");
                    final int taskPriorityColumnIndex   = c.getColumnIndex("priority");

                    // Obtener los datos de la base de datos
                    do
                    {
                        final int taskId            = c.getInt(taskIdColumnIndex);
                        final String taskDestiny    = c.getString(taskDestinyColumnIndex);
                        final long taskDueDate      = c.getLong(taskDueDateColumnIndex);
                        final int taskAccentColor;

                        // Any priority value other than the three listed falls back to white.
                        switch(c.getInt(taskPriorityColumnIndex))
                        {
                            case Task.priority_low: taskAccentColor = getResources().getColor(R.color.priority_low_backg); break;
                            case Task.priority_medium: taskAccentColor = getResources().getColor(R.color.priority_medium_backg); break;
                            case Task.priority_high: taskAccentColor = getResources().getColor(R.color.priority_high_backg); break;
                            default:    taskAccentColor = getResources().getColor(R.color.white);
                        }

                        // Cada bloque dura una hora a partir de la fecha de vencimiento
                        final BlockView blockView = new BlockView(getContext(),
                            String.valueOf(taskId),
                            taskDestiny,
                            taskDueDate,
                            taskDueDate + DateUtils.HOUR_IN_MILLIS,
                            false,                  // TODO: Determinar si incluye una nota o un recordatorio
                            0,
                            taskAccentColor);

                        blockView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (mListener != null)
                                    mListener.onBlockClick(blockView.getBlockId());
                            }
                        });
                        blocksLayout.addBlock(blockView);
                    } while (c.moveToNext());
                }
                c.close();
            }
            catch (Exception e)
            {
                // On a failure, blocks already added stay shown, and the finally block still
                // closes the database.
                return;
            }
            finally
            {
                // This runs on both the normal path and the early return above.
                db.close();
            }
        }
    }
}
