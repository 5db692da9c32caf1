/*
 * A retained fragment that guides the user through claiming a cashback with a photographed
 * receipt. It reports the offer as used, has the user photograph the ticket's front and back,
 * uploads both images, creates the cashback from the offer and the returned receipt id, and checks
 * that the user has bank details before a final dialog. run() always starts the first step whose
 * progress field is still unset. Each API callback sets its field and calls run() again, while
 * camera and bank details results only store state and leave the next step to onResume. The
 * progress fields are saved to and restored from the instance state bundle.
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

public class OfferUseCashbackTicketFragment extends SelretoFragment {

    private String offerId;
    /**
     * Set once the use endpoint answers without an error for ApiErrorHelper to show; until then
     * run() calls it first.
     */
    private boolean useCalled;
    /**
     * File returned by TakePictureActivity for the front side; null means the photo has not been
     * taken yet.
     */
    private File imageFileFront;
    private File imageFileBack;
    /**
     * Id from the upload response; once non-null, run() moves past the upload step.
     */
    private String receiptId;
    /**
     * Filled from the result for request code 1 and kept across saved state.
     */
    private ArrayList<String> offerIds;
    /**
     * Opened by createCashback and left showing into checkBankDetails, which dismisses it, so one
     * spinner covers both calls.
     */
    private ProgressDialog sendTicketDialog;
    private boolean hasBankDetails;
    /**
     * Set after the POST to cashbacks succeeds, not after the upload.
     */
    private boolean hasCreatedReceipt;
    /**
     * Not written to the bundle, so a restored instance starts at false and its first resume runs
     * the pending step.
     */
    private boolean stepStarted;

    /**
     * The offer id goes under "offer_id", the key onCreate reads back.
     */
    public static Bundle createArguments(String offerId) {
        Bundle arguments = new Bundle();
        arguments.putString("offer_id", offerId);
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        offerId = getArguments().getString("offer_id");
        useCalled = false;
        imageFileFront = null;
        imageFileBack = null;
        receiptId = null;
        offerIds = null;
        hasBankDetails = false;
        hasCreatedReceipt = false;
        // A retained instance keeps its fields, including stepStarted, across configuration
        // changes without a new onCreate, so the bundle is only read when the system recreates the
        // fragment.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            useCalled = savedInstanceState.getBoolean("use_called");
            imageFileFront = (File) savedInstanceState.getSerializable("image_file_front");
            imageFileBack = (File) savedInstanceState.getSerializable("image_file_back");
            receiptId = savedInstanceState.getString("receipt_id");
            offerIds = savedInstanceState.getStringArrayList("offer_ids");
            hasBankDetails = savedInstanceState.getBoolean("has_bank_details");
            hasCreatedReceipt = savedInstanceState.getBoolean("has_created_receipt");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        stepStarted = false;
        // Codes 3 and 4 come from takePicture for front and back, and code 2 from openBankDetails.
        // Code 1 fills offerIds. The handlers only store results, and onResume runs the next step.
        if (requestCode == 3) {
            onTakePictureResult(resultCode, data, TypeImage.FRONT);
        } else if (requestCode == 4) {
            onTakePictureResult(resultCode, data, TypeImage.BACK);
        } else if (requestCode == 1) {
            onResultOffers(resultCode, data);
        } else if (requestCode == 2) {
            onBankDetailsResult(resultCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume re-enters the flow at the first unfinished step after returning from the camera
        // or the bank details screen, or on a new or reattached instance. A step this instance
        // started is otherwise still running or showing its dialog, so it is not started again.
        if (!stepStarted) {
            run();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detaching cancels this fragment's calls, and its dialogs go with the old activity, so the
        // retained instance starts the pending step again on its next resume.
        stepStarted = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the ones read in onCreate.
        outState.putBoolean("use_called", useCalled);
        outState.putSerializable("image_file_front", imageFileFront);
        outState.putSerializable("image_file_back", imageFileBack);
        outState.putString("receipt_id", receiptId);
        outState.putStringArrayList("offer_ids", offerIds);
        outState.putBoolean("has_bank_details", hasBankDetails);
        outState.putBoolean("has_created_receipt", hasCreatedReceipt);
    }

    private void run() {
        // Once a cancel path has called finish, no further step is started.
        if (getActivity().isFinishing()) {
            return;
        }        
        // Set before the step begins so that a resume while its dialog or call is pending does not
        // start it a second time.
        stepStarted = true;
        if (!useCalled) {
            // Step 1: Call API use endpoint
            callUse();
        } else if (imageFileFront == null) {
            // Step 2: Take picture of ticket: Front
            showImageExplanation(TypeImage.FRONT);
        } else if (imageFileBack == null) {
            // Step 3: Take picture of ticket: Back
            showImageExplanation(TypeImage.BACK);
        } else if (receiptId == null) {
            // Step 4: Send pictures to API
            createReceipt();
        } else if (!hasCreatedReceipt) {
            // Step 5: Create the cashback linking the offer to the uploaded receipt.
            createCashback();
        } else if (!hasBankDetails) {
            // Step 6: Make sure the user has bank details.
            checkBankDetails();
        } else {
            // Step 7: Tell the user the cashback is done.
            finishCashback();
        }
    }

    private void callUse() {
        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.text_please_wait), true);
        // The current location is sent as the lat and lon form fields.
        Location location = getSelreto().getLocationManager().getLocation();
        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
        builder.url().addPathSegment("offers").addPathSegment(offerId).addPathSegment("use").addPathSegment("cashback").addPathSegment("receipt");
        builder.request().post(new FormBody.Builder()
                .add("lat", Double.toString(location.getLatitude()))
                .add("lon", Double.toString(location.getLongitude()))
                .build());
        // Only a 204 reply counts as success, so the result carries no body (Void).
        Api.Call call = builder.tag(this).expectedStatusCode(204).build();
        call.execute(new Api.Callback<Void>() {
            @Override
            protected void onResult(Api.Result<Void> result) {
                progressDialog.dismiss();
                onApiResultUse(result);
            }
        });
    }

    /**
     * handle returns false when there is no error to show. Only then is the flag set and run()
     * moves on to the front photo.
     */
    private void onApiResultUse(Api.Result<Void> result) {
        if (!ApiErrorHelper.handle(getContext(), result, new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity()))) {
            useCalled = true;
            run();
        }
    }

    /**
     * Not cancelable, so OK is the only way out. Its request code (3 for front, 4 for back) is the
     * one onActivityResult maps back to the same side.
     */
    private void showImageExplanation(TypeImage typeImage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (typeImage == TypeImage.BACK) {
            builder.setTitle(R.string.fragment_offer_use_cashback_receipt_image_explanation_title_ticket_back);
            builder.setMessage(HtmlHelper.fromHtml(getString(R.string.fragment_offer_use_cashback_receipt_image_explanation_message_back)));
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    takePicture(4);
                }
            });
        } else {
            builder.setTitle(R.string.fragment_offer_use_cashback_receipt_image_explanation_title_ticket_front);
            builder.setMessage(HtmlHelper.fromHtml(getString(R.string.fragment_offer_use_cashback_receipt_image_explanation_message_front)));
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    takePicture(3);
                }
            });
        }
        builder.setCancelable(false);
        builder.show();
    }

    private void takePicture(int requestCodeImage) {
        startActivityForResult(TakePictureActivity.createIntentDefaultResize(getContext()), requestCodeImage);
    }

    /**
     * A cancel or a missing result finishes the activity. Otherwise the file from the "file" extra
     * fills the matching field.
     */
    private void onTakePictureResult(int resultCode, Intent data, TypeImage typeImage) {
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            getActivity().finish();
        } else {
            if (typeImage == TypeImage.BACK) {
                imageFileBack = (File) data.getSerializableExtra("file");
            } else {
                imageFileFront = (File) data.getSerializableExtra("file");
            }
        }
    }

    private enum TypeImage {
        FRONT,
        BACK
    }

    /**
     * The dialog is created before the request body so that ProgressRequestBody can report upload
     * progress into it. Its Cancel button stops the call, deletes both photos and finishes the
     * activity.
     */
    private void createReceipt() {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
        builder.url().addPathSegment("cashbacks").addPathSegment("receipts-multi-image");
        // A multipart form with two JPEG parts, "front" and "back", each sent under its file's own
        // name.
        RequestBody requestBody = ProgressRequestBody.attach(new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("front", imageFileFront.getName(), RequestBody.create(MediaType.parse("image/jpeg"), imageFileFront))
                .addFormDataPart("back", imageFileBack.getName(), RequestBody.create(MediaType.parse("image/jpeg"), imageFileBack))
                .build(), progressDialog);
        builder.request().post(requestBody);
        // Expects 200 with a Cashback.Receipt body, whose id becomes receiptId.
        final Api.Call call = builder.tag(this).expectedStatusCode(200).build();
        progressDialog.setMessage(getString(R.string.fragment_offer_use_cashback_receipt_create_receipt_progress_message));
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                call.cancel();
                cleanImageFiles();
                getActivity().finish();
            }
        });
        progressDialog.show();
        call.execute(new Api.Callback<Cashback.Receipt>() {
            @Override
            protected void onResult(Api.Result<Cashback.Receipt> result) {
                progressDialog.dismiss();
                onApiResultReceiptCreate(result);
            }
        });
    }

    /**
     * On an error, OK calls run() again, which retries the upload because receiptId is still null,
     * and Cancel deletes the photos and finishes. On success the photos are no longer needed, so
     * they are deleted before the receipt id is stored.
     */
    private void onApiResultReceiptCreate(Api.Result<Cashback.Receipt> result) {
        if (!ApiErrorHelper.handle(getContext(), result, new ApiErrorHelper.AlertDialogConfigurator() {
            @Override
            public void configureAlertDialog(AlertDialog.Builder builder) {
                builder.setMessage(R.string.fragment_offer_use_cashback_receipt_create_receipt_error);
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        run();
                    }
                });
                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cleanImageFiles();
                        getActivity().finish();
                    }
                });
                builder.setCancelable(false);
            }
        })) {
            cleanImageFiles();
            receiptId = result.data.id;
            run();
        }
    }

    /**
     * Deletes both photos on the thread pool, so both fields must be non-null. The fields are not
     * cleared, so run() still treats the photo steps as done.
     */
    private void cleanImageFiles() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                imageFileFront.delete();
                imageFileBack.delete();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onResultOffers(int resultCode, Intent data) {
        // A cancel or a missing result finishes the activity instead of storing the list.
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            getActivity().finish();
        } else {
            offerIds = data.getStringArrayListExtra("offer_ids");
        }
    }
    
    
    /**
     * POSTs the offer and receipt ids to cashbacks. The progress dialog is kept in
     * sendTicketDialog and not dismissed here.
     */
    private void createCashback() {
        sendTicketDialog = ProgressDialog.show(getContext(), null, getString(R.string.text_please_wait), true);
        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
        builder.url().addPathSegment("cashbacks");
        builder.request().post(new FormBody.Builder()
                .add("offer", offerId)
                .add("receipt", receiptId)
                .build());
        builder.tag(this).expectedStatusCode(200).build().execute(new Api.Callback<Cashback>() {
            @Override
            protected void onResult(Api.Result<Cashback> result) {
                onApiResultCashbackCreate(result, offerId);
            }
        });
    }

    /**
     * An error shows the duplicate message, and its OK deletes the photos and finishes. On success
     * hasCreatedReceipt is set and run() goes on to checkBankDetails while the spinner is still
     * showing.
     */
    private void onApiResultCashbackCreate(Api.Result<Cashback> result, String offerId) {
        if (!ApiErrorHelper.handle(getContext(), result, new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity()) {
            @Override
            public void configureAlertDialog(AlertDialog.Builder builder) {
                builder.setMessage(R.string.fragment_offer_use_cashback_receipt_create_receipt_duplicate);
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cleanImageFiles();
                        // Qualified so that getActivity refers to the fragment from inside the
                        // nested anonymous classes.
                        OfferUseCashbackTicketFragment.this.getActivity().finish();
                    }
                });
                builder.setCancelable(false);
            }
        })) {
            hasCreatedReceipt = true;
            run();
        }
    }

    private void checkBankDetails() {
        // Rebuilt from saved state after the cashback was created, this instance has no dialog yet.
        if (sendTicketDialog == null) {
            sendTicketDialog = ProgressDialog.show(getContext(), null, getString(R.string.text_please_wait), true);
        }
        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
        // Fetches the signed-in user from users/me to read its bankDetails.
        builder.url().addPathSegment("users").addPathSegment("me");
        builder.tag(this).expectedStatusCode(200).build().execute(new Api.Callback<User>() {
            @Override
            protected void onResult(Api.Result<User> result) {
                sendTicketDialog.dismiss();
                onApiResultBankDetails(result);
            }
        });
    }

    private void onApiResultBankDetails(Api.Result<User> result) {
        if (!ApiErrorHelper.handle(getContext(), result, new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity()))) {
            // A user with bankDetails goes straight to finishCashback through run(). Otherwise the
            // prompt is shown, and stepStarted stays true so a resume does not refetch the user.
            hasBankDetails = result.data.bankDetails != null;
            if (hasBankDetails) {
                run();
            } else {
                openBankDetails();
            }
        }
    }

    private void openBankDetails() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.fragment_offer_use_cashback_receipt_bank_details);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Request code 2 returns through onBankDetailsResult.
                startActivityForResult(new Intent(getContext(), BankDetailsActivity.class), 2);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void onBankDetailsResult(int resultCode) {
        // Any result other than cancel counts as details entered, without refetching the user, so
        // the next resume goes straight to finishCashback.
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else {
            hasBankDetails = true;
        }
    }
    
    /**
     * The last step. Its only button finishes the host activity.
     */
    private void finishCashback() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.fragment_offer_use_cashback_receipt_finish_title);
        builder.setMessage(R.string.fragment_offer_use_cashback_receipt_finish_message);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
}
