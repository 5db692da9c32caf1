/*
 * Error handling for CWallet calls built on ApiErrorHelper. When the error body carries a
 * userMessage, that text is shown in the standard error dialog; otherwise the result is handed to
 * ApiErrorHelper.handle unchanged. As there, the return value is true exactly when the result had
 * an exception and a dialog was shown.
 */
package com.selreto.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.selreto.api.Api;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class CWalletApiErrorHelper {

    public static <T> boolean handle(Context context, Api.Result<T> result) {
        return handle(context, result, null);
    }

    public static <T> boolean handle(final Context context, final Api.Result<T> result, final ApiErrorHelper.AlertDialogConfigurator alertDialogConfigurator) {
        if (result.exception != null) {
            final String userMessage = getUserMessage(result, context);
            // Only a null message falls back; a non-null one, even an empty string, is shown as
            // is.
            if (userMessage == null) {
                // The fallback logs the result and picks the server, network or generic message
                // itself.
                return ApiErrorHelper.handle(context, result, alertDialogConfigurator);
            } else {
                // This path shows the message directly and does not log the exception, then
                // applies the caller's configurator on top.
                ApiErrorHelper.showDialog(context, result, new ApiErrorHelper.AlertDialogConfigurator() {
                    @Override
                    public void configureAlertDialog(AlertDialog.Builder builder) {
                        builder.setMessage(userMessage);
                        if (alertDialogConfigurator != null) {
                            alertDialogConfigurator.configureAlertDialog(builder);
                        }
                    }
                });
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Parses the body with the shared Moshi instance; bad JSON is logged and gives null, as does a
     * missing body.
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

    private static class ApiResult {
        public String userMessage;
    }
}
