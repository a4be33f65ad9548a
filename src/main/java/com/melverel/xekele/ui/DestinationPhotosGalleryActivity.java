/*
 * Shows the photos of the destination passed in the launching intent as a grid, and lets the user
 * add a photo from a picked image or remove one with a long press. Startup runs LoadGallery, whose
 * result fills currentPhotos, and renderPhotos then builds the adapter and reveals the hidden root
 * layout. SendPhoto and DeletePhoto change currentPhotos locally only after the server reports
 * success, then render again. Each network step shows a managed spinner dialog in onPreExecute and
 * dismisses it in onPostExecute, falling back to an error alert on failure. Adding runs as: image
 * chooser, then onActivityResult decodes the pick into image_dialog, then its OK encodes and
 * uploads it.
 */
package com.melverel.xekele.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melverel.xekele.R;
import com.melverel.xekele.XEKELEAplication;
import com.melverel.xekele.destination.Destination;
import com.melverel.xekele.response.DeleteDestinationPhotoResponse;
import com.melverel.xekele.response.DestinationPhotosResponse;
import com.melverel.xekele.response.UploadDestinationPhotoResponse;
import com.melverel.xekele.util.BitmapUtils;
import com.melverel.xekele.util.ImageDownloader;
import com.melverel.xekele.webservice.XEKELEWebService;

import java.util.ArrayList;
import java.util.List;

public class DestinationPhotosGalleryActivity extends XekeleActivity {

    private static final String TAG="DestinationPhotosGalleryActivity";
    /**
     * Request code for the image chooser. The values 1 to 9 below are the ids passed to showDialog
     * and switched on in onCreateDialog, so each of them must stay distinct.
     */
    private final int ADD_Code =0;
    private final int loading_dialog =1;
    private final int error_dialog =2;
    private final int image_dialog =3;
    private final int uploading_photo_dialog =4;
    private final int photo_uploaded_ok_dialog =5;
    private final int uploading_photo_error_dialog =6;
    private final int deleting_photo_dialog =7;
    private final int delete_error_dialog =8;
    private final int delete_confirm_dialog =9;

    /**
     * Stays null until the gallery loads. The adapter wraps this same list, so adding or removing
     * here changes what the grid shows on the next render.
     */
    private List<DestinationPhotosResponse.Photo> currentPhotos=null;
    private Destination currentDestination=null;

    private ViewGroup rootLayout;
    private TextView tviewDestiny;
    private TextView tviewDescription;
    private TextView tviewInfo;
    private Button btnAdd;
    private GridView gridview;
    private PicAdapter imgAdapt;
    /**
     * Class name of the launching screen, read from an intent extra. onKeyDown uses it to decide
     * where back leads.
     */
    private String calling_activity=null;
    /**
     * Position of the last long-pressed cell, read by the delete confirmation's OK handler. It is
     * -1 until a long press happens.
     */
    private int currentSelected=-1;

    /**
     * The image_dialog instance, assigned in onCreateDialog and kept so onActivityResult and the
     * OK handler can reach its ImageView. Managed dialogs are built once per id and reused, so
     * this reference keeps pointing to the dialog that is shown.
     */
    private android.app.AlertDialog imageDialog=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentDestination=getIntent().getParcelableExtra("destination");
        calling_activity=getIntent().getStringExtra("calling_activity");
        // Without a destination extra, no views are wired and nothing is loaded.
        if (currentDestination!=null){
            rootLayout = (ViewGroup) findViewById(R.id.root);
            // Kept hidden until renderPhotos has an adapter to show. It stays hidden if loading
            // fails or returns no list.
            rootLayout.setVisibility(View.INVISIBLE);
            tviewDestiny=(TextView)findViewById(R.id.lbl_destiny);
            tviewDestiny.setText(currentDestination.code+", "+currentDestination.name);
            tviewDescription=(TextView)findViewById(R.id.lbl_description);
            tviewDescription.setText(currentDestination.address);
            tviewInfo=(TextView)findViewById(R.id.tView_info);
            btnAdd=(Button)findViewById(R.id.btn_add_photo);
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchTakePictureIntent(ADD_Code);
                }
            });
            gridview = (GridView) findViewById(R.id.gridview);
            // Records the position and asks for confirmation. Returning true consumes the event,
            // so no ordinary click follows.
            gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    currentSelected=position;
                    showDialog(delete_confirm_dialog);
                    return true;
                }
            });
            LoadGallery loadTask= new LoadGallery();
            // The destination id is the single parameter, read back as params[0] in
            // doInBackground.
            loadTask.execute(currentDestination.id);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult called, requestCode: "+requestCode+"  resultCode: " +resultCode);
        // Handles only the chooser started with ADD_Code and a successful pick. A cancelled pick
        // leaves everything unchanged.
        if (requestCode == ADD_Code && resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = data.getData();
            try {
                String selectedImagePath = null;
                String filemanagerPath=selectedImageUri.getPath();
                // Prefers the path resolved by BitmapUtils.getPath and falls back to the URI's own
                // path. If neither exists, the user gets a toast and nothing is shown.
                selectedImagePath=BitmapUtils.getPath(selectedImageUri,this);
                String path=null;
                if (selectedImagePath!=null){
                    path=selectedImagePath;
                } else if (filemanagerPath!=null){
                    path=filemanagerPath;
                } else {
                    Toast.makeText(this, "Unknown path",
                            Toast.LENGTH_LONG).show();
                    Log.e("Bitmap", "Unknown path");
                }
                if (path!=null){
                    Bitmap currentImage = BitmapUtils.getPicture(path,300,200);
                    // A file that can't be decoded gets no dialog, whose OK would find no drawable.
                    if (currentImage==null){
                        return;
                    }
                    // On first use, showDialog builds the dialog synchronously through
                    // onCreateDialog, which sets imageDialog, so it is non-null on the next line.
                    // The bitmap is set on every pick because the reused dialog would otherwise
                    // still hold the previous image.
                    showDialog(image_dialog);
                    ImageView image=(ImageView)imageDialog.findViewById(R.id.image);
                    image.setImageBitmap(currentImage);
                }
            } catch (Exception e) {
                // Any failure while resolving or decoding is only logged; the user sees no
                // message.
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result=true;
        // Only the first press of back is considered, not auto-repeats. When the screen was opened
        // from DestinationAddressActivity, back starts HomeActivity with CLEAR_TOP instead of
        // returning to the address screen, and false is returned. Every other case uses the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (DestinationAddressActivity.class.getName().equals(calling_activity)){
                Intent intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                result=false;
            } else {
                result=super.onKeyDown(keyCode, event);
            }
        } else {
            result=super.onKeyDown(keyCode, event);
        }
        return result;
    }


    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        // Invoked once per id by the managed-dialog mechanism. An unknown id returns null. Every
        // dialog here is non-cancelable, so it closes only through its buttons or when a task
        // dismisses it.
        Dialog dialog=null;
        switch (id) {
            case loading_dialog:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog=pdialog;
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setMessage(getString(R.string.loading));
                pdialog.setCancelable(false);
                break;
            // Confirming this alert finishes the activity, since there is no gallery to show.
            case error_dialog:
                AlertDialog.Builder builder_error = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.load_gallery_error_title))
                        .setMessage(getString(R.string.load_gallery_error_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                dialog=builder_error.create();
                break;
            case image_dialog:
                LayoutInflater li;
                AlertDialog.Builder builder_image_dialog = new AlertDialog.Builder(this);
                builder_image_dialog.setTitle(getString(R.string.add_photo));
                builder_image_dialog.setCancelable(false);
                li = getLayoutInflater();
                // The OK handler reads the bitmap back from the ImageView filled in
                // onActivityResult. It encodes the bitmap with the application's configured upload
                // quality and starts the upload for the current destination.
                builder_image_dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //upload image
                        ImageView image=(ImageView)imageDialog.findViewById(R.id.image);
                        BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
                        Bitmap bmap=drawable.getBitmap();
                        int quality=((XEKELEAplication) getApplicationContext()).getUploadImageQuality();
                        String encode_image=BitmapUtils.encodeBitmap(bmap, quality);
                        SendPhoto sendPhoto = new SendPhoto(currentDestination,encode_image);
                        sendPhoto.execute();
                    }
                });
                builder_image_dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling discards the picked image without uploading anything.
                        dialog.cancel();
                    }
                });
                imageDialog=builder_image_dialog.create();
                // The no-title feature is requested before the dialog is first shown. The view is
                // set with zero spacing on all four sides, so the inflated layout, which holds
                // R.id.image, fills the dialog.
                imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                imageDialog.setView(li.inflate(R.layout.destination_photo_dialog_layout, null), 0, 0, 0, 0);
                dialog=imageDialog;
                break;
            case uploading_photo_dialog:
                ProgressDialog upload_dialog = new ProgressDialog(this);
                dialog=upload_dialog;
                upload_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                upload_dialog.setMessage(getString(R.string.uploading_photo));
                upload_dialog.setCancelable(false);
                break;
            case photo_uploaded_ok_dialog:
                AlertDialog.Builder builder_image_dialog_success = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.photo_send_title))
                        .setMessage(getString(R.string.photo_send_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                //nothing
                            }
                        });
                dialog=builder_image_dialog_success.create();
                break;
            case uploading_photo_error_dialog:
                AlertDialog.Builder builder_upload_error= new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.photo_send_error_title))
                        .setMessage(getString(R.string.photo_send_error_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                //nothing
                            }
                        });
                dialog=builder_upload_error.create();
                break;
            case deleting_photo_dialog:
                ProgressDialog delete_dialog = new ProgressDialog(this);
                dialog=delete_dialog;
                delete_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                delete_dialog.setMessage(getString(R.string.remove_photo));
                delete_dialog.setCancelable(false);
                break;
            case delete_error_dialog:
                AlertDialog.Builder builder_delete_upload_error= new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.removing_photo_error_title))
                        .setMessage(getString(R.string.removing_photo_error_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                //nothing
                            }
                        });
                dialog=builder_delete_upload_error.create();
                break;
            case delete_confirm_dialog:
                AlertDialog.Builder builder_confirm_delete= new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.remove_photo_title))
                        .setMessage(getString(R.string.remove_photo__message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Looks up the photo at currentSelected and passes that same
                                // position to DeletePhoto. The later local removal therefore
                                // targets the index that was confirmed. For example, a long press
                                // on the third cell deletes the id of photos.get(2) and then
                                // removes index 2.
                                PicAdapter adap=(PicAdapter)gridview.getAdapter();
                                DestinationPhotosResponse.Photo deletedItem=adap.getPic(currentSelected);
                                DeletePhoto deletePhoto = new DeletePhoto(currentSelected);
                                deletePhoto.execute(deletedItem.id);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                //nothing
                            }
                        });
                dialog=builder_confirm_delete.create();
                break;
        }
        return dialog;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.destination_photo_gallery);
    }

    /**
     * Builds a new adapter on every call instead of notifying the old one. The info text shows the
     * empty-gallery message for zero photos and the intro text otherwise. A null list is only
     * logged, and the root stays hidden.
     */
    private void renderPhotos (){
        if (currentPhotos ==null){
            Log.e(TAG, "currentPhotos ==Null ");
        } else {
            if (currentPhotos.size()==0){
                tviewInfo.setText(getString(R.string.empty_gallery));
                Log.i(TAG, "currentPhotos.size: 0");
            } else {
                Log.i(TAG, "currentPhotos.size: "+currentPhotos.size());
                tviewInfo.setText(getString(R.string.show_intro));
            }
            imgAdapt = new PicAdapter(this, currentPhotos);
            gridview.setAdapter(imgAdapt);
            rootLayout.setVisibility(View.VISIBLE);
        }
    }

    private void dispatchTakePictureIntent(int actionCode) {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.my_profile_dialog_select_image)), actionCode);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Fetches the destination's photo list off the UI thread and shows a spinner while it runs.
     */
    private class LoadGallery extends AsyncTask<String, Void, DestinationPhotosResponse>{

        @Override
        protected void onPreExecute() {
            showDialog(loading_dialog);
        }

        @Override
        protected DestinationPhotosResponse doInBackground(String... params) {
            String destination_id=params[0];
            return XEKELEWebService.getDestinationsPhotos(destination_id);
        }

        @Override
        protected void onPostExecute(DestinationPhotosResponse response) {
            // The spinner is dismissed before the finishing check, so it closes even when the
            // activity is ending. UI updates are skipped if it is. A null response counts as
            // failure, and its alert ends the activity.
            dismissDialog(loading_dialog);
            if (!isFinishing()) {
                if (response!=null){
                    currentPhotos = response.result;
                    renderPhotos();
                } else {
                    showDialog(error_dialog);
                }
            }
        }
    }


    /**
     * Uploads one encoded image for the destination and keeps the encoding so the new photo can be
     * added locally.
     */
    private class SendPhoto extends AsyncTask<Void, Void, UploadDestinationPhotoResponse>{

        private String encode_image;
        private Destination destination;
        public SendPhoto(Destination destination, String encode_image){
            this.destination=destination;
            this.encode_image=encode_image;
        }

        @Override
        protected void onPreExecute() {
            showDialog(uploading_photo_dialog);
        }

        @Override
        protected UploadDestinationPhotoResponse doInBackground(Void... params) {
            String destination_id=destination.id;
            return XEKELEWebService.uploadDestinationPhoto(destination_id,encode_image);
        }

        @Override
        protected void onPostExecute(UploadDestinationPhotoResponse response) {
            dismissDialog(uploading_photo_dialog);
            if (!isFinishing()) {
                // A null response, or a result of "-1" or "-2", counts as failure. Any other
                // result is taken as the new photo's id.
                if (response!=null && !"-1".equals(response.result) && !"-2".equals(response.result)){
                    //refresh it locally
                    DestinationPhotosResponse.Photo newPic=new DestinationPhotosResponse.Photo();
                    newPic.id = response.result;
                    newPic.path=response.path;
                    newPic.data= encode_image;
                    // Creates the list when the first load produced none, so the first upload
                    // still has somewhere to go.
                    if (currentPhotos ==null){
                        currentPhotos =new ArrayList<DestinationPhotosResponse.Photo>();
                    }
                    currentPhotos.add(newPic);
                    renderPhotos();
                } else {
                    showDialog(uploading_photo_error_dialog);
                }
            }
        }
    }


    /**
     * Deletes one photo on the server by id and remembers the grid position to remove locally.
     */
    private class DeletePhoto extends AsyncTask<String, Void, DeleteDestinationPhotoResponse>{

        private final int position;
        public DeletePhoto(int position){
            this.position=position;
        }

        @Override
        protected void onPreExecute() {
            showDialog(deleting_photo_dialog);
        }

        @Override
        protected DeleteDestinationPhotoResponse doInBackground(String... params) {
            String photo_id=params[0];
            return XEKELEWebService.deleteDestinationPhoto(photo_id);
        }

        @Override
        protected void onPostExecute(DeleteDestinationPhotoResponse response) {
            dismissDialog(deleting_photo_dialog);
            if (!isFinishing()) {
                // Only a result of 1 counts as success. The element at the stored position is
                // removed with remove(int), so it goes by index and not by value.
                if (response!=null && response.result ==1){
                    currentPhotos.remove(position);
                    renderPhotos();
                } else {
                    showDialog(delete_error_dialog);
                }
            }
        }
    }

    /**
     * Grid adapter over the photo list. It shares the list instance handed to it rather than
     * copying it.
     */
    private class PicAdapter extends BaseAdapter {
        int defaultItemBackground;
        private Context galleryContext;
        private List<DestinationPhotosResponse.Photo> photos;

        public PicAdapter(Context c, List<DestinationPhotosResponse.Photo> photos) {
            galleryContext = c;
            this.photos=photos;
        }

        // returns the number of images
        public int getCount() {
            return photos.size();
        }

        // returns the position of an item
        public Object getItem(int position) {
            // Returns the position itself, not the photo; getPic below returns the photo.
            return position;
        }

        // returns the ID of an item
        public long getItemId(int position) {
            return position;
        }

        // returns an ImageView view
        public View getView(int position, View convertView, ViewGroup parent) {
            DestinationPhotosResponse.Photo photo = photos.get(position);
            // A new ImageView is created on every call and convertView is ignored, so each request
            // from the grid also starts a new download.
            ImageView imageView = new ImageView(galleryContext);
            // Each cell is 85 by 85 pixels with 8 pixels of padding, and the image is
            // center-cropped into it.
            imageView.setLayoutParams(new AbsListView.LayoutParams(85, 85));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(8, 8, 8, 8);

            // The image address is the application's base URL followed directly by the photo's
            // path.
            String imageUrl= XEKELEAplication.getDestinationPhotosBaseUrl()+photo.path;
            Log.i(TAG, "ImageUrl: "+imageUrl);
            ImageDownloader imgDownloaderTask = new ImageDownloader();
            imgDownloaderTask.download(imageUrl, imageView);
            return imageView;
        }

        /**
         * Used by the delete confirmation to read the photo id at the selected position.
         */
        public DestinationPhotosResponse.Photo getPic(int posn) {
            //return the photo at the selected position
            return photos.get(posn);
        }

    }
}
