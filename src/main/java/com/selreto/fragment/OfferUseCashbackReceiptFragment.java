/*
 * Runs a multi-step cashback-by-receipt flow as a resumable state machine. run() checks the
 * progress fields in order and starts the first unfinished step: the use call, the receipt photo,
 * the receipt upload, offer selection, one cashback per chosen offer, then a bank-details check.
 * API callbacks record progress and call run() again, while activity results only set fields and
 * leave onResume to call run(). The progress fields go into the saved state and are read back in
 * onCreate, so a recreated fragment picks up at the same step.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.selreto.activity.BankDetailsActivity;
import com.selreto.activity.CashbackOffersActivity;
import com.selreto.activity.TakePictureActivity;
import com.selreto.api.Api;
import com.selreto.api.model.Cashback;
import com.selreto.api.model.User;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.HtmlHelper;
import com.selreto.util.ProgressRequestBody;

import java.io.File;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class OfferUseCashbackReceiptFragment extends SelretoFragment {

    /**
     * Builds the arguments read in onCreate, which calls getArguments().getString("offer_id") with
     * no null check, so the fragment has to be created with this bundle.
     */
    public static Bundle createArguments(String offerId) {
        Bundle parameters = new Bundle();
        parameters.putString("offer_id", offerId);
        return parameters;
    }

    /**
     * Request codes let onActivityResult tell the picture, offer list and bank details screens
     * apart.
     */
    private static final int REQUEST_CODE_TAKE_PICTURE = 0;
    private static final int REQUEST_CODE_OFFERS = 1;
    private static final int REQUEST_CODE_BANK_DETAILS = 2;

    /**
     * Offer the flow starts from; it is sent in the use call path and to the offer list screen.
     */
    private String offerId;
    /**
     * Set to true only once the use call has succeeded.
     */
    private boolean useCalled;
    private File imageFile;
    /**
     * Receipt id returned by the upload; it is posted with every cashback request.
     */
    private String receiptId;
    /**
     * Null means offers have not been picked yet; an empty list means every picked offer already
     * got its cashback.
     */
    private ArrayList<String> offerIds;
    private boolean hasBankDetails;
    /**
     * Unlike the other progress fields it is not saved, so a recreated fragment starts with false
     * and its first resume starts the current step again.
     */
    private boolean stepStarted;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure
        offerId = getArguments().getString("offer_id");

        // Restore state
        useCalled = false;
        // The defaults describe a fresh start, so run() begins with the use call unless saved
        // state overrides them.
        imageFile = null;
        receiptId = null;
        offerIds = null;
        hasBankDetails = false;
        if (savedInstanceState != null) {
            useCalled = savedInstanceState.getBoolean("use_called");
            // File is Serializable, which is why it can travel through the saved state bundle.
            imageFile = (File) savedInstanceState.getSerializable("image_file");
            receiptId = savedInstanceState.getString("receipt_id");
            offerIds = savedInstanceState.getStringArrayList("offer_ids");
            hasBankDetails = savedInstanceState.getBoolean("has_bank_details");
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The screen the step waited for has answered, so the next resume goes on with the flow
        stepStarted = false;

        // Process result
        if (requestCode == REQUEST_CODE_TAKE_PICTURE)
            onTakePictureResult(resultCode, data);
        else if (requestCode == REQUEST_CODE_OFFERS)
            onResultOffers(resultCode, data);
        else if (requestCode == REQUEST_CODE_BANK_DETAILS)
            onBankDetailsResult(resultCode);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        // Activity results arrive before onResume, so the result handlers only set fields and this
        // call moves on to the next step. A step this instance started, and that no screen answered,
        // is still running or showing its dialog, so it is not started again.
        super.onResume();

        // Call run to continue progress
        if (!stepStarted)
            run();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read in onCreate, or restored progress would be lost.
        super.onSaveInstanceState(outState);

        // Save state
        outState.putBoolean("use_called", useCalled);
        outState.putSerializable("image_file", imageFile);
        outState.putString("receipt_id", receiptId);
        outState.putStringArrayList("offer_ids", offerIds);
        outState.putBoolean("has_bank_details", hasBankDetails);
    }



    /**
     * Each test checks the field set by the step before it, so the order of the branches is the
     * order of the flow. For example, a restore with useCalled true, an image file and no
     * receiptId uploads the receipt again without repeating the use call or the photo.
     */
    private void run() {
        // Abort if finishing
        if (getActivity().isFinishing())
            return;

        // Mark a step as started
        stepStarted = true;

        // Launch proper action
        if (!useCalled)
            callUse();
        else if (imageFile == null)
            showImageExplanation();
        else if (receiptId == null)
            createReceipt();
        else if (offerIds == null)
            openOffers();
        else if (!offerIds.isEmpty())
            createCashback();
        else if (!hasBankDetails)
            checkBankDetails();
        else
            finishCashback();
    }

    /**
     * Posts the current latitude and longitude from the location manager as form fields. The
     * indeterminate progress dialog stays up until the callback dismisses it.
     */
    private void callUse() {
        // Create progress dialog
        ProgressDialog progressDialog =
                ProgressDialog.show(getContext(), null, getString(R.string.text_please_wait), true);

        // Get location
        Location location = getSelreto().getLocationManager().getLocation();

        // Create call
        Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();
        // Builds the path offers/<offerId>/use/cashback/receipt.
        callBuilder.url().addPathSegment("offers").addPathSegment(offerId).addPathSegment("use")
                .addPathSegment("cashback").addPathSegment("receipt");
        callBuilder.request().post(new FormBody.Builder()
                .add("lat", Double.toString(location.getLatitude()))
                .add("lon", Double.toString(location.getLongitude()))
                .build());
        // The call expects a 204 status and a Void result, so no response body is read.
        Api.Call call = callBuilder.tag(this).expectedStatusCode(204).build();

        // Launch call
        call.execute(new Api.Callback<Void>() {
            @Override
            protected void onResult(Api.Result<Void> result) {
                // Dismiss progress dialog
                progressDialog.dismiss();

                // Process result
                onApiResultUse(result);
            }
        });
    }

    /**
     * When ApiErrorHelper.handle reports an error, its dialog is built with
     * ActivityFinishAlertDialogConfigurator and the flow stops here. Otherwise the flag moves
     * run() on to the photo step.
     */
    private void onApiResultUse(Api.Result<Void> result) {
        // Handle API call error
        if (ApiErrorHelper.handle(getContext(), result,
                new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity())))
            return;

        // Set flag
        useCalled = true;

        // Call run to continue progress
        run();
    }

    /**
     * The dialog cannot be cancelled, so its OK button is the only way forward. stepStarted stays
     * true while it shows, so a resume does not stack a second dialog.
     */
    private void showImageExplanation() {
        // Create dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Configure dialog builder
        builder.setTitle(R.string.fragment_offer_use_cashback_receipt_image_explanation_title);
        builder.setMessage(HtmlHelper.fromHtml(
                getString(R.string.fragment_offer_use_cashback_receipt_image_explanation_message)));
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Open take picture screen
                takePicture();
            }
        });
        builder.setCancelable(false);

        // Create and show dialog
        builder.show();
    }

    /**
     * The picture screen answers through onActivityResult under REQUEST_CODE_TAKE_PICTURE.
     */
    private void takePicture() {
        // Create intent
        Intent intent = TakePictureActivity.createIntentDefaultResize(getContext());

        // Start activity
        startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
    }

    /**
     * Any result other than RESULT_CANCELED counts as success when data is present. The file is
     * only stored here; the following onResume calls run(), which then uploads it.
     */
    private void onTakePictureResult(int resultCode, Intent data) {
        // Leave screen on canceled or missing data
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            getActivity().finish();
            return;
        }

        // Set image file
        imageFile = (File) data.getSerializableExtra("file");
    }

    /**
     * Uploads the picture as a multipart form part named "image" with type image/jpeg. The dialog
     * is created before the call so the request body can be wrapped with it, and configured after
     * the call is built so that its Cancel button can reference that call.
     */
    private void createReceipt() {
        // Create progress dialog
        final ProgressDialog progressDialog = new ProgressDialog(getContext());

        // Create call
        Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();
        callBuilder.url().addPathSegment("cashbacks").addPathSegment("receipts");
        callBuilder.request().post(ProgressRequestBody.attach(new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", imageFile.getName(), RequestBody
                        .create(MediaType.parse("image/jpeg"), imageFile))
                .build(), progressDialog));
        // The call is final because the Cancel listener below captures it.
        final Api.Call call = callBuilder.tag(this).expectedStatusCode(200).build();

        // Configure progress dialog
        progressDialog.setMessage(
                getString(R.string.fragment_offer_use_cashback_receipt_create_receipt_progress_message));
        progressDialog.setCancelable(false);
        // Cancelling aborts the upload, deletes the picture in the background and finishes the
        // activity.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel call
                        call.cancel();

                        // Cleanup image file and stop flow
                        cleanImageFile();
                        getActivity().finish();
                    }
                });

        // Show progress dialog
        progressDialog.show();

        // Launch call
        call.execute(new Api.Callback<Cashback.Receipt>() {
            @Override
            protected void onResult(Api.Result<Cashback.Receipt> result) {
                // Dismiss progress dialog
                progressDialog.dismiss();

                // Process result
                onApiResultReceiptCreate(result);
            }
        });
    }

    /**
     * On an error the dialog's OK button calls run() again. receiptId is still null and imageFile
     * is still set, so this retries the upload with the same picture. Its Cancel button deletes
     * the picture and leaves the screen.
     */
    private void onApiResultReceiptCreate(Api.Result<Cashback.Receipt> result) {
        // Handle API call error
        if (ApiErrorHelper.handle(getContext(), result, new ApiErrorHelper.AlertDialogConfigurator() {
            @Override
            public void configureAlertDialog(AlertDialog.Builder builder) {
                // Configure dialog
                builder.setMessage(R.string.fragment_offer_use_cashback_receipt_create_receipt_error);
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry operation
                        run();
                    }
                });
                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleanup image file and stop flow
                        cleanImageFile();
                        getActivity().finish();
                    }
                });
                builder.setCancelable(false);
            }
        }))
            return;

        // Cleanup image file
        cleanImageFile();

        // Set receipt
        receiptId = result.data.id;

        // Call run to continue progress
        run();
    }

    /**
     * The deletion runs on the thread pool so file I/O stays off the main thread. It reads the
     * imageFile field when the task runs.
     */
    private void cleanImageFile() {
        // Delete file in background
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                imageFile.delete();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The offer list gets the starting offer id and answers under REQUEST_CODE_OFFERS.
     */
    private void openOffers() {
        // Open offer list
        Intent intent = CashbackOffersActivity.createIntent(getContext(), offerId);
        startActivityForResult(intent, REQUEST_CODE_OFFERS);
    }

    /**
     * getStringArrayListExtra returns null when the extra is absent, in which case offerIds stays
     * null and the next run() opens the offer list again.
     */
    private void onResultOffers(int resultCode, Intent data) {
        // Leave screen on canceled or missing data
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            getActivity().finish();
            return;
        }

        // Set offer ids
        offerIds = data.getStringArrayListExtra("offer_ids");
    }

    /**
     * Sends one cashback per call, always for the first remaining id, together with receiptId. For
     * example, with [a, b] it posts a; on success a is removed and run() posts b. The now-empty
     * list then leads to the bank-details check. The local offerId hides the field of the same
     * name.
     */
    private void createCashback() {
        // Get offer id
        final String offerId = offerIds.get(0);

        // Create progress dialog
        ProgressDialog progressDialog =
                ProgressDialog.show(getContext(), null, getString(R.string.text_please_wait), true);

        // Create call
        Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();
        // Posts to the cashbacks path with form fields offer and receipt.
        callBuilder.url().addPathSegment("cashbacks");
        callBuilder.request().post(new FormBody.Builder()
                .add("offer", offerId)
                .add("receipt", receiptId)
                .build());
        Api.Call call = callBuilder.tag(this).expectedStatusCode(200, 400).build();

        // Launch call
        call.execute(new Api.Callback<Cashback>() {
            @Override
            protected void onResult(Api.Result<Cashback> result) {
                // Hide progress dialog
                progressDialog.dismiss();

                // Process result
                onApiResultCashbackCreate(result, offerId);
            }
        });
    }

    /**
     * The id is removed by value through remove(Object), because offerId is a String and not an
     * index. With duplicate ids only the first match is removed, so the same offer would be posted
     * again.
     */
    private void onApiResultCashbackCreate(Api.Result<Cashback> result, String offerId) {
        // Handle API call error
        if (ApiErrorHelper.handle(getContext(), result,
                new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity())))
            return;

        // Remove offer
        offerIds.remove(offerId);

        // Call run to continue progress
        run();
    }

    /**
     * Reads the current user from users/me to learn whether bank details exist.
     */
    private void checkBankDetails() {
        // Create progress dialog
        ProgressDialog progressDialog =
                ProgressDialog.show(getContext(), null, getString(R.string.text_please_wait), true);

        // Create call
        Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();
        // The path is users/me; the request has no body.
        callBuilder.url().addPathSegment("users").addPathSegment("me");
        Api.Call call = callBuilder.tag(this).expectedStatusCode(200).build();

        // Launch call
        call.execute(new Api.Callback<User>() {
            @Override
            protected void onResult(Api.Result<User> result) {
                // Hide progress dialog
                progressDialog.dismiss();

                // Process result
                onApiResultBankDetails(result);
            }
        });
    }

    /**
     * A non-null bankDetails sets the flag, and run() then reaches the final dialog. Otherwise the
     * prompt opens, while stepStarted stays true so a resume does not restart the check.
     */
    private void onApiResultBankDetails(Api.Result<User> result) {
        // Handle API call error
        if (ApiErrorHelper.handle(getContext(), result,
                new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity())))
            return;

        // Set flag
        hasBankDetails = result.data.bankDetails != null;

        // Open bank details or continue progress
        if (hasBankDetails)
            run();
        else
            openBankDetails();
    }

    /**
     * The prompt cannot be cancelled, and its only button opens the bank details screen.
     */
    private void openBankDetails() {
        // Create dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Configure dialog builder
        builder.setMessage(R.string.fragment_offer_use_cashback_receipt_bank_details);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Open bank details
                startActivityForResult(new Intent(getContext(), BankDetailsActivity.class),
                        REQUEST_CODE_BANK_DETAILS);
            }
        });
        builder.setCancelable(false);

        // Create and show dialog
        builder.show();
    }

    /**
     * Any result code other than RESULT_CANCELED counts as details saved. The next resume then
     * calls run(), which shows the finish dialog.
     */
    private void onBankDetailsResult(int resultCode) {
        // Leave screen on canceled
        if (resultCode == Activity.RESULT_CANCELED)
            getActivity().finish();
        else
            hasBankDetails = true;
    }

    /**
     * This is the last step: every progress field is set, so any later run() shows this dialog
     * again. Its OK button finishes the activity.
     */
    private void finishCashback() {
        // Create dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Configure dialog builder
        builder.setTitle(R.string.fragment_offer_use_cashback_receipt_finish_title);
        builder.setMessage(R.string.fragment_offer_use_cashback_receipt_finish_message);
        // Only this button closes the screen, because the dialog is not cancelable.
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Close screen
                getActivity().finish();
            }
        });
        builder.setCancelable(false);

        // Create and show dialog
        builder.show();
    }

}
