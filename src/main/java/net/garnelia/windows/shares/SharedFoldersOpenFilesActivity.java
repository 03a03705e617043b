/*
 * Lists the files that SMB clients hold open on a Windows server and lets the user force one
 * closed. The data comes from MSFT_SmbOpenFile in the SMB WMI namespace. onCreate attaches the
 * adapter and starts refresh. refresh queries on a worker thread and replaces the shared openfiles
 * array on the UI thread. Tapping a row opens a dialog. Confirming it calls closeOpenFile, which
 * invokes ForceClose on that file, writes an audit entry and refreshes the list.
 */
package net.garnelia.windows.shares;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class SharedFoldersOpenFilesActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    /**
     * Null until the first refresh completes; getCount treats null as an empty list.
     */
    private JsonArray openfiles;
    private SharedFoldersOpenFilesAdapter adapter;

    public class SharedFoldersOpenFilesAdapter extends BaseAdapter {
        private final Context context;

        public SharedFoldersOpenFilesAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return openfiles == null ? 0 : openfiles.size();
        }

        public Object getItem(int position) {
            return openfiles.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows are reused; a new row is inflated only when none is given.
         */
        public View getView(int position, View itemView, ViewGroup parent) {
            if (itemView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = vi.inflate(R.layout.row_two_lines, parent, false);
            }

            // Final so the listener and dialog act on the file bound to this row.
            final JsonObject openfile = openfiles.get(position).getAsJsonObject();

            ((TextView) itemView.findViewById(R.id.textView)).setText(openfile.get("Path").getAsString());
            TextView t = (TextView) itemView.findViewById(R.id.textView2);
            // The second line receives the client user name.
            t.setText(openfile.get("ClientUserName").getAsString());

            // The listener is replaced on every bind, so a recycled row never closes a previous
            // file.
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AlertDialog.Builder b = new AlertDialog.Builder(SharedFoldersOpenFilesActivity.this);

                    b.setTitle("Open File");
                    b.setMessage(
                        "User: "+openfile.get("ClientUserName").getAsString()+"\n"+
                        "Path: "+openfile.get("Path").getAsString()
                    );
                    b.setPositiveButton("Close Open File", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            closeOpenFile(openfile);
                        }
                    });
                    b.setNegativeButton("Cancel", null);
                    b.show();
                }
            });

            return itemView;
        }
    }

    /**
     * Runs only when ensureSubscribed returns true. The close happens on a worker thread.
     */
    public void closeOpenFile(JsonObject openfile) {
        if(ITmanUtils.ensureSubscribed()) {
            showStatus("Closing file...");

            ITmanUtils.runInBackground(new Runnable() {
                public void run() {
                    long fileid = openfile.get("FileId").getAsLong();
                    try {
                        // Selects the single open file by its numeric FileId, for example "WHERE
                        // FileId=42", and invokes ForceClose with an empty argument object. The
                        // returned value is not used.
                        windowsAPI.wmiCallCanReturnNull("SELECT * FROM MSFT_SmbOpenFile WHERE FileId=" + fileid,
                                "ForceClose", new JsonObject(), "root\\microsoft\\windows\\smb");
                        // The id is appended to the path with no separator: path "D:\a.txt" and id
                        // 42 give "D:\a.txt42".
                        AuditLog.logAction("Closed File", openfile.get("Path").getAsString() + fileid, "Windows Shared Folders", windowsAPI.serverInfo);
                        refresh();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Unlike a failed load, a failed close shows the error but keeps the
                        // screen open.
                        showMessage(e);
                    }
                }
            });
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");

        adapter = new SharedFoldersOpenFilesAdapter(this);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);

        // refresh removes this loading status when the query returns.
        showStatus(getString(R.string.loading), true);
        refresh();
    }

    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
                try {
                    final JsonArray result = windowsAPI.wmiQuery("select * from MSFT_SmbOpenFile","root\\microsoft\\windows\\smb");
                    hideStatus();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            openfiles = result;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                    // If the error text contains "Invalid namespace", the user gets a message
                    // about the Windows version; any other error is shown as it is. Both cases
                    // finish the activity.
                    if (e.toString().contains("Invalid namespace")) {
                        showMessageAndFinish("This feature is only supported when managing a computer with Windows 8 or 2012 and higher.");
                    } else {
                        showMessageAndFinish(e);
                    }
                }
            }
        });
    }
}
