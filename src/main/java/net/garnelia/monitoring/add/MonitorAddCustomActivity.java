/*
 * Collects a URL for a custom monitor, checks it, and stores it in the monitor JSON inherited from
 * MonitorAddActivity before the parent's save runs. onCreate fills the URL field when a "monitor"
 * extra is present and loads the agent spinner. save validates the URL, builds or updates the
 * JSON, calls super.save, then writes an audit entry.
 */
package net.garnelia.monitoring.add;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import net.garnelia.R;
import net.garnelia.agents.TunnelManager;
import net.garnelia.auditlog.AuditLog;

public class MonitorAddCustomActivity extends MonitorAddActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout is set before super.onCreate here; the group screen does it the other way
        // round.
        setContentView(R.layout.activity_monitor_add_custom);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle("Add Custom Monitor");
        if (intent.getStringExtra("monitor") != null)
        {
            setTitle("Edit Custom Monitor");
            // In edit mode monitor must already hold the stored JSON with a "url" string by this
            // point, or this line throws.
            setText(R.id.editURL, monitor.get("url").getAsString());
        }

        TunnelManager.loadAgentsSpinner(this, monitor);
    }

    @Override
    public void save()
    {
        String url = getViewText(R.id.editURL).trim();
        if (url.length() == 0)
        {
            ((EditText) findViewById(R.id.editURL)).setError("URL is required");
            ((EditText) findViewById(R.id.editURL)).requestFocus();
            return;
        }
        // Position 0 of the agent spinner counts as no connector, so a private address with
        // nothing selected is refused.
        if (TunnelManager.isPrivateAddress(url) && ((Spinner) findViewById(R.id.spinnerAgent)).getSelectedItemPosition() == 0)
        {
            showMessage("The address entered appears to be on a private network, in order to monitor this you must use a Private Network Connector.");
            return;
        }

        if (monitor == null)
        {
            monitor = new JsonObject();
            monitor.addProperty("type", "custom");
        }
        if (!url.startsWith("http")) url = "http://" + url;
        monitor.addProperty("url", url);
        monitor.addProperty("host", url);

        super.save();

        // The audit label falls back to the URL when the monitor has no name.
        AuditLog.logAction("Saved Custom",
            monitor.get("name") != null ? monitor.get("name").getAsString() : url,
            "Monitoring", url,
            monitor.get("agent") != null ? monitor.get("agent").getAsString() : null);
    }
}
