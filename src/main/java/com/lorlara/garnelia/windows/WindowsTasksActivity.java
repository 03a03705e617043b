/*
 * Lists the processes of a Windows host and lets the user reorder them or end one. onCreate takes
 * the WindowsApi from the intent, attaches a TaskAdapter over the processes array, and connects
 * swipe-to-refresh and item clicks to separate listener classes; it then shows progress and starts
 * LoadTasksTask. sortAndRefresh reorders processes in place by the field that sortIndex selects,
 * then runs TasksLoadedCallback. killProcess checks connectivity and then starts KillProcessTask
 * for one process object.
 */
package com.lorlara.garnelia.windows;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.utils.SortFieldAdapter;

public class WindowsTasksActivity extends BaseActivity {

    WindowsApi windowsApi;
    TaskAdapter adapter;
    /**
     * Null until a load assigns it. getCount treats null as zero rows, but getItem and getView
     * index it directly.
     */
    JsonArray processes;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Position in the sort choices PID, Name, Memory, CPU; 0 (PID) is the starting value.
     */
    int sortIndex = 0;


    /**
     * Returns without any feedback when AppUtils reports no connection; otherwise progress is
     * shown before the task starts.
     */
    public void killProcess(JsonObject task) {
        if (!AppUtils.isConnected())
            return;
        showProgress("Ending process...");
        AppUtils.executeTask(new KillProcessTask(this, task));
    }

    public void loadData() {
        AppUtils.executeTask(new LoadTasksTask(this));
    }

    public void sortAndRefresh() {
        // Each index maps to the dialog label at the same position. Any other value leaves the
        // order unchanged but still runs the callback.
        if (sortIndex == 0)
            AppUtils.sortByField(processes, "ProcessId");
        else if (sortIndex == 1)
            AppUtils.sortByField(processes, "Name");
        else if (sortIndex == 2)
            AppUtils.sortByNumber(processes, "WorkingSetSize", false);
        else if (sortIndex == 3)
            AppUtils.sortByNumber(processes, "PercentProcessorTime", false);

        AppUtils.runCallback(new TasksLoadedCallback(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refresh_listview);

        Intent intent = getIntent();
        windowsApi = (WindowsApi) intent.getSerializableExtra("windowsAPI");

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(new RefreshListener(this));

        adapter = new TaskAdapter(getBaseContext());
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
        ((ListView) findViewById(R.id.listView)).setOnItemClickListener(new ItemClickListener(this));

        showProgress("Loading...");
        loadData();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.windows_tasks, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_sort) {
            android.app.AlertDialog.Builder sortDialog = new AlertDialog.Builder(this);
            sortDialog.setTitle("Select Sort Field");
            // The labels follow the same order as the sortIndex branches in sortAndRefresh, from 0
            // for PID to 3 for CPU.
            String[] sortValues = new String[]{"PID", "Name", "Memory", "CPU"};
            sortDialog.setAdapter(new SortFieldAdapter(getBaseContext(), sortValues, null), new SortClickListener(this));

            sortDialog.show();

            // Returning true marks the sort item as handled; other items go to the base class.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    class TaskAdapter extends BaseAdapter {
        private Context context;

        public TaskAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return processes == null ? 0 : processes.size();
        }

        @Override
        public Object getItem(int position) {
            return processes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position, so ids change whenever processes is re-sorted.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates row_two_lines only for new
            // rows.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_two_lines, null);
            }

            // Name, ProcessId and WorkingSetSize are read without checks, so a process object
            // missing any of them throws here.
            JsonObject task = processes.get(position).getAsJsonObject();
            String taskName = task.get("Name").getAsString();
            int pid = task.get("ProcessId").getAsInt();
            long memory = task.get("WorkingSetSize").getAsLong();
            // PercentProcessorTime is optional. When it is present, the second line shows the
            // memory text, a tab, then "CPU: 5%"; when it is absent, the line shows memory alone.
            if (task.has("PercentProcessorTime")) {
                int cpu = task.get("PercentProcessorTime").getAsInt();
                ((TextView) view.findViewById(R.id.textView2)).setText(
                        AppUtils.formatBytes(memory) + "\tCPU: " + cpu + "%");
            } else {
                ((TextView) view.findViewById(R.id.textView2)).setText(AppUtils.formatBytes(memory));
            }
            ((TextView) view.findViewById(R.id.textView)).setText(taskName + " (" + pid + ")");

            return view;
        }
    }
}
