/*
 * Receives the install referrer broadcast, stores its utm_ campaign parameters through
 * PlayStoreInstallManager, then hands the same intent to the analytics CampaignTrackingReceiver.
 */
package com.selreto.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.text.ParseException;
import java.util.Map;

public class PlayStoreInstallReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        handle(context, intent);

        // Forwarding happens after handle returns, including when the referrer was missing or
        // failed to parse.
        CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();

        receiver.onReceive(context, intent);
    }

    private void handle(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();

        if(extras != null)
        {
            String referrer = extras.getString("referrer");

            if(referrer != null && !referrer.isEmpty())
            {
                Map<String, String> query;

                try
                {
                    // The referrer arrives URL-encoded: utm_source%3Dnews%26utm_medium%3Demail
                    // decodes to utm_source=news&utm_medium=email, giving source news and medium
                    // email while campaign, term and content stay null.
                    query = HttpQueryStringHelper.parse(Uri.decode(referrer));
                }
                catch(ParseException exception)
                {
                    // A malformed referrer is logged and nothing is stored.
                    Log.e(exception); return;
                }

                PlayStoreInstallManager.Values values = new PlayStoreInstallManager.Values();

                if(query.containsKey("utm_source"))
                {
                    values.source = query.get("utm_source");
                }

                if(query.containsKey("utm_medium"))
                {
                    values.medium = query.get("utm_medium");
                }

                if(query.containsKey("utm_campaign"))
                {
                    values.campaign = query.get("utm_campaign");
                }

                if(query.containsKey("utm_term"))
                {
                    values.term = query.get("utm_term");
                }

                if(query.containsKey("utm_content"))
                {
                    values.content = query.get("utm_content");
                }

                Selreto selreto = Selreto.get(context);
                PlayStoreInstallManager playStoreInstallManager = selreto.getPlayStoreInstallManager();

                // All five fields are written, so any missing one clears an earlier stored value.
                playStoreInstallManager.setValues(values);
            }
        }
    }
}
