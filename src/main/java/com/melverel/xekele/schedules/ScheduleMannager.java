/*
 * Keeps attendance marks in the schedules table. add inserts a mark and gives it its row id, and
 * getAll returns the queue in insertion order. remove deletes a mark by that id, and
 * getUnsynchroniceCount counts the rows that remain. The methods are synchronized on the
 * singleton, so these steps never interleave within the process.
 */
package com.melverel.xekele.schedules;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.melverel.xekele.provider.XEKELEDataBaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of the attendance marks made while offline. Singleton where each call opens its own
 * database and closes it before returning.
 */
public class ScheduleMannager 
{
	protected ScheduleMannager(){ }
	private static String TAG = "ScheduleMannager";
	private static ScheduleMannager instance= null;

	public static synchronized ScheduleMannager getInstance() 
	{
		if (instance== null) 
			instance = new ScheduleMannager();
		return instance;
	}
	
	/**
	 * Register new attendance mark in database
	 * @return the schedule with its db ID, or null when it could not be stored.
	 */
	synchronized public Schedule add(Context ctx, Schedule schedule)
	{
		Schedule retSchedule= null;
		XEKELEDataBaseHelper objHelperBD = new XEKELEDataBaseHelper(ctx);
        // Opened outside the try, so a failure to open the database reaches the caller. Only
        // SQLite errors from the insert are logged.
        SQLiteDatabase objDataBase = objHelperBD.getWritableDatabase();
        if(objDataBase != null)	
        {
            try 
            {
                ContentValues row= new ContentValues();
                row.put("action", schedule.action);
                row.put("destination_code", schedule.destinationCode);
                row.put("latitude", schedule.latitude);
                row.put("longitude", schedule.longitude);
                row.put("registered_date", schedule.registeredDate);
                long retId= objDataBase.insert("schedules", null, row);
                // insert gives -1 on failure. The passed schedule then keeps its old id and null
                // is returned, but the log still prints -1.
                if(retId != -1)
                {
                	// The caller's object is changed and returned, not copied, so this id is what
                	// remove will later match.
                	schedule.id= String.valueOf(retId);
                	retSchedule= schedule;
                }
    			Log.i(TAG, "New schedule added with id: "+retId);
            } 
            catch (SQLiteException e) 
            {
                Log.e(TAG, e.getMessage());
            }   
            finally
            {
                objDataBase.close();
            }   
        }		
		return retSchedule;	
	}
	
	/**
	 * Remove attendance mark
	 * @return true if it was removed.
	 */
	synchronized public boolean remove(Context ctx, Schedule schedule)
	{
		boolean isOk= false;
		XEKELEDataBaseHelper objHelperBD = new XEKELEDataBaseHelper(ctx);
        SQLiteDatabase objDataBase = objHelperBD.getWritableDatabase();
        if(objDataBase != null)	
        {
            try 
            {
            	// Matches the row id set by add or getAll. The result is true only when a row was
            	// deleted, so removing the same mark a second time gives false.
            	isOk= objDataBase.delete("schedules", "_id=?", new String[]{schedule.id}) > 0;
    			Log.i(TAG, "Schedule with id: "+schedule.id+" removed: "+isOk);
            } 
            catch (SQLiteException e) 
            {
                Log.e(TAG, e.getMessage());
            }   
            finally
            {
                objDataBase.close();
            }   
        }		
		return isOk;
	}
	
	/**
	 * Return all attendance marks of database, oldest first so they reach the server in the order
	 * they were made. Never null.
	 */
	synchronized public List<Schedule> getAll(Context ctx)
	{
		List<Schedule> schedules= new ArrayList<Schedule>();
		XEKELEDataBaseHelper objHelperBD= new XEKELEDataBaseHelper(ctx);	
        SQLiteDatabase objDataBase = objHelperBD.getReadableDatabase();
        if(objDataBase != null)	
        {
            try 
            {
            	String cols[]= {"_id", "action", "destination_code", "latitude", "longitude", "registered_date"};
                // The cursor indexes below follow the order of cols, so a new column must be added
                // to both.
                Cursor cursor= objDataBase.query("schedules", cols, null, null, null, null, "_id ASC");
                if(cursor.moveToFirst())
                {
                	do
                	{      
                		Schedule schedule= new Schedule();
                		schedule.id= String.valueOf(cursor.getLong(0));
                		schedule.action= cursor.getInt(1);
                		schedule.destinationCode= cursor.getString(2);
                		schedule.latitude= cursor.getDouble(3);
                		schedule.longitude= cursor.getDouble(4);
                		schedule.registeredDate= cursor.getString(5);
                		schedules.add(schedule);
                	}while(cursor.moveToNext());
                }
                cursor.close();
    			Log.i(TAG, "Total schedules: "+schedules.size());
            } 
            catch (SQLiteException e) 
            {
                Log.e(TAG, e.getMessage());
            }   
            finally
            {
                objDataBase.close();
            }   
        }	
        return schedules;
	}
	
	/**
	 * Return the count of attendance marks not yet sent to the server, 0 when it can't be read.
	 */
	synchronized public int getUnsynchroniceCount(Context ctx)
	{
		// Counts every stored row: after three adds and one remove it returns 2.
		return new XEKELEDataBaseHelper(ctx).count("select count(*) from schedules");
	}
	
}
