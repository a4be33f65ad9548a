// Stand-in for com.google.android.maps.MapActivity of the Google Maps v1 add-on (not served, not
// rebuilt): a plain Activity that asks its subclasses whether a route is shown.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
