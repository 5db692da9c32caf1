/*
 * Shows an email registration form and, once local checks pass, sends its fields as a form-encoded
 * PATCH to the users/me endpoint. The birthdate lives in a Date field that DatePickerFragment
 * fills through its listener callback. The field is shown in the device's date format and kept
 * across recreation through the instance state bundle. Tapping register runs checkForm, shows a
 * blocking progress dialog and sends the request. On completion, onApiResult either shows an error
 * dialog or marks the user registered, returns RESULT_OK to the host activity and finishes it.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.selreto.activity.TOSActivity;
import com.selreto.api.Api;
import com.selreto.api.model.User;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.GenderSpinnerHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.FormBody;

/**
 * Implements DatePickerFragment.Listener so the picker opened from the birthdate field can hand
 * the chosen date back through onDatePickerFragmentSet.
 */
public class RegisterFragment extends SelretoFragment implements DatePickerFragment.Listener
{
    private EditText emailView;
    private EditText passwordView;
    private EditText firstnameView;
    private EditText lastnameView;
    private EditText birthdateView;
    private Spinner genderView;
    private CheckBox optInNewsletterView;
    private CheckBox optInPartnerView;
    private CheckBox tosView;

    /**
     * Chosen birthdate, or null until the user picks one. It drives both the text shown in
     * birthdateView and the yyyy-MM-dd value sent to the server.
     */
    private Date birthdate;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Starts with no date. A recreated fragment then takes the one saved by
        // onSaveInstanceState. That key is only written when a date was set, so a missing key
        // leaves this null.
        birthdate = null;

        if (savedInstanceState != null)
        {
            birthdate = (Date) savedInstanceState.getSerializable("birthdate");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        /*
         * Views
         */

        emailView = (EditText) view.findViewById(R.id.email);

        passwordView = (EditText) view.findViewById(R.id.password);

        firstnameView = (EditText) view.findViewById(R.id.firstname);

        lastnameView = (EditText) view.findViewById(R.id.lastname);

        birthdateView = (EditText) view.findViewById(R.id.birthdate);
        // Tapping the birthdate field opens the date picker dialog.
        birthdateView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBirthdateClick();
            }
        });

        genderView = (Spinner) view.findViewById(R.id.gender);
        // GenderSpinnerHelper fills the spinner here, and GenderSpinnerHelper.get reads the
        // selection back in onRegisterClick.
        GenderSpinnerHelper.init(getContext(), genderView);

        Button registerView = (Button) view.findViewById(R.id.register);
        registerView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onRegisterClick();
            }
        });

        optInNewsletterView = (CheckBox) view.findViewById(R.id.opt_in_newsletter);

        optInPartnerView = (CheckBox) view.findViewById(R.id.opt_in_partner);

        tosView = (CheckBox) view.findViewById(R.id.tos);

        // Opens the terms of service screen. Ticking the tos checkbox is still required separately
        // by checkForm.
        View tosLinkView = view.findViewById(R.id.tos_link);
        tosLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTermsOfServiceLinkClick();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Connection - Register with email");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        /*
         * Save the birthdate
         */

        if (birthdate != null)
        {
            outState.putSerializable("birthdate", birthdate);
        }
    }

    private void onBirthdateClick()
    {
        /*
         * Show the date picker dialog fragment
         */

        DatePickerFragment.newInstance(this, birthdate).show(getFragmentManager(), null);
    }

    @Override
    public void onDatePickerFragmentSet(DatePickerFragment datePickerFragment, Date date)
    {
        // The picker may report after this fragment has been detached. updateBirthdate needs
        // getContext() for the locale date format, so the date is ignored in that case.
        if (isAdded())
        {
            birthdate = date;

            /*
             * Update the birthdate view
             */

            updateBirthdate();
        }
    }

    private void updateBirthdate()
    {
        Context context = getContext();

        String birthdateText;
        if (this.birthdate != null)
        {
            // The device's date format is used for display only. The value sent to the server is
            // formatted separately in onRegisterClick, so the two can differ in layout.
            java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);

            birthdateText = dateFormat.format(this.birthdate.getTime());
        }
        else
        {
            // With no date the field is cleared, which makes checkForm report the birthdate error.
            birthdateText = "";
        }

        birthdateView.setText(birthdateText);
    }

    private void onTermsOfServiceLinkClick() {

        startActivity(new Intent(getContext(),TOSActivity.class));

    }

    /**
     * Nothing is sent unless checkForm passes. On failure checkForm has already shown the matching
     * error dialog.
     */
    private void onRegisterClick()
    {
        /*
         * Check the form
         */

        if (checkForm())
        {
            /*
             * Show the progress dialog
             */

            final ProgressDialog progressDialog = ProgressDialog.show(getContext(), getString(R.string.misc_connection), getString(R.string.text_please_wait), true);

            /*
             * Get the form data
             */

            User.Gender gender = GenderSpinnerHelper.get(genderView);

            // Fields go as form parameters: gender as its toString() value, or an empty string
            // when the spinner gives null, and each opt-in as "1" or "0".
            FormBody.Builder formBodyBuilder = new FormBody.Builder();

            formBodyBuilder
                    .add("email", emailView.getText().toString())
                    .add("password", passwordView.getText().toString())
                    .add("firstname", firstnameView.getText().toString())
                    .add("lastname", lastnameView.getText().toString())
                    .add("gender", gender != null ? gender.toString() : "")
                    .add("optInNewsletter", optInNewsletterView.isChecked() ? "1" : "0")
                    .add("optInPartner", optInPartnerView.isChecked() ? "1" : "0");

            // The birthdate is added only when set. Locale.US with yyyy-MM-dd gives the same ASCII
            // year-month-day layout on every device, unlike the locale display format.
            if (birthdate != null)
            {
                formBodyBuilder.add("birthdate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthdate.getTime()));
            }

            /*
             * Call the API
             */

            Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();

            // The account data is sent with a PATCH on the users/me resource rather than a POST to
            // a collection.
            callBuilder.url()
                    .addPathSegment("users")
                    .addPathSegment("me");

            callBuilder.request()
                    .patch(formBodyBuilder.build());

            // Both 204 and 400 are declared expected. onApiResult treats 400 as a rejected form
            // and anything that ApiErrorHelper lets through as success.
            Api.Call call = callBuilder
                    .tag(this)
                    .expectedStatusCode(204, 400)
                    .build();

            call.execute(new Api.Callback<Void>() {

                // The progress dialog is dismissed before the result is handled, so it is gone
                // whether an error dialog or finish() follows.
                @Override
                protected void onResult(Api.Result<Void> result) {

                    /*
                     * Dismiss the progress dialog
                     */

                    progressDialog.dismiss();

                    /*
                     * Handle the result
                     */

                    onApiResult(result);
                }
            });
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so one dialog shows at most:
     * terms accepted, then non-empty email and password, then non-empty birthdate text. Example:
     * with tos unticked and email empty, only the terms error appears. Names, gender and email
     * format are not checked here.
     */
    private boolean checkForm()
    {
        boolean success = false;

        if (!tosView.isChecked()) {
            showErrorTos();
        } else if (emailView.getText().toString().length() == 0 || passwordView.getText().toString().length() == 0) {
            showErrorRegister();
        } else if (birthdateView.getText().toString().length() == 0) {
            // Tests the displayed text, which updateBirthdate fills from the birthdate field.
            showErrorBirthdate();
        } else {
            success = true;
        }

        return success;
    }

    /**
     * Each error dialog has only an OK button with no listener, so tapping it just closes the
     * dialog and leaves the form untouched.
     */
    private void showErrorBirthdate()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        dialogBuilder.setTitle(R.string.text_error);
        dialogBuilder.setMessage(R.string.fragment_register_error_birthdate);

        dialogBuilder.setPositiveButton(R.string.dialog_ok, null);

        dialogBuilder.show();
    }

    private void showErrorTos()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        dialogBuilder.setTitle(R.string.text_error);
        dialogBuilder.setMessage(R.string.fragment_register_error_tos);

        dialogBuilder.setPositiveButton(R.string.dialog_ok, null);

        dialogBuilder.show();
    }

    /**
     * Shared by the empty email or password case in checkForm and by a 400 response in
     * onApiResult.
     */
    private void showErrorRegister()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        dialogBuilder.setTitle(R.string.text_error);
        dialogBuilder.setMessage(R.string.fragment_register_error_register);

        dialogBuilder.setPositiveButton(R.string.dialog_ok, null);

        dialogBuilder.show();
    }

    /**
     * Handles the PATCH outcome on the callback. When ApiErrorHelper.handle returns true, the
     * result is taken as dealt with and nothing else happens.
     */
    private void onApiResult(Api.Result<Void> result)
    {
        /*
         * Check if there was an error
         */

        if (ApiErrorHelper.handle(getContext(), result))
        {
            // Skips both the 400 dialog and the success path. The progress dialog was already
            // dismissed by the caller.
            return;
        }

        /*
         * Check the result
         */

        if (result.response.code() == 400) {

            /*
             * Show an error
             */

            showErrorRegister();
        }
        else
        {
            /*
             * Set the result
             */

            getSelreto().getAuthenticationManager().setRegistered(true);

            // RESULT_OK must be set before finish() so the calling activity receives it when this
            // one closes.
            getActivity().setResult(Activity.RESULT_OK);

            /*
             * Finish
             */

            getActivity().finish();

            // finish() only requests the activity's end and returns, so this analytics event is
            // still sent after it.
            getSelreto().getAnalyticsHelper().sendEvent("Connection - Register with email", "Account", "Create", "Email");
        }
    }
}
