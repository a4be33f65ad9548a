package com.melverel.xekele.ui.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melverel.xekele.R;

/**
 * Three-page calendar held on the middle page. Pages 0 and 2 are the left and right neighbours.
 * When a scroll settles, onPageChange gets the page reached, and the pager jumps back to page 1
 * without animation.
 */
public abstract class CalendarWidget extends LinearLayout implements ViewPager.OnPageChangeListener{
	
	public static final int TYPE_DAY_CALENDAR = 0;
	public static final int TYPE_WEEK_CALENDAR = 1;
	public static final int TYPE_MONTH_CALENDAR  = 2;
	
	protected LayoutInflater mLi;
	protected ImageView mLeftIndicator;
	protected ImageView mRigthIndicator;
	protected TextView mLblTitle;
	protected PagerAdapter madapter;
	protected ViewPager mViewPager;
	
	/**
	 * Last page reported by onPageSelected, starting on the middle page. It is read when
	 * scrolling becomes idle.
	 */
	private int focusedPage = 1;
	
	public CalendarWidget(Context context, long date) {
		super(context);
		init(date);
	}
	
	private void init(long date)
	{
		mLi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLi.inflate(R.layout.calendar, this, true);
		mLeftIndicator = (ImageView)findViewById(R.id.indicator_left);
		mRigthIndicator = (ImageView)findViewById(R.id.indicator_right);
		mLblTitle = (TextView)findViewById(R.id.block_title);
		mLblTitle.setText(getDate(date));
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		// Keeps all pages used here (0 to 2) alive, so jumping back to page 1 does not rebuild
		// them.
		mViewPager.setOffscreenPageLimit(3);
		// The adapter is built from the same date as the title.
		madapter = makePageAdapter(date);
		mViewPager.setAdapter(madapter);	
		// Starting on the middle page leaves a neighbour on each side. This runs before the page
		// listener is attached, so it is not reported.
		mViewPager.setCurrentItem(1);
		
		asignarEventos();
	}
	
	/**
	 * Determine the date that will be shown in the title header
	 * 
	 * @param date the date
	 * @return a string containing the date in a format depending of the calendar 
	 * 			type (weekly, mothy or day calendar).
	 */
	public abstract String getDate(long date);
	
	/**
	 * Get the calendar type
	 * @return one of the {@link CalendarWidget} types
	 */
	public abstract int getType();
	
	/**
	 * Make the corresponding page adapter for this calendar
	 * 
	 * @param date the base date around the calendar will show in every page
	 * @return the page adapter
	 */
	public abstract PagerAdapter makePageAdapter(long date);
	
	private void asignarEventos()
	{
		mLeftIndicator.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				
		        // Moves on finger down rather than on release. Only ACTION_DOWN is consumed.
		        final int action = motionEvent.getAction();

		        switch (action & MotionEvent.ACTION_MASK) {

		            case MotionEvent.ACTION_DOWN:
		                mViewPager.setCurrentItem(0);
		                return true;
		        }

				return false;
			}
		});
		
		mLeftIndicator.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0);
			}
		});
		
		mRigthIndicator.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
		        final int action = motionEvent.getAction();

		        switch (action & MotionEvent.ACTION_MASK) {

		            case MotionEvent.ACTION_DOWN:
		                mViewPager.setCurrentItem(2);
		                return true;
		        }
				return false;
			}
		});
		
		mRigthIndicator.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(2);
			}
		});
		
		mViewPager.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// The settled page is reported first, and only then is the pager
		// re-centred.
		if( state == ViewPager.SCROLL_STATE_IDLE)
		{		
			onPageChange(focusedPage);
			mViewPager.setCurrentItem(1, false);
		}
	}
	
	/**
	 * Occurs when the moving pages is completed
	 * @param page the page where the pager tech
	 */
	public abstract void onPageChange(int page);
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	@Override
	public void onPageSelected(int position) {
		focusedPage = position;
	}
}
