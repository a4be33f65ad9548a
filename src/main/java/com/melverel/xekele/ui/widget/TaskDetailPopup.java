/*
 * Shows a near-full-screen popup with one task's details: destination and address, an HTML
 * description with clickable links, an optional comment with a notes-history button, priority, due
 * date and state. The constructor inflates the layout, fills every view from the Task once and
 * wires the buttons. show() must then be called to place, size and animate the window. Tapping the
 * state image opens a QuickActionWindow of six states; picking one closes both windows and reports
 * the new state and the list position to the onStateChangeListener. The edit button reports to the
 * onEditListener, and both listeners are optional and checked for null before use.
 */
package com.melverel.xekele.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.ui.TaskNotesHistorialActivity;
import com.melverel.xekele.util.DateFormatHelper;

/**
 * The Context passed in must be an Activity, because the constructor casts it to get the
 * LayoutInflater and the click handlers cast it to start activities.
 */
public class TaskDetailPopup extends PopupWindow implements KeyEvent.Callback{

	private final Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * Root group of the layout, on which show() runs the bounce animation mTrackAnim.
	 */
	private ViewGroup mTrack;
	/**
	 * Anchor view for showAtLocation in show() and for the QuickActionWindow opened from the state
	 * image.
	 */
	private View mParent;
	private View contentView;
	
	private final WindowManager mWindowManager;
	
	private TextView lblDestiny;
	private TextView lblDescription;
	private TextView lblCommentHeader;
	private TextView lblComments;
	private Button btnNotesHistory;
	private TextView lblPriority;
	private TextView lblDueDate;
	private TextView lblState;
	private ImageView imgViewState;
	private Button btnEdit;
	
	private Task mtask;
	
	/**
	 * Display size is read once in the constructor, and show() reuses it for the same 40 px
	 * margins.
	 */
	private int mScreenWidth;
	private int mScreenHeigth;
	/**
	 * Position of the task in the caller's list, used for no lookup here and only handed back
	 * unchanged to both listeners and getPosition().
	 */
	private int mPosition;
	private  Animation mTrackAnim;
	
	private onStateChangeListener stateChangeListener;
	private onEditListener editListener;
	
	
	public TaskDetailPopup(Context context, View parent, Task task, int taskPosiion) {
		super(context);
		
		mContext 		= context;
		mParent			= parent;
		mtask			= task;
		mPosition		= taskPosiion;
		mWindowManager 	= (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		// Assigned before setContentView below, which inflates through this inflater.
		mInflater 		= ((Activity)mContext).getLayoutInflater();
		
		// Must run before any findViewById call, because it is what stores the inflated root in
		// contentView, which is null until then.
		setContentView(R.layout.task_detail_dialog);
		
		mScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
		mScreenHeigth = mWindowManager.getDefaultDisplay().getHeight();
		
		// The popup leaves a 40 px margin in each dimension. For example, an 800x480 screen gives
		// a 760x440 popup. show() then uses x=20 to centre it horizontally and fits the height
		// to shorter content.
		int popupWidth = mScreenWidth - 40;
		int popupHeigth = mScreenHeigth - 40;
		setWidth(popupWidth);
		setHeight(popupHeigth);
		
		// Transparent, so only the layout's own background shows.
		setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
		mTrack = (ViewGroup) contentView.findViewById(R.id.layout_root);				
		lblDestiny = (TextView) contentView.findViewById(R.id.lbl_destiny);
		lblDestiny.setText(mtask.getdestinyId() + " - " + mtask.getAddress());
		
		lblDescription = (TextView) contentView.findViewById(R.id.lbl_description);
		// The description is parsed as HTML, and LinkMovementMethod makes any links in it
		// tappable.
		lblDescription.setText(Html.fromHtml(mtask.getDescription()));
		lblDescription.setMovementMethod(LinkMovementMethod.getInstance());
		
		lblCommentHeader = (TextView) contentView.findViewById(R.id.lbl_comments_header);
		lblComments = (TextView) contentView.findViewById(R.id.lbl_comments);
		btnNotesHistory = (Button) contentView.findViewById(R.id.btn_notes_history);		
		btnNotesHistory.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				// Opens the notes history for this task, passing its id under the extra "id_task",
				// then closes this popup.
				Intent i = new Intent(mContext, TaskNotesHistorialActivity.class);
				i.putExtra("id_task", mtask.getId()); 
				((Activity) mContext).startActivity(i);
				dismiss();
			}
		});
						
		// The comment header, text and history button appear only for a non-null, non-empty
		// comment; otherwise all three are GONE and take no space.
		if(task.getComment()!= null && task.getComment().length() > 0)
		{			
			lblComments.setText(task.getComment()); 
			lblCommentHeader.setVisibility(TextView.VISIBLE);
			lblComments.setVisibility(TextView.VISIBLE);	
			btnNotesHistory.setVisibility(Button.VISIBLE);
		}else
			{
				lblCommentHeader.setVisibility(TextView.GONE);
				lblComments.setVisibility(TextView.GONE);
				btnNotesHistory.setVisibility(Button.GONE);
			}		
							
		lblPriority = (TextView) contentView.findViewById(R.id.lbl_priority);
		
		// Each of the four known priorities sets its own badge and label, while any other value
		// leaves the label INVISIBLE, which still keeps its space in the layout.
		switch(task.getPriority())
		{
			case Task.priority_low:
				lblPriority.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ic_priority_low));
				lblPriority.setText(mContext.getResources().getString(R.string.low));		
				break;
			case Task.priority_medium:
				lblPriority.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ic_priority_medium));
				lblPriority.setText(mContext.getResources().getString(R.string.medium));
				break;
			case Task.priority_high:
				lblPriority.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ic_priority_high));
				lblPriority.setText(mContext.getResources().getString(R.string.high));
				break;
			case Task.priority_vip:
				lblPriority.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ic_priority_vip));
				lblPriority.setText(mContext.getResources().getString(R.string.vip));
				break;
			default:
				lblPriority.setVisibility(TextView.INVISIBLE);
				break;
		}	
				
		lblDueDate = (TextView) contentView.findViewById(R.id.lbl_due_date);
		
		// Task.unSetDueDate marks a task without a due date and shows the unset string instead.
		// Otherwise the date is formatted according to the application's European-format setting,
		// and both branches go through the same task_list_due_date format string and
		// Html.fromHtml.
		if(task.getDueDate() != Task.unSetDueDate)
			lblDueDate.setText(Html.fromHtml(String.format(
					mContext.getResources().getString(R.string.task_list_due_date), 
					DateFormatHelper.getDate(task.getDueDate(), ((XEKELEAplication) context.getApplicationContext()).showTaskDatesInEuropeanFormat()))));
		else
			lblDueDate.setText(Html.fromHtml(String.format(
					mContext.getResources().getString(R.string.task_list_due_date), 
					mContext.getResources().getString(R.string.unset_due_date))));
			
		lblState = (TextView) contentView.findViewById(R.id.lbl_state);
		imgViewState = (ImageView) contentView.findViewById(R.id.imgView_state);
		
		// Sets the state label and state image from the task's current state before the image gets
		// its click handler.
		showTaskState(mtask.getState());
		
		imgViewState.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					// The anchor is the state image's rectangle in window coordinates, shifted 20
					// px right and 40 px down; for example, a 48x48 image at (300, 100) gives the
					// rect (320, 140) to (368, 188).
					int offsetX = 20;				
					int offsetY = 40;	
							            
					int[] location = new int[2];		        
					v.getLocationInWindow(location);		
					location[0] += offsetX;
					location[1] += offsetY;
					
					Rect anchorRect = new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());	
									
					final QuickActionWindow qa = new QuickActionWindow(mContext, mParent, anchorRect);		
					qa.show();
														 		 
					 qa.addItem(mContext.getResources().getDrawable(R.drawable.ic_task_asigned), 
							 	mContext.getResources().getString(R.string.quick_action_asigned), 
								new View.OnClickListener() {						
									@Override
									public void onClick(View view) {
										qa.dismiss();	
										dismiss();
										
										// A state is reported only when it differs from the task's
										// current state and a listener is set, so picking the
										// current state just closes both windows; the five items
										// below follow the same rule.
										if(mtask.getState() != Task.state_asigned)
											if(stateChangeListener != null)
												stateChangeListener.onStateChange(Task.state_asigned, mPosition);										 
									}
								}
							 );		
					 
					 qa.addItem(mContext.getResources().getDrawable(R.drawable.ic_task_acepted), 
							 mContext.getResources().getString(R.string.quick_action_acepted), 
								new View.OnClickListener() {						
									@Override
									public void onClick(View view) {
										qa.dismiss();	
										dismiss();
										
										if(mtask.getState() != Task.state_acepted)
											if(stateChangeListener != null)
												stateChangeListener.onStateChange(Task.state_acepted, mPosition);	 
									}
								}
							 );
					 					
					 qa.addItem(mContext.getResources().getDrawable(R.drawable.ic_task_rejected), 
							 mContext.getResources().getString(R.string.quick_action_rejected), 
								new View.OnClickListener() {						
									@Override
									public void onClick(View view) {
										qa.dismiss();	
										dismiss();
										
										if(mtask.getState() != Task.state_rejected)
											if(stateChangeListener != null)
												stateChangeListener.onStateChange(Task.state_rejected, mPosition);	 
									}
								}
							 );
					 					
					 qa.addItem(mContext.getResources().getDrawable(R.drawable.ic_task_executing), 
							 mContext.getResources().getString(R.string.quick_action_executing), 
								new View.OnClickListener() {						
									@Override
									public void onClick(View view) {
										qa.dismiss();	
										dismiss();
										
										if(mtask.getState() != Task.state_executing)
											if(stateChangeListener != null)
												stateChangeListener.onStateChange(Task.state_executing, mPosition);	  
									}
								}
							 );
					 					
					 qa.addItem(mContext.getResources().getDrawable(R.drawable.ic_task_done), 
							 mContext.getResources().getString(R.string.quick_action_done), 
								new View.OnClickListener() {						
									@Override
									public void onClick(View view) {
										qa.dismiss();		
										dismiss();
										
										if(mtask.getState() != Task.state_done)
											if(stateChangeListener != null)
												stateChangeListener.onStateChange(Task.state_done, mPosition);	   
									}
								}
							 );
					 					
					 qa.addItem(mContext.getResources().getDrawable(R.drawable.ic_task_canceled), 
							 mContext.getResources().getString(R.string.quick_action_canceled), 
								new View.OnClickListener() {						
									@Override
									public void onClick(View view) {
										qa.dismiss();	
										dismiss();
										
										if(mtask.getState() != Task.state_canceled)
											if(stateChangeListener != null)
												stateChangeListener.onStateChange(Task.state_canceled, mPosition);	  
									}
								}
							 );
				} catch (Exception e) {
					// Any exception while building the quick-action window is shown to the user as
					// a long toast with its text instead of propagating.
					Toast.makeText(mContext, e.toString(), Toast.LENGTH_LONG).show();
				}										
			}
		});
		
		btnEdit = (Button) contentView.findViewById(R.id.btn_edit);
		btnEdit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The listener, if any, receives the task and its list position before the popup
				// is dismissed; with no listener the button only closes the popup.
				if(editListener != null)
					editListener.onEditTask(mtask, mPosition);
				
				dismiss();
			}
		});
		        
        setFocusable(true);
        setTouchable(true);
        // Together with the background set above, outside touches let a tap beyond the window
        // dismiss it.
        setOutsideTouchable(true);      

        mTrackAnim = AnimationUtils.loadAnimation(mContext, R.anim.quickaction);
        // Worked values: t=0 gives 1.2-1.21=-0.01, the peak of 1.2 comes at t=1.1/1.55, about
        // 0.71, and t=1 gives 1.2-0.2025=0.9975, so the motion overshoots by 20% and settles just
        // under its end value.
        mTrackAnim.setInterpolator(new Interpolator() {
        	public float getInterpolation(float t) {
        		// Pushes past the target area, then snaps back into place.
        		// Equation for graphing: 1.2-((x*1.55)-1.1)^2
        		float inner = (t * 1.55f) - 1.1f;
        		return 1.2f - inner * inner;
        }
      });
		}
	
	   /**
	    * Keeps the inflated root in contentView so the constructor can look up child views in it,
	    * then hands it to PopupWindow.
	    */
	   private void setContentView(int layoutResID) {	   	
	     contentView = mInflater.inflate(layoutResID, null);
	     super.setContentView(contentView);
	   }	   
	
	/**
	 * Only five states have their own case, so any other value, the assigned state included, falls
	 * to the default and shows the assigned text and icons.
	 */
	private void showTaskState(int taskState)
	{
		switch(taskState)
		{
			case Task.state_acepted:
				lblState.setText(mContext.getResources().getString(R.string.quick_action_acepted));
				lblState.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_task_acepted),null,null,null);
				imgViewState.setImageDrawable(mContext.getResources().getDrawable(R.drawable.state_acepted_button));
				break;
			case Task.state_rejected:
				lblState.setText(mContext.getResources().getString(R.string.quick_action_rejected));
				lblState.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_task_rejected),null,null,null);
				imgViewState.setImageDrawable(mContext.getResources().getDrawable(R.drawable.state_rejected_button));
				break;
			case Task.state_executing:
				lblState.setText(mContext.getResources().getString(R.string.quick_action_executing));
				lblState.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_task_executing),null,null,null);
				imgViewState.setImageDrawable(mContext.getResources().getDrawable(R.drawable.state_executting_button));
				break;
			case Task.state_done:
				lblState.setText(mContext.getResources().getString(R.string.quick_action_done));
				lblState.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_task_done),null,null,null);
				imgViewState.setImageDrawable(mContext.getResources().getDrawable(R.drawable.state_done_button));
				break;
			case Task.state_canceled:
				lblState.setText(mContext.getResources().getString(R.string.quick_action_canceled));
				lblState.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_task_canceled),null,null,null);
				imgViewState.setImageDrawable(mContext.getResources().getDrawable(R.drawable.state_canceled_button));
				break;
			default:
				lblState.setText(mContext.getResources().getString(R.string.quick_action_asigned));
				lblState.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_task_asigned),null,null,null);
				imgViewState.setImageDrawable(mContext.getResources().getDrawable(R.drawable.state_asigned_button));			
				break;
		}
	}
	
	/**
	 * Shows the window at (0,0) first, then measures the content and moves and resizes it, and
	 * skips the second step if the window is not showing.
	 */
	public void show() {
		// show on screen
		super.showAtLocation(mParent, Gravity.NO_GRAVITY, 0,0);
		
		// Half of the 40 px width margin, which centres the popup horizontally.
		int xoffset = 20;
		
		if (isShowing()) {
			// first we need to know how much height the popup will require, at most the
			// constructor's height
			getContentView().measure(MeasureSpec.makeMeasureSpec(mScreenWidth - 40, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mScreenHeigth - 40, MeasureSpec.AT_MOST));
			int contentHeight = getContentView().getMeasuredHeight();
			// For example, on an 800 px tall screen, content measuring 500 px gives (800-500)/2 =
			// 150, and content capped at 760 px by the AT_MOST spec gives 20.
			int yoffset = (mScreenHeigth - contentHeight) / 2;
			int windowAnimations = R.style.QuickActionAboveAnimation;
					
			// The window animation style is set and the root layout starts its bounce before
			// update() repositions the window.
			setAnimationStyle(windowAnimations);
			mTrack.startAnimation(mTrackAnim);
			// Passing -1 for width keeps the width set in the constructor; the height becomes the
			// content's, so the centred window stays on screen.
			update(xoffset, yoffset, -1, contentHeight);
		}
	}
		
	/**
	 * Returns the list position passed to the constructor.
	 */
	public int getPosition() {
		return mPosition;
	}
	
	/**
	 * Returns false, leaving long presses unhandled.
	 */
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {		
		return false;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
        // Back on key release closes the popup and reports the key as handled, while any other key
        // returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	onBackPressed();
            handled = true;
        }
        
        return handled;
	}
	
	private void onBackPressed() {
		dismiss();
	}
	
	/**
	 * Sets the listener called when user want to change task state
	 * @param lListener
	 */	
	public void setOnStateChangeListener(onStateChangeListener lListener)
	{
		// Replaces any previous listener, and null stops notifications since every call site
		// checks for it.
		this.stateChangeListener = lListener;
	}
	

	/**
	 * Sets the listener called when user want to edit task
	 * @param lListener
	 */
	public void setOnEditListener(onEditListener lListener)
	{
		// Replaces any previous listener, and null makes the edit button only dismiss the popup.
		this.editListener = lListener;
	}
	
	/**
	 * Receives the chosen state constant and the constructor's position, and is called only when
	 * that state differs from the task's current one.
	 */
	public interface onStateChangeListener{
		
		public void onStateChange(int newState, int childPosition);
	}
	
	/**
	 * Receives the same Task instance the popup shows and its list position when the edit button
	 * is pressed.
	 */
	public interface onEditListener{
		
		public void onEditTask(Task task, int position);
	}
}
