/*
 * Lists the user's loyalty cards in a grid fed by the shared LoyaltyCardManager. While resumed,
 * the fragment registers as the manager's listener, asks it to refresh, and copies each list it
 * reports into the local cards list behind the adapter. Swipe-to-refresh and a successful delete
 * both go through that same manager refresh, and the manager's refreshing flag drives the swipe
 * spinner. Tapping a card opens its details with a scale-up animation, each item's menu offers
 * edit or delete, and the create action opens the template list. Unregistered users get a one-time
 * prompt to create an account.
 */
package com.selreto.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.selreto.activity.AuthenticationActivity;
import com.selreto.activity.LoyaltyCardActivity;
import com.selreto.activity.LoyaltyCardEditActivity;
import com.selreto.activity.LoyaltyTemplatesActivity;
import com.selreto.api.Api;
import com.selreto.api.model.LoyaltyCard;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoGridFragment;
import com.selreto.item.LoyaltyCardItem;
import com.selreto.util.ActionBarIconColorHelper;
import com.selreto.util.AdapterItem;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.LoyaltyCardManager;

import java.util.ArrayList;
import java.util.List;

public class LoyaltyCardsFragment extends SelretoGridFragment implements LoyaltyCardItem.Listener, LoyaltyCardManager.Listener {

	/**
	 * Local copy of the manager's latest list. The adapter reads it by position, so it is only
	 * changed in place and always followed by notifyDataSetChanged.
	 */
	private List<LoyaltyCard> cards;
	private LoyaltyCardsAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here so the adapter built in onViewCreated always has a list, which stays empty
		// until the manager reports.
		cards = new ArrayList<>();
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);

		GridView gridView = getGridView();
		Resources res = getResources();

		// The column count comes from an integer resource, so it can differ per screen
		// configuration.
		gridView.setNumColumns(res.getInteger(R.integer.item_block_simple_grid_horizontal_count));
		int padding = res.getDimensionPixelSize(R.dimen.screen_border);
		gridView.setPadding(padding, padding, padding, padding);
		// With clipping off, items can scroll into the padding instead of being cut off at the
		// padded edge.
		gridView.setClipToPadding(false);
		gridView.setHorizontalSpacing(res.getDimensionPixelSize(R.dimen.item_grid_spacing_horizontal));
		gridView.setVerticalSpacing(res.getDimensionPixelSize(R.dimen.item_grid_spacing_vertical));
		gridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		gridView.setDrawSelectorOnTop(true);

		getEmptyLoadingView().setEmptyMessage(R.string.fragment_loyalty_cards_empty);

		adapter = new LoyaltyCardsAdapter();
		setGridAdapter(adapter);
		// The adapter is also the click listener, so taps are looked up in the same cards list it
		// displays.
		gridView.setOnItemClickListener(adapter);
	}

	@Override
	public SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener() {
		return new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refresh();
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();

		getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Loyalty card - List");
		tryDisplayAuthMessage();
		// The fragment registers before calling refresh so it is already listening when the
		// refresh reports back. onPause unregisters it, so no updates reach it while paused.
		getSelreto().getLoyaltyCardManager().registerListener(this);
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();

		getSelreto().getLoyaltyCardManager().unregisterListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_loyalty_card_list, menu);
		ActionBarIconColorHelper.setColor(menu.findItem(R.id.create), getContext());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the create item is handled here; any other id goes to the superclass, whose answer
		// is returned.
		boolean consumed = true;

		switch (item.getItemId()) {
		case R.id.create:
			onActionBarCreateClick();
			break;

		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}

		return consumed;
	}

	private void onActionBarCreateClick() {
		startActivity(new Intent(getContext(), LoyaltyTemplatesActivity.class));
	}

	private void tryDisplayAuthMessage() {
		// Registered users never see this prompt. For others it shows only while the preference
		// flag is unset. The flag is saved before the dialog appears, so choosing Later or leaving
		// the screen still counts as shown.
		if (!getSelreto().getAuthenticationManager().isRegistered() && !getSelreto().getPreferences().getBoolean("fragment.loyalty_card_list.auth_message_displayed", false)) {
			SharedPreferences.Editor editor = getSelreto().getPreferences().edit();
			editor.putBoolean("fragment.loyalty_card_list.auth_message_displayed", true);
			editor.apply();

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(getString(R.string.fragment_loyalty_cards_auth_message));
			builder.setNeutralButton(R.string.dialog_later, null);
			builder.setPositiveButton(R.string.dialog_create_account, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					startActivity(AuthenticationActivity.createIntent(getContext(), false));
				}
			});
			builder.show();
		}
	}

	private void refresh() {
		getSelreto().getLoyaltyCardManager().refresh();
	}

	@Override
	public void onLoyaltyCardsUpdated(List<LoyaltyCard> cards) {
		// Clearing and refilling keeps the same list instance the adapter reads, instead of
		// swapping in the manager's list.
		this.cards.clear();
		this.cards.addAll(cards);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoyaltyCardsRefreshing(boolean refreshing) {
		setRefreshing(refreshing);
	}

	@Override
	public void onLoyaltyCardItemMenuEditClick(LoyaltyCard card) {
		// Both menu actions send the same analytics event before acting.
		onLoyaltyCardItemMenuClick();
		startActivity(LoyaltyCardEditActivity.createIntent(getContext(), card));
	}

	@Override
	public void onLoyaltyCardItemMenuDeleteClick(final LoyaltyCard card) {
		onLoyaltyCardItemMenuClick();

		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(R.string.fragment_loyalty_cards_delete_dialog_title);
		alert.setMessage(R.string.fragment_loyalty_cards_delete_dialog_message);
		// Deletion starts only from OK; Cancel just closes the dialog.
		alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				delete(card.id);
			}
		});
		alert.setNeutralButton(R.string.dialog_cancel, null);
		alert.show();
	}

	private void onLoyaltyCardItemMenuClick() {
		getSelreto().getAnalyticsHelper().sendEvent("Loyalty card - List", "Loyalty", "Contextual menu");
	}

	private void delete(final String cardId) {
		final ProgressDialog progressDialog = ProgressDialog.show(getContext(), getString(R.string.fragment_loyalty_cards_delete_progress_title), getString(R.string.text_please_wait), true);

		Api.Call.Builder requestBuilder = getSelreto().getApi().newCallBuilder();
		requestBuilder.url().addPathSegment("loyalty").addPathSegment("cards").addPathSegment(cardId);
		requestBuilder.request().delete();

		// Success is a 204 with no body, hence the Void result type.
		Api.Call call = requestBuilder
				.tag(this)
				.expectedStatusCode(204)
				.build();

		call.execute(new Api.Callback<Void>() {

			@Override
			protected void onResult(Api.Result<Void> result) {
				progressDialog.dismiss();
				onApiResultDelete(result);
			}
		});
	}

	private void onApiResultDelete(Api.Result<Void> result) {
		// After a successful delete, the whole list is reloaded through the manager instead of the
		// card being removed locally; on an error, handle deals with the error and no reload
		// happens.
		if (!ApiErrorHelper.handle(getContext(), result))
			refresh();
	}

	private void onLoyaltyCardClick(LoyaltyCard card, View view) {
		// The new activity grows out of the tapped cell, starting at its top-left corner and
		// covering its full width and height.
		ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
		Intent intent = LoyaltyCardActivity.createIntent(getContext(), card);
		ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
	}

	private class LoyaltyCardsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public Object getItem(int i) {
			return cards.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every item reports id 0, so cards are identified only by position; onItemClick uses
			// the position and ignores the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LoyaltyCardItem cardItem;

			// A new LoyaltyCardItem is built only when there is no view to recycle. Otherwise the
			// item attached to the recycled view is fetched back and rebound to the card at this
			// position.
			if (convertView == null) {
				cardItem = new LoyaltyCardItem(getContext(), parent, LoyaltyCardsFragment.this);
				convertView = cardItem.getView();
			}
			else {
				cardItem = AdapterItem.getItem(convertView);
			}

			cardItem.update(cards.get(position));
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onLoyaltyCardClick(cards.get(position), view);
		}
	}
}
