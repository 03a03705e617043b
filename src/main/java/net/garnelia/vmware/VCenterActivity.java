/*
 * Connects to a VMware server chosen from the keychain. When the server is a vCenter, it shows the
 * instance name, version, alarm count and recent tasks, with buttons that open other screens
 * carrying the session. connect() asks for credentials, builds the login string and calls
 * doLogin(), which fetches the service content and logs in on a background thread. A server whose
 * name contains "vCenter" is refreshed here; any other server is handed to HostActivity and this
 * screen finishes. refresh() reloads the summary and then checkRecentTasks() fills the task list,
 * with view changes posted through runOnUiThread. The vmware session object is shared by all these
 * steps and passed on in each Intent.
 */
package net.garnelia.vmware;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.garnelia.R;
import net.garnelia.keychain.Keychain;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;

import org.jdom2.Element;

public class VCenterActivity extends BaseVMwareActivity {

    /**
     * Credentials chosen in the login dialog; saved to the keychain after a successful login only
     * when saveKeychain is true, and cleared after a credential error.
     */
    private JsonObject keychainItem;
    private boolean saveKeychain = false;
    /**
     * Set only after login succeeds; onResume checks it so that no refresh runs before a session
     * exists.
     */
    private boolean connected = false;
    private VmwareTaskAdapter taskAdapter;

    /**
     * Reads the TaskManager's recentTask property, whose children hold task references, then
     * fetches each Task's info property and shows the results sorted in the adapter. If fetching
     * one task fails, the loop stops and the infos gathered so far are still shown.
     */
    private void checkRecentTasks()
    {
        try {
            Element paramTask = vmware.retrieveObject(vmware.taskManager, "TaskManager");

            // get_object_property recentTask
            Element taskList = VMwareAPI.propSetValue("recentTask", VMwareAPI.elementForName(paramTask, "returnval"));

            if (taskList != null) {
                List<Element> tasks = taskList.getChildren();
                if (!tasks.isEmpty()) {
                    List<Element> infos = new ArrayList<Element>();

                    try {
                        for (Element task : tasks) {
                            infos.add(VMwareAPI.propSetValue("info", VMwareAPI.elementForName(vmware.retrieveObject(task.getValue(), "Task"), "returnval")));
                        }
                    }
                    catch (Exception ex) {
                        Log.w("Vmware", Log.getStackTraceString(ex));
                    }
                    // Replaces the adapter's list with a new one so tasks from an earlier refresh
                    // do not stay alongside the new ones.
                    runOnUiThread(() -> {
                        taskAdapter.setList(new ArrayList<Element>());
                        for (Element info : infos)
                            taskAdapter.addTask(info);
                        taskAdapter.sort();
                        showTasks();
                    });
                }
            }

            // Posted after the task update above, so it sees the new list; when no recent tasks
            // were returned, the adapter's current list decides whether the task section is sorted
            // or hidden.
            runOnUiThread(() -> {
                List<Element> elements = taskAdapter.getList();
                if (elements != null && !elements.isEmpty())
                    taskAdapter.sort();
                else
                    hideTasks();
            });
        } catch (Exception ex) {
            Log.e("Vmware", Log.getStackTraceString(ex));
        }
    }

    /**
     * Creates a new session object before showing the keychain login dialog; cancelling the dialog
     * leaves the screen without logging in.
     */
    public final void connect() {
        vmware = new VMwareAPI();
        Keychain.showLogin(this, serverInfo, new String[]{"password"}, new String[]{"login", "password", "domain"}, new Keychain.KeychainListener() {

            @Override
            public void onSelected(JsonObject selectedItem, boolean saveToKeychain) {
                keychainItem = selectedItem;
                saveKeychain = saveToKeychain;
                // A non-null, non-empty domain is prefixed with a backslash, e.g. domain "lab" and
                // login "root" give "lab\root"; otherwise the login is used as is.
                if (selectedItem.has("domain") && !selectedItem.get("domain").isJsonNull() && selectedItem.get("domain").getAsString().length() > 0) {
                    vmware.login = selectedItem.get("domain").getAsString() + "\\" + selectedItem.get("login").getAsString();
                } else {
                    vmware.login = selectedItem.get("login").getAsString();
                }
                vmware.password = selectedItem.get("password").getAsString();

                doLogin();
            }

            @Override
            public void onCancel() { }
        });
    }

    /**
     * Expects vmware.login and vmware.password to be set already. Runs service-content retrieval
     * and login on a background thread, saves the keychain item only after login succeeds, and
     * then picks the vCenter or host path.
     */
    public void doLogin() {
        vmware.host = serverInfo.getStringProperty("hostname");
        vmware.serverInfo = serverInfo;
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                showStatus("Getting session manager...", true);
                try {
                    vmware.retrieveServiceContent();

                    showStatus("Logging in...", true);

                    vmware.login();

                    if (saveKeychain)
                        Keychain.saveToKeychain(keychainItem, serverInfo);

                    connected = true;
                    // The server type is decided from vmware.name: a name containing "vCenter"
                    // keeps this screen, anything else opens HostActivity with the session and
                    // finishes this one.
                    if (vmware.name.contains("vCenter")) {
                        vmware.isVCenter = true;
                        showStatus("Loading vCenter...", true);
                        forceRefresh();
                    } else {
                        // Skips the hand-off if the activity is already closing, so no host screen
                        // is started from a finished activity.
                        if (!isFinishing()) {
                            Intent intent = new Intent(VCenterActivity.this, HostActivity.class);
                            vmware.isVCenter = false;
                            intent.putExtra("vmware", vmware);
                            startActivity(intent);
                            finish();
                        }
                    }
                } catch (Exception ex) {
                    Log.w("Vmware", Log.getStackTraceString(ex));
                    hideStatus();

                    // An error text containing "sdk", or the server's InvalidLogin fault, is
                    // treated as bad credentials. The stored authID and the chosen keychain item
                    // are cleared and the user is asked again. Any other error closes the screen
                    // with a message.
                    if (ex.toString().contains("sdk") || ex.toString().contains("incorrect user name or password")) {
                        showStatus("Incorrect username or password", true);
                        serverInfo.setProperty("authID", null);
                        keychainItem = null;

                        // The retry dialog always stores the new credentials after a successful
                        // login, because saveKeychain is set to true whatever the user picks.
                        Keychain.showLogin(VCenterActivity.this, "Your saved login credentials are incorrect. Please try again.", new String[]{"password"}, new String[]{"login", "password"}, null, new Keychain.KeychainListener() {
                            @Override
                            public void onCancel() { }

                            @Override
                            public void onSelected(JsonObject selectedItem, boolean saveToKeychain) {
                                keychainItem = selectedItem;
                                saveKeychain = true;
                                if (selectedItem.has("domain") && !selectedItem.get("domain").isJsonNull() && selectedItem.get("domain").getAsString().length() > 0)
                                    vmware.login = selectedItem.get("domain").getAsString() + "\\" + selectedItem.get("login").getAsString();
                                else
                                    vmware.login = selectedItem.get("login").getAsString();
                                vmware.password = selectedItem.get("password").getAsString();
                                doLogin();
                            }
                        }, serverInfo);
                    } else {
                        showMessageAndFinish(VMwareException.getFormatedMessage(ex));
                    }
                }
            }
        });
    }

    /**
     * Hides both the tasks heading and the list, used when the adapter has no tasks.
     */
    private void hideTasks() {
        findViewById(R.id.textTasks).setVisibility(View.GONE);
        findViewById(R.id.recyclerView).setVisibility(View.GONE);
    }

    private void showTasks() {
        // Notifies the adapter before making the list visible so it shows the newly added items.
        taskAdapter.notifyDataSetChanged();

        findViewById(R.id.textTasks).setVisibility(View.VISIBLE);
        findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vcenter);
        setupActionBar();

        refreshTimeInMS = -1;
        serverInfo = (Service) getIntent().getSerializableExtra("serverInfo");

        // The summary layout stays hidden until refresh() shows it for a vCenter.
        findViewById(R.id.linearLayout).setVisibility(View.GONE);

        taskAdapter = new VmwareTaskAdapter(getLayoutInflater());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setAdapter(taskAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        setTitle("VMware");

        // connect() returns at once and login finishes later, so connected is still false for the
        // first onResume.
        connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (connected)
            forceRefresh();
    }

    @Override
    public void refresh() {
        try {
            runOnUiThread(() -> {
                setTitle("VMware vCenter");
                findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
            });

            Element serviceContent = vmware.retrieveServiceContent();
            Element returnval = VMwareAPI.elementForName(serviceContent, "returnval");
            Element about = VMwareAPI.elementForName(returnval, "about");

            String version = VMwareAPI.valueForName(about, "apiVersion");
            // API versions starting with "1." to "4." switch the session to the older API; e.g.
            // "4.1" sets it to false, while "5.5" or "6.7" leave the setting unchanged.
            if (version.indexOf("1.") == 0 || version.indexOf("2.") == 0 || version.indexOf("3.") == 0 || version.indexOf("4.") == 0)
                vmware.setPost5dot0API(false);

            String settingID = VMwareAPI.valueForName(returnval, "setting");
            Element optionManager = vmware.retrieveObject(settingID, "OptionManager");
            Element propSet = VMwareAPI.propSetValue("setting", VMwareAPI.elementForName(optionManager, "returnval"));
            Element[] elements = VMwareAPI.elementsForName(propSet, "OptionValue");
            // Scans the OptionManager settings for VirtualCenter.InstanceName and stops at the
            // first match; if no match exists, the instance, name and version labels are not set.
            int optionIndex = 0;
            while (optionIndex < elements.length) {
                String keyValue = VMwareAPI.valueForName(elements[optionIndex], "key");
                if (keyValue.equals("VirtualCenter.InstanceName")) {
                    String value = VMwareAPI.valueForName(elements[optionIndex], "value");
                    runOnUiThread(() -> {
                        ((TextView) findViewById(R.id.textInstanceName)).setText(value);
                        ((TextView) findViewById(R.id.textVCenterName)).setText(VMwareAPI.valueForName(about, "name"));
                        ((TextView) findViewById(R.id.textVCenterVersion)).setText(VMwareAPI.valueForName(about, "version"));
                    });

                    break;
                }

                optionIndex += 1;
            }

            int alarmCount = 0;
            Element rootFolder = vmware.retrieveRootFolder();
            returnval = VMwareAPI.elementForName(rootFolder, "returnval");
            Element[] propSets = VMwareAPI.elementsForName(returnval, "propSet");
            // The alarm count is the number of AlarmState entries in the root folder's
            // triggeredAlarmState property; it stays 0 when the property is absent, and a later
            // match would replace an earlier one.
            for (int i = 0; i < propSets.length; i++) {
                if (VMwareAPI.valueForName(propSets[i], "name").equals("triggeredAlarmState")) {
                    Element val = VMwareAPI.elementForName(propSets[i], "val");
                    elements = VMwareAPI.elementsForName(val, "AlarmState");
                    alarmCount = elements.length;
                }
            }
            setText(R.id.buttonAlarms, "Alarms: " + alarmCount);

            // Task loading runs last; its own failures are only logged inside checkRecentTasks and
            // do not close the screen.
            checkRecentTasks();
        } catch (VMwareException ex) {
            showMessageAndFinish(getString(R.string.error, ex.getMessage()));
        }
        // Runs after the try completes and after a caught VMwareException, so the status indicator
        // is cleared in both cases.
        hideStatus();
    }

    /**
     * Each show method takes a View so it can serve as a layout click handler, and passes the
     * current session to the next screen.
     */
    public void showAlarms(View view) {
        Intent intent = new Intent(this, AlarmsActivity.class);
        intent.putExtra("vmware", vmware);
        startActivity(intent);
    }

    public void showDatacenters(View view) {
        Intent intent = new Intent(this, DatacentersActivity.class);
        intent.putExtra("vmware", vmware);
        startActivity(intent);
    }

    public void showDatastores(View view) {
        Intent intent = new Intent(this, DatastoresActivity.class);
        intent.putExtra("vmware", vmware);
        startActivity(intent);
    }

    /**
     * Reuses DatacentersActivity with treeMode "host"; showVirtualMachineTrees does the same with
     * "vm".
     */
    public void showHostTrees(View view) {
        Intent intent = new Intent(this, DatacentersActivity.class);
        intent.putExtra("vmware", vmware);
        intent.putExtra("treeMode", "host");
        startActivity(intent);
    }

    public void showHosts(View view) {
        Intent intent = new Intent(this, HostsActivity.class);
        intent.putExtra("vmware", vmware);
        startActivity(intent);
    }

    public void showVirtualMachineTrees(View view) {
        Intent intent = new Intent(this, DatacentersActivity.class);
        intent.putExtra("vmware", vmware);
        intent.putExtra("treeMode", "vm");
        startActivity(intent);
    }

    public void showVirtualMachines(View view) {
        Intent intent = new Intent(this, VirtualMachinesActivity.class);
        intent.putExtra("vmware", vmware);
        startActivity(intent);
    }
}
