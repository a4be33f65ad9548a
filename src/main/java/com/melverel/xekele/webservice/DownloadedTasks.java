package com.melverel.xekele.webservice;

import com.melverel.xekele.tasks.Task;

import java.util.ArrayList;

/**
 * Hava the last update date and tasks for a XEKELE webservice. 
 *
 */
public class DownloadedTasks 
{
	ArrayList<Task> tasks;
	String date_last_update;
	
	/**
	 * Keeps the given list itself, and getTasks returns that same list, so changes are shared.
	 */
	public DownloadedTasks(String date_last_ipdate, ArrayList<Task> tasks)
	{
		this.date_last_update= date_last_ipdate;
		this.tasks= tasks;
	}

	public String getDateLastUpdate() {
		return date_last_update;
	}

	public ArrayList<Task> getTasks() {
		return tasks;
	} 

}
