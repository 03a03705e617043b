/*
 * Edits a ping monitor that checks a single host name or address. onCreate loads the stored host
 * in edit mode and fills the agent spinner. save trims and validates the host, blocks a private
 * address when spinner position 0 is selected, stores host and failure time in the monitor JSON,
 * then calls MonitorAddActivity.save and logs the result.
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

public class MonitorAddPingActivity extends MonitorAddActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_monitor_add_ping);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        setTitle("Add PingDirect Monitor");
        if (intent.getStringExtra("monitor") != null)
        {
            setTitle("Edit PingDirect Monitor");
            loadStringProperty(R.id.editHostname, "host");
        }
        TunnelManager.loadAgentsSpinner(this, monitor, true);
    }

    @Override
    public void save()
    {
        // The empty check, the private-address check and the stored
        // host all use the trimmed text.
        String host = ((EditText)findViewById(R.id.editHostname)).getText().toString().trim();
        if (host.length() == 0)
        {
            ((EditText)findViewById(R.id.editHostname)).setError("Hostname is required");
            ((EditText)findViewById(R.id.editHostname)).requestFocus();
            return;
        }

        if (TunnelManager.isPrivateAddress(host) && ((Spinner)findViewById(R.id.spinnerAgent)).getSelectedItemPosition() == 0)
        {
            showMessage("The address entered appears to be on a private network, in order to monitor this you must use a Private Network Connector.");
            return;
        }

        if (monitor == null)
        {
            monitor = new JsonObject();
            monitor.addProperty("type", "ping");
        }

        monitor.addProperty("host", host.trim());
        // The failure time goes into the JSON before super.save runs.
        saveIntProperty(R.id.editFailTime, "failureTime");

        super.save();

        // The audit name is the monitor name unless it is absent or JSON null, in which case the
        // host is used; unlike the other screens this also checks isJsonNull.
        AuditLog.logAction("Saved Ping",
            (monitor.get("name") != null && !monitor.get("name").isJsonNull() ? monitor.get("name") : monitor.get("host")).getAsString(),
            "Monitoring", monitor.get("host").getAsString(),
            monitor.get("agent") != null ? monitor.get("agent").getAsString() : null);
    }
}
