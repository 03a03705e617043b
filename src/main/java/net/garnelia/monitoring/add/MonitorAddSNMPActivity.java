/*
 * Add and edit form for an SNMP monitor measuring network usage, storage or a custom OID. For the
 * first two metrics the user picks a row from a list read live from the device. startInterfaceLoad
 * checks the host and credentials and, on a background thread, reads one table column through
 * walkTable into entries, then sets pending. loadInterfaces turns entries into spinner labels and
 * row keys, and choosing a row derives oid and oidTotal from its key. save validates per metric,
 * copies the chosen keychain credentials and the derived OIDs into the monitor JSON, hands off to
 * the base save and writes an audit entry. The shared pending flag decides whether a tap opens the
 * list or starts a fresh load.
 */
package net.garnelia.monitoring.add;

import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.garnelia.R;
import net.garnelia.agents.TunnelManager;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.keychain.Keychain;
import net.garnelia.utils.ITmanUtils;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MonitorAddSNMPActivity extends MonitorAddActivity {
    /** ifTable and hrStorageTable; column 2 of the first names interfaces, column 3 of the second storage. */
    private static final String IF_TABLE = "1.3.6.1.2.1.2.2.1", STORAGE_TABLE = "1.3.6.1.2.1.25.2.3.1";
    /**
     * "Required" is the sentinel ifName for nothing chosen, and save rejects it.
     */
    String ifName = "Required", interfaceLabels[], interfaceKeys[], oid = "", oidTotal = "";
    /**
     * pending is true after a successful read that has not been invalidated; it is cleared when a
     * load starts and when the agent changes. editing only affects the title.
     */
    boolean pending = false, editing = false;
    /**
     * Maps row index to an object of {column number: "STRING: " + Base64 text}; it is written on
     * the background thread and read by loadInterfaces.
     */
    JsonObject entries;
    EditText hostnameEdit;
    Spinner metricSpinner, interfaceSpinner;
    private Spinner agentSpinner;
    /**
     * Label order fixes the positions: 0 network, 1 storage, 2 custom. The snmpMethod switch and
     * the oid handling in save depend on it.
     */
    private String metricOptions[] = new String[]{"Network Usage", "Storage", "Custom"}, authId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_monitor_add_snmp);
        super.onCreate(savedInstanceState);

        hostnameEdit = (EditText)this.findViewById(R.id.editHostname);
        metricSpinner = (Spinner)this.findViewById(R.id.spinnerMetric);
        interfaceSpinner = (Spinner)this.findViewById(R.id.spinnerNetworkInterface);
        addSpinnerItems(metricSpinner, metricOptions, 0);

        //configure input fields for editing if a monitor was sent with intent
        if(monitor != null) {
            editing = true;
            setTitle("Edit SNMP Network Monitor");

            setText(R.id.editHostname, monitor.get("host").getAsString());

            if(monitor.has("failureTime") && !monitor.get("failureTime").isJsonNull()){
                setText(R.id.editFailOver, monitor.get("failureTime").getAsString());
            }

            // An edited monitor must carry ifName and oid; ifName becomes the single entry shown
            // until the first load.
            ifName = monitor.get("ifName").getAsString();

            oid = monitor.get("oid").getAsString();

            if(monitor.has("metric")) {
                String metric = monitor.get("metric").getAsString();
                // The metric is stored as the label text, so it is matched back against
                // metricOptions.
                metricSpinner.setSelection(ITmanUtils.indexOf(metricOptions, metric));

                // A Storage monitor must also carry oidTotal; a Custom monitor shows its oid in
                // the editable field.
                if(metric.equals("Storage"))
                    oidTotal = monitor.get("oidTotal").getAsString();
                else if(metric.equals("Custom")){
                    setText(R.id.editOID, oid);
                    if(monitor.has("failMinimum"))
                        setText(R.id.editFailUnder, monitor.get("failMinimum").getAsString());
                }
            }
        }

        //set listener metric spinner
        metricSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Interfaces and storage come from different tables, so a loaded list is fetched
                // again for the new metric.
                if (pending && position != 2)
                    startInterfaceLoad();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // The saved keychain id is used to preselect the credential entry.
        if(monitor != null && monitor.has("auth"))
            authId = monitor.get("auth").getAsString();

        Keychain.loadAuthSpinner(this, (Spinner)this.findViewById(R.id.spinnerAuth), authId, new String[]{"snmp"}, "Required");

        TunnelManager.loadAgentsSpinner(this, monitor, true);
        agentSpinner = (Spinner)findViewById(R.id.spinnerAgent);
        agentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Another agent may see other interfaces, so the list must be loaded again.
                pending = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        //set touch listener for interface spinner
        interfaceSpinner.setOnTouchListener(new TouchDispatcher(this, 0));

        //set listener for interface spinner
        interfaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder; the keys are the table indexes.
                if (interfaceKeys == null || position == 0 || position >= interfaceKeys.length)
                    return;
                ifName = interfaceLabels[position];
                if (metricSpinner.getSelectedItemPosition() == 0) {
                    // The key is the table row index. For example key "3" gives oid
                    // 1.3.6.1.2.1.2.2.1.10.3 for network, and gives oid 1.3.6.1.2.1.25.2.3.1.6.3
                    // with oidTotal 1.3.6.1.2.1.25.2.3.1.5.3 for storage.
                    oid = IF_TABLE + ".10." + interfaceKeys[position];
                } else {
                    oid = STORAGE_TABLE + ".6." + interfaceKeys[position];
                    oidTotal = STORAGE_TABLE + ".5." + interfaceKeys[position];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        if(!editing)
            setTitle("Add SNMP Network Monitor");
        // Until a load runs, the list holds only the current ifName, which is "Required" for a new
        // monitor.
        addSpinnerItems(interfaceSpinner, new String[]{ifName}, 0);
    }

    /**
     * The interface spinner loads its list on the first tap; later taps open it as usual.
     */
    public static boolean onInterfaceSpinnerTouch(MonitorAddSNMPActivity activity, View view, MotionEvent event) {
        if (activity.pending)
            return false;
        // Returning true consumes every touch while no list is loaded, so the near-empty spinner
        // never opens; the load starts only on finger release.
        if (event.getAction() == MotionEvent.ACTION_UP)
            activity.startInterfaceLoad();
        return true;
    }

    /**
     * Posted to the UI thread by the loader once entries holds the table that was read.
     */
    public static void refreshInterfaceSpinnerAfterLoad(MonitorAddSNMPActivity activity, int count) {
        activity.loadInterfaces();
    }

    //validate input and start interface load process
    final void startInterfaceLoad(){
        // The hostname is trimmed for the check and for the walk, but not for save.
        String hostname = getViewText(R.id.editHostname);
        if(hostname.trim().length() == 0){
            ((EditText)this.findViewById(R.id.editHostname)).setError("Hostname is required");
            ((EditText)this.findViewById(R.id.editHostname)).requestFocus();
            return;
        }

        // Position 0 is the "Required" placeholder passed to loadAuthSpinner.
        if(((Spinner)this.findViewById(R.id.spinnerAuth)).getSelectedItemPosition() == 0){
            showMessage("You must select authentication credentials.");
            return;
        }

        // The status stays up until loadInterfaces hides it.
        showStatus((metricSpinner.getSelectedItemPosition() == 0 ? "Loading interfaces..." : "Loading storage..."), false);
        // The credentials and metric are captured on the UI thread before the background walk
        // starts.
        final JsonObject authJson = (JsonObject)((Spinner)findViewById(R.id.spinnerAuth)).getSelectedItem();
        final boolean network = metricSpinner.getSelectedItemPosition() == 0;
        pending = false;
        ITmanUtils.runInBackground(() -> {
            try {
                // Network reads column 2 of IF_TABLE under key "2" and storage reads column 3 of
                // STORAGE_TABLE under key "3"; loadInterfaces looks up the same keys.
                entries = walkTable(hostname.trim(), authJson, network ? IF_TABLE + ".2" : STORAGE_TABLE + ".3", network ? "2" : "3");
                // entries is assigned before pending is set, and both happen before the UI refresh
                // is posted.
                markPending();
                runOnUiThread(new RunnableDispatcher(this, entries.size(), 0));
            } catch (Exception e) {
                // A failed walk leaves pending false, so the next tap tries again.
                showMessage(e);
            }
        });
    }

    /**
     * Reads one column of an SNMP table. Each row index becomes a key holding the column number
     * and the cell text: the 8-character "STRING: " prefix followed by the Base64 of the text.
     */
    static JsonObject walkTable(String host, JsonObject auth, String column, String columnKey) throws Exception {
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping();
        Snmp snmp = new Snmp(transport);
        try {
            // The UDP transport must be listening before any request so that replies can be
            // received.
            transport.listen();
            Target<Address> target;
            int pduType;
            // Version 2 uses a v2c community target; any other version is handled as v3.
            if (auth.get("version").getAsInt() == 2) {
                CommunityTarget<Address> communityTarget = new CommunityTarget<>();
                communityTarget.setCommunity(new OctetString(auth.get("community").getAsString()));
                communityTarget.setVersion(SnmpConstants.version2c);
                target = communityTarget;
            } else {
                String authMethod = auth.get("authMethod").getAsString();
                // Only "MD5" and "SHA1" enable authentication, and privacy is considered only when
                // authentication is set; for example authMethod "None" gives NOAUTH_NOPRIV
                // whatever the privacy method.
                OID authProtocol = "MD5".equals(authMethod) ? AuthMD5.ID : "SHA1".equals(authMethod) ? AuthSHA.ID : null;
                String privacyMethod = auth.has("privacyMethod") ? auth.get("privacyMethod").getAsString() : "None";
                OID privProtocol = authProtocol == null ? null : "DES".equals(privacyMethod) ? PrivDES.ID : "AES".equals(privacyMethod) ? PrivAES128.ID : null;
                // Adds the protocols to the process-wide SecurityProtocols and SecurityModels
                // singletons on every v3 call.
                SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthMD5());
                SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthSHA());
                SecurityProtocols.getInstance().addPrivacyProtocol(new PrivDES());
                SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES128());
                USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
                SecurityModels.getInstance().addSecurityModel(usm);
                OctetString user = new OctetString(auth.get("user").getAsString());
                // Passwords are read only for the protocols in use, so a credential without
                // authentication needs no authPassword.
                snmp.getUSM().addUser(user, new UsmUser(user, authProtocol,
                        authProtocol != null ? new OctetString(auth.get("authPassword").getAsString()) : null, privProtocol,
                        privProtocol != null ? new OctetString(auth.get("privacyPassword").getAsString()) : null));
                UserTarget<Address> userTarget = new UserTarget<>();
                userTarget.setSecurityName(user);
                userTarget.setSecurityLevel(privProtocol != null ? SecurityLevel.AUTH_PRIV : authProtocol != null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV);
                userTarget.setVersion(SnmpConstants.version3);
                target = userTarget;
            }
            // Same address form and timing as the device monitor.
            target.setAddress(GenericAddress.parse(host + "/161"));
            // Each request is tried up to three times, with a 1500 ms timeout for each try.
            target.setRetries(2);
            target.setTimeout(1500);

            TableUtils tableUtils = new TableUtils(snmp, new DefaultPDUFactory());
            // Null lower and upper bounds read the whole column.
            List<TableEvent> rows = tableUtils.getTable(target, new OID[]{new OID(column)}, null, null);
            JsonObject result = new JsonObject();
            for (TableEvent row : rows) {
                // Any error row aborts the whole read, and the rows collected so far are
                // discarded.
                if (row.isError())
                    throw new Exception(row.getErrorMessage());
                if (row.getColumns() == null)
                    continue;
                for (VariableBinding cell : row.getColumns()) {
                    if (cell == null)
                        continue;
                    // OctetString values are decoded as UTF-8 text; any other variable type uses
                    // its toString form.
                    Object value = cell.getVariable() instanceof OctetString ? new String(((OctetString) cell.getVariable()).getValue(), StandardCharsets.UTF_8) : cell.getVariable().toString();
                    JsonObject item = new JsonObject();
                    item.addProperty(columnKey, "STRING: " + Base64.encodeToString(value.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                    // Only one column is requested, so each row index yields exactly one item.
                    result.add(row.getIndex().toString(), item);
                }
            }
            return result;
        } finally {
            // The session is closed even when the read throws.
            snmp.close();
        }
    }

    public void markPending(){
        pending = true;
    }

    @Override
    public void save(){
        if(((EditText)this.findViewById(R.id.editHostname)).getText().toString().length() == 0){
            ((EditText)this.findViewById(R.id.editHostname)).setError("Hostname is required");
            ((EditText)this.findViewById(R.id.editHostname)).requestFocus();
            return;
        }
        if(((Spinner)this.findViewById(R.id.spinnerAuth)).getSelectedItemPosition() == 0){
            showMessage("You must select authentication credentials.");
            return;
        }

        // Network and storage both need a row chosen; storage also rejects an empty name.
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
            if(getViewText(R.id.editOID).length() == 0){
                showMessage("You must enter an OID to monitor.");
                return;
            }
        }

        if(monitor == null){
            monitor = new JsonObject();
            monitor.addProperty("type", "snmp");
        }

        saveStringProperty(R.id.editHostname, "host");

        Spinner authSpinner = (Spinner)findViewById(R.id.spinnerAuth);
        JsonObject authJson = (JsonObject)authSpinner.getSelectedItem();
        if(authJson != null) {
            // The id is stored as "auth" so that onCreate can preselect the same entry when
            // editing.
            authId = authJson.get("authID").getAsString();

            monitor.addProperty("auth", authId);
        }

        // The label text is stored; onCreate matches it back against metricOptions.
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
                saveIntProperty(R.id.editFailUnder, "failMinimum");
                break;
        }

        // Credentials are copied into monitor keys that differ in case from the keychain keys; for
        // v3 the passwords and privacy method are copied only when authMethod is not "None".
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

        monitor.addProperty("ifName", ifName);

        // Custom uses the typed OID, while ifName is still stored for every metric.
        if(metricSpinner.getSelectedItemPosition() == 0){
            monitor.addProperty("oid", oid);
        }else if(metricSpinner.getSelectedItemPosition() == 1){
            monitor.addProperty("oid", oid);
            monitor.addProperty("oidTotal", oidTotal);
        }else{
            monitor.addProperty("oid", getViewText(R.id.editOID));
        }

        monitor.addProperty("agent", (String)agentSpinner.getSelectedItem());

        saveIntProperty(R.id.editFailOver, "failureTime");

        // Called last, after every property is in place.
        super.save();

        String monitorName, agent;
        // toString on a JSON string keeps the quotes, so substring strips them; for example
        // "\"core\"" becomes core.
        if(monitor.get("name") != null){
            String monitorNameStr = monitor.get("name").toString();
            monitorName = monitorNameStr.substring(1, monitorNameStr.length()-1);
        }else
            monitorName = null;
        // The log records agent position 0 as null.
        if(((Spinner)findViewById(R.id.spinnerAgent)).getSelectedItemPosition() != 0){
            String agentStr = monitor.get("agent").toString();
            agent = agentStr.substring(1, agentStr.length()-1);
        }else
            agent = null;
        String hostStr = monitor.get("host").toString();

        AuditLog.logAction("Saved SNMP", monitorName, "Monitoring", hostStr.substring(1, hostStr.length()-1), agent);
    }

    /**
     * Rebuilds the spinner from entries for the metric selected now, keeping the earlier choice
     * when its label is still present.
     */
    public void loadInterfaces(){
        //find interface that was previously selected in case of changing the metric
        ifName = interfaceSpinner.getSelectedItem().toString();

        //build label and key arrays for the interface spinner
        ArrayList<String> interfaces = new ArrayList<String>();
        // Both arrays start with a "Required" entry, so spinner positions line up with
        // interfaceLabels and interfaceKeys.
        interfaces.add("Required");
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("Required");
        int defaultSelection = 0;
        for(Map.Entry<String, JsonElement> item : entries.entrySet()){
            JsonObject columns = (JsonObject)item.getValue();

            if(columns.has(metricSpinner.getSelectedItemPosition() == 0 ? "2" : "3")) {
                // substring(8) drops the "STRING: " prefix written by walkTable before the Base64
                // is decoded.
                String encoded = (metricSpinner.getSelectedItemPosition() == 0 ? columns.get("2") : columns.get("3")).getAsString().substring(8);
                String label = new String(Base64.decode(encoded, Base64.NO_WRAP));

                interfaces.add(label);
                keys.add(item.getKey());

                //find item that was previously selected if changing method for reselection
                if(label.equals(ifName))
                    defaultSelection = interfaces.size()-1;
            }
        }

        // When the earlier label is not found, save sees "Required" and asks for a new choice.
        if(defaultSelection == 0)
            ifName = "Required";

        interfaceLabels = interfaces.toArray(new String[interfaces.size()]);
        interfaceKeys = keys.toArray(new String[interfaces.size()]);

        addSpinnerItems(interfaceSpinner, interfaceLabels, defaultSelection);

        //mark loading as done
        hideStatus();

        // Opens the list at once, so the tap that started the load ends with the choices shown.
        interfaceSpinner.performClick();
    }
}
