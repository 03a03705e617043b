/*
 * Form screen for a Windows group monitor, built from several child monitors that share one host
 * and one credential. When editing, onCreate restores the credential id and parses the
 * "childMonitors" intent extra as a JSON array. It sorts the children into the CPU, memory, disk
 * and port fields and fills each failure-time box. save() checks the hostname and credential, then
 * runs SaveGroupTask off the main thread under a progress dialog. It closes the screen with result
 * 99 on success and shows a toast on failure.
 */
package com.lorlara.garnelia.monitoring.add;

import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlara.garnelia.AgentHelper;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.keychain.KeychainHelper;
import com.lorlara.garnelia.utils.AppUtils;

import kotlin.text.StringsKt;

public final class MonitorAddWindowsGroupActivity extends BaseMonitorActivity {

    private String authId;
    private String authData;

    /**
     * Each field holds the last matching child found in onCreate. It is null when adding, or when
     * no child of that kind exists.
     */
    public JsonObject cpuMonitor;
    public JsonObject ramMonitor;
    public JsonObject diskMonitor;
    public JsonObject portMonitor;

    public final JsonObject getCpuMonitor() {
        return this.cpuMonitor;
    }

    public final void setCpuMonitor(JsonObject cpuMonitor) {
        this.cpuMonitor = cpuMonitor;
    }

    public final JsonObject getRamMonitor() {
        return this.ramMonitor;
    }

    public final void setRamMonitor(JsonObject ramMonitor) {
        this.ramMonitor = ramMonitor;
    }

    public final JsonObject getDiskMonitor() {
        return this.diskMonitor;
    }

    public final void setDiskMonitor(JsonObject diskMonitor) {
        this.diskMonitor = diskMonitor;
    }

    public final JsonObject getPortMonitor() {
        return this.portMonitor;
    }

    public final void setPortMonitor(JsonObject portMonitor) {
        this.portMonitor = portMonitor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_monitor_add_windows_group);

        super.onCreate(savedInstanceState);
        // A non-null monitor means edit mode. Edit mode expects the "childMonitors" extra to hold
        // a JSON array of child monitor objects.
        if (this.monitor != null) {
            if (this.monitor.has("auth")) {
                this.authId = this.monitor.get("auth").getAsString();
                this.authData = this.monitor.get("authData").getAsString();
            }

            this.setTitle("Edit Windows Group Activity");
            Iterable<JsonElement> childMonitors = new JsonParser().parse(this.getIntent().getStringExtra("childMonitors")).getAsJsonArray();

            // Children of type "windows" are matched by metric and children of type "tcp" become
            // the port monitor. A "windows" child with any other metric, such as "Service", or a
            // child of any other type, is skipped.
            for (JsonElement it : childMonitors) {
                if ("windows".equals(it.getAsJsonObject().get("type").getAsString())) {
                    String metric = it.getAsJsonObject().get("metric").getAsString();
                    if (metric == null) {
                        continue;
                    }
                    switch (metric) {
                        case "CPU":
                            this.cpuMonitor = it.getAsJsonObject();
                            // failureTime is copied only when the key exists and is not JSON null.
                            // Without that check, getAsString on a JSON null would fail.
                            if (this.cpuMonitor.has("failureTime")
                                    && !JsonNull.INSTANCE.equals(this.cpuMonitor.get("failureTime"))) {
                                ((EditText) this.findViewById(R.id.editCpuFailTime)).setText(it.getAsJsonObject().get("failureTime").getAsString());
                            }
                            break;
                        case "Disk Space":
                            this.diskMonitor = it.getAsJsonObject();
                            if (this.diskMonitor.has("failureTime")
                                    && !JsonNull.INSTANCE.equals(this.diskMonitor.get("failureTime"))) {
                                ((EditText) this.findViewById(R.id.editDiskFailTime)).setText(it.getAsJsonObject().get("failureTime").getAsString());
                            }
                            break;
                        case "Memory":
                            this.ramMonitor = it.getAsJsonObject();
                            if (this.ramMonitor.has("failureTime")
                                    && !JsonNull.INSTANCE.equals(this.ramMonitor.get("failureTime"))) {
                                ((EditText) this.findViewById(R.id.editRamFailTime)).setText(it.getAsJsonObject().get("failureTime").getAsString());
                            }
                            break;
                    }
                } else if (it.getAsJsonObject().get("type").getAsString().equals("tcp")) {
                    this.portMonitor = it.getAsJsonObject();
                }
            }

            this.setFieldTextFromProperty(R.id.editHostname, "host");
        } else {
            this.setTitle("Add Windows Group Activity");
        }

        // This runs after the edit branch, so the restored credential id can preselect its entry;
        // when adding, the id passed is null.
        KeychainHelper.populateAuthSpinner(this, (Spinner) this.findViewById(R.id.spinnerAuth), this.authId, new String[]{"password"}, "Required");
        AgentHelper.populateAgentSpinner(this, this.monitor, true, false);
    }

    @Override
    public void save() {
        EditText editHost = (EditText) this.findViewById(R.id.editHostname);
        Editable hostText = editHost.getText();
        // isBlank also rejects a hostname made only of spaces.
        if (StringsKt.isBlank(hostText)) {
            editHost.setError("Hostname is required");
            editHost.requestFocus();
        } else {
            Spinner authSpinner = (Spinner) this.findViewById(R.id.spinnerAuth);
            // Spinner position 0 counts as no credential chosen.
            if (authSpinner.getSelectedItemPosition() == 0) {
                this.showToast("You must select saved Credentials in order to monitor a Windows server.");
            } else {

                this.showProgressDialog("Saving...");
                // The save work runs on a background thread. The dialog and finish() calls are
                // posted back with runOnUiThread because Android views must be changed on the main
                // thread.
                AppUtils.runInBackground(() -> {
                    try {
                        new SaveGroupTask(this, authSpinner, editHost).run();
                        this.runOnUiThread(() -> {
                            this.dismissProgressDialog();
                            // Result code 99 tells the calling screen that the group was saved.
                            this.setResult(99);
                            this.finish();
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.runOnUiThread(() -> {
                            this.dismissProgressDialog();
                            this.showToast("Unable to save the monitor.");
                        });
                    }
                });
            }
        }
    }

    /**
     * These static accessors let code outside the class read and replace the private credential id
     * and its encrypted data on a given activity.
     */
    public static final String getAuthData(MonitorAddWindowsGroupActivity activity) {
        return activity.authData;
    }

    public static final void setAuthData(MonitorAddWindowsGroupActivity activity, String authData) {
        activity.authData = authData;
    }

    public static final String getAuthId(MonitorAddWindowsGroupActivity activity) {
        return activity.authId;
    }

    public static final void setAuthId(MonitorAddWindowsGroupActivity activity, String authId) {
        activity.authId = authId;
    }
}
