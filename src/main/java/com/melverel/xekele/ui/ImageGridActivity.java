/*
 * Shows a destination's photos as a grid of thumbnails. onCreate reads the destination and builds
 * an ImageFetcher at thumbnail size with the shared "thumbs" memory cache. It then starts
 * LoadPhotos, which gathers the destination's queued photos and the server's list in the
 * background. When the task ends, it replaces Images.PHOTOS with the server photos followed by the
 * queued ones. The adapter reads Images.PHOTOS by position, and the clicked position is the one
 * passed to ImageDetailActivity. Dialogs are kept by id through showDialog and onCreateDialog.
 */
package com.melverel.xekele.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melverel.xekele.R;
import com.melverel.xekele.destination.Destination;
import com.melverel.xekele.destination.UnSynchronizedImagesMannager;
import com.melverel.xekele.provider.Images;
import com.melverel.xekele.response.DestinationPhotosResponse;
import com.melverel.xekele.util.ImageCache;
import com.melverel.xekele.util.ImageFetcher;
import com.melverel.xekele.util.ImageWorker;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.util.ArrayList;
import java.util.List;

/**
 * Opened with a "destination" extra. Loads the destination's photos from the server and those
 * still queued on the device into Images.PHOTOS and shows them in a grid. A photo opens in
 * ImageDetailActivity; a long press on a queued one offers to synchronize it.
 */
public class ImageGridActivity extends DestinationsImagesFragmentActivity {

	/**
	 * Name of the memory cache; screens that pass the same name to ImageCache.findOrCreateCache
	 * share its bitmaps.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";

	/**
	 * Dialog ids for showDialog and onCreateDialog; they must differ from each other.
	 */
	private final int loading_dialog = 0;
	private final int load_error_dialog = 1;
	private final int synchronize_dialog = 2;

	/**
	 * Read from the intent and dereferenced in onCreate, so the activity must be started with it;
	 * its id drives both the queued-photo filter and the server request.
	 */
	private Destination destination;
	/**
	 * Class name of the opener, compared in onBackPressed.
	 */
	private String calling_activity;
	private ImageWorker mImageWorker;
	private ImageAdapter mAdapter;
	private int mImageThumbSize;
	/**
	 * Grid position of the last long-pressed queued photo, read when OK is pressed in the
	 * synchronize dialog.
	 */
	private int selectedPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the window rejects it;
		// setFeatureInt may follow.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.image_grid_layout);
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);
			TextView title = (TextView) findViewById(R.id.title);
			ImageView icon = (ImageView) findViewById(R.id.icon);
			try {
				ActivityInfo actInfo = getPackageManager().getActivityInfo(getComponentName(), 0);
				// Title and icon come from the activity's manifest entry; a zero resource id means
				// none was declared, and the default stays.
				if (actInfo.labelRes != 0)
					title.setText(getString(actInfo.labelRes));
				if (actInfo.icon != 0)
					icon.setImageDrawable(getResources().getDrawable(actInfo.icon));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		destination = getIntent().getParcelableExtra("destination");
		calling_activity = getIntent().getStringExtra("calling_activity");

		TextView tviewDestiny = (TextView) findViewById(R.id.lbl_destiny);
		tviewDestiny.setText(destination.code + ", " + destination.name);

		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mImageWorker = new ImageFetcher(this, mImageThumbSize);
		mImageWorker.setAdapter(Images.imageWorkerUrlsAdapter);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(this, IMAGE_CACHE_DIR));

		mAdapter = new ImageAdapter();
		GridView gridView = (GridView) findViewById(R.id.gridView);
		// The empty view shows whenever the adapter's count is zero.
		gridView.setEmptyView(findViewById(R.id.empty));
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(ImageGridActivity.this, ImageDetailActivity.class);
				intent.putExtra(ImageDetailActivity.EXTRA_IMAGE, position);
				startActivity(intent);
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// Photos already on the server have no action; returning false leaves the long
				// press unhandled.
				if (Images.PHOTOS.get(position).isSync) {
					return false;
				}
				// Kept in a field because a managed dialog is built once and reused, so the
				// position can't be fixed inside its listener.
				selectedPosition = position;
				showDialog(synchronize_dialog);
				return true;
			}
		});

		findViewById(R.id.btn_add_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ImageGridActivity.this, AddImageActivity.class);
				intent.putExtra("destination", destination);
				startActivity(intent);
			}
		});

		// Loading starts on every onCreate, including after rotation, and replaces Images.PHOTOS
		// when it ends.
		new LoadPhotos().execute(destination.id);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Photos added or deleted by the screens this one opened.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// After a new destination, back goes home instead of to the address form.
		if (DestinationAddressActivity.class.getName().equals(calling_activity)) {
			Intent intent = new Intent(this, HomeActivity.class);
			// CLEAR_TOP closes the screens above an existing HomeActivity in the task, this one
			// included, instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDeleteSuccesfull() {
		// Redraws the grid after a photo was deleted; the rows are read again from Images.PHOTOS.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onSynchronizeSucccesfull() {
		// Redraws the grid after a synchronization, so the frame of a photo that is now synced
		// disappears.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		// Called once per id; later showDialog calls reuse the same Dialog.
		Dialog dialog;
		switch (id) {
		case loading_dialog:
			dialog = progressDialog(getString(R.string.loading));
			break;
		case load_error_dialog:
			dialog = errorDialog(R.string.load_gallery_error_title, R.string.load_gallery_error_message);
			break;
		case synchronize_dialog:
			dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.synchronize))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							// The fragment is added without a view under its TAG and gets the grid
							// position read from selectedPosition at the moment OK is pressed.
							getSupportFragmentManager().beginTransaction()
									.add(SynchronizeImageFragment.newInstance(selectedPosition), SynchronizeImageFragment.TAG)
									.commit();
						}
					})
					.setNegativeButton(getString(R.string.cancel), null)
					.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs with the destination id. The queued photos are collected into unSynchronized on the
	 * background thread and handed to onPostExecute through that field, which AsyncTask makes
	 * visible on the UI thread.
	 */
	class LoadPhotos extends AsyncTask<String, Void, DestinationPhotosResponse> {

		private List<DestinationPhotosResponse.Photo> unSynchronized = new ArrayList<DestinationPhotosResponse.Photo>();

		@Override
		protected void onPreExecute() {
			showDialog(loading_dialog);
		}

		@Override
		protected DestinationPhotosResponse doInBackground(String... params) {
			String destination_id = params[0];
			for (DestinationPhotosResponse.Photo photo : UnSynchronizedImagesMannager.getInstance().getAll(ImageGridActivity.this)) {
				// Only photos whose idDestinto equals the id are kept; a null id keeps none, and
				// the server is still asked.
				if (destination_id != null && destination_id.equals(photo.idDestinto)) {
					unSynchronized.add(photo);
				}
			}
			// onPostExecute treats a null result as a failed request.
			return XEKELEWebService.getDestinationsPhotos(destination_id);
		}

		@Override
		protected void onPostExecute(DestinationPhotosResponse response) {
			dismissDialog(loading_dialog);
			// A screen that is already closing keeps the old Images.PHOTOS and shows no error
			// dialog.
			if (isFinishing()) {
				return;
			}
			// The queued photos are shown even when the server can't be reached.
			List<DestinationPhotosResponse.Photo> photos = new ArrayList<DestinationPhotosResponse.Photo>();
			// A response with a null result adds no server photos but is not treated as an error.
			if (response != null && response.result != null) {
				photos.addAll(response.result);
			}
			// Server photos come first, so queued photos take the last positions: with 5 server
			// photos and 2 queued, the queued ones are at 5 and 6.
			photos.addAll(unSynchronized);
			// The adapter reads the static list on every call, so replacing it and notifying is
			// enough to show the new rows.
			Images.PHOTOS = photos;
			mAdapter.notifyDataSetChanged();
			if (response == null) {
				showDialog(load_error_dialog);
			}
		}
	}

	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return Images.PHOTOS.size();
		}

		@Override
		public Object getItem(int position) {
			return Images.PHOTOS.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, so an id is not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			// The grid only hands back views this adapter made, so a recycled view is always an
			// ImageView.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(ImageGridActivity.this);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(new AbsListView.LayoutParams(mImageThumbSize, mImageThumbSize));
			}
			// A frame marks the photos still waiting to be uploaded.
			boolean queued = !Images.PHOTOS.get(position).isSync;
			// With a 100 px thumbnail the frame is 5 px per side, so the orange background shows
			// as a 5 px border around the image.
			int frame = queued ? mImageThumbSize / 20 : 0;
			imageView.setPadding(frame, frame, frame, frame);
			imageView.setBackgroundResource(queued ? R.color.transparent_orange : 0);
			// Called for recycled views too, giving the worker the new position for the same
			// ImageView.
			mImageWorker.loadImage(position, imageView);
			return imageView;
		}
	}
}
