/*
 * onCreate reads the pattern and the stored company code and starts SearchDestinationsTask at
 * once, behind a non-cancelable spinner. A null response closes the screen with a toast; otherwise
 * the results fill the list through DestinationsAdapter. Tapping a row returns that destination
 * and finishes.
 */
package com.melverel.xekele.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.destination.Destination;
import com.melverel.xekele.response.SearchDestinationsResponse;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.util.List;

/**
 * Lists the company's destinations that match the "pattern" extra. The one picked is returned as
 * the "destination" extra with RESULT_OK.
 */
public class DestinationsSearchActivity extends XekeleListActivity {

	private final int searching_dialog = 0;

	private String pattern;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pattern = getIntent().getStringExtra("pattern");
		String company_code = ((XEKELEAplication) getApplicationContext()).getCompanyCode();
		// Passed in this order as params[0] and params[1], which doInBackground relies on.
		new SearchDestinationsTask().execute(pattern, company_code);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.destiny_search);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		// The item is the Destination itself, carried whole in the result intent.
		data.putExtra("destination", (Destination) getListAdapter().getItem(position));
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == searching_dialog) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.searching_destinations));
			progressDialog.setCancelable(false);
			dialog = progressDialog;
		}
		return dialog;
	}

	class SearchDestinationsTask extends AsyncTask<String, Void, SearchDestinationsResponse> {

		@Override
		protected void onPreExecute() {
			showDialog(searching_dialog);
		}

		@Override
		protected SearchDestinationsResponse doInBackground(String... params) {
			return XEKELEWebService.searchDestinations(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(SearchDestinationsResponse response) {
			dismissDialog(searching_dialog);
			if (isFinishing()) {
				return;
			}
			if (response == null) {
				Toast.makeText(DestinationsSearchActivity.this, getString(R.string.no_connection_founded), Toast.LENGTH_LONG).show();
				// Finishes without setResult, so the caller gets RESULT_CANCELED and no
				// destination.
				finish();
			} else {
				((TextView) getListView().getEmptyView()).setText(String.format(getString(R.string.search_destinations_hint), pattern));
				// The empty view already holds the hint with the pattern filled in, so when
				// results is null no adapter is set and that hint stays shown.
				if (response.results != null) {
					setListAdapter(new DestinationsAdapter(response.results));
				}
			}
		}
	}

	private class DestinationsAdapter extends ArrayAdapter<Destination> {

		DestinationsAdapter(List<Destination> destinations) {
			super(DestinationsSearchActivity.this, R.layout.destiny, destinations);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when there is one; both labels are set on every bind, so no
			// old text remains.
			View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.destiny, parent, false);
			// For example, code "D-001" and name "Depot" show as "D-001, Depot", and the address
			// goes on the second label.
			Destination destination = getItem(position);
			((TextView) v.findViewById(R.id.lbl_destiny)).setText(destination.code + ", " + destination.name);
			((TextView) v.findViewById(R.id.lbl_address)).setText(destination.address);
			return v;
		}
	}
}
