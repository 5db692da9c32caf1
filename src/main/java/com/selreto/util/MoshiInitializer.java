/*
 * Builds the Moshi instance with custom adapters for dates, URLs and the API models' enum-like
 * types. Dates go through Api.DATE_FORMAT and URLs through HttpUrl.parse, and each failure becomes
 * an IOException naming the bad value and its JSON path. Both are wrapped with nullSafe, so JSON
 * null reads as null and a null value is written as JSON null.
 */
package com.selreto.util;

import com.selreto.api.Api;
import com.selreto.api.model.Barcode;
import com.selreto.api.model.Cashback;
import com.selreto.api.model.Color;
import com.selreto.api.model.Fuel;
import com.selreto.api.model.ShortDate;
import com.selreto.api.model.User;
import com.selreto.api.model.cwallet.Offer;
import com.selreto.api.model.cwallet.Receipt;
import com.selreto.api.model.cwallet.Reward;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import okhttp3.HttpUrl;

public final class MoshiInitializer
{
    /**
     * Adapters are looked up by exact type, so each nested type such as Offer.Publisher.Type needs
     * its own entry; the two Offer classes are told apart by full name.
     */
    public static Moshi init()
    {
        // Objects of the following types need additional deserialization to account for data binding

        return new Moshi.Builder()
            .add(Date.class, newDateAdapter())
            .add(HttpUrl.class, newUrlAdapter())
            .add(Color.class, Color.newAdapter())
            .add(User.Gender.class, User.Gender.newAdapter())
            .add(ShortDate.class, ShortDate.newAdapter())
            .add(Barcode.Format.class, Barcode.Format.newAdapter())
            .add(com.selreto.api.model.Offer.Publisher.Type.class, com.selreto.api.model.Offer.Publisher.Type.newAdapter())
            .add(com.selreto.api.model.Offer.Extras.ResultType.class, com.selreto.api.model.Offer.Extras.ResultType.newAdapter())
            .add(Fuel.Type.class, Fuel.Type.newAdapter())
            .add(Cashback.Status.class, Cashback.Status.newAdapter())
            .add(Cashback.Type.class, Cashback.Type.newAdapter())
            .add(Reward.Status.class, Reward.Status.newAdapter())
            .add(Offer.Status.class, Offer.Status.newAdapter())
            .add(Receipt.Status.class, Receipt.Status.newAdapter())
            .build();
    }

    private static JsonAdapter<Date> newDateAdapter()
    {
        JsonAdapter<Date> superAdapter = new JsonAdapter<Date>()
        {
            @Override
            public Date fromJson(JsonReader reader) throws IOException
            {
                String value = reader.nextString();

                try
                {
                    // ParseException is wrapped so callers of Moshi see one IOException type, with
                    // the reader path pointing at the bad field.
                    return Api.DATE_FORMAT.parse(value);
                }
                catch(ParseException exception)
                {
                    String message = String.format(
                        "Invalid date \"%s\" at %s", value, reader.getPath());

                    throw new IOException(message, exception);
                }
            }

            @Override
            public void toJson(JsonWriter writer, Date value) throws IOException
            {
                writer.value(Api.DATE_FORMAT.format(value));
            }
        };

        // nullSafe deals with null before this adapter runs, so fromJson and toJson never see
        // null.
        return superAdapter.nullSafe();
    }

    private static JsonAdapter<HttpUrl> newUrlAdapter()
    {
        JsonAdapter<HttpUrl> superAdapter = new JsonAdapter<HttpUrl>()
        {
            @Override
            public HttpUrl fromJson(JsonReader reader) throws IOException
            {
                String value = reader.nextString();

                // HttpUrl.parse returns null rather than throwing for text that is not an http or
                // https URL, hence the explicit check.
                HttpUrl url = HttpUrl.parse(value);

                if(url == null)
                {
                    String message = String.format(
                        "Invalid URL \"%s\" at %s", value, reader.getPath());

                    throw new IOException(message);
                }

                return url;
            }

            @Override
            public void toJson(JsonWriter writer, HttpUrl value) throws IOException
            {
                writer.value(value.toString());
            }
        };

        return superAdapter.nullSafe();
    }
}
