/*
 * Shows a delivery group's name, enabled state, maintenance mode, description and delivery type,
 * all read from the hosting XenAppDeliveryGroupActivity's deliveryGroup JSON. parentActivity is a
 * public field that must be set before onCreateView runs, because onCreateView uses it to schedule
 * updateUI after a 500 ms delay.
 */
package net.garnelia.windows.xenapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.garnelia.R;
import net.garnelia.windows.WindowsAPI;

public class XenAppDeliveryGroupDetailsFragment extends Fragment {

    public XenAppDeliveryGroupActivity parentActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_xen_app_delivery_group_details, container, false);

        WindowsAPI windowsAPI = (WindowsAPI) getActivity().getIntent().getSerializableExtra("windowsAPI");

        // updateUI is deferred by 500 ms, and it checks getView for null because the view may
        // already be destroyed when the delay ends.
        parentActivity.runOnUiThreadAfterDelay(500, new Runnable() {
            @Override
            public void run() {updateUI();
            }
        });
        return view;
    }

    public void updateUI() {
        if (getView() == null) return;

        ((TextView) getView().findViewById(R.id.textName)).setText(parentActivity.deliveryGroup.get("Name").getAsString());

        ((TextView) getView().findViewById(R.id.textStatus)).setText(parentActivity.deliveryGroup.get("Enabled").getAsBoolean() ? "Enabled" : "Disabled");

        ((TextView) getView().findViewById(R.id.textMaintenanceMode)).setText(parentActivity.deliveryGroup.get("InMaintenanceMode").getAsBoolean() ? "On" : "Off");

        // Description may be missing or a JSON null. Either case clears the field, because
        // getAsString on a JSON null throws. Name, Enabled, InMaintenanceMode and DeliveryType are
        // read without this check and must be present.
        if (parentActivity.deliveryGroup.has("Description") && !parentActivity.deliveryGroup.get("Description").isJsonNull())
            ((TextView) getView().findViewById(R.id.textDescription)).setText(parentActivity.deliveryGroup.get("Description").getAsString());
        else
            ((TextView) getView().findViewById(R.id.textDescription)).setText("");

        ((TextView) getView().findViewById(R.id.textType)).setText(parentActivity.deliveryGroup.get("DeliveryType").getAsString());

    }

}
