/*
 * Shows one Windows scheduled task and lets the user run, end, enable, disable or delete it.
 * onCreate parses the task JSON passed in the intent and fills the screen through updateUI.
 * updateUI also invalidates the options menu, so onCreateOptionsMenu rebuilds the actions from the
 * current task fields. Each action sends a PowerShell cmdlet with the escaped name and path on a
 * worker thread, sets result code 99 and writes an audit entry. After that, delete finishes the
 * screen, while every other action calls refresh. refresh re-reads the task from the
 * MSFT_ScheduledTask WMI class and calls updateUI again on the UI thread.
 */
package net.garnelia.windows.taskscheduler;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class TaskSchedulerTaskActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    /**
     * The task's JSON, read by the menu, updateUI and every action, and replaced on a worker
     * thread by refresh. It must hold TaskName, TaskPath, Settings.Enabled, State, Author and
     * Description.
     */
    private JsonObject task;

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_task_scheduler, menu);

        // An enabled task offers Run and Disable but not Enable, and a disabled task offers the
        // reverse. Because updateUI calls invalidateOptionsMenu, this runs again after every
        // refresh.
        if (this.task.get("Settings").getAsJsonObject().get("Enabled").getAsBoolean()) {
            menu.findItem(R.id.action_run).setVisible(true);
            menu.findItem(R.id.action_enable).setVisible(false);
            menu.findItem(R.id.action_disable).setVisible(true);
        } else {
            menu.findItem(R.id.action_run).setVisible(false);
            menu.findItem(R.id.action_enable).setVisible(true);
            menu.findItem(R.id.action_disable).setVisible(false);
        }
        // getAsString gives "4" for either a JSON number 4 or a string "4", so both forms show
        // End.
        menu.findItem(R.id.action_end).setVisible(this.task.get("State").getAsString().equals("4"));
        return true;
    }

    /**
     * Delete finishes the screen instead of calling refresh, because the re-query would find no
     * task.
     */
    public void deleteTask() {
        if(ITmanUtils.ensureSubscribed()) {
            showStatus(getString(R.string.deleting));
            ITmanUtils.runInBackground(new Runnable() {
                public void run() {
                    String taskname = task.get("TaskName").getAsString();
                    String taskpath = task.get("TaskPath").getAsString();
                    try {
                        // -Confirm:$false stops the cmdlet from waiting for a confirmation prompt.
                        windowsAPI.sendPowershellCommand("Unregister-ScheduledTask -Confirm:$false -TaskName " + WindowsAPI.escapePSArg(taskname) + " -TaskPath " + WindowsAPI.escapePSArg(taskpath));
                        // Set before finish so the launching screen receives it. Every action that
                        // changes the task uses the same code 99.
                        setResult(99);
                        AuditLog.logAction("Deleted Task", taskname, "Windows Task Scheduler", windowsAPI.serverInfo);
                        finish();
                    } catch (Exception e) {
                        System.out.println(e);
                        showMessageAndFinish(e);
                    }
                }
            });
        }
    }

    public void disableTask() {
        if(ITmanUtils.ensureSubscribed()) {
            showStatus("Disabling...");
            ITmanUtils.runInBackground(new Runnable() {
                public void run() {
                    String taskname = task.get("TaskName").getAsString();
                    String taskpath = task.get("TaskPath").getAsString();
                    try {
                        // Same steps as the other actions; only the cmdlet and the audit label
                        // differ.
                        windowsAPI.sendPowershellCommand("Disable-ScheduledTask -TaskName " + WindowsAPI.escapePSArg(taskname) + " -TaskPath " + WindowsAPI.escapePSArg(taskpath));
                        setResult(99);
                        AuditLog.logAction("Disabled Task", taskname, "Windows Task Scheduler", windowsAPI.serverInfo);
                        // refresh reloads the task, so the menu swaps Disable for Enable.
                        refresh();
                    } catch (Exception e) {
                        System.out.println(e);
                        showMessageAndFinish(e);
                    }
                }
            });
        }
    }

    public void enableTask() {
        if(ITmanUtils.ensureSubscribed()) {
            showStatus("Enabling...");
            ITmanUtils.runInBackground(new Runnable() {
                public void run() {
                    String taskname = task.get("TaskName").getAsString();
                    String taskpath = task.get("TaskPath").getAsString();
                    try {
                        windowsAPI.sendPowershellCommand("Enable-ScheduledTask -TaskName " + WindowsAPI.escapePSArg(taskname) + " -TaskPath " + WindowsAPI.escapePSArg(taskpath));
                        setResult(99);
                        AuditLog.logAction("Enabled Task", taskname, "Windows Task Scheduler", windowsAPI.serverInfo);
                        refresh();
                    } catch (Exception e) {
                        System.out.println(e);
                        showMessageAndFinish(e);
                    }
                }
            });
        }
    }

    public void endTask() {
        if(ITmanUtils.ensureSubscribed()) {
            showStatus("Ending...");
            ITmanUtils.runInBackground(new Runnable() {
                public void run() {
                    String taskname = task.get("TaskName").getAsString();
                    String taskpath = task.get("TaskPath").getAsString();
                    try {
                        // End sends Stop-ScheduledTask; refresh then updates State and whether End
                        // is shown.
                        windowsAPI.sendPowershellCommand("Stop-ScheduledTask -TaskName " + WindowsAPI.escapePSArg(taskname) + " -TaskPath " + WindowsAPI.escapePSArg(taskpath));
                        setResult(99);
                        AuditLog.logAction("Ended Task", taskname, "Windows Task Scheduler", windowsAPI.serverInfo);
                        refresh();
                    } catch (Exception e) {
                        System.out.println(e);
                        showMessageAndFinish(e);
                    }
                }
            });
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_scheduler_task);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
        // The cast assumes the extra is a JSON object, and a missing extra fails here.
        task = (JsonObject) JsonParser.parseString(intent.getStringExtra("task"));

        updateUI();
    }

    /**
     * Each item id matches at most one branch, and the call always ends in super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.action_run) {
            runTask();
        }
        if(item.getItemId()==R.id.action_end) {
            endTask();
        }
        if(item.getItemId()==R.id.action_enable) {
            enableTask();
        }
        if(item.getItemId()==R.id.action_disable) {
            disableTask();
        }
        if(item.getItemId()==R.id.action_delete) {
            deleteTask();
        }
        return super.onOptionsItemSelected(item);
    }

    public void openHistory(View v) {
        Intent intent = new Intent(this, TaskSchedulerTaskHistoryActivity.class);
        // The task is passed as a JSON string, which the history screen can parse again.
        intent.putExtra("task", task.toString());
        intent.putExtra("windowsAPI", windowsAPI);
        startActivity(intent);
    }

    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
                try {
                    String taskname = task.get("TaskName").getAsString();
                    String taskpath = task.get("TaskPath").getAsString();
                    // Finds the task by its escaped name and path and takes the first row. An
                    // empty result throws, and the catch below then closes the screen. The field
                    // is replaced before updateUI is posted, so the UI reads the new object.
                    task = windowsAPI.wmiQuery("SELECT * FROM MSFT_ScheduledTask WHERE TaskName=" + WindowsAPI.escapeWMIarg(taskname) + " AND TaskPath=" + WindowsAPI.escapeWMIarg(taskpath), "root\\Microsoft\\Windows\\TaskScheduler").get(0).getAsJsonObject();
                    // Hides whatever status the action set before the screen is redrawn.
                    hideStatus();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateUI();
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                    showMessageAndFinish(e);
                }
            }
        });
    }

    public void runTask() {
        if(ITmanUtils.ensureSubscribed()) {
            showStatus("Running...");
            ITmanUtils.runInBackground(new Runnable() {
                public void run() {
                    String taskname = task.get("TaskName").getAsString();
                    String taskpath = task.get("TaskPath").getAsString();
                    try {
                        // Start-ScheduledTask runs the task now. The refresh after it may pick up
                        // the changed State and show End.
                        windowsAPI.sendPowershellCommand("Start-ScheduledTask -TaskName "+WindowsAPI.escapePSArg(taskname)+" -TaskPath "+WindowsAPI.escapePSArg(taskpath));
                        setResult(99);
                        AuditLog.logAction("Ran Task", taskname, "Windows Task Scheduler", windowsAPI.serverInfo);
                        refresh();
                    } catch (Exception e) {
                        System.out.println(e);
                        showMessageAndFinish(e);
                    }
                }
            });
        }
    }

    public void updateUI() {
        // Uses the same fields as the menu, so calling it after each refresh keeps the screen and
        // the actions matched.
        setTitle(task.get("TaskName").getAsString());
        setText(R.id.textName, task.get("TaskName").getAsString());
        setText(R.id.textStatus, TaskSchedulerActivity.getStateName(task));
        // A missing or JSON-null Triggers shows "None". An array of more than one shows "Multiple
        // Triggers", and any other array, including an empty one, shows "Single Triggers". For
        // example, 3 triggers give "Multiple Triggers".
        setText(R.id.textTriggers, task.has("Triggers") && !task.get("Triggers").isJsonNull() ?
                task.get("Triggers").getAsJsonArray().size() > 1 ? "Multiple Triggers" : "Single Triggers" : "None");
        setText(R.id.textLocation, task.get("TaskPath").getAsString());

        // Set the text for the TextViews
        if (!task.get("Author").isJsonNull()) {
            setText(R.id.textAuthor, task.get("Author").getAsString());
        } else {
            setText(R.id.textAuthor, "");
        }

        // A JSON-null Description clears the field, so no text from an earlier state remains.
        if (!task.get("Description").isJsonNull()) {
            setText(R.id.textDescription, task.get("Description").getAsString());
        } else {
            setText(R.id.textDescription, "");
        }

        // Re-inflate the menu
        invalidateOptionsMenu();
    }
}
