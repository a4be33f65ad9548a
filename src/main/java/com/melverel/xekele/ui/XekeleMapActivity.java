/*
 * Same custom-title setup for map screens: request the feature, let the subclass set its layout,
 * then fill the title and icon from the manifest entry. isRouteDisplayed reports false, as a
 * MapActivity must say whether it shows a route.
 */
package com.melverel.xekele.ui;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.melverel.xekele.R;

public abstract class XekeleMapActivity extends MapActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the subclass sets its content view.
		boolean withCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView();
		if (withCustomTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);
			ActivityInfo actInfo;
			TextView title = (TextView) findViewById(R.id.title);
			ImageView icon = (ImageView) findViewById(R.id.icon);
			try {
				actInfo = getPackageManager().getActivityInfo(getComponentName(), 0);
				int labelRes = actInfo.labelRes;
				if(labelRes != 0)
					title.setText(getString(labelRes));
				int iconRes = actInfo.icon;
				if(iconRes != 0)
					icon.setImageDrawable(getResources().getDrawable(iconRes));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always false: these screens are declared as not displaying routes.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	protected abstract void setContentView();
}
