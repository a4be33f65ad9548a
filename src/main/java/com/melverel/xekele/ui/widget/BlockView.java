/*
 * A task block in the schedule. The constructor fixes its id, times and column, which BlocksLayout
 * reads to measure and place it. It also styles the block as one line of black 12 sp text, cut
 * with an ellipsis, on a filled background. The fields are final, so a changed task needs a new
 * block.
 */
package com.melverel.xekele.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A task drawn as a block of a BlocksLayout, from its start to its end time in the given column,
 * filled with the task's accent colour. A starred block shows a star.
 */
public class BlockView extends TextView {

	private final String mBlockId;
	/**
	 * Start and end in epoch milliseconds; BlocksLayout uses the time of day of the start for the
	 * top and their difference for the height.
	 */
	private final long mStartTime;
	private final long mEndTime;
	/**
	 * Zero-based column index, which BlocksLayout multiplies by the column width.
	 */
	private final int mColumn;

	public BlockView(Context context, String blockId, String title, long startTime, long endTime,
			boolean starred, int column, int accentColor) {
		super(context);

		mBlockId = blockId;
		mStartTime = startTime;
		mEndTime = endTime;
		mColumn = column;

		setText(title);
		setTextColor(Color.BLACK);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
		setClickable(true);

		// The grey border keeps white (no priority) blocks visible on a white background.
		GradientDrawable background = new GradientDrawable();
		background.setColor(accentColor);
		background.setStroke(1, Color.GRAY);
		setBackgroundDrawable(background);

		// The star is drawn at the right end, after the text.
		if (starred)
			setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.btn_star_big_on, 0);
	}

	public String getBlockId() {
		return mBlockId;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public long getEndTime() {
		return mEndTime;
	}

	public int getColumn() {
		return mColumn;
	}
}
