/*
 * Stores and reads Visit records in the "visits" SQLite table through one shared instance. Each
 * method builds a new database helper from the given Context, opens the database, runs a single
 * insert, delete or query, and closes it in a finally block, so no connection stays open after a
 * call. add writes a visit and stores the generated row id back into it as a string, remove
 * deletes by that id, and getAll and getUnsynchroniceCount read rows. Failures are logged and
 * returned as null, false, an empty list or -1 instead of being thrown.
 */
package com.melverel.xekele.visits;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.melverel.xekele.provider.XEKELEDataBaseHelper;

import java.util.ArrayList;
import java.util.List;

public class VisitsMannager 
{
	protected VisitsMannager(){ }
	private static String TAG = "VisitsMannager";
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static VisitsMannager instance= null;

	/**
	 * Return instance of VisitsMannager
	 */
	public static VisitsMannager getInstance() 
	{
		if (instance== null) 
		{
			instance = new VisitsMannager();
			return instance;
		} 
		else 
		{
			return instance;
		}
	}
	
	/**
	 * Register new visit in database
	 * @param ctx Application context
	 * @param visit Visit to register
	 * @return the visit com db ID.
	 */
	synchronized public Visit add(Context ctx, Visit visit)
	{
		// Stays null if the database cannot be opened or the insert throws, so callers can tell
		// failure apart from success.
		Visit retVisit= null;
		XEKELEDataBaseHelper objHelperBD = new XEKELEDataBaseHelper(ctx);
        SQLiteDatabase objDataBase = objHelperBD.getWritableDatabase();
        if(objDataBase != null)	
        {
            try 
            {
                ContentValues row= new ContentValues();
                row.put("destination_code", visit.destinationCode);
                row.put("latitude", visit.latitude);
                row.put("longitude", visit.longitude);
                row.put("registered_date", visit.registeredDate);
                // insertOrThrow reports a failed insert by throwing, so no visit is returned with
                // id "-1".
                long retId= objDataBase.insertOrThrow("visits", null, row);
                // The generated row id is written into the caller's object, which is then
                // returned, so for example a returned id of 42 leaves visit.id as "42".
                visit.id= String.valueOf(retId);
                retVisit= visit;
    			Log.i(TAG, "New visit added with id: "+visit.id);
            } 
            catch (SQLiteException e) 
            {
                Log.e(TAG, e.getMessage());
            }   
            finally
            {
                // Closing in finally releases the database on both the success and the exception
                // path.
                objDataBase.close();
            }   
        }		
		return retVisit;	
	}
	
	/**
	 * Remove visit 
	 * @param ctx Application context
	 * @param visit Visit to remove
	 * @return true if visit was remove succesfully, and false if not.
	 */
	synchronized public boolean remove(Context ctx, Visit visit)
	{
		// The value is true whenever delete does not throw, including when no row has that id,
		// because the count delete returns is not checked.
		boolean isOk= false;
		XEKELEDataBaseHelper objHelperBD = new XEKELEDataBaseHelper(ctx);
        SQLiteDatabase objDataBase = objHelperBD.getWritableDatabase();
        if(objDataBase != null)	
        {
            try 
            {
            	// Matches on the string form of the id that add or getAll put into visit.id.
            	String where= "_id=?";
            	String[] args= {visit.id};
            	objDataBase.delete("visits", where, args);
                isOk= true;
    			Log.i(TAG, "Visit with id: "+visit.id+" was removed");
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
	 * Return all visits of database (order by desc).
	 * @param ctx Application context.
	 * @return the list of visits.
	 */
	public List<Visit> getAll(Context ctx)
	{
		// The list is empty, not null, when there are no rows or the database is null.
		List<Visit> visits= new ArrayList<Visit>();
		XEKELEDataBaseHelper objHelperBD= new XEKELEDataBaseHelper(ctx);	
        SQLiteDatabase objDataBase = objHelperBD.getReadableDatabase();
        if(objDataBase != null)	
        {
            try 
            {
            	String cols[]= {"_id", "destination_code", "latitude", "longitude", "registered_date"};
            	// Rows with the highest _id come first.
            	String orderBy= "_id DESC";
                Cursor cursor= objDataBase.query("visits", cols, null, null, null, null, orderBy);
                if(cursor.moveToFirst())
                {
                	do
                	{      
                		Visit visit= new Visit();
            			// The column indexes follow the order of cols above, so changing that
            			// array means changing these reads too.
            			visit.id= String.valueOf(cursor.getLong(0));
            			visit.destinationCode= cursor.getString(1);
            			visit.latitude= cursor.getDouble(2);
            			visit.longitude= cursor.getDouble(3);
            			visit.registeredDate= cursor.getString(4);
            			visits.add(visit);
                	}while(cursor.moveToNext());
                }
                cursor.close();
    			Log.i(TAG, "Total Visits: "+visits.size());
            } 
            catch (SQLiteException e) 
            {
                Log.e(TAG, e.getMessage());
                // Replacing the list drops any rows already read, so a failed query returns
                // nothing instead of a partial list.
                visits= new ArrayList<Visit>();
            }   
            finally
            {
                objDataBase.close();
            }   
        }	
        return visits;
	}
	
	/**
	 * Return the count of visits unsynchronice with the server.
	 * @param ctx Application context.
	 * @return The count of visits unsynchronice with the server.
	 */
	public int getUnsynchroniceCount(Context ctx)
	{
		// -1 marks "could not read", which callers can tell apart from 0 for an empty table.
		int count= -1;
		XEKELEDataBaseHelper objHelperBD= new XEKELEDataBaseHelper(ctx);	
        SQLiteDatabase objDataBase = objHelperBD.getReadableDatabase();
        if(objDataBase != null)	
        {
            try 
            {
            	String cols[]= {"_id"};
            	String orderBy= "_id DESC";
                // The query has no selection, so the count covers every row in the table.
                Cursor cursor= objDataBase.query("visits", cols, null, null, null, null, orderBy);
                count= cursor.getCount();
                cursor.close();
    			Log.i(TAG, "Total Visits unsynchronice: "+count);
            } 
            catch (SQLiteException e) 
            {
                Log.e(TAG, e.getMessage());
                count= -1;
            }   
            finally
            {
                objDataBase.close();
            }   
        }	
        return count;
	}
	
}
