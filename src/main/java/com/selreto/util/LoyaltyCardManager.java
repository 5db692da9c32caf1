/*
 * Caches the user's loyalty cards in memory and as JSON in SharedPreferences, and refreshes them
 * from the API's loyalty/cards endpoint. The constructor restores the cache, and refresh runs at
 * most one request at a time, whose result replaces the list. apiCall doubles as the refreshing
 * flag, and each change to it or to the list is pushed to listeners.
 */
package com.selreto.util;

import android.content.SharedPreferences;

import com.selreto.api.Api;
import com.selreto.api.model.LoyaltyCard;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoyaltyCardManager
{
    private final Api api;
    private final Moshi moshi;
    private final SharedPreferences preferences;

    private final List<LoyaltyCard> cards;
    private final Set<Listener> listeners;

    /**
     * The in-flight refresh call, or null; isRefreshing is only a null check on it.
     */
    private Api.Call apiCall;

    public LoyaltyCardManager(Api api, Moshi moshi, SharedPreferences preferences)
    {
        this.api = api;
        this.moshi = moshi;
        this.preferences = preferences;

        cards = new ArrayList<>();

        Data data = load();

        // No saved key, unreadable JSON, or a saved object without cards all start with an empty
        // list.
        if((data != null) && (data.cards != null)) {
            cards.addAll(data.cards);
        }

        listeners = new HashSet<>();
        apiCall = null;
    }

    public List<LoyaltyCard> get()
    {
        // Returns a copy so callers cannot change the cache.
        return new ArrayList<>(cards);
    }

    public void refresh()
    {
        if(!isRefreshing())
        {
            Api.Call.Builder builder = api.newCallBuilder();

            builder.url().addPathSegment(
                "loyalty").addPathSegment("cards");

            Api.Call call = builder.tag(this)
                .expectedStatusCode(HttpURLConnection.HTTP_OK).build();

            // Set before execute so isRefreshing is already true and listeners hear it; another
            // refresh in the meantime is ignored.
            setApiCall(call, false);

            call.execute(new Api.Callback<LoyaltyCard.ListResult>()
            {
                @Override
                protected void onResult(Api.Result<LoyaltyCard.ListResult> result)
                {
                    // The call has finished, so it is cleared without cancelling before its result
                    // is applied.
                    setApiCall(null, false);
                    onApiResult(result);
                }
            });
        }
    }

    private void onApiResult(Api.Result<LoyaltyCard.ListResult> result)
    {
        // On failure the error is logged and the previous cards stay.
        if(result.exception != null)
        {
            ApiErrorHelper.log(result);
        }
        else
        {
            setLoyaltyCards(result.data.cards);
        }
    }

    public boolean isRefreshing()
    {
        return (apiCall != null);
    }

    public void clear()
    {
        // Cancels any running refresh so its result cannot refill the list, then drops the cards
        // and the saved key.
        setApiCall(null, true);
        setLoyaltyCards(null);
    }

    private void setLoyaltyCards(List<LoyaltyCard> cards)
    {
        this.cards.clear();

        Data data = null;

        // Null means cleared: the list stays empty and save removes the key rather than writing
        // JSON.
        if(cards != null)
        {
            this.cards.addAll(cards);

            data = new Data();
            data.cards = cards;
        }

        save(data);

        notifyListenersUpdated();
    }

    private void setApiCall(Api.Call apiCall, boolean cancel)
    {
        if((this.apiCall != null) && cancel)
        {
            this.apiCall.cancel();
        }

        this.apiCall = apiCall;

        notifyListenersRefreshing();
    }

    /**
     * Returns null when nothing is saved or the JSON fails to parse, logging the parse error.
     */
    private Data load()
    {
        String string = preferences.getString("loyalty_cards", null);

        Data data;

        if (string == null) {
            data = null;
        } else {
            try {
                data = moshi.adapter(Data.class).fromJson(string);
            } catch (IOException e) {
                Log.e(e);

                data = null;
            }
        }

        return data;
    }

    private void save(Data data)
    {
        SharedPreferences.Editor editor = preferences.edit();

        if(data != null)
        {
            String string = moshi.adapter(Data.class).toJson(data);

            editor.putString("loyalty_cards", string);
        }
        else
        {
            editor.remove("loyalty_cards");
        }

        editor.apply();
    }

    public void registerListener(Listener listener)
    {
        listeners.add(listener);

        // A new listener gets the current cards and refreshing state at once, without waiting for
        // a change.
        listener.onLoyaltyCardsUpdated(get());
        listener.onLoyaltyCardsRefreshing(isRefreshing());
    }

    public void unregisterListener(Listener listener)
    {
        listeners.remove(listener);
    }

    private void notifyListenersUpdated()
    {
        for(Listener listener : listeners)
        {
            // Each listener receives its own copy of the list.
            listener.onLoyaltyCardsUpdated(get());
        }
    }

    private void notifyListenersRefreshing()
    {
        for(Listener listener : listeners)
        {
            listener.onLoyaltyCardsRefreshing(isRefreshing());
        }
    }

    public interface Listener
    {
        void onLoyaltyCardsUpdated(List<LoyaltyCard> cards);
        void onLoyaltyCardsRefreshing(boolean refreshing);
    }

    /**
     * Wrapper that gives the saved JSON the shape {"cards": [...]}.
     */
    private static class Data
    {
        public List<LoyaltyCard> cards;
    }
}
