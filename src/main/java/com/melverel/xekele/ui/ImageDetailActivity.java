/*
 * Full-screen pager over an image list, with one fragment per position and a button that deletes
 * the image on the current page. onCreate builds an ImageFetcher sized to the screen and backed by
 * a named image cache. It then sizes the pager from that fetcher's URL adapter and jumps to the
 * position passed in EXTRA_IMAGE. The delete button hands the current position to the inherited
 * onDeleteImage, and the base class's success callbacks resize and refresh the pager.
 */
package com.melverel.xekele.ui;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.provider.Images;
import com.melverel.xekele.util.ImageCache;
import com.melverel.xekele.util.ImageFetcher;
import com.melverel.xekele.util.ImageResizer;
import com.melverel.xekele.util.ImageWorker;

public class ImageDetailActivity extends DestinationsImagesFragmentActivity 
								 implements View.OnClickListener {
	public static final String EXTRA_IMAGE = "extra_image";
	private static final String IMAGE_CACHE_DIR = "images";
	private ImagePagerAdapter mAdapter;
	private ImageResizer mImageWorker;
	private ViewPager mPager;
	
	private Button btnDelete;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView, or the window throws; the
		// returned flag says whether the feature was granted.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.image_detail_pager);
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);
			TextView title = (TextView) findViewById(R.id.title);
			ImageView icon = (ImageView) findViewById(R.id.icon);
			try {
				final ActivityInfo actInfo = getPackageManager()
						.getActivityInfo(getComponentName(), 0);
				// A zero label or icon id means the activity declares none, so the title bar keeps
				// its layout defaults.
				if (actInfo.labelRes != 0)
					title.setText(getString(actInfo.labelRes));
				if (actInfo.icon != 0)
					icon.setImageDrawable(getResources().getDrawable(actInfo.icon));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int titleBarSize = getResources().getDimensionPixelSize(R.dimen.customWindowTitleBarSize);
		int height = displaymetrics.heightPixels - titleBarSize;
		int width = displaymetrics.widthPixels;
		// The fetch size is the longer side of the usable area. On a 480x800 screen with a 50 px
		// title bar, height is 750 and width 480, so images are fetched at 750.
		int imageSize = height > width ? height : width;
		mImageWorker = new ImageFetcher(this, imageSize);
		mImageWorker.setAdapter(Images.imageWorkerUrlsAdapter);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(this, IMAGE_CACHE_DIR));
		mImageWorker.setImageFadeIn(false);

		// Set up ViewPager and backing adapter
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
				mImageWorker.getAdapter().getSize());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setPageMargin((int)getResources().getDimension(R.dimen.image_detail_pager_margin));

		// Set the current item based on the extra passed in to this activity
		final int extraCurrentItem = getIntent().getIntExtra(EXTRA_IMAGE, -1);
		// -1 is the default for a missing extra and leaves the pager on page 0.
		if (extraCurrentItem != -1) {
			mPager.setCurrentItem(extraCurrentItem);
		}
		
		btnDelete = (Button)findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int currentItemPos = mPager.getCurrentItem();
				
				onDeleteImage(currentItemPos);
			}
		});
	}

	public ImageWorker getImageWorker() {
		return mImageWorker;
	}

	/**
	 * The main adapter that backs the ViewPager.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		private int mSize;

		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize;
		}
		
		public void setCount(int size) {
			mSize = size;
		}

		@Override
		public Fragment getItem(int position) {
			return ImageDetailFragment.newInstance(position);
		}
		
		// Cancels the fragment's pending image work before it is destroyed
		public void destroyItem(ViewGroup container, int position, Object object)
		{
		    ImageDetailFragment fragment = (ImageDetailFragment) object;
		    fragment.cancelWork();
		    super.destroyItem(container, position, object);
		}
		
		@Override
		public int getItemPosition(Object object) {
			//ignores the pagerAdapter's caching mechanism
			return FragmentStatePagerAdapter.POSITION_NONE;
		}
	}

	@SuppressLint("NewApi")
	public void onClick(View v) {
	}

	@Override
	protected void onDeleteSuccesfull() {
		// Recounts from Images.PHOTOS and refreshes the pager. When the last image is deleted the
		// count is 0, the pager empties, and the delete button is hidden with INVISIBLE so the
		// layout does not shift.
		int count = Images.PHOTOS.size();
		mAdapter.setCount(count);
		mAdapter.notifyDataSetChanged();
		if (count == 0) {
			btnDelete.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onSynchronizeSucccesfull() {
		// Only rebuilds the pages; the page count stays as it was.
		mAdapter.notifyDataSetChanged();
	}

}
