/*
 * A popup for choosing one task filter, coded as an int from 0 to 13, where 0 means no filter. The
 * labels name task states for codes 1 to 8 and priorities for codes 9 to 13. The constructor looks
 * up the label and twelve buttons, shows the current filter's name, and wires each button to its
 * code. A button reports its code to the listener only when it differs from the current filter,
 * and every button closes the dialog. The popup takes 60% of the screen width and half its height,
 * sits against the right edge, and is centred vertically.
 */
package com.melverel.xekele.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melverel.xekele.R;

public class FilterDialog extends XEKELETaskPopu
{
    public interface onFilterListener {
        void onFilter(int filter);
    }

    /**
     * The filter code in force when the dialog opened. It never changes here, so it only picks the
     * label and suppresses a repeat selection.
     */
    private int currentFilter;
    private Button btnFilterAllState, btnFilterAsigned, btnFilterAcepted, btnFilterRejected;
    private Button btnFilterExecutting, btnFilterDone, btnFilterCanceled;
    private Button btnFilterAllPriority, btnFilterPriorityLow, btnFilterPriorityMedium;
    private Button btnFilterPriorityHigh, btnFilterPriorityVip;
    private TextView lblFilter;

    /**
     * May stay null; the buttons then just close the dialog.
     */
    private onFilterListener listener;

    public void setOnFilterListener(onFilterListener l)
    {
        listener = l;
    }

    public FilterDialog(Context context, View parent, int currentFilter)
    {
        super(context, parent, R.layout.filter_dialog);

        // The lookups below read contentView, so they must follow the super call.
        this.currentFilter  = currentFilter;
        lblFilter           = (TextView)contentView.findViewById(R.id.lbl_filtered_by);
        btnFilterAllState   = (Button)contentView.findViewById(R.id.btn_filter_all_state);
        btnFilterAsigned    = (Button)contentView.findViewById(R.id.btn_filter_asigned);
        btnFilterAcepted    = (Button)contentView.findViewById(R.id.btn_filter_acepted);
        btnFilterRejected   = (Button)contentView.findViewById(R.id.btn_filter_rejected);
        btnFilterExecutting = (Button)contentView.findViewById(R.id.btn_filter_executing);
        btnFilterDone       = (Button)contentView.findViewById(R.id.btn_filter_done);
        btnFilterCanceled   = (Button)contentView.findViewById(R.id.btn_filter_canceled);
        btnFilterAllPriority= (Button)contentView.findViewById(R.id.btn_filter_all_priority);
        btnFilterPriorityLow    = (Button)contentView.findViewById(R.id.btn_filter_priority_low);
        btnFilterPriorityMedium = (Button)contentView.findViewById(R.id.btn_filter_priority_medium);
        btnFilterPriorityHigh   = (Button)contentView.findViewById(R.id.btn_filter_priority_high);
        btnFilterPriorityVip    = (Button)contentView.findViewById(R.id.btn_filter_priority_vip);

        // inicializar runs last because it sets the label text and click handlers on the views
        // looked up above.
        inicializar();
    }

    @Override
    public int getPopupWidth()
    {
        // For a screen 1080 pixels wide this gives 648; the cast truncates any fraction.
        return(int)(mScreenWidth * 0.6);
    }

    @Override
    public int getPopupHeight()
    {
        // For example, a screen 1920 pixels tall gives 960.
        return (int)(mScreenHeigth * 0.5);
    }

    @Override
    public int[] getPopupLocation()
    {
        getContentView().measure(-1, -1);
        // x puts the popup's right edge at the screen's right edge, and y splits the spare height
        // evenly. On a 1080×1920 screen, x = 1080 − 648 = 432 and y = (1920 − 960) × 0.5 = 480.
        int[] xy = {mScreenWidth - getPopupWidth(), (int)((mScreenHeigth - getPopupHeight()) * 0.5)};
        return xy;
    }

    private void inicializar()
    {
        Resources res = mContext.getResources();

        // Codes outside 0 to 13 leave the label as the layout sets it.
        switch(currentFilter)
        {
            case 0:
                lblFilter.setText(res.getString(R.string.all)); break;
            case 1:
                lblFilter.setText(res.getString(R.string.asigned)); break;
            case 2:
                lblFilter.setText(res.getString(R.string.acepted)); break;
            case 3:
                lblFilter.setText(res.getString(R.string.rejected)); break;
            // Codes 4, 8 and 9 get a label here, but no button in this dialog sends them, so here
            // they appear only as the initial filter.
            case 4:
                lblFilter.setText(res.getString(R.string.arriving)); break;
            case 5:
                lblFilter.setText(res.getString(R.string.executing)); break;
            case 6:
                lblFilter.setText(res.getString(R.string.done)); break;
            case 7:
                lblFilter.setText(res.getString(R.string.canceled)); break;
            case 8:
                lblFilter.setText(res.getString(R.string.returning)); break;
            case 9:
                lblFilter.setText(res.getString(R.string.no_priority)); break;
            case 10:
                lblFilter.setText(res.getString(R.string.priority_low)); break;
            case 11:
                lblFilter.setText(res.getString(R.string.priority_medium)); break;
            case 12:
                lblFilter.setText(res.getString(R.string.priority_high)); break;
            case 13:
                lblFilter.setText(res.getString(R.string.priority_vip)); break;
            default: break;
        }

        asignarEventos();
    }

    private void asignarEventos()
    {
        // Each handler compares its code against currentFilter, so tapping the active filter
        // closes the dialog without a callback.
        btnFilterAllState.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (currentFilter != 0)
                {
                    if (listener != null)
                        listener.onFilter(0);
                }
                dismiss();
            }
        });
        btnFilterAsigned.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (currentFilter != 1)
                {
                    if (listener != null)
                        listener.onFilter(1);
                }
                dismiss();
            }
        });
        btnFilterAcepted.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (currentFilter != 2)
                {
                    if (listener != null)
                        listener.onFilter(2);
                }
                dismiss();
            }
        });
        btnFilterRejected.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (currentFilter != 3)
                {
                    if (listener != null)
                        listener.onFilter(3);
                }
                dismiss();
            }
        });
        // This button sends 5 and skips 4, so the buttons do not follow the codes one by one.
        btnFilterExecutting.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (currentFilter != 5)
                {
                    if (listener != null)
                        listener.onFilter(5);
                }
                dismiss();
            }
        });
        btnFilterDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (currentFilter != 6)
                {
                    if (listener != null)
                        listener.onFilter(6);
                }
                dismiss();
            }
        });

        btnFilterCanceled.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (currentFilter != 7)
                {
                    if (listener != null)
                        listener.onFilter(7);
                }
                dismiss();
            }
        });

        // The all-priorities button sends 0, no filter, like the all-states button.
        btnFilterAllPriority.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When no filter is active, this button and the all-states button both close
                // silently, because both map to 0.
                if (currentFilter != 0)
                {
                    if (listener != null)
                        listener.onFilter(0);
                }
                dismiss();
            }
        });

        // Priority buttons start at 10, since code 9 has no button.
        btnFilterPriorityLow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (currentFilter != 10)
                {
                    if (listener != null)
                        listener.onFilter(10);
                }
                dismiss();
            }
        });

        btnFilterPriorityMedium.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (currentFilter != 11)
                {
                    if (listener != null)
                        listener.onFilter(11);
                }
                dismiss();
            }
        });
        btnFilterPriorityHigh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (currentFilter != 12)
                {
                    if (listener != null)
                        listener.onFilter(12);
                }
                dismiss();
            }
        });

        btnFilterPriorityVip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (currentFilter != 13)
                {
                    if (listener != null)
                        listener.onFilter(13);
                }
                dismiss();
            }
        });
    }
}
