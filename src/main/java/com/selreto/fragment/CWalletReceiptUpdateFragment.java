/*
 * Drives a receipt update as a chain of screens: every resume calls run, which reads the progress
 * flags and starts the first unfinished step. The steps are a repayment-method check (request code
 * 0), then a picture screen (request code 1), then a multipart upload of the chosen pictures.
 * Android delivers onActivityResult before onResume, so each result handler only records progress
 * or finishes the activity, and the resume that follows picks the next step. The receipt travels
 * as Moshi JSON in the arguments; createArguments builds it and onCreate parses it.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.selreto.activity.CWalletCashbackReceiptActivity;
import com.selreto.activity.CWalletRepaymentMethodCheckActivity;
import com.selreto.api.Api;
import com.selreto.api.model.cwallet.Receipt;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.CWalletApiErrorHelper;
import com.selreto.util.Selreto;
import com.selreto.util.ProgressRequestBody;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class CWalletReceiptUpdateFragment extends SelretoFragment {
	/**
	 * Serialises the receipt with the app's Moshi adapter so it fits in a Bundle; onCreate reads
	 * it back under the same "receipt" key.
	 */
	public static Bundle createArguments(Context context, Receipt receipt) {
		Bundle result = new Bundle();
		result.putString("receipt", Selreto.get(context).getMoshi().adapter(Receipt.class).toJson(receipt));
		return result;
	}
	
	private Receipt receipt;
	private boolean hasRepaymentMethod;
	private List<File> receiptPictureFiles;
	/**
	 * Set at the start of updateReceipt so later resumes, for example after the progress dialog
	 * closes, do not post the pictures again. It is not written to the saved state.
	 */
	private boolean receiptUpdateStarted;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String receiptString = getArguments().getString("receipt");
		// A missing argument or unparsable JSON crashes at once rather than leaving receipt null
		// for the later upload.
		if (receiptString == null) {
			throw new RuntimeException("Receipt is null");
		}
		else {
			try {
				receipt = getSelreto().getMoshi().adapter(Receipt.class).fromJson(receiptString);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
		hasRepaymentMethod = false;
		receiptPictureFiles = new ArrayList<File>();
		
		// Restores finished steps after recreation; saved files are added to the fresh list rather
		// than replacing it.
		if (savedInstanceState != null) {
			hasRepaymentMethod = savedInstanceState.getBoolean("has_repayment_method");
			@SuppressWarnings("unchecked")
			ArrayList<File> receiptPictureFiles = (ArrayList<File>)savedInstanceState.getSerializable("receipt_picture_files");
			if (receiptPictureFiles != null) {
				this.receiptPictureFiles.addAll(receiptPictureFiles);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			onCheckRepaymentMethodResult(resultCode);
			break;
		case 1:
			onReceiptPictureResult(resultCode, data);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("has_repayment_method", hasRepaymentMethod);
		outState.putSerializable("receipt_picture_files", new ArrayList<File>(receiptPictureFiles));
	}
	
	private void run() {
		// Each branch runs only when the earlier steps are done. For example, with the method
		// confirmed and two files held, the third branch uploads, and once the upload has started
		// a resume does nothing.
		if (!getActivity().isFinishing()) {
			if (!hasRepaymentMethod) {
				checkRepaymentMethod();
			}
			else if (receiptPictureFiles.isEmpty()) {
				openReceiptPicture();
			}
			else if (!receiptUpdateStarted) {
				updateReceipt();
			}
		}
	}
	
	private void checkRepaymentMethod() {
		startActivityForResult(CWalletRepaymentMethodCheckActivity.createIntent(getContext(), CWalletCashbackFragment.getRepaymentMethodTutorial()), 0);
	}
	
	private void onCheckRepaymentMethodResult(int resultCode) {
		// Any result other than RESULT_OK, including backing out of the check, ends the whole
		// flow.
		if (resultCode != Activity.RESULT_OK) {
			getActivity().finish();
		}
		else {
			hasRepaymentMethod = true;
		}
	}
	
	private void openReceiptPicture() {
		startActivityForResult(new Intent(getContext(), CWalletCashbackReceiptActivity.class), 1);
	}
	
	private void onReceiptPictureResult(int resultCode, Intent data) {
		// An OK result whose "files" extra is missing or empty leaves receiptPictureFiles empty,
		// so the next resume opens the picture screen again.
		if (resultCode == Activity.RESULT_CANCELED || data == null) {
			getActivity().finish();
		}
		else {
			@SuppressWarnings("unchecked")
			ArrayList<File> receiptPictureFiles = (ArrayList<File>)data.getSerializableExtra("files");
			if (receiptPictureFiles != null) {
				this.receiptPictureFiles.addAll(receiptPictureFiles);
			}
		}
	}
	
	private void updateReceipt() {
		receiptUpdateStarted = true;
		final ProgressDialog progressDialog = new ProgressDialog(getContext());
		
		MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
		multipartBodyBuilder.setType(MultipartBody.FORM);
		// Each picture becomes its own "snapshot[]" form part sent as image/jpeg, so three files
		// give three parts under that one name.
		for (File file : receiptPictureFiles) {
			multipartBodyBuilder.addFormDataPart("snapshot[]", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file));
		}
		
		Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();
		// Posts to cwallet/receipts/<id>, and 204 No Content is the only expected status.
		callBuilder.url().addPathSegment("cwallet").addPathSegment("receipts").addPathSegment(Long.toString(receipt.id));
		callBuilder.request().post(ProgressRequestBody.attach(multipartBodyBuilder.build(), progressDialog));
		
		final Api.Call call = callBuilder.tag(this).expectedStatusCode(HttpURLConnection.HTTP_NO_CONTENT).build();
		
		progressDialog.setMessage(getString(R.string.fragment_cwallet_receipt_update_progress));
		// Not cancelable, so back cannot hide the dialog mid-upload; the negative button is the
		// way out, and it cancels the call and ends the activity.
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				call.cancel();
				getActivity().finish();
			}
		});
		progressDialog.show();
		
		call.execute(new Api.Callback<Void>() {
			@Override
			protected void onResult(Api.Result<Void> result) {
				progressDialog.dismiss();
				onApiResultUpdateReceipt(result);
			}
		});
	}
	
	private void onApiResultUpdateReceipt(Api.Result<Void> result) {
		// The success dialog appears only when the error helper reports the result as not handled;
		// its OK button finishes the activity.
		if (!CWalletApiErrorHelper.handle(getContext(), result, new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity()))) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
			dialogBuilder.setTitle(R.string.fragment_cwallet_receipt_update_finish_title);
			dialogBuilder.setMessage(R.string.fragment_cwallet_receipt_update_finish_message);
			dialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CWalletReceiptUpdateFragment.this.getActivity().finish();
				}
			});
			dialogBuilder.setCancelable(false);
			dialogBuilder.show();
		}
	}
}
