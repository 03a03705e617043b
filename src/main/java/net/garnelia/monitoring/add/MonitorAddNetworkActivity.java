/*
 * Edits a network monitor, which watches a private network chosen from the agent spinner rather
 * than a host. save refuses position 0 of the spinner, stores the selected entry's text as
 * "network", and passes on to MonitorAddActivity.save before logging.
 */
package net.garnelia.monitoring.add;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import net.garnelia.R;
import net.garnelia.agents.TunnelManager;
import net.garnelia.auditlog.AuditLog;

public class MonitorAddNetworkActivity extends MonitorAddActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_monitor_add_network);
        super.onCreate(savedInstanceState);

        setTitle("Add Network Monitor");

        Intent intent = getIntent();
        // Edit mode loads the spinner from the saved network name, a new monitor from the monitor
        // alone: both fill it in the background, so only one of them runs.
        if (intent.getStringExtra("monitor") != null)
        {
            setTitle("Edit Network Monitor");
            // Edit mode expects the stored monitor to carry a "network" string; getAsString throws
            // otherwise.
            TunnelManager.loadAgentsSpinner(this, monitor.get("network").getAsString());
        }
        else
        {
            TunnelManager.loadAgentsSpinner(this, monitor);
        }
    }

    @Override
    public void save()
    {
        if (((Spinner) findViewById(R.id.spinnerAgent)).getSelectedItemPosition() == 0)
        {
            showMessage("You must select a Private Network to monitor.");
            return;
        }

        if (monitor == null)
        {
            monitor = new JsonObject();
            monitor.addProperty("type", "network");
        }

        // The selected item is cast to String, so the spinner must hold strings; that text is both
        // the network value and the audit fallback name.
        String agent = ((String) ((Spinner) findViewById(R.id.spinnerAgent)).getSelectedItem());
        monitor.addProperty("network", agent);

        super.save();

        AuditLog.logAction("Saved Network",
                monitor.get("name") != null ? monitor.get("name").getAsString() : agent,
                "Monitoring", agent, agent);
    }
}
