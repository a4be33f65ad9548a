package com.melverel.xekele.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melverel.xekele.R;

import java.util.Calendar;

/**
 * Popup for choosing a due date and time. Values in the past are rejected while a listener is set.
 */
public class CustomDueDatePopup extends XEKELETaskPopu {

	/**
	 * Looked up in field initializers, which run after the superclass constructor has provided
	 * contentView.
	 */
	private DatePicker datePicker = (DatePicker)contentView.findViewById(R.id.datePicker_due_date);
	private TimePicker timePicker = (TimePicker)contentView.findViewById(R.id.timePicker_due_time);
	private Button btnSet = (Button)contentView.findViewById(R.id.btn_set);
	private Button btnCancel = (Button)contentView.findViewById(R.id.btn_cancel);

	private onDateChangeListener listener;
	
	/**
	 * Month is 0-based, as in Calendar. For example, 0 is January.
	 */
	public interface onDateChangeListener
	{
		/**
		 * 
		 * @param year the calendar year
		 * @param month the month of the year starting in 0
		 * @param day the day of the month
		 * @param hour hour of the day (24hr)
		 * @param minutes minutes of the hour. 
		 */
		public void onDateChange(int year, int month, int day, int hour, int minutes);
	}
	
	public void setOnDateChangeListener(onDateChangeListener l)
	{
		this.listener = l;
	}
	
	public CustomDueDatePopup(Context context, View parent) {
		super(context, parent, R.layout.custom_due_date_dialog);
		inicializar();
	}

	/**
	 * These getters read the pickers directly, so they return whatever is currently shown.
	 */
	public int getYear()
	{
		return datePicker.getYear();
	}
	
	public int getMonth()
	{
		return datePicker.getMonth();
	}
	
	public int getDayOfMonth()
	{
		return datePicker.getDayOfMonth();
	}
	
	public int getHour()
	{
		return timePicker.getCurrentHour();
	}
	
	public int getMinutes()
	{
		return timePicker.getCurrentMinute();
	}
	
	public CustomDueDatePopup(Context context, View parent, int year, int month, 
			int dayOfMonth, int hour, int minutes) {
		super(context, parent, R.layout.custom_due_date_dialog);
		inicializar(year, month, dayOfMonth, hour, minutes);
	}

	/**
	 * Defaults to one hour from now. The date is read after the hour is added, so at 23:30 the
	 * picker shows tomorrow with 00:30.
	 */
	private void inicializar()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		datePicker.init(
				calendar.get(Calendar.YEAR), 
				calendar.get(Calendar.MONTH), 
				calendar.get(Calendar.DAY_OF_MONTH), 
				new DatePicker.OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						
					}
				});
		
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		
		asignarEventos();
	}
	
	/**
	 * Values are used as given. Month is 0-based.
	 */
	private void inicializar(
			int year, 
			int month, 
			int dayOfMonth, 
			int hour, 
			int minutes)
	{
		datePicker.init(year, month, dayOfMonth, new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				
			}
		});
		
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minutes);
		
		asignarEventos();
	}
	
	private void asignarEventos()
	{
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

					dismiss();
				
			}
		});
		
		btnSet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				// Without a listener, Set acts like Cancel and the past-date check is skipped.
				if (listener != null) {
					datePicker.clearFocus();// the user can type the new value
											// and not release the focus then the
											// listener never execute
					timePicker.clearFocus();
					int day = datePicker.getDayOfMonth();
					int month = datePicker.getMonth();
					int year = datePicker.getYear();
					int hour = timePicker.getCurrentHour();
					int minutes = timePicker.getCurrentMinute();
					// chosenCal starts from the current instant, so it keeps the current seconds and
					// milliseconds. Picking the current minute therefore yields a time before
					// currentCal and is rejected.
					Calendar chosenCal = Calendar.getInstance();
					chosenCal.set(Calendar.YEAR, year);
					chosenCal.set(Calendar.MONTH, month);
					chosenCal.set(Calendar.DAY_OF_MONTH, day);
					chosenCal.set(Calendar.HOUR_OF_DAY, hour);
					chosenCal.set(Calendar.MINUTE, minutes);
					
					Calendar currentCal = Calendar.getInstance();
					
					// A past value shows a toast and keeps the popup open for correction.
					if(chosenCal.before(currentCal))
					{
						Toast.makeText(mContext, 
								"No se puede especificar una fecha u hora del pasado",
								Toast.LENGTH_LONG).show();
					}else
					{
						listener.onDateChange(year, month, day, hour, minutes);
						dismiss();
					}

				} else
					dismiss();
			}
		});
	}
}
