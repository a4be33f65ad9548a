/*
 * Holds the photo list of the current destination as a static field, together with an adapter
 * through which ImageWorker reads that list by index.
 */
package com.melverel.xekele.provider;

import com.melverel.xekele.response.DestinationPhotosResponse;
import com.melverel.xekele.util.ImageWorker;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of the destination on screen, shared by the gallery, the detail pager and the
 * uploads.
 */
public class Images {

	public static List<DestinationPhotosResponse.Photo> PHOTOS = new ArrayList<DestinationPhotosResponse.Photo>();

	/**
	 * Reads PHOTOS when asked, so a new list or a changed one is seen at once. An item is the
	 * photo's URL on the photo host when it is synchronized and its local path when it is not.
	 */
	public static ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			return PHOTOS.get(num).toString();
		}

		@Override
		public int getSize() {
			// getItem accepts indexes from 0 to getSize() - 1, and an empty list gives a size of
			// 0.
			return PHOTOS == null ? 0 : PHOTOS.size();
		}
	};
}
