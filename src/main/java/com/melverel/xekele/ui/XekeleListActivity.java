/*
 * Same custom-title setup as XekeleActivity, but for list screens. It requests the feature, lets
 * the subclass set its layout, then fills the title and icon from the manifest when the feature
 * was granted. The action icon view is not looked up here.
 */
package com.melverel.xekele.ui;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverel.xekele.R;

public abstract class XekeleListActivity extends ListActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView(), since window features cannot be requested once
		// content exists.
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
				// Zero means no manifest label, so the title keeps its layout text.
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
	
	protected abstract void setContentView();
	
}
