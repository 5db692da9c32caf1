/*
 * Shows a form that chooses between a bank account (beneficiary, BIC, IBAN) and a PayPal email as
 * the cwallet repayment method, prefilled from the server and saved back with a PUT. The first
 * resume fetches the cwallet account. A stored bank account or PayPal id fills the matching
 * fields; when neither exists, the user profile is fetched for its bank details. The checked radio
 * button decides which fields are enabled, what is validated and which values are sent. A
 * successful save sets RESULT_OK and finishes the activity.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selreto.api.Api;
import com.selreto.api.model.User;
import com.selreto.api.model.cwallet.Account;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.CWalletApiErrorHelper;
import com.selreto.util.CWalletRepaymentMethodHelper;

import java.net.HttpURLConnection;

import okhttp3.FormBody;

public class CWalletRepaymentMethodFragment extends SelretoFragment {
	private RadioButton bankAccountView;
	private EditText bankAccountBeneficiaryView;
	private EditText bankAccountBicView;
	private EditText bankAccountIbanView;
	private RadioButton paypalView;
	private EditText paypalEmailView;
	/**
	 * Set when the account fetch starts and never cleared, so each fragment instance fetches only
	 * once.
	 */
	private boolean accountRequested;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_cwallet_repayment_method, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		RadioGroup choiceView = (RadioGroup)view.findViewById(R.id.choice);
		
		bankAccountView = (RadioButton)view.findViewById(R.id.bank_account);
		bankAccountBeneficiaryView = (EditText)view.findViewById(R.id.bank_account_beneficiary);
		bankAccountBicView = (EditText)view.findViewById(R.id.bank_account_bic);
		// AllCaps uppercases letters as they are typed; setFilters replaces any filters the field
		// already had.
		bankAccountBicView.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		bankAccountIbanView = (EditText)view.findViewById(R.id.bank_account_iban);
		bankAccountIbanView.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		
		paypalView = (RadioButton)view.findViewById(R.id.paypal);
		paypalEmailView = (EditText)view.findViewById(R.id.paypal_email);
		
		Button saveView = (Button)view.findViewById(R.id.save);
		saveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSaveClick();
			}
		});
		
		choiceView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				onChoiceChanged(checkedId);
			}
		});
		
		// Matches the enabled states to whichever button the layout checks initially, since no
		// change event has fired yet.
		refreshForm();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "C-Wallet - Fill in bank account");
		
		// Only the first resume of this fragment fetches, so fetched values do not overwrite
		// anything typed before the fragment was paused.
		if (!accountRequested) {
			getCWalletAccount();
		}
	}
	
	/**
	 * Also fires when the fetch handlers call setChecked, so prefilled data moves focus and sends
	 * the same analytics event as a manual choice.
	 */
	private void onChoiceChanged(int checkedId) {
		refreshForm();
		
		String analyticsAction = null;
		// A checkedId that matches neither button, such as -1 when the group is cleared, only
		// refreshes the form and sends no event.
		if (checkedId == R.id.bank_account) {
			bankAccountBeneficiaryView.requestFocus();
			analyticsAction = "Select IBAN";
		}
		else if (checkedId == R.id.paypal) {
			paypalEmailView.requestFocus();
			analyticsAction = "Select Paypal";
		}
		
		if (analyticsAction != null) {
			getSelreto().getAnalyticsHelper().sendEvent("C-Wallet - Fill in bank account", "Bank account", analyticsAction);
		}
	}
	
	private void refreshForm() {
		// Fields of the unselected method are disabled but not cleared, so their text stays and
		// onSaveClick ignores it.
		boolean bankAccountChecked = bankAccountView.isChecked();
		bankAccountBeneficiaryView.setEnabled(bankAccountChecked);
		bankAccountBicView.setEnabled(bankAccountChecked);
		bankAccountIbanView.setEnabled(bankAccountChecked);
		
		boolean paypalChecked = paypalView.isChecked();
		paypalEmailView.setEnabled(paypalChecked);
	}
	
	private void getCWalletAccount() {
		accountRequested = true;
		final ProgressDialog progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.text_please_wait), true);
		
		Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();
		callBuilder.url().addPathSegment("cwallet").addPathSegment("account");
		callBuilder.tag(this).expectedStatusCode(HttpURLConnection.HTTP_OK).build().execute(new Api.Callback<Account>() {
			@Override
			protected void onResult(Api.Result<Account> result) {
				progressDialog.dismiss();
				onApiResultCWalletAccount(result);
			}
		});
	}
	
	private void onApiResultCWalletAccount(Api.Result<Account> result) {
		if (!CWalletApiErrorHelper.handle(getContext(), result, new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity()))) {
			if (CWalletRepaymentMethodHelper.hasBankAccount(result.data)) {
				bankAccountBeneficiaryView.setText(result.data.beneficiary);
				bankAccountView.setChecked(true);
				
				bankAccountBicView.setText(result.data.bankBic);
				
				// Mask the IBAN, leaving only its first and last four characters visible
				String iban = result.data.bankIban;
				// A null IBAN counts as length 0 and gives an empty field. Indices from 4 to
				// length minus 5 become '*': a 22-character IBAN has indices 4 to 17 masked and 8
				// characters visible, while an IBAN of 8 characters or fewer is shown whole.
				int ibanlength = iban != null ? iban.length() : 0;
				int showIbanEnds = 4;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < ibanlength; i++) {
					char c;
					if (i >= showIbanEnds && i <= ibanlength - showIbanEnds - 1) {
						c = '*';	
					}
					else {
						c = iban.charAt(i);
					}
					
					sb.append(c);
				}
				iban = sb.toString();
				bankAccountIbanView.setText(iban);
			}
			else if (CWalletRepaymentMethodHelper.hasPaypal(result.data)) {
				paypalEmailView.setText(result.data.paypalId);
				paypalView.setChecked(true);
			}
			else {
				// The profile is used as a second source only when the account holds neither a
				// bank account nor PayPal.
				getSelretoUser();
			}
		}
	}
	
	private void getSelretoUser() {
		final ProgressDialog progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.text_please_wait), true);
		
		Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();
		callBuilder.url().addPathSegment("users").addPathSegment("me");
		callBuilder.tag(this).expectedStatusCode(HttpURLConnection.HTTP_OK).build().execute(new Api.Callback<User>() {
			@Override
			protected void onResult(Api.Result<User> result) {
				progressDialog.dismiss();
				onApiResultSelretoUser(result);
			}
		});
	}
	
	private void onApiResultSelretoUser(Api.Result<User> result) {
		if (CWalletApiErrorHelper.handle(getContext(), result, new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity()))) {
			return;
		}
		
		// Profile details fill BIC and IBAN unmasked and leave the beneficiary empty. With no bank
		// details nothing changes, and no option gets checked.
		if (result.data.bankDetails != null) {
			bankAccountBicView.setText(result.data.bankDetails.bic);
			bankAccountIbanView.setText(result.data.bankDetails.iban);
			bankAccountView.setChecked(true);
		}
	}
	
	private void onSaveClick() {
		String bankAccountBeneficiary;
		String bankAccountBic;
		String bankAccountIban;
		String paypalEmail;
		
		// The chosen method's fields must all be non-empty, and the other method's values are sent
		// as empty strings. With no option checked, the click returns silently without an error
		// dialog.
		if (bankAccountView.isChecked()) {
			bankAccountBeneficiary = bankAccountBeneficiaryView.getText().toString();
			bankAccountBic = bankAccountBicView.getText().toString();
			bankAccountIban = bankAccountIbanView.getText().toString();
			paypalEmail = "";
			
			if (bankAccountBeneficiary.isEmpty()
					|| bankAccountBic.isEmpty()
					|| bankAccountIban.isEmpty()) {
				showFormError();
				return;
			}
		}
		else if (paypalView.isChecked()) {
			bankAccountBeneficiary = "";
			bankAccountBic = "";
			bankAccountIban = "";
			paypalEmail = paypalEmailView.getText().toString();
			
			if (paypalEmail.isEmpty()) {
				showFormError();
				return;
			}
		}
		else {
			return;
		}
		
		final ProgressDialog progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.text_please_wait), true);
		
		Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();
		callBuilder.url().addPathSegment("cwallet").addPathSegment("account");
		// All four fields are sent in one PUT to cwallet/account, whichever method is chosen, and
		// 204 is the expected status.
		callBuilder.request().put(new FormBody.Builder()
			.add("beneficiary", bankAccountBeneficiary)
			.add("bankBic", bankAccountBic)
			.add("bankIban", bankAccountIban)
			.add("paypalId", paypalEmail)
			.build());
		callBuilder.tag(this).expectedStatusCode(HttpURLConnection.HTTP_NO_CONTENT).build().execute(new Api.Callback<Void>() {
			@Override
			protected void onResult(Api.Result<Void> result) {
				progressDialog.dismiss();
				onApiResultSave(result);
			}
		});
	}
	
	private void onApiResultSave(Api.Result<Void> result) {
		// Uses the two-argument handle, without the configurator the fetch handlers pass. Only a
		// result it leaves unhandled sets RESULT_OK and finishes.
		if (!CWalletApiErrorHelper.handle(getContext(), result)) {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}
	
	private void showFormError() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
		dialogBuilder.setTitle(R.string.fragment_cwallet_repayment_method_error_form_save_title);
		dialogBuilder.setMessage(R.string.fragment_cwallet_repayment_method_error_form_save_message);
		// A null listener makes OK simply dismiss the dialog, and the form keeps what was typed.
		dialogBuilder.setPositiveButton(R.string.dialog_ok, null);
		dialogBuilder.show();
	}
}
