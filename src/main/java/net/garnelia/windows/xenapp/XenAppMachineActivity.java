/*
 * Shows one broker machine, received as a JSON string in the intent along with a serialized
 * WindowsAPI, and lets the user act on it through Citrix.Broker.Admin.V2 PowerShell commands run
 * on a background thread. The maintenance actions call refresh, which fetches the machine again
 * and re-renders it on the UI thread. updateUI then invalidates the options menu, so
 * onCreateOptionsMenu reads the new InMaintenanceMode value. Delete and remove set RESULT_OK and
 * finish, so the list screen that launched this one can reload.
 */
package net.garnelia.windows.xenapp;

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


public class XenAppMachineActivity extends BaseActivity {

  private WindowsAPI windowsAPI;
  /**
   * Holds the server's view of the machine. It is replaced wholesale by refresh on a background
   * thread, and updateUI and the menu read it.
   */
  private JsonObject machine;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_xenapp_machine, menu);
    // Exactly one of the enter and exit items is visible, chosen by the current InMaintenanceMode
    // flag.
    if (machine.get("InMaintenanceMode").getAsBoolean()) {
      menu.findItem(R.id.action_enter_maintenance).setVisible(false);
      menu.findItem(R.id.action_exit_maintenance).setVisible(true);
    } else {
      menu.findItem(R.id.action_enter_maintenance).setVisible(true);
      menu.findItem(R.id.action_exit_maintenance).setVisible(false);
    }
    // The remove item shows only when DesktopGroupUid is not JSON null. removeDeliveryGroup reads
    // that field with getAsInt, which would throw on JsonNull.
    menu.findItem(R.id.action_remove).setVisible(! machine.get("DesktopGroupUid").isJsonNull());
    return true;
  }

  public void deleteMachine() {
    // When the subscription check fails, nothing is shown or sent.
    if (! ITmanUtils.ensureSubscribed()) { return; }
    showStatus("Deleting machine...");
    ITmanUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        try {
          // The machine name is passed through escapePSArg before it is spliced into the script.
          String script = "Remove-BrokerMachine -Force -MachineName " + WindowsAPI.escapePSArg(machine.get("MachineName").getAsString());
          windowsAPI.sendPowershellCommandRaw(script, "Citrix.Broker.Admin.V2", null);
          // The result is set before finish so that the caller sees RESULT_OK.
          setResult(RESULT_OK);
          AuditLog.logAction("Deleted Machine", WindowsAPI.escapePSArg(machine.get("MachineName").getAsString()), "XenApp", windowsAPI.serverInfo);
          finish();
        } catch (Exception e) {
          System.out.println(e);
          // A failed delete closes the screen as well as reporting the error.
          showMessageAndFinish(e);
        }
      }
    });
  }

  public void endMaintenance() {
    if (! ITmanUtils.ensureSubscribed()) { return; }
    showStatus("Turning maintenance mode off...");
    ITmanUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        try {
          String script = "Set-BrokerMachine -MachineName " + WindowsAPI.escapePSArg(machine.get("MachineName").getAsString()) + " -InMaintenanceMode $false";
          windowsAPI.sendPowershellCommandRaw(script, "Citrix.Broker.Admin.V2", null);
          AuditLog.logAction("Turned Off Machine Maintenance Mode", WindowsAPI.escapePSArg(machine.get("MachineName").getAsString()), "XenApp", windowsAPI.serverInfo);
          // Re-reading the server state, rather than flipping the flag locally, keeps the screen
          // and menu in step with what the broker actually applied.
          refresh();
        } catch (Exception e) {
          System.out.println(e);
          // Unlike delete, a failed maintenance change leaves the screen open.
          showMessage(e);
        }
      }
    });
  }

  public void enterMaintenance() {
    if (! ITmanUtils.ensureSubscribed()) { return; }
    showStatus("Turning maintenance mode on...");
    ITmanUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        try {
          String script = "Set-BrokerMachine -MachineName " + WindowsAPI.escapePSArg(machine.get("MachineName").getAsString()) + " -InMaintenanceMode $true";
          windowsAPI.sendPowershellCommandRaw(script, "Citrix.Broker.Admin.V2", null);
          AuditLog.logAction("Turned On Machine Maintenance Mode", WindowsAPI.escapePSArg(machine.get("MachineName").getAsString()), "XenApp", windowsAPI.serverInfo);
          refresh();
        } catch (Exception e) {
          System.out.println(e);
          showMessage(e);
        }
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_xen_app_machine);
    Intent intent = getIntent();
    // Both extras are required. Every later step dereferences windowsAPI and machine.
    windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
    machine = (JsonObject) JsonParser.parseString(intent.getStringExtra("machine"));
    updateUI();

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The checks are independent ifs, and every selection still falls through to super.
    if (item.getItemId() == R.id.action_delete) {
      deleteMachine();
    }
    if (item.getItemId() == R.id.action_remove) {
      removeDeliveryGroup();
    }
    if (item.getItemId() == R.id.action_enter_maintenance) {
      enterMaintenance();
    }
    if (item.getItemId() == R.id.action_exit_maintenance) {
      endMaintenance();
    }
    return super.onOptionsItemSelected(item);
  }

  public void openSessions(View view) {
    Intent intent = new Intent(XenAppMachineActivity.this, XenAppSessionsActivity.class);
    intent.putExtra("machine", machine.toString());
    intent.putExtra("windowsAPI", windowsAPI);
    // The sessions screen sets 99 after logging off or disconnecting, so the session count reloads.
    launchActivity(intent, 99, new Runnable() {
      @Override
      public void run() {
        refresh();
      }
    });
  }

  public void refresh() {
    ITmanUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        try {
          String script = "Get-BrokerMachine -MachineName " + WindowsAPI.escapePSArg(machine.get("MachineName").getAsString());
          // Only the first match is kept. If the machine no longer exists the array is empty,
          // get(0) throws IndexOutOfBoundsException, and the catch closes the screen.
          machine = windowsAPI.sendPowershellCommandRaw(script, "Citrix.Broker.Admin.V2", null).get(0).getAsJsonObject();
          hideStatus();
          // updateUI touches views, so it is posted to the UI thread.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              updateUI();
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
          showMessageAndFinish(e);
        }
      }
    });
  }

  public void removeDeliveryGroup() {
    if (! ITmanUtils.ensureSubscribed()) { return; }
    showStatus("Removing from delivery group...");
    ITmanUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        try {
          // This is safe only because the menu hides this action when DesktopGroupUid is null.
          int deliveryGroupUid = machine.get("DesktopGroupUid").getAsInt();
          // For example, uid 7 gives "Remove-BrokerMachine -Force -MachineName <escaped name>
          // -DesktopGroup 7".
          String script = "Remove-BrokerMachine -Force -MachineName " + WindowsAPI.escapePSArg(machine.get("MachineName").getAsString()) + " -DesktopGroup " + deliveryGroupUid;
          windowsAPI.sendPowershellCommandRaw(script, "Citrix.Broker.Admin.V2", null);
          setResult(RESULT_OK);
          AuditLog.logAction("Removed Machine from Delivery Group", WindowsAPI.escapePSArg(machine.get("MachineName").getAsString()), "XenApp", windowsAPI.serverInfo);
          finish();
        } catch (Exception e) {
          System.out.println(e);
          showMessageAndFinish(e);
        }
      }
    });
  }

  public void updateUI() {
    setTitle(machine.get("MachineName").getAsString());
    setText(R.id.textName, machine.get("DNSName").getAsString());
    setText(R.id.textMachineCatalog, machine.get("CatalogName").getAsString());
    // Only DesktopGroupName and IPAddress are null-checked. The other fields are read with
    // getAsString and would throw if the server returned null for them.
    if (! machine.get("DesktopGroupName").isJsonNull()) {
      setText(R.id.textDeliveryGroup, machine.get("DesktopGroupName").getAsString());
    } else {
      setText(R.id.textDeliveryGroup, "");
    }
    setText(R.id.textPowerState, machine.get("PowerState").getAsString());
    setText(R.id.textRegistration, machine.get("RegistrationState").getAsString());
    if (! machine.get("IPAddress").isJsonNull()) {
      setText(R.id.textIPAddress, machine.get("IPAddress").getAsString());
    } else {
      setText(R.id.textIPAddress, "");
    }
    setText(R.id.textMaintenanceMode, machine.get("InMaintenanceMode").getAsBoolean() ? "On" : "Off");
    // For example, a SessionCount of 3 gives "View Sessions (3)".
    setText(R.id.buttonSessions, "View Sessions (" + machine.get("SessionCount").getAsInt() + ")");
    // Rebuilds the menu so that the maintenance and remove items reflect the freshly loaded
    // machine.
    invalidateOptionsMenu();
  }

}
