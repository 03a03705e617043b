/*
 * Lists updates from a WSUS server by building a PowerShell UpdateScope query from the launching
 * intent's classification or search text and the saved approval and status filters, then fetching
 * the results in pages of 15 on a background thread. refresh() rebuilds psCommand and calls
 * loadMore(). The adapter's updateView calls loadMore() again when a row near the end of the list
 * is drawn. An edit mode, toggled from the menu, turns row taps into selection toggles stored in
 * selections, which runs parallel to the adapter's items and is read by approve() and decline().
 * The callbacks run after the details or approval screens, and after declining, clear the list and
 * call refresh() again.
 */
package net.garnelia.windows.wsus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.JsonArrayListAdapter;
import net.garnelia.utils.LocalSettings;
import net.garnelia.windows.WindowsAPI;

public class WSUSUpdatesActivity extends BaseActivity {
    /**
     * Leaves edit mode and rebuilds the query from scratch. Search text takes priority over
     * classification, so a search ignores the classification entirely. "WSUS Updates" selects
     * infrastructure updates, and "All Updates" adds no classification clause. The query is left
     * without paging, because loadMore appends that.
     */
    public void refresh() {
        editing = false;
        invalidateOptionsMenu();
        psCommand = "$wsus = Get-WsusServer;$updatescope = New-Object Microsoft.UpdateServices.Administration.UpdateScope;";
        if (searchText != null) {
            psCommand += "$updatescope.TextIncludes = " + WindowsAPI.escapePSArg(searchText) + ";";
        } else if (classification.equals("WSUS Updates")) {
            psCommand += "$updatescope.IsWsusInfrastructureUpdate = $true;";
        } else if (!classification.equals("All Updates")) {
            // The classification is found by matching its title on the server. Assigning the
            // result of Add to $ignore keeps Add's return value out of the command output, which
            // is parsed as the update list.
            psCommand += "$classification = $wsus.GetUpdateClassifications() |? {$_.Title -eq " + WindowsAPI.escapePSArg(classification) + "};";
            psCommand += "$ignore = $updatescope.Classifications.Add($classification);";
        }

        // The values 0 to 3 follow the order of the approval spinner in showFilters. Any other
        // value adds no ApprovedStates clause.
        if (approvalFilter == 0) {
        // Unapproved
            psCommand += "$updatescope.ApprovedStates = [Microsoft.UpdateServices.Administration.ApprovedStates] \"NotApproved\";";
        } else if (approvalFilter == 1) {
        // Approved
            psCommand += "$updatescope.ApprovedStates = [Microsoft.UpdateServices.Administration.ApprovedStates] \"LatestRevisionApproved,HasStaleUpdateApprovals\";";
        } else if (approvalFilter == 2) {
        // Declined
            psCommand += "$updatescope.ApprovedStates = [Microsoft.UpdateServices.Administration.ApprovedStates] \"Declined\";";
        } else if (approvalFilter == 3) {
        // Any except Declined
            psCommand += "$updatescope.ApprovedStates = [Microsoft.UpdateServices.Administration.ApprovedStates] \"NotApproved,LatestRevisionApproved,HasStaleUpdateApprovals\";";
        }

        // The values 0 to 6 follow the order of the status spinner in showFilters, so both lists
        // must change together.
        if (statusFilter == 0) {
        // Failed or Needed
            psCommand += "$updatescope.IncludedInstallationStates = [Microsoft.UpdateServices.Administration.UpdateInstallationStates] \"Failed,NotInstalled\";";
        } else if (statusFilter == 1) {
        // Installed/NA/Needed
            psCommand += "$updatescope.IncludedInstallationStates = [Microsoft.UpdateServices.Administration.UpdateInstallationStates] \"Installed,NotApplicable,NotInstalled\";";
        } else if (statusFilter == 2) {
        // Failed
            psCommand += "$updatescope.IncludedInstallationStates = [Microsoft.UpdateServices.Administration.UpdateInstallationStates] \"Failed\";";
        } else if (statusFilter == 3) {
        // Needed
            psCommand += "$updatescope.IncludedInstallationStates = [Microsoft.UpdateServices.Administration.UpdateInstallationStates] \"NotInstalled\";";
        } else if (statusFilter == 4) {
        // Installed/NA
            psCommand += "$updatescope.IncludedInstallationStates = [Microsoft.UpdateServices.Administration.UpdateInstallationStates] \"Installed,NotApplicable\";";
        } else if (statusFilter == 5) {
        // No Status
            psCommand += "$updatescope.IncludedInstallationStates = [Microsoft.UpdateServices.Administration.UpdateInstallationStates] \"Unknown\";";
        } else if (statusFilter == 6) {
        // Any
            psCommand += "$updatescope.IncludedInstallationStates = [Microsoft.UpdateServices.Administration.UpdateInstallationStates] \"All\";";
        }

        // This must stay the final pipeline source with no trailing semicolon, because loadMore
        // appends " | select ..." directly after it.
        psCommand = psCommand + "$wsus.GetUpdates($updatescope)";

        // loadingMore is normally false here, so no -Skip is added and the first page replaces the
        // current items.
        loadMore();
    }

    //*******************************************************************************
    public class UpdatesListAdapter extends JsonArrayListAdapter {
        public UpdatesListAdapter(Activity context, int listviewid) {
            super(context, listviewid);
        }

        @Override
        public void updateView(int position, JsonObject update, View row) {
            TextView textView = row.findViewById(R.id.textView);
            textView.setText(update.get("Title").getAsString());
            textView = row.findViewById(R.id.textView2);
            // Declined is checked before approved, so an update flagged both ways shows as
            // Declined.
            if (update.get("IsDeclined").getAsBoolean()) {
                textView.setText("Declined");
            } else if (update.get("IsApproved").getAsBoolean()) {
                textView.setText("Approved");
            } else {
                textView.setText("Not approved");
            }

            ImageView imageView = row.findViewById(R.id.imageView);
            if (editing) {
                if (selections[position]) {
                    imageView.setImageResource(R.drawable.radio_filled);
                } else {
                    imageView.setImageResource(R.drawable.radio);
                }
            } else {
                //Check if we need to load the next page:
                imageView.setImageDrawable(null);
                // Infinite scroll, used only outside edit mode. With 15 items, rows 11 to 14
                // satisfy position > 10 and trigger the next page. loadingMore stops later rows
                // from starting another request while one is in flight.
                if (hasMore && position > adapter.getItems().size() - 5 && ! loadingMore) {
                    loadingMore = true;
                    adapter.loading = true;
                    adapter.notifyDataSetChanged();
                    loadMore();
                }
            }
        }

        @Override
        public void onClick(int position, JsonObject listItem) {
            if (editing) {
                // The index matches the adapter position, because selections is sized to the item
                // list on every load.
                selections[position] = ! selections[position];
                adapter.notifyDataSetChanged();
            } else {
                Intent intent = new Intent(WSUSUpdatesActivity.this, WSUSUpdateDetailsActivity.class);
                intent.putExtra("windowsAPI", windowsAPI);
                // The GUID used by the other screens is nested inside the update's Id object.
                intent.putExtra("updateid", listItem.get("Id").getAsJsonObject().get("UpdateId").getAsString());
                intent.putExtra("title", listItem.get("Title").getAsString());
                // On return, the list is cleared and reloaded from the first page, so any changes
                // made in the details screen show up.
                launchActivity(intent, RESULT_OK, new Runnable() { public void run() {
                    adapter.setItems(null);
                    refresh();
                } });
            }
        }
    }

    //*******************************************************************************
    private String classification;  //All updates, or a specific update classification name.
    /**
     * When not null, this overrides classification both in the query and as the title.
     */
    private String searchText;
    /**
     * The base query without paging. refresh writes it and loadMore's background thread reads it.
     */
    private String psCommand;
    private UpdatesListAdapter adapter;
    private WindowsAPI windowsAPI;
    /**
     * Overwritten in onCreate from LocalSettings (default 6).
     */
    private int statusFilter = 6;
    /**
     * Overwritten in onCreate from LocalSettings, where the default is 0 (Unapproved), not 3.
     */
    private int approvalFilter = 3;
    /**
     * One flag per loaded item, in adapter order. It is recreated all false after each page load,
     * so selections do not survive loading more rows.
     */
    private boolean[] selections;

    /**
     * True while a follow-on page is being fetched. It also tells loadMore to skip the loaded rows
     * and append the results.
     */
    private boolean loadingMore = false;
    private final int pageSize = 15;
    /**
     * Set when the last fetch returned a full page.
     */
    private boolean hasMore = false;

    private boolean editing = false;

    /**
     * Collects the UpdateIds of the selected rows in list order and passes them as a String array
     * to the approval screen. With nothing selected, it only shows a message.
     */
    public void approve() {
        ArrayList<String> selectedIds = new ArrayList<>();
        for (int i = 0; i < selections.length; i ++) {
            if (selections[i]) {
                selectedIds.add(adapter.getItem(i).get("Id").getAsJsonObject().get("UpdateId").getAsString());
            }
        }
        if (selectedIds.size() == 0) {
            showMessage("You must select at least 1 update to approve.");
            return;
        }

        Intent intent = new Intent(WSUSUpdatesActivity.this, WSUSApprovalActivity.class);
        intent.putExtra("windowsAPI", windowsAPI);
        intent.putExtra("updateIds", selectedIds.toArray(new String[selectedIds.size()]));
        launchActivity(intent, RESULT_OK, new Runnable() { public void run() {
            adapter.setItems(null);
            refresh();
        } });
    }

    /**
     * Declines the selected updates one at a time on a background thread, showing progress such as
     * "Declining 2/3...". An exception stops the rest and shows the error; updates declined before
     * it stay declined.
     */
    public void decline() {
        final ArrayList<String> selectedIds = new ArrayList<>();
        for (int i = 0; i < selections.length; i ++) {
            if (selections[i]) {
                selectedIds.add(adapter.getItem(i).get("Id").getAsJsonObject().get("UpdateId").getAsString());
            }
        }
        if (selectedIds.size() == 0) {
            showMessage("You must select at least 1 update to decline.");
            return;
        }

        // Nothing happens unless ensureSubscribed returns true.
        if (ITmanUtils.ensureSubscribed("Decline WSUS Updates")) {
            ITmanUtils.runInBackground(new Runnable() {public void run() {
                try {
                    int i = 1;
                    for (String updateid : selectedIds) {
                        showStatus("Declining " + i ++ + "/" + selectedIds.size() + "...");
                        windowsAPI.sendPowershellCommand("$u = Get-WsusUpdate -UpdateId "
                                + updateid + ";Deny-WsusUpdate -Update $u");
                    }
                    // The list is reloaded only after the message is dismissed through its
                    // callback.
                    showMessage(selectedIds.size() + " updates declined.", new Runnable() { public void run() {
                        adapter.setItems(null);
                        refresh();
                    }});
                } catch (Exception e) { showMessage(e); }
            }});
        }
    }

    /**
     * Runs the query on a background thread, limited to pageSize rows. When loading a further page
     * with 30 rows present, the command ends "-First 15 -Property Title,IsDeclined,IsApproved,Id
     * -Skip 30".
     */
    public void loadMore() {
        ITmanUtils.runInBackground(new Runnable() {public void run() {
            String cmd = psCommand + " | select -First " + pageSize + " -Property Title,IsDeclined,IsApproved,Id";
            if (loadingMore) {
                cmd = cmd + " -Skip " + adapter.getItems().size();
            }
            try {
                // The WSUS query gets a 120 second timeout, and the timeout is set back to 60
                // after a successful call.
                windowsAPI.timeout = 120;
                JsonArray objs = windowsAPI.sendPowershellCommand(cmd);
                windowsAPI.timeout = 60;
                // Exactly 15 results means another page may exist. If the total is a multiple of
                // 15, one final request returns nothing and clears the flag.
                hasMore = (objs.size() == pageSize);
                if (loadingMore) {
                    //Append to end, on a copy: the adapter takes its new items on the UI thread.
                    JsonArray allObjs = new JsonArray();
                    // The new page is added after the existing items, building a fresh array that
                    // replaces the adapter's list.
                    allObjs.addAll(adapter.getItems());
                    allObjs.addAll(objs);
                    objs = allObjs;
                }
                adapter.setItems(objs);
                // Clears all selections and matches their count to the new item count.
                selections = new boolean[objs.size()];
                invalidateOptionsMenu();
                loadingMore = false;
                setRefreshing(false);
            } catch (Exception e) { showMessageAndFinish(e); }
        }});
    }

    /**
     * Restores the saved filters and reads the server connection, classification and optional
     * search text from the intent. The title shows the search text when one is given, and the
     * classification otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wsusupdates);

        final SwipeRefreshLayout swipeLayout = findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        approvalFilter = LocalSettings.getInt("wsus_approval", 0);
        statusFilter = LocalSettings.getInt("wsus_status", 6);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
        classification = intent.getStringExtra("classification");
        setTitle(classification);
        searchText = intent.getStringExtra("search");
        if (searchText != null) {
            setTitle(searchText);
        }

        // The adapter must exist before refresh(), because loadMore uses it.
        adapter = new UpdatesListAdapter(this, R.id.listView);
        refresh();
    }

    /**
     * Shows no menu until items are loaded; setItems(null) hides it again during a reload. Edit
     * mode shows approve and decline and hides the filter; otherwise approve and decline are
     * removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (adapter.getItems() != null) {
            getMenuInflater().inflate(R.menu.wsus_updates, menu);
            if (editing) {
                menu.removeItem(R.id.action_filter);
            } else {
                menu.removeItem(R.id.action_approve);
                menu.removeItem(R.id.action_decline);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_filter:
                showFilters();
                return true;
            case R.id.action_edit:
                // Redrawing the rows shows or hides the radio icons, and invalidating the menu
                // swaps the available actions.
                editing = !editing;
                adapter.notifyDataSetChanged();
                invalidateOptionsMenu();
                return true;
            case R.id.action_approve:
                approve();
                return true;
            case R.id.action_decline:
                decline();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The spinner positions are stored directly as approvalFilter and statusFilter, so the order
     * of the ml arrays must match the if-chains in refresh.
     */
    public void showFilters() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Filter");

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins((int) ITmanUtils.convertDpToPixel(25, this),
                (int) ITmanUtils.convertDpToPixel(10, this),
                (int) ITmanUtils.convertDpToPixel(25, this),
                (int) ITmanUtils.convertDpToPixel(10, this));

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(this);
        tv.setText("Approval:");
        ll.addView(tv, lp);

        String[] ml = new String[]{"Unapproved", "Approved", "Declined", "Any Except Declined"};
        final Spinner spinnerApproval = new Spinner(this);
        addSpinnerItems(spinnerApproval, ml, approvalFilter);
        ll.addView(spinnerApproval, lp);


        tv = new TextView(this);
        tv.setText("Status:");
        ll.addView(tv, lp);

        ml = new String[]{"Failed or Needed", "Installed,N/A,Needed", "Failed", "Needed",
                "Installed,N/A", "No Status", "Any"};
        final Spinner spinnerStatus = new Spinner(this);
        addSpinnerItems(spinnerStatus, ml, statusFilter);
        ll.addView(spinnerStatus, lp);

        builder.setView(ll);
        // The dialog can be closed only with OK or CANCEL.
        builder.setCancelable(false);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The filters are saved so the next visit starts with them, and the list is
                // cleared before reloading from the first page.
                adapter.setItems(null);
                approvalFilter = spinnerApproval.getSelectedItemPosition();
                statusFilter = spinnerStatus.getSelectedItemPosition();
                LocalSettings.setInt("wsus_approval",approvalFilter);
                LocalSettings.setInt("wsus_status",statusFilter);
                refresh();
            }
        });

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
}
