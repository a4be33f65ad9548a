/*
 * Checks the planning screen opened from Home's planning button: its counters, the today list, the
 * day, week and month calendars, and the date rules these calendars follow. setUp downloads the
 * server's tasks into the local store and gives tasks 103, 101 and 102 due dates today, tomorrow
 * and the day after. Each test then opens the screen through Home and acts on its views. Task
 * state changes made in popups are checked against both the local store and a fresh server
 * download. Helpers drive Robolectric's main looper and draw the window, so ViewPager scrolls
 * settle. They also synthesize touch sequences and read blocks and month marks off the pager's
 * middle page.
 */
package com.melverel.xekele.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.TestXEKELEAplication;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.tasks.Task;
import com.melverel.xekele.tasks.TaskMannager;
import com.melverel.xekele.tasks.TaskRegisterTest;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.tecnicos.Tecnico;
import com.melverel.xekele.ui.widget.BlockView;
import com.melverel.xekele.ui.widget.BlocksLayout;
import com.melverel.xekele.ui.widget.DayCalendarWidget;
import com.melverel.xekele.ui.widget.MonthView;
import com.melverel.xekele.ui.widget.WeekCalendarWidget;
import com.melverel.xekele.ui.widget.WeekView;
import com.melverel.xekele.util.DateFormatHelper;
import com.melverel.xekele.webservice.XEKELEWebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The planning screen from Home's planning button: counters, today, day and week, month. Tasks
 * come from the stand-in server; the test gives them due dates around today.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h900dp")
public class PlanningJobsTest {

	/**
	 * Read by the popup helpers through its shadow, which returns the latest popup window.
	 */
	private XEKELEAplication app;
	private TaskMannager tasks;

	@Before
	public void setUp() throws Exception {
		// Runs first, before any due date is built from the current clock.
		TaskRegisterTest.awayFromMidnight();
		app = (XEKELEAplication) RuntimeEnvironment.getApplication();
		tasks = new TaskMannager(app);
		// AsyncTasks run inline on the calling thread, so downloads and state sends finish within
		// the call; their posted results still wait for the looper to idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Each server task is stored locally; the due dates are overwritten right below.
		for (Task task : tasks.downloadTasks(TestXEKELEAplication.IMEI))
			tasks.saveTask(task);
		// 103 today at noon, 101 tomorrow at 09:30, 102 the day after
		tasks.saveTaskDueDate(103, day(0, 12, 0));
		tasks.saveTaskDueDate(101, day(1, 9, 30));
		tasks.saveTaskDueDate(102, day(2, 15, 0));
	}

	/** Counters: unplanned, overdue (assigned and past due) and done tasks, each opening its list. */
	@Test
	public void countersOpenTheirTasks() {
		// Task 101 loses its due date, so it is unplanned. Task 102 becomes assigned and due
		// yesterday at 10:00, so it is overdue. Task 103 is done. Each counter should therefore
		// read 1.
		tasks.saveTaskDueDate(101, Task.unSetDueDate);
		Task overdue = tasks.getTask(102);
		overdue.setState(Task.state_asigned);
		overdue.setDueDate(day(-1, 10, 0));
		tasks.saveTask(overdue);
		Task done = tasks.getTask(103);
		done.setState(Task.state_done);
		tasks.saveTask(done);

		PlanningActivity planning = openFromHome().get();
		int[] labels = { R.id.lbl_no_programadas, R.id.lbl_tasks_incumplidas, R.id.lbl_tasks_realizadas };
		int[] texts = { R.string.tasks_unplanned, R.string.tasks_unfulfilled, R.string.tasks_done };
		int[] ids = { 101, 102, 103 };
		// For each counter, the label shows its format string filled with 1, and tapping it opens
		// TasksActivity with that counter's single task id.
		for (int i = 0; i < 3; i++) {
			TextView label = (TextView) planning.findViewById(labels[i]);
			assertEquals(String.format(planning.getString(texts[i]), 1), label.getText().toString());
			label.performClick();
			Intent opened = shadowOf(planning).getNextStartedActivity();
			assertEquals(TasksActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals(TaskMannager.Action_View_Donwloaded_Tasks_Notifications, opened.getAction());
			assertArrayEquals(new int[] { ids[i] }, opened.getIntArrayExtra(TaskMannager.Tasks_IDS));
		}
	}

	/** Today: today's task is listed; a state picked in its popup is stored and sent to the server. */
	@Test
	public void todayStateChangeIsStoredAndSent() {
		ActivityController<PlanningActivity> screen = openFromHome();
		PlanningActivity planning = screen.get();
		ListView list = (ListView) planning.findViewById(R.id.today_list);
		// Only 103 falls due today; 101 and 102 are due on later days.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(103, ((Task) list.getAdapter().getItem(0)).getId());

		list.performItemClick(list.getChildAt(0), 0, 0);
		// the fifth quick action is "done"
		pickState(4);
		assertStoredAndSent(Task.state_done);

		// turned while on today, the screen then opens the day view on today
		screen.recreate();
		planning = screen.get();
		planning.findViewById(R.id.btnSetViewDay).performClick();
		assertEquals(DateFormatHelper.getFullDate(day(0, 12, 0)), title(agenda(planning)));
	}

	/** Day and week: blocks by due time, paged by arrows and swipes; a block opens popup, then detail. */
	@Test
	public void dayAndWeekBlocksOpenTheTask() {
		PlanningActivity planning = openFromHome().get();
		planning.findViewById(R.id.btnSetViewDay).performClick();
		// The view switch is followed by frames so the new pager reaches rest before it is read.
		frames(planning);
		DayCalendarWidget days = (DayCalendarWidget) agenda(planning);
		ViewPager pager = (ViewPager) days.findViewById(R.id.view_pager);
		assertEquals(DateFormatHelper.getFullDate(day(0, 12, 0)), title(days));
		assertEquals("[103]", blocks(pager).toString());
		// a state picked from a block's popup is stored and sent; the second quick action is "accepted"
		clickBlock(pager);
		pickState(1);
		assertStoredAndSent(Task.state_acepted);
		// a short slow drag that falls back keeps the day
		drag(planning, pager, 200, 150);
		assertEquals(DateFormatHelper.getFullDate(day(0, 12, 0)), title(days));

		// The right arrow moves one day forward, to tomorrow, which holds only 101.
		days.findViewById(R.id.indicator_right).performClick();
		frames(planning);
		assertEquals(DateFormatHelper.getFullDate(day(1, 12, 0)), title(days));
		assertEquals("[101]", blocks(pager).toString());
		// A quick move from 40 to 280 goes rightward in 24 px steps every 10 ms, which flings back
		// to the previous day.
		swipe(planning, pager, 40, 280);
		assertEquals(DateFormatHelper.getFullDate(day(0, 12, 0)), title(days));
		assertEquals("[103]", blocks(pager).toString());

		planning.findViewById(R.id.btnSetViewWeek).performClick();
		frames(planning);
		WeekCalendarWidget weeks = (WeekCalendarWidget) agenda(planning);
		pager = (ViewPager) weeks.findViewById(R.id.view_pager);
		assertEquals(DateFormatHelper.getWeekDate(day(0, 12, 0)), title(weeks));
		weeks.findViewById(R.id.indicator_right).performClick();
		frames(planning);
		// The right arrow in week mode moves a whole week, so the title matches the week seven
		// days ahead.
		assertEquals(DateFormatHelper.getWeekDate(day(7, 12, 0)), title(weeks));
		swipe(planning, pager, 40, 280);
		assertEquals(DateFormatHelper.getWeekDate(day(0, 12, 0)), title(weeks));
		// contains rather than equality is used, because whether 101 and 102 fall in the same week
		// as today depends on the weekday.
		assertTrue(blocks(pager).contains(103));

		clickBlock(pager);
		// the sixth quick action is "cancelled"
		pickState(5);
		assertStoredAndSent(Task.state_canceled);
		// A second tap reopens the task popup; its edit button starts TaskDetailActivity with the
		// task id under the extra "id".
		clickBlock(pager);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.btn_edit).performClick();
		Intent detail = shadowOf(planning).getNextStartedActivity();
		assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(103, detail.getIntExtra("id", -1));
	}

	/** Month: days holding tasks are marked; a day opens its day view, whose paging the screen follows. */
	@Test
	public void monthDayOpensTheDayView() {
		PlanningActivity planning = openFromHome().get();
		planning.findViewById(R.id.btnSetViewMonth).performClick();
		frames(planning);
		ViewPager pager = (ViewPager) agenda(planning).findViewById(R.id.view_pager);
		// Child 1 of the pager is read as the current month, as in the helpers below.
		MonthView month = (MonthView) pager.getChildAt(1);
		List<Integer> expected = new ArrayList<Integer>();
		// Only the offsets 0 to 2 that stay in the current month are expected to be marked. If
		// today is the 30th of a 31-day month, day 2 falls on the next month's 1st and is dropped,
		// giving [30, 31].
		for (int i = 0; i < 3; i++)
			if (field(day(i, 12, 0), Calendar.MONTH) == field(day(0, 12, 0), Calendar.MONTH))
				expected.add(field(day(i, 12, 0), Calendar.DAY_OF_MONTH));
		assertEquals(expected, marks(month));

		// A leftward swipe from 280 to 40 moves to the next month.
		swipe(planning, pager, 280, 40);
		month = (MonthView) pager.getChildAt(1);
		// On the next month, task days can only be 1 or 2, or 15 and 16 at most when today is 14
		// or earlier. The choice of 20 or 5 keeps the chosen day and the day after clear of task
		// days, and both exist in every month.
		int chosen = field(day(0, 12, 0), Calendar.DAY_OF_MONTH) <= 14 ? 20 : 5;
		for (int i = 0; i < month.getChildCount(); i++) {
			View cell = month.getChildAt(i);
			// Only clickable cells are matched, so a cell from a neighbouring month that shows the
			// same number is skipped.
			if (cell.isClickable() && ((TextView) cell).getText().toString().equals("" + chosen))
				cell.performClick();
		}
		frames(planning);
		DayCalendarWidget days = (DayCalendarWidget) agenda(planning);
		Calendar c = Calendar.getInstance();
		// The expected date takes the month's selected time and swaps in the chosen day.
		c.setTimeInMillis(month.getSelectedTime());
		c.set(Calendar.DAY_OF_MONTH, chosen);
		assertEquals(DateFormatHelper.getFullDate(c.getTimeInMillis()), title(days));

		// The day view pages to chosen + 1; the week view opened next must select that same day,
		// which shows that the screen follows the day view's paging.
		days.findViewById(R.id.indicator_right).performClick();
		frames(planning);
		planning.findViewById(R.id.btnSetViewWeek).performClick();
		frames(planning);
		ViewPager weekPager = (ViewPager) agenda(planning).findViewById(R.id.view_pager);
		long week = ((WeekView) weekPager.getChildAt(1)).getSelectedTime();
		assertEquals(chosen + 1, field(week, Calendar.DAY_OF_MONTH));
		assertEquals(c.get(Calendar.MONTH), field(week, Calendar.MONTH));
	}

	/**
	 * Weeks run Monday to Sunday whatever the locale's week numbering (en_US counts from Sunday)
	 * and across the year's end and a clock change; a month marks its tasks from midnight of the 1st
	 * up to, not including, midnight of the next 1st; the European due-date format is on a 24-hour
	 * clock.
	 */
	@Test
	public void dateRules() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The week view is built on a bare activity, outside the planning screen.
		WeekView week = new WeekView(activity);
		BlocksLayout blocks = (BlocksLayout) week.findViewById(R.id.blocks);
		// 11 January 2026 is a Sunday, so its week runs from Monday the 5th; a task at 18:00 that
		// Sunday lands in column 6, counting Monday as 0.
		tasks.saveTaskDueDate(101, at(2026, Calendar.JANUARY, 11, 18, 0));
		week.setSelectedTime(at(2026, Calendar.JANUARY, 11, 10, 0));
		assertEquals("5", ((TextView) week.findViewById(R.id.lblMonday)).getText().toString());
		assertEquals("11", ((TextView) week.findViewById(R.id.lblSunday)).getText().toString());
		assertEquals(1, blocks.getChildCount());
		assertEquals(6, ((BlockView) blocks.getChildAt(0)).getColumn());
		assertEquals("05 Jan - 11 Jan", DateFormatHelper.getWeekDate(at(2026, Calendar.JANUARY, 11, 10, 0)));
		// Wednesday 31 December 2025 belongs to the week from Monday 29 December, which runs into
		// the new year.
		week.setSelectedTime(at(2025, Calendar.DECEMBER, 31, 10, 0));
		assertEquals("29", ((TextView) week.findViewById(R.id.lblMonday)).getText().toString());
		assertEquals("29 Dec - 04 Jan", DateFormatHelper.getWeekDate(at(2025, Calendar.DECEMBER, 31, 10, 0)));
		// the week whose Sunday puts the clocks back is 169 hours long and keeps its Sunday evening
		TimeZone zone = TimeZone.getDefault();
		// In this zone the clocks go back on 25 October 2026. Monday the 19th at 00:00 plus 168
		// hours is Sunday at 23:00, so a task at 23:30 stays in the week only if the week is 169
		// hours long.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
		try {
			tasks.saveTaskDueDate(101, at(2026, Calendar.OCTOBER, 25, 23, 30));
			week.setSelectedTime(at(2026, Calendar.OCTOBER, 21, 10, 0));
			assertEquals(1, blocks.getChildCount());
		} finally {
			// Inside finally, the default zone is restored even when the assertion fails, so later
			// date helpers use the original zone.
			TimeZone.setDefault(zone);
		}

		// March 1 at 08:00 and March 31 at 20:00 mark March's days 1 and 31; April 1 at 08:00
		// marks only April's day 1.
		tasks.saveTaskDueDate(101, at(2026, Calendar.MARCH, 1, 8, 0));
		tasks.saveTaskDueDate(102, at(2026, Calendar.MARCH, 31, 20, 0));
		tasks.saveTaskDueDate(103, at(2026, Calendar.APRIL, 1, 8, 0));
		MonthView month = new MonthView(activity);
		month.setSelectedTime(at(2026, Calendar.MARCH, 15, 12, 0));
		assertEquals("[1, 31]", marks(month).toString());
		month.setSelectedTime(at(2026, Calendar.APRIL, 15, 12, 0));
		assertEquals("[1]", marks(month).toString());
		// a task at midnight of the next month's 1st belongs to that month alone
		tasks.saveTaskDueDate(103, at(2026, Calendar.MAY, 1, 0, 0));
		month.setSelectedTime(at(2026, Calendar.APRIL, 15, 12, 0));
		assertEquals("[]", marks(month).toString());

		// A 24-hour clock writes 14:30, where a 12-hour clock would write 2:30.
		assertTrue(DateFormatHelper.getDate(at(2026, Calendar.MARCH, 5, 14, 30), true).endsWith(" 14:30"));
	}

	/**
	 * A profile with a licence id is saved before Home is built. visible() attaches the window so
	 * the views get sizes, and frames lets the first layout and pager position settle.
	 */
	private ActivityController<PlanningActivity> openFromHome() {
		Tecnico tec = new Tecnico("jperez", "Juan", "Perez", "Lopez", "5512345678", "jperez@xekele.example");
		tec.setLicenceId(1);
		new ProfileMannager(app).saveProfile(tec);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_btn_plannnig).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		ActivityController<PlanningActivity> planning = Robolectric.buildActivity(PlanningActivity.class, intent).setup().visible();
		frames(planning.get());
		return planning;
	}

	private static View agenda(Activity planning) {
		// The first child of this container is taken as the calendar widget now shown; switching
		// views puts a different widget there.
		return ((ViewGroup) planning.findViewById(R.id.rlayAgendaView)).getChildAt(0);
	}

	private static String title(View calendar) {
		return ((TextView) calendar.findViewById(R.id.block_title)).getText().toString();
	}

	/** Task ids of the blocks on the pager's middle page. */
	private static List<Integer> blocks(ViewPager pager) {
		// Block ids are Strings and are parsed into Integers, so the list prints as, for example,
		// "[103]".
		BlocksLayout layout = (BlocksLayout) pager.getChildAt(1).findViewById(R.id.blocks);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < layout.getChildCount(); i++)
			ids.add(Integer.valueOf(((BlockView) layout.getChildAt(i)).getBlockId()));
		return ids;
	}

	/** Taps task 103's block on the pager's middle page. */
	private static void clickBlock(ViewPager pager) {
		BlocksLayout layout = (BlocksLayout) pager.getChildAt(1).findViewById(R.id.blocks);
		for (int i = 0; i < layout.getChildCount(); i++)
			if (((BlockView) layout.getChildAt(i)).getBlockId().equals("103"))
				layout.getChildAt(i).performClick();
	}

	/** Picks one of the six states (assigned..cancelled) from the open task popup's state icon. */
	private void pickState(int index) {
		// Tapping the state icon opens a second popup, which then becomes the latest; its
		// quickaction children are the states in order.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.imgView_state).performClick();
		PopupWindow actions = shadowOf(app).getLatestPopupWindow();
		((ViewGroup) actions.getContentView().findViewById(R.id.quickaction)).getChildAt(index).performClick();
		idle();
	}

	/** Task 103 holds the state on the device and on the server. */
	private void assertStoredAndSent(int state) {
		assertEquals(state, tasks.getTask(103).getState());
		// sent stays -1 when the downloaded list has no task 103.
		int sent = -1;
		for (Task task : XEKELEWebService.downloadTasks(TestXEKELEAplication.IMEI).getTasks())
			if (task.getId() == 103)
				sent = task.getState();
		assertEquals(state, sent);
	}

	/** Day numbers of the month's own cells that show the task mark. */
	private static List<Integer> marks(MonthView month) {
		List<Integer> days = new ArrayList<Integer>();
		// Items before index 7 are skipped. A cell counts as marked when the second layer of its
		// background is fully opaque, at alpha 255.
		for (int i = 7; i < month.getAdapter().getCount(); i++) {
			View cell = month.getAdapter().getView(i, null, month);
			if (cell.isClickable() && ((LayerDrawable) cell.getBackground()).getDrawable(1).getAlpha() == 255)
				days.add(Integer.valueOf(((TextView) cell).getText().toString()));
		}
		return days;
	}

	private static long day(int days, int hour, int minute) {
		// The offset is added to the current date and the time is then set. Calendar rolls months
		// and years, so day(-1, 10, 0) is yesterday at 10:00.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static long at(int year, int month, int dayOfMonth, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear zeroes seconds and milliseconds; month is Calendar's zero-based constant, and the
		// zone is the default at call time.
		c.clear();
		c.set(year, month, dayOfMonth, hour, minute);
		return c.getTimeInMillis();
	}

	private static int field(long time, int field) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(field);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the looper and draws the screen, so a pager's scroll comes to rest. */
	private static void frames(Activity activity) {
		// The bitmap matches the 320 by 900 screen set by the Config qualifiers. Forty frames of
		// 20 ms give 800 ms of looper time, with a draw after each frame so the pager's scroll
		// advances.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 900, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			activity.getWindow().getDecorView().draw(canvas);
		}
	}

	/** A quick finger move across the pager. */
	private static void swipe(Activity activity, View pager, int from, int to) {
		touch(pager, from, to, 10, 0);
		frames(activity);
	}

	/** A slow finger move that comes to a stop before it is lifted. */
	private static void drag(Activity activity, View pager, int from, int to) {
		touch(pager, from, to, 100, 5);
		frames(activity);
	}

	private static void touch(View pager, int from, int to, int stepMillis, int stops) {
		long down = SystemClock.uptimeMillis();
		// The move runs along the pager's horizontal midline.
		int y = pager.getHeight() / 2;
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		// There are 10 + stops move events, and x is capped at step 10. From 200 to 150 that gives
		// 195, 190 and so on to 150 at i = 10, and then 150 five more times.
		for (int i = 1; i <= 10 + stops; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
			int x = from + (to - from) * Math.min(i, 10) / 10;
			pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
	}
}
