/*
 * Formats fuel data for display: a localised name for each fuel type, a price text and the lowest
 * matching fuel price of a store.
 */
package com.selreto.util;

import android.content.res.Resources;

import com.selreto.api.model.Fuel;
import com.selreto.api.model.Store;
import com.selreto.client.R;

public final class FuelHelper {
    public static String convertTypeToName(Fuel.Type type, Resources resources) {
        // Zero means no string resource was chosen; a null type or one without a case returns an
        // empty string.
        int id = 0;
        if (type != null) {
            switch (type) {
                case TYPE_SP95:
                    id = R.string.fuel_name_sp95;
                    break;
                case TYPE_SP98:
                    id = R.string.fuel_name_sp98;
                    break;
                case TYPE_E10:
                    id = R.string.fuel_name_e10;
                    break;
                case TYPE_E85:
                    id = R.string.fuel_name_e85;
                    break;
                case TYPE_GPL:
                    id = R.string.fuel_name_gpl;
                    break;
                case TYPE_GAZOLE:
                    id = R.string.fuel_name_gazole;
                    break;
            }
        }
        if (id != 0) {
            return resources.getString(id);
        } else {
            return ""; // Unknown
        }
    }

    public static String convertPriceToString(long value, Resources resources) {
        // The stored value is divided by 1000 before formatting, so 1459 is formatted as 1.459.
        return resources.getString(R.string.fuel_monetary_value_format, value / 1000f);
    }

    /**
     * With null types every fuel counts. Returns null when the store has no fuel extras or no fuel
     * matched.
     */
    public static String getStorePrice(Store store, Fuel.Type[] types, Resources resources) {
        if (store.extras != null && store.extras.fuels != null) {
            long value = 0;
            for (Fuel fuel : store.extras.fuels) {
                boolean search = false;
                if (types != null) {
                    for (Fuel.Type type : types) {
                        if (type == fuel.type) {
                            search = true;
                            break;
                        }
                    }
                } else {
                    search = true;
                }
                if (search) {
                    // A value of 0 means "nothing found yet", so the first match is always taken
                    // and later matches replace it only when cheaper; for prices 1500, 1459 and
                    // 1600 the result is 1459.
                    if (value == 0 || fuel.price.value < value) {
                        value = fuel.price.value;
                    }
                }
            }
            if (value != 0) {
                return convertPriceToString(value, resources);
            }
        }
        return null;
    }
}
