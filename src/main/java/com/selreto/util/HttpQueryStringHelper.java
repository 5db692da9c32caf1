/*
 * Parses an a=b&c=d query string into a map, percent-decoding keys and values with Uri.decode.
 */
package com.selreto.util;

import android.net.Uri;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class HttpQueryStringHelper {
    public static Map<String, String> parse(String queryString) throws ParseException {
        Map<String, String> queryParams = new HashMap<>();
        int errorOffset = 0;
        String[] pairs = queryString.split("&");

        for (String pair : pairs) {
            String[] pairArray = pair.split("=");

            // Each pair must split into exactly two parts: "a=b" passes, while "a", "a=", "a=b=c"
            // and an empty query string all throw.
            if (pairArray.length != 2) {
                throw new ParseException("Wrong key/value array length", errorOffset);
            }

            String key = Uri.decode(pairArray[0]);
            String value = Uri.decode(pairArray[1]);
            // If a key repeats, the later value overwrites the earlier one.
            queryParams.put(key, value);

            // The offset reported for the nth pair is the index of the (n-1)th '&': for "a=b&c",
            // the second pair fails with offset 3, and the first pair always reports 0.
            errorOffset = queryString.indexOf("&", errorOffset + 1);
        }

        return queryParams;
    }
}
