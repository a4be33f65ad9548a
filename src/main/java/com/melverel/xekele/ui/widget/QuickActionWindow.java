/*
 * Popup of actions near a tapped spot. The constructor inflates the quickaction layout and keeps
 * its R.id.quickaction group as the track. It sizes the window to wrap its content and makes it
 * focusable and closable by an outside touch. addItem inflates one item into the track, and show
 * places the window relative to the anchor rectangle. The anchor view only serves as the token for
 * showAtLocation, while the position comes from the rectangle.
 */
package com.melverel.xekele.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melverel.xekele.R;

/**
 * A row of actions (icon and text) shown next to an anchor rectangle given in window
 * coordinates. Items may be added after show(): the window wraps its content and grows with
 * them.
 */
public class QuickActionWindow extends PopupWindow {

	private final View mAnchor;
	/**
	 * Window coordinates of the spot to attach to; show reads its left, top, bottom and centre.
	 */
	private final Rect mAnchorRect;
	private final LayoutInflater mInflater;
	private final WindowManager mWindowManager;
	private final ViewGroup mTrack;

	public QuickActionWindow(Context context, View anchor, Rect anchorRect) {
		super(context);

		mAnchor = anchor;
		mAnchorRect = anchorRect;
		mInflater = LayoutInflater.from(context);
		// Used only for the screen height in show.
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		// Inflated without a parent; the popup supplies the root's window layout.
		View contentView = mInflater.inflate(R.layout.quickaction, null);
		setContentView(contentView);
		mTrack = (ViewGroup) contentView.findViewById(R.id.quickaction);

		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// A background is needed for a touch outside the window to dismiss it.
		setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Focusable so that the popup receives key events, back included, which closes it.
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
	}

	/**
	 * Opens below the anchor when the anchor lies in the upper half of the screen, above it
	 * otherwise, so that the window grows away from the anchor as items are added.
	 */
	public void show() {
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		// On an 800 px tall screen, an anchor centred at y 300 opens below at its bottom; one
		// centred at 600 with top 560 opens above with its bottom 240 px from the screen's bottom,
		// that is at y 560.
		if (mAnchorRect.centerY() < screenHeight / 2) {
			showAtLocation(mAnchor, Gravity.TOP | Gravity.LEFT, mAnchorRect.left, mAnchorRect.bottom);
		} else {
			// With BOTTOM gravity the y offset counts up from the bottom edge, so screenHeight −
			// top puts the window's bottom on the anchor's top.
			showAtLocation(mAnchor, Gravity.BOTTOM | Gravity.LEFT, mAnchorRect.left, screenHeight - mAnchorRect.top);
		}
	}

	public void addItem(Drawable icon, String text, View.OnClickListener listener) {
		// Inflated with the track as parent only for layout params, then added explicitly below.
		View item = mInflater.inflate(R.layout.quickaction_item, mTrack, false);
		((ImageView) item.findViewById(R.id.quickaction_icon)).setImageDrawable(icon);
		((TextView) item.findViewById(R.id.quickaction_text)).setText(text);
		item.setOnClickListener(listener);
		// Items appear in the order they are added.
		mTrack.addView(item);
	}
}
