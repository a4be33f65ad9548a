/*
 * Lists contacts with checkable rows and passes selection queries and clearing on to the adapter,
 * which must be a ContactsAdapter or the casts throw ClassCastException.
 */
package com.melverel.xekele.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.melverel.xekele.ui.ContactsAdapter;

import java.util.List;

public class MultiSelectionListView extends ListView{

	public MultiSelectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<String> getAllSelectedItems(){
		return ((ContactsAdapter)getAdapter()).getAllSelectedItemIds();
	}
	
	/**
	 * The adapter is notified after unchecking so that visible rows redraw without their checks.
	 */
	public void uncheckAllSelectedItems(){
		((ContactsAdapter)getAdapter()).uncheckAll();
		((ContactsAdapter)getAdapter()).notifyDataSetChanged();
	}

}
