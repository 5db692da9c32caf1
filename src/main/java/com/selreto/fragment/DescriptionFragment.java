/*
 * Shows a description string full screen in an HtmlTextView. The string comes from the arguments
 * in onCreate and is written into the view by update once the view has been found.
 */
package com.selreto.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.HtmlTextView;

public class DescriptionFragment extends SelretoFragment {

    //------------------------------------------------------------------------------------
    // Entry
    //------------------------------------------------------------------------------------

    public static Bundle createArguments(String description) {
        Bundle arguments = new Bundle();
        arguments.putString("description", description);
        return arguments;
    }

    //------------------------------------------------------------------------------------
    // Data
    //------------------------------------------------------------------------------------

    private String description;

    //------------------------------------------------------------------------------------
    // Lifecycle
    //------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This registers the fragment for options menu callbacks, although none are overridden
        // here.
        setHasOptionsMenu(true);

        // The key must match createArguments. When the key is absent, the value is null and null
        // is what update passes to setText.
        description = getArguments().getString("description");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_description, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        descriptionView = (HtmlTextView)view.findViewById(R.id.description);
        // update dereferences descriptionView, so it may only run after the view has been found.
        update();
    }

    @Override
    public void onResume() {
        super.onResume();

        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Description - Fullscreen");
    }

    private HtmlTextView descriptionView;

    //------------------------------------------------------------------------------------
    // Data
    //------------------------------------------------------------------------------------

    private void update() {
        descriptionView.setText(description);
    }
}
