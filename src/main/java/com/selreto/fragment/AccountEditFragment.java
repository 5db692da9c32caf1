/*
 * Lets the signed-in user view and change their profile. On each resume it fetches users/me and
 * copies email, names, birthdate and gender into the form, and the validate button sends the
 * edited values back as a PATCH form to the same path. The birthdate lives in its own Date field
 * rather than in the text box. The date picker writes it through onDatePickerFragmentSet,
 * updateBirthdate renders it, and onSaveInstanceState and onCreate carry it across recreation.
 * Both network calls show a blocking progress dialog that their callback dismisses before passing
 * the result to a handler guarded by ApiErrorHelper.
 */
package com.selreto.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.selreto.api.Api;
import com.selreto.api.model.User;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.GenderSpinnerHelper;

import java.util.Date;

import okhttp3.FormBody;

public class AccountEditFragment extends SelretoFragment implements DatePickerFragment.Listener
{
	private EditText emailView;
	private EditText firstnameView;
	private EditText lastnameView;
	private EditText birthdateView;
	/**
	 * Selected birth date and the value actually submitted; the EditText only displays it. null
	 * means no date, and the field then shows empty text.
	 */
	private Date birthdate;
	private Spinner genderView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.birthdate = null;
		if (savedInstanceState != null)
		{
			// Restores the date stored by onSaveInstanceState; the key is absent when no date was
			// set, so the field stays null then.
			this.birthdate = (Date)savedInstanceState.getSerializable("birthdate");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_account_edit, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		this.emailView = (EditText)view.findViewById(R.id.email);
		this.firstnameView = (EditText)view.findViewById(R.id.firstname);
		this.lastnameView = (EditText)view.findViewById(R.id.lastname);
		this.birthdateView = (EditText)view.findViewById(R.id.birthdate);
		// The birthdate field is not typed into; a click opens the date picker instead.
		this.birthdateView.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onBirthdateClick();
				}
			}
		);
		// Renders the restored date immediately; refresh() in onResume later replaces it with the
		// server's value.
		this.updateBirthdate();
		this.genderView = (Spinner)view.findViewById(R.id.gender);
		GenderSpinnerHelper.init(this.getContext(), this.genderView);

		Button validateView = (Button)view.findViewById(R.id.validate);
		validateView.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onValidateClick();
				}
			}
		);
    }

    @Override
	public void onResume()
    {
    	super.onResume();

		this.getSelreto().getAnalyticsHelper().sendScreenView(this.getActivity(), "Account - Edit infos");

		// Runs on every resume, so the form is reloaded from the server each time the screen
		// returns to the foreground.
		this.refresh();
	}

	@Override
    public void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);

	    // Only a set date is stored; onCreate reads a missing key as null.
	    if (this.birthdate != null)
	    {
	    	outState.putSerializable("birthdate", this.birthdate);
	    }
	}

	private void onBirthdateClick()
	{
		// Passes the current date, possibly null, so the picker can start from it; this fragment
		// is the listener that receives the chosen date.
		DatePickerFragment fragment = DatePickerFragment.newInstance(this, this.birthdate);
	    fragment.show(this.getFragmentManager(), null);
	}

	@Override
	public void onDatePickerFragmentSet(DatePickerFragment datePickerFragment, Date date)
	{
		// The picker can report after this fragment is detached, when its views are no longer
		// usable, so the date is then dropped.
		if (this.isAdded())
		{
			this.birthdate = date;
			this.updateBirthdate();
		}
	}

	private void updateBirthdate()
	{
		String text = "";

		if (this.birthdate != null)
		{
			// Uses the device locale's short date pattern, so the same date may appear as
			// 3/14/1990 on one device and 14/03/1990 on another.
			text = DateFormat.getDateFormat(this.getContext()).format(this.birthdate.getTime());
		}

		this.birthdateView.setText(text);
	}

    private void refresh()
    {
    	// Indeterminate spinner with no title; only the result callback dismisses it.
    	final ProgressDialog progressDialog = ProgressDialog.show
    	(
			this.getContext(),
			null,
			this.getString(R.string.text_please_wait),
			true
		);

    	Api.Call.Builder builder = this.getSelreto().getApi().newCallBuilder();

    	builder.url()
	    	.addPathSegment("users")
	    	.addPathSegment("me");

    	builder
    		.tag(this)
    		.expectedStatusCode(200)
    		.build()
    		.execute
	    	(
	    		new Api.Callback<User>()
	    		{
	    			protected void onResult(Api.Result<User> result)
	    			{
	    				progressDialog.dismiss();

	    				onApiResultRefresh(result);
	    			}
	    		}
	    	);
    }

    private void onApiResultRefresh(Api.Result<User> result)
    {
    	// handle returns true when it has dealt with the result as an error; only otherwise is
    	// result.data copied into the form.
    	if (!ApiErrorHelper.handle(this.getContext(), result, new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(this.getActivity())))
    	{
    		this.emailView.setText(result.data.email);
    		this.firstnameView.setText(result.data.firstname);
    		this.lastnameView.setText(result.data.lastname);
    		// The server's birthdate may be null, which leaves the field empty.
    		this.birthdate = result.data.birthdate;
    		this.updateBirthdate();
    		GenderSpinnerHelper.set(this.genderView, result.data.gender);
    	}
    }

    /**
     * Returns true only when the email and birthdate texts are both non-empty. On the first empty
     * one it shows a single dialog and returns false, so with both empty only the email error
     * appears. Names and gender are not checked.
     */
    private boolean checkForm()
    {
    	if (this.emailView.getText().toString().length() == 0)
    	{
    		this.showErrorRegister();
    	}
    	else if (this.birthdateView.getText().toString().length() == 0)
    	{
    		// The displayed text is empty exactly when birthdate is null, so this tests whether a
    		// date was picked.
    		this.showErrorBirthdate();
    	}
    	else
    	{
    		return true;
    	}

    	return false;
    }

	private void showErrorBirthdate()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

    	builder.setTitle(R.string.text_error);
    	builder.setMessage(R.string.fragment_register_error_birthdate);

    	builder.setPositiveButton(R.string.dialog_ok, null);

    	builder.show();
    }

	private void showErrorRegister()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

    	builder.setTitle(R.string.text_error);
    	builder.setMessage(R.string.fragment_register_error_register);

    	builder.setPositiveButton(R.string.dialog_ok, null);

    	builder.show();
    }

    private void onValidateClick()
    {
    	if (this.checkForm())
    	{
        	final ProgressDialog progressDialog = ProgressDialog.show
        	(
				this.getContext(),
				this.getString(R.string.text_please_wait),
				this.getString(R.string.text_please_wait),
				true
			);

        	// A null gender, meaning no selection, is sent as an empty string.
        	User.Gender gender = GenderSpinnerHelper.get(this.genderView);
        	FormBody.Builder formBodyBuilder = new FormBody.Builder()
	    		.add("email", this.emailView.getText().toString())
	    		.add("firstname", this.firstnameView.getText().toString())
	    		.add("lastname", this.lastnameView.getText().toString())
	    		.add("gender", (gender != null ? gender.toString() : ""));
        	// The birthdate key is left out of the form when no date is set.
        	if (this.birthdate != null)
        	{
        		// The server gets Api.DATE_SHORT_FORMAT, independent of the locale format shown in
        		// the field.
        		formBodyBuilder.add("birthdate", Api.DATE_SHORT_FORMAT.format(this.birthdate.getTime()));
        	}

        	Api.Call.Builder builder = this.getSelreto().getApi().newCallBuilder();

        	builder.url()
		    	.addPathSegment("users")
		    	.addPathSegment("me");
        	// PATCH goes to users/me, the same path refresh reads from.
        	builder.request()
        		.patch(formBodyBuilder.build());

        	// 400 is accepted next to 204 so onApiResultValidate can show its own form-error
        	// dialog for it.
        	builder
        		.tag(this)
        		.expectedStatusCode(204, 400)
        		.build()
        		.execute
		    	(
		    		new Api.Callback<Void>()
		    		{
		    			protected void onResult(Api.Result<Void> result)
		    			{
		    				progressDialog.dismiss();

		    				onApiResultValidate(result);
		    			}
		    		}
		    	);
    	}
    }

    private void onApiResultValidate(Api.Result<Void> result)
    {
    	if (!ApiErrorHelper.handle(this.getContext(), result))
    	{
    		// Any other result that passed handle is treated as a successful save: toast, then the
    		// activity closes.
    		if (result.response.code() == 400)
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

    		    builder.setTitle(R.string.text_error);
    		    builder.setMessage(R.string.fragment_account_edit_error);

    		    builder.setPositiveButton(R.string.dialog_ok, null);

    		    builder.show();
    		}
    		else
    		{
    			Toast.makeText(this.getContext(), R.string.fragment_account_edit_form_success, Toast.LENGTH_SHORT).show();

    			this.getActivity().finish();
    		}
    	}
    }
}
