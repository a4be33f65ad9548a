/*
 * Acts as the registration gate. The accept button checks the terms box, then a non-empty trimmed
 * code, and only then starts CheckCompanyCodeTask. The task sends the IMEI, the code and the
 * installed version code behind a modal spinner. On a valid answer it saves the code and opens
 * UserProfileActivity when no profile is stored; otherwise it loads the contacts and opens
 * HomeActivity. Dialogs go through showDialog and onCreateDialog, keyed by the three id fields.
 */
package com.melverel.xekele.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.response.CheckCompanyCodeResponse;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.tecnicos.Tecnico;
import com.melverel.xekele.webservice.XEKELEWebService;

/**
 * Legal notice shown while no company code is stored. The user accepts the terms and enters the
 * company code, which the server checks before it is saved.
 */
public class AvisoLegalActivity extends XekeleActivity {

	/**
	 * Ids passed to showDialog; onCreateDialog builds the matching dialog the first time each id
	 * is shown, and the activity reuses it after that.
	 */
	private final int checking_code_dialog = 0;
	private final int invalid_code_dialog = 1;
	private final int check_code_error_dialog = 2;

	private EditText edtCompanyCode;
	private CheckBox chboxTerms;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView lblTerms = (TextView) findViewById(R.id.lbl_terms_conditions);
		// The terms string has a format slot that receives the link string; Html.fromHtml styles
		// the result and LinkMovementMethod makes the link tappable.
		lblTerms.setText(Html.fromHtml(String.format(getString(R.string.terms_conditions),
				getString(R.string.terms_conditions_link))));
		lblTerms.setMovementMethod(LinkMovementMethod.getInstance());

		edtCompanyCode = (EditText) findViewById(R.id.edt_company_code);
		chboxTerms = (CheckBox) findViewById(R.id.chbox_terms_conditions);

		Button btnAccept = (Button) findViewById(R.id.btn_accept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a code of only spaces counts as empty. The terms box is checked
				// first, so with both missing only the terms message is shown.
				String company_code = edtCompanyCode.getText().toString().trim();
				if (!chboxTerms.isChecked()) {
					Toast.makeText(AvisoLegalActivity.this, getString(R.string.accept_terms_conditions), Toast.LENGTH_LONG).show();
				} else if ("".equals(company_code)) {
					Toast.makeText(AvisoLegalActivity.this, getString(R.string.set_company_code), Toast.LENGTH_LONG).show();
				} else {
					new CheckCompanyCodeTask().execute(company_code);
				}
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.aviso_legal);
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case checking_code_dialog:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.checking_company_code));
			// Not cancelable, so the user cannot dismiss it while the check runs; onPostExecute
			// always dismisses it.
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		case invalid_code_dialog:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.invalid_company_code_title))
					.setMessage(getString(R.string.invalid_company_code_message))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
						}
					}).create();
			break;
		case check_code_error_dialog:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.error_process_check_code_request_title))
					.setMessage(getString(R.string.error_process_check_code_request_message))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
						}
					}).create();
			break;
		}
		return dialog;
	}

	class CheckCompanyCodeTask extends AsyncTask<String, Void, CheckCompanyCodeResponse> {

		@Override
		protected void onPreExecute() {
			showDialog(checking_code_dialog);
		}

		@Override
		protected CheckCompanyCodeResponse doInBackground(String... params) {
			// Runs off the main thread; params[0] is the trimmed code from the accept button.
			int version_code = ((XEKELEAplication) getApplicationContext()).getVersionCode();
			return XEKELEWebService.checkCompanyCode(XEKELEAplication.getImei(), params[0], version_code);
		}

		@Override
		protected void onPostExecute(CheckCompanyCodeResponse response) {
			// Dismissed before the isFinishing check, so the spinner never stays up; a finishing
			// screen then shows no further dialog and saves nothing.
			dismissDialog(checking_code_dialog);
			if (isFinishing()) {
				return;
			}
			// Null means the request failed or gave no response, and it is reported apart from a
			// code the server rejected.
			if (response == null) {
				showDialog(check_code_error_dialog);
			} else if (!response.isValidCode()) {
				showDialog(invalid_code_dialog);
			} else {
				XEKELEAplication app = (XEKELEAplication) getApplicationContext();
				// Saves the code as the server returned it, not the text typed.
				app.saveCompanyCode(response.getCompanyCode());
				Tecnico tec = new ProfileMannager(AvisoLegalActivity.this).getProfile();
				Intent intent;
				if (tec == null) {
					intent = new Intent(AvisoLegalActivity.this, UserProfileActivity.class);
					// Tells UserProfileActivity which screen opened it.
					intent.putExtra("calling_activity", AvisoLegalActivity.class.getName());
				} else {
					app.loadContacts(tec);
					intent = new Intent(AvisoLegalActivity.this, HomeActivity.class);
				}
				startActivity(intent);
				// Finished so that back from the next screen does not return to this notice.
				finish();
			}
		}
	}
}
