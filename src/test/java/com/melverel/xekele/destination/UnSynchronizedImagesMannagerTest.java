/*
 * Checks the queue of photos not yet uploaded and how the image pager reads it. Three photos are
 * queued under two destination ids. Counting is by distinct destination: removing one of
 * destination "1"'s two photos keeps the count at 2, and removing destination "2"'s only photo
 * brings it to 1. The remaining photo is then put into Images.PHOTOS. The pager's adapter is
 * expected to return its local path, which ImageFetcher decodes through its file branch rather
 * than downloading.
 */
package com.melverel.xekele.destination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.melverel.xekele.provider.Images;
import com.melverel.xekele.response.DestinationPhotosResponse.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnSynchronizedImagesMannagerTest {

	@Test
	public void queuedPhotosCountByDestinationAndShowTheirLocalFile() {
		Context ctx = RuntimeEnvironment.getApplication();
		UnSynchronizedImagesMannager queue = UnSynchronizedImagesMannager.getInstance();
		Photo a1 = queue.addImage(ctx, "1", "/sdcard/a1.jpg");
		queue.addImage(ctx, "1", "/sdcard/a2.jpg");
		Photo b = queue.addImage(ctx, "2", "/sdcard/b.jpg");
		assertFalse(a1.isSync);
		assertEquals(2, queue.getDestinationsCountWidthUnsynchronizeImages(ctx));

		queue.removeImage(ctx, a1);
		assertEquals(2, queue.getDestinationsCountWidthUnsynchronizeImages(ctx));
		queue.removeImage(ctx, b);
		assertEquals(1, queue.getDestinationsCountWidthUnsynchronizeImages(ctx));

		List<Photo> left = queue.getAll(ctx);
		assertEquals("1", left.get(0).idDestinto);
		// the image pager reads the current list: a queued photo is loaded from its file
		Images.PHOTOS = left;
		assertEquals(1, Images.imageWorkerUrlsAdapter.getSize());
		assertEquals("/sdcard/a2.jpg", Images.imageWorkerUrlsAdapter.getItem(0));
	}
}
