/*
 * Removes a sender's stored offline messages from the offline_messages table. Each call opens its
 * own writable database and closes it afterwards. A failure in the delete is logged and swallowed,
 * so the caller never learns whether any rows were removed.
 */
package com.melverel.xekele.agent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melverel.xekele.provider.XEKELEDataBaseHelper;

/**
 * The messages kept in the offline_messages table.
 */
public class OfflineMessagesMannager {

	private static final String TAG = "OfflineMessagesMannager";
	private XEKELEDataBaseHelper dbh;

	public OfflineMessagesMannager(Context context) {
		this.dbh = new XEKELEDataBaseHelper(context);
	}

	/**
	 * Deletes every stored message of the sender.
	 */
	public void deleteMessagesFrom(String sender) {
		SQLiteDatabase db = this.dbh.getWritableDatabase();
		if (db != null) {
			try {
				db.delete("offline_messages", "sender=?", new String[] { sender });
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			} finally {
				db.close();
			}
		}
	}
}
