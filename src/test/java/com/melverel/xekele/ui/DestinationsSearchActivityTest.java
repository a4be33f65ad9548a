package com.melverel.xekele.ui;

import static com.melverel.xekele.ui.ImageGridActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.destination.Destination;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DestinationsSearchActivityTest {

	/** Starts the search as the destinations map does, for the company XK100. */
	private static DestinationsSearchActivity search(String pattern) throws InterruptedException {
		XEKELEAplication app = (XEKELEAplication) RuntimeEnvironment.getApplication();
		app.saveCompanyCode("XK100");
		Intent intent = new Intent(app, DestinationsSearchActivity.class).putExtra("pattern", pattern);
		final DestinationsSearchActivity activity = Robolectric.buildActivity(DestinationsSearchActivity.class, intent).setup().get();
		settle(() -> activity.getListAdapter() != null || ((TextView) activity.getListView().getEmptyView()).length() > 0);
		return activity;
	}

	@Test
	public void pickedDestinationIsReturned() throws Exception {
		DestinationsSearchActivity activity = search("reforma");
		assertEquals(1, activity.getListAdapter().getCount());

		activity.getListView().performItemClick(null, 0, 0);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Destination picked = shadowOf(activity).getResultIntent().getParcelableExtra("destination");
		assertEquals("2", picked.id);
		assertEquals("D-002", picked.code);
	}

	@Test
	public void noMatchSaysSo() throws Exception {
		DestinationsSearchActivity activity = search("zzz");
		assertEquals(0, activity.getListAdapter().getCount());
		String empty = ((TextView) activity.getListView().getEmptyView()).getText().toString();
		assertTrue(empty, empty.contains("zzz"));
	}
}
