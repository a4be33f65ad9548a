/*
 * Base activity that gives every subclass a custom title bar. It requests the custom-title window
 * feature, lets the subclass set its layout through setContentView(), and, if the feature was
 * granted, installs the title layout. It then fills the title and icon from this activity's
 * manifest label and icon. The action icon view is kept for subclasses to use.
 */
package com.melverel.xekele.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverel.xekele.R;

public abstract class XekeleActivity extends Activity {

	protected ImageView actionButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature must be requested before any content is set, which is why the
		// subclass layout comes after this call.
		boolean withCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView();
		if (withCustomTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.custom_title_bar);
			ActivityInfo actInfo;
			TextView title = (TextView) findViewById(R.id.title);
			ImageView icon = (ImageView) findViewById(R.id.icon);
			actionButton = (ImageView) findViewById(R.id.iconAction);
			try {
				actInfo = getPackageManager().getActivityInfo(
						getComponentName(), 0);
				int labelRes = actInfo.labelRes;
				// A zero resource id means the manifest gives none, and the title is then left
				// unchanged.
				if (labelRes != 0)
					title.setText(getString(labelRes));
				int iconRes = actInfo.icon;
				if (iconRes != 0)
					icon.setImageDrawable(getResources().getDrawable(iconRes));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	protected abstract void setContentView();

}
