package com.melverel.xekele.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melverel.xekele.R;

public class TasksOptionsMenu extends PopupWindow implements KeyEvent.Callback{

	private final Context mContext;
	private final LayoutInflater mInflater;
	private ViewGroup mTrack;
	private View mParent;
	private View contentView;
	
	private final WindowManager mWindowManager;
	private final Animation mTrackAnim;
	
	private int mScreenWidth;
	private int mScreenHeigth;
	
	private TextView lblTitle;
		
		
	public TasksOptionsMenu(Context context, View parent, Spanned title) {
		
		super(context);
		
		mContext 		= context;
		mParent			= parent;
		mWindowManager 	= (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		mInflater 		= ((Activity)mContext).getLayoutInflater();
		
		setContentView(R.layout.task_option_menu);
		
		mScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
		mScreenHeigth = mWindowManager.getDefaultDisplay().getHeight();
		
		// The menu is half the screen wide. show() sets x to half the screen width, so the menu
		// fills the right half. For example, a 480 px screen gives x=240 and width 240.
		int popupWidth = mScreenWidth / 2;
		setWidth(popupWidth);
		setHeight(LayoutParams.WRAP_CONTENT);	    
				
		setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				
		mTrack = (ViewGroup) contentView.findViewById(R.id.options);
		
		lblTitle = (TextView) contentView.findViewById(R.id.option_menu_title);
		lblTitle.setText(title);
		
		setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);      

        // Same curve as the detail popup. It rises from -0.01 at t=0 to 1.2 near t=0.71 and ends
        // at 0.9975 at t=1.
        mTrackAnim = AnimationUtils.loadAnimation(mContext, R.anim.quickaction);
        mTrackAnim.setInterpolator(new Interpolator() {
        	public float getInterpolation(float t) {
        		// Pushes past the target area, then snaps back into place.
        		// Equation for graphing: 1.2-((x*1.55)-1.1)^2
        		final float inner = (t * 1.55f) - 1.1f;
        		return 1.2f - inner * inner;
        }
      });
		
	}
	
	   /**
	    * A null root means the menu layout's own root layout_* attributes are ignored. Width and
	    * height come from the constructor.
	    */
	   private void setContentView(int layoutResID) {	   	
	     contentView = mInflater.inflate(layoutResID, null);
	     super.setContentView(contentView);
	   }
	   
	   
	   /**
	    * Metodo para agregar una opcion al opciones menu(op-menu) de la lista de tareas
	    * @param menuName
	    * @param listener
	    */
	   public void addOption(String menuName, View.OnClickListener listener)
	   {
		   	// Inflating against mTrack with attachToRoot false keeps the item's XML layout params.
		   	// The root of this layout must be a TaskoptionMenuItem, or the cast throws. Items
		   	// appear in the order they are added.
		   	TaskoptionMenuItem menuItem = (TaskoptionMenuItem) mInflater.inflate(R.layout.task_option_menu_item, mTrack, false);
		   	menuItem.setText(menuName);
		   	menuItem.setOnClickListener(listener);
		   	mTrack.addView(menuItem);
	   }

	   /**
	    * Método para agregar una opción al opciones menu(op-menu) de la lista de tareas
	    * @param icon Icono que se dibujara al lado del texto de la opcion.
	    * @param menuName Texto que describira la opcion.
	    * @param listener Evento a ejecutar cuando user de click al elemento del menu
	    */
	   public void addOption(Drawable icon, String menuName, View.OnClickListener listener)
	   {
		   	TaskoptionMenuItem menuItem = (TaskoptionMenuItem) mInflater.inflate(R.layout.task_option_menu_item, mTrack, false);
		   	menuItem.setImageDrawable(icon);
		   	menuItem.setText(menuName);
		   	menuItem.setOnClickListener(listener);
		   	mTrack.addView(menuItem);
	   }	   
		
	public void show() {
		// show on screen
		super.showAtLocation(mParent, Gravity.NO_GRAVITY, 0,0);
		
		if (isShowing()) {

			// start at the horizontal middle of the screen
			int xoffset = mScreenWidth / 2;
			   
			// first we need to know how much height the popup will require
			getContentView().measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mScreenHeigth, MeasureSpec.AT_MOST));
			int contentHeight = getContentView().getMeasuredHeight();
			
			// Centres the measured menu vertically. For example, an 800 px screen with 200 px of
			// content gives y=300.
			int yoffset = (mScreenHeigth - contentHeight) / 2;
			
			int windowAnimations = R.style.QuickActionAboveAnimation;			
					
			setAnimationStyle(windowAnimations);
			mTrack.startAnimation(mTrackAnim);
			
			// -1 for width and height keeps the current size. Only the position changes.
			update(xoffset, yoffset, -1, -1);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	/**
	 * Back closes the menu. All other keys pass through as unhandled.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	onBackPressed();
            handled = true;
        }
        
        return handled;
	}
	
	private void onBackPressed() {
		dismiss();
	}
	
   public boolean onKeyLongPress(int keyCode, KeyEvent event) {		
		return false;
	}
}
