/*
 * Collects one location fix per service start and broadcasts it to LocationReceiver after a
 * timeout equal to the configured interval. onCreate reads the interval preference (minutes,
 * default 15), creates a reference-counted partial wake lock and starts a PollerThread with that
 * lock. The thread's onPreExecute posts a timeout Runnable and subscribes a listener to network
 * and GPS updates, and the listener keeps the best fix seen so far, chosen by isBetterLocation.
 * When the timeout fires, the Runnable broadcasts either that fix or an error plus the better
 * last-known location, but only for licence id 1, then calls quit(); onPostExecute unsubscribes
 * the listener and onUnlocked stops the service. minTimeUpdate is shared by the service and the
 * thread: it sets the timeout and the window isBetterLocation uses to call a fix significantly
 * newer or older.
 */
package com.melverel.xekele.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melverel.xekele.R;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.tecnicos.Tecnico;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestLocationService extends Service
{

    /**
     * Intent extra keys for the broadcast. EXTRA_LOCATION carries the best fix; when no fix
     * arrived before the timeout, EXTRA_ERROR and EXTRA_LASTKNOW_LOCATION are sent together in its
     * place.
     */
    public static final String EXTRA_LOCATION = "com.melverel.xekele.services.requestlocationservice.EXTRA_LOCATION";
    public static final String EXTRA_ERROR = "com.melverel.xekele.services.requestlocationservice.EXTRA_ERROR";
    public static final String EXTRA_LASTKNOW_LOCATION = "com.melverel.xekele.services.requestlocationservice.EXTRA_LASTKNOW_LOCATION";
    /**
     * Minimum distance in meters, passed to both requestLocationUpdates calls, so updates closer
     * than this to the previous one are not delivered.
     */
    private static final int MIN_DISTANCE_CHANGE_FOR_UPDATES = 80;// 80 mts;
    /**
     * Static, so each onCreate replaces the lock left by any earlier instance; the same object is
     * handed to the PollerThread.
     */
    private static volatile PowerManager.WakeLock lockStatic = null;
    private LocationManager locMgr = null;
    private Context ctn;
    private SharedPreferences preferences;
    /**
     * Update interval in milliseconds; PollerThread.isBetterLocation also reads it, and
     * onPreExecute rewrites it.
     */
    private int minTimeUpdate;

    @Override public void onCreate()
    {
        super.onCreate();
        ctn = this.getApplicationContext();
        preferences = PreferenceManager
            .getDefaultSharedPreferences(this);

        // The preference holds minutes as a string with default "15", so 15 * 60 * 1000 = 900000
        // ms. A non-numeric value makes Integer.valueOf throw NumberFormatException, and onCreate
        // fails.
        minTimeUpdate = (Integer.valueOf(preferences.getString(ctn.getResources().getString(
            R.string.get_location_interval_key), "15"))) * 60 * 1000;
        Log.i(RequestLocationService.class.getSimpleName(), "TIEMPO ACTUALIZACION "
            + Integer.toString(minTimeUpdate));

        Log.i(RequestLocationService.class.getSimpleName(), "iniciando servicio ...");
        PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            RequestLocationService.class.getName());
        // With reference counting, each acquire needs a matching release before the lock is
        // actually freed.
        lockStatic.setReferenceCounted(true);
        locMgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        ProfileMannager pMannager = new ProfileMannager(this);
        // The profile is only logged here. The licence check that gates the broadcast is repeated
        // when the timeout fires, so a licence change in between takes effect.
        Tecnico profile = pMannager.getProfile();
        Log.i("LIC"," Tipo de licencia "+profile.getLicenceId());
        Log.i("SERVICIO DE LOC","INICIA LOCALIZACION");
        // Polling starts here, once per service creation, not in onStartCommand. The thread gets
        // minTimeUpdate as its timeout, so with the default it waits 900000 ms before
        // broadcasting.
        PollerThread thread = new PollerThread(lockStatic, locMgr, minTimeUpdate);
        thread.start();
        Log.i(RequestLocationService.class.getSimpleName(), "servicio iniciado");

    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Start requests do nothing more: later startService calls while the service is alive
        // start no new poll. START_REDELIVER_INTENT asks the system to recreate the service, which
        // runs onCreate again, and to redeliver the last intent if the process is killed before
        // stopSelf.
        return START_REDELIVER_INTENT;
    }

    @Override public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service can only be started.
        return null;
    }

    @Override public void onDestroy()
    {
        Log.i(RequestLocationService.class.getSimpleName(), "servicio detenido");
        super.onDestroy();
    }

    /**
     * Runs one location poll holding the wake lock, overriding WakefulThread's onPreExecute,
     * onPostExecute and onUnlocked hooks. The timeout Runnable ends the poll through quit().
     */
    private class PollerThread extends WakefulThread
    {
        private final Logger logger = Logger.getLogger(PollerThread.class.getName());
        private LocationManager locMgr = null;
        private Runnable onTimeout = null;

        // Time to wait before broadcasting the result
        private long timeout;
        /**
         * Best fix received so far. It stays null until the listener gets a first update, which
         * always wins because isBetterLocation returns true against null.
         */
        private Location currentBestLocation = null;

        PollerThread(PowerManager.WakeLock lock, LocationManager locMgr, long TimeOut)
        {
            super(lock, "LocationPoller-PollerThread");
            this.locMgr = locMgr;
            // The timeout is fixed at construction; the interval re-read in onPreExecute does not
            // change it.
            this.timeout = TimeOut;
        }

        /**
         * The location listener.
         */
        private LocationListener listener = new LocationListener()
        {
            @Override public void onLocationChanged(Location location)
            {
                // The stored fix is replaced only when isBetterLocation prefers the new one, so a
                // later but coarser fix from another provider can be ignored.
                if (isBetterLocation(location, currentBestLocation)) currentBestLocation = location;
            }

            @Override public void onProviderDisabled(String provider)
            {
            }

            @Override public void onProviderEnabled(String provider)
            {
            }

            @Override public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }
        };

        /**
         * Created while onCreate constructs the PollerThread, so it binds to the main thread's
         * looper, and the timeout Runnable runs there, not on the poller thread.
         */
        private Handler handler = new Handler();

        @Override protected void onPreExecute()
        {
            Log.i("XEKELE", "Inicia Location");
            SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(RequestLocationService.this);
            // Re-reads the interval into the service's minTimeUpdate, which isBetterLocation
            // compares against; the timeout keeps the value passed to the constructor.
            minTimeUpdate = (Integer.valueOf(preferences.getString(ctn.getResources
                (
                ).getString(
                R.string.get_location_interval_key), "15"))) * 60 * 1000;
            onTimeout = new Runnable()
            {
                @Override public void run()
                {
                    ProfileMannager pMannager = new ProfileMannager(RequestLocationService.this);
                    Tecnico profile = pMannager.getProfile();
                    // Only licence id 1 broadcasts. For any other licence, run() sends nothing.
                    if(profile.getLicenceId()== 1){
                        Intent toBroadcast = new Intent(RequestLocationService.this,
                                LocationReceiver.class);
                        toBroadcast.setPackage(getPackageName());
                        // A fix from the listener wins. Otherwise the broadcast reports "Timeout!"
                        // and attaches the last known location, which may be null when neither
                        // provider has one.
                        if (currentBestLocation != null) {
                            toBroadcast.putExtra(EXTRA_LOCATION, currentBestLocation);
                        } else {
                            toBroadcast.putExtra(EXTRA_ERROR, "Timeout!");
                            toBroadcast.putExtra(EXTRA_LASTKNOW_LOCATION, getBetterLastknowLocation());
                        }
                        /**
                         * send intent and stop this
                         * thread
                         */
                        sendBroadcast ( toBroadcast );
                    }
                    // Runs for every licence, so the poll ends when the timeout fires whether or
                    // not anything was broadcast.
                    quit();


                }
            };
            // The timeout is posted before the listener subscribes, so it counts from here whether
            // or not any provider delivers.
            handler.postDelayed(onTimeout, timeout);
            // Network updates are requested only if the device lists that provider, while GPS is
            // requested unconditionally. A minimum time of 1 ms leaves the 80 m distance as the
            // only throttle.
            if (locMgr.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, listener);
            }

            locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1
                , MIN_DISTANCE_CHANGE_FOR_UPDATES,
                listener);

            logger.log(Level.INFO, "start requesting locations updates ...");
        }

        @Override protected void onPostExecute()
        {

            // Unsubscribes the listener from both providers so no fixes arrive after the poll
            // ends.
            locMgr.removeUpdates(listener);
            logger.log(Level.INFO, "requesting locations stoped");
            super.onPostExecute();
        }

        @Override protected void onUnlocked()
        {
            // Stopping the service from this hook ties the service's lifetime to this single poll.
            stopSelf();
        }

        /**
         * Returns the better of the last known network and gps locations.
         */

        private Location getBetterLastknowLocation()
        {
            // try last know with network provider
            Location lastKnowNetWorklocation = locMgr
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // try last know with gps provider
            Location lastKnowGpsLocation = locMgr
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The network fix wins only when it is non-null and isBetterLocation prefers it; if
            // GPS is null, it is always preferred. If the network fix is null, the GPS value is
            // returned, and that may be null too.
            if (lastKnowNetWorklocation != null
                && isBetterLocation(lastKnowNetWorklocation, lastKnowGpsLocation))
            {
                return lastKnowNetWorklocation;
            }
            else
            {
                return lastKnowGpsLocation;
            }
        }

        /**
         * Determines whether one Location reading is better than the current Location fix
         *
         * @param location
         *            The new Location location to determine if it is an improvement
         * @param currentBestLocation
         *            The current Location fix, to which you want to compare the new one
         */
        protected boolean isBetterLocation(Location location, Location currentBestLocation)
        {
            boolean isBetter = false;
            if (currentBestLocation == null)
            {
                // A new location is always better than no
                // location
                isBetter = true;
            }
            else
            {
                // Check whether the new location fix is
                // newer or older
                long timeDelta = location.getTime() - currentBestLocation.getTime();
                // With the default 900000 ms window, a fix 20 minutes newer is better regardless
                // of accuracy, and one 20 minutes older is rejected.
                boolean isSignificantlyNewer = timeDelta > minTimeUpdate;
                boolean isSignificantlyOlder = timeDelta < -minTimeUpdate;
                boolean isNewer = timeDelta > 0;

                /**
                 * If it's been more than the update interval since the
                 * current location, use the new location because
                 * the user has likely moved
                 */
                if (isSignificantlyNewer)
                {
                    isBetter = true;
                }
                else if (isSignificantlyOlder)
                {
                    isBetter = false;
                }
                else
                {
                    // Check whether the new location fix is more
                    // or less accurate
                    int accuracyDelta = (int) (location.getAccuracy() -
                        currentBestLocation.getAccuracy());
                    // Accuracy is a radius in meters, so smaller is better. The int cast
                    // truncates: 20.4 - 20.0 = 0.4 becomes 0, which counts as neither more nor
                    // less accurate.
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    boolean isSignificantlyLessAccurate = accuracyDelta > 100;
                    // Check if the old and new location are from the
                    // same provider
                    boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());
                    // Determine location quality using a combination
                    // of timeliness and accuracy
                    if (isMoreAccurate)
                    {
                        isBetter = true;
                    }
                    else if (isNewer && !isLessAccurate)
                    {
                        isBetter = true;
                    }
                    else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
                    {
                        // Example inside the window: a fix 5 minutes newer with accuracy 30 m
                        // against 20 m gives delta 10. It is less accurate but not by more than
                        // 100, so it is better only when it comes from the same provider.
                        isBetter = true;
                    }
                }
            }
            return isBetter;
        }

        /** Checks whether two providers are the same */
        private boolean isSameProvider(String provider1, String provider2)
        {
            if (provider1 == null)
            {
                // Two null providers count as the same; a null against a non-null does not.
                return provider2 == null;
            }
            return provider1.equals(provider2);
        }
    }

}
