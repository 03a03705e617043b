/*
 * Edits an HTTP monitor: its URL, expected status code, required response text and failure time.
 * onCreate fills the fields from an existing monitor in edit mode and loads the agent spinner.
 * save validates the URL, rejects private addresses without a connector, writes the fields into
 * the monitor JSON, then hands off to MonitorAddActivity.save and records an audit entry.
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

public class MonitorAddHTTPActivity extends MonitorAddActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_monitor_add_http);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle("Add HTTP Monitor");
        if (intent.getStringExtra("monitor") != null)
        {
            setTitle("Edit HTTP Monitor");
            setText(R.id.editURL, monitor.get("url").getAsString());
            // Status code and response text are optional, so each is loaded only when the stored
            // monitor has it.
            if (monitor.has("statusCode")) loadIntProperty(R.id.editResponseCode, "statusCode");
            if (monitor.has("responseContains")) loadStringProperty(R.id.editContains, "responseContains");
        }

        TunnelManager.loadAgentsSpinner(this, monitor, true, true);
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

        // A private address needs an agent picked; spinner position 0 counts as none.
        if (TunnelManager.isPrivateAddress(url) && ((Spinner) findViewById(R.id.spinnerAgent)).getSelectedItemPosition() == 0)
        {
            showMessage("The address entered appears to be on a private network, in order to monitor this you must use a Private Network Connector.");
            return;
        }

        if (monitor == null)
        {
            monitor = new JsonObject();
            monitor.addProperty("type", "http");
        }

        if (!url.startsWith("http")) url = "http://" + url;
        monitor.addProperty("url", url);
        monitor.addProperty("host", url);
        // The optional fields are written into the JSON before super.save runs.
        saveIntProperty(R.id.editFailTime, "failureTime");
        saveIntProperty(R.id.editResponseCode, "statusCode");
        saveStringProperty(R.id.editContains, "responseContains");

        super.save();

        AuditLog.logAction("Saved HTTP",
            monitor.get("name") != null ? monitor.get("name").getAsString() : url,
            "Monitoring", url,
            monitor.get("agent") != null ? monitor.get("agent").getAsString() : null);
    }
}
