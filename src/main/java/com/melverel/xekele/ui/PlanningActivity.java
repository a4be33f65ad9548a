/*
 * Shows a planning screen that hosts one calendar view at a time (today, day, week or month)
 * inside a parent container, above labels counting tasks from the SQLite tasks table. The mode
 * buttons swap the hosted view and share current_day, the date that the day, week and month
 * widgets open at; those widgets write it back through the three change callbacks. The class of
 * the child at index 0 decides which mode and date are saved on teardown, and onCreate rebuilds
 * that mode from the bundle. Every onResume reloads the counts, and every resume after the first
 * also refreshes the hosted calendar. Each count label opens TasksActivity with the ids behind its
 * count.
 */
package com.melverel.xekele.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.provider.XEKELEDataBaseHelper;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.ui.widget.DayCalendarWidget;
import com.melverel.xekele.ui.widget.MonthCalendarWidget;
import com.melverel.xekele.ui.widget.TodayCalendar;
import com.melverel.xekele.ui.widget.WeekCalendarWidget;
import com.melverel.xekele.util.DateFormatHelper;

import java.util.Calendar;

public class PlanningActivity extends XekeleActivity implements
		DayCalendarWidget.OnDayChangeListener,
		WeekCalendarWidget.OnWeekChangeListener,
		MonthCalendarWidget.OnMonthChangeListener {

	public static final int requestDetailCode = 0;
	private ImageView btnToday, btnDay, btnWeek, btnMonth;

	private TextView lbl_weekDay;
	private TextView lbl_date;
	private TextView lblRealizadas, lblIncumplidas, lblSinProgramar;

	private ViewGroup rLayParent;

	/**
	 * Date in milliseconds that new day, week and month widgets open at. It starts at the moment
	 * the activity object is built, is updated by the widget callbacks, and is reset to now by the
	 * today button.
	 */
	private long current_day = Calendar.getInstance().getTimeInMillis();

	private final String Calendario = "calendario";
	/**
	 * These mode codes are stored in the bundle under Calendario. Today being 0 matters, because
	 * Bundle.getInt also returns 0 when no mode was saved.
	 */
	private final int TodayCalendar = 0, DayCalendar = 1, WeekCalendar = 2,
			MonthCalendar = 3;
	private final String CurrentDate = "CurrentDate";

	/**
	 * Set in onCreate so that the first onResume skips the refresh, since the calendar was built
	 * (and the today view queried) moments earlier.
	 */
	private boolean firstTimeShowed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		firstTimeShowed = true;

		lblSinProgramar = (TextView) findViewById(R.id.lbl_no_programadas);
		lblIncumplidas = (TextView) findViewById(R.id.lbl_tasks_incumplidas);
		lblRealizadas = (TextView) findViewById(R.id.lbl_tasks_realizadas);

		lbl_date = (TextView) findViewById(R.id.lbl_date);
		lbl_weekDay = (TextView) findViewById(R.id.lbl_week_day);

		rLayParent = (ViewGroup) findViewById(R.id.rlayAgendaView);

		btnToday = (ImageView) findViewById(R.id.btnSetViewToday);
		btnDay = (ImageView) findViewById(R.id.btnSetViewDay);
		btnWeek = (ImageView) findViewById(R.id.btnSetViewWeek);
		btnMonth = (ImageView) findViewById(R.id.btnSetViewMonth);

		// Runs only after the four buttons are looked up, because it sets click listeners on them.
		asignarEventos();

		// A fresh start always opens the today view, whatever current_day holds.
		if (savedInstanceState == null) {
			TodayCalendar todayCalendar = new TodayCalendar(this);
			todayCalendar.query();
			rLayParent.addView(todayCalendar);

		} else {
			// Bundle.getInt returns 0 when the key is absent, and 0 is TodayCalendar, so a bundle
			// without a mode falls back to the today view. The today view saves no date, so the
			// date then stays at now.
			int calendario = savedInstanceState.getInt(Calendario);
			// The default keeps the construction-time value, which is what happens when the today
			// mode was saved, because that mode writes no date.
			current_day = savedInstanceState.getLong(CurrentDate, current_day);

			switch (calendario) {
			case TodayCalendar:
				TodayCalendar todayCalendar = new TodayCalendar(this);
				todayCalendar.query();
				rLayParent.addView(todayCalendar);
				break;
			case DayCalendar:
				// The widget opens at the restored date, and the listener is attached again so
				// later navigation keeps updating current_day.
				DayCalendarWidget dayCalendar = new DayCalendarWidget(this,
						current_day);
				dayCalendar.setOnDayChangeListener(this);
				rLayParent.addView(dayCalendar);
				break;
			case WeekCalendar:
				WeekCalendarWidget weekCalendar = new WeekCalendarWidget(this,
						current_day);
				weekCalendar.setOnWeekChangeListener(this);
				rLayParent.addView(weekCalendar);
				break;
			case MonthCalendar:
				MonthCalendarWidget monthCalendar = new MonthCalendarWidget(
						this, current_day);
				monthCalendar.setOnMonthChangeListener(this);
				// The month widget gets both callbacks, and both write current_day, so either kind
				// of change it reports is remembered for the next mode switch.
				monthCalendar.setOnDayChangeListener(this);
				rLayParent.addView(monthCalendar);
				break;
			default:
				// if the user do not specify any calendar to be loaded then
				// open a default(Today) calendar
				todayCalendar = new TodayCalendar(this);
				todayCalendar.query();
				rLayParent.addView(todayCalendar);
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The header date and the three task counts are reloaded on every resume, including the
		// first.
		loadResumeInfo();

		// only refress the currently shown calendar if not is the first

		// time the screen is showed

		if (!firstTimeShowed) {
			try {
				// With an empty container this is null, and every instanceof test is false, so
				// nothing is refreshed. Any exception from a refresh is logged so that onResume
				// still completes.
				View calendario = rLayParent.getChildAt(0);

				if (calendario instanceof TodayCalendar) {
					TodayCalendar todayCalendar = (TodayCalendar) calendario;
					todayCalendar.query();
				} else if (calendario instanceof DayCalendarWidget) {
					((DayCalendarWidget) calendario).refress();
				} else if (calendario instanceof WeekCalendarWidget) {
					((WeekCalendarWidget) calendario).refress();
				} else if (calendario instanceof MonthCalendarWidget) {
					// the month calendar is not refreshed
				}
			} catch (Exception e) {
				Log.e(PlanningActivity.class.getSimpleName(), e.toString());
			}
		}

		// Cleared after the check, so only the resume that follows onCreate is skipped.
		firstTimeShowed = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The mode is derived from the hosted view's class. For example, a week view with
		// current_day D saves Calendario=2 and CurrentDate=D, and onCreate then builds a
		// WeekCalendarWidget at D. A child of none of the four types saves only the date, so it
		// restores as the today view.
		View calendario = rLayParent.getChildAt(0);

		if (calendario instanceof TodayCalendar) {
			outState.putInt(Calendario, TodayCalendar);
		} else {
			//save the last selected date
			outState.putLong(CurrentDate, current_day);

			if (calendario instanceof DayCalendarWidget) {
				outState.putInt(Calendario, DayCalendar);
			} else if (calendario instanceof WeekCalendarWidget) {
				outState.putInt(Calendario, WeekCalendar);
			} else if (calendario instanceof MonthCalendarWidget) {
				outState.putInt(Calendario, MonthCalendar);
			}
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only delegates; all calendar state is restored in onCreate from the same bundle.
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Each handler does nothing when its mode is already shown. Otherwise it clears the container
	 * and adds a new widget built from current_day, so the date survives switches between the day,
	 * week and month views.
	 */
	private void asignarEventos() {
		btnToday.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				View calendario = rLayParent.getChildAt(0);

				if (!(calendario instanceof TodayCalendar)) {
					// Going back to today resets the shared date, so a later switch to day, week
					// or month opens on the current day.
					current_day = System.currentTimeMillis();
					// Clearing before adding keeps exactly one child, so getChildAt(0) keeps
					// identifying the visible mode for these checks, onResume and
					// onSaveInstanceState.
					rLayParent.removeAllViews();
					TodayCalendar calendar = new TodayCalendar(
							PlanningActivity.this);
					calendar.query();
					rLayParent.addView(calendar);
				}

			}
		});
		btnDay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				View calendario = rLayParent.getChildAt(0);
				if (!(calendario instanceof DayCalendarWidget)) {
					rLayParent.removeAllViews();

					DayCalendarWidget dayCalendar = new DayCalendarWidget(
							PlanningActivity.this, current_day);
					dayCalendar
							.setOnDayChangeListener(PlanningActivity.this);
					rLayParent.addView(dayCalendar);
				}

			}
		});
		btnWeek.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				View calendario = rLayParent.getChildAt(0);
				if (!(calendario instanceof WeekCalendarWidget)) {
					rLayParent.removeAllViews();

					WeekCalendarWidget weekCalendar = new WeekCalendarWidget(
							PlanningActivity.this, current_day);
					weekCalendar
							.setOnWeekChangeListener(PlanningActivity.this);
					rLayParent.addView(weekCalendar);
				}

			}
		});
		btnMonth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				View calendario = rLayParent.getChildAt(0);
				if (!(calendario instanceof MonthCalendarWidget)) {

					rLayParent.removeAllViews();

					MonthCalendarWidget monthCalendar = new MonthCalendarWidget(
							PlanningActivity.this, current_day);
					monthCalendar
							.setOnMonthChangeListener(PlanningActivity.this);
					monthCalendar
							.setOnDayChangeListener(PlanningActivity.this);
					rLayParent.addView(monthCalendar);
				}

			}
		});

	}

	/**
	 * The header shows today's date, and three queries each read task ids into an array. The
	 * array's length fills the label text, and the label is disabled when the count is zero. A new
	 * click listener, carrying the array, replaces the old one on each call.
	 */
	private void loadResumeInfo() {

		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		lbl_date.setText(DateFormatHelper.getDate(year, month, day));
		lbl_weekDay.setText(DateFormatHelper.getWeekDay());

		XEKELEDataBaseHelper dbh = new XEKELEDataBaseHelper(this);
		// A new helper and database are opened on each resume and closed in the finally block
		// below.
		SQLiteDatabase db = dbh.getReadableDatabase();
		if (db != null) {
			try {
				// cargar ids de las tareas sin programar
				String columns[] = { "id" };
				// Tasks with due_date -1 are counted as unplanned, and the next query excludes
				// them.
				String selections = "due_date=-1";
				Cursor c = db.query("tasks", columns, selections, null, null,
						null, null, null);
				// Final so the click listener can capture it; the intent carries the ids as an int
				// array under tasks_ids.
				final int[] tasksSinProgramar = getTasksIds(c);
				lblSinProgramar.setText(String.format(
						getString(R.string.tasks_unplanned),
						tasksSinProgramar.length));
				lblSinProgramar.setEnabled(!(tasksSinProgramar.length == 0));
				lblSinProgramar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(PlanningActivity.this,
								TasksActivity.class);
						intent.setAction("view__downloaded_tasks_notification");
						intent.putExtra("tasks_ids", tasksSinProgramar);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				});
				// cargar ids de las tareas incumplidas

				selections = "(due_date!=-1 AND state=2) AND due_date<?";

				// Overdue means a dated task in state 2 whose due_date is earlier than cal, the
				// moment this method started, passed in milliseconds as a bound string argument.
				c = db.query("tasks", columns, selections,
						new String[] { String.valueOf(cal.getTimeInMillis()) },
						null, null, null, null);
				final int[] tasksIncumplidas = getTasksIds(c);
				lblIncumplidas.setText(String.format(
						getString(R.string.tasks_unfulfilled),
						tasksIncumplidas.length));
				lblIncumplidas.setEnabled(!(tasksIncumplidas.length == 0));
				lblIncumplidas.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(PlanningActivity.this,
								TasksActivity.class);
						intent.setAction("view__downloaded_tasks_notification");
						intent.putExtra("tasks_ids", tasksIncumplidas);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				});
				// cargar ids de las tareas realizadas

				selections = "state=?";
				// Done tasks are matched by the Task.state_done value alone, whatever their due
				// date.
				c = db.query("tasks", columns, selections, new String[] { String
						.valueOf(Task.state_done) }, null, null, null, null);
				final int[] tasksRealizadas = getTasksIds(c);
				lblRealizadas.setText(String.format(
						getString(R.string.tasks_done), tasksRealizadas.length));
				lblRealizadas.setEnabled(!(tasksRealizadas.length == 0));
				lblRealizadas.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(PlanningActivity.this,
								TasksActivity.class);
						intent.setAction("view__downloaded_tasks_notification");
						intent.putExtra("tasks_ids", tasksRealizadas);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				});
			} catch (Exception e) {
				Log.e(PlanningActivity.class.getSimpleName(), e.toString());
			} finally {
				// If any query throws, the exception is logged, the labels not yet reached keep
				// their previous text and listeners, and the database is still closed.
				db.close();
			}
		}

	}

	/**
	 * Copies column 0 of every row into an array sized by getCount, then closes the cursor. An
	 * empty cursor yields a zero-length array. For example, rows with ids 4, 7 and 9 give [4, 7,
	 * 9].
	 */
	private int[] getTasksIds(Cursor c) {
		int[] taskIds = new int[c.getCount()];
		if (c.moveToFirst()) {
			taskIds = new int[c.getCount()];
			int i = 0;
			do {
				int taskId = c.getInt(0);
				taskIds[i++] = taskId;
			} while (c.moveToNext());
		}
		c.close();
		return taskIds;
	}

	/**
	 * The three callbacks only record the date; they change no views, and the value is used at the
	 * next mode switch or save.
	 */
	public void onMonthChange(long new_date) {
		current_day = new_date;
	}

	public void onWeekChange(long new_date) {
		current_day = new_date;
	}

	public void onDayChange(long new_date) {
		current_day = new_date;
	}

	@Override
	protected void setContentView() {
		// onCreate looks up its views by id after super.onCreate returns, so these ids are
		// expected in this layout.
		setContentView(R.layout.planning);
	}

}
