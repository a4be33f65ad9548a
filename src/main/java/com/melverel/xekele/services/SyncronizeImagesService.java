/*
 * Uploads destination photos that are not yet on the server, only while the active network is
 * Wi-Fi. onHandleIntent checks connectivity, then doSynchronization uploads the in-memory photos
 * from Images.PHOTOS not marked isSync, followed by every photo in the persisted unsynchronized
 * list. uploadPhoto resizes and encodes each image to the application's configured size and
 * quality. On a successful response it removes the photo from the persisted list, marks it synced,
 * stores the server's id and path, and broadcasts an action.
 */
package com.melverel.xekele.services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.destination.UnSynchronizedImagesMannager;
import com.melverel.xekele.provider.Images;
import com.melverel.xekele.response.DestinationPhotosResponse;
import com.melverel.xekele.response.UploadDestinationPhotoResponse;
import com.melverel.xekele.util.BitmapUtils;
import com.melverel.xekele.util.ImageResizer;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.util.List;

/**
 * En esta clase se realiza la sincronización de las imagenes tomadas de cada destinto. 
 * 
 *
 */
public class SyncronizeImagesService extends IntentService {

	public static String Action_Destination_Image_Synchornized = "action_destination_image_synchronized";
	private final String TAG = "SyncronizeImagesService";

	public SyncronizeImagesService() {
		super("SyncronizeImagesService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ConnectivityManager connectivityMng = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityMng.getActiveNetworkInfo();
		// Mobile data and other network types are skipped, so photos wait for a Wi-Fi connection.
		if (networkInfo != null && networkInfo.isConnected()
				&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI) 
		{
			doSynchronization();
		}
	}

	/**
	 * Realiza la sincronización de las imagenes que
	 * no se hayan enviado o bien que nunca se hayan subido
	 */
	private void doSynchronization() {
		Log.i(TAG, "start Synchronizing.............");

		// Verificamos que si no se han subido
		if (Images.PHOTOS != null) {
			for (DestinationPhotosResponse.Photo photo : Images.PHOTOS) {
				// In-memory photos already synchronized are skipped; the persisted list below is
				// uploaded without that check.
				if (!photo.isSync)
					uploadPhoto(photo);
			}
		}

		// Subimos las fotos pendientes guardadas como no sincronizadas

		List<DestinationPhotosResponse.Photo> unSynPhotos = UnSynchronizedImagesMannager.getInstance()
				.getAll(this);
		if (unSynPhotos != null) {
			for (DestinationPhotosResponse.Photo photo : unSynPhotos) {
				uploadPhoto(photo);
			}
		}

		Log.i(TAG, "Synchronization finished...");
	}

	/**
	 * Sube las imagenes al servidor
	 * @param photo foto a subir
	 */
	private void uploadPhoto(DestinationPhotosResponse.Photo photo) {
		
		int imageSize = ((XEKELEAplication)getApplicationContext()).getUploadImageSize();
		// If the file cannot be decoded, bmp is null and the photo stays pending without any
		// request being sent.
		Bitmap bmp = ImageResizer.decodeSampledBitmapFromFile(photo.path, imageSize);
		if(bmp != null)
		{
			int quality = ((XEKELEAplication)getApplicationContext()).getUploadImageQuality();
			String encode_image = BitmapUtils.encodeBitmap(bmp,quality);
			UploadDestinationPhotoResponse response = XEKELEWebService
					.uploadDestinationPhoto(photo.idDestinto, encode_image);
			// Results "-1" and "-2", like a null response, count as failure and leave the photo
			// pending; any other result is taken as the photo's new id.
			if (response != null &&!"-1".equals(response.result) 
					&&!"-2".equals(response.result))
			{
				UnSynchronizedImagesMannager.getInstance().removeImage(
						this, photo);
				// Because the photo object is updated in place, an entry that came from
				// Images.PHOTOS is marked synced, and later runs skip it.
				photo.isSync = true;
				photo.id = response.result;
				// The local path is replaced by the path the server returned.
				photo.path = response.path;
				Intent toBroadcast = new Intent();
				toBroadcast.setPackage(getPackageName());
				toBroadcast.setAction(Action_Destination_Image_Synchornized);
				sendBroadcast(toBroadcast);
			}
		}	
	}
}
