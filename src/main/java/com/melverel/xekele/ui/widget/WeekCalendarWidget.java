/*
 * Pages through weeks of tasks with a three-page ViewPager whose pages are WeekView instances for
 * the previous, current and next week. When onPageChange reports an outer page, every page's
 * selected time shifts by a week so the middle page holds the focused week. It also updates the
 * title and tells the week-change listener. Tapping a task block in any page loads the task by id
 * and opens a TaskDetailPopup. Its edit action starts TaskDetailActivity, and its state change is
 * saved before all three pages reload. mViewPager and mLblTitle come from CalendarWidget.
 */
package com.melverel.xekele.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.tasks.TaskMannager;
import com.melverel.xekele.ui.TaskDetailActivity;
import com.melverel.xekele.util.DateFormatHelper;

/**
 * Week calendar to show tasks
 */
public class WeekCalendarWidget extends CalendarWidget implements
        WeekView.OnBlockClickListener {
	
	private OnWeekChangeListener mWeekChangeListener = null;

    class WeekPagerAdapter extends PagerAdapter {
        /**
         * Selected time of the middle page; the outer pages sit one week either side of it.
         */
        private long mInitDate = 0;

        public WeekPagerAdapter(long initDate) {
            this.mInitDate = initDate;
        }

        @Override
        public void destroyItem(View container, int position, Object view) {
            ((ViewPager) container).removeViewAt(position);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            // Always three pages; moving further is done by re-dating these pages in onPageChange,
            // not by adding new ones.
            return 3;
        }

        private WeekView addWeekViewAt(int position, long date) {
            WeekView weekView = new WeekView(getContext());
            weekView.setSelectedTime(date);
            weekView.setOnBlockClickListener(WeekCalendarWidget.this);
            // Inserting at the page's position keeps child index equal to page position.
            // getWeekDate, refress and onPageChange rely on this when they call getChildAt.
            container.addView(weekView, position);
            return weekView;
        }

        ViewPager container;

        @Override
        public Object instantiateItem(View container, int position) {
            this.container = (ViewPager) container;
            // Position 0 gets mInitDate minus one
            // week, position 1 gets mInitDate, and position 2 gets mInitDate plus one week.
            long date = mInitDate + DateUtils.WEEK_IN_MILLIS * (position - 1);
            return addWeekViewAt(position, date);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    public WeekCalendarWidget(Context context, long date) {
        super(context, date);
    }

    @Override
    public PagerAdapter makePageAdapter(long date) {
        return new WeekPagerAdapter(date);
    }

    @Override
    public String getDate(long date) {
        return DateFormatHelper.getWeekDate(date);
    }

    /**
     * Get the selected time of the week shown in center page
     * @return long
     */
    public long getWeekDate(){
    	// Child 1 is the middle page; this needs all three pages to be instantiated first.
    	WeekView weekView = (WeekView)mViewPager.getChildAt(1);
    	return weekView.getSelectedTime();
    }

    @Override
    public int getType() {
        return TYPE_WEEK_CALENDAR;
    }
    
    /**
     * Define the listener when week changed
     */
    public interface OnWeekChangeListener{
    	public void onWeekChange(long date);
    }
    
    public void setOnWeekChangeListener(OnWeekChangeListener l){
    	this.mWeekChangeListener = l;
    }
    
	/**
	 * Reloads the task blocks of all three pages without changing their dates, for example after a
	 * task's state changes.
	 */
	public void refress(){
		WeekView weekView = (WeekView)mViewPager.getChildAt(0);
    	weekView.showPage();
		
    	weekView = (WeekView)mViewPager.getChildAt(1);
    	weekView.showPage();
    	
    	weekView = (WeekView)mViewPager.getChildAt(2);
    	weekView.showPage();
	}

    @Override
    public void onPageChange(int focusedPage) {
    	// All three times are read before any is changed, because each setSelectedTime below
    	// overwrites a value that a later one needs.
    	long old0Time = ((WeekView)mViewPager.getChildAt(0)).getSelectedTime();
        long old1Time = ((WeekView)mViewPager.getChildAt(1)).getSelectedTime();
        long old2Time = ((WeekView)mViewPager.getChildAt(2)).getSelectedTime();
        
        long newTime = 0;
    	// Example with pages at weeks W-1, W, W+1: focusing page 0 makes them W-2, W-1, W and
    	// titles W-1, while focusing page 2 makes them W, W+1, W+2 and titles W+1. Page 1 changes
    	// nothing. Each setSelectedTime also requeries that page's tasks.
    	if(focusedPage == 0){
        	mLblTitle.setText(getDate(old0Time));
        	newTime = old0Time - DateUtils.WEEK_IN_MILLIS;
        	((WeekView)mViewPager.getChildAt(0)).setSelectedTime(newTime);
        	((WeekView)mViewPager.getChildAt(1)).setSelectedTime(old0Time);
        	((WeekView)mViewPager.getChildAt(2)).setSelectedTime(old1Time);
        	if(mWeekChangeListener != null)
        		mWeekChangeListener.onWeekChange(old0Time);
        }else if(focusedPage == 2){
        	mLblTitle.setText(getDate(old2Time));
        	newTime = old2Time + DateUtils.WEEK_IN_MILLIS;
        	((WeekView)mViewPager.getChildAt(0)).setSelectedTime(old1Time);
        	((WeekView)mViewPager.getChildAt(1)).setSelectedTime(old2Time);
        	((WeekView)mViewPager.getChildAt(2)).setSelectedTime(newTime);
        	if(mWeekChangeListener != null)
        		mWeekChangeListener.onWeekChange(old2Time);
        }
    }
    
    /**
     * Click tasks in week view
     */
    @Override
	public void onBlockClick(String blockId) {
    	try{
    		// Block ids are task ids that WeekView writes as strings; a non-numeric id throws here
    		// and is only logged.
    		int id = Integer.parseInt(blockId);
    		TaskMannager tMannager = new TaskMannager(getContext());
    		final Task task = tMannager.getTask(id);
    		// The task id is passed as the popup's position.
    		TaskDetailPopup detailPopup = new TaskDetailPopup(getContext(), mViewPager, task, id);
    		detailPopup.setOnEditListener(new TaskDetailPopup.onEditListener(){
    			@Override
    			public void onEditTask(Task task, int position) {
    				Intent i = new Intent(getContext(), TaskDetailActivity.class);
    				i.putExtra("id", task.getId());
    				i.putExtra("position", position);
    				((Activity)getContext()).startActivity(i);
    			}
    		});
    		detailPopup.setOnStateChangeListener(new TaskDetailPopup.onStateChangeListener() {
    			@Override
    			public void onStateChange(int state, int position) {
    				// Saves the new state with the same TaskMannager that loaded the task, then
    				// reloads every page from the database.
    				tMannager.changeState(task, state);
    				refress();
    			}
    		});
    		detailPopup.show();
    	}catch(Exception e){
    		Log.e(WeekCalendarWidget.class.getSimpleName(), e.toString());
    	}
		
	}
}
