/*
 * Lays out one block in a seven-column BlocksLayout 700 px wide, then checks its place. For
 * example, 700/7 = 100 px per column, so column 2 starts at 200, and the 9:30 start lands 9.5
 * hours down.
 */
package com.melverel.xekele.ui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.View.MeasureSpec;

import com.melverel.xekele.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BlocksLayoutTest {

	/**
	 * A block's top and height follow its time of day and length, its left edge its column; the
	 * columns split the width by the "columns" attribute. removeAllBlocks empties the layout.
	 */
	@Test
	public void blocksArePlacedByTimeAndColumn() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BlocksLayout blocks = new BlocksLayout(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.columns, "7").build());
		int hour = activity.getResources().getDimensionPixelSize(R.dimen.schedule_hour_height);

		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.JANUARY, 21, 9, 30, 0);
		long start = c.getTimeInMillis();
		// The 2 before the colour is the column, as the 200 px left edge shows. The block lasts 2
		// * 3600000 ms, which is two hours.
		BlockView block = new BlockView(activity, "101", "", start, start + 2 * 3600000L, false, 2, Color.WHITE);
		blocks.addBlock(block);

		// An unspecified height lets the layout choose its own: 24 hours' worth.
		blocks.measure(MeasureSpec.makeMeasureSpec(700, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		blocks.layout(0, 0, 700, blocks.getMeasuredHeight());

		assertEquals(24 * hour, blocks.getMeasuredHeight());
		assertEquals(200, block.getLeft());
		assertEquals(100, block.getWidth());
		assertEquals(9 * hour + hour / 2, block.getTop());
		assertEquals(2 * hour, block.getHeight());
		assertEquals("101", block.getBlockId());

		blocks.removeAllBlocks();
		assertEquals(0, blocks.getChildCount());
	}
}
