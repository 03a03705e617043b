/*
 * Shows a single machine catalog, whose JSON and serialized WindowsAPI come from the intent. The
 * machine list itself lives in the XenAppMachinesFragment declared in the layout, which reads the
 * same extras. The menu offers adding a machine to the catalog, which ends by refreshing that
 * fragment, and deleting the catalog after a confirmation.
 */
package net.garnelia.windows.xenapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class XenAppMachinesActivity extends BaseActivity {

  private WindowsAPI windowsAPI;
  private JsonObject machineCatalog;

  public void addMachine() {
    ITmanUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        // The name prompt runs off the UI thread. A null answer ends the action before anything is
        // sent.
        String name = inputDialog("Add machine", true, false, null, 0);
        if (name == null) return;
        // The subscription is checked only after a name has been entered.
        if (! ITmanUtils.ensureSubscribed()) { return; }
        showStatus("Adding machine...");
        ITmanUtils.runInBackground(new Runnable() {
          @Override
          public void run() {
            try {
              // For example, catalog Uid 5 and the name "PC01" give "New-BrokerMachine -CatalogUid
              // 5 -MachineName " followed by the escaped name.
              String script = "New-BrokerMachine -CatalogUid " + machineCatalog.get("Uid").getAsInt();
              script += " -MachineName " + WindowsAPI.escapePSArg(name);
              windowsAPI.sendPowershellCommandRaw(script, "Citrix.Broker.Admin.V2", null);
              // The fragment is looked up by its layout id so that its list can be reloaded once
              // the machine exists.
              XenAppMachinesFragment fragment = (XenAppMachinesFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
              AuditLog.logAction("Added Machine Catalog", machineCatalog.get("Name").getAsString(), "XenApp", windowsAPI.serverInfo);
              fragment.refresh();
            } catch (Exception e) {
              System.out.println(e);
              // A failure only shows the message, and the screen and its list stay as they were.
              showMessage(e);
            }
          }
        });
      }
    });
  }

  /**
   * Removes the catalog by escaped Name, then closes the screen with RESULT_OK so the catalog list
   * reloads.
   */
  public void deleteMachineCatalog() {
    if (! ITmanUtils.ensureSubscribed()) { return; }
    showStatus("Deleting machine catalog...");
    ITmanUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        try {
          String script = "Remove-BrokerCatalog -Name " + WindowsAPI.escapePSArg(machineCatalog.get("Name").getAsString());
          windowsAPI.sendPowershellCommandRaw(script, "Citrix.Broker.Admin.V2", null);
          setResult(RESULT_OK);
          AuditLog.logAction("Deleted Machine Catalog", machineCatalog.get("Name").getAsString(), "XenApp", windowsAPI.serverInfo);
          finish();
        } catch (Exception e) {
          System.out.println(e);
          // On failure the screen stays open, and no result is set.
          showMessage(e);
        }
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_xen_app_machines);

    Intent intent = getIntent();
    windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
    machineCatalog = (JsonObject) JsonParser.parseString(intent.getStringExtra("machineCatalog"));
    // The catalog name must be present, because the title reads it immediately.
    setTitle(machineCatalog.get("Name").getAsString());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_xenapp_machine_catalog, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_delete) {
      // Deletion runs only if the user accepts the confirmation.
      confirm("Are you sure you want to delete this machine catalog?", new Runnable() {
        @Override
        public void run() {
          deleteMachineCatalog();
        }
      });
    }
    if (item.getItemId() == R.id.action_add) {
      addMachine();
    }
    return super.onOptionsItemSelected(item);
  }

}
