/*
 * Interprets text commands that start with a slash and runs a matching developer action. `handle`
 * strips the slash and offers the rest to a fixed chain of handlers, stopping at the first that
 * claims it. The actions show the app version, read or switch the server environment, open an
 * offer, read or toggle C-wallet, show the engagement device id, show the rate-feedback prompt,
 * open a fixed video link or show a fixed toast. Each handler matches its own exact word or
 * regular expression and returns whether it claimed the command.
 */
package com.selreto.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.microsoft.azure.engagement.EngagementAgent;
import com.selreto.activity.OfferActivity;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommandHelper {
    /**
     * Returns true for every input beginning with "/", even a bare "/" or an unknown subcommand,
     * so the caller can keep such text out of normal processing; any other input returns false.
     */
    public static boolean handle(Activity activity, String command) {
        boolean handled = false;
        if (command.startsWith("/")) {
            handled = true;
            Pattern pattern = Pattern.compile("^/(.+)$");
            Matcher matcher = pattern.matcher(command);
            if (matcher.find()) {
                // The subcommand is passed to each handler in turn; the nested ifs stop at the
                // first one that returns true.
                String subcommand = matcher.group(1);
                if (!version(activity, subcommand)) {
                    if (!environment(activity, subcommand)) {
                        if (!offer(activity, subcommand)) {
                            if (!cwallet(activity, subcommand)) {
                                if (!azureEngagement(activity, subcommand)) {
                                    if (!ratefeedback(activity, subcommand)) {
                                        if (!nyancat(activity, subcommand)) {
                                            // Last handler in the chain; a subcommand nobody
                                            // claims falls through here without any feedback.
                                            if (konamicode(activity, subcommand)) {

                                            } else {
                                                // Unknown
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return handled;
    }

    private static boolean version(Activity activity, String command) {
        boolean handled = false;
        if (command.equals("version")) {
            handled = true;
            try {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // Shows versionName with versionCode in brackets, for example "1.2.0 (42)", as a
                // long toast centred on screen.
                Toast toast = Toast.makeText(activity, String.format(Locale.getDefault(), "%s (%d)", packageInfo.versionName, packageInfo.versionCode), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(e);
            }
        }
        return handled;
    }

    private static boolean environment(Activity activity, String command) {
        boolean handled = false;
        // "env ?" shows the current environment; any other parameter must name an environment, for
        // example "env dev".
        Pattern pattern = Pattern.compile("^env (.+)$");
        Matcher matcher = pattern.matcher(command);
        if (matcher.find()) {
            handled = true;
            String param = matcher.group(1);
            if (param.equals("?")) {
                Toast toast = Toast.makeText(activity, Selreto.get(activity).getEnvironmentManager().get().toString(), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                try {
                    // `Environment.get` throws for an unknown name before `logout` runs, so a
                    // mistyped environment logs the exception and changes nothing.
                    EnvironmentManager.Environment environment = EnvironmentManager.Environment.get(param);
                    // Logout runs before the new environment is stored and listeners are notified.
                    LogoutHelper.logout(activity);
                    Selreto.get(activity).getEnvironmentManager().set(environment);
                } catch (IllegalArgumentException e) {
                    Log.e(e);
                }
            }
        }
        return handled;
    }

    private static boolean offer(Activity activity, String command) {
        boolean handled = false;
        // Requires exactly 24 lowercase hex characters; uppercase or a different length is not
        // claimed here and ends up unknown.
        Pattern pattern = Pattern.compile("^offer ([0-9a-f]{24})$");
        Matcher matcher = pattern.matcher(command);
        if (matcher.find()) {
            handled = true;
            String offerId = matcher.group(1);
            activity.startActivity(OfferActivity.createIntent(activity, offerId));
        }
        return handled;
    }

    private static boolean cwallet(Activity activity, String command) {
        boolean handled = false;
        // "cwallet ?" shows whether C-wallet is enabled; otherwise the parameter is parsed with
        // `Boolean.parseBoolean`, so "true" in any case enables it and any other text disables it.
        Pattern pattern = Pattern.compile("^cwallet (.+)$");
        Matcher matcher = pattern.matcher(command);
        if (matcher.find()) {
            handled = true;
            String param = matcher.group(1);
            if (param.equals("?")) {
                Toast toast = Toast.makeText(activity, Boolean.toString(Selreto.get(activity).getCWalletManager().isEnabled()), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                Selreto.get(activity).getCWalletManager().setEnabled(Boolean.parseBoolean(param));
            }
        }
        return handled;
    }

    private static boolean azureEngagement(final Activity activity, String command) {
        boolean handled = false;
        if (command.equals("azureengagement")) {
            handled = true;
            // The device id arrives asynchronously; the toast and debug log happen in the
            // callback, after `handle` has already returned.
            EngagementAgent.getInstance(activity).getDeviceId(new EngagementAgent.Callback<String>() {
                @Override
                public void onResult(String deviceId) {
                    Toast.makeText(activity, deviceId, Toast.LENGTH_LONG).show();
                    Log.d(String.format("Azure Engagement id: %s", deviceId));
                }
            });
        }
        return handled;
    }

    private static boolean ratefeedback(Activity activity, String command) {
        boolean handled = false;
        if (command.equals("ratefeedback")) {
            handled = true;
            Selreto.get(activity).getRateFeedbackManager().show(activity);
        }
        return handled;
    }

    private static boolean nyancat(Activity activity, String command) {
        boolean handled = false;
        if (command.equals("nyancat")) {
            handled = true;
            try {
                // Opens a fixed web address with `ACTION_VIEW`; if no app can handle it, the
                // exception is only logged.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=QH2-TGUlwu4"));
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(e);
            }
        }
        return handled;
    }

    private static boolean konamicode(Activity activity, String command) {
        boolean handled = false;
        if (command.equals("konamicode")) {
            handled = true;
            Toast toast = Toast.makeText(activity, "\u2191 \u2191 \u2193 \u2193 \u2190 \u2192 \u2190 \u2192 B A", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        return handled;
    }
}
