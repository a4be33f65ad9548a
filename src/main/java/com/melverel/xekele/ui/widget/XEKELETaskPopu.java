/*
 * Builds a focusable popup from a layout resource and shows it centered over a parent view. The
 * constructor inflates the layout, sizes the window through getPopupWidth and getPopupHeight, and
 * prepares an overshooting animation for the layout_root group. show() opens the window, measures
 * the content, moves the window over the parent's center and starts that animation. Releasing the
 * back key dismisses it.
 */
package com.melverel.xekele.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.PopupWindow;

import com.melverel.xekele.R;

/**
 * @Description: base class for popups shown centered over a parent view.
 */
public abstract class XEKELETaskPopu extends PopupWindow implements KeyEvent.Callback {

	protected final Context mContext;
	protected final WindowManager mWindowManager;
	protected final LayoutInflater mInflater;
	protected View mParent;

	protected ViewGroup mTrack;
	protected View contentView;

	protected Animation mTrackAnim;

	protected int mOrientation;

	protected int mParentX;
	protected int mParentY;

	protected int mParentWidth;
	protected int mParentHeigth;

	protected int mScreenWidth;
	protected int mScreenHeigth;

	public XEKELETaskPopu(final Context context, View parent, int idLayout) {
		super(context);
		mContext = context;
		mParent = parent;
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// The context must be an Activity, or this cast throws ClassCastException.
		mInflater = ((Activity) mContext).getLayoutInflater();
		this.setContentView(idLayout);
		mScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
		mScreenHeigth = mWindowManager.getDefaultDisplay().getHeight();
		// Subclass overrides of these sizing methods run before the subclass's own constructor
		// body, so its fields are still unset here.
		this.setWidth(this.getPopupWidth());
		this.setHeight(this.getPopupHeight());
		this.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Needs contentView, so it must follow setContentView. The layout must hold a ViewGroup
		// with id layout_root, which show() animates.
		mTrack = (ViewGroup) contentView.findViewById(R.id.layout_root);
		this.setFocusable(true);
		this.setTouchable(true);
		this.setOutsideTouchable(true);

		mTrackAnim = AnimationUtils.loadAnimation(mContext, R.anim.quickaction);

		mTrackAnim.setInterpolator(new Interpolator() {
			public float getInterpolation(float t) {
				// Pushes past the target area, then snaps back into place.
				// Equation for graphing: 1.2-((x*1.55)-1.1)^2
				final float inner = (t * 1.55f) - 1.1f;

				// Traced: t=0 gives -0.01, the peak of 1.2 comes near t=0.71, and t=1 gives about
				// 0.9975, so the value ends just under 1.
				return 1.2f - inner * inner;
			}
		});
	}

	private void setContentView(int idLayout) {

		contentView = mInflater.inflate(idLayout, null);

		super.setContentView(contentView);
	}

	public int[] getPopupLocation() {
		this.getContentView().measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int popupWidth = this.getContentView().getMeasuredWidth();
		int popupHeigth = this.getContentView().getMeasuredHeight();
		int[] xy = new int[2];
		mParent.getLocationInWindow(xy);
		// Centers on the parent. With the parent at x=100 and 300 wide, and a popup 200 wide, x =
		// 100 + 50 = 150. Integer division drops half pixels.
		xy[0] += (mParent.getWidth() - popupWidth) / 2;
		xy[1] += (mParent.getHeight() - popupHeigth) / 2; //xy[0]: location.x xy[1]: location.y
		return xy;
	}

	/**
	 * Show quickaction popup centered over the parent view.
	 */
	public void show() {

		// Opens at the origin first; the centered position is applied afterwards through update().
		super.showAtLocation(mParent, Gravity.NO_GRAVITY, 0, 0);
		if (this.isShowing()) {
			int[] xy = this.getPopupLocation();
			int xoffset = xy[0], yoffset = xy[1];
			int windowAnimations = R.style.QuickActionAboveAnimation;

			this.setAnimationStyle(windowAnimations);
			mTrack.startAnimation(mTrackAnim);

			// A width and height of -1 keep the current size while the window moves.
			this.update(xoffset, yoffset, -1, -1);
		}

	}

	public int getPopupWidth() {
		return WindowManager.LayoutParams.WRAP_CONTENT;
	}

	public int getPopupHeight() {
		return WindowManager.LayoutParams.WRAP_CONTENT;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the back key is consumed, and it dismisses the popup; every other key returns
		// false.
		boolean foundBackKey = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				foundBackKey = true;
				onBackPressed();
				break;
			default:
				foundBackKey = false;
				break;
		}
		return foundBackKey;
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}

	private void onBackPressed() {

		this.dismiss();
	}

}
