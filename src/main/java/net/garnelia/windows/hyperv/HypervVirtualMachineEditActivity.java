/*
 * Shows a Hyper-V virtual machine's name, processor count, memory and integration-service switches
 * for editing, and writes changes back as PowerShell commands sent through WindowsAPI. onCreate
 * fills the form from the VM JSON passed in the intent, then loads the integration services on a
 * background thread and stores their reported states as switch tags. Saving runs Set-VM first,
 * then enables or disables only the services whose switch differs from its tag, and finally logs
 * the action, sets RESULT_OK and closes. A failure on either background path shows a message
 * instead of finishing the save.
 */
package net.garnelia.windows.hyperv;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class HypervVirtualMachineEditActivity extends BaseActivity {

    /**
     * Parsed from the intent's virtualMachine extra. It is read for Name, Id, ComputerName,
     * ProcessorCount, the memory fields, DynamicMemoryEnabled and State.
     */
    private JsonObject virtualMachine;
    private JsonArray integrationServices;
    /**
     * Keys are service names as the host reports them. The TreeMap keeps them sorted, so services
     * appear in that order in the enable and disable commands.
     */
    private Map<String,Switch> intergationServicesSwitch;
    private WindowsAPI windowsAPI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hyperv_virtual_machine_edit);
        Intent intent = getIntent();
        windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
        virtualMachine = (JsonObject)JsonParser.parseString(intent.getStringExtra("virtualMachine"));
        setText(R.id.editName, virtualMachine.get("Name").getAsString());
        String cpuCount = virtualMachine.get("ProcessorCount").getAsString();
        // The spinner position is the count minus one, so ProcessorCount "4" selects index 3, the
        // item "4"; only counts 1 to 16 are offered.
        addSpinnerItems(R.id.spinnerCPUs, new String[] {"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16"}, ITmanUtils.parseInt(cpuCount)-1);
        // The memory box edits the maximum when dynamic memory is on and the startup size
        // otherwise, and saveInBackground picks the matching Set-VM parameter the same way. Bytes
        // become MB, e.g. 2147483648 / 1048576 = 2048.
        if(virtualMachine.get("DynamicMemoryEnabled").getAsBoolean()) {
            long maxRAM = virtualMachine.get("MemoryMaximum").getAsLong()/1048576;
            setText(R.id.editMemory , maxRAM+ "");
        } else {
            long startupRAM = virtualMachine.get("MemoryStartup").getAsLong()/1048576;
            setText(R.id.editMemory, startupRAM + "");
        }
        intergationServicesSwitch = new TreeMap<>();
        intergationServicesSwitch.put("Shutdown", (Switch) findViewById(R.id.switchShutdown));
        intergationServicesSwitch.put("VSS", (Switch) findViewById(R.id.switchBackup));
        intergationServicesSwitch.put("Guest Service Interface", (Switch) findViewById(R.id.switchGuestServices));
        intergationServicesSwitch.put("Key-Value Pair Exchange", (Switch)findViewById(R.id.switchDataExchange));
        intergationServicesSwitch.put("Heartbeat", (Switch)findViewById(R.id.switchHeartbeat));
        intergationServicesSwitch.put("Time Synchronization", (Switch)findViewById(R.id.switchTime));
        // Processor and memory fields are editable only when State is not exactly "Running".
        if(virtualMachine.get("State").getAsString().equals("Running")) {
            findViewById(R.id.editMemory).setEnabled(false);
            findViewById(R.id.spinnerCPUs).setEnabled(false);
        } else {
            findViewById(R.id.editMemory).setEnabled(true);
            findViewById(R.id.spinnerCPUs).setEnabled(true);
        }
        showStatus(getString(R.string.loading));
        loadIntegrationServices();
    }

    /**
     * Runs on the UI thread. Each reported service with a matching switch gets its checked state
     * set, and the same value is stored as a tag; that tag is the baseline saveIntegrationServices
     * compares against. Services without a switch are ignored.
     */
    private void applyIntegrationServiceStates() {
        for(int i=0;i<integrationServices.size();i++) {
            JsonObject integrationService = integrationServices.get(i).getAsJsonObject();
            String serviceName = integrationService.get("Name").getAsString();
            Switch serviceSwitch = intergationServicesSwitch.get(serviceName);
            if(serviceSwitch != null) {
                boolean checked = integrationService.get("Enabled").getAsBoolean();
                serviceSwitch.setChecked(checked);
                serviceSwitch.setTag(checked);
            }
        }
    }

    private void loadIntegrationServicesInBackground() {
        try {
            // Each element of the result is read as one service object with Name and Enabled.
            integrationServices = windowsAPI.sendPowershellCommand(getVMCommand()+" | Get-VMIntegrationService");
            hideStatus();
            runOnUiThread(this::applyIntegrationServiceStates);
        } catch (Exception e) {
            e.printStackTrace();
            showMessageAndFinish("Error loading VM: "+e);
        }

    }

    /**
     * The memory text is trimmed and parsed as a whole number of MB, so empty or non-numeric input
     * throws and is shown as a message before any command runs. With dynamic memory and 2048, the
     * command ends in -MemoryMaximumBytes 2048MB. Integration services are saved only after Set-VM
     * returns without an exception.
     */
    private void saveInBackground() {
        try {
            String name = getViewText(R.id.editName);
            boolean isDynamicMemory = virtualMachine.get("DynamicMemoryEnabled").getAsBoolean();
            Spinner cpus = findViewById(R.id.spinnerCPUs);
            String processorCount = (String)cpus.getSelectedItem();
            long memory = Long.parseLong(getViewText(R.id.editMemory).trim());
            windowsAPI.sendPowershellCommand(getVMCommand()+" | Set-VM -Confirm:$false -NewVMName "+ WindowsAPI.escapePSArg(name)+" -ProcessorCount "+processorCount+" -Memory"+(isDynamicMemory?"Maximum":"Startup") +"Bytes "+memory+"MB");
            saveIntegrationServices();
        }catch(Exception e) {
            Log.e("Windows", Log.getStackTraceString(e));
            showMessage(e);
        }
    }

    /**
     * The last step of a successful save, reached whether or not any integration service changed.
     */
    public void doneSave() {
        AuditLog.logAction("Save VM Settings", virtualMachine.get("Name").getAsString(), "Hyper-V", windowsAPI.serverInfo);
        setResult(RESULT_OK);
        hideStatus();
        finish();
    }

    /**
     * Id and ComputerName are both escaped. Every command in this class starts from this pipeline,
     * so each acts on the same single VM on the same host.
     */
    public String getVMCommand() {
        String id = virtualMachine.get("Id").getAsString();
        String computerName = virtualMachine.get("ComputerName").getAsString();
        return "Get-VM -Id "+ WindowsAPI.escapePSArg(id)+" -ComputerName "+ WindowsAPI.escapePSArg(computerName);
    }

    public void loadIntegrationServices() {
        ITmanUtils.runInBackground(this::loadIntegrationServicesInBackground);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        m.add(Menu.NONE, R.id.action_save, 7, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(m);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nothing is shown or saved unless ensureSubscribed returns true.
     */
    public void save() {
        if(ITmanUtils.ensureSubscribed()) {
            showStatus(getString(R.string.saving));
            ITmanUtils.runInBackground(this::saveInBackground);
        }
    }

    /**
     * Collects only the switches whose checked state now differs from the tag set at load. With no
     * changes it goes straight to doneSave without any PowerShell call. Example: Heartbeat tagged
     * true but now unchecked, and VSS tagged false but now checked, give an Enable pipeline for
     * VSS, a semicolon, then a Disable pipeline for Heartbeat.
     */
    public void saveIntegrationServices() {
        List<String> turnOn = new ArrayList<>();
        List<String> turnOff = new ArrayList<>();
        for(Map.Entry<String, Switch> e : intergationServicesSwitch.entrySet()) {
            Object tag = e.getValue().getTag();
            // Switches without a tag belong to services the host did not report
            if(tag == null) {
                continue;
            }
            boolean current = (boolean)tag;
            if(current != e.getValue().isChecked()) {
                boolean enable = e.getValue().isChecked();
                String name = WindowsAPI.escapePSArg(e.getKey());
                if(enable) {
                    turnOn.add(name);
                } else {
                    turnOff.add(name);
                }
            }
        }
        if(turnOn.size()+turnOff.size() == 0) {
            doneSave();
            return;
        }
        try {
            virtualMachine.get("Id").getAsString();
            String command = "";
            if(turnOn.size()>0) {
                command+=getVMCommand()+" | Enable-VMIntegrationService -Confirm:$false -Name "+ TextUtils.join(",", turnOn);
            }
            if(turnOff.size()>0) {
                // Enable-VMIntegrationService passes nothing on, so Disable gets its own pipeline.
                command+=(command.isEmpty()?"":";")+getVMCommand()+" | Disable-VMIntegrationService -Confirm:$false -Name "+TextUtils.join(",", turnOff);
            }
            windowsAPI.sendPowershellCommand(command);
            doneSave();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e);
            showMessage(e);
        }


    }
}
