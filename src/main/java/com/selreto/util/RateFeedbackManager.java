package com.selreto.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import com.selreto.client.R;

public class RateFeedbackManager
{

	private final SharedPreferences preferences;

	public RateFeedbackManager(SharedPreferences preferences)
	{
		this.preferences = preferences;
	}

	public void tryShow(Context context)
	{
		// The key is prefixed with the class name because it lives in the shared default
		// preferences file.
		int tryShowCount = preferences.getInt("rate_feedback_manager.try_show_count", 0);
		// The counter keeps rising after 4, so the dialog appears once per stored count. A stored
		// 3 becomes 4 and triggers show, and later calls give 5, 6 and so on.
		tryShowCount++;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("rate_feedback_manager.try_show_count", tryShowCount);
		// apply writes to disk in the background, but the new value is visible to later reads at
		// once.
		editor.apply();

		if (tryShowCount == 4)
		{
			show(context);
		}
	}

	public void show(final Context context)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.activity_main_dialog_rate_title);
		dialog.setMessage(R.string.activity_main_dialog_rate_message);
		dialog.setPositiveButton(R.string.activity_main_dialog_rate_button_positive, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				openPlayStoreRate(context);
			}
		});
		dialog.setNeutralButton(R.string.activity_main_dialog_rate_button_neutral, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				openFeedback(context);
			}
		});
		// With a null listener, the negative button just closes the dialog.
		dialog.setNegativeButton(R.string.activity_main_dialog_rate_button_negative, null);
		dialog.show();
	}

	private void openPlayStoreRate(Context context)
	{
		String packageName = context.getPackageName();
		Uri uri = Uri.parse("market://details?id=" + packageName);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Log.e(e);
		}
	}

	private void openFeedback(Context context)
	{
		String applicationName = context.getString(R.string.app_name);
		// These fallbacks are used when the package lookup throws.
		String applicationVersionName = "UNKNOWN";
		int applicationVersionCode = 0;
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			applicationVersionName = packageInfo.versionName;
			applicationVersionCode = packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(e);
		}

		// Fills the subject format resource with nine values in this order: app name, version
		// name, version code, OS release, SDK level, brand, model, device.
		String subject = context.getString(
			R.string.app_selreto_feedback_email_subject,
			applicationName,
			applicationVersionName,
			applicationVersionCode,
			Build.VERSION.RELEASE,
			Build.VERSION.SDK_INT,
			Build.BRAND,
			Build.MODEL,
			Build.DEVICE
		);

		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits matching activities to ones that accept email messages.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.app_selreto_feedback_email_address)});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Log.e(e);
		}
	}

}
