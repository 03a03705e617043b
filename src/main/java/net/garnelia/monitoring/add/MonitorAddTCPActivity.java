/*
 * Edits a TCP monitor: host, port, optional response text and failure time. onCreate fills these
 * from an existing monitor in edit mode and loads the agent spinner. save checks the host, the
 * private-address rule and the port in that order, returning at the first failure, then writes the
 * fields into the monitor JSON before MonitorAddActivity.save and an audit entry.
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
import net.garnelia.utils.ITmanUtils;

public class MonitorAddTCPActivity extends MonitorAddActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_monitor_add_tcp);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle("Add TCP Monitor");
        if (intent.getStringExtra("monitor") != null)
        {
            setTitle("Edit TCP Monitor");
            loadStringProperty(R.id.editHostname, "host");
            // The port is loaded as a string into the text field but saved back as an int.
            loadStringProperty(R.id.editPort, "port");
            loadStringProperty(R.id.editContains, "responseContains");
        }

        TunnelManager.loadAgentsSpinner(this, monitor, true, true);
    }

    @Override
    public void save()
    {
        // The empty check, the private-address check and the stored host all use the trimmed text.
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

        // An empty port gets its own error, separate from an out-of-range one.
        if (((EditText)findViewById(R.id.editPort)).getText().toString().length() == 0)
        {
            ((EditText)findViewById(R.id.editPort)).setError("Port is required");
            ((EditText)findViewById(R.id.editPort)).requestFocus();
            return;
        }
        // Accepts 1 through 65535, the valid TCP port numbers; e.g. "0" and "70000" are rejected.
        int port = ITmanUtils.parseInt(getViewText(R.id.editPort));
        if (port < 1 || port > 65535)
        {
            ((EditText)findViewById(R.id.editPort)).setError("Port must be between 1 and 65535");
            ((EditText)findViewById(R.id.editPort)).requestFocus();
            return;
        }

        if (monitor == null)
        {
            monitor = new JsonObject();
            monitor.addProperty("type", "tcp");
        }

        monitor.addProperty("host", host.trim());
        // The port is parsed again from the same field text that was validated above.
        saveIntProperty(R.id.editPort, "port");
        saveIntProperty(R.id.editFailTime, "failureTime");
        saveStringProperty(R.id.editContains, "responseContains");

        super.save();

        // Falls back to the host for the audit name when the monitor has no name; the agent is
        // logged only if one is set.
        AuditLog.logAction("Saved TCP",
            monitor.get("name") != null ? monitor.get("name").getAsString() : host,
            "Monitoring", host,
            monitor.get("agent") != null ? monitor.get("agent").getAsString() : null);
    }
}
