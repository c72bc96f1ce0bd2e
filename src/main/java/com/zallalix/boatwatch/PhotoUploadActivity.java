/*
 * Lets the user photograph or pick an image of the vessel named by the "mmsi" intent extra, shows
 * a downscaled preview, and uploads it as a multipart form once the user confirms. onCreate asks
 * for storage permissions on older Android, creates a temp JPEG for the camera to write into and
 * shows the server's current image in a WebView. onActivityResult stores the chosen image as
 * either imageFilePath or imageUri, clearing the other, and shows a preview. prepareAndUpload then
 * writes a 210-pixel-wide PNG named after the mmsi and hands a file to UploadTask, which uploads
 * off the main thread and finishes the activity.
 */
package com.zallalix.boatwatch;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Acts as its own PermissionHelper callback, so permission results, rationale dismissals and
 * settings dismissals all come back here, keyed by request codes 8 for write and 16 for read.
 */
public class PhotoUploadActivity extends BaseActivity implements PermissionHelper.PermissionCallback {

    private Button captureButton;
    private Button pickButton;
    private Button uploadButton;
    private ImageView previewImage;
    private WebView webView;
    /**
     * Temp JPEG made in onCreate that the camera app writes into; takenImagePath holds its
     * absolute path. prepareAndUpload has a local of the same name that hides this field.
     */
    private File photoFile;
    private String mmsi;
    /**
     * Created in showUploadProgress and dismissed in dismissAndFinish.
     */
    private ProgressDialog progressDialog;
    private String takenImagePath;
    /**
     * Set when the chosen image is a file path (camera or the 101 result); prepareAndUpload checks
     * it before imageUri.
     */
    private String imageFilePath;
    /**
     * Set only by the 102 picker result, which clears imageFilePath, so prepareAndUpload then
     * takes the Uri branch.
     */
    private Uri imageUri;

	View.OnClickListener cameraListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Avoid FileUriExposedException when handing a file:// Uri to the camera app
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            
    		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    		// Does nothing when no installed app handles image capture.
    		if (i.resolveActivity(getPackageManager()) != null) {
    			// Removes the previous capture so the camera writes a fresh file at the same path
    			// that takenImagePath already points to.
    			if (photoFile.exists()) {
    				 photoFile.delete();
    			}
    			Uri tempUri = Uri.fromFile(photoFile);
    			i.putExtra(MediaStore.EXTRA_OUTPUT, tempUri); 
    		    // Request code 100 is matched in onActivityResult, which reads the image from
    		    // takenImagePath rather than from the returned intent.
    		    startActivityForResult(i, 100);
    		}
		}
		
	};

    /**
     * Asks for local image content through a chooser; onActivityResult turns the 101 result into a
     * file path through the DATA column.
     */
    View.OnClickListener galleryListener = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(intent,
                    "Select Picture"), 101);
        }

    };

    /**
     * Picks from the media gallery; the 102 result is kept as a content Uri, not turned into a
     * path.
     */
    View.OnClickListener pickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 102);
        }

    };

    /**
     * Only opens confirm dialog 200; the upload itself starts from that dialog's Yes button.
     */
    View.OnClickListener uploadListener = new View.OnClickListener() {

        public void onClick(View v) {
            showDialog(200);
        }

    };


    /**
     * Runs on the main thread, so resizing finishes before the upload task starts. It resizes
     * whichever source is set into mmsi.png in the app's external files directory and picks the
     * file to send.
     */
    private void prepareAndUpload()
    {
        boolean haveResizedImage = false;
        // A resized image left from an earlier attempt must not be uploaded if this resize fails.
        new File(getExternalFilesDir(null), mmsi + ".png").delete();
        if (imageFilePath != null)
        {
            haveResizedImage  = resizeFileIfLarge(imageFilePath);
        }
        else if (imageUri != null)
        {
            haveResizedImage =  resizeUriIfLarge(imageUri);
        }
        File photoFile = null;
        // Sends the PNG when the resize worked or when the source was a Uri, since a Uri has no
        // file to fall back on. A picked file 200 pixels wide gives sampleSize 1, so
        // resizeFileIfLarge returns false and the original file is sent.
        if (haveResizedImage || imageFilePath == null)
        {
            photoFile = new File(getExternalFilesDir(null), mmsi + ".png");
        }
        else
        {
            photoFile = new File(imageFilePath);
        }
        // Only logs; the upload still starts when the file is missing.
        if (!photoFile.exists())
        {
            Log.d("PhotoUploadActivity", String.format("Failed to find resized image file",photoFile.getAbsolutePath()));
        }
        else
        {
            Log.d("PhotoUploadActivity", String.format("found resized image file at %s with length of %d",photoFile.getAbsolutePath(), photoFile.length()));
        }

        startUpload(mmsi, photoFile);
    }

    /**
     * Wraps the server image in a centred div and loads it with the server's /ais/ address as base
     * URL; %% in the format gives a literal percent sign.
     */
    private void fillWebView() {
         String shipImageUrl = buildImageUrl();
         String picHtmlLine = String.format("<div style='width=100%%;text-align:center' ><img src='%s'></div>", shipImageUrl);
         Log.d("PhotoUploadActivity", "fillWebView() with - " + picHtmlLine);
         webView.loadDataWithBaseURL(AppUtils.serverUrl(this, "https://vessels.example/ais/"), picHtmlLine , "text/html", "UTF-8", null);
     }

    /**
     * Target width in pixels for previews and uploaded images, the same as the width=210 asked of
     * the server in buildImageUrl.
     */
    private static final int THUMBSIZE = 210;
    /**
     * Reads MediaStore's ORIENTATION column, in degrees, and maps it to ExifInterface constants so
     * Uri and file sources share decodeRotatedBitmap. Returns -1 unless exactly one row comes
     * back; decodeRotatedBitmap treats -1, like any other degree value, as no rotation.
     */
    private int readExifOrientation(Uri selectedImage) {
        Cursor cursor = getContentResolver().query(selectedImage, new String[] {
                MediaStore.Images.ImageColumns.ORIENTATION
        }, null, null, null);

        if (cursor.getCount() != 1) {
            cursor.close();
            return -1;
        }

        cursor.moveToFirst();
        int orientation = cursor.getInt(0);
        cursor.close();
        if (orientation == 90) {
            return ExifInterface.ORIENTATION_ROTATE_90;
        }
        else if (orientation == 180) {
            return ExifInterface.ORIENTATION_ROTATE_180;
        }
        else if (orientation == 270) {
            return ExifInterface.ORIENTATION_ROTATE_270;
        }
        else {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Returns true only when the image was wider than THUMBSIZE and the scaled, rotated PNG was
     * saved. It returns false without writing anything for narrower images and on any exception.
     */
    private boolean resizeFileIfLarge(String imagePath) {
        boolean retVal = false;
        File imageFile = new File(imagePath);
        try {
            // First pass decodes only the bounds, which uses up the stream, so the pixels are read
            // from a second stream.
            FileInputStream stream = new FileInputStream(imageFile);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            int sampleSize = 1;
            // Smallest integer divisor bringing the width to THUMBSIZE or less: for a width of
            // 1000, 1000/4 = 250 is still above 210 and 1000/5 = 200 is not, so sampleSize is 5.
            while (options.outWidth / sampleSize > THUMBSIZE) {
                sampleSize++;
            }
            boolean didResize = (sampleSize > 1);
            if (!didResize) {
                return false;
            }

            FileInputStream secondStream = new FileInputStream(imageFile);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            // Orientation comes from the file's own EXIF tag; without the tag it counts as normal.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Bitmap bitMapImage = decodeRotatedBitmap(secondStream, sampleSize, orientation);
            retVal = saveResizedBitmap(bitMapImage);
            // The PNG is on disk by now, so the bitmap's memory is freed.
            bitMapImage.recycle();
            return retVal;
        }
        catch (IOException e) {
            System.err.println(e);
        }
        catch (Exception e) {
            System.err.println(e);
        }
        return retVal;
    }



    /**
     * Same two-pass decode as resizeFileIfLarge, but it always decodes, even at sampleSize 1, and
     * returns the bitmap for preview instead of saving it. Returns null on any exception.
     * decodeRotatedBitmap scales to exactly THUMBSIZE wide, so narrower images are enlarged.
     */
    private Bitmap loadScaledBitmap(String imagePath) {
        File imageFile = new File(imagePath);
        try {
            FileInputStream stream = new FileInputStream(imageFile);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            int sampleSize = 1;
            while (options.outWidth / sampleSize > THUMBSIZE) {
                sampleSize++;
            }
            FileInputStream secondStream = new FileInputStream(imageFile);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            return decodeRotatedBitmap(secondStream, sampleSize, orientation);
        }
        catch (IOException e) {
            System.err.println(e);
        }
        catch (Exception e) {
            System.err.println(e);
        }
        return null;
    }


    /**
     * Uri version of loadScaledBitmap: the content Uri is opened twice because the bounds pass
     * uses up the first stream, and orientation comes from MediaStore instead of EXIF.
     */
    private Bitmap loadScaledBitmapFromUri(Uri imageUri) {
        try {
            InputStream stream = getContentResolver().openInputStream(imageUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            int sampleSize = 1;
            while (options.outWidth / sampleSize > THUMBSIZE) {
                sampleSize++;
            }

            InputStream secondStream = getContentResolver().openInputStream(imageUri);
            int orientation = readExifOrientation(imageUri);
            return decodeRotatedBitmap(secondStream, sampleSize, orientation);
        }
        catch (IOException e) {
            System.err.println(e);
        }
        catch (Exception e) {
            System.err.println(e);
        }
        return null;
    }

 	/**
 	 * Adds the vessel, the user id from Prefs and registered=1 for users with paid access
 	 * (otherwise 0) to a request for a 210x150 image.
 	 */
 	private String buildImageUrl()
	{
		String isReg = "0";
		if (Prefs.hasPaidAccess(this))
		{
			isReg = "1";
		}

		
		String shipImageUrl = String.format(
				AppUtils.serverUrl(this, "https://vessels.example") + "/ais/shipimagetrack.php?width=210&height=150&mmsi=%s&user=%s&registered=%s", 
				mmsi,
				Prefs.getBbuid(this),
				isReg);
		return shipImageUrl;
	}

	/**
	 * Debug helper for a path; used for camera and picked images.
	 */
	private void logImageFile(String imagePath, String fileDescription)
	{
		File imageFile = new File(imagePath);
		logImageDetails(imageFile, fileDescription);
	}

    /**
     * Logs EXIF orientation and decoded bounds. Any exception is swallowed, so logging never
     * changes the upload flow.
     */
    private void logImageDetails(File imageFile, String fileDescription)
    {
        try {
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            String attribute = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            Log.d("PhotoUploadActivity", String.format("%s file at %s has orientation %s",fileDescription, imageFile.getAbsolutePath(), attribute));
            FileInputStream stream = new FileInputStream(imageFile);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            Log.d("PhotoUploadActivity", String.format("%s file at %s has width %d and height %d",fileDescription, imageFile.getAbsolutePath(), options.outWidth, options.outHeight));
        }
        catch (Exception e){}

    }

    /**
     * Write and read permissions are asked one after the other: if write is already granted, read
     * is checked at once; if not, read is asked only after write is granted in
     * onRequestPermissionsResult.
     */
    private void checkWritePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            int requestCode = 8;
            PermissionHelper.requestPermission(this, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE, this);
        }
        else
        {
            checkReadPermission();
        }
    }

    /**
     * Does nothing when read access is already granted.
     */
    private void checkReadPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            int requestCode = 16;
            PermissionHelper.requestPermission(this, requestCode, Manifest.permission.READ_EXTERNAL_STORAGE, this);
        }
    }


    /**
     * Unlike resizeFileIfLarge, this has no size check and always writes the PNG, even at
     * sampleSize 1. It returns saveResizedBitmap's result, or false on any exception.
     */
    private boolean resizeUriIfLarge(Uri imageUri) {
        boolean retVal = false;
        try {
            InputStream stream = getContentResolver().openInputStream(imageUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            int sampleSize = 1;
            while (options.outWidth / sampleSize > THUMBSIZE) {
                sampleSize++;
            }

            InputStream secondStream = getContentResolver().openInputStream(imageUri);
            int orientation = readExifOrientation(imageUri);
            Bitmap bitMapImage = decodeRotatedBitmap(secondStream, sampleSize, orientation);

            retVal = saveResizedBitmap (bitMapImage);
            bitMapImage.recycle();
            return retVal;
        }
        catch (IOException e) {
            System.err.println(e);
        }
        catch (Exception e) {
            System.err.println(e);
        }
        return retVal;
    }

    /**
     * Decodes the stream with the given sample size, scales the result to exactly THUMBSIZE wide
     * keeping the aspect ratio, rotates it to match the orientation and closes the stream. A
     * failed decode gives null, and the NullPointerException from getWidth reaches the callers'
     * catch blocks.
     */
    private Bitmap decodeRotatedBitmap(InputStream secondStream, int sampleSize, int orientation) {
        Bitmap scaledBitmap = null;
        Bitmap retObject = null;
        try {
            BitmapFactory.Options scaled_options = new BitmapFactory.Options();
            scaled_options.inSampleSize = sampleSize;

            scaledBitmap = BitmapFactory.decodeStream(secondStream, null, scaled_options);
            retObject = scaledBitmap;
            // Float division before multiplying keeps the ratio: a decoded 250x200 bitmap gives
            // 210 / 250 * 200 = 168, then truncates to int.
            int newHeight = (int)((float) THUMBSIZE / scaledBitmap.getWidth() * scaledBitmap.getHeight());
            Bitmap bitMapImage = Bitmap.createScaledBitmap(scaledBitmap,
                    (int)THUMBSIZE,
                    newHeight,
                    true);
            // The intermediate bitmap is freed once scaled, unless it already had the size and was
            // returned as is; retObject always tracks the newest live bitmap.
            if (bitMapImage != scaledBitmap) {
                scaledBitmap.recycle();
            }
            retObject = bitMapImage;

            Matrix rotateMatrix = new Matrix();

            // Rotating by 90 or 270 swaps the sides, so a 210x168 bitmap turns into 168x210 and
            // the final width is then no longer THUMBSIZE.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotateMatrix.postRotate(90f);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotateMatrix.postRotate(180f);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotateMatrix.postRotate(270f);
            }
            else {
                // ignore the other rotation matrix settings not supported.
                rotateMatrix = null;
            }

            if(rotateMatrix != null) {
                Bitmap tempImage = bitMapImage;
                // createBitmap makes a new bitmap for the rotation, so the unrotated one is freed
                // right after.
                bitMapImage = Bitmap.createBitmap(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), rotateMatrix, true);
                tempImage.recycle();

            }
            retObject = bitMapImage;
            // Asks the VM to collect after the intermediate bitmaps have been recycled.
            System.gc();
            secondStream.close();
            return bitMapImage;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, such as a failing close; it returns the newest bitmap
        // built before the failure.
        return retObject;

    }
    /**
     * Reuses request code 16 so dismissing the dialog hits the finish check in the dismissal
     * callbacks.
     */
    private void showReadRationale() {
        int requestCode = 16;

        PermissionHelper.PermissionSettingsDialog.newInstance(requestCode, true, this)
                .show(getFragmentManager(), "dialog");
    }

    /**
     * Same as showReadRationale but for write, with code 8.
     */
    private void showWriteRationale() {
        int requestCode = 8;

        PermissionHelper.PermissionSettingsDialog.newInstance(requestCode, true, this)
                .show(getFragmentManager(), "dialog");
    }

    /**
     * Request codes are tested as bit flags: 8 is write, 16 is read, and when bit 0x400 is set a
     * denial finishes the activity without showing a rationale. A granted write goes on to the
     * read check; a granted read needs nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request permission to allow access to external storage for the photo upload
        if ((requestCode & 8) != 0) {
            // Did the user deny access?
            if (!PermissionHelper.isGranted(
                    permissions,
                    grantResults,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // See if we should display an explanation...
                if ((requestCode & 0x400) == 0) {
                    if (AppUtils.shouldShowExternalStorageForUploadPermissionDeniedDialog(this)) {
                        showWriteRationale();
                    } else {
                        // If rationale not to be shown, simply finish the activity.
                        finish();
                    }
                } else {
                    // For on request permissions, just finsh the activity
                    finish();
                }
                // Returning here stops the read request from starting after write was denied.
                return;
            }
            checkReadPermission();
        }
        else if ((requestCode & 16) != 0) {
            // Did the user deny access?
            if (!PermissionHelper.isGranted(
                    permissions,
                    grantResults,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // See if we should display an explanation...
                if ((requestCode & 0x400) == 0) {
                    if (AppUtils.shouldShowReadExternalStorageForUploadPermissionDeniedDialog(this)) {
                        showReadRationale();
                    } else {
                        // If rationale not to be shown, simply finish the activity.
                        finish();
                    }
                } else {
                    // For on request permissions, just finsh the activity
                    finish();
                }
            }
        }
    }

    /**
     * Leaving a storage rationale closes the screen; other request codes are ignored.
     */
    @Override
    public void onRationaleDismissed(int requestCode) {
        if (requestCode == 8 || requestCode == 16) {
            finish();
        }
    }

    /**
     * Same rule as onRationaleDismissed, for the settings dialog.
     */
    @Override
    public void onSettingsDismissed(int requestCode) {
        if (requestCode == 8 || requestCode == 16) {
            finish();
        }
    }

    /**
     * Writes the bitmap as mmsi.png in the app's external files directory, replacing any earlier
     * copy, and returns false when external storage is not mounted. PNG is lossless, so the
     * quality value 90 has no effect.
     */
    private boolean saveResizedBitmap(Bitmap image) {
        String state = Environment.getExternalStorageState();
        boolean isExternalStorageAvail = false;
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            isExternalStorageAvail = true;
        }
        if (!isExternalStorageAvail)
        {
            return false;
        }
        FileOutputStream out = null;
        File photoFile = new File(getExternalFilesDir(null), mmsi + ".png");
        try {
            out = new FileOutputStream(photoFile);
            image.compress(Bitmap.CompressFormat.PNG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing is tried on its own so a close failure gives false, even after compress has
        // written data.
        try {
            out.close();
        }
        catch (Throwable ignore) {
            return false;
        }
        if (!photoFile.exists())
        {
            Log.d("PhotoUploadActivity", "Failed to write resized image file");
            return true;
        }
        logImageDetails(photoFile, "resized image ");
        Log.d("PhotoUploadActivity", String.format("wrote resized image file at %s with length of %d",photoFile.getAbsolutePath(), photoFile.length()));
        return true;
    }

    /**
     * Handles three request codes. 100 (camera) uses the temp file path. 101 (chooser) looks up
     * the file path through the DATA column and does not check resultCode. 102 (picker) keeps the
     * content Uri. Each branch that succeeds shows a preview, which enables upload, and super is
     * called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (requestCode == 100 && resultCode == RESULT_OK) {
			logImageDetails(photoFile, "taken image file");
            logImageFile(takenImagePath, "taken image file path");
			imageFilePath = takenImagePath;
            imageUri = null;
			showImagePreview(loadScaledBitmap(takenImagePath));
        }
		else if (requestCode == 101 && data != null && data.getData() != null) {
			Uri selectedImageUri = data.getData();
			String[] projection = { MediaStore.MediaColumns.DATA };
			Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
			if (!cursor.moveToFirst()) {
				Log.d("PhotoUploadActivity", "onActivityResult failed moveToFirst");
			}
			else {
				int column_index = 0;
	            // Index 0 is the DATA column, the only column in the projection.
	            imageFilePath = cursor.getString(column_index);
	            imageUri = null;
				cursor.close();
				if (imageFilePath == null) {
					Log.d("PhotoUploadActivity", "onActivityResult  imageFilePath == null");
				}
				else {
		            logImageFile(imageFilePath, "Picked image ");
					showImagePreview(loadScaledBitmap(imageFilePath));
				}
			}
		}		
		else if (requestCode == 102 && resultCode == RESULT_OK) {
            imageUri = data.getData();
            imageFilePath = null;
            showImagePreview(loadScaledBitmapFromUri(imageUri));
        }
		
		
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * The theme is set before super.onCreate so the dialog style applies to the window.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.boatwatch_popup_dialog);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_upload);

        // Storage permissions are asked only below API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            checkWritePermission();
        }

        // mmsi is read first because it names the temp file and, later, the resized PNG.
        mmsi = getIntent().getStringExtra("mmsi");
        previewImage = (ImageView) findViewById(R.id.upload_photo_preview);
        webView = (WebView) findViewById(R.id.upload_photo_image_source);

        webView.setBackgroundColor(Color.TRANSPARENT);
        previewImage.setVisibility(View.GONE);


        captureButton = (Button) findViewById(R.id.capture_button);
        captureButton.setOnClickListener(cameraListener);
        pickButton = (Button)findViewById(R.id.pick_button);
        pickButton.setOnClickListener(pickListener);
        uploadButton = (Button) findViewById(R.id.upload_button);
        uploadButton.setOnClickListener(uploadListener);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            captureButton.setEnabled(false);
        }
        // Stays disabled until showImagePreview runs after an image is chosen.
        uploadButton.setEnabled(false);

        File tempDir = getExternalFilesDir(null);
        try {
            // createTempFile adds a unique suffix to the mmsi prefix. A failure is swallowed,
            // leaving photoFile and takenImagePath null.
            photoFile = File.createTempFile(mmsi, ".jpg", tempDir);
            takenImagePath = photoFile.getAbsolutePath();
        }
        catch (Exception e){
        }

        fillWebView();
    }

    // To handle the dialog for the confirm.
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        // Only id 200, the upload confirmation, is known; other ids get no dialog.
        switch (id) {
            case 200:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true)
                        .setMessage("Once the photo is uploaded you will not be able to chenge it.\n\nPlease confirm that this is the correct photo for this boat and that you are authorized to use it.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // prepareAndUpload runs before the dialog closes, so the resize
                                // happens while the dialog is still up.
                                prepareAndUpload();
                                dialog.cancel();
                            }

                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

	/**
	 * Replaces the server image with the local preview and enables upload.
	 */
	private void showImagePreview(Bitmap previewBitmap) {
		previewImage.setImageBitmap(previewBitmap);

        webView.setVisibility(View.GONE);
        previewImage.setVisibility(View.VISIBLE);
        uploadButton.setEnabled(true);
	}

    /**
     * Each call starts a new task; showUploadProgress disables the buttons so a second upload
     * can't be started.
     */
    protected void startUpload(String mmsi, File picture) {
        new UploadTask(mmsi, picture).execute();
    }

    /**
     * Holds the vessel id and file it was created with. error is set in the background and read in
     * onPostExecute, which AsyncTask runs on the main thread after doInBackground.
     */
    private class UploadTask extends AsyncTask<Void, Void, Void> {
        String mmsi;
        File photoFile;
        IOException error;

        UploadTask(String mmsi, File photoFile) {
            this.mmsi = mmsi;
            this.photoFile = photoFile;
        }

        @Override
        protected void onPreExecute() {
            showUploadProgress();
        }

        @Override
        protected Void doInBackground(Void... param) {
            return uploadInBackground(param);
        }

        @Override
        protected void onPostExecute(Void result) {
            onUploadFinished(result);
        }

        /**
         * Sends the mmsi as a form field and the image as the "file" part, then prints the
         * server's reply lines. Only an IOException is recorded in error.
         */
        protected Void uploadInBackground(Void[] param) {
            try {
                String charset = "UTF-8"; // pick the right encoding

                MultipartUtility multipart = new MultipartUtility(
                        AppUtils.serverUrl(PhotoUploadActivity.this, "https://vessels.example/ais/photoupload/uploadfromapp.php"), charset);

                multipart.addFormField("mmsi", mmsi);
                multipart.addFilePart("file", photoFile);

                List<String> response = multipart.finish(); // response from server.

                System.out.println("SERVER REPLIED:");
                for (String line : response) {
                    System.out.println(line);
                }
            }

            catch(IOException e) {
                System.err.println(e);
                error = e;
            }
            // Always returns null, so onPostExecute runs and the activity finishes even when the
            // upload threw; the user is then told that it failed.
            return null;
        }

        /**
         * A toast appears only on failure; in both cases the dialog is dismissed and the activity
         * finishes.
         */
        protected void onUploadFinished(Void result) {
            if (error != null) {
                Toast.makeText(getApplicationContext(), "Photo upload failed", Toast.LENGTH_LONG).show();
            }
            dismissAndFinish();
        }
    }

    /**
     * The progress dialog can't be cancelled, so the user waits until onUploadFinished closes the
     * screen.
     */
    private void showUploadProgress() {
        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage("Uploading...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        captureButton.setEnabled(false);
        pickButton.setEnabled(false);
        uploadButton.setEnabled(false);
    }

    /**
     * Needs progressDialog from showUploadProgress, which onPreExecute always calls first.
     */
    private void dismissAndFinish() {
        progressDialog.dismiss();
        finish();
    }



}
