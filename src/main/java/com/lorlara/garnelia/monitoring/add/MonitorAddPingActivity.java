/*
 * Add and edit form for a ping monitor. onCreate fills the hostname when a "monitor" extra is
 * present and then sets up the shared fields. saveMonitor checks the hostname, creates a JSON
 * object of type "ping" for a new monitor, copies the host and failure time into it, hands off to
 * the base save and writes an audit entry.
 */
package com.lorlara.garnelia.monitoring.add;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.lorlara.garnelia.NetworkUtils;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.auditlog.AuditLog;

public class MonitorAddPingActivity extends BaseMonitorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_monitor_add_ping);
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        setTitle("Add PingDirect Monitor");
        if(intent.getStringExtra("monitor") != null) {
            setTitle("Edit PingDirect Monitor");

            fillField(R.id.editHostname, "host");
        }

        NetworkUtils.setupCommonFields(this, monitor, true);
    }

    @Override
    public void saveMonitor() {
        String hostname = ((EditText)this.findViewById(R.id.editHostname)).getText().toString();
        if(hostname.length() == 0){
            ((EditText)this.findViewById(R.id.editHostname)).setError("Hostname is required");
            ((EditText)this.findViewById(R.id.editHostname)).requestFocus();
            return;
        }
        // Agent position 0 is treated as no connector, so a private address needs another agent
        // chosen.
        if(NetworkUtils.isPrivateAddress(hostname) && ((Spinner)this.findViewById(R.id.spinnerAgent)).getSelectedItemPosition() == 0){
            showMessage("The address entered appears to be on a private network, in order to monitor this you must use a Private Network Connector.");
            return;
        }

        // Only a new monitor gets a type; an edited one keeps its existing object and type.
        if(monitor == null){
            monitor = new JsonObject();
            monitor.addProperty("type", "ping");
        }

        putString(R.id.editHostname, "host");
        putNumber(R.id.editFailTime, "failureTime");

        super.saveMonitor();
        // The audit entry is named by the monitor name when set and by the host otherwise; the
        // agent is null when the monitor has none.
        AuditLog.log("Saved Ping", monitor.get("name") != null ? monitor.get("name").getAsString() : monitor.get("host").getAsString(), "Monitoring", monitor.get("host").getAsString(), monitor.get("agent") != null ? monitor.get("agent").getAsString() : null);
    }
}
