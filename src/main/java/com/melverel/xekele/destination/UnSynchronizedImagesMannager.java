/*
 * Stores queued destination photos in the unsynchronized_images table and hands them back as
 * DestinationPhotosResponse.Photo objects. addImage inserts a row and returns the photo, and
 * getAll rebuilds photos from the rows. removeImage deletes the row whose _id equals the photo id,
 * so only photos that came from those two methods should be passed to it. Every method is
 * synchronized on the singleton and opens and closes its own database.
 */
package com.melverel.xekele.destination;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.melverel.xekele.provider.XEKELEDataBaseHelper;
import com.melverel.xekele.response.DestinationPhotosResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Photos of destinations taken while off Wi-Fi, kept until they are uploaded. Each queued photo
 * has the row _id as its id, the local file as its path and isSync false.
 */
public class UnSynchronizedImagesMannager
{
	protected UnSynchronizedImagesMannager(){ }
	private static String TAG = "UnSynchronizedImagesMannager";
	private static UnSynchronizedImagesMannager instance= null;

	public static synchronized UnSynchronizedImagesMannager getInstance()
	{
		if (instance== null)
			instance = new UnSynchronizedImagesMannager();
		return instance;
	}

	/**
	 * Queues the photo at path for the destination. Returns null when it could not be stored.
	 */
	synchronized public DestinationPhotosResponse.Photo addImage(Context ctx, String destinationId, String path)
	{
		DestinationPhotosResponse.Photo photo= null;
		XEKELEDataBaseHelper objHelperBD = new XEKELEDataBaseHelper(ctx);
		// getWritableDatabase is called outside the try, so a failure to open the database reaches
		// the caller instead of being logged.
		SQLiteDatabase objDataBase = objHelperBD.getWritableDatabase();
		if(objDataBase != null)
		{
			try
			{
				ContentValues row= new ContentValues();
				row.put("destination_id", destinationId);
				row.put("path", path);
				long retId= objDataBase.insert("unsynchronized_images", null, row);
				// insert returns -1 when the row was not written. photo then stays null, but the
				// log line below still runs and prints -1.
				if(retId != -1)
					photo= newPhoto(String.valueOf(retId), destinationId, path);
				Log.i(TAG, "New unsynchronized image added with id: "+retId);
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
		return photo;
	}

	synchronized public void removeImage(Context ctx, DestinationPhotosResponse.Photo photo)
	{
		XEKELEDataBaseHelper objHelperBD = new XEKELEDataBaseHelper(ctx);
		SQLiteDatabase objDataBase = objHelperBD.getWritableDatabase();
		if(objDataBase != null)
		{
			try
			{
				// Does not report whether a row matched; an id with no matching row simply deletes
				// nothing.
				objDataBase.delete("unsynchronized_images", "_id=?", new String[]{photo.id});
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
	}

	/**
	 * Every queued photo, oldest first. Never null.
	 */
	synchronized public List<DestinationPhotosResponse.Photo> getAll(Context ctx)
	{
		List<DestinationPhotosResponse.Photo> photos= new ArrayList<DestinationPhotosResponse.Photo>();
		XEKELEDataBaseHelper objHelperBD = new XEKELEDataBaseHelper(ctx);
		SQLiteDatabase objDataBase = objHelperBD.getReadableDatabase();
		if(objDataBase != null)
		{
			try
			{
				String cols[]= {"_id", "destination_id", "path"};
				// AUTOINCREMENT makes _id grow with each insert, so ordering by it gives insertion
				// order.
				Cursor cursor= objDataBase.query("unsynchronized_images", cols, null, null, null, null, "_id ASC");
				if(cursor.moveToFirst())
				{
					do
					{
						photos.add(newPhoto(String.valueOf(cursor.getLong(0)), cursor.getString(1), cursor.getString(2)));
					}while(cursor.moveToNext());
				}
				cursor.close();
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
		return photos;
	}

	/**
	 * How many destinations have at least one queued photo; 0 when it can't be read.
	 */
	synchronized public int getDestinationsCountWidthUnsynchronizeImages(Context ctx)
	{
		// Counts destinations, not photos: three photos of one destination and one photo of
		// another give 2.
		return new XEKELEDataBaseHelper(ctx).count("select count(distinct destination_id) from unsynchronized_images");
	}

	private DestinationPhotosResponse.Photo newPhoto(String id, String destinationId, String path)
	{
		DestinationPhotosResponse.Photo photo= new DestinationPhotosResponse.Photo();
		photo.id= id;
		photo.idDestinto= destinationId;
		photo.path= path;
		photo.isSync= false;
		return photo;
	}
}
