/*
 * Declares what a calendar exposes: its current date text and three navigation queries.
 */
package com.melverel.xekele.ui.widget;

import java.util.Calendar;

public interface ICalendar
{
	public String getCurrentDate();
    public void queryPrev();
    public void queryNext();
    public void queryCalendar(Calendar calendar);
}
