package com.lorlara.garnelia.monitoring.add;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorlara.garnelia.NetworkUtils;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.auditlog.AuditLog;
import com.lorlara.garnelia.keychain.KeychainHelper;
import com.lorlara.garnelia.utils.AppUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * SNMP monitor editor covering network usage, storage or a custom OID.
 */
public class MonitorAddSNMPActivity extends BaseMonitorActivity {
    /**
     * "Required" is the sentinel ifName for nothing chosen, and saveMonitor rejects it.
     */
    String ifName = "Required", interfaceLabels[], interfaceKeys[], oid = "", oidTotal = "";
    boolean pending = false, editing = false;
    JsonObject entries;
    EditText hostnameEdit;
    Spinner metricSpinner, interfaceSpinner;
    private Spinner agentSpinner;
    /**
     * Label order fixes the positions: 0 network, 1 storage, 2 custom. The snmpMethod switch and
     * the oid handling in saveMonitor depend on it.
     */
    private String metricOptions[] = new String[]{"Network Usage", "Storage", "Custom"}, authId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_monitor_add_snmp);
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        hostnameEdit = (EditText)this.findViewById(R.id.editHostname);
        metricSpinner = (Spinner)this.findViewById(R.id.spinnerMetric);
        interfaceSpinner = (Spinner)this.findViewById(R.id.spinnerNetworkInterface);
        fillSpinner(metricSpinner, metricOptions, 0);

        //configure input fields for editing if a monitor was sent with intent
        if(intent.getStringExtra("monitor") != null) {
            editing = true;
            setTitle("Edit SNMP Network Monitor");

            setFieldText(R.id.editHostname, monitor.get("host").getAsString());

            if(monitor.has("failureTime") && !monitor.get("failureTime").isJsonNull()){
                setFieldText(R.id.editFailOver, monitor.get("failureTime").getAsString());
            }

            // An edited monitor must carry "ifName" and "oid".
            ifName = monitor.get("ifName").getAsString();

            oid = monitor.get("oid").getAsString();

            if(monitor.has("metric")) {
                String metric = monitor.get("metric").getAsString();
                // The metric is stored as its label text and restored through indexOf. Renaming a
                // label breaks restoring monitors saved with the old name.
                metricSpinner.setSelection(AppUtils.indexOf(metricOptions, metric));

                if(metric.equals("Storage"))
                    oidTotal = monitor.get("oidTotal").getAsString();
                else if(metric.equals("Custom")){
                    if(monitor.has("failMinimum"))
                        setFieldText(R.id.editFailUnder, monitor.get("failMinimum").getAsString());
                }
            }
        }

        //set listener metric spinner
        metricSpinner.setOnItemSelectedListener(new MetricSelectedListener(this));

        fillSpinner(interfaceSpinner, new String[]{ifName}, 0);


        // Only edited monitors supply an auth id. For new monitors it stays null.
        if(intent.getStringExtra("monitor") != null && monitor.has("auth"))
            authId = monitor.get("auth").getAsString();

        KeychainHelper.setupAuthSpinner(this, (Spinner)this.findViewById(R.id.spinnerAuth), authId, new String[]{"snmp"}, "Required");


        agentSpinner = (Spinner)findViewById(R.id.spinnerAgent);
        agentSpinner.setOnItemSelectedListener(new AgentSelectedListener(this));

        //set touch listener for interface spinner
        interfaceSpinner.setOnTouchListener(new InterfaceTouchListener(this));

        //set listener for interface spinner
        interfaceSpinner.setOnItemSelectedListener(new InterfaceSelectedListener(this));

        if(!editing)
            setTitle("Add SNMP Network Monitor");
        fillSpinner(interfaceSpinner, new String[]{ifName}, 0);

        NetworkUtils.setupCommonFieldsExtended(this, monitor, true, false);
    }

    //validate input and start interface load process
    final void startInterfaceLoad(){
        String hostname = getFieldText(R.id.editHostname);
        if(hostname.trim().length() == 0){
            ((EditText)this.findViewById(R.id.editHostname)).setError("Hostname is required");
            ((EditText)this.findViewById(R.id.editHostname)).requestFocus();
            return;
        }

        // Position 0 is the "Required" placeholder passed to setupAuthSpinner.
        if(((Spinner)this.findViewById(R.id.spinnerAuth)).getSelectedItemPosition() == 0){
            showMessage("You must select authentication credentials.");
            return;
        }

        // Any non-zero metric, custom included, shows the storage text.
        showLoading((metricSpinner.getSelectedItemPosition() == 0 ? "Loading interfaces..." : "Loading storage..."), false);
        final String agent = (String)((Spinner)findViewById(R.id.spinnerAgent)).getSelectedItem();
        // Cleared before the background load starts; markPending sets it again.
        pending = false;
        AppUtils.runInBackground(new InterfaceLoader(this, agent, hostname));
    }

    @Override
    public void markPending(){
        pending = true;
    }

    @Override
    public void saveMonitor(){
        if(((EditText)this.findViewById(R.id.editHostname)).getText().toString().length() == 0){
            ((EditText)this.findViewById(R.id.editHostname)).setError("Hostname is required");
            ((EditText)this.findViewById(R.id.editHostname)).requestFocus();
            return;
        }
        if(((Spinner)this.findViewById(R.id.spinnerAuth)).getSelectedItemPosition() == 0){
            showMessage("You must select authentication credentials.");
            return;
        }

        if(metricSpinner.getSelectedItemPosition() == 0){
            if(ifName.equals("Required")){
                showMessage("You must select a Network Interface to monitor.");
                return;
            }
        }else if(metricSpinner.getSelectedItemPosition() == 1){
            if(ifName.length() == 0 || ifName.equals("Required")){
                showMessage("You must select Storage to monitor.");
                return;
            }
        }else if(metricSpinner.getSelectedItemPosition() == 2){
            if(getFieldText(R.id.editOID).length() == 0){
                showMessage("You must enter an OID to monitor.");
                return;
            }
        }

        if(monitor == null){
            monitor = new JsonObject();
            monitor.addProperty("type", "snmp");
        }

        putString(R.id.editHostname, "host");



        Spinner authSpinner = (Spinner)findViewById(R.id.spinnerAuth);
        // The selected item is the keychain entry's JSON object.
        JsonObject authJson = (JsonObject)authSpinner.getSelectedItem();
        if(authJson != null) {
            authId = authJson.get("authID").getAsString();

            monitor.addProperty("auth", authId);
        }

        monitor.addProperty("metric", metricSpinner.getSelectedItem().toString());
        switch(metricSpinner.getSelectedItemPosition()){
            case 0:
                monitor.addProperty("snmpMethod", "change");
                break;
            case 1:
                monitor.addProperty("snmpMethod", "percent");
                break;
            case 2:
                monitor.addProperty("snmpMethod", "value");
                putNumber(R.id.editFailUnder, "failMinimum");
                break;
        }

        // Version 2 sends only the community. Any other version sends v3 fields, and each password
        // goes only when its method is not "None".
        if(authJson.get("version").getAsInt() == 2){
            monitor.addProperty("version", "2");
            monitor.addProperty("community", authJson.get("community").getAsString());
        }else{
            monitor.addProperty("version", "3");
            monitor.addProperty("user", authJson.get("user").getAsString());
            monitor.addProperty("authmethod", authJson.get("authMethod").getAsString());
            if(!authJson.get("authMethod").getAsString().equals("None")){
                monitor.addProperty("password", authJson.get("authPassword").getAsString());
                monitor.addProperty("privacymethod", authJson.get("privacyMethod").getAsString());
                if(!authJson.get("privacyMethod").getAsString().equals("None")){
                    monitor.addProperty("privacy", authJson.get("privacyPassword").getAsString());
                }
            }
        }

        // Saved for every metric, custom included, using whatever ifName currently holds.
        monitor.addProperty("ifName", ifName);

        if(metricSpinner.getSelectedItemPosition() == 0){
            monitor.addProperty("oid", oid);
        }else if(metricSpinner.getSelectedItemPosition() == 1){
            monitor.addProperty("oid", oid);
            monitor.addProperty("oidTotal", oidTotal);
        }else{
            monitor.addProperty("oid", getFieldText(R.id.editOID));
        }

        monitor.addProperty("agent", (String)agentSpinner.getSelectedItem());

        putNumber(R.id.editFailOver, "failureTime");

        super.saveMonitor();

        String monitorName, agent;
        // toString gives the JSON-quoted form, and the substring strips the quotes. For example
        // "\"core-sw\"" becomes core-sw.
        if(monitor.get("name") != null){
            String monitorNameStr = monitor.get("name").toString();
            monitorName = monitorNameStr.substring(1, monitorNameStr.length()-1);
        }else
            monitorName = null;
        // A non-zero agent position means a connector was chosen, so the agent is logged.
        if(((Spinner)findViewById(R.id.spinnerAgent)).getSelectedItemPosition() != 0){
            String agentStr = monitor.get("agent").toString();
            agent = agentStr.substring(1, agentStr.length()-1);
        }else
            agent = null;
        String hostStr = monitor.get("host").toString();

        AuditLog.log("Saved SNMP", monitorName, "Monitoring", hostStr.substring(1, hostStr.length()-1), agent);
    }

    /**
     * Requires entries to be filled by the interface loader. Rebuilds the spinner for the current
     * metric and keeps the previous choice when its label reappears.
     */
    public void loadInterfaces(){
        //find interface that was previously selected in case of changing the metric
        ifName = interfaceSpinner.getSelectedItem().toString();

        //build label and key arrays for the interface spinner
        ArrayList<String> interfaces = new ArrayList<String>();
        // Index 0 is the placeholder in both lists, so labels and keys stay aligned by position.
        interfaces.add("Required");
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("Required");
        int defaultSelection = 0;
        for(Map.Entry<String, JsonElement> item : entries.entrySet()){
            JsonObject obj = (JsonObject)item.getValue();

            // Key "2" supplies the label for network usage, and "3" supplies it for storage. The
            // text after its first 8 characters is Base64-decoded.
            if(obj.has("2") || obj.has("3")) {
                String encoded = (metricSpinner.getSelectedItemPosition() == 0 ? obj.get("2") : obj.get("3")).getAsString().substring(8);
                String label = new String(Base64.decode(encoded, Base64.NO_WRAP));

                interfaces.add(label);
                keys.add(item.getKey());

                //find item that was previously selected if changing method for reselection
                if(label.equals(ifName))
                    defaultSelection = interfaces.size()-1;
            }
        }

        interfaceLabels = interfaces.toArray(new String[interfaces.size()]);
        interfaceKeys = keys.toArray(new String[interfaces.size()]);

        fillSpinner(interfaceSpinner, interfaceLabels, defaultSelection);

        //mark loading as done
        hideLoading();

        // Opens the dropdown as soon as the list is ready, so the user can pick right away.
        interfaceSpinner.performClick();
    }
}
