/*
 * Lists the logical disks of a Windows server. onCreate takes the WindowsAPI from the intent, sets
 * the title and attaches the adapter, then calls loadFiles. loadFiles runs a WMI query for
 * Win32_LogicalDisk in root\cimv2 on a background thread and stores the result in drives on the UI
 * thread. Until then the adapter shows one loading row. A tap opens the drive in
 * WindowsFileListActivity. A long press offers Open and Properties, and the choice returns through
 * DialogItemClickListener to handleDriveAction. open and the long-press handler both do nothing
 * while drives is null.
 */
package net.garnelia.windows.fileexplorer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.StringIconAdapter;
import net.garnelia.windows.WindowsAPI;

public class WindowsFileExplorerActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    private JsonArray drives;
    private WindowsDriveListAdapter adapter;

    /**
     * which is the index into the dialog's actions array: 0 ("Open") opens the drive, 1
     * ("Properties") starts WindowsDrivePropertiesActivity with the drive JSON and the WindowsAPI.
     * Other values are ignored, so this order must match the array built in the long-press
     * handler.
     */
    void handleDriveAction(int position, JsonObject drive, DialogInterface dialog, int which) {
        if(which == 0) {
            open(position);
        } else if(which == 1) {
            Intent intent = new Intent(WindowsFileExplorerActivity.this, WindowsDrivePropertiesActivity.class);
            intent.putExtra("drive", drive.toString());
            intent.putExtra("windowsAPI", windowsAPI);
            startActivity(intent);
        }
    }

    public void loadFiles() {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The query runs on the background thread. drives is assigned only inside the
                    // UI-thread runnable, where the adapter reads it.
                    final JsonArray result = windowsAPI.wmiQuery("Select * From Win32_LogicalDisk", "root\\cimv2");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drives = result;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch(Exception e) { e.printStackTrace(); showMessageAndFinish(e); }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);

        windowsAPI = (WindowsAPI)getIntent().getSerializableExtra("windowsAPI");
        setTitle("File Explorer - " + windowsAPI.serverInfo.getStringProperty("name", windowsAPI.serverInfo.getStringProperty("hostname")));

        adapter = new WindowsDriveListAdapter();
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);

        // A tap before loading lands on the loading row; open returns at once because drives is
        // null.
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            open(position);
        });

        listView.setOnItemLongClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // Returning true consumes the long press even when nothing is loaded.
            if(drives == null)
                return true;

            JsonObject drive = drives.get(position).getAsJsonObject();

            // The order here defines the which values that handleDriveAction tests.
            String[] actions = new String[] {"Open", "Properties"};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Action - " + drive.get("Name").getAsString());
            // Type 0 makes DialogItemClickListener cast this activity and call handleDriveAction
            // with this row's position and drive.
            builder.setAdapter(new StringIconAdapter(getBaseContext(), actions, null), new DialogItemClickListener(position, 0, drive, this));
            builder.show();
            return true;
        });

        loadFiles();
    }

    public void open(int position) {
        if(drives == null)
            return;

        JsonObject drive = drives.get(position).getAsJsonObject();

        Intent intent = new Intent(WindowsFileExplorerActivity.this, WindowsFileListActivity.class);
        // Both "drive" and "parent" get the same drive JSON, so the listing opens with the drive
        // itself as its parent.
        intent.putExtra("drive", drive.toString());
        intent.putExtra("parent", drive.toString());
        intent.putExtra("windowsAPI", windowsAPI);
        startActivity(intent);
    }

    public class WindowsDriveListAdapter extends BaseAdapter {
        @Override
        public int getCount() { return drives == null ? 1 : drives.size(); }

        @Override
        public Object getItem(int i) { return (drives == null) ? null : drives.get(i).getAsJsonObject(); }

        @Override
        public long getItemId(int i) { return i; }

        @Override
        public View getView(final int position, View row, ViewGroup viewGroup) {
            // Recycled rows are ignored; every call inflates a new view.
            LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(drives == null) {
                row = inflater.inflate(R.layout.row_loading, viewGroup, false);
                return row;
            }

            JsonObject drive = drives.get(position).getAsJsonObject();

            row = inflater.inflate(R.layout.row_drive, viewGroup, false);
            TextView textView = ((TextView) row.findViewById(R.id.textView));
            textView.setText(drive.get("Description").getAsString() + " (" + drive.get("Name").getAsString() + ")");
            TextView textSize = row.findViewById(R.id.textSize);


            // FreeSpace and Size must be present as keys, since a missing key makes get return
            // null. A JSON null in either hides the bar and blanks the size text.
            if(drive.get("FreeSpace").isJsonNull() || drive.get("Size").isJsonNull()) {
                textSize.setText("");
                ((ProgressBar)row.findViewById(R.id.progressBar)).setVisibility(View.GONE);
            } else {
                long freeSpace = drive.get("FreeSpace").getAsLong();
                long size = drive.get("Size").getAsLong();
                long used = size - freeSpace;

                int percent = 0;

                if(size == 0)
                    ((ProgressBar)row.findViewById(R.id.progressBar)).setProgress(0);
                else {
                    // Integer math divides used space by one hundredth of the size. For example,
                    // Size 1000 and FreeSpace 750 give used 250, then 1000/100 = 10, and 250/10 =
                    // 25 percent.
                    percent = (int)(used / (size/100));
                    ((ProgressBar)row.findViewById(R.id.progressBar)).setProgress(percent);
                }


                ((ProgressBar)row.findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
                // Uses the one-argument formatMem, unlike the properties screen, which passes 3.
                textSize.setText(ITmanUtils.formatMem(freeSpace) + " free of " + ITmanUtils.formatMem(size));
            }

            ImageView imageView = row.findViewById(R.id.imageView);
            // Every drive gets the same local-disc icon, whatever its Description.
            imageView.setImageResource(R.drawable.windows_localdisc);

            return row;
        }
    }
}
