/*
 * Lets the user compose a weather report: choose up to three conditions from check boxes, set a
 * strength on a seek bar, optionally attach a photo from a camera app or the gallery, and send it
 * with the device location. A Google Play services client, connected in onStart and disconnected
 * in onStop, feeds fixes into lastLocation, and submitReport refuses to send while that is null. A
 * picked photo is decoded, turned by its media-store or EXIF orientation, saved as a reduced JPEG
 * whose URI replaces imageUri, and shown as a thumbnail. On send, a report with a photo runs
 * UploadTask first and passes the returned image URL to submitReport; without a photo submitReport
 * runs directly with null. Both background tasks share progressDialog and turn numeric result
 * codes into alert dialogs.
 */
package app.registration;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import app.alerts.ui.MeteoUtils;
import app.network.ReportUploader;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the client connection callbacks and the fused location listener, so the fragment
 * itself receives connection events and location fixes.
 */
public class ReportFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    /**
     * Built in onCreateView, connected in onStart and disconnected in onStop; getLastLocation and
     * the update request in onConnected both need it connected.
     */
    private GoogleApiClient apiClient;
    /**
     * The request built in onCreateView is replaced in onConnected before updates are requested,
     * so only the one built there reaches the location service.
     */
    LocationRequest locationRequest;
    /**
     * File URI that camera apps are told to write to; onActivityResult falls back to it when the
     * result carries no data or a capture action.
     */
    private Uri captureUri;
    /**
     * Set true in onCreateView; onConnected asks for periodic updates only while it is true.
     */
    boolean requestingLocationUpdates;
    /**
     * Most recent fix, from getLastLocation or onLocationChanged; null until one arrives.
     */
    Location lastLocation = null;
    SeekBar seekBar = null;
    /**
     * The position of each id here is the position of that condition in the answers array built by
     * submitReport, so reordering changes what each sent value means.
     */
    int[] checkBoxIds = new int[] {R.id.report_check_hail, R.id.report_check_snow, R.id.report_check_heavy_rain, R.id.report_check_rain, R.id.report_check_strong_wind, R.id.report_check_tornado, R.id.report_check_flood, R.id.report_check_thunderstorm, R.id.report_check_cloudy, R.id.report_check_clear, R.id.report_check_fog, R.id.report_check_frost};
    /**
     * Shared by UploadTask and the send task; each onPreExecute overwrites it with a new dialog.
     */
    ProgressDialog progressDialog = null;
    View rootView = null;
    /**
     * Null means no photo attached, which makes the send button skip the upload; holds the picked
     * URI, then the reduced file's URI once saveReducedPhoto succeeds, and is cleared by
     * setPhotoState(0).
     */
    Uri imageUri = null;
    /**
     * Filled from preferences in uploadReport just before UploadTask starts, and read by its
     * background work.
     */
    String userEmail = "";

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Matches the request code passed to startActivityForResult in takePhoto; other request
        // codes are ignored here.
        if (requestCode == 666)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Uri uri;
                // A gallery pick returns the image as a content URI in getData, while a camera app
                // may return no intent or a capture action; in those cases the picture is in the
                // file at captureUri.
                if (data != null) {
                    String action = data.getAction();
                    if (action != null && action.equals (MediaStore.ACTION_IMAGE_CAPTURE))
                        uri = captureUri;
                    else
                        uri = data.getData();
                }
                else
                    uri = captureUri;

                // Set before decoding so saveReducedPhoto can replace it; if decoding fails,
                // setPhotoState(0) nulls it again, so a send then goes without a photo.
                imageUri = uri;
                if (imageUri == null) {
                    setPhotoState (0);
                    return;
                }

                System.out.println ("dev: " + imageUri.toString());
                // Decodes the full-size image; null here means the URI could not be read.
                Bitmap bitmap = loadBitmap (imageUri);
                if (bitmap != null)
                {
                    // Orientation is read from the picked URI rather than the reduced file, which
                    // is written without rotation metadata by the code below.
                    int rotation = readRotation (imageUri);
                    RotatedBitmap rotatedBitmap = new RotatedBitmap (bitmap, rotation);
                    // On success imageUri now points to the reduced JPEG; if saving fails,
                    // imageUri keeps the picked URI and that is what UploadTask sends.
                    saveReducedPhoto (rotatedBitmap);

                    // Worked example: a 4000x3000 bitmap gives 4000 / 300 = 13.33, so
                    // scaleAndRotate yields about 300x225 before any rotation.
                    float thumbnailScale = computeThumbnailScale (bitmap);
                    Bitmap thumbnailImage = scaleAndRotate (thumbnailScale, rotatedBitmap);

                    if (thumbnailImage != null)
                        showPreview (thumbnailImage);
                    // The photo counts as attached even when no thumbnail could be made.
                    setPhotoState (1);
                }
                else
                    setPhotoState (0);
            }
        }
    }

    /**
     * Both exception types are only logged, so callers see a failed read as a null return.
     */
    private Bitmap loadBitmap (Uri imageUri)
    {
        Bitmap bitmap = null;
        try
        {
            bitmap = MediaStore.Images.Media.getBitmap (getActivity().getContentResolver(), imageUri);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Media store orientation takes precedence; EXIF is read only when the query gave no
     * orientation. If both fail, the rotation is 0.
     */
    private int readRotation (Uri imageUri)
    {
        // Example: a media-store row with orientation 270 gives {0, 270}, so 270 is returned and
        // EXIF is never opened.
        Integer[] info = tryQueryRotation (imageUri);
        if (info [0] == -1)
            info = tryReadExif (imageUri);

        return info [1];
    }

    // [0] is -1 when the orientation could not be read, [1] is the rotation in degrees
    private Integer[] tryReadExif (Uri imageUri)
    {
        // Same two-slot layout as tryQueryRotation, so readRotation can swap one result for the
        // other.
        Integer[] result = new Integer[] {-1, 0};

        try
        {
            // Opens the image by the URI's path, so this reads EXIF from a file on disk such as
            // the one at captureUri.
            ExifInterface exif = new ExifInterface (imageUri.getPath());
            // A missing tag reads as ORIENTATION_NORMAL, which lands in the default branch and
            // gives 0.
            int orientation = exif.getAttributeInt (ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    result [1] = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result [1] = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result [1] = 270;
                    break;
                // Every other value, including mirrored and transposed orientations, is treated as
                // no rotation.
                default:
                    result [1] = 0;
            }

            // Set only after the tag was read, so an IOException leaves [0] at -1 and [1] at 0.
            result [0] = 0;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    // Same layout as tryReadExif, filled from the media store
    private Integer[] tryQueryRotation (Uri imageUri)
    {
        String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION };
        Integer[] result = new Integer[] {-1, 0};
        // A null cursor skips all reads and leaves {-1, 0}, sending readRotation on to the EXIF
        // path.
        Cursor cursor = getActivity().getContentResolver().query (imageUri, projection, null, null, null);
        if (cursor != null)
        {
            try
            {
                // The reads below need a first row with both columns present.
                boolean hasRow = cursor.moveToFirst();
                int dataIndex = cursor.getColumnIndex (projection [0]);
                int orientationIndex = cursor.getColumnIndex (projection [1]);
                if (hasRow && dataIndex != -1 && orientationIndex != -1)
                {
                    int imageOrientation = cursor.getInt (orientationIndex);
                    result [0] = 0;
                    // The orientation column already holds degrees, so it is stored without
                    // conversion.
                    result [1] = imageOrientation;
                }
            }
            finally
            {
                // Closed in finally so the cursor is released even if reading the row throws.
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public View onCreateView (final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        rootView = inflater.inflate (R.layout.fragment_report, container, false);

        // Starting request at a 5000 ms interval; onConnected builds its own before asking for
        // updates.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority (LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval (5000);

        // Built here but connected only in onStart, so connection callbacks can arrive only after
        // the view exists.
        apiClient = new GoogleApiClient.Builder (getActivity()).
            addApi (LocationServices.API).
            addConnectionCallbacks (this).
            addOnConnectionFailedListener (this).
            build ();
        // Makes onConnected request updates on every connect, including reconnects after onStop
        // and onStart.
        requestingLocationUpdates = true;

        seekBar = (SeekBar) rootView.findViewById (R.id.report_seek_strength);
        seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
            {
                // The progress value indexes the labels array, so the seek bar maximum must stay
                // within the array's last index or this lookup throws.
                String[] strengthValues = getResources().getStringArray (R.array.report_strength_labels);
                ((TextView) rootView.findViewById (R.id.report_text_strength)).setText (strengthValues[progress]);
            }

            @Override
            public void onStartTrackingTouch (SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch (SeekBar seekBar)
            {
            }
        });
        // Starts the strength at index 1 of the label array; the same index is what submitReport
        // sends.
        seekBar.setProgress (1);

        // Each box shares one rule: checking a third box disables the others, and unchecking any
        // box enables all of them again. Example: with hail, snow and fog checked the other nine
        // boxes are greyed out; unchecking fog re-enables all twelve.
        for (int i = 0; i < checkBoxIds.length; i++)
        {
            CheckBox cb = (CheckBox) rootView.findViewById (checkBoxIds [i]);
            cb.setOnCheckedChangeListener (new CheckBox.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        int count = countChecked();
                        // Uses >= rather than == so the limit still holds if more boxes were
                        // already checked.
                        if (count >= 3)
                        {
                            disableUncheckedBoxes();
                        }
                    }
                    else
                    {
                        enableAllBoxes();
                    }
                }
            });
        }

        Button sendButton = (Button) rootView.findViewById (R.id.report_button_send);
        sendButton.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                // Order matters: no condition shows an error and sends nothing; no photo sends at
                // once; otherwise the photo is uploaded first and the report follows from
                // UploadTask.
                int checkedCount = countChecked();
                if (checkedCount == 0)
                    MeteoUtils.showAlertDialog (getActivity(), R.string.report_dialog_title, R.string.report_error_no_condition);
                else if (imageUri == null)
                    submitReport (null);
                else
                    uploadReport();
            }
        });

        Button photoButton = (Button) rootView.findViewById (R.id.report_button_photo);
        photoButton.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                takePhoto();
            }
        });

        Button removePhotoButton = (Button) rootView.findViewById (R.id.report_button_remove_photo);
        removePhotoButton.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                // Only detaches the photo from the report; the reduced file written by
                // saveReducedPhoto stays in the report directory.
                setPhotoState (0);
            }
        });

        Button locationSettingsButton = (Button) rootView.findViewById (R.id.report_button_location_settings);
        locationSettingsButton.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                // Opens the system location settings; this button is shown only while
                // onLocationChanged finds GPS off.
                startActivity (new Intent (Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        return rootView;
    }

    /**
     * State 0 means no photo and state 1 means a photo is attached; any other value changes
     * nothing.
     */
    private void setPhotoState (int state)
    {
        if (state == 0)
        {
            Button photoButton = (Button) rootView.findViewById (R.id.report_button_photo);
            photoButton.setText (R.string.report_add_photo);
            Button removeImageButton = (Button) rootView.findViewById (R.id.report_button_remove_photo);
            removeImageButton.setVisibility (View.GONE);
            ImageView imagePreview = (ImageView) rootView.findViewById (R.id.report_image_preview);
            imagePreview.setVisibility (View.GONE);
            // Clearing this makes the send button skip the upload.
            imageUri = null;
        }
        else if (state == 1)
        {
            Button photoButton = (Button) rootView.findViewById (R.id.report_button_photo);
            photoButton.setText (R.string.report_change_photo);
            Button removeImageButton = (Button) rootView.findViewById (R.id.report_button_remove_photo);
            removeImageButton.setVisibility (View.VISIBLE);
            ImageView imagePreview = (ImageView) rootView.findViewById (R.id.report_image_preview);
            imagePreview.setVisibility (View.VISIBLE);
        }
    }

    private void takePhoto()
    {
        // Without storage permission, asks for it with request code 1 and stops;
        // onRequestPermissionsResult calls takePhoto again once it is granted.
        if (ContextCompat.checkSelfPermission (getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions (new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        }

        String folderName = "AndroidMeteoIt";
        // Camera output goes to an app folder under the public Pictures directory, created first
        // so camera apps can write into it.
        String directory = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_PICTURES) + File.separator + folderName + File.separator;
        File newdir = new File (directory);
        newdir.mkdirs();
        // A millisecond timestamp gives each capture its own file name.
        String fileName = System.currentTimeMillis() + ".jpg";
        File newfile = new File (directory, fileName);
        captureUri = Uri.fromFile (newfile);

        List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getActivity().getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities (captureIntent, 0);
        // Builds one explicit intent per activity that handles image capture, each told through
        // EXTRA_OUTPUT to write its picture to captureUri.
        for (ResolveInfo res : listCam)
        {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent (captureIntent);
            intent.setComponent (new ComponentName (res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage (packageName);
            intent.putExtra (MediaStore.EXTRA_OUTPUT, captureUri);
            cameraIntents.add (intent);
        }

        Intent galleryIntent = new Intent();
        galleryIntent.setType ("image/*");
        galleryIntent.setAction (Intent.ACTION_GET_CONTENT);

        // The chooser lists the gallery picker plus the camera intents as extra entries, and
        // whichever the user picks reports back through onActivityResult.
        Intent chooserIntent = Intent.createChooser (galleryIntent, "Select Source");
        chooserIntent.putExtra (Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray (new Parcelable[] {}));

        // Must match the request code checked in onActivityResult.
        startActivityForResult (chooserIntent, 666);
    }

    private void showPreview (Bitmap thumbnailImage)
    {
        ImageView imagePreview = (ImageView) rootView.findViewById (R.id.report_image_preview);
        imagePreview.setVisibility (View.VISIBLE);
        int thumbnailWidth = thumbnailImage.getWidth();
        int thumbnailHeight = thumbnailImage.getHeight();
        int desiredWidth = 300;
        // Keeps the aspect ratio at a width of 300: a 300x225 thumbnail gives 225, a rotated
        // 225x300 one gives 300 * 300 / 225 = 400; integer division drops any fraction.
        int minHeight = (thumbnailHeight * desiredWidth) / thumbnailWidth;
        imagePreview.setMinimumHeight (minHeight);
        imagePreview.setMinimumWidth (desiredWidth);
        imagePreview.setImageBitmap (thumbnailImage);
    }

    /**
     * Looks every box up in rootView on each call, so it always reflects the current check states.
     */
    private int countChecked()
    {
        int result = 0;
        for (int i = 0; i < checkBoxIds.length; ++i)
        {
            CheckBox cb = (CheckBox) rootView.findViewById (checkBoxIds [i]);
            if (cb.isChecked())
                result += 1;
        }

        return result;
    }

    /**
     * Holds a decoded bitmap together with the rotation in degrees still to be applied to it; the
     * bitmap itself is not yet rotated.
     */
    class RotatedBitmap
    {
        public Bitmap bitmap;
        public int rotation;

        public RotatedBitmap (Bitmap bitmap, int rotation)
        {
            this.bitmap = bitmap;
            this.rotation = rotation;
        }
    }

    /**
     * Returns false when the directory or the JPEG cannot be produced, leaving imageUri as it was;
     * onActivityResult goes on either way.
     */
    private boolean saveReducedPhoto (RotatedBitmap rotatedBitmap)
    {
        int reducedImageSize = 1024;
        // Example: a 4000x3000 photo gets scale 4000 / 1024 = 3.90625 and is stored at 1024x768
        // before rotation.
        float imageScale = computeScale (rotatedBitmap.bitmap, reducedImageSize);
        Bitmap bitmap = scaleAndRotate (imageScale, rotatedBitmap);
        File photoDir = MeteoUtils.getOrCreateDir (getActivity(), "report");
        if (photoDir == null)
            return false;
        File photoFile = MeteoUtils.saveBitmapAsJpeg (bitmap, photoDir, "reducedPhoto.jpg");
        if (photoFile == null)
            return false;
        imageUri = Uri.fromFile (photoFile);
        return true;
    }

    private Bitmap scaleAndRotate (float imageScale, RotatedBitmap rotatedBitmap)
    {
        Bitmap bitmap;
        // A scale of exactly 1 reuses the decoded bitmap instead of copying it.
        if (imageScale == 1f)
            bitmap = rotatedBitmap.bitmap;
        else
        {
            // Both sides are divided by the same factor and truncated to whole pixels.
            int height = (int) ((float) rotatedBitmap.bitmap.getHeight() / imageScale);
            int width = (int) ((float) rotatedBitmap.bitmap.getWidth() / imageScale);
            bitmap = Bitmap.createScaledBitmap (rotatedBitmap.bitmap, width, height, false);
        }

        if (rotatedBitmap.rotation != 0)
        {
            Matrix matrix = new Matrix();
            // Rotating after scaling works on the smaller bitmap; for 90 or 270 degrees the output
            // width and height swap.
            matrix.preRotate (rotatedBitmap.rotation);
            bitmap = Bitmap.createBitmap (bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    // Divisor that brings the longer side down to reducedImageSize; 1 when the bitmap already fits
    private float computeScale (Bitmap bitmap, int reducedImageSize)
    {
        float result = 1f;
        if (bitmap.getHeight() > reducedImageSize || bitmap.getWidth() > reducedImageSize)
        {
            result = (float) (Math.max (bitmap.getHeight(), bitmap.getWidth()) / (double) reducedImageSize);
            if (result < 1f)
                result = 1f;
        }
        return result;
    }

    /**
     * Uses the same 300 pixels that showPreview takes as its display width.
     */
    private float computeThumbnailScale (Bitmap bitmap)
    {
        return computeScale (bitmap, 300);
    }

    /**
     * Checked boxes stay enabled so the user can still uncheck one and free a slot.
     */
    private void disableUncheckedBoxes()
    {
        for (int i = 0; i < checkBoxIds.length; ++i)
        {
            CheckBox cb = (CheckBox) rootView.findViewById (checkBoxIds [i]);
            if (!cb.isChecked())
                cb.setEnabled (false);
        }
        TextView maxWeatherString = (TextView) rootView.findViewById (R.id.report_text_max_conditions);
        maxWeatherString.setVisibility (View.VISIBLE);
    }

    /**
     * The notice is made INVISIBLE rather than GONE, so it keeps its space and the layout does not
     * shift.
     */
    private void enableAllBoxes()
    {
        for (int i = 0; i < checkBoxIds.length; ++i)
        {
            CheckBox cb = (CheckBox) rootView.findViewById (checkBoxIds [i]);
            cb.setEnabled (true);
        }
        TextView maxWeatherString = (TextView) rootView.findViewById (R.id.report_text_max_conditions);
        maxWeatherString.setVisibility (View.INVISIBLE);
    }

    @Override
    public void onDestroy()
    {
        // Assumes the host activity is MainActivity, since the cast fails otherwise; turns the
        // drawer indicator back on as the fragment goes away.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.drawerToggle.setDrawerIndicatorEnabled (true);
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Connection is asynchronous; location work starts in onConnected once the client is
        // ready.
        apiClient.connect();
    }

    @Override
    public void onStop()
    {
        // Disconnected before super.onStop, pairing with the connect in onStart.
        apiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnectionFailed (ConnectionResult connectionResult)
    {
        // Resolvable errors start the Play services resolution flow with request code 9000; this
        // fragment's onActivityResult acts only on 666.
        if (connectionResult.hasResolution())
        {
            try
            {
                connectionResult.startResolutionForResult (getActivity(), 9000);
            }
            catch (IntentSender.SendIntentException e)
            {
                e.printStackTrace();
            }
        }
        else {
            // Unresolvable errors go to the Play services error dialog instead.
            int errorCode = connectionResult.getErrorCode();
            showPlayServicesError (errorCode);
        }
    }

    @Override
    public void onConnected (Bundle bundle)
    {
        // May be null when no fix is cached or Play services is missing; showLocation then shows
        // the searching status.
        lastLocation = getLastLocation();
        showLocation (lastLocation);
        if (requestingLocationUpdates)
        {
            // Replaces the request from onCreateView with a 1000 ms interval before asking for
            // updates.
            locationRequest = LocationRequest.create();
            locationRequest.setPriority (LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval (1000);
            LocationServices.FusedLocationApi.requestLocationUpdates (apiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended (int cause)
    {
        Log.i ("ReportEvent", "GoogleApiClient connection has been suspend");
    }

    private void showPlayServicesError (int errorCode)
    {
        // Returns null for codes without a matching dialog, in which case nothing is shown.
        Dialog dialog = com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog (errorCode, getActivity(), 9000);
        if (dialog != null)
        {
            // Wrapped in a dialog fragment so the fragment manager shows and dismisses it.
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();
            errorFragment.setDialog (dialog);
            errorFragment.show (getActivity().getSupportFragmentManager(), "Location Updates");
        }
    }

    private boolean checkPlayServices()
    {
        // Shows the error dialog as a side effect whenever Play services is not available.
        int errorCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable (getActivity());
        if (errorCode == ConnectionResult.SUCCESS)
            return true;
        else {
            showPlayServicesError (errorCode);
            return false;
        }
    }

    /**
     * Null when Play services is unavailable, otherwise whatever last fix the fused provider
     * holds.
     */
    public Location getLastLocation()
    {
        if (checkPlayServices())
            return LocationServices.FusedLocationApi.getLastLocation (apiClient);
        return null;
    }

    @Override
    public void onLocationChanged (Location location)
    {
        // Each fix re-checks the GPS provider, so the off notice and settings button follow the
        // user turning GPS on or off.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService (Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER);

        TextView gpsOffText = (TextView) rootView.findViewById (R.id.report_text_gps_off);
        Button gpsSettingsButton = (Button) rootView.findViewById (R.id.report_button_location_settings);

        gpsOffText.setVisibility (gpsEnabled ? View.GONE : View.VISIBLE);
        gpsSettingsButton.setVisibility (gpsEnabled ? View.GONE : View.VISIBLE);

        lastLocation = location;
        showLocation (location);
    }

    /**
     * A null location only sets the searching status; latitude, longitude and accuracy keep their
     * previous text.
     */
    private void showLocation (Location location)
    {
        if (location != null)
        {
            ((TextView) rootView.findViewById (R.id.report_text_latitude)).setText (String.valueOf (location.getLatitude()));
            ((TextView) rootView.findViewById (R.id.report_text_longitude)).setText (String.valueOf (location.getLongitude()));
            ((TextView) rootView.findViewById (R.id.report_text_accuracy)).setText (String.valueOf (location.getAccuracy()));
            ((TextView) rootView.findViewById (R.id.report_text_location_status)).setText (R.string.report_location_found);
        }
        else
            ((TextView) rootView.findViewById (R.id.report_text_location_status)).setText (R.string.report_location_searching);
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged (newConfig);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // Code 1 comes from takePhoto; a denial or an empty result does nothing.
            case 1:
                if (grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED)
                    takePhoto();
                break;
            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
        }
    }

    /**
     * Uploads the photo at imageUri and, when the server accepts it, passes the returned image URL
     * to submitReport.
     */
    public class UploadTask extends AsyncTask<Void, Integer, Object[]>
    {
        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog (getActivity());
            progressDialog.setIndeterminate (true);
            progressDialog.setMessage (getResources().getString (R.string.report_uploading_photo));
            progressDialog.setCancelable (false);
            // Cancel dismisses the dialog and raises the static cancelled flag in ReportUploader;
            // doInBackground clears the flag at the start of each upload.
            progressDialog.setButton (DialogInterface.BUTTON_POSITIVE, getResources().getString (R.string.report_cancel), new DialogInterface.OnClickListener() { public void onClick (DialogInterface dialog, int which)
            {
                progressDialog.dismiss();
                ReportUploader.cancelled = true;
            }});

            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Object[] doInBackground (Void... args)
        {
            // Reset first so a cancel from an earlier upload does not stop this one.
            ReportUploader.cancelled = false;
            // Passes the task itself so the uploader can report byte counts through
            // reportProgress; the result array holds the status code at [0] and, on success, the
            // image URL at [1].
            return ReportUploader.uploadFile (getActivity(), imageUri, userEmail, this);
        }

        @Override
        protected void onPostExecute (Object[] results)
        {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // Code 0 submits the report with the URL; -1, -2, -3, -5, and -4 or -6 each show their
            // own error; any other code closes the dialog without a message.
            Integer errorCode = (Integer) results [0];
            if (errorCode == 0)
            {
                String imageUrl = (String) results [1];
                submitReport (imageUrl);
            }
            else if (errorCode == -2)
                MeteoUtils.showAlertDialog (getActivity(), R.string.report_dialog_title, R.string.report_error_network);
            else if (errorCode == -1)
                MeteoUtils.showAlertDialog (getActivity(), R.string.report_dialog_title, R.string.report_error_photo_read);
            else if (errorCode == -5)
                MeteoUtils.showAlertDialog (getActivity(), R.string.report_dialog_title, R.string.report_error_not_registered);
            else if (errorCode == -3)
                MeteoUtils.showAlertDialog (getActivity(), R.string.report_dialog_title, R.string.report_error_refused);
            else if (errorCode == -4 || errorCode == -6)
                MeteoUtils.showAlertDialog (getActivity(), R.string.report_dialog_title, R.string.report_error_server);

            super.onPostExecute (results);
        }

        /**
         * Public wrapper because publishProgress is protected and the uploader calls from the
         * background thread.
         */
        public void reportProgress (int bytes)
        {
            publishProgress (bytes);
        }

        protected void onProgressUpdate (Integer... progress)
        {
            // Shows whole kilobytes: 153600 bytes reads as 150 Kb.
            progressDialog.setMessage (getResources().getString (R.string.report_uploading_photo) + ": " + (progress [0] / 1024) + " Kb");
            super.onProgressUpdate (progress);
        }
    }

    private void uploadReport()
    {
        // Missing preference reads as an empty string.
        userEmail = PreferenceManager.getDefaultSharedPreferences (getActivity()).getString ("PREF_USER_EMAIL", "");
        new UploadTask().execute (new Void[] {null, null});
    }

    /**
     * imageUrl is null when the report has no photo.
     */
    private void submitReport (final String imageUrl)
    {
        // With a photo this check runs only after the upload, so a report without a location fix
        // can still upload its photo and then stop here.
        if (lastLocation == null)
        {
            MeteoUtils.showAlertDialog (getActivity(), R.string.report_dialog_title, R.string.report_error_no_location);
            return;
        }

        // One "1" or "0" per box in checkBoxIds order; only hail and fog checked gives
        // 1,0,0,0,0,0,0,0,0,0,1,0.
        final String[] answers = new String[checkBoxIds.length];
        for (int i = 0; i < checkBoxIds.length; ++i)
        {
            CheckBox cb = (CheckBox) rootView.findViewById (checkBoxIds [i]);
            if (cb.isChecked())
                answers [i] = "1";
            else
                answers [i] = "0";
        }

        // All inputs are read here on the UI thread and captured as finals, so the background work
        // does not touch views or lastLocation.
        final String userEmail = PreferenceManager.getDefaultSharedPreferences (getActivity()).getString ("PREF_USER_EMAIL", "");
        final String latitude = String.valueOf (lastLocation.getLatitude());
        final String longitude = String.valueOf (lastLocation.getLongitude());
        // The strength is sent as the seek bar's index, not its label.
        final String seekValue = String.valueOf (seekBar.getProgress());

        new AsyncTask<Void, Integer, Integer>()
        {
            @Override
            protected void onPreExecute()
            {
                progressDialog = new ProgressDialog (getActivity());
                progressDialog.setIndeterminate (true);
                progressDialog.setMessage (getResources().getString (R.string.report_sending));
                progressDialog.setCancelable (false);
                // Cancel only closes the dialog; the send keeps running and onPostExecute still
                // shows its result.
                progressDialog.setButton (DialogInterface.BUTTON_POSITIVE, getResources().getString (R.string.report_cancel), new DialogInterface.OnClickListener() { public void onClick (DialogInterface dialog, int which)
                {
                    progressDialog.dismiss();
                }});

                progressDialog.show();
                super.onPreExecute();
            }

            @Override
            protected Integer doInBackground (Void... args)
            {
                return ReportUploader.sendReport (getActivity(), answers, seekValue, userEmail, latitude, longitude, imageUrl);
            }

            @Override
            protected void onPostExecute (Integer errorCode)
            {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // These codes mean something other than in UploadTask: here -1 is a server error,
                // -3 not registered and -5 refused; any unlisted code, 0 included, is reported as
                // sent.
                if (errorCode == -1)
                    MeteoUtils.showAlertDialog (getActivity(), R.string.report_dialog_title, R.string.report_error_server);
                else if (errorCode == -5)
                    MeteoUtils.showAlertDialog (getActivity(), R.string.report_dialog_title, R.string.report_error_refused);
                else if (errorCode == -4)
                    MeteoUtils.showAlertDialog (getActivity(), R.string.report_dialog_title, R.string.report_error_invalid_data);
                else if (errorCode == -3)
                    MeteoUtils.showAlertDialog (getActivity(), R.string.report_dialog_title, R.string.report_error_not_registered);
                else if (errorCode == -2)
                    MeteoUtils.showAlertDialog (getActivity(), R.string.report_dialog_title, R.string.report_error_network);
                else
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder (getActivity());
                    alertDialog.setTitle (R.string.report_sent_title);
                    alertDialog.setMessage (R.string.report_sent_message);
                    alertDialog.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick (DialogInterface dialog, int which)
                        {
                            // Leaves the report screen by popping the back stack once the user
                            // acknowledges.
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    });
                    alertDialog.show();
                }

                super.onPostExecute (errorCode);
            }

        }.execute (new Void[] {null, null});
    }

    /**
     * Static so the fragment manager can create it without an outer instance; shows whatever
     * dialog was handed to setDialog.
     */
    public static class ErrorDialogFragment extends androidx.fragment.app.DialogFragment
    {
        private Dialog dialog = null;

        @Override
        public Dialog onCreateDialog (Bundle savedInstanceState)
        {
            return dialog;
        }

        public void setDialog (Dialog dialog)
        {
            this.dialog = dialog;
        }
    }
}
