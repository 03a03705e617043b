/*
 * Shows one Windows service read over WMI and lets the user start, stop, pause, resume or restart
 * it, or change its start mode. The launching intent carries the service as a JSON string and a
 * serialized WindowsAPI. Each control action runs on a background thread, writes an audit log
 * entry, and then calls refresh. refresh reloads the record, redraws the views on the UI thread,
 * and rebuilds the options menu so the shown actions match the new state. refresh then chains into
 * loadDependantServices, which hides the status indicator.
 */
package net.garnelia.windows.services;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class WindowsServiceActivity extends BaseActivity
{
    /**
     * Latest service record; refresh replaces it from a background thread, and updateUI and
     * onCreateOptionsMenu read it.
     */
    private JsonObject service;
    /**
     * Set by loadDependantServices after each successful refresh.
     */
    private JsonArray dependantServices;
    /**
     * Deserialized from the intent in onCreate and shared by every background task; its serverInfo
     * goes into each audit entry.
     */
    private WindowsAPI windowsAPI;
    private final boolean delayedStart=false;
    private final boolean win2003=false;

    /**
     * Android calls this again whenever updateUI calls invalidateOptionsMenu. A state that matches
     * none of the branches leaves every item as inflated. For example, Running with AcceptStop
     * true and AcceptPause false shows only Stop and Restart.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) // only show the actions that fit the service's current state
    {
        getMenuInflater().inflate(R.menu.windows_service, menu);
        String state = service.get("State").getAsString();

        if (state.equals("Running"))
        {
            menu.findItem(R.id.action_start).setVisible(false);
            menu.findItem(R.id.action_stop).setVisible(service.get("AcceptStop").getAsBoolean());
            menu.findItem(R.id.action_pause).setVisible(service.get("AcceptPause").getAsBoolean());
            menu.findItem(R.id.action_resume).setVisible(false);
            // Restart is offered only from Running, because restartService stops the service
            // before starting it.
            menu.findItem(R.id.action_restart).setVisible(service.get("AcceptStop").getAsBoolean());
        }
        if (state.equals("Stopped"))
        {
            // A stopped service can be started unless its StartMode is Disabled; startService
            // checks this again before calling WMI.
            menu.findItem(R.id.action_start).setVisible(!service.get("StartMode").getAsString().equals("Disabled"));
            menu.findItem(R.id.action_stop).setVisible(false);
            menu.findItem(R.id.action_pause).setVisible(false);
            menu.findItem(R.id.action_resume).setVisible(false);
            menu.findItem(R.id.action_restart).setVisible(false);
        }
        if (state.equals("Paused"))
        {
            menu.findItem(R.id.action_start).setVisible(false);
            menu.findItem(R.id.action_stop).setVisible(service.get("AcceptStop").getAsBoolean());
            menu.findItem(R.id.action_pause).setVisible(false);
            menu.findItem(R.id.action_resume).setVisible(service.get("AcceptPause").getAsBoolean());
            menu.findItem(R.id.action_restart).setVisible(false);
        }
        // In the transitional states only Stop can appear, and only for Starting and Resuming;
        // Pausing and Stopping hide every action.
        if (state.equals("Resuming"))
        {
            menu.findItem(R.id.action_start).setVisible(false);
            menu.findItem(R.id.action_stop).setVisible(service.get("AcceptStop").getAsBoolean());
            menu.findItem(R.id.action_pause).setVisible(false);
            menu.findItem(R.id.action_resume).setVisible(false);
            menu.findItem(R.id.action_restart).setVisible(false);
        }
        if (state.equals("Pausing"))
        {
            menu.findItem(R.id.action_start).setVisible(false);
            menu.findItem(R.id.action_stop).setVisible(false);
            menu.findItem(R.id.action_pause).setVisible(false);
            menu.findItem(R.id.action_resume).setVisible(false);
            menu.findItem(R.id.action_restart).setVisible(false);
        }
        if (state.equals("Starting"))
        {
            menu.findItem(R.id.action_start).setVisible(false);
            menu.findItem(R.id.action_stop).setVisible(service.get("AcceptStop").getAsBoolean());
            menu.findItem(R.id.action_pause).setVisible(false);
            menu.findItem(R.id.action_resume).setVisible(false);
            menu.findItem(R.id.action_restart).setVisible(false);
        }
        if (state.equals("Stopping"))
        {
            menu.findItem(R.id.action_start).setVisible(false);
            menu.findItem(R.id.action_stop).setVisible(false);
            menu.findItem(R.id.action_pause).setVisible(false);
            menu.findItem(R.id.action_resume).setVisible(false);
            menu.findItem(R.id.action_restart).setVisible(false);
        }
        return true;
    }

    /**
     * The subscription check and the Disabled check run on the calling thread, and the status is
     * shown before the WMI work is handed to a background thread.
     */
    public void startService()
    {
        if (ITmanUtils.ensureSubscribed())
        {
            if (service.get("StartMode").getAsString().equals("Disabled"))
            {
                showMessage("Cannot start a disabled service.");
                return;
            }
            showStatus("Starting service '"+service.get("Name").getAsString()+"'...",true);
            ITmanUtils.runInBackground(new Runnable() { public void run()
            {
                try
                {
                    // The whole JSON record is passed, not just the name, so the record loaded by
                    // the last refresh decides which service is started.
                    windowsAPI.wmiStartService(service);
                    AuditLog.logAction("Started",service.get("DisplayName").getAsString(),"Windows Services",windowsAPI.serverInfo);
                    // refresh queues its own background task and returns at once, so setResult
                    // runs before the reload finishes.
                    refresh();
                    // Result code 99 is returned to the launching activity after any successful
                    // change.
                    setResult(99);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    showMessage(e);
                }
            }});
        }
    }

    /**
     * updateUI first fills the views from the intent's copy of the service, so the screen is
     * populated before refresh fetches the current record from the server.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_windows_service);
        setupActionBar();

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
        service = (JsonObject) JsonParser.parseString(intent.getStringExtra("service"));
        updateUI();
        showStatus(getString(R.string.loading));
        refresh();
    }

    /**
     * Runs on its own background task and hides the status on success and on failure. This ends
     * the indicator shown by onCreate or by an action.
     */
    public void loadDependantServices()
    {
        ITmanUtils.runInBackground(new Runnable() { public void run()
        {
            try
            {
                String name = service.get("Name").getAsString();
                dependantServices=windowsAPI.wmiLoadDependentServices(name);
                hideStatus();
            }
            catch(Exception e){e.printStackTrace(); hideStatus(); showMessage(e);}
        }});
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every service action is gated on ITmanUtils.ensureSubscribed here; the start, stop,
        // pause, resume and restart methods repeat that check themselves. Home just closes the
        // screen.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_start:
                if (ITmanUtils.ensureSubscribed())
                    startService();
                return true;
            case R.id.action_stop:
                if (ITmanUtils.ensureSubscribed())
                    stopService();
                return true;
            case R.id.action_pause:
                if (ITmanUtils.ensureSubscribed())
                    pauseService();
                return true;
            case R.id.action_resume:
                if (ITmanUtils.ensureSubscribed())
                    resumeService();
                return true;
            case R.id.action_restart:
                if (ITmanUtils.ensureSubscribed())
                    restartService();
                return true;
            case R.id.action_save:
                if (ITmanUtils.ensureSubscribed())
                    save();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike start and stop, pausing invokes the WMI PauseService method directly through wmiCall,
     * with no parameters, in the root\cimv2 namespace.
     */
    public void pauseService()
    {
        if (ITmanUtils.ensureSubscribed())
        {
            showStatus("Pausing...", true);
            ITmanUtils.runInBackground(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        String name = service.get("Name").getAsString();
                        // The service name is passed through WindowsAPI.escapeWMIarg before it is
                        // concatenated into the WQL query that selects the target Win32_Service
                        // instance.
                        windowsAPI.wmiCall("SELECT * FROM Win32_Service WHERE Name=" + WindowsAPI.escapeWMIarg(name), "PauseService", new JsonObject(), "root\\cimv2");
                        AuditLog.logAction("Paused", service.get("DisplayName").getAsString(), "Windows Services", windowsAPI.serverInfo);
                        refresh();
                        setResult(99);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        showMessage(e);
                    }
                }
            });
        }
    }

    /**
     * Reads the name from the current record, fetches a fresh one, and posts updateUI to the UI
     * thread, because views may only be touched there. It then starts the dependent-services load.
     */
    public void refresh()
    {
        ITmanUtils.runInBackground(new Runnable()
        {
            public void run()
            {
                try
                {
                    String name = service.get("Name").getAsString();
                    // The field is reassigned off the UI thread; updateUI only reads it in the
                    // posted runnable.
                    service = windowsAPI.loadService(name);
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            updateUI();
                        }
                    });
                    // Started after updateUI is posted, so the status indicator stays up until the
                    // dependent services have loaded.
                    loadDependantServices();
                }
                catch (Exception e)
                {
                    // On failure loadDependantServices never runs, so the status is hidden here
                    // instead.
                    e.printStackTrace();
                    hideStatus();
                    showMessage(e);
                }
            }
        });
    }

    /**
     * Stop and start run one after the other on the same background thread and use the same
     * service record.
     */
    public void restartService()
    {
        if (ITmanUtils.ensureSubscribed())
        {
            showStatus("Stopping...", true);
            ITmanUtils.runInBackground(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // If stopping throws, start is never attempted and no audit entry is
                        // written; the error is shown and the status stays up.
                        windowsAPI.wmiStopService(service);
                        // The status text changes only after wmiStopService has returned without
                        // an exception.
                        showStatus("Starting...", true);
                        windowsAPI.wmiStartService(service);
                        AuditLog.logAction("Restarted", service.get("DisplayName").getAsString(), "Windows Services", windowsAPI.serverInfo);
                        refresh();
                        setResult(99);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        showMessage(e);
                    }
                }
            });
        }
    }

    /**
     * Mirrors pauseService but invokes the WMI ResumeService method on the same escaped-name
     * query.
     */
    public void resumeService()
    {
        if (ITmanUtils.ensureSubscribed())
        {
            showStatus("Resuming...", true);
            ITmanUtils.runInBackground(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        String name = service.get("Name").getAsString();
                        windowsAPI.wmiCall("SELECT * FROM Win32_Service WHERE Name=" + WindowsAPI.escapeWMIarg(name), "ResumeService", new JsonObject(), "root\\cimv2");
                        AuditLog.logAction("Resumed", service.get("DisplayName").getAsString(), "Windows Services", windowsAPI.serverInfo);
                        refresh();
                        setResult(99);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        showMessage(e);
                    }
                }
            });
        }
    }

    /**
     * Reads the chosen mode from the spinner that updateUI filled. Unlike the other actions it
     * ends the screen on success instead of refreshing it.
     */
    public void save()
    {
        Spinner spinner = findViewById(R.id.spinner);
        String newStartMode = (String) spinner.getSelectedItem();
        // The spinner offers the three strings that are sent as StartMode; the service itself
        // reads "Auto" for "Automatic". Choosing the mode already loaded makes no WMI call.
        if (newStartMode.equals(service.get("StartMode").getAsString().replace("Auto", "Automatic"))) { showMessage("Nothing to save!"); return; }

        // The saving status is shown only once a changed mode has been chosen, since the unchanged
        // case returns above.
        showStatus(getString(R.string.saving),true);

        ITmanUtils.runInBackground(new Runnable()
        {
            public void run()
            {
                try
                {
                    JsonObject params = new JsonObject();
                    // The spinner string becomes the StartMode argument of the WMI ChangeStartMode
                    // call.
                    params.addProperty("StartMode",newStartMode);
                    String name = service.get("Name").getAsString();
                    windowsAPI.wmiCall("SELECT * FROM Win32_Service WHERE Name="+WindowsAPI.escapeWMIarg(name), "ChangeStartMode", params,"root\\cimv2");
                    // The result is set before finish so the caller sees code 99 when this screen
                    // closes.
                    setResult(99);
                    AuditLog.logAction("Saved", service.get("DisplayName").getAsString(), "Windows Services", windowsAPI.serverInfo);
                    finish();
                }
                catch (Exception e) { showMessage("Save Error: "+e); }
            }
        });
    }

    /**
     * Follows the same sequence as startService but has no extra state check: show status, call
     * wmiStopService with the current record, write the audit entry, refresh, and set result 99.
     */
    public void stopService()
    {
        if (ITmanUtils.ensureSubscribed())
        {
            showStatus("Stopping...", true);
            ITmanUtils.runInBackground(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // The record passed here is the one loaded by the last refresh or taken
                        // from the intent.
                        windowsAPI.wmiStopService(service);
                        AuditLog.logAction("Stopped", service.get("DisplayName").getAsString(), "Windows Services", windowsAPI.serverInfo);
                        refresh();
                        setResult(99);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        showMessage(e);
                    }
                }
            });
        }
    }

    /**
     * Fills every view from the current service record. It runs on the UI thread from onCreate and
     * from the runnable that refresh posts.
     */
    public void updateUI()
    {
        try
        {
            setText(R.id.textServiceName, service.get("Name").getAsString());
            setText(R.id.textDisplayName, service.get("DisplayName").getAsString());

            // StartName, Description and PathName may be absent or JSON null in the record; either
            // case shows an empty string.
            setText(R.id.textUser, service.has("StartName")&&!service.get("StartName").isJsonNull()?service.get("StartName").getAsString():"");

            setText(R.id.textStatus, service.get("State").getAsString());

            setTitle(service.get("DisplayName").getAsString());
            setText(R.id.textDescription,service.has("Description")&&!service.get("Description").isJsonNull()?service.get("Description").getAsString():"");

            setText(R.id.textExecutable,service.has("PathName")&&!service.get("PathName").isJsonNull()?service.get("PathName").getAsString():"");

            // The list order is the spinner order. A loaded StartMode of "Auto" becomes
            // "Automatic" and selects index 0, and "Manual" selects index 1.
            final String[] STARTMODES = new String[]{ "Automatic", "Manual", "Disabled" };
            addSpinnerItems(R.id.spinner,STARTMODES,ITmanUtils.indexOf(STARTMODES,service.get("StartMode").getAsString().replace("Auto", "Automatic")));
        }
        catch(Exception e) {}
        // This runs after the try block even if filling the views threw, so the menu is always
        // rebuilt from the current record.
        invalidateOptionsMenu();
    }
}
