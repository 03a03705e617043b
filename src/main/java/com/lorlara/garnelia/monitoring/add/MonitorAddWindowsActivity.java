/*
 * Form screen for adding or editing a single Windows monitor. In onCreate it fills the connector,
 * metric and credential spinners, and when editing it restores the host, metric and drive or
 * service from this.monitor. save() first checks the hostname, credential, drive or service,
 * connector and failure threshold, and returns at the first one that fails. It then writes the
 * fields into this.monitor, stores the selected credential encrypted as "authData", passes the
 * monitor to the base save, and writes an audit entry.
 */
package com.lorlara.garnelia.monitoring.add;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.lorlara.garnelia.AgentHelper;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.auditlog.AuditLog;
import com.lorlara.garnelia.keychain.KeychainHelper;
import com.lorlara.garnelia.utils.AppUtils;

public class MonitorAddWindowsActivity extends BaseMonitorActivity {

    String service = "";
    String drive = "C:";
    private String authId = null;
    private String authData = null;

    /**
     * The order of this array sets the spinner positions that save() tests: 2 is "Disk Space" and
     * 3 is "Service".
     */
    private String[] metrics = new String[] { "CPU", "Memory", "Disk Space", "Service" };

    @Override
    public void save() {
        String host = ((EditText) findViewById(R.id.editHostname)).getText().toString();
        if (host.length() == 0) {
            ((EditText) findViewById(R.id.editHostname)).setError("Hostname is required");
            ((EditText) findViewById(R.id.editHostname)).requestFocus();
            return;
        }

        if (((Spinner) findViewById(R.id.spinnerAuth)).getSelectedItemPosition() == 0) {
            showToast("You must select saved Credentials in order to monitor a Windows server.");
            return;
        }

        Spinner metricSpinner = (Spinner) findViewById(R.id.spinnerMetric);
        // One EditText holds both the drive letter and the service name, so only the error text
        // depends on the selected metric.
        if (metricSpinner.getSelectedItemPosition() == 2 && this.getFieldText(R.id.editDrive).trim().length() == 0) {
            ((EditText) findViewById(R.id.editDrive)).setError("Drive is required");
            ((EditText) findViewById(R.id.editDrive)).requestFocus();
            return;
        }
        if (metricSpinner.getSelectedItemPosition() == 3 && this.getFieldText(R.id.editDrive).trim().length() == 0) {
            ((EditText) findViewById(R.id.editDrive)).setError("Service is required");
            ((EditText) findViewById(R.id.editDrive)).requestFocus();
            return;
        }

        if (((Spinner) findViewById(R.id.spinnerAgent)).getSelectedItemPosition() == 0) {
            showToast("You must select a Private Network Connector in order to monitor a Windows server.");
            return;
        }

        // Validate failureTime
        if (getFieldText(R.id.editFailTime).length() > 0) {
            int failTime = AppUtils.toInt(this.getFieldText(R.id.editFailTime));
            // The threshold is a percentage, so both ends of 0..100 are accepted. An empty field
            // skips this check, and failureTime is then optional at the addOptionalFieldProperty
            // call.
            if (failTime > 100 || failTime < 0) {
                ((EditText) findViewById(R.id.editFailTime)).setError("Must be between 0% and 100%");
                ((EditText) findViewById(R.id.editFailTime)).requestFocus();
                return;
            }
        }

        // A null monitor means a new one, so "type" is set only once, at creation. Edits keep the
        // existing object and overwrite its fields.
        if (this.monitor == null) {
            this.monitor = new JsonObject();
            this.monitor.addProperty("type", "windows");
        }

        this.addFieldProperty(R.id.editHostname, "host");
        this.monitor.addProperty("metric", metricSpinner.getSelectedItem().toString());
        if (metricSpinner.getSelectedItemPosition() == 2)
            this.addFieldProperty(R.id.editDrive, "drive");
        if (metricSpinner.getSelectedItemPosition() == 3)
            this.addFieldProperty(R.id.editDrive, "service");

        JsonObject auth = (JsonObject) ((Spinner) findViewById(R.id.spinnerAuth)).getSelectedItem();
        authId = auth.get("authID").getAsString();
        monitor.addProperty("auth", authId);

        String domain = auth.has("domain") ? auth.get("domain").getAsString() : "";
        String login = auth.get("login").getAsString();
        // With domain "LAB", login "admin" and password "pw" this gives "LAB\admin:pw". With no
        // domain and login "LAB\admin" the next branch gives "LAB\admin:pw". With no domain and
        // login "admin" the result stays "\admin:pw".
        String credentials = domain + "\\" + login + ":" + auth.get("password").getAsString();
        if (domain.equals("") && login.contains("\\"))
            credentials = login + ":" + auth.get("password").getAsString();

        try {
            // The first 32 characters of the auth id serve as the key
            byte[] encrypted = KeychainHelper.encrypt(authId.substring(0,32).getBytes(), credentials.getBytes());
            authData = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            monitor.addProperty("authData", authData);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        this.addOptionalFieldProperty(R.id.editFailTime, "failureTime");

        super.save();
        // This runs after super.save(), so it reads "agent" from the monitor at that point. The
        // display name falls back to the host when the monitor has no "name".
        AuditLog.log("Saved Windows",
                host,
                "Monitoring",
                this.monitor.has("name") ? this.monitor.get("name").getAsString() : host,
                this.monitor.get("agent").getAsString()
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_monitor_add_windows);
        // The layout is set before the base onCreate, so the views looked up below already exist
        // once the base setup has run.
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        AgentHelper.populateAgentSpinner(this, this.monitor, true, true);

        Spinner metricSpinner = (Spinner) findViewById(R.id.spinnerMetric);
        this.setSpinnerOptions(R.id.spinnerMetric, metrics, 0);

        // The stored credential id is restored only when editing. It then preselects that
        // credential in the auth spinner below; when adding, it stays null.
        if(intent.getStringExtra("monitor") != null && this.monitor.has("auth")) {
            authId = this.monitor.get("auth").getAsString();
            authData = this.monitor.get("authData").getAsString();
        }
        KeychainHelper.populateAuthSpinner(this, ((Spinner) findViewById(R.id.spinnerAuth)), authId, new String[]{"password"}, "Required");

        // The drive/service row starts hidden and is shown or hidden again by the metric listener
        // attached below.
        findViewById(R.id.textDrive).setVisibility(View.GONE);
        findViewById(R.id.editDrive).setVisibility(View.GONE);
        metricSpinner.setOnItemSelectedListener(new MetricSelectedListener2(this));

        setTitle("Add Windows Monitor");
        if(intent.getStringExtra("monitor") != null) { // Editing Monitor
            setTitle("Edit Windows Monitor");
            this.setFieldText(R.id.editHostname, this.monitor.get("host").getAsString());
            String metric = this.monitor.get("metric").getAsString();
            // AppUtils.indexOf turns the stored metric name back into the spinner position used by
            // the metrics array.
            metricSpinner.setSelection(AppUtils.indexOf(metrics, metric));
            if(metric.equals("Disk Space") && this.monitor.has("drive")) {
                drive = this.monitor.get("drive").getAsString();
                this.setFieldText(R.id.editDrive, drive);
            }
            if(metric.equals("Service") && this.monitor.has("service")) {
                service = this.monitor.get("service").getAsString();
                this.setFieldText(R.id.editDrive, service);
            }
        }
    }
}
