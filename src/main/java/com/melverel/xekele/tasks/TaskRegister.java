/*
 * Stores and reads task rows in a local SQLite table named tasks, plus a tasks_notes table that
 * keeps a history of notes. The write methods fill ContentValues and then insert or update by the
 * task id. The read methods build selection and sort strings from numeric filter and sort codes,
 * and send every list cursor through one private converter. That converter turns each row into a
 * Task with a Destiny and drops done tasks whose done date is older than the app's expiry window.
 * Each method opens its own handle from the shared helper and closes it in finally, and most
 * failures are logged and come back as null, 0 or no write.
 */
package com.melverel.xekele.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.util.Log;

import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.provider.XEKELEDataBaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TaskRegister {

	
	/**
	 * Source of every handle. Each method takes a readable or writable database from it and closes
	 * that handle in its own finally block, so no connection stays open between calls.
	 */
	private XEKELEDataBaseHelper dbh;
	
	/**
	 * Kept for getTasks(Cursor), which casts the application context to XEKELEAplication to read
	 * the expiry window for done tasks. If the cast fails, the exception is caught there and the
	 * list comes back null.
	 */
	private Context context;
	
	private final String TAG = "TaskRegister";
	
	/**
	 * The order_by_* values are column codes and order_asc/order_desc are directions. The orderby
	 * argument of the list methods is column * 2 + direction, e.g. order_by_priority (2) * 2 +
	 * order_asc (1) = 5, which selects "priority ASC".
	 */
	public static final int order_by_destiny = 0;
	
	public static final int order_asc = 1;
	
	public static final int order_desc = 0;
	
	public static final int order_by_state = 1;
	
	public static final int order_by_priority = 2;
	
	public static final int order_by_asignedDate = 3;
	
	/**
	 * order_by_dueDate (4) * 2 + order_desc (0) = 8 gives "due_date DESC", and 9 gives ascending.
	 * order_by_asignedDate with order_desc gives 6, which no case names, so it lands in the
	 * default "asigned_date DESC".
	 */
	public static final int order_by_dueDate = 4;
	
	
	/**
	 * Builds a new database helper for each register, so two registers hold separate helpers.
	 */
	public TaskRegister(Context context) {
		
		this.dbh = new XEKELEDataBaseHelper(context);
		
		this.context = context;
		
	}
	
	
	/**
	 * Inserts the task when no row has its id, otherwise updates every listed column of that row.
	 * A task whose state is Task.state_undefine is ignored with no write at all. update_at comes
	 * from the task itself, not from the clock.
	 */
	public void saveTask(Task task) {
		
		if(task.getState() == Task.state_undefine) return;
		
		// The existence check runs before the writable handle is opened, because getTask closes
		// the database it used in its own finally block. getTask reads done tasks without the
		// expiry filter, so an old done task still counts as present and is updated rather than
		// inserted again. If getTask fails and returns null, this path tries an insert.
		boolean insert = (this.getTask(task.getId()) == null);
		
		// Opening happens before the try, so an error while opening reaches the caller instead of
		// being logged here.
		SQLiteDatabase db = this.dbh.getWritableDatabase();
		
		if(db != null) {
		
			try {
			
				ContentValues cv = new ContentValues();
				
				// The id is written from the task, so row ids come from the caller rather than
				// being generated by SQLite.
				cv.put("id", task.getId());
				
				cv.put("description", task.getDescription());
				
				cv.put("asigned_date", task.getAsignedDate());
				
				cv.put("priority", task.getPriority());
				
				cv.put("state", task.getState());
				
				cv.put("comments", task.getComment());
				
				cv.put("due_date", task.getDueDate());
				
				cv.put("update_at", task.updateAt());
				
				cv.put("destiny_id", task.getdestinyId());
				
				cv.put("destiny_address", task.getAddress());
				
				cv.put("destiny_latitude", task.getLatitude());
				
				cv.put("destiny_longitude", task.getLongitude());
				
				// A done task that comes without a done date (a download) keeps the stored one.
				if (task.getState() != Task.state_done || task.getDoneDate() != -1 || insert)
					cv.put("done_date", task.getDoneDate());
				
				
				// Only a done update with done date -1 leaves done_date out of cv. An insert
				// always writes the column, even when the value is -1.
				if(insert) {
					
					db.insert("tasks", null, cv);
					
					Log.i(TAG, "inserting new tasks");
					
				}
				else {
					
					// If the row was deleted between the check and this call, the update matches
					// nothing and changes nothing, without an error.
					db.update("tasks", cv, "id=?", new String[] {String.valueOf(task.getId())});
					
					Log.i(TAG, "updating tasks");
					
				}
					
			}
			catch(Exception e){
				
				// A failure is only logged, so the caller gets no sign that the task was not
				// saved.
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
	}
	
	
	/**
	 * Changes only due_date and stamps update_at with the current clock. A taskId with no row
	 * updates nothing and raises no error. The queries below treat a due date of -1 as not set, so
	 * passing -1 moves the task into getNoProgramerTasks().
	 */
	public void saveTaskDueDate(int taskId, long dueDate) {
		
SQLiteDatabase db = this.dbh.getWritableDatabase();
		
		if(db != null) {
		
			try {
			
				ContentValues cv = new ContentValues();
				
				cv.put("due_date", dueDate);
				
				cv.put("update_at", System.currentTimeMillis());
				
				db.update("tasks", cv, "id=?", new String[] {String.valueOf(taskId)});
				
				Log.i(TAG, "updating tasks due date");
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
		
	}
	
	
	/**
	 * Overwrites the comments column, the same one saveTask fills from getComment(), so the tasks
	 * row holds only the latest note. Earlier notes survive only if addTaskNote2History is also
	 * called.
	 */
	public void saveLastTaskNote(int taskId, String note) {
		
		SQLiteDatabase db = this.dbh.getWritableDatabase();
		
		if(db != null) {
		
			try {
			
				ContentValues cv = new ContentValues();
				
				cv.put("comments", note);
				
				cv.put("update_at", System.currentTimeMillis());
				
				db.update("tasks", cv, "id=?", new String[] {String.valueOf(taskId)});
				
				Log.i(TAG, "updating task last note");
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
	}
	
	
	/**
	 * Appends one row to tasks_notes, dated with the current time. Nothing checks for duplicates,
	 * so two calls with the same note store two rows. The tasks row and its update_at are left
	 * unchanged.
	 */
	public void addTaskNote2History(int taskId, String note) {
		
		SQLiteDatabase db = this.dbh.getWritableDatabase();
		
		if(db != null) {
		
			try {
			
				ContentValues cv = new ContentValues();
				
				cv.put("task_id", taskId);
				
				cv.put("note", note);
				
				cv.put("date", System.currentTimeMillis());
				
				
				db.insert("tasks_notes", null, cv);
					
					Log.i(TAG, "inserting task note to history notes table");
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
		
	}
	

	/**
	 * Deletes the tasks row with this id; an unknown id deletes nothing. Rows in tasks_notes for
	 * the same id are not removed here.
	 */
	public void removeTask(int task_id) {
		
		SQLiteDatabase db = this.dbh.getWritableDatabase();
		
		if(db != null) {
		
			try {
				
				String selection = "id=?";
				
				db.delete("tasks", selection, new String[] {String.valueOf(task_id)});
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
		
	}
	
	
	/**
	 * Writes the given date into update_at and no other column, unlike saveTaskDueDate and
	 * saveLastTaskNote, which stamp the clock. Only the id of the task is read.
	 */
	public void setDateLastUpdate(Task task, long date) {
		
		SQLiteDatabase db = this.dbh.getWritableDatabase();
		
		if(db != null) {
		
			try {
			
				ContentValues cv = new ContentValues();
				
				cv.put("update_at", date);
				
				db.update("tasks", cv, "id=?", new String[] {String.valueOf(task.getId())});
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
	}
	
	
	/**
	 * Returns the row as a Task, or null when no row has this id, the handle is null, or a read
	 * fails. Done tasks come back however long ago they were done, because this path skips
	 * getTasks(Cursor). done_date is not read here.
	 */
	public Task getTask(int id) { 
		
		
		SQLiteDatabase db = this.dbh.getReadableDatabase();
		
		if(db != null) {
		
			try {
				
			
				Cursor c = db.query("tasks", null, "id=?", new String[] {String.valueOf(id)}, null, null, null);
				
				if(c.moveToFirst()) {
					
					// getColumnIndex gives -1 for a missing column. Reading at -1 throws, which
					// lands in the catch and yields null.
					int descriptionColumIndex = c.getColumnIndex("description");
					int asigDateColumIndex = c.getColumnIndex("asigned_date");
					int priorityColumIndex = c.getColumnIndex("priority");
					int stateColumIndex = c.getColumnIndex("state");
					int commentsColumIndex = c.getColumnIndex("comments");
					int dueDateColumIndex = c.getColumnIndex("due_date");
					int updateAtColumIndex = c.getColumnIndex("update_at");
					int destinyIdColumIndex = c.getColumnIndex("destiny_id");
					int destinyAddressColumIndex = c.getColumnIndex("destiny_address");
					int destinyLatitudeColumIndex = c.getColumnIndex("destiny_latitude");
					int destinyLongitudeColumIndex = c.getColumnIndex("destiny_longitude");
					
					
					String description = c.getString(descriptionColumIndex);
					
					long asignedDate = c.getLong(asigDateColumIndex);
					
					int priority = c.getInt(priorityColumIndex);
					
					int state = c.getInt(stateColumIndex);
					
					String comments = c.getString(commentsColumIndex);
					
					long dueDate = c.getLong(dueDateColumIndex);
					
					long updateAt = c.getLong(updateAtColumIndex);
					
					String destiny_id = c.getString(destinyIdColumIndex);
					
					String destiny_address = c.getString(destinyAddressColumIndex);
					
					Double destiny_latitude = c.getDouble(destinyLatitudeColumIndex);
					
					Double destiny_longitude = c.getDouble(destinyLongitudeColumIndex);
					
					
					Destiny destiny = new Destiny(destiny_id, destiny_address, destiny_latitude, destiny_longitude);
					
					// The cursor is closed before the return; the finally block still runs
					// afterwards and closes the database.
					c.close();
					
					return new Task(id, destiny, description, priority, asignedDate, state, comments, dueDate, updateAt);
					

				}
				
				c.close();
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
		
		return null;
		
	}
	
	
	/**
	 * All tasks, most recently assigned first, after the done-task expiry filter in
	 * getTasks(Cursor). An empty table gives an empty list, while a failure gives null.
	 */
	public ArrayList<Task> getTasks() { 
		
		
		SQLiteDatabase db = this.dbh.getReadableDatabase();
		
		if(db != null) {
		
			try {
			
				String sortby = "asigned_date DESC";
				
				Cursor c = db.query("tasks", null, null, null, null, null, sortby);
				
				return this.getTasks(c);
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
		return null;
		
	}
	
	
	/**
	 * Builds one "id=?" placeholder per id joined by OR, e.g. {3, 8, 9} gives "id=? OR id=? OR
	 * id=?" with arguments "3", "8", "9". An empty array leaves the selection null, which returns
	 * every task. A null array throws inside the try, so the method logs and returns null.
	 */
	public ArrayList<Task> getTasks(int[] tasks_ids) { 
		
		
		SQLiteDatabase db = this.dbh.getReadableDatabase();
		
		if(db != null) {
		
			try {
				
				String selections = null;
				String[] selectionargs = null;
				int id = 0;
				
				if(tasks_ids.length > 0) {
					
					selections = "id=?";
					selectionargs = new String[tasks_ids.length];
					
					id = tasks_ids[0];
					
					selectionargs[0] = String.valueOf(id);
					
					for(int i=1;i < tasks_ids.length;i++) {
						
						selections = selections + " OR " + "id" + "=?";
						selectionargs[i] = String.valueOf(tasks_ids[i]);
						
					}
					
				}
				
			
				String sortby = "asigned_date DESC";
				
				Cursor c = db.query("tasks", null, selections, selectionargs, null, null, sortby);
				
				return this.getTasks(c);
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
		return null;
		
	}
	
	
	/**
	 * Same as getTasks() but sorted by a code. Every list method below repeats this same
	 * code-to-clause switch, so a new sort must be added to each of them.
	 */
	public ArrayList<Task> getTasks(int orderby) {
		
		SQLiteDatabase db = this.dbh.getReadableDatabase();
		
		if(db != null) {
		
			try {
				
				String sortby = "";
				
				// sort code: column index * 2, plus one for ascending
				switch(orderby) {
				
					case 0:
					{
						
						sortby =  "destiny_address DESC";
						break;
					}
					
					case 1:
					{
						
						sortby =  "destiny_address ASC";
						break;
					}
					
					case 2:
					{
						
						sortby =  "state DESC";
						break;
					}
					
					case 3:
					{
						
						sortby =  "state ASC";
						break;
					}
					
					case 4:
					{
						
						sortby =  "priority DESC";
						break;
					}
					
					case 5:
					{
						
						sortby =  "priority ASC";
						break;
					}
					
					case 7:
					{
						
						sortby =  "asigned_date ASC";
						break;
					}
					
					case 8:
					{
						
						sortby =  "due_date DESC";
						break;
					}
					
					case 9:
					{
						
						sortby =  "due_date ASC";
						break;
					}
					
					// No case handles 6, so it falls here along with any other unlisted or
					// negative code, giving asigned_date DESC, the same order as getTasks().
					default :
					{
						sortby =  "asigned_date DESC";
						break;
					}
				
				}
				
				
				Cursor c = db.query("tasks", null, null, null, null, null, sortby);
				
				return this.getTasks(c);
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
		
		return null;
	}
	
	
	/**
	 * Filter codes 1, 2, 3, 5, 6 and 7 each pick one Task state, and 9 to 13 each pick one Task
	 * priority. Code 0, and any code with no case such as 4 or 8, runs the text search with no
	 * state or priority limit. The constraint and orderby pass through unchanged.
	 */
	public ArrayList<Task> getTasks(String constraint, int filter, int orderby){
		
		ArrayList<Task> myView = null;

		switch(filter) {
		
		case 0 :
		{
			
			myView = this.getTasks(constraint, orderby);
			break;
			
		}
		
		case 1 :
		{
			
			myView = this.getTasksFilteredByState(constraint, Task.state_asigned, orderby);
			break;
			
		}
		
		case 2 :
		{
			
			myView = this.getTasksFilteredByState(constraint, Task.state_acepted, orderby);
			break;
			
		}
		
		case 3 :
		{
			
			myView = this.getTasksFilteredByState(constraint, Task.state_rejected, orderby);
			break;
			
		}
		
		case 5 :
		{
			
			myView = this.getTasksFilteredByState(constraint, Task.state_executing, orderby);
			break;
			
		}
		
		case 6 :
		{
			
			myView = this.getTasksFilteredByState(constraint, Task.state_done, orderby);
			break;
			
		}
		
		case 7 :
		{
			
			myView = this.getTasksFilteredByState(constraint, Task.state_canceled, orderby);
			break;
			
		}
		
		case 9 :
		{
			
			myView = this.getTasksFilteredByPriority(constraint, Task.priority_no_priority, orderby);
			break;
			
		}
		
		case 10 :
		{
			
			myView = this.getTasksFilteredByPriority(constraint, Task.priority_low, orderby);
			break;
			
		}
		
		case 11 :
		{
			
			myView = this.getTasksFilteredByPriority(constraint, Task.priority_medium, orderby);
			break;
			
		}
		
		case 12 :
		{
			
			myView = this.getTasksFilteredByPriority(constraint, Task.priority_high, orderby);
			break;
			
		}
		
		case 13 :
		{
			
			myView = this.getTasksFilteredByPriority(constraint, Task.priority_vip, orderby);
			break;
			
		}
		
		default :
		{
			
			myView = this.getTasks(constraint, orderby);
			break;
			
		}
			
		}
		
		return myView;
		
	}



/**
 * Uses the same filter-code mapping as the method above, but each branch also limits rows to the
 * given ids. An empty ids array means no id limit, since each callee then queries the plain tasks
 * table.
 */
public ArrayList<Task> getTasks(int[] tasks_ids, String constraint, int filter, int orderby){
	
	ArrayList<Task> myView = null;

	switch(filter) {
	
	case 0 :
	{
		
		myView = this.getTasks(tasks_ids, constraint, orderby);
		break;
		
	}
	
	case 1 :
	{
		
		myView = this.getTasksFilteredByState(tasks_ids, constraint, Task.state_asigned, orderby);
		break;
		
	}
	
	case 2 :
	{
		
		myView = this.getTasksFilteredByState(tasks_ids, constraint, Task.state_acepted, orderby);
		break;
		
	}
	
	case 3 :
	{
		
		myView = this.getTasksFilteredByState(tasks_ids, constraint, Task.state_rejected, orderby);
		break;
		
	}
	
	case 5 :
	{
		
		myView = this.getTasksFilteredByState(tasks_ids, constraint, Task.state_executing, orderby);
		break;
		
	}
	
	case 6 :
	{
		
		myView = this.getTasksFilteredByState(tasks_ids, constraint, Task.state_done, orderby);
		break;
		
	}
	
	case 7 :
	{
		
		myView = this.getTasksFilteredByState(tasks_ids, constraint, Task.state_canceled, orderby);
		break;
		
	}
	
	case 9 :
	{
		
		myView = this.getTasksFilteredByPriority(tasks_ids, constraint, Task.priority_no_priority, orderby);
		break;
		
	}
	
	case 10 :
	{
		
		myView = this.getTasksFilteredByPriority(tasks_ids, constraint, Task.priority_low, orderby);
		break;
		
	}
	
	case 11 :
	{
		
		myView = this.getTasksFilteredByPriority(tasks_ids, constraint, Task.priority_medium, orderby);
		break;
		
	}
	
	case 12 :
	{
		
		myView = this.getTasksFilteredByPriority(tasks_ids, constraint, Task.priority_high, orderby);
		break;
		
	}
	
	case 13 :
	{
		
		myView = this.getTasksFilteredByPriority(tasks_ids, constraint, Task.priority_vip, orderby);
		break;
		
	}
	
	default :
	{
		
		myView = this.getTasks(tasks_ids, constraint, orderby);
		break;
		
	}
		
	}
	
	return myView;
	
}


public ArrayList<Task> getTasks(String constraint, int orderby){
		
		SQLiteDatabase db = this.dbh.getReadableDatabase();
		
		if(db != null) {
		
			try {
				
				String selection = null;
				String[] selectionarg = null;
				
				// A null or empty constraint means no WHERE clause, so every task comes back in
				// the chosen order. Otherwise the text may appear anywhere in the address or the
				// description: "ab" becomes "%ab%" for both placeholders. SQLite LIKE ignores
				// ASCII case, and a % or _ inside the constraint acts as a wildcard.
				if(constraint != null && constraint.length() > 0) {
					
					selection = "destiny_address LIKE ? OR description LIKE ?";
					selectionarg = new String[] {"%"+constraint+"%", "%"+constraint+"%"};
					
				}
				
				
				String sortby = "";
				
				switch(orderby) {
				
					case 0:
					{
						
						sortby =  "destiny_address DESC";
						break;
					}
					
					case 1:
					{
						
						sortby =  "destiny_address ASC";
						break;
					}
					
					case 2:
					{
						
						sortby =  "state DESC";
						break;
					}
					
					case 3:
					{
						
						sortby =  "state ASC";
						break;
					}
					
					case 4:
					{
						
						sortby =  "priority DESC";
						break;
					}
					
					case 5:
					{
						
						sortby =  "priority ASC";
						break;
					}
					
					case 7:
					{
						
						sortby =  "asigned_date ASC";
						break;
					}
					
					case 8:
					{
						
						sortby =  "due_date DESC";
						break;
					}
					
					case 9:
					{
						
						sortby =  "due_date ASC";
						break;
					}
					
					default :
					{
						sortby =  "asigned_date DESC";
						break;
					}
				
				}
				
				
				Cursor c = db.query("tasks", null, selection, selectionarg, null, null, sortby);
				
				return this.getTasks(c);
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
		return null;
		
	}
	
	
	/**
	 * Combines the text search with an id limit. The ids go into the table expression rather than
	 * the selection, so the selection arguments stay just the two LIKE patterns.
	 */
	public ArrayList<Task> getTasks(int[] tasks_ids, String constraint, int orderby){
		
		
		SQLiteDatabase db = this.dbh.getReadableDatabase();
		
		if(db != null) {
		
			try {
				
				String selection = null;
				String[] selectionarg = null;
				int task_id = 0;
				
				if(constraint != null && constraint.length() > 0) {
					
					selection = "destiny_address LIKE ? OR description LIKE ?";
					selectionarg = new String[] {"%"+constraint+"%", "%"+constraint+"%"};
					
				}
				
				
				String sortby = "";
				
				switch(orderby) {
				
					case 0:
					{
						
						sortby =  "destiny_address DESC";
						break;
					}
					
					case 1:
					{
						
						sortby =  "destiny_address ASC";
						break;
					}
					
					case 2:
					{
						
						sortby =  "state DESC";
						break;
					}
					
					case 3:
					{
						
						sortby =  "state ASC";
						break;
					}
					
					case 4:
					{
						
						sortby =  "priority DESC";
						break;
					}
					
					case 5:
					{
						
						sortby =  "priority ASC";
						break;
					}
					
					case 7:
					{
						
						sortby =  "asigned_date ASC";
						break;
					}
					
					case 8:
					{
						
						sortby =  "due_date DESC";
						break;
					}
					
					case 9:
					{
						
						sortby =  "due_date ASC";
						break;
					}
					
					default :
					{
						sortby =  "asigned_date DESC";
						break;
					}
				
				}
				
				
				
				
				String table = "tasks";
				
				// With ids, the table argument becomes a subquery, e.g. {4, 7} gives "(select *
				// from tasks where ID='4' or ID='7')". query places it after FROM, so the text
				// filter and the sort run only over those rows. SQLite identifiers ignore case, so
				// ID names the id column.
				if(tasks_ids.length > 0) {
					
					
					table = "(select * from " + "tasks" + " where ID='" + tasks_ids[0] + "'";
					
					for(int i=1;i < tasks_ids.length;i++) {
						
						task_id = tasks_ids[i];
						
						table = table + " or ID='" + task_id + "'";
						
					}
					
					table = table + ")";
					
				}
				
				Cursor c = db.query(table, null, selection, selectionarg, null, null, sortby);
				
				return this.getTasks(c);
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
		
		
		return null;
		
	}
	
	
	/**
	 * Tasks whose due_date is -1, in no set order because the query passes no sort. Done tasks
	 * among them still go through the expiry filter.
	 */
	public ArrayList<Task> getNoProgramerTasks(){
		
		
		SQLiteDatabase db = this.dbh.getReadableDatabase();
		
		if(db != null) {
		
			try {
				
				
				String selections = "due_date=-1";
					
					
				Cursor c = db.query("tasks", null, selections, null, null, null, null, null);
				
				return this.getTasks(c);
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
		return null;
		
	}
	
	
	public ArrayList<Task> getUnCompletedTasks(){
		
		// Calendar.getInstance() holds the moment of the call, so the overdue cutoff is "now", not
		// a day boundary.
		Calendar calendar = Calendar.getInstance();
		
		SQLiteDatabase db = this.dbh.getReadableDatabase();
		
		if(db != null) {
		
			try {
				
				
				// The due_date!=-1 test is needed because -1 is below any current time, so without
				// it tasks with no due date would also match due_date<now. Only rows with state 2
				// whose due date has passed are returned, in no set order.
				String selections = "(due_date!=-1 AND state=2) AND due_date<?";
					
					
				Cursor c = db.query("tasks", null, selections,
				new String[] {String.valueOf(calendar.getTimeInMillis())}, null, null, null, null);
				
				return this.getTasks(c);
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
		
		
		return null;
		
	}
	
	
	public ArrayList<Task> getCompletedTasks(){
		
		
		SQLiteDatabase db = this.dbh.getReadableDatabase();
		
		if(db != null) {
		
			try {
				
				// Selects every done row, but getTasks(Cursor) then drops those outside the expiry
				// window. The list can therefore be shorter than getTotalCompletedTasks().
				String selections = "state=?";
					
					
				Cursor c = db.query("tasks", null, selections,
				new String[] {String.valueOf(Task.state_done)}, null, null, null, null);
				
				return this.getTasks(c);
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
		return null;
		
	}




/**
 * Called only by the filter-code dispatcher with one state. The arguments must follow placeholder
 * order: both LIKE patterns first, then the state.
 */
private ArrayList<Task> getTasksFilteredByState(String constraint, int state, int orderby){
	
	
	SQLiteDatabase db = this.dbh.getReadableDatabase();
	
	if(db != null) {
	
		try {
			
			String selection = "state=?";
			String[] selectionarg = new String[] {String.valueOf(state)};
			
			if(constraint != null && constraint.length() > 0) {
				
				// The LIKE pair is in parentheses because AND binds tighter than OR. Without them,
				// a row whose address matched would pass whatever its state.
				selection = "(destiny_address LIKE ? OR description LIKE ?) AND state=?";
				selectionarg = new String[] {"%"+constraint+"%", "%"+constraint+"%",
				String.valueOf(state)};
				
			}
			
			
			String sortby = "";
			
			switch(orderby) {
			
				case 0:
				{
					
					sortby =  "destiny_address DESC";
					break;
				}
				
				case 1:
				{
					
					sortby =  "destiny_address ASC";
					break;
				}
				
				case 2:
				{
					
					sortby =  "state DESC";
					break;
				}
				
				case 3:
				{
					
					sortby =  "state ASC";
					break;
				}
				
				case 4:
				{
					
					sortby =  "priority DESC";
					break;
				}
				
				case 5:
				{
					
					sortby =  "priority ASC";
					break;
				}
				
				case 7:
				{
					
					sortby =  "asigned_date ASC";
					break;
				}
				
				case 8:
				{
					
					sortby =  "due_date DESC";
					break;
				}
				
				case 9:
				{
					
					sortby =  "due_date ASC";
					break;
				}
				
				default :
				{
					sortby =  "asigned_date DESC";
					break;
				}
			
			}
			
			
			Cursor c = db.query("tasks", null, selection, selectionarg, null, null, sortby);
			
			return this.getTasks(c);
			
		}
		catch(Exception e){
			
			Log.e(TAG, e.toString());
			
		}
		finally {
			
			db.close();
			
		}
		
	}
	
	return null;
	
}


/**
 * Same as the state filter above, with an extra id limit built from list_ids.
 */
private ArrayList<Task> getTasksFilteredByState(int[] list_ids, String constraint, int state, int orderby){
	
	
	SQLiteDatabase db = this.dbh.getReadableDatabase();
	
	if(db != null) {
	
		try {
			
			String selection = "state=?";
			String[] selectionarg = new String[] {String.valueOf(state)};
			
			if(constraint != null && constraint.length() > 0) {
				
				selection = "(destiny_address LIKE ? OR description LIKE ?) AND state=?";
				selectionarg = new String[] {"%"+constraint+"%", "%"+constraint+"%",
				String.valueOf(state)};
				
			}
			
			
			String sortby = "";
			
			switch(orderby) {
			
				case 0:
				{
					
					sortby =  "destiny_address DESC";
					break;
				}
				
				case 1:
				{
					
					sortby =  "destiny_address ASC";
					break;
				}
				
				case 2:
				{
					
					sortby =  "state DESC";
					break;
				}
				
				case 3:
				{
					
					sortby =  "state ASC";
					break;
				}
				
				case 4:
				{
					
					sortby =  "priority DESC";
					break;
				}
				
				case 5:
				{
					
					sortby =  "priority ASC";
					break;
				}
				
				case 7:
				{
					
					sortby =  "asigned_date ASC";
					break;
				}
				
				case 8:
				{
					
					sortby =  "due_date DESC";
					break;
				}
				
				case 9:
				{
					
					sortby =  "due_date ASC";
					break;
				}
				
				default :
				{
					sortby =  "asigned_date DESC";
					break;
				}
			
			}
			
			int task_id = 0;
			
			String table = "tasks";
			
			if(list_ids.length > 0) {
				
				
				// Built the same way as in the id-limited text search, e.g. {2} gives "(select *
				// from tasks where ID='2')". The state placeholder then applies inside that
				// subquery.
				table = "(select * from " + "tasks" + " where ID='" + list_ids[0] + "'";
				
				for(int i=1;i < list_ids.length;i++) {
					
					task_id = list_ids[i];
					
					table = table + " or ID='" + task_id + "'";
					
				}
				
				table = table + ")";
				
			}
			
			Cursor c = db.query(table, null, selection, selectionarg, null, null, sortby);
			
			return this.getTasks(c);
			
		}
		catch(Exception e){
			
			Log.e(TAG, e.toString());
			
		}
		finally {
			
			db.close();
			
		}
		
	}
	
	return null;
	
}


/**
 * Priority twin of the state filter. With text, the priority value must stay the last argument to
 * match the final placeholder.
 */
private ArrayList<Task> getTasksFilteredByPriority(String constraint, int priority, int orderby){
	
	
	SQLiteDatabase db = this.dbh.getReadableDatabase();
	
	if(db != null) {
	
		try {
			
			String selection = "priority=?";
			String[] selectionarg = new String[] {String.valueOf(priority)};
			
			if(constraint != null && constraint.length() > 0) {
				
				selection = "(destiny_address LIKE ? OR description LIKE ?) AND priority=?";
				selectionarg = new String[] {"%"+constraint+"%", "%"+constraint+"%",
				String.valueOf(priority)};
				
			}
			
			
			String sortby = "";
			
			switch(orderby) {
			
				case 0:
				{
					
					sortby =  "destiny_address DESC";
					break;
				}
				
				case 1:
				{
					
					sortby =  "destiny_address ASC";
					break;
				}
				
				case 2:
				{
					
					sortby =  "state DESC";
					break;
				}
				
				case 3:
				{
					
					sortby =  "state ASC";
					break;
				}
				
				case 4:
				{
					
					sortby =  "priority DESC";
					break;
				}
				
				case 5:
				{
					
					sortby =  "priority ASC";
					break;
				}
				
				case 7:
				{
					
					sortby =  "asigned_date ASC";
					break;
				}
				
				case 8:
				{
					
					sortby =  "due_date DESC";
					break;
				}
				
				case 9:
				{
					
					sortby =  "due_date ASC";
					break;
				}
				
				default :
				{
					sortby =  "asigned_date DESC";
					break;
				}
			
			}
			
			
			Cursor c = db.query("tasks", null, selection, selectionarg, null, null, sortby);
			
			return this.getTasks(c);
			
		}
		catch(Exception e){
			
			Log.e(TAG, e.toString());
			
		}
		finally {
			
			db.close();
			
		}
		
	}
	
	return null;
	
}


/**
 * Priority filter plus id limit. An empty list_ids queries the whole tasks table, which gives the
 * same result as the method above.
 */
private ArrayList<Task> getTasksFilteredByPriority(int[] list_ids, String constraint, int priority, int orderby){
	
	
	SQLiteDatabase db = this.dbh.getReadableDatabase();
	
	if(db != null) {
	
		try {
			
			String selection = "priority=?";
			String[] selectionarg = new String[] {String.valueOf(priority)};
			
			if(constraint != null && constraint.length() > 0) {
				
				selection = "(destiny_address LIKE ? OR description LIKE ?) AND priority=?";
				selectionarg = new String[] {"%"+constraint+"%", "%"+constraint+"%",
				String.valueOf(priority)};
				
			}
			
			
			String sortby = "";
			
			switch(orderby) {
			
				case 0:
				{
					
					sortby =  "destiny_address DESC";
					break;
				}
				
				case 1:
				{
					
					sortby =  "destiny_address ASC";
					break;
				}
				
				case 2:
				{
					
					sortby =  "state DESC";
					break;
				}
				
				case 3:
				{
					
					sortby =  "state ASC";
					break;
				}
				
				case 4:
				{
					
					sortby =  "priority DESC";
					break;
				}
				
				case 5:
				{
					
					sortby =  "priority ASC";
					break;
				}
				
				case 7:
				{
					
					sortby =  "asigned_date ASC";
					break;
				}
				
				case 8:
				{
					
					sortby =  "due_date DESC";
					break;
				}
				
				case 9:
				{
					
					sortby =  "due_date ASC";
					break;
				}
				
				default :
				{
					sortby =  "asigned_date DESC";
					break;
				}
			
			}
			
			int task_id = 0;
			
			String table = "tasks";
			
			if(list_ids.length > 0) {
				
				
				table = "(select * from " + "tasks" + " where ID='" + list_ids[0] + "'";
				
				for(int i=1;i < list_ids.length;i++) {
					
					task_id = list_ids[i];
					
					table = table + " or ID='" + task_id + "'";
					
				}
				
				table = table + ")";
				
			}
			
			Cursor c = db.query(table, null, selection, selectionarg, null, null, sortby);
			
			return this.getTasks(c);
			
		}
		catch(Exception e){
			
			Log.e(TAG, e.toString());
			
		}
		finally {
			
			db.close();
			
		}
		
	}
	
	return null;
	
}
	
	
	/**
	 * Lists tasks due today in local time, earliest first. begin is today's midnight and end is
	 * the next midnight. Adding DAY_OF_YEAR rolls over the year, so Dec 31 ends at Jan 1 00:00. On
	 * a daylight saving change day the span is 23 or 25 hours. BETWEEN includes both ends, so the
	 * range stops a millisecond before the next midnight, whose tasks are tomorrow's.
	 */
	public ArrayList<Task> getTasksForToday(){
		
		
		SQLiteDatabase db = this.dbh.getReadableDatabase();
		
		if(db != null) {
		
			try {
				
				// A new calendar starts at the current moment in the default time zone. Clearing
				// the four fields moves it back to today's local midnight.
				GregorianCalendar tmpCalendar = new GregorianCalendar();
				
				tmpCalendar.set(Calendar.HOUR_OF_DAY, 0);
				tmpCalendar.set(Calendar.MINUTE, 0);
				tmpCalendar.set(Calendar.SECOND, 0);
				tmpCalendar.set(Calendar.MILLISECOND, 0);
				
				long begin = tmpCalendar.getTimeInMillis();
				
				tmpCalendar.add(Calendar.DAY_OF_YEAR, 1);
				
				long end = tmpCalendar.getTimeInMillis() - 1;
				
				
				String selection = "due_date between ? and ?";
					
				// Done tasks due today still go through the expiry filter, so one done long ago is
				// left out even though its due date is today.
				Cursor c = db.query("tasks", null, selection,
				new String[] {String.valueOf(begin), String.valueOf(end)}, null, null, "due_date ASC");
				
				return this.getTasks(c);
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
		return null;
		
	}
	
	
	/**
	 * Counts rows in the assigned state by opening a cursor over them and taking getCount. No
	 * expiry filter applies here. A failure returns 0, the same as an empty result.
	 */
	public int getTotalAsignedTasks() { 
		
		
		SQLiteDatabase db = this.dbh.getReadableDatabase();
		
		if(db != null) {
		
			try {
				
				Cursor c = db.query("tasks", null,
				"state=?", new String[] {String.valueOf(Task.state_asigned)}, null, null, null);
				
				int count = c.getCount();
				
				c.close();
				
				return count;
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
		return 0;
		
	}
	
	
	/**
	 * Counts every done row, including those getCompletedTasks() leaves out once they pass the
	 * expiry window.
	 */
	public int getTotalCompletedTasks() { 
		
		
		SQLiteDatabase db = this.dbh.getReadableDatabase();
		
		if(db != null) {
		
			try {
				
				Cursor c = db.query("tasks", null,
				"state=?", new String[] {String.valueOf(Task.state_done)}, null, null, null);
				
				int count = c.getCount();
				
				c.close();
				
				return count;
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
		return 0;
		
	}
	
	
	/**
	 * Counts all rows, done tasks past the window included, so it can exceed the size of
	 * getTasks().
	 */
	public int getTotalTasks() { 
		
		
		SQLiteDatabase db = this.dbh.getReadableDatabase();
		
		if(db != null) {
		
			try {
				
				Cursor c = db.query("tasks", null,
				null, null, null, null, null);
				
				int count = c.getCount();
				
				c.close();
				
				return count;
				
			}
			catch(Exception e){
				
				Log.e(TAG, e.toString());
				
			}
			finally {
				
				db.close();
				
			}
			
		}
		
		return 0;
		
	}
	
	
	/**
	 * Converts each row into a Task with a Destiny built from the four destiny columns, in cursor
	 * order, then closes the cursor. done_date is read only for the expiry check and is not passed
	 * to the Task. An empty cursor gives an empty list, and a read failure gives null.
	 */
	private ArrayList<Task> getTasks(Cursor c){
		
		try {
			
			ArrayList<Task> list = new ArrayList<Task>();
			
			if(c.moveToFirst()) {
				
				int idColumIndex = c.getColumnIndex("id");
				int descriptionColumIndex = c.getColumnIndex("description");
				int asigDateColumIndex = c.getColumnIndex("asigned_date");
				int priorityColumIndex = c.getColumnIndex("priority");
				int stateColumIndex = c.getColumnIndex("state");
				int commentsColumIndex = c.getColumnIndex("comments");
				int dueDateColumIndex = c.getColumnIndex("due_date");
				int updateAtColumIndex = c.getColumnIndex("update_at");
				int destinyIdColumIndex = c.getColumnIndex("destiny_id");
				int destinyAddressColumIndex = c.getColumnIndex("destiny_address");
				int destinyLatitudeColumIndex = c.getColumnIndex("destiny_latitude");
				int destinyLongitudeColumIndex = c.getColumnIndex("destiny_longitude");
				int doneDateColumnIndex = c.getColumnIndex("done_date");
				
				do {
					
					Task task = null;
					Destiny destiny = null;
					
					int id = c.getInt(idColumIndex);
					
					String description = c.getString(descriptionColumIndex);
					
					long asignedDate = c.getLong(asigDateColumIndex);
					
					int priority = c.getInt(priorityColumIndex);
					
					int state = c.getInt(stateColumIndex);
					
					String comments = c.getString(commentsColumIndex);
					
					long dueDate = c.getLong(dueDateColumIndex);
					
					long updateAt = c.getLong(updateAtColumIndex);
					
					String destiny_id = c.getString(destinyIdColumIndex);
					
					String destiny_address = c.getString(destinyAddressColumIndex);
					
					Double destiny_latitude = c.getDouble(destinyLatitudeColumIndex);
					
					Double destiny_longitude = c.getDouble(destinyLongitudeColumIndex);
					
					
					long doneDate = c.getLong(doneDateColumnIndex);
					
					
					// completed tasks are only listed until they expire
					if(state == Task.state_done) {
						
						
						// The window is DueDateExpireDays() days in milliseconds.
						long expire = (((XEKELEAplication)this.context.
						getApplicationContext()).DueDateExpireDays() * DateUtils.DAY_IN_MILLIS);
						
						// Keeps a done task while the time since done_date is under the window.
						// With DueDateExpireDays() = 3 the window is 259,200,000 ms, so a task
						// done 2 days ago stays and one done 4 days ago is dropped. For a stored
						// done_date of -1 the difference is the current epoch time plus 1, so such
						// a row stays only if the window is longer than that.
						if((System.currentTimeMillis() - doneDate) < expire) {
						
						destiny = new Destiny(destiny_id, destiny_address, destiny_latitude, destiny_longitude);
						
						task = new Task(id, destiny, description, priority, asignedDate, state, comments, dueDate, updateAt);
						
						list.add(task);
						
						}
						
					}
					
					else {
					
					// Tasks that are not done are always listed, whatever their dates.
					destiny = new Destiny(destiny_id, destiny_address, destiny_latitude, destiny_longitude);
					
					task = new Task(id, destiny, description, priority, asignedDate, state, comments, dueDate, updateAt);
					
					list.add(task);
					
					}
					
				}while(c.moveToNext());
				
			}
			
			c.close();
			
			
			return list;
			
		}
		catch(Exception e){
			
			Log.e(TAG, e.toString());
			
		}
		
		
		return null;
		
	}
	
	
	
}
