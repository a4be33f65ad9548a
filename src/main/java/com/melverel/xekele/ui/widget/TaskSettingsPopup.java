/*
 * Shows the task settings: the current values are read from a TaskMannager into two checkboxes and
 * a colour swatch, then handlers write each change straight back through the same TaskMannager.
 * The ringtone button starts the system ringtone picker for a result returned to the host
 * Activity. The swatch opens a ColorsPopupPicker that reports back through onColorChange, and the
 * days button asks HomeActivity to show its dialog. contentView, mContext and mParent are
 * inherited from XEKELETaskPopu.
 */
package com.melverel.xekele.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.melverel.xekele.R;
import com.melverel.xekele.tasks.TaskMannager;
import com.melverel.xekele.ui.HomeActivity;

public class TaskSettingsPopup extends XEKELETaskPopu implements ColorsPopupPicker.onColorChangeListener {

	private static final String tag = "TaskSettingsPopup";
	
	private CheckBox chBoxDateFormat;
	private CheckBox chBoxShowNotification;
	private ImageView imgViewLedColor;
	private Button btnRingTone;
	private Button daysSettings;
	
	private TaskMannager taskMannager;
	
	public TaskSettingsPopup(Context context, View parent) {
		super(context, parent, R.layout.tasks_settings);
		
		taskMannager = new TaskMannager(context);
		
		chBoxDateFormat = (CheckBox) contentView.findViewById(R.id.chBox_european_format_date_time);
		chBoxShowNotification = (CheckBox) contentView.findViewById(R.id.chBox_show_in_notification_bar);
		imgViewLedColor = (ImageView) contentView.findViewById(R.id.imgaView_led_notification_color);
		btnRingTone = (Button) contentView.findViewById(R.id.btn_notification_ringtone);
		daysSettings = (Button) contentView.findViewById(R.id.btn_conversations_persistent_days);
		
		inicializar();
	}

	private void inicializar()
	{
		// Checked states are set before asignarEventos attaches the listeners, so loading them
		// does not write the same values back.
		chBoxDateFormat.setChecked(taskMannager.getShowDateInEuropeanFormat());
		chBoxShowNotification.setChecked(taskMannager.getShowInNotificationBar());
		
		// The preference holds a colour resource id rather than a colour value, so it is resolved
		// through getColor here and in onColorChange.
		imgViewLedColor.setBackgroundColor(mContext.getResources().getColor(taskMannager.getNotificationLedColorPreferences()));
		
		asignarEventos();
	}
	
	private void asignarEventos()
	{
		chBoxDateFormat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton v, boolean valor) {
				taskMannager.setShowDateInEuropeanFormat(valor);				
			}
		});
		
		chBoxShowNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton v, boolean valor) {
				taskMannager.setShowInNotificationBar(valor);				
			}
		});
		
		btnRingTone.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					Uri currentUri = taskMannager.getRingtonePreference();	
					
					// The picker offers notification sounds only, with no silent entry, and starts
					// on the stored URI. Its result comes back to the host Activity with request
					// code HomeActivity.ringtonePreferencesCode.
					Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);  
					i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);  
					i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Escojer ringtone");
					i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentUri);  
					i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);  
					
					((Activity) mContext).startActivityForResult(i, HomeActivity.ringtonePreferencesCode);  
				} catch (Exception e) {
					// Failures starting the picker are only logged under the class tag.
					Log.e(tag, e.toString());
				}				
			}
		});
		
		imgViewLedColor.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// This popup is passed as the listener, so the chosen colour arrives in
				// onColorChange.
				ColorsPopupPicker colorPopup = new ColorsPopupPicker(mContext, mParent);
				colorPopup.setOnColorChangeListener(TaskSettingsPopup.this);
				colorPopup.show();				
			}
		});
		
		daysSettings.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				((HomeActivity) mContext).showDialog(HomeActivity.days_settings_dialog);	
			}
		});
		
	}
	
	@Override
	public void onColorChange(int newResourceId) {
		imgViewLedColor.setBackgroundColor(mContext.getResources().getColor(newResourceId));
		taskMannager.setNotificationLedColorPreferences(newResourceId);		
	}
}
