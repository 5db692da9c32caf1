/*
 * Fragment that shows the app's terms of service. It inflates the ToS layout and fills its
 * HtmlTextView with the HTML string resource, so any links can be followed. It reports a "ToS"
 * screen view to analytics each time it resumes.
 */
package com.selreto.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.HtmlTextView;

/**
 * Shows the terms of service of the app, an HTML text of the resources. Needs no arguments.
 */
public class TOSFragment extends SelretoFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_tos, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		((HtmlTextView) view.findViewById(R.id.text)).setText(getString(R.string.fragment_tos_text));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "ToS");
	}
}
