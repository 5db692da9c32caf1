/*
 * Confirms that the user's cwallet account has a repayment method, and reports RESULT_OK to the
 * hosting activity when it does. Each resume calls run, which uses the saved checked and
 * tutorialShowed flags to choose one step: fetch the account, show the tutorial from the arguments
 * (request code 0), or open the repayment method screen (request code 1). A non-OK result from
 * either screen finishes the activity without setting a result.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.selreto.activity.CWalletRepaymentMethodActivity;
import com.selreto.api.Api;
import com.selreto.api.model.cwallet.Account;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.CWalletApiErrorHelper;
import com.selreto.util.CWalletRepaymentMethodHelper;
import com.selreto.util.TutorialManager;

import java.net.HttpURLConnection;

public class CWalletRepaymentMethodCheckFragment extends SelretoFragment {
	/**
	 * Stores the tutorial as a Serializable under "tutorial", the key onCreate reads back.
	 */
	public static Bundle createArguments(TutorialManager.Tutorial tutorial) {
		Bundle result = new Bundle();
		result.putSerializable("tutorial", tutorial);
		return result;
	}
	
	private TutorialManager.Tutorial tutorial;
	private boolean checked;
	private boolean tutorialShowed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle arguments = getArguments();
		if (arguments == null) {
			throw new RuntimeException("No arguments");
		}
		
		tutorial = (TutorialManager.Tutorial)arguments.getSerializable("tutorial");
		
		checked = false;
		tutorialShowed = false;
		if (savedInstanceState != null) {
			checked = savedInstanceState.getBoolean("checked");
			tutorialShowed = savedInstanceState.getBoolean("tutorial_showed");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			onShowTutorialResult(resultCode);
			break;
		case 1:
			onRepaymentMethodResult(resultCode);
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
		outState.putBoolean("checked", checked);
		outState.putBoolean("tutorial_showed", tutorialShowed);
	}
	
	private void run() {
		if (!getActivity().isFinishing()) {
			// While checked is false, every resume sends a new account request. With checked true
			// and the tutorial done, the user goes straight to the form.
			if (!checked) {
				check();
			}
			else if (!tutorialShowed) {
				showTutorial();
			}
			else {
				openRepaymentMethod();
			}
		}
	}
	
	private void check() {
		final ProgressDialog progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.text_please_wait), true);
		
		Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();
		callBuilder.url().addPathSegment("cwallet").addPathSegment("account");
		callBuilder.tag(this).expectedStatusCode(HttpURLConnection.HTTP_OK).build().execute(new Api.Callback<Account>() {
			@Override
			protected void onResult(Api.Result<Account> result) {
				progressDialog.dismiss();
				onApiResultCheck(result);
			}
		});
	}
	
	private void onApiResultCheck(Api.Result<Account> result) {
		if (!CWalletApiErrorHelper.handle(getContext(), result, new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity()))) {
			// An account that already has a method ends the flow at once, skipping both the
			// tutorial and the form. Otherwise checked is set and run is called directly, because
			// no resume follows a network callback.
			if (CWalletRepaymentMethodHelper.hasRepaymentMethod(result.data)) {
				finishCheck();
			}
			else {
				checked = true;
				run();
			}
		}
	}

	private void showTutorial() {
		getSelreto().getTutorialManager().showForResult(this, tutorial, 0);
	}
	
	private void onShowTutorialResult(int resultCode) {
		if (resultCode != Activity.RESULT_OK) {
			getActivity().finish();
		}
		else {
			// Only the flag changes here; the resume after returning from the tutorial opens the
			// form.
			tutorialShowed = true;
		}
	}
	
	private void openRepaymentMethod() {
		startActivityForResult(new Intent(getContext(), CWalletRepaymentMethodActivity.class), 1);
	}
	
	private void onRepaymentMethodResult(int resultCode) {
		if (resultCode != Activity.RESULT_OK) {
			getActivity().finish();
		}
		else {
			finishCheck();
		}
	}
	
	/**
	 * Setting RESULT_OK before finish is what the caller receives; the other finish calls in this
	 * class set no result.
	 */
	private void finishCheck() {
		Activity activity = getActivity();
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
