/*
 * Shows a day-by-day calendar as a three-page pager whose pages are day views for the previous,
 * current and next day. The adapter creates day views one day apart around the start date. After a
 * swipe to an edge page, onPageChange moves all three dates one day in that direction, so the
 * middle view holds the focused day; it also updates the title and tells the day-change listener.
 * Tapping a task block opens a detail popup: its edit action starts the detail activity, and its
 * state change saves the new state and reloads all three days.
 */
package com.melverel.xekele.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.tasks.TaskMannager;
import com.melverel.xekele.ui.TaskDetailActivity;
import com.melverel.xekele.util.DateFormatHelper;

public class DayCalendarWidget extends CalendarWidget implements DayView.OnBlockClickListener
{

    public interface OnDayChangeListener
    {
        public void onDayChange(long timestamp);
    }

    /**
     * Stays null until setOnDayChangeListener is called; while null, day changes are not reported.
     */
    private OnDayChangeListener mDayChangeListener = null;

    public DayCalendarWidget(Context context, long initDate)
    {
        super(context, initDate);
    }

    @Override
    public PagerAdapter makePageAdapter(long timestamp)
    {
        return new DaysPagerAdapter(timestamp);
    }

    class DaysPagerAdapter extends PagerAdapter
    {
        private long mInitDate;
        /**
         * Set on each instantiateItem call so that addDayViewAt can add views to the pager; it is
         * null until the first page is instantiated.
         */
        ViewPager container;

        public DaysPagerAdapter(long initDate)
        {
            mInitDate = initDate;
        }

        @Override
        public void destroyItem(View container, int position, Object view)
        {
            ((ViewPager)container).removeViewAt(position);
        }

        @Override
        public void finishUpdate(View container)
        {
        }

        @Override
        public int getCount()
        {
            // There are always three pages. onPageChange and getDayDate read children 0 to 2 by
            // index, so they depend on this count.
            return 3;
        }

        private DayView addDayViewAt(int position, long timestamp)
        {
            DayView dayView = new DayView(getContext());
            dayView.setSelectedTime(timestamp);
            dayView.setOnBlockClickListener(DayCalendarWidget.this);
            // Inserting at the page index keeps child order in step with page order, which
            // onPageChange and getDayDate read by index.
            container.addView(dayView, position);
            return dayView;
        }

        @Override
        public Object instantiateItem(View container, int position)
        {
            this.container = (ViewPager)container;
            // Position 1 is the start day, and positions 0 and 2 are one day before and after it.
            // The 24L makes the product a long; for example, position 0 gives mInitDate −
            // 86,400,000.
            long date = mInitDate + ((position-1) * 24L*3600*1000);
            return addDayViewAt(position, date);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return (view == object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader)
        {
        }

        @Override
        public Parcelable saveState()
        {
            return null;
        }

        @Override
        public void startUpdate(View container)
        {
        }
    }

    @Override
    public int getType()
    {
        return TYPE_DAY_CALENDAR;
    }

    @Override
    public void onPageChange(int focusedPage)
    {
        final long MILIS_DAY = 24*3600*1000;

        // All three dates are read before any setSelectedTime call, because the moves below
        // overwrite them.
        long timestampTop = ((DayView)mViewPager.getChildAt(0)).getSelectedTime();
        long timestampCenter = ((DayView)mViewPager.getChildAt(1)).getSelectedTime();
        long timestampBottom = ((DayView)mViewPager.getChildAt(2)).getSelectedTime();

        // Swiping to page 0 moves every view back one day: dates D−1, D, D+1 become D−2, D−1, D.
        // Each setSelectedTime call also reloads that view from the database. Page 1 matches
        // neither branch and changes nothing.
        if (focusedPage == 0)
        {
            mLblTitle.setText(getDate(timestampTop));

            long time = timestampTop - MILIS_DAY;

            ((DayView)mViewPager.getChildAt(0)).setSelectedTime(time);
            ((DayView)mViewPager.getChildAt(1)).setSelectedTime(timestampTop);
            ((DayView)mViewPager.getChildAt(2)).setSelectedTime(timestampCenter);

            if (mDayChangeListener!=null)
                mDayChangeListener.onDayChange(timestampTop);
        }
        else if (focusedPage == 2)
        {
            // This mirrors the case above: dates D−1, D, D+1 become D, D+1, D+2, and D+1 is shown
            // and reported.
            mLblTitle.setText(getDate(timestampBottom));

            long time = timestampBottom + MILIS_DAY;

            ((DayView)mViewPager.getChildAt(0)).setSelectedTime(timestampCenter);
            ((DayView)mViewPager.getChildAt(1)).setSelectedTime(timestampBottom);
            ((DayView)mViewPager.getChildAt(2)).setSelectedTime(time);

            if (mDayChangeListener!=null)
                mDayChangeListener.onDayChange(timestampBottom);
        }
    }

    @Override
    public String getDate(long timestamp)
    {
        return DateFormatHelper.getFullDate(timestamp);
    }

    /**
     * Child 1 is the middle page, so this returns the focused day's timestamp as last set by the
     * adapter or by onPageChange.
     */
    public long getDayDate()
    {
        // La pagina en curso
        DayView dayWiey = (DayView)mViewPager.getChildAt(1);
        return dayWiey.getSelectedTime();
    }

    public void setOnDayChangeListener(OnDayChangeListener l)
    {
        mDayChangeListener = l;
    }

    /**
     * Reloads the tasks of all three day views from the database without changing their dates.
     */
    public void refress()
    {
        DayView dayView1 = (DayView) mViewPager.getChildAt(0);
        dayView1.showPage();
        DayView dayView2 = (DayView) mViewPager.getChildAt(1);
        dayView2.showPage();
        DayView dayView3 = (DayView) mViewPager.getChildAt(2);
        dayView3.showPage();
    }

    /**
     * Mostrar popup para los eventos disponibles.
     * @param blockId identificador de la tarea del bloque
     */
    @Override
    public void onBlockClick(String blockId)
    {
        // Any failure, such as a blockId that is not a number or an error while loading the task,
        // is logged below, and no popup is shown.
        try
        {
            int id = Integer.parseInt(blockId);
            TaskMannager tMannager = new TaskMannager(getContext());
            final Task task = tMannager.getTask(id);
            TaskDetailPopup detailPopup = new TaskDetailPopup(getContext(), mViewPager, task, id);
            detailPopup.setOnEditListener(new TaskDetailPopup.onEditListener()
            {
                @Override
                public void onEditTask(Task task, int position)
                {
                    // The widget's context must be an Activity for the cast below. The task id and
                    // the popup's position are passed as extras named id and position.
                    Intent myIntent = new Intent(getContext(), TaskDetailActivity.class);
                    myIntent.putExtra("id", task.getId());
                    myIntent.putExtra("position", position);
                    ((Activity) getContext()).startActivity(myIntent);
                }
            });
            detailPopup.setOnStateChangeListener(new TaskDetailPopup.onStateChangeListener()
            {
                @Override
                public void onStateChange(int state, int position)
                {
                    // The new state is saved first, then all three days are reloaded so the block
                    // reflects it.
                    tMannager.changeState(task, state);
                    refress();
                }
            });

            detailPopup.show();
        }catch (Exception e)
        {
            Log.e(DayCalendarWidget.class.getSimpleName(), e.toString());
        }
    }
}
