/*
 * Shows a month calendar as a three-page pager of previous, current and next month views, and
 * turns a day tap into a switch to a day widget. The adapter builds the three MonthViews once,
 * offset by -1, 0 and +1 month from the start date. On a page change the selected times are
 * shifted among the same three views, so the middle child holds the focused month. Month changes
 * and the chosen day are reported through the optional listeners.
 */
package com.melverel.xekele.ui.widget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.melverel.xekele.util.DateFormatHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MonthCalendarWidget extends CalendarWidget implements MonthView.OnDaySelectedListener {
	private OnMonthChangeListener mMonthChangeListener = null;
	private DayCalendarWidget.OnDayChangeListener mDayChangeListener = null;

	public MonthCalendarWidget(Context context, long date) {
		super(context, date);
	}

	@Override
	public PagerAdapter makePageAdapter(long date) {
		return new MonthPagerAdapter(date);
	}

	@Override
	public String getDate(long date) {
		return DateFormatHelper.getMonthDate(date);
	}

	/**
	 * Reads child 1, the middle page, so it relies on the pager's children staying in the order
	 * the adapter inserted them.
	 */
	public long getMontDate(){
		MonthView monthView = (MonthView)mViewPager.getChildAt(1);
		return monthView.getSelectedTime();
	}

	@Override
	public int getType() {
		return TYPE_MONTH_CALENDAR;
	}

	public interface OnMonthChangeListener{
		public void onMonthChange(long date);
	}

	public void setOnMonthChangeListener(OnMonthChangeListener l){
		mMonthChangeListener = l;
	}

	/**
	 * Rotates months instead of views. On reaching page 0 the three views take top-1, top and old
	 * center; on page 2 they take old center, bottom and bottom+1. Example: with February, March
	 * and April shown, moving to page 0 gives January, February and March, sets the title to
	 * February and reports February. Any other page index, such as 1, changes nothing.
	 */
	@Override
	public void onPageChange(int focusedPage){
		// All three times are read before any is written, because the writes below overwrite
		// values that later writes still need.
		long oldTopTime     = ((MonthView)mViewPager.getChildAt(0)).getSelectedTime();
		long oldCenterTime  = ((MonthView)mViewPager.getChildAt(1)).getSelectedTime();
		long oldBottomTime  = ((MonthView)mViewPager.getChildAt(2)).getSelectedTime();
		GregorianCalendar calendar = new GregorianCalendar();
		if( focusedPage == 0 ){
			mLblTitle.setText(getDate(oldTopTime));
			calendar.setTimeInMillis(oldTopTime);
			calendar.add(GregorianCalendar.MONTH, -1);
			((MonthView)mViewPager.getChildAt(0)).setSelectedTime(calendar.getTimeInMillis());
			((MonthView)mViewPager.getChildAt(1)).setSelectedTime(oldTopTime);
			((MonthView)mViewPager.getChildAt(2)).setSelectedTime(oldCenterTime);
			if( mMonthChangeListener != null )
				mMonthChangeListener.onMonthChange(oldTopTime);
		} else if( focusedPage == 2 ) {
			mLblTitle.setText(getDate(oldBottomTime));
			calendar.setTimeInMillis(oldBottomTime);
			calendar.add(GregorianCalendar.MONTH, 1);
			((MonthView)mViewPager.getChildAt(0)).setSelectedTime(oldCenterTime);
			((MonthView)mViewPager.getChildAt(1)).setSelectedTime(oldBottomTime);
			((MonthView)mViewPager.getChildAt(2)).setSelectedTime(calendar.getTimeInMillis());
			if( mMonthChangeListener != null )
				mMonthChangeListener.onMonthChange(oldBottomTime);
		}
	}

	public void setOnDaySelectedListener(){

	}

	/**
	 * Handed on to the day widget that a selected day opens, which is told the chosen day too.
	 */
	public void setOnDayChangeListener(DayCalendarWidget.OnDayChangeListener l){
		mDayChangeListener = l;
	}

	@Override
	public void onDaySelected(int day, int month, int year) {
		// The month widget removes itself and every sibling from its parent and then puts a day
		// widget in that place, so the parent ends with only the new widget.
		ViewGroup parent = (ViewGroup) getParent();
		parent.removeAllViews();
		// Starts from the current instant, so the result keeps the present time of day; month is
		// the zero-based Calendar month sent by MonthView.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH,day);
		c.set(Calendar.MONTH,month);
		c.set(Calendar.YEAR,year);
		DayCalendarWidget dayCalendar = new DayCalendarWidget(getContext(), c.getTimeInMillis());
		dayCalendar.setOnDayChangeListener(mDayChangeListener);
		// The listener hears about the day before the new widget is attached.
		if( mDayChangeListener != null )
			mDayChangeListener.onDayChange(c.getTimeInMillis());
		parent.addView(dayCalendar);
	}

	/**
	 * Offers exactly three pages, whose positions map to month offsets -1, 0 and +1 from the start
	 * date.
	 */
	class MonthPagerAdapter extends PagerAdapter{
		/**
		 * Set on each instantiateItem call and used by addMonthViewAt, so views are only added
		 * once the pager has asked for a page.
		 */
		ViewPager container;
		private long mInitDate;

		public MonthPagerAdapter(long initDate){
			mInitDate = initDate;
		}

		/**
		 * Removes by index, so it depends on the child order matching page positions.
		 */
		@Override
		public void destroyItem(View container, int position, Object view) {
			((ViewPager)container).removeViewAt(position);
		}

		@Override
		public void finishUpdate(View view) {
		}

		@Override
		public int getCount() {
			return 3;
		}

		private MonthView addMonthViewAt(int position, long date){
			MonthView mv = new MonthView(getContext());
			mv.setSelectedTime(date);
			mv.setOnDaySelectedListener(MonthCalendarWidget.this);
			// Inserting at the page position keeps the child index equal to the page index, which
			// getMontDate and onPageChange rely on.
			container.addView(mv, position);
			return mv;
		}
		@Override
		public Object instantiateItem(View container, int position) {
			this.container = (ViewPager)container;
			GregorianCalendar c = new GregorianCalendar();
			c.setTimeInMillis(mInitDate);
			// Example: from a start date in May, position 0 gives April, 1 gives May and 2 gives
			// June.
			c.add(GregorianCalendar.MONTH, position-1);
			return addMonthViewAt(position,c.getTimeInMillis());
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
		public void startUpdate(View view) {
		}
	}
}
