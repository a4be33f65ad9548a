/*
 * Text view for one option of the tasks menu; setImageDrawable puts an icon at its left and leaves
 * the other sides empty.
 */
package com.melverel.xekele.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One option of the tasks options menu: a text with an optional icon on its left. It is the root
 * of R.layout.task_option_menu_item, which TasksOptionsMenu inflates and casts.
 */
public class TaskoptionMenuItem extends TextView {

	public TaskoptionMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageDrawable(Drawable icon) {
		// The icon is drawn at its intrinsic size; null removes it.
		setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}
}
