/*
 * Runs a cashback claim as a sequence of screens: confirm a repayment method, take receipt photos,
 * scan rewards with their codes, then upload everything once as a multipart POST. Each step starts
 * an activity for result, and its result handler only records state or finishes the host activity
 * on cancel. Android delivers results before onResume, so run() then sees the new state and picks
 * the next step from whichever field is still unset. The retailer arrives as JSON built by
 * createArguments. After a successful upload the photo files are deleted in the background and a
 * final dialog closes the activity.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.selreto.activity.CWalletCashbackReceiptActivity;
import com.selreto.activity.CWalletCashbackRewardsActivity;
import com.selreto.activity.CWalletRepaymentMethodCheckActivity;
import com.selreto.api.Api;
import com.selreto.api.model.cwallet.Retailer;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.CWalletApiErrorHelper;
import com.selreto.util.Selreto;
import com.selreto.util.ProgressRequestBody;
import com.selreto.util.TutorialManager.Page;
import com.selreto.util.TutorialManager.Tutorial;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class CWalletCashbackFragment extends SelretoFragment {

	/**
	 * Request codes tell onActivityResult which launched screen is answering, so they must stay
	 * distinct within this fragment.
	 */
	private static final int REQUEST_CHECK_REPAYMENT_METHOD = 0;
	private static final int REQUEST_RECEIPT_PICTURE = 1;
	private static final int REQUEST_SCAN_PRODUCT = 2;

	/**
	 * Serializes the retailer with the app's Moshi instance under the "retailer" key that onCreate
	 * reads back; a fragment created without these arguments throws in onCreate.
	 */
	public static Bundle createArguments(Context context, Retailer retailer) {
		Bundle result = new Bundle();
		result.putString("retailer", Selreto.get(context).getMoshi().adapter(Retailer.class).toJson(retailer));
		return result;
	}

	private Retailer retailer;
	private boolean hasRepaymentMethod;
	/**
	 * Photos returned by the receipt screen; they are uploaded and then deleted after a successful
	 * upload.
	 */
	private List<File> receiptPictureFiles;
	/**
	 * Reward id to code map from the scan screen; a non-empty map marks the scanning step as done.
	 */
	private Map<Long, String> rewardIdsWithCodes;
	private List<String> submittedRewardBrands;
	private List<String> submittedRewardIds;
	/**
	 * Keeps run() from starting a second upload on a later resume, for example after the progress
	 * dialog's own window changes focus.
	 */
	private boolean receiptCreationStarted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are a precondition, and bad JSON or a missing key both end in a
		// RuntimeException.
		String retailerString = getArguments().getString("retailer");
		if (retailerString == null) {
			throw new RuntimeException("Retailer is null");
		}
		try {
			retailer = getSelreto().getMoshi().adapter(Retailer.class).fromJson(retailerString);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// Defaults come first so a fresh start begins at the repayment check; saved state then
		// overrides them.
		hasRepaymentMethod = false;
		receiptPictureFiles = new ArrayList<>();
		rewardIdsWithCodes = new HashMap<>();
		submittedRewardBrands = new ArrayList<String>();
		submittedRewardIds = new ArrayList<String>();

		if (savedInstanceState != null) {
			hasRepaymentMethod = savedInstanceState.getBoolean("has_repayment_method");
			@SuppressWarnings("unchecked")
			ArrayList<File> receiptPictureFiles = (ArrayList<File>) savedInstanceState.getSerializable("receipt_picture_files");
			if (receiptPictureFiles != null) {
				this.receiptPictureFiles.addAll(receiptPictureFiles);
			}
			@SuppressWarnings("unchecked")
			HashMap<Long, String> rewardIdsWithCodes = (HashMap<Long, String>) savedInstanceState.getSerializable("reward_ids");
			if (rewardIdsWithCodes != null) {
				this.rewardIdsWithCodes.putAll(rewardIdsWithCodes);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CHECK_REPAYMENT_METHOD:
				onCheckRepaymentMethodResult(resultCode);
				break;

			case REQUEST_RECEIPT_PICTURE:
				onReceiptPictureResult(resultCode, data);
				break;

			case REQUEST_SCAN_PRODUCT:
				onScanProductResult(resultCode, data);
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Calling run() on every resume is what moves the flow forward after each returning
		// screen.
		run();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("has_repayment_method", hasRepaymentMethod);
		// Copies into ArrayList and HashMap because putSerializable needs Serializable types and
		// the fields are declared as interfaces.
		outState.putSerializable("receipt_picture_files", new ArrayList<>(receiptPictureFiles));
		outState.putSerializable("reward_ids", new HashMap<>(rewardIdsWithCodes));
	}

	/**
	 * Steps are tried in order and only the first unmet one runs. For example, with a repayment
	 * method confirmed, one photo taken and no rewards yet, it opens the scan screen.
	 */
	private void run() {
		// Stops a new screen from being launched when a cancelled step has just called finish().
		if (getActivity().isFinishing()) {
			return;
		}

		if (!hasRepaymentMethod) {
			checkRepaymentMethod();

		} else if (receiptPictureFiles.isEmpty()) {
			openReceiptPicture();

		} else if (rewardIdsWithCodes.isEmpty()) {
			openScanProduct();

		} else if (!receiptCreationStarted) {
			createReceipt();
		}
	}

	private void checkRepaymentMethod() {
		startActivityForResult(CWalletRepaymentMethodCheckActivity.createIntent(getContext(), getRepaymentMethodTutorial()),
				REQUEST_CHECK_REPAYMENT_METHOD);
	}

	/**
	 * Builds the one-page tutorial handed to the repayment check screen.
	 */
	public static Tutorial getRepaymentMethodTutorial() {
		Tutorial result = new Tutorial();
		result.buttonResId = R.string.tutorial_cwallet_repayment_method_receipt_button;
		result.pages = new ArrayList<>();
		{
			Page page = new Page();
			page.titleResId = R.string.tutorial_cwallet_repayment_method_receipt_title;
			page.imageResId = R.drawable.img_tutorial_cwallet_repayment_method_receipt;
			page.messageResId = R.string.tutorial_cwallet_repayment_method_receipt_message;
			result.pages.add(page);
		}
		return result;
	}

	private void onCheckRepaymentMethodResult(int resultCode) {
		// Any code other than RESULT_OK, including custom ones, ends the flow; on OK the next
		// resume moves on to the receipt photos.
		if (resultCode != Activity.RESULT_OK) {
			getActivity().finish();
		} else {
			hasRepaymentMethod = true;
		}
	}

	private void openReceiptPicture() {
		startActivityForResult(new Intent(getContext(), CWalletCashbackReceiptActivity.class), REQUEST_RECEIPT_PICTURE);
	}

	private void onReceiptPictureResult(int resultCode, Intent data) {
		// Null data counts as a cancel. An OK result without a "files" extra leaves the list
		// empty, so run() reopens the receipt screen.
		if ((resultCode == Activity.RESULT_CANCELED) || (data == null)) {
			getActivity().finish();

		} else {
			@SuppressWarnings("unchecked")
			ArrayList<File> receiptPictureFiles = (ArrayList<File>) data.getSerializableExtra("files");
			if (receiptPictureFiles != null) {
				this.receiptPictureFiles.addAll(receiptPictureFiles);
			}
		}
	}

	private void openScanProduct() {
		startActivityForResult(CWalletCashbackRewardsActivity.createIntent(getContext(), retailer), REQUEST_SCAN_PRODUCT);
	}

	private void onScanProductResult(int resultCode, Intent data) {
		// Only RESULT_CANCELED ends the flow here; any other code is read as a result.
		if (resultCode == Activity.RESULT_CANCELED) {
			getActivity().finish();

		} else {
			@SuppressWarnings("unchecked")
			HashMap<Long, String> rewardIdsWithCodes = (HashMap<Long, String>) data.getSerializableExtra("reward_ids");
			// putAll replaces the code of a reward id that is already present; if the map is still
			// empty, run() reopens the scan screen.
			if (rewardIdsWithCodes != null) {
				this.rewardIdsWithCodes.putAll(rewardIdsWithCodes);
			}

			ArrayList<String> submittedRewardIds = (ArrayList<String>) data.getSerializableExtra("offerids");
			if (submittedRewardIds != null) {
				this.submittedRewardIds.addAll(submittedRewardIds);
			}

			ArrayList<String> submittedRewardBrands = (ArrayList<String>) data.getSerializableExtra("brands");
			if (submittedRewardBrands != null) {
				this.submittedRewardBrands.addAll(submittedRewardBrands);
			}
		}
	}

	private void createReceipt() {
		// Set before anything else so that any resume during the request skips createReceipt.
		receiptCreationStarted = true;
		final ProgressDialog progressDialog = new ProgressDialog(getContext());

		// Location
		Location location = getSelreto().getLocationManager().getLocation();

		// Reward ids with codes

		StringBuilder rewardIdsWithCodesSB = new StringBuilder();

		// Joins entries as comma-separated "id:code" pairs, so {12→"A1", 40→"B7"} gives
		// "12:A1,40:B7" in the HashMap's iteration order.
		boolean firstReward = true;

		for (Entry<Long, String> entry : rewardIdsWithCodes.entrySet()) {
			if (!firstReward) {
				rewardIdsWithCodesSB.append(",");
			} else {
				firstReward = false;
			}

			Long rewardId = entry.getKey();
			String code = entry.getValue();

			rewardIdsWithCodesSB.append(rewardId).append(":").append(code);
		}

		// Body
		MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("lat", Double.toString(location.getLatitude()))
				.addFormDataPart("lon", Double.toString(location.getLongitude()))
				.addFormDataPart("rewardsWithCodes", rewardIdsWithCodesSB.toString());

		// Each photo becomes its own "snapshot[]" part, named after its file and typed image/jpeg.
		for (File file : receiptPictureFiles) {
			multipartBodyBuilder.addFormDataPart("snapshot[]", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file));
		}

		// Call
		Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
		builder.url().addPathSegment("cwallet").addPathSegment("receipts");
		// The built multipart body is wrapped through ProgressRequestBody.attach together with the
		// progress dialog before being posted.
		builder.request().post(ProgressRequestBody.attach(multipartBodyBuilder.build(), progressDialog));
		// The call is tagged with this fragment, and HTTP 204 is given as the expected status
		// code.
		final Api.Call call = builder
				.tag(this)
				.expectedStatusCode(HttpURLConnection.HTTP_NO_CONTENT)
				.build();

		progressDialog.setMessage(getString(R.string.fragment_cwallet_cashback_progress));
		// Back cannot dismiss the dialog, so the Cancel button, which cancels the call and
		// finishes the activity, is the only way out.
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
				// The dialog is dismissed before the result is handled, so the error or finish
				// dialog is not hidden behind it.
				progressDialog.dismiss();

				onApiResultCreateReceipt(result);
			}
		});
	}

	private void onApiResultCreateReceipt(Api.Result<Void> result) {
		// A false return from CWalletApiErrorHelper.handle leads to the success path; the
		// configurator passed in is tied to the host activity for the error case.
		if (!CWalletApiErrorHelper.handle(getContext(), result, new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity()))) {
			// Remove files

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Runs on the thread pool so file I/O stays off the main thread.
					for (File file : receiptPictureFiles) {
						file.delete();
					}
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			// Show result

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.fragment_cwallet_cashback_finish_title);
			builder.setMessage(R.string.fragment_cwallet_cashback_finish_message);
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
			// A non-cancelable dialog leaves OK, which finishes the activity, as the only exit.
			builder.setCancelable(false);
			builder.show();
		}
	}

}
