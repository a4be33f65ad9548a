/*
 * Acquires the wake lock in the constructor, so it is held from construction, before start. run
 * wraps the looper in try/finally, so the release path and onUnlocked run even if the looper exits
 * with an exception.
 */
package com.melverel.xekele.services;

import android.os.HandlerThread;
import android.os.PowerManager;

/**
 * HandlerThread that keeps the given wake lock while its looper runs. onPreExecute runs once the
 * looper is ready, onPostExecute when it ends; the lock is released there if still held, and then
 * onUnlocked is called.
 */
public class WakefulThread extends HandlerThread {

	private PowerManager.WakeLock lock;

	public WakefulThread(PowerManager.WakeLock lock, String name) {
		super(name);
		this.lock = lock;
		lock.acquire();
	}

	protected void onPreExecute() {
	}

	protected void onPostExecute() {
		// The isHeld check avoids releasing a lock that is not held, which throws for a
		// reference-counted lock.
		if (lock.isHeld())
			lock.release();
		onUnlocked();
	}

	protected void onUnlocked() {
	}

	@Override
	protected void onLooperPrepared() {
		onPreExecute();
	}

	@Override
	public void run() {
		try {
			super.run();
		} finally {
			onPostExecute();
		}
	}
}
