/*
 * Maps between a gender Spinner's position and User.Gender values: init fills the spinner from the
 * genders string array, and get and set translate positions through GENDERS, so the array
 * resource's item order must match GENDERS index by index.
 */
package com.selreto.util;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.selreto.api.model.User;
import com.selreto.client.R;

public final class GenderSpinnerHelper {
    /**
     * Index i is the gender shown at spinner position i; position 0 maps to null, meaning no
     * gender is chosen.
     */
    private static final User.Gender[] GENDERS = {
            null,
            User.Gender.FEMALE,
            User.Gender.MALE
    };

    public static void init(Context context, Spinner genderSpinner) {
        // Init gender dropdown
        ArrayAdapter<CharSequence> genderSpinnerAdapter = ArrayAdapter.createFromResource(context, R.array.genders,
                android.R.layout.simple_spinner_item);
        genderSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderSpinnerAdapter);
    }

    public static User.Gender get(Spinner genderSpinner) {
        return GENDERS[genderSpinner.getSelectedItemPosition()];
    }

    /**
     * A null gender, or one not found in GENDERS, keeps index 0 and so selects the null entry.
     */
    public static void set(Spinner genderSpinner, User.Gender gender) {
        int index = 0;

        if (gender != null) {
            for (int i = 0; i < GENDERS.length; i++) {
                User.Gender g = GENDERS[i];
                if (gender.equals(g)) {
                    index = i;
                    break;
                }
            }
        }

        genderSpinner.setSelection(index);
    }
}
