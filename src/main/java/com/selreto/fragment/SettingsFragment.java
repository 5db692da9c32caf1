/*
 * Shows two checkboxes that mirror and change on/off switches held by the geofencing manager and
 * the engagement notifier reached through getSelreto(). onViewCreated makes a tap anywhere on each
 * row toggle that row's checkbox. It then calls update(), which copies each manager's current
 * state into its box and attaches change listeners that write every later change straight back to
 * that manager.
 */
package com.selreto.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;

public class SettingsFragment extends SelretoFragment {
    
    // views

    private CheckBox geofencingCheckBoxView;

    private CheckBox azureEngagementReachNotificationCheckBoxView;
    
    // core

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View geofencingView = view.findViewById(R.id.geofencing);
        geofencingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read when the click happens, not when this listener is made, so
                // assigning it a few lines later is enough; toggling fires the checked-change
                // listener that update() attaches.
                geofencingCheckBoxView.toggle();
            }
        });
        geofencingCheckBoxView = (CheckBox) view.findViewById(R.id.geofencing_checkbox);

        View azureEngagementReachNotificationView = view.findViewById(R.id.azure_engagement_reach_notification);
        azureEngagementReachNotificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                azureEngagementReachNotificationCheckBoxView.toggle();
            }
        });
        azureEngagementReachNotificationCheckBoxView = (CheckBox) view.findViewById(R.id.azure_engagement_reach_notification_checkbox);

        // Must run after both checkbox fields are assigned, since update() dereferences them.
        update();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Settings - Edit settings");
    }

    // update

    private void update() {
        // listeners are detached while the stored state is applied
        geofencingCheckBoxView.setOnCheckedChangeListener(null);
        // With no listener attached, this setChecked cannot call onGeofencingChanged, so showing
        // the stored value never writes it back to the manager.
        geofencingCheckBoxView.setChecked(getSelreto().getGeofencingManager().isEnabled());
        geofencingCheckBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onGeofencingChanged(isChecked);
            }
        });

        azureEngagementReachNotificationCheckBoxView.setOnCheckedChangeListener(null);
        // Same order as for geofencing: detach, apply the stored state, then reattach.
        azureEngagementReachNotificationCheckBoxView.setChecked(getSelreto().getAzureEngagementNotifier().isEnabled());
        azureEngagementReachNotificationCheckBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onAzureEngagementReachNotificationChanged(isChecked);
            }
        });

    }

    private void onGeofencingChanged(boolean enabled) {
        // Called only from the checkbox listener, so it runs for user toggles and row taps, not
        // when update() applies the stored state.
        getSelreto().getGeofencingManager().setEnabled(enabled);
    }

    private void onAzureEngagementReachNotificationChanged(boolean enabled) {
        getSelreto().getAzureEngagementNotifier().setEnabled(enabled);
    }

}
