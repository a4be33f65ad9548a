/*
 * Places schedule blocks on a one-day grid. onMeasure makes the layout 24 hour-heights tall plus
 * padding. It measures each child exactly to one column's width and to its duration in pixels.
 * onLayout then puts each child at its column and at the offset of its start time. Every child
 * must be a BlockView, since both passes cast them.
 */
package com.melverel.xekele.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.melverel.xekele.R;

import java.util.Calendar;

/**
 * Lays out BlockViews over the 24 hours of a day: a block's top and height come from the time of
 * day of its start and from its length (R.dimen.schedule_hour_height per hour), its left edge
 * from its column. The number of columns is the "columns" attribute (1 when not set).
 */
public class BlocksLayout extends ViewGroup {

	private int mColumns;
	/**
	 * Pixels per hour, read once from resources.
	 */
	private int mHourHeight;

	public BlocksLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BlocksLayout);
		// Must be at least 1, since getColumnWidth divides by it.
		mColumns = a.getInt(R.styleable.BlocksLayout_columns, 1);
		a.recycle();

		mHourHeight = getResources().getDimensionPixelSize(R.dimen.schedule_hour_height);
	}

	public void addBlock(BlockView blockView) {
		addView(blockView);
	}

	public void removeAllBlocks() {
		removeAllViews();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// The height ignores the spec: the layout always covers the whole day, for example 24 × 60
		// = 1440 px plus padding.
		int height = 24 * mHourHeight + getPaddingTop() + getPaddingBottom();
		int columnWidth = getColumnWidth(width);

		for (int i = 0; i < getChildCount(); i++) {
			BlockView block = (BlockView) getChildAt(i);
			block.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getBlockHeight(block), MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The width comes from the bounds the parent gave, so it matches onMeasure when the
		// measured width was granted.
		int columnWidth = getColumnWidth(r - l);

		for (int i = 0; i < getChildCount(); i++) {
			BlockView block = (BlockView) getChildAt(i);
			int left = getPaddingLeft() + block.getColumn() * columnWidth;
			// Only the time of day counts; the date of the start is ignored.
			int top = getPaddingTop() + getTimeOffset(block.getStartTime());
			block.layout(left, top, left + block.getMeasuredWidth(), top + block.getMeasuredHeight());
		}
	}

	private int getColumnWidth(int width) {
		// Integer division: 1000 px inside the padding over 3 columns gives 333 px each, leaving 1
		// px unused at the right.
		return (width - getPaddingLeft() - getPaddingRight()) / mColumns;
	}

	/**
	 * Pixels from midnight to the given time of its day, in the default time zone. For example,
	 * 09:30 with 60 px per hour gives 570.
	 */
	private int getTimeOffset(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int minutes = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		// Multiplying before dividing keeps the minutes' precision: 07:15 with 48 px per hour
		// gives 435 × 48 / 60 = 348.
		return minutes * mHourHeight / 60;
	}

	/**
	 * The block's length in pixels, cut at the end of the day.
	 */
	private int getBlockHeight(BlockView block) {
		// Whole minutes; seconds are dropped.
		long minutes = (block.getEndTime() - block.getStartTime()) / DateUtils.MINUTE_IN_MILLIS;
		int height = (int) (minutes * mHourHeight / 60);
		// A 3-hour block starting at 22:00 with 60 px per hour would be 180 px but is cut to 1440
		// − 1320 = 120.
		return Math.min(height, 24 * mHourHeight - getTimeOffset(block.getStartTime()));
	}
}
