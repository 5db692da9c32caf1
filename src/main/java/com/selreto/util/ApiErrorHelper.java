/*
 * Reports failed API results to the user. When a result carries an exception, it logs the
 * exception and the response body, then shows an error dialog. The dialog's message is the
 * userMessage field parsed from the JSON body, or else a network or generic error text. A
 * caller-supplied configurator can adjust the dialog builder after the message is set, for example
 * to finish the activity when OK is pressed.
 */
package com.selreto.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.selreto.api.Api;
import com.selreto.client.R;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public final class ApiErrorHelper {
    public static <T> boolean handle(Context context, Api.Result<T> result) {
        return handle(context, result, null);
    }

    /**
     * Returns true when an error was found and a dialog shown, and false when the result has no
     * exception, so callers go on to use the data only on false.
     */
    public static <T> boolean handle(Context context, final Api.Result<T> result, final AlertDialogConfigurator alertDialogConfigurator) {
        if (result.exception != null) {
            log(result);
            final String userMessage = getUserMessage(result, context);
            showDialog(context, result, new AlertDialogConfigurator() {
                @Override
                public void configureAlertDialog(AlertDialog.Builder builder) {
                    // A message that is null or empty falls back to the built-in texts below.
                    if ((userMessage != null) && (!userMessage.isEmpty())) {
                        builder.setMessage(userMessage);
                    } else {
                        if (isNetworkError(result)) {
                            builder.setMessage(R.string.text_network_error);
                        } else {
                            builder.setMessage(R.string.text_unexpected_error);
                        }
                    }
                    // The caller's configurator runs last, so it can override the message or the
                    // OK button set earlier.
                    if (alertDialogConfigurator != null) {
                        alertDialogConfigurator.configureAlertDialog(builder);
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parses the raw response body with the app's Moshi instance. Invalid or mismatched JSON is
     * logged and yields null, as does a JSON null body or a missing body.
     */
    private static <T> String getUserMessage(Api.Result<T> result, Context context) {
        String userMessage = null;
        if (result.responseBody != null) {
            try {
                Selreto selreto = Selreto.get(context);
                Moshi moshi = selreto.getMoshi();
                JsonAdapter<ApiResult> jsonAdapter = moshi.adapter(ApiResult.class);
                ApiResult apiResult = jsonAdapter.fromJson(new String(result.responseBody));
                userMessage = (apiResult != null) ? apiResult.userMessage : null;
            } catch (IOException | JsonDataException exception) {
                Log.e(exception);
            }
        }
        return userMessage;
    }

    /**
     * Writes the exception, then the body decoded with the platform default charset, to the error
     * log.
     */
    public static <T> void log(Api.Result<T> result) {
        if (result.exception != null) {
            Log.e(result.exception);
        }
        if (result.responseBody != null) {
            Log.e(new String(result.responseBody));
        }
    }

    /**
     * Builds an alert titled with the generic error text and an OK button that only dismisses it.
     * The configurator may replace either before the dialog is shown.
     */
    public static <T> void showDialog(Context context, Api.Result<T> result, AlertDialogConfigurator configurator) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.text_error);
        builder.setPositiveButton(R.string.dialog_ok, null);
        if (configurator != null) {
            configurator.configureAlertDialog(builder);
        }
        builder.show();
    }

    /**
     * A result with an exception but no HTTP response got no reply at all, so it is treated as a
     * network failure rather than a server error.
     */
    private static <T> boolean isNetworkError(Api.Result<T> result) {
        return result.response == null;
    }

    public interface AlertDialogConfigurator {
        public void configureAlertDialog(AlertDialog.Builder builder);
    }

    /**
     * Makes the dialog non-cancelable and replaces the OK button so that confirming it finishes
     * the given activity. The user cannot dismiss the error and stay on the failed screen.
     */
    public static class ActivityFinishAlertDialogConfigurator implements AlertDialogConfigurator {
        private final Activity activity;

        public ActivityFinishAlertDialogConfigurator(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void configureAlertDialog(AlertDialog.Builder builder) {
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
        }
    }

    /**
     * Moshi target for the error body; only userMessage is read, and other fields in the JSON are
     * ignored.
     */
    private static class ApiResult {
        public String userMessage;
    }
}
