package com.melverel.xekele.ui;

import static com.melverel.xekele.ui.ImageGridActivityTest.photoFile;
import static com.melverel.xekele.ui.ImageGridActivityTest.settle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.melverel.xekele.R;
import com.melverel.xekele.destination.Destination;
import com.melverel.xekele.destination.UnSynchronizedImagesMannager;
import com.melverel.xekele.provider.Images;
import com.melverel.xekele.webservice.XEKELEWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchDestGridTest {
	@Test
	public void grid() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		((com.melverel.xekele.XEKELEAplication) app).saveCompanyCode("XK100");
		Destination d2 = XEKELEWebService.searchDestinations("D-002", "XK100").results.get(0);
		UnSynchronizedImagesMannager.getInstance().addImage(app, "2", photoFile(app));
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class,
				new Intent(app, ImageGridActivity.class).putExtra("destination", d2)).setup().visible().get();
		settle(() -> Images.PHOTOS.size() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		GridView g = (GridView) grid.findViewById(R.id.gridView);
		System.out.println("DBG cols=" + g.getNumColumns() + " children=" + g.getChildCount() + " w=" + g.getWidth() + " h=" + g.getHeight()
			+ " vis=" + g.getVisibility() + " count=" + g.getAdapter().getCount() + " emptyVis=" + grid.findViewById(R.id.empty).getVisibility());
		for (int i = 0; i < g.getChildCount(); i++) { View c = g.getChildAt(i); System.out.println("DBG child " + c.getLeft() + "," + c.getTop() + " " + c.getWidth() + "x" + c.getHeight()); }
	}
}
