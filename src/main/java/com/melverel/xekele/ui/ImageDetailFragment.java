/*
 * Shows one photo of the detail screen at full size. newInstance stores the position in the
 * arguments, and onCreate reads it back. onCreateView finds the ImageView. onActivityCreated then
 * asks the hosting activity's ImageWorker to load that position into it, so the load has to wait
 * for this last step. cancelWork lets the host stop a pending load and clear the view.
 */
package com.melverel.xekele.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melverel.xekele.R;
import com.melverel.xekele.util.ImageWorker;

/**
 * One page of ImageDetailActivity: the photo at a position of Images.PHOTOS, loaded by the
 * activity's image worker.
 */
public class ImageDetailFragment extends Fragment {

	/**
	 * Key of the position in the argument bundle; newInstance writes it and onCreate reads it.
	 */
	private static final String IMAGE_DATA_EXTRA = "position";
	private int mImageNum;
	private ImageView mImageView;

	/**
	 * The position travels in the arguments rather than a constructor, so the fragment manager can
	 * recreate the page with it.
	 */
	public static ImageDetailFragment newInstance(int imageNum) {
		ImageDetailFragment f = new ImageDetailFragment();
		Bundle args = new Bundle();
		args.putInt(IMAGE_DATA_EXTRA, imageNum);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be made through newInstance; otherwise there are no arguments to read.
		mImageNum = getArguments().getInt(IMAGE_DATA_EXTRA);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
		mImageView = (ImageView) v.findViewById(R.id.imageView);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host to be ImageDetailActivity.
		ImageWorker imageWorker = ((ImageDetailActivity) getActivity()).getImageWorker();
		// A page restored by the fragment manager may point past a shorter Images.PHOTOS.
		if (mImageNum < imageWorker.getAdapter().getSize()) {
			imageWorker.loadImage(mImageNum, mImageView);
		}
	}

	/**
	 * Stops the load of this page's image, if it is still running.
	 */
	public void cancelWork() {
		ImageWorker.cancelWork(mImageView);
		if (mImageView != null) {
			// Clearing the drawable drops the view's reference to the page's bitmap.
			mImageView.setImageDrawable(null);
		}
	}
}
