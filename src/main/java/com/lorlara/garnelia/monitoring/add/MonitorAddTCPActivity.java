/*
 * Add and edit form for a TCP monitor with a host, a port and optional expected response text.
 * onCreate prefills these fields from the monitor being edited and sets up the shared fields.
 * saveMonitor validates the host, the private-address rule and the port, then copies the fields
 * into a JSON object of type "tcp", saves through the base class and writes an audit entry.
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
import com.lorlara.garnelia.utils.AppUtils;

public class MonitorAddTCPActivity extends BaseMonitorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_monitor_add_tcp);
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();

        setTitle("Add TCP Monitor");
        if(intent.getStringExtra("monitor") != null){
            setTitle("Edit TCP Monitor");

            fillField(R.id.editHostname, "host");
            fillField(R.id.editPort, "port");
            fillField(R.id.editContains, "responseContains");
        }

        NetworkUtils.setupCommonFieldsExtended(this, monitor, true, true);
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

        // The port is required and must then fall within 1 to 65535; for example 0 or 70000 stops
        // the save with the error shown on the field.
        if(((EditText)this.findViewById(R.id.editPort)).getText().toString().length() == 0){
            ((EditText)this.findViewById(R.id.editPort)).setError("Post is required");
            ((EditText)this.findViewById(R.id.editPort)).requestFocus();
            return;
        }
        int port = AppUtils.toInt(getFieldText(R.id.editPort));
        if(port < 1 || port > 65535){
            ((EditText)this.findViewById(R.id.editPort)).setError("Post must be between 1 and 65535");
            ((EditText)this.findViewById(R.id.editPort)).requestFocus();
            return;
        }

        // Only a new monitor gets a type; an edited one keeps its existing object.
        if(monitor == null){
            monitor = new JsonObject();
            monitor.addProperty("type", "tcp");
        }

        putString(R.id.editHostname, "host");
        putNumber(R.id.editPort, "port");
        putNumber(R.id.editFailTime, "failureTime");
        // responseContains is copied whatever its content, including when the field is empty.
        putString(R.id.editContains, "responseContains");

        super.saveMonitor();

        // The log uses the typed hostname, and falls back to it when no name is set.
        AuditLog.log("Saved TCP", monitor.get("name") != null ? monitor.get("name").getAsString() : hostname, "Monitoring", hostname, monitor.get("agent") != null ? monitor.get("agent").getAsString() : null);
    }
}
