/*
 * Shows the account menu. Each entry starts a separate activity for editing details, changing the
 * password, linking Facebook, the CWallet repayment method, or settings. The logout button records
 * an analytics event before handing off to LogoutHelper. The repayment-method entry is hidden
 * unless the CWallet manager reports enabled, and a tap on it opens its activity only once
 * CWalletAccountLinkHelper.check calls back with a linked account. A screen view is sent on each
 * resume, and the fragment keeps no state of its own.
 */
package com.selreto.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selreto.activity.AccountChangePasswordActivity;
import com.selreto.activity.AccountEditActivity;
import com.selreto.activity.AccountLinkFacebookActivity;
import com.selreto.activity.CWalletRepaymentMethodActivity;
import com.selreto.activity.SettingsActivity;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.CWalletAccountLinkHelper;
import com.selreto.util.LogoutHelper;

public class AccountFragment extends SelretoFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_account, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Menu entries are plain TextViews made clickable; each listener only forwards to a
		// private handler.
		TextView editView = (TextView)view.findViewById(R.id.edit);
		editView.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onEditClick();
				}
			}
		);

		TextView changePasswordView = (TextView)view.findViewById(R.id.change_password);
		changePasswordView.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onChangePasswordClick();
				}
			}
		);

		TextView facebookView = (TextView)view.findViewById(R.id.facebook);
		facebookView.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onFacebookClick();
				}
			}
		);

		TextView cwalletRepaymentMethodView = (TextView)view.findViewById(R.id.cwallet_repayment_method);
		cwalletRepaymentMethodView.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onCwalletRepaymentMethodClick();
				}
			}
		);
		// GONE removes the entry from the layout entirely. The choice is made once when the view
		// is created, so a later change in isEnabled shows only after the view is rebuilt.
		cwalletRepaymentMethodView.setVisibility(this.getSelreto().getCWalletManager().isEnabled() ? View.VISIBLE : View.GONE);

		TextView settingsView = (TextView)view.findViewById(R.id.settings);
		settingsView.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onSettingsClick();
				}
			}
		);

		Button logoutView = (Button)view.findViewById(R.id.logout);
		logoutView.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onLogoutClick();
				}
			}
		);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		this.getSelreto().getAnalyticsHelper().sendScreenView(this.getActivity(), "Account - Select action");
	}

	private void onEditClick()
	{
		Intent intent = new Intent(this.getContext(), AccountEditActivity.class);

		this.startActivity(intent);
	}

	private void onChangePasswordClick()
	{
		Intent intent = new Intent(this.getContext(), AccountChangePasswordActivity.class);

		this.startActivity(intent);
	}

	private void onFacebookClick()
	{
		Intent intent = new Intent(this.getContext(), AccountLinkFacebookActivity.class);

		this.startActivity(intent);
	}

	private void onCwalletRepaymentMethodClick()
	{
		// A new helper is built for each tap from the current context.
		final CWalletAccountLinkHelper cwalletAccountLinkHelper = new CWalletAccountLinkHelper(this.getContext());
		cwalletAccountLinkHelper.check
		(
			new CWalletAccountLinkHelper.Callback()
			{
				// Invoked only for a linked account; when check does not call back, no activity is
				// started.
				public void onCWalletAccountLinked()
				{
					// Inside the anonymous callback, this refers to the callback, so the outer
					// fragment is named explicitly.
					Intent intent = new Intent(AccountFragment.this.getContext(), CWalletRepaymentMethodActivity.class);

					AccountFragment.this.startActivity(intent);
				}
			}
		);
	}

	private void onSettingsClick()
	{
		Intent intent = new Intent(this.getContext(), SettingsActivity.class);

		this.startActivity(intent);
	}

	private void onLogoutClick()
	{
		// Recorded before logout starts, reusing this screen's name as its first argument.
		this.getSelreto().getAnalyticsHelper().sendEvent
		(
			"Account - Select action",
			"Account",
			"Logout"
		);

		// LogoutHelper is given the hosting activity, not the fragment.
		LogoutHelper.logout(this.getActivity());
	}
}
