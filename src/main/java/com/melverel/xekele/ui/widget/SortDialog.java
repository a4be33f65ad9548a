/*
 * Pops up a panel of five sort buttons, labelled with the criterion now in use, and reports the
 * chosen sort code. Codes come in pairs, 0-1, 2-3, 4-5, 6-7 and 8-9, one pair per criterion. A
 * criterion's button sends its pair's odd code, or the even code if the odd one is current, so
 * repeated presses toggle between the two. The dialog dismisses itself after every press.
 */
package com.melverel.xekele.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melverel.xekele.R;

public class SortDialog extends XEKELETaskPopu {
	private TextView  lblSort;
	private Button btnSortByDestiny;
	private Button btnSortByState;
	private Button btnSortByPriority;
	private Button btnSortByAsignedDate;
	private Button btnSortByDueDate;
	/**
	 * The sort code the dialog was opened with; button presses do not update it.
	 */
	private int currentSort;
	public interface onSortChangeListener{
		public void onSortChange(int sort);
	}
	private onSortChangeListener listener;

	/**
	 * The views are looked up before inicializar runs, because it writes the label and attaches
	 * the button handlers.
	 */
	public SortDialog(Context context, View parent, int currentSort) {
		super(context, parent, R.layout.sort_dialog);
		this.currentSort = currentSort;
		lblSort = (TextView) contentView.findViewById(R.id.lbl_sorted_by);
		btnSortByDestiny = (Button)contentView.findViewById(R.id.btn_sort_by_destiny);
		btnSortByState = (Button)contentView.findViewById(R.id.btn_sort_by_state);
		btnSortByPriority = (Button)contentView.findViewById(R.id.btn_sort_by_priority);
		btnSortByAsignedDate = (Button)contentView.findViewById(R.id.btn_sort_by_asigned_date);
		btnSortByDueDate = (Button)contentView.findViewById(R.id.btn_sort_by_due_date);
		inicializar();
	}

	public void setOnSortChangeListener(onSortChangeListener l) {
		listener = l;
	}

	/**
	 * Places the popup flush with the parent's right edge and centred vertically on it. Example: a
	 * parent at (0, 100) sized 480 by 200 and a popup of 200 by 80 give (280, 160).
	 */
	@Override
	public int[] getPopupLocation() {
		// The content is measured first because the popup has not been laid out yet and its size
		// is needed for the offsets.
		getContentView().measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int popupWidth = getContentView().getMeasuredWidth();
		int popupHeigth = getContentView().getMeasuredHeight();
		int[] xy = new int[2];
		mParent.getLocationInWindow(xy);
		xy[0]+=mParent.getWidth() - popupWidth;
		xy[1]+=(mParent.getHeight() - popupHeigth) / 2;
		return xy;
	}

	private void inicializar() {
		Resources res = mContext.getResources();
		// each sort criterion has an ascending and a descending code
		switch (currentSort) {
		case 0:
			lblSort.setText("  "+res.getString(R.string.destiny));
			break;
		case 1:
			lblSort.setText("  "+res.getString(R.string.destiny));
			break;
		case 2:
			lblSort.setText("  "+res.getString(R.string.state));
			break;
		case 3:
			lblSort.setText("  "+res.getString(R.string.state));
			break;
		case 4:
			lblSort.setText("  "+res.getString(R.string.priority));
			break;
		case 5:
			lblSort.setText("  "+res.getString(R.string.priority));
			break;
		case 6:
			lblSort.setText("  "+res.getString(R.string.asigned_date));
			break;
		case 7:
			lblSort.setText("  "+res.getString(R.string.asigned_date));
			break;
		case 8:
			lblSort.setText("  "+res.getString(R.string.deu_date));
			break;
		case 9:
			lblSort.setText("  "+res.getString(R.string.deu_date));
			break;
		// Codes outside 0 to 9 leave the label with the layout's own text.
		default:
			break;
		}
		asignarEventos();
	}

	/**
	 * The handlers read the listener when clicked, so a listener set after construction is still
	 * used.
	 */
	private void asignarEventos(){
		btnSortByDestiny.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( listener != null ){

					// Example: if the current code is 1 this sends 0; from any other code it sends
					// 1.
					if(currentSort == 1)
						listener.onSortChange(0);
					else
						listener.onSortChange(1);
				}
				// The dialog is dismissed even when no listener is set.
				dismiss();
			}
		});

		btnSortByState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( listener != null ){

					if(currentSort == 3)
						listener.onSortChange(2);
					else
						listener.onSortChange(3);
				}
				dismiss();
			}
		});

		btnSortByPriority.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( listener != null ){
					if(currentSort == 5)
						listener.onSortChange(4);
					else
						listener.onSortChange(5);
				}
				dismiss();
			}
		});

		btnSortByAsignedDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( listener != null ){
					if(currentSort == 7)
						listener.onSortChange(6);
					else
						listener.onSortChange(7);
				}
				dismiss();
			}
		});

		btnSortByDueDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( listener != null ){
					if(currentSort == 9)
						listener.onSortChange(8);
					else
						listener.onSortChange(9);
				}
				dismiss();
			}
		});
	}

}
