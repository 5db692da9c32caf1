/*
 * Shows one loyalty card read-only. The card arrives as JSON under "loyalty_card", is decoded in
 * onCreate, and its name and barcode are handed to a child LoyaltyCardBaseFragment declared in the
 * inflated layout. The child is looked up in onViewCreated and filled in onResume, so the display
 * is rebuilt each time the screen comes back to the foreground.
 */
package com.selreto.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selreto.api.model.LoyaltyCard;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.Selreto;
import com.selreto.util.ZXingFormatHelper;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class LoyaltyCardFragment extends SelretoFragment {

	private LoyaltyCard loyaltyCard;

	private LoyaltyCardBaseFragment cardFragment;

	/**
	 * The "loyalty_card" key must match the one onCreate reads.
	 */
	public static Bundle createArguments(Context context, LoyaltyCard card) {
		Bundle args = new Bundle();
		args.putString("loyalty_card", Selreto.get(context).getMoshi().adapter(LoyaltyCard.class).toJson(card));
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		Moshi moshi = getSelreto().getMoshi();
		String loyaltyCardJson = args.getString("loyalty_card");

		// A missing argument or JSON that cannot be parsed throws, so the screen never runs
		// without a card.
		if (loyaltyCardJson == null)
			throw new RuntimeException("LoyaltyCard is null");

		try {
			this.loyaltyCard = moshi.adapter(LoyaltyCard.class).fromJson(loyaltyCardJson);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_loyalty_card, container, false);
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);

		// The child is the fragment with id card in the layout; update in onResume depends on this
		// lookup having run first.
		cardFragment = (LoyaltyCardBaseFragment)getChildFragmentManager().findFragmentById(R.id.card);
	}

	@Override
	public void onResume() {
		super.onResume();

		getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Loyalty card - Details");
		update();
	}

	private void update() {
		// The barcode format is converted from the Selreto enum to the ZXing format before display.
		cardFragment.update(loyaltyCard.name, loyaltyCard.barcode.data, ZXingFormatHelper.selretoToZXing(loyaltyCard.barcode.format));
	}
}
