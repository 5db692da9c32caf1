/*
 * Takes one photo for the host activity: it gets the camera permission, has a camera app write the
 * image to a new file in the app's external pictures directory, may resize that file, and then
 * finishes the activity with the file as a RESULT_OK extra. run() is called on each resume and
 * after a resize, and it picks the next step from the taken and resized flags. The result handlers
 * only set flags or finish, so the next resume continues the sequence. The instance is retained,
 * and its progress is also saved in the instance state so a recreated fragment picks up where it
 * was.
 */
package com.selreto.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;

import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ImageFileHelper;
import com.selreto.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TakePictureFragment extends SelretoFragment {
    private Context context;

    /**
     * Resize limits, format and quality from the arguments; a zero or null in any of them means
     * the picture is returned unresized.
     */
    private int maxWidth;
    private int maxHeight;
    private Bitmap.CompressFormat format;
    private int quality;

    /**
     * Target the camera writes to and the file handed back; it is created when the capture starts.
     */
    private File file;
    private boolean taken;
    private boolean resized;

    /**
     * Replaced each time a dialog is shown, so the resize callback dismisses whichever dialog is
     * current when it completes.
     */
    private ProgressDialog progressDialog;
    private Boolean isTaskRunning = false;


    /**
     * The keys must match the ones onCreate reads.
     */
    public static Bundle createArguments(int maxWidth, int maxHeight, Bitmap.CompressFormat format, int quality) {
        Bundle arguments = new Bundle();
        arguments.putInt("max_width", maxWidth);
        arguments.putInt("max_height", maxHeight);
        arguments.putSerializable("format", format);
        arguments.putInt("quality", quality);
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxWidth = 0;
        maxHeight = 0;
        format = null;
        quality = 0;

        // Set here as well as in onAttach; run and onResized cast it to the activity.
        context = getContext();
        setRetainInstance(true);

        Bundle arguments = getArguments();
        if (arguments != null) {
            maxWidth = arguments.getInt("max_width");
            maxHeight = arguments.getInt("max_height");
            format = (Bitmap.CompressFormat) arguments.getSerializable("format");
            quality = arguments.getInt("quality");
        }

        file = null;
        taken = false;
        resized = false;
        if (savedInstanceState != null) {
            file = (File) savedInstanceState.getSerializable("file");
            taken = savedInstanceState.getBoolean("taken");
            resized = savedInstanceState.getBoolean("resized");

            // onCreate runs again only when the retained instance was lost, so a resize that was
            // in progress is started over on the saved file.
            if (savedInstanceState.getBoolean("taskRunning", false))
                resize();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 0 is the camera permission request from requestPermissionCamera.
            case 0:
                onRequestPermissionCameraResult(grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 1 is the capture started by takePicture.
            case 1:
                onTakePictureResult(resultCode);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        run();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog belongs to the activity, which may be destroyed while the retained fragment
        // goes on; run shows it again on resume while the resize runs.
        if (isTaskRunning)
            progressDialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("file", file);
        outState.putBoolean("taken", taken);
        outState.putBoolean("resized", resized);

        // Only a running resize is recorded; onCreate restarts it from the saved file.
        if (isTaskRunning)
            outState.putBoolean("taskRunning", true);
    }


    /**
     * Runs the first unfinished step in the order permission, capture, resize, return. A finishing
     * activity stops the sequence. A resize that is still running is not started again; only its
     * dialog is shown again.
     */
    private void run() {
        if (((Activity) context).isFinishing())
            return;

        if (!hasPermissionCamera()) {
            requestPermissionCamera();
            return;
        }
        if (!taken) {
            takePicture();
            return;
        }
        if (!resized) {
            // If onPause dismissed the dialog, a new one is shown for the resize still in flight
            // instead of starting a second resize.
            if (!isTaskRunning)
                resize();
            else if (!progressDialog.isShowing())
                progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.text_please_wait), true);
            return;
        }
        returnResult();
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }


    private boolean hasPermissionCamera() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionCamera() {
        requestPermissions(new String[] {Manifest.permission.CAMERA}, 0);
    }

    private void onRequestPermissionCameraResult(int[] grantResults) {
        // An empty result counts as refusal, so an interrupted request also finishes the activity.
        if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            getActivity().finish();
    }


    private void takePicture() {
        file = createFile();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to this file, so the data intent of the result is never
        // read.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            Log.e(e);
            getActivity().finish();
        }
    }

    private File createFile() {
        File directory = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The name is picture_ plus a yyyyMMdd_HHmmss timestamp in the default locale, with a .jpg
        // extension.
        String fileName = "picture_" + timeStamp + ".jpg";
        return new File(directory, fileName);
    }

    private void onTakePictureResult(int resultCode) {
        if (resultCode != Activity.RESULT_OK) {
            getActivity().finish();
            return;
        }
        // Only the flag is set; the resume that follows re-enters run, which moves on to the
        // resize.
        taken = true;
    }


    private void resize() {
        // For example, arguments from createArguments(0, 0, null, 0), or no arguments at all, go
        // straight to onResized(null), which marks the picture resized and returns it as taken.
        if (maxWidth == 0 || maxHeight == 0 || format == null || quality == 0) {
            onResized(null);
            return;
        }

        progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.text_please_wait), true);

        isTaskRunning = true;
        ImageFileHelper.resizeFileAsync(file, maxWidth, maxHeight, format, quality, new ImageFileHelper.Callback() {
            @Override
            public void onResized(Exception e) {
                // The dialog is dismissed and the flag cleared before continuing, so the run
                // called from onResized goes on to return the result instead of showing the dialog
                // again.
                progressDialog.dismiss();
                isTaskRunning = false;
                TakePictureFragment.this.onResized(e);
            }
        });
    }

    private void onResized(Exception e) {
        // On failure, the activity finishes without a result, as when the camera is cancelled.
        if (e != null) {
            Log.e(e);
            ((Activity) context).finish();
            return;
        }
        // With resized set, this run call reaches returnResult.
        resized = true;
        run();
    }


    private void returnResult() {
        Intent result = new Intent();
        // The File is stored as a Serializable extra under "file" for the calling activity to
        // read.
        result.putExtra("file", file);
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }
}
