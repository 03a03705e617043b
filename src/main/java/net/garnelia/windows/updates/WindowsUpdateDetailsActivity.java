/*
 * Shows one Windows Update, either available or already installed, and drives its download,
 * install and optional reboot on a remote server. onCreate parses the update JSON from the intent,
 * takes its UpdateID and fills the screen through updateUI; entries that carry a Date are shown as
 * installed history and get no install menu. Installing runs startInstall, then startDownload if
 * needed, starts a scheduled task through sendPowershellTaskNoWait, and lets checkJob poll until
 * jobComplete. The downloading and installing flags are shared state that tells jobComplete
 * whether to reload through refresh, which then resumes the install, or to log, reboot and finish.
 */
package net.garnelia.windows.updates;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class WindowsUpdateDetailsActivity extends BaseActivity {
   private WindowsAPI windowsAPI;
   private JsonObject update;
   private String taskName;
   private String updateID;
   /**
    * startDownload sets downloading; it is cleared when the install starts or when the download
    * fails. installing is set only when the install task is launched.
    */
   private boolean downloading;
   private boolean installing;
   private SimpleDateFormat df;

   public WindowsUpdateDetailsActivity() {
      downloading = false;
      installing = false;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_windows_update_details);

      df = new SimpleDateFormat("MM/d/yyyy h:mm a");
      // Dates are always shown in the fixed GMT-8 zone, whatever the device zone is.
      df.setTimeZone(TimeZone.getTimeZone("GMT-8"));

      Intent intent = getIntent();
      windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");
      update = (JsonObject) JsonParser.parseString(intent.getStringExtra("update"));
      ITmanUtils.log(update);

      String key = "UpdateIdentity";
      // UpdateIdentity is checked first, then Identity; whichever exists must be an object holding
      // UpdateID.
      if (!update.has(key)) key = "Identity";
      if (!update.has(key)) {
         showMessageAndFinish("No update identity. Cannot install update.");
      }
      else {
         updateID = update.get(key).getAsJsonObject().get("UpdateID").getAsString();
      }

      updateUI();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // The install menu is offered only for entries without a Date, the same test updateUI uses
      // to tell installed history from available updates.
      if (!update.has("Date")) {
         getMenuInflater().inflate(R.menu.windows_update_details, menu);
      }
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case android.R.id.home:
         finish();
         return true;
      case R.id.action_install:
         // The install starts only if ensureSubscribed returns true, but the item counts as
         // handled either way.
         if (ITmanUtils.ensureSubscribed("Install Windows Update")) startInstall();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   public void refresh() {
      ITmanUtils.runInBackground(new Runnable() {
         @Override
         public void run() {
            // The search is keyed by the stored UpdateID; the first result replaces the update, so
            // an empty result makes get(0) throw and ends in showMessageAndFinish.
            String query = "$objSession= New-Object -com \"Microsoft.Update.Session\";" +
                    "$objSearcher= $objSession.CreateUpdateSearcher();" +
                    "$objResults = $objSearcher.search(\"UpdateID='" + updateID + "'\");" +
                    "$objResults.Updates";

            try {
               JsonArray updates = windowsAPI.sendPowershellCommand(query);
               update = updates.get(0).getAsJsonObject();
               updateUI();
               // After a download, refresh reloads the update so IsDownloaded is current. The
               // still-set downloading flag then resumes the install once the update is downloaded.
               if (downloading) {
                  if (update.get("IsDownloaded").getAsBoolean()) {
                     startInstall();
                  }
                  else {
                     downloading = false;
                     showMessage("Downloading update failed.");
                  }
               }
            }
            catch (Exception e) {
               showMessageAndFinish(e);
            }
         }
      });
   }

   /**
    * Runs on the caller's thread, which is the background thread of startInstall; the task name is
    * stored at once and checkJob polls it.
    */
   public void startDownload() {
      downloading = true;
      showStatus("Downloading update, this may take a while, please wait...\n", true);

      String query = "$objSession = New-Object -com \"Microsoft.Update.Session\";" +
                     "$objSearcher = $objSession.CreateUpdateSearcher();" +
                     "$objResults = $objSearcher.search(\"UpdateID='" + updateID + "'\");";

      query += "$objDownloader = $objSession.CreateUpdateDownloader();" +
               "$objDownloader.Updates = $objResults.updates;" +
               "$objDownloader.Download();";

      ITmanUtils.log(query);

      try {
         // taskName is shared with checkJob, which polls for this scheduled task.
         taskName = windowsAPI.sendPowershellTaskNoWait(query, null);
         checkJob();
      }
      catch (Exception e) {
         showMessage(e);
      }
   }

   public void startInstall() {
      ITmanUtils.runInBackground(new Runnable() {
         @Override
         public void run() {
            System.out.println("ETRY " + update);
            // If the update is not yet downloaded, it is downloaded first; that path comes back
            // here through jobComplete, refresh and the downloading check.
            if (!update.get("IsDownloaded").getAsBoolean()) {
               startDownload();
               return;
            }
            // Switching the flags here makes jobComplete take the install branch once the task
            // disappears.
            downloading = false;
            installing = true;

            showStatus("Installing update, this may take a while, please wait...\n", true);

            String query =
               "$objSession = New-Object -com \"Microsoft.Update.Session\";" +
               "$objSearcher = $objSession.CreateUpdateSearcher();" +
               "$objResults = $objSearcher.search(\"UpdateID='" + updateID + "'\");";

            query += "$objInstaller = $objSession.CreateUpdateInstaller();" +
                     "$objInstaller.Updates = $objResults.updates;" +
                     "$objInstaller.Install();";

            update.get("RebootRequired").getAsBoolean();

            ITmanUtils.log(query);

            try {
               taskName = windowsAPI.sendPowershellTaskNoWait(query, null);
               checkJob();
            }
            catch (Exception e) {
               showMessage(e);
            }
         }
      });
   }

   /**
    * Each query schedules the next check. A "cannot find" message counts as completion, and any
    * other exception is logged and polling continues.
    */
   public void checkJob() {
      // Polls every 5 seconds until the scheduled task can no longer be found
      ITmanUtils.runInBackground(5000, new Runnable() {
         @Override
         public void run() {
            try {
               // taskName is added unquoted, so a name with spaces would break the schtasks
               // arguments.
               String cmd = "schtasks /TN " + taskName;
               ITmanUtils.log(windowsAPI.sendPowershellCommand(cmd));
               checkJob();
            }
            catch (Exception e) {
               ITmanUtils.log(e);
               if (e.toString().contains("cannot find")) {
                  jobComplete();
               } else {
                  checkJob();
               }
            }
         }
      });
   }

   public void jobComplete() {
      // After a download, refresh reloads the update and calls startInstall again or reports the
      // failure.
      if (downloading) {
         refresh();
      }
      else if (installing) {
         // Only a finished install is written to the audit log, under the update's title.
         AuditLog.logAction("Install Update", ITmanUtils.getStringValue(update, "Title"), "Windows Update", windowsAPI.serverInfo);
         // RebootRequired comes from the update as last loaded before the install.
         if (update.get("RebootRequired").getAsBoolean()) {
            sendReboot();
         }
         else {
            // RESULT_OK lets the calling screen know an install finished.
            setResult(RESULT_OK);
            showMessageAndFinish("Installing completed!");
         }
      }
   }

   public void sendReboot() {
      ITmanUtils.runInBackground(new Runnable() {
         @Override
         public void run() {
            try {
               // With -Force the restart goes ahead even while users are logged on.
               windowsAPI.sendPowershellCommand("Restart-Computer -Force");
               setResult(RESULT_OK);
               showMessageAndFinish("Installing update has completed and server is being rebooted.");
            }
            catch (Exception e) {
               ITmanUtils.log(e);
               showMessage(e);
            }
         }
      });
   }

   /**
    * Handles two JSON shapes: history entries carry Date, HResult and UnmappedResultCode, while
    * available updates carry IsDownloaded, LastDeploymentChangeTime, MaxDownloadSize and sometimes
    * MsrcSeverity.
    */
   public void updateUI() {
      setText(R.id.labelTitle, ITmanUtils.getStringValue(update, "Title"));
      setText(R.id.textDescription, ITmanUtils.getStringValue(update, "Description"));
      setText(R.id.textMoreInfo, update.get("SupportUrl").getAsString());
      // "Important" is overwritten by the severity only for available updates; history entries
      // keep it.
      setText(R.id.textType, "Important");

      if (update.has("Date")) {
         long result = update.get("HResult").getAsLong();
         update.get("ResultCode").getAsLong();
         setText(R.id.labelDate, "Date Installed:");
         // Date is in seconds and is multiplied by 1000 for the millisecond Date constructor.
         Date d = new Date(update.get("Date").getAsLong() * 1000);
         setText(R.id.textDate, df.format(d));

         // An HResult of 0 means success. A non-zero value shows either the listed reboot code, or
         // success when UnmappedResultCode is 0, or otherwise a failure with its hex code.
         if (result != 0) {
            if (result == 0x80242014) {
               setText(R.id.textStatus, "Pending Reboot");
            }
            else {
               if (update.has("UnmappedResultCode") && update.get("UnmappedResultCode").getAsInt() == 0) {
                  setText(R.id.textStatus, "Successful");
               }
               else {
                  // Masking to the low 32 bits prints a sign-extended negative HResult as eight
                  // hex digits; for example, -1 prints as ffffffff.
                  setText(R.id.textStatus, "Failed (0x" + Long.toHexString(result & 0xFFFFFFFFL) + ")");
               }
            }
         }
         else {
            setText(R.id.textStatus, "Successful");
         }

         // The size fields are hidden for installed entries, which carry no download size.
         findViewById(R.id.labelSize).setVisibility(View.INVISIBLE);
         findViewById(R.id.textSize).setVisibility(View.INVISIBLE);
      }
      else {
         String severity = "Recommended";
         // MsrcSeverity can be missing or JSON null; in either case "Recommended" is kept.
         if (update.has("MsrcSeverity") && !update.get("MsrcSeverity").isJsonNull())
            severity = update.get("MsrcSeverity").getAsString();
         setText(R.id.textType, severity);
         setText(R.id.textStatus, update.get("IsDownloaded").getAsBoolean() ? "Downloaded" : "Not Downloaded");
         setText(R.id.labelDate, "Date Published:");
         Date d = new Date(update.get("LastDeploymentChangeTime").getAsLong() * 1000);
         setText(R.id.textDate, df.format(d));
         // MaxDownloadSize is passed to formatMem for a readable size.
         setText(R.id.textSize, ITmanUtils.formatMem(update.get("MaxDownloadSize").getAsLong()));
      }
   }

}
