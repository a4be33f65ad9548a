/*
 * Shows the user's profile in an editable form, lets the user replace the photo and sends the
 * changes to the server. On start it uses the locally stored profile if there is one. Otherwise
 * DownloadProfileTask fetches it by IMEI and stores it only when every field validates. The update
 * button checks all six fields with isValidUserField, copies them into the shared `tecnico` object
 * and runs updateProfile. That task uploads the profile, plus the photo held in `encode_image`
 * when a new one was picked, and saves it locally only after the server answers. Integer ids tie
 * showDialog calls to the dialogs built in onCreateDialog.
 */
package com.melverel.xekele.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.response.DownloadProfileResponse;
import com.melverel.xekele.response.UpdateUserDataResponse;
import com.melverel.xekele.tecnicos.ProfileMannager;
import com.melverel.xekele.tecnicos.Tecnico;
import com.melverel.xekele.util.Base64;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.io.ByteArrayOutputStream;

/**
 * Muestra los datos personales del usuario de la aplicación y le permite modificarlos.
 */
public class UserProfileActivity extends XekeleActivity {
	
	/**
	 * Log tag used by most log calls in this activity.
	 */
	private static final String TAG = "MyProfileActivity";
	/**
	 * Request code passed to startActivityForResult by the photo click handler and checked again
	 * in onActivityResult.
	 */
	private static final int PICK_IMAGE = 1;
	
	/**
	 * Dialog ids passed to showDialog and dismissDialog and switched on in onCreateDialog, so each
	 * value must stay distinct.
	 */
	private static final int update_ok_dialog = 1;
	private static final int update_error_dialog = 2;
	private static final int create_ok_dialog = 3;
	private static final int updating_profile_dialog = 4;
	private static final int downlaoding_profile_dialog = 5;
	private static final int empty_profile_dialog = 6;

	private final String emailRegExpresion = 
			"^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	/**
	 * String.matches needs the whole string to be digits. "600123456" passes, "+34 600" fails, and
	 * an empty string would match but is rejected earlier as blank.
	 */
	private final String phoneRegExpresion = "\\d*";
	
	private ProfileMannager profileMannager;
	/**
	 * Profile being shown and edited. Set by loadProfile or the download task, filled in by the
	 * update button and read by initServices.
	 */
	private Tecnico tecnico = null;
	private ImageView imgViewPhoto;
	private EditText edtUserName;
	private EditText edtFirstName;
	private EditText edtLastName1;
	private EditText edtLastName2;
	private EditText edtPhone;
	private EditText edtEmail;
	private Button btnUpdateProfile;
	private Button btnCancel;
	
	/**
	 * Base64 text of the last picked photo as PNG; it stays null until the user picks one, and
	 * updateProfile compares it with the stored photo.
	 */
	private String encode_image = null;
	private static final String ENCODE_IMAGE = "encode_image";
	/**
	 * Read once in onCreate and checked only by the cancel button to choose where to go next.
	 */
	private String callingActivityName;

	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Keeps the soft keyboard hidden when the form opens, even though it contains text fields.
	    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	    // May be null when the starting intent has no "calling_activity" extra; the cancel handler
	    // checks for null.
	    callingActivityName = getIntent().getStringExtra("calling_activity");

	    profileMannager = new ProfileMannager(this);
	    imgViewPhoto = (ImageView)findViewById(R.id.imgView_my_photo);
	    edtUserName = (EditText)findViewById(R.id.edt_user_name);
	    edtFirstName = (EditText)findViewById(R.id.edt_first_name);
	    edtLastName1 = (EditText)findViewById(R.id.edt_last_name_1);
	    edtLastName2 = (EditText)findViewById(R.id.edt_last_name_2);
	    edtPhone = (EditText)findViewById(R.id.edt_phone);
	    edtEmail = (EditText)findViewById(R.id.edt_email);
	    btnUpdateProfile = (Button)findViewById(R.id.btn_update_profile);
	    btnCancel = (Button)findViewById(R.id.btn_cancel);
	    
		// Listeners are attached before loadProfile, which may start an asynchronous download that
		// later fills the form.
		asignarEventos();
	    
	    // Either fills the form at once or shows the download spinner until the server answers.
	    loadProfile();
     }
 
   	@Override
   	public void onPause() {
   		super.onPause();
   	}
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
		// Builds the dialog for a showDialog id. Unknown ids return null, and the legacy
		// showDialog API reuses the created dialog for each id.
		Dialog dialog;
		Resources res = getResources();
		
		switch(id) {
		case update_ok_dialog:
			dialog = new AlertDialog.Builder(this)
			.setTitle(res.getString(R.string.my_profile_dialog_update_ok_title))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(res.getString(R.string.my_profile_dialog_update_ok_message))
			.setPositiveButton(res.getString(R.string.my_profile_dialog_update_ok_button),
							   new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,int id) { 
								// After a successful edit the app restarts from SplashScreen, and
								// this activity is finished so Back does not return to it.
								Intent intent = new Intent(UserProfileActivity.this, SplashScreen.class);
								startActivity(intent);
								finish();
							}						   
			})
			.create();
			
			break;
		
		case create_ok_dialog:
			dialog = new AlertDialog.Builder(this)
			.setTitle(res.getString(R.string.my_profile_dialog_create_ok_title))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(res.getString(R.string.my_profile_dialog_create_ok_message))
			.setPositiveButton(res.getString(R.string.ok),
			   new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog,int id) { 
					// Loads contacts and schedules services for the new profile before restarting
					// from SplashScreen; it uses the `tecnico` field, not the task's copy.
					initServices();
					
					Intent intent = new Intent(UserProfileActivity.this, SplashScreen.class);
					startActivity(intent);
					finish();
				}
				
				})
				.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog,int id) {
								// Declining after creation just closes the form; the profile is
								// already saved locally by then.
								finish();
							}
			})
			.create();
			
			break;
		
		case update_error_dialog:
			dialog = new AlertDialog.Builder(this)
			.setTitle(res.getString(R.string.my_profile_dialog_update_error_title))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(res.getString(R.string.my_profile_dialog_update_error_message))
			.setPositiveButton(res.getString(R.string.my_profile_dialog_update_error_button),
							   new DialogInterface.OnClickListener() {

							// Only closes the alert, leaving the user in the form with their
							// entries intact to retry.
							public void onClick(DialogInterface dialog,int id) { }	   
			})
			.create();
			
			break;
			
		case updating_profile_dialog:
			ProgressDialog updating_dialog = new ProgressDialog(this);
			dialog = updating_dialog;
			updating_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);		         
			updating_dialog.setMessage(res.getString(R.string.my_profile_dialog_updating_profile_message));
			// Not cancellable, so the spinner stays until onPostExecute dismisses it.
			updating_dialog.setCancelable(false);
			break;
			
		case downlaoding_profile_dialog:
			ProgressDialog downloading_profle_dialog = new ProgressDialog(this);
			downloading_profle_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);		         
			downloading_profle_dialog.setMessage(res.getString(R.string.downloading_profile_message));
			downloading_profle_dialog.setCancelable(false);
			dialog = downloading_profle_dialog;
			break;
			
		case empty_profile_dialog:
			dialog = new AlertDialog.Builder(this)
			.setTitle(res.getString(R.string.must_create_profile_title))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(res.getString(R.string.must_create_profile_message))
			.setPositiveButton(res.getString(R.string.ok),
			   new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog,int id) { 
					finish();
				}
				
				})
				.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog,int id) {
								// do nothing --> stay in form
							}
			})
			.create();
			
			break;
			
		default:
			dialog = null;
		}
	
		return dialog;
	}
    
    /* Se llamará antes de que la actividad se vaya a "detener" para
	 * guardar valores de la actividad. Por ejemplo, podríamos utilizarlo
	 * para recordar la posición del cursor en un documento de texto, y situarlo
	 * en esa posición la próxima vez que la actividad se arranque (onCreate). 
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The encoded photo is put into the bundle so a recreated activity can show it again
		// without a new pick.
		savedInstanceState.putString(ENCODE_IMAGE, encode_image);
		super.onSaveInstanceState(savedInstanceState);
	} 
	
	/* Si es llamado se asume que se ha guardado un estado de la actividad
	 * anterior. En el método onCreate se hubiera recuperado un valor
	 * de todas formas, pero si es un cálculo muy costoso, podríamos hacerlo
	 * en onRestoreInstaceState y no ir ralentizando la creación de la actividad
	 */
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Decodes the saved Base64 back to a bitmap for the preview. Any decode error is only
		// logged, and the image view keeps whatever it showed.
		encode_image = savedInstanceState.getString(ENCODE_IMAGE);
		
		if (encode_image != null) {
			// Recuperamos el bitmap a partir de la cadena codificada en base 64
			try {
				byte[] bytearray = Base64.decode (encode_image);
				Bitmap bmp = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
				imgViewPhoto.setImageBitmap(bmp);
			}
		    catch(Exception e) {
		    	Log.e(TAG, e.toString());
		    }
		}
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picker results are ignored when cancelled or for other request codes, leaving the
        // previous photo and `encode_image` unchanged.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = data.getData();        
            try {
        		String selectedImagePath = null;
        		String filePath = null;
        
        		//OI FILE Manager
        		String filemanagerstring = selectedImageUri.getPath();
        
        		//MEDIA GALLERY
        		selectedImagePath = getPath( selectedImageUri );
        		 
        		// The MediaStore file path is preferred. The raw Uri path is the fallback, and a
        		// toast is shown when neither exists.
        		if ( selectedImagePath != null ) {    
        			filePath = selectedImagePath;
        		}
        		else if ( filemanagerstring != null ) {
        			filePath = filemanagerstring;
        		}
        		else {
        			Toast.makeText(this, "Unknown path", Toast.LENGTH_LONG).show();
        			Log.e( "Bitmap", "Unknown path" );
        		}
        
        		if ( filePath != null ) {
        			try {
        				Log.i(TAG, "filePath: " + filePath);
        				// The image is downsampled to fit roughly 200x200 and re-encoded as PNG,
        				// which ignores the quality value 85. The Base64 text waits in
        				// `encode_image` until the user presses update.
        				Bitmap bmp = ShrinkBitmap(filePath, 200, 200);
        				imgViewPhoto.setImageBitmap(bmp);
        				ByteArrayOutputStream baos = new ByteArrayOutputStream();
        				bmp.compress(Bitmap.CompressFormat.PNG, 85, baos);
        				byte[] bytearray = baos.toByteArray();
        				
        				encode_image = Base64.encodeBytes(bytearray);
        			} 
        			catch ( Exception e ) {
        				Log.e("MyProfileActivity", e.toString());
        			}
        		}
			} 
            catch(Exception e) {
		    	Log.e("MyProfileActivity", e.toString());
		    }
    		
        }
    }
    
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    }
    
    
   /**
    * Asks the content provider for the image's file path through MediaStore's DATA column.
    */
   private String getPath(Uri uri) {
	   
        String[] projection = { MediaStore.Images.Media.DATA };
        // Only the first row is read. The method returns null when no cursor, no data column or
        // no row comes back.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        String path = null;
        
        if(cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0 && cursor.moveToFirst())
                path = cursor.getString(column_index);
        }
        
        return path;
   }

    private Bitmap decodeFile(String path){
        //Decode image size
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path,bounds);
 
        //The new size we want to scale to
        final int REQUIRED_SIZE=1024;
 
        //Find the correct scale value. It should be the power of 2.
        int width_tmp=bounds.outWidth, height_tmp=bounds.outHeight;
        int scale=1;
        while(true){
            if(width_tmp < REQUIRED_SIZE && height_tmp<REQUIRED_SIZE)
                break;
            width_tmp/=2;
            height_tmp/=2;
            scale*=2;
        }
 
        //Decode with inSampleSize
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize=scale;
        return BitmapFactory.decodeFile(path, options);
    }
    
    /**
     * Reads only the dimensions first, then decodes with a sample size taken from the larger of
     * the two ratios. For a 1600x1200 photo and 200x200 bounds, the ratios are 6 and 8, so
     * inSampleSize is 8 and the result is 200x150.
     */
    Bitmap ShrinkBitmap(String file, int width, int height){
    	BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
    	bmpFactoryOptions.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(file, bmpFactoryOptions);
    	
    	int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)height);
    	int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)width);
    	// When both ratios are 1 or less the image already fits, so inSampleSize stays at its
    	// default of 1 and it decodes at full size.
    	if(heightRatio > 1 || widthRatio > 1){	
    		if(heightRatio > widthRatio) {		    	
    			bmpFactoryOptions.inSampleSize = heightRatio;	    
    		}
    		else {
    			bmpFactoryOptions.inSampleSize = widthRatio;  
    		}
    	}
    	
    	// The second pass must turn bounds-only mode off, or decodeFile would again return no
    	// bitmap.
    	bmpFactoryOptions.inJustDecodeBounds = false;
    	return BitmapFactory.decodeFile(file, bmpFactoryOptions);
    }
    
    /**
     * Prefers the profile kept on the device; a background download is started only when none is
     * stored.
     */
    private void loadProfile() {	
    	tecnico = profileMannager.getProfile();
    	
    	// Si ya existe un perfil para el usuario se muestran sus datos
    	// Si no existe se descarga el perfil desde el servidor
    	if (tecnico != null) { setProfile(tecnico); }
		else {
			//descargamos el perfil del usuario
	    	DownloadProfileTask task = new DownloadProfileTask();
	    	task.execute();
		}
	
    }
	
	/**
	 * Each field is shown only when it passes the same check used before upload, so invalid stored
	 * values appear blank and must be retyped. Without a photo the placeholder image is used and
	 * the view tag is cleared.
	 */
	private void setProfile(Tecnico tecnico) {
		if (tecnico != null) {
	    	edtUserName.setText(isValidUserField(tecnico.getUserName(), null)? 
		    		tecnico.getUserName() : "");
		    
	    	edtFirstName.setText(isValidUserField(tecnico.getFirstName(), null)? 
		    		tecnico.getFirstName() : "");
		    
	    	edtLastName1.setText(isValidUserField(tecnico.getLastName1(), null)? 
		    		tecnico.getLastName1() : "");
		    
	    	edtLastName2.setText(isValidUserField(tecnico.getLastName2(), null)? 
		    		tecnico.getLastName2() : "");
		    
	    	edtPhone.setText(isValidUserField(tecnico.getPhone(), 
	    									  phoneRegExpresion)? 
	    									tecnico.getPhone() : "");
		    
	    	edtEmail.setText(isValidUserField(tecnico.getEmail(), 
	    									  emailRegExpresion)? 
		    								tecnico.getEmail() : "");
		    
		    if (tecnico.getPhoto() != null) {
		    	imgViewPhoto.setImageBitmap(tecnico.getPhoto());
		   	}
		   	else {
		   		imgViewPhoto.setImageDrawable
		        (getResources().getDrawable(R.drawable.no_photo));
				imgViewPhoto.setTag(null);
		   	}
		}
	}
    
	/**
	 * Wires the photo picker, the update button and the cancel button; it needs the views looked
	 * up in onCreate first.
	 */
	private void asignarEventos() {
		final Resources res = getResources();
		
		imgViewPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					Intent intent = new Intent();
					intent.setType("image/*"); // todas las imagenes!
					intent.setAction(Intent.ACTION_GET_CONTENT); // para seleccionar un elemento
					// The chooser's result comes back through onActivityResult with PICK_IMAGE.
					startActivityForResult(Intent.createChooser(intent, res.
							getString(R.string.my_profile_dialog_select_image)), PICK_IMAGE); // Abre el cuadro de diálogo
	        	}
                catch(Exception e) {
			    	Log.e("MyProfileActivity", e.toString());
			    }
			}
				
		});
		
		btnUpdateProfile.setOnClickListener(new Button.OnClickListener()
        {	
	    	public void onClick(View v)
	        {
	    		String userName = edtUserName.getText().toString();
	    		String firstName = edtFirstName.getText().toString();
	    		String lastName1 = edtLastName1.getText().toString();
	    		String lastName2 = edtLastName2.getText().toString();
	    		String phone = edtPhone.getText().toString();
	    		String email = edtEmail.getText().toString();
	    		
	    		
	    		// All six fields must be non-blank, including the second last name. The phone must
	    		// be digits only and the email must fit emailRegExpresion, or only a toast is
	    		// shown.
	    		if (isValidUserField(userName, null) &&
	    			isValidUserField(firstName, null) && 
	    			isValidUserField(lastName1, null) &&
	    			isValidUserField(lastName2, null) &&
	    			isValidUserField(phone, phoneRegExpresion) &&
	    			isValidUserField(email, emailRegExpresion)) {
	    			
	    			// Todos los datos del usuario están informados correctamente y
	    			// se procede a su actualización
	    		
	    			tecnico.setUserName(userName);
	    			// The shared profile object is changed in place before the upload, but it is
	    			// written to local storage only when the server answers successfully.
	    			tecnico.setFirstName(firstName);
	    			tecnico.setLastName1(lastName1);
	    			tecnico.setLastName2(lastName2);
	    			tecnico.setPhone(phone);
	    			tecnico.setEmail(email);
	
	    			updateProfile uploaderTask = 
	    				new updateProfile(tecnico);
	    			uploaderTask.execute();
	    		}
	    		else {
	    			// Algún campo obligatorio no tiene datos o no cumple
	    			// el format requerido
	    			Toast.makeText(UserProfileActivity.this, 
	    					res.getString(R.string.my_profile_all_data_needed_message),
	    							Toast.LENGTH_LONG).show();
	    		}
	        }
        });
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaving is allowed only once a profile is stored locally; otherwise the user
				// gets a toast and stays.
				Tecnico perfil = profileMannager.getProfile();
				if (perfil != null) {
					// When opened from AvisoLegalActivity, cancel continues to HomeActivity; from
					// anywhere else it just returns to the previous screen.
					if (callingActivityName != null && 
					    callingActivityName.equals(AvisoLegalActivity.class.getName())) {
						
							Intent intent = new Intent(UserProfileActivity.this, HomeActivity.class);
							startActivity(intent);
							finish();
					
					}
					else { finish(); }
				}
				else {
					Toast.makeText(UserProfileActivity.this, 
							res.getString(R.string.must_create_profile_message), Toast.LENGTH_LONG)
							.show();
				}
			}
		});
    }

    /**
     * Hands the current profile to the application object to load contacts and start its scheduled
     * services.
     */
    private void initServices() {
		XEKELEAplication app = (XEKELEAplication)this.getApplicationContext();
		app.loadContacts(tecnico);
		app.scheduleServices();
    }
	
    /**
     * Uploads the edited profile off the UI thread; onPreExecute and onPostExecute run on the UI
     * thread to show and clear the spinner.
     */
    class updateProfile extends AsyncTask<Void, Void, UpdateUserDataResponse> {
    	
    	private Tecnico user;
    	
    	public updateProfile(Tecnico user) {
    		this.user = user;
    	}
        
		protected void onPreExecute() {
    		showDialog(updating_profile_dialog);
		}
        
		@Override
		protected UpdateUserDataResponse doInBackground(Void... arg) {
			String imei = XEKELEAplication.getImei();
			boolean updateImage = false;
			
			// Si se ha modificado la imagen se actualizará
			if (encode_image != null && !encode_image.equals(user.getEncodePhoto())) {
				user.setPhoto(encode_image);
				updateImage = true;
			}
			
			// A null response is treated as failure by onPostExecute.
			return XEKELEWebService.updateUserData(user, updateImage, imei);
		}

		protected void onPostExecute(UpdateUserDataResponse result) {
			// UI work is skipped when the activity is already finishing, so the spinner is not
			// dismissed and no dialog is shown for a closing screen.
			if (!isFinishing()) {
				dismissDialog(updating_profile_dialog);
				if (result != null) {
					// Whether a local profile existed before saving decides between the creation
					// dialog, which also starts services, and the simple update dialog.
					Tecnico currentProfile = profileMannager.getProfile();
					if (currentProfile == null) {
						// Se trata de la creación del perfil
						profileMannager.saveProfile(user);
						showDialog(create_ok_dialog);
					}
					else {
						// Se trata de un simple cambio de datos
						profileMannager.saveProfile(user);
						showDialog(update_ok_dialog);
					}
				}
				else {
					showDialog(update_error_dialog);
				}
			}
		}
    }
    
    @Override
	protected void setContentView() {
		setContentView(R.layout.user_profile);
    }
    
    /**
     * Null or whitespace-only text is invalid; with a pattern the whole text must match. For
     * example, "   " is false, and "600-123" fails phoneRegExpresion.
     */
    private boolean isValidUserField(String fieldData, String regularExpression) {
		if (fieldData == null || fieldData.trim().length() == 0) { return false; }
		
		if (regularExpression != null) { return fieldData.matches(regularExpression); }
		
		return true;
    }
    
    /**
     * Downloads the profile by IMEI and, on the same background thread, synchronizes contacts with
     * the server before returning.
     */
    class DownloadProfileTask extends AsyncTask<Void, Void, DownloadProfileResponse> {
		
		@Override
		protected void onPreExecute() {
			showDialog(downlaoding_profile_dialog);
		}
		
		@Override
		protected DownloadProfileResponse doInBackground(Void... params) {
			DownloadProfileResponse response;
			String imei = XEKELEAplication.getImei();
			response = XEKELEWebService.downloadProfile(imei, true);
			profileMannager.synchronizeContactsWidthServer(imei);
				
			return response;
		}
		
		@Override
		protected void onPostExecute(DownloadProfileResponse response) {
			if (!isFinishing()) {
				dismissDialog(downlaoding_profile_dialog);
				// A downloaded profile is saved and services started only when every field
				// validates; otherwise it is only shown so the user can complete it.
				if (response != null && response.getResult() != null) {
					tecnico = response.getResult();
					Log.i(TAG, "User licence type: " + tecnico.getLicenceId());
					
					String userName = tecnico.getUserName();
	    			String firstName =tecnico.getFirstName();
	    			String lastName1 = tecnico.getLastName1();
	    			String lastName2 = tecnico.getLastName2();
	    			String phone = tecnico.getPhone();
	    			String email = tecnico.getEmail();
		    		
		    		if (isValidUserField(userName, null) &&
		    			isValidUserField(firstName, null) && 
		    			isValidUserField(lastName1, null) &&
		    			isValidUserField(lastName2, null) &&
		    			isValidUserField(phone, phoneRegExpresion) &&
		    			isValidUserField(email, emailRegExpresion)) {
				
				  		profileMannager.saveProfile(tecnico);
		    			initServices();
		    		}
				}
				else {
					// With no usable response an empty profile with licence id 1 is created, so
					// the form starts blank and the update button has an object to fill.
					tecnico = new Tecnico();
					tecnico.setLicenceId(1);
				}
				
				// Runs in both branches, so the form always reflects the value `tecnico` ends up
				// holding.
				setProfile(tecnico);
			}
		}

    }
}
