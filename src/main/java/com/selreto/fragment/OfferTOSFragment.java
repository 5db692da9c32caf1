/*
 * Displays an offer's terms-of-use text, which is passed in the fragment arguments and placed into
 * a single TextView once the view exists.
 */
package com.selreto.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;

public class OfferTOSFragment extends SelretoFragment
{
	/**
	 * The text is stored under "term_of_use", the key onCreate reads back.
	 */
	public static Bundle createArguments(String termOfUse)
	{
		Bundle result = new Bundle();
		result.putString("term_of_use", termOfUse);
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.termOfUse = getArguments().getString("term_of_use");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_offer_tos, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		this.termOfUseView = (TextView) view.findViewById(R.id.term_of_use);
		// The text is applied right after the view lookup, since termOfUseView is null before this
		// point.
		update();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Offer - ToS");
	}

	private void update()
	{
		this.termOfUseView.setText(this.termOfUse);
	}

	private String termOfUse;
	private TextView termOfUseView;
}
