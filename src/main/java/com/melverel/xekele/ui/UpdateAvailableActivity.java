/*
 * Update screen. onCreate reads the version name, the description and two links from the intent
 * and fills the text views. Each link view opens its URL through an ACTION_VIEW intent, and the
 * direct-link view is hidden when that extra is missing.
 */
package com.melverel.xekele.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melverel.xekele.R;

/**
 * Shows the new version announced by the server and opens one of its download links.
 */
public class UpdateAvailableActivity extends XekeleActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String version_name = intent.getStringExtra("version_name");
		// Final so that the click listeners below can capture them.
		final String xekele_link = intent.getStringExtra("xekele_download_link");
		final String googleplay_link = intent.getStringExtra("googleplay_download_link");

		TextView tViewVersion = (TextView) findViewById(R.id.tViewUpdateVersion);
		// update_version is a format string whose placeholder receives the version name; a missing
		// extra prints "null".
		tViewVersion.setText(String.format(getString(R.string.update_version), version_name));
		TextView tViewDescription = (TextView) findViewById(R.id.tViewUpdateDescription);
		tViewDescription.setText(intent.getStringExtra("description"));

		TextView tViewGooglePlay = (TextView) findViewById(R.id.tViewGooglePlayLink);
		tViewGooglePlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink(googleplay_link);
			}
		});

		TextView tViewXekele = (TextView) findViewById(R.id.tViewXekeleLink);
		// Without a direct link only the store is offered.
		if (xekele_link == null) {
			// The listener below is still set, but a view that is gone gets no clicks.
			tViewXekele.setVisibility(View.GONE);
		}
		tViewXekele.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink(xekele_link);
			}
		});
	}

	/**
	 * Hands the URL to whichever app handles ACTION_VIEW for it; with none installed,
	 * startActivity throws ActivityNotFoundException.
	 */
	private void openLink(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.new_app_actualization_layout);
	}
}
