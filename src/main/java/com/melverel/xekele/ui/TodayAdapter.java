/*
 * Fills the rows of today's task list. Each row is inflated once from
 * R.layout.today_calendar_item, and its four views are looked up once and kept in a TaskHolder set
 * as the row's tag. Recycled rows take their holder back from the tag instead of searching again.
 * Every call overwrites all four views from the task at that position, so nothing from the
 * previous task stays in a reused row.
 */
package com.melverel.xekele.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.util.DateFormatHelper;

import java.util.ArrayList;

/**
 * Today's tasks for TodayCalendar: due time, destination, description and state of each one.
 */
public class TodayAdapter extends ArrayAdapter<Task> {

	/**
	 * Kept as an Activity for its layout inflater and resources.
	 */
	private Activity context;

	public TodayAdapter(Activity context, ArrayList<Task> tasks) {
		// The list is the one the adapter shows, so changes to it appear after
		// notifyDataSetChanged; the layout id only serves ArrayAdapter's own getView, which this
		// class replaces.
		super(context, R.layout.today_calendar_item, tasks);
		this.context = context;
	}

	/**
	 * Holds a row's views so that findViewById runs only when the row is first inflated.
	 */
	static class TaskHolder {
		TextView lbl_hora;
		TextView lbl_destiny;
		TextView lbl_description;
		ImageView imgView_state;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		final Resources res = context.getResources();
		final Task task = getItem(position);
		TaskHolder holder;

		if (item == null) {
			// Inflated with the parent for its layout params but not attached, as an adapter row
			// must be.
			item = context.getLayoutInflater().inflate(R.layout.today_calendar_item, parent, false);

			holder = new TaskHolder();
			holder.lbl_hora = (TextView) item.findViewById(R.id.lbl_hora);
			holder.lbl_destiny = (TextView) item.findViewById(R.id.lbl_destiny);
			holder.lbl_description = (TextView) item.findViewById(R.id.lbl_description);
			holder.imgView_state = (ImageView) item.findViewById(R.id.imgView_state);
			item.setTag(holder);
		} else holder = (TaskHolder) item.getTag();

		// Today's tasks all have a due date, so only its time is shown (24-hour clock).
		holder.lbl_hora.setText(DateFormatHelper.getTimeReceivedAsString(task.getDueDate()));
		holder.lbl_destiny.setText(task.getAddress());
		// The description may carry HTML markup, which fromHtml turns into styled text.
		holder.lbl_description.setText(Html.fromHtml(task.getDescription()));

		// Each known state picks its own drawable; any other value shows the assigned icon.
		switch (task.getState()) {
			case Task.state_acepted: holder.imgView_state.setImageDrawable(res.getDrawable(R.drawable.state_acepted_button)); break;
			case Task.state_rejected: holder.imgView_state.setImageDrawable(res.getDrawable(R.drawable.state_rejected_button)); break;
			case Task.state_executing: holder.imgView_state.setImageDrawable(res.getDrawable(R.drawable.state_executting_button)); break;
			case Task.state_done: holder.imgView_state.setImageDrawable(res.getDrawable(R.drawable.state_done_button)); break;
			case Task.state_canceled: holder.imgView_state.setImageDrawable(res.getDrawable(R.drawable.state_canceled_button)); break;
			default: holder.imgView_state.setImageDrawable(res.getDrawable(R.drawable.state_asigned_button)); break;
		}

		return item;
	}
}
