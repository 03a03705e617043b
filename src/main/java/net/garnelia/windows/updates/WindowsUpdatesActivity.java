/*
 * Lists a remote Windows machine's update history and its pending updates in two lists, and can
 * install all pending updates. refresh runs two PowerShell queries through WindowsAPI in the
 * background, stores each JSON array in its own adapter, and notifies the lists on the UI thread.
 * Install All checks each pending update's RebootRequired flag, asks for confirmation when needed,
 * then starts the install as a scheduled task. checkJob keeps polling that task until the query
 * fails with "cannot find", and jobComplete then either reboots or reloads the lists. The taskName
 * and jobRequiresReboot fields carry state between these steps, so startInstall must store
 * taskName before checkJob first runs.
 */
package net.garnelia.windows.updates;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class WindowsUpdatesActivity extends BaseActivity {

  /**
   * Serves one list of update JSON objects: while items is null it shows a single loading row,
   * otherwise one two-line row per array element.
   */
  public class UpdateListAdapter extends RecyclerView.Adapter<UpdateListAdapter.ViewHolder> {

    private JsonArray items;
    /**
     * Returned as the view type only in the loading state, so it never collides with 0, the type
     * used for data rows.
     */
    private final int LOADING_ITEM = -1;

    public class ViewHolder extends RecyclerView.ViewHolder {

      public View v;
      public ViewHolder(View v) {
        super(v);
        this.v = v;
      }

    }

    public UpdateListAdapter() {
      this.lastPostion = -1;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public UpdateListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      // The view type comes from getItemViewType, so a loading layout is inflated only while items
      // is null.
      if (viewType == LOADING_ITEM) {
        return new UpdateListAdapter.ViewHolder(getLayoutInflater().inflate(R.layout.row_loading, parent, false));
      }

      return new UpdateListAdapter.ViewHolder(getLayoutInflater().inflate(R.layout.row_two_lines, parent, false));
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(UpdateListAdapter.ViewHolder holder, int position) {

      // The loading row has no text views to fill, so binding does nothing until items is set.
      if (items != null) {
        JsonObject item = items.get(position).getAsJsonObject();

        ((TextView)holder.itemView.findViewById(R.id.textView)).setText(ITmanUtils.getStringValue(item, "Title"));

        // Entries that have a Date show the date plus an outcome; entries without one show their
        // Description.
        if (item.has("Date"))
        {
          // HResult is read only inside the Date branch, so any entry with a Date must also carry
          // HResult.
          long result = item.get("HResult").getAsLong();
          // Date is in seconds and is scaled to milliseconds, e.g. 86400 becomes 86,400,000 ms,
          // one day after the epoch.
          Date date = new Date(item.get("Date").getAsLong() * 1000);

          // A nonzero HResult is first checked for one specific value shown as Pending Reboot,
          // then counted as Successful if UnmappedResultCode is 0. Otherwise it prints as unsigned
          // hex: -1 masked with 0xFFFFFFFFL gives ffffffff.
          if (result != 0)
          {
            if (result == -2145116140)
            {
              ((TextView) holder.itemView.findViewById(R.id.textView2)).setText(df.format(date) + " - Pending Reboot");
            }
            else if (item.has("UnmappedResultCode") && item.get("UnmappedResultCode").getAsInt() == 0)
            {
              ((TextView) holder.itemView.findViewById(R.id.textView2)).setText(df.format(date) + " - Successful");
            }
            else
            {
              ((TextView) holder.itemView.findViewById(R.id.textView2)).setText(df.format(date) + " - Failed (0x" + Long.toHexString(result & 0xFFFFFFFFL) + ")");
            }
          }
          else
          {
            ((TextView) holder.itemView.findViewById(R.id.textView2)).setText(df.format(date) + " - Successful");
          }
        }
        else
        {
          ((TextView) holder.itemView.findViewById(R.id.textView2)).setText(ITmanUtils.getStringValue(item, "Description"));
        }

        // The listener is set on every bind, so a recycled row drops the previous row's listener
        // and captures the current item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(WindowsUpdatesActivity.this, WindowsUpdateDetailsActivity.class);
            // Removing DownloadContents changes the JsonObject held in the adapter's array too,
            // not only the copy passed in the intent.
            if (item.has("DownloadContents") && item.get("DownloadContents").isJsonArray())
              item.remove("DownloadContents");
            intent.putExtra("windowsAPI", windowsAPI);
            intent.putExtra("update", item.toString());
            // launchActivity is given RESULT_OK and a callback that reloads both lists.
            launchActivity(intent, RESULT_OK, new Runnable() {
              @Override
              public void run() {
                refresh();
              }
            });
          }
        });
      }
    }

    @Override
    public int getItemViewType(int position) {
      if (items == null)
        return LOADING_ITEM;
      else
        return 0;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
      // A null list still reports one row for the loading placeholder, while an empty array
      // reports zero rows.
      if (items == null)
        return 1;
      else
        return items.size();
    }

    public JsonArray getItems() {
      return items;
    }

    public void setItems(JsonArray items) {
      this.items = items;
    }

    private int lastPostion = -1;
  }

  UpdateListAdapter availableAdapter;
  UpdateListAdapter installedAdapter;
  private RecyclerView availableRecycler;
  private RecyclerView installedRecycler;
  /**
   * Created in onCreate before the first refresh, then used by both adapters when binding rows.
   */
  private SimpleDateFormat df;
  private WindowsAPI windowsAPI;
  /**
   * Written by startInstall from the created task and read by every checkJob poll.
   */
  private String taskName;
  /**
   * Set by installAll and read later by jobComplete to choose between rebooting and reloading.
   */
  private boolean jobRequiresReboot = false;

  /**
   * Polls the scheduled task by name, rescheduling itself as long as the query succeeds. An error
   * containing "cannot find" means the task is gone and the job is complete. Any other error is
   * logged and polling continues.
   */
  public void checkJob()
  {
    // Each poll queues the next one through runInBackground rather than looping, so polling ends
    // only when the error text contains "cannot find". A successful query and any other error both
    // schedule another check.
    ITmanUtils.runInBackground(5000, new Runnable() {
      @Override
      public void run() {
        try {
          String cmd = "schtasks /TN " + taskName;
          ITmanUtils.log(windowsAPI.sendPowershellCommand(cmd));
          checkJob();
        } catch (Exception e) {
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

  public void installAll()
  {

    jobRequiresReboot = false;
    // Every pending update is scanned, and a single true flag is enough. Each item must carry a
    // boolean RebootRequired, and the list must be non-null; the menu that leads here appears only
    // when the list is non-empty.
    for (int i = 0; i < availableAdapter.getItems().size(); i++) {
      if (availableAdapter.getItems().get(i).getAsJsonObject().get("RebootRequired").getAsBoolean())
          jobRequiresReboot = true;
    }

    if (jobRequiresReboot) {
      confirm("Some of these updates requires a reboot, are you sure you want to apply the updates and reboot the computer?", new Runnable() {
        @Override
        public void run() {
          startInstall();
        }
      });
    }
    else
      startInstall();
  }

  public void jobComplete()
  {
    // The audit entry is written before either branch runs, so it is logged even when only the
    // reboot follows.
    AuditLog.logAction("Install All", null, "Windows Update", windowsAPI.serverInfo);
    if (jobRequiresReboot)
      sendReboot();
    else {
      showMessage("Installing updates has completed.", new Runnable() {
        @Override
        public void run() {
          // Setting both lists to null puts them back into the loading state, so the old rows are
          // not shown while refresh runs.
          availableAdapter.setItems(null);
          installedAdapter.setItems(null);
          // The notifications are posted to the UI thread because this callback may run elsewhere.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              availableAdapter.notifyDataSetChanged();
              installedAdapter.notifyDataSetChanged();
            }
          });
          refresh();
        }
      });
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_windows_updates);

    SwipeRefreshLayout swipeLayout = findViewById(R.id.swipeLayout);
    swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refresh();
      }
    });

    // windowsAPI must be set before the refresh call below, since every background command goes
    // through it.
    windowsAPI = (WindowsAPI)getIntent().getSerializableExtra("windowsAPI");
    availableAdapter = new UpdateListAdapter();
    installedAdapter = new UpdateListAdapter();

    availableRecycler = findViewById(R.id.recyclerViewAvailable);
    availableRecycler.setLayoutManager(new LinearLayoutManager(this));
    availableRecycler.setAdapter(availableAdapter);
    availableRecycler.setHasFixedSize(false);
    availableRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

    installedRecycler = findViewById(R.id.recyclerViewInstalled);
    installedRecycler.setLayoutManager(new LinearLayoutManager(this));
    installedRecycler.setAdapter(installedAdapter);
    installedRecycler.setHasFixedSize(false);
    installedRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

    // The month is padded and the day is not, so 2:05 PM on the 5th of March renders as 03/5/ with
    // the year, then 2:05 PM.
    df = new SimpleDateFormat("MM/d/yyyy h:mm a", Locale.getDefault());
    // Times are shown in the fixed GMT-8 zone, not the device's zone.
    df.setTimeZone(TimeZone.getTimeZone("GMT-8"));

    refresh();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Install All is offered only when updates are pending. refresh calls invalidateOptionsMenu,
    // so this is evaluated again after each load.
    if ((availableAdapter.getItems() != null) && (availableAdapter.getItems().size() > 0))
      getMenuInflater().inflate(R.menu.windows_updates, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;

      case R.id.action_install_all:
        // The install starts only if ensureSubscribed returns true, but the item is reported as
        // handled either way.
        if (ITmanUtils.ensureSubscribed("Install All Windows Update"))
          installAll();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  public void refresh() {
    ITmanUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        try {
          // Pulls up to 50 history entries starting at index 0, and they fill the installed list
          // first so it appears before the slower search finishes.
          JsonArray results = windowsAPI.sendPowershellCommand("$objSession= New-Object -com \"Microsoft.Update.Session\";$objSearcher= $objSession.CreateUpdateSearcher();$objSearcher.QueryHistory(0, 50) | select -Property *");
          ITmanUtils.log(results);
          installedAdapter.setItems(results);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // The recycled view pool is cleared so loading-layout holders are not reused for
              // data rows after the view type changes.
              installedRecycler.getRecycledViewPool().clear();
              installedAdapter.notifyDataSetChanged();
            }
          });
          // The search for uninstalled, unhidden, non-driver updates gets a timeout of 120, and it
          // is set back to 60 once the search returns.
          windowsAPI.timeout = 120;
          results = windowsAPI.sendPowershellCommand("$objSession= New-Object -com \"Microsoft.Update.Session\";$objSearcher= $objSession.CreateUpdateSearcher();$objResults= $objSearcher.search(\"IsInstalled=0 and IsHidden=0 and Type!='Driver'\");$objResults.updates | select -Property *");
          ITmanUtils.log(results);
          availableAdapter.setItems(results);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              availableRecycler.getRecycledViewPool().clear();
              availableAdapter.notifyDataSetChanged();
            }
          });
          windowsAPI.timeout = 60;
          hideStatus();
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              invalidateOptionsMenu();
              setRefreshing(false);
              hideProgressBar();
            }
          });
        } catch (Exception ex) {
          // A failure in either query ends the activity with the error message.
          showMessageAndFinish(ex);
        }
      }
    });
  }

  public void sendReboot()
  {
    ITmanUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        try {
          windowsAPI.sendPowershellCommand("Restart-Computer -Force");
          // The completion message is shown only after the restart command returns without
          // throwing; otherwise the error is shown instead.
          showMessage("Installing update has completed and server is being rebooted.");
        } catch (Exception ex) {
          ITmanUtils.log(ex);
          showMessage(ex);
        }
      }
    });
  }

  public void startInstall()
  {
    ITmanUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        // The status is shown before the task is created, so the user sees progress while the
        // install command is being sent.
        showStatus("Installing updates, this may take a while, please wait...\n", true);
        boolean reboot = jobRequiresReboot;

        // This installs what its own search returns, using the same criteria as the list shown.
        String cmd = "$objSession = New-Object -com \"Microsoft.Update.Session\";$objSearcher = $objSession.CreateUpdateSearcher();$objResults = $objSearcher.search(\"IsInstalled=0 and IsHidden=0 and Type!='Driver'\");$objDownloader = $objSession.CreateUpdateDownloader();$objDownloader.Updates = $objResults.updates;$objDownloader.Download();$objInstaller = $objSession.CreateUpdateInstaller();$objInstaller.Updates = $objResults.updates;$objInstaller.Install();";
        ITmanUtils.log(cmd);
        try {
          // The command runs as a task without waiting for it to finish. Its returned name is
          // stored before checkJob starts, since the polls query that name.
          taskName = windowsAPI.sendPowershellTaskNoWait(cmd, null);
          checkJob();
        } catch (Exception ex) {
          showMessage(ex);
        }
      }
    });
  }
}
