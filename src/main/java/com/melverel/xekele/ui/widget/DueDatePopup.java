/*
 * A popup offering quick due dates five, fifteen or thirty minutes, one hour or one day ahead,
 * plus a custom date-and-time picker. The quick buttons advance one shared Calendar taken when the
 * popup was built, report its year, month, day, hour and minute to the listener, and close. The
 * custom button opens a CustomDueDatePopup, whose chosen date comes back through onDateChange,
 * which reports it the same way and closes this popup.
 */
package com.melverel.xekele.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.melverel.xekele.R;

import java.util.Calendar;

public class DueDatePopup extends XEKELETaskPopu implements CustomDueDatePopup.onDateChangeListener
{
    private Button btnIn5Minutes, btnIn15Minutes, btnIn30Minutes, btnIn1Hour, btnIn1Day, btnCustomDateTime;
    /**
     * Created once in inicializar, so quick offsets count from the popup's creation time, not the
     * click time. Changes from earlier clicks on the same popup stay applied.
     */
    private Calendar calendar;


    /**
     * Null until a custom picker has been opened; after that, it holds the most recent one.
     */
    private CustomDueDatePopup customDatePopup = null;

    public interface onDueDateChangeListener
    {
        public void onDueDateChange(int year, int month, int day, int hour, int minutes);
    }

    private onDueDateChangeListener listener;

    public void setOnDueDateListener(onDueDateChangeListener l)
    {
        listener = l;
    }

    public DueDatePopup(Context context, View parent)
    {
        super(context, parent, R.layout.due_date_dialog);

        btnIn5Minutes = (Button)contentView.findViewById(R.id.btn_in_5_minutes);
        btnIn15Minutes = (Button)contentView.findViewById(R.id.btn_in_15_minutes);
        btnIn30Minutes = (Button)contentView.findViewById(R.id.btn_in_30_minutes);
        btnIn1Hour = (Button)contentView.findViewById(R.id.btn_in_1_hour);
        btnIn1Day = (Button)contentView.findViewById(R.id.btn_in_1_day);
        btnCustomDateTime = (Button)contentView.findViewById(R.id.btn_custom_due_date);

        inicializar();
    }

    private void inicializar()
    {
        calendar = Calendar.getInstance();
        asignarEventos();
    }

    private void asignarEventos()
    {
        btnIn5Minutes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    // Calendar is lenient by default, so minute 57 + 5 = 62 rolls over to minute 2
                    // of the next hour, carrying into day, month and year as needed. The calendar
                    // changes only when a listener is set.
                    calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE) + 5));
                    // MONTH is zero-based, so January is reported as 0.
                    listener.onDueDateChange(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                }
                // The popup closes whether or not a listener is set.
                dismiss();
            }
        });

        btnIn15Minutes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE) + 15));
                    listener.onDueDateChange(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                }
                dismiss();
            }
        });

        btnIn30Minutes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE) + 30));
                    listener.onDueDateChange(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                }
                dismiss();
            }
        });

        btnIn1Hour.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    // Hour 23 + 1 rolls over to hour 0 of the next day in the same lenient way.
                    calendar.set(Calendar.HOUR_OF_DAY, (calendar.get(Calendar.HOUR_OF_DAY) + 1));
                    listener.onDueDateChange(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                }
                dismiss();
            }
        });

        btnIn1Day.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    // Day 31 + 1 in a 31-day month rolls over to the 1st of the next month.
                    calendar.set(Calendar.DAY_OF_MONTH, (calendar.get(Calendar.DAY_OF_MONTH) + 1));
                    listener.onDueDateChange(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                }
                dismiss();
            }
        });

        btnCustomDateTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This popup stays open; it closes only when the custom picker reports a date
                // through onDateChange.
                customDatePopup = new CustomDueDatePopup(mContext, mParent);
                customDatePopup.setOnDateChangeListener(DueDatePopup.this);
                customDatePopup.show();
            }
        });
    }

    public CustomDueDatePopup getCustomDueDatePopup()
    {
        return customDatePopup;
    }

    /**
     * Works like the custom button but presets the picker to the given fields. The popup is also
     * stored, so getCustomDueDatePopup returns it afterwards.
     */
    public CustomDueDatePopup launchCustomDueDatePopup(int year, int month, int day, int hour, int minute)
    {
        customDatePopup = new CustomDueDatePopup(mContext, mParent, year, month, day, hour, minute);
        customDatePopup.setOnDateChangeListener(this);
        customDatePopup.show();

        return customDatePopup;
    }

    @Override
    public void onDateChange(int year, int month, int day, int hour, int minute)
    {
        // The picked fields are passed through unchanged, in the same order as the quick buttons
        // use.
        if (listener != null)
            listener.onDueDateChange(year, month, day, hour, minute);

        dismiss();
    }
}
