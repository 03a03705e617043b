/*
 * Lists the SMB connections open on a Windows server and lets the user close one. onCreate takes
 * the WindowsAPI from the launching intent, attaches the adapter and starts refresh. refresh runs
 * a WMI query on Win32_ServerConnection on a worker thread and then swaps the shared sessions
 * array on the UI thread. Tapping a row opens a dialog. Confirming it calls closeSession, which
 * deletes the matching Win32_ServerSession, writes an audit entry and calls refresh again.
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

public class SharedFolderSessionsActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    /**
     * Stays null until the first refresh finishes and is then replaced as a whole on the UI
     * thread; the adapter reads it directly.
     */
    private JsonArray sessions;
    private SharedFolderSessionsActivity.SharedFoldersSessionsAdapter adapter;

    public class SharedFoldersSessionsAdapter extends BaseAdapter {
        private final Context context;

        public SharedFoldersSessionsAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            // The null check lets the list ask for its size before the first query has returned
            // and see an empty list.
            return sessions == null ? 0 : sessions.size();
        }

        public Object getItem(int position) {
            // There is no null guard here, so a position is expected to lie within getCount.
            return sessions.get(position);
        }

        public long getItemId(int position) {
            // The position is used as the id, so ids are not stable once refresh replaces the
            // array.
            return position;
        }

        public View getView(int position, View itemView, ViewGroup parent) {
            // A recycled row is reused; a new row is inflated only when none is given. Passing
            // parent with attachToRoot false applies the list's layout params without adding the
            // row.
            if (itemView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = vi.inflate(R.layout.row_two_lines, parent, false);
            }

            // Declared final so the click listener and dialog keep the object bound to this row
            // rather than a position that may shift.
            final JsonObject session = sessions.get(position).getAsJsonObject();

            TextView t = (TextView) itemView.findViewById(R.id.textView);
            // Gson's get returns null for a missing key, so a row without UserName or ComputerName
            // throws here.
            t.setText(session.get("UserName").getAsString()+" - "+session.get("ComputerName").getAsString());
            t = (TextView) itemView.findViewById(R.id.textView2);
            // For example, share "Docs" with NumberOfFiles 3 shows "Docs (3 open files)".
            t.setText(session.get("ShareName").getAsString()+" ("+session.get("NumberOfFiles").getAsInt()+" open files)");

            // The listener is set on every bind and replaces any earlier one on a recycled row, so
            // it always refers to the current session.
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AlertDialog.Builder b = new AlertDialog.Builder(SharedFolderSessionsActivity.this);

                    b.setTitle("Session");
                    b.setMessage(
                            "User: "+session.get("UserName").getAsString()+"\n"+
                            "Computer: "+session.get("ComputerName").getAsString()+"\n"+
                            "Share: "+session.get("ShareName").getAsString()
                    );
                    b.setPositiveButton("Close Session", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            closeSession(session);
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
     * Nothing happens unless ensureSubscribed returns true. The status text stays until refresh
     * calls hideStatus.
     */
    public void closeSession(JsonObject session) {
        if(ITmanUtils.ensureSubscribed()) {
            showStatus("Closing session...");

            ITmanUtils.runInBackground(new Runnable() {
                public void run() {
                    try {
                        String computername = session.get("ComputerName").getAsString();
                        String username = session.get("UserName").getAsString();
                        String sharename = session.get("ShareName").getAsString();
                        // Starts at the connection identified by its three key values, each
                        // escaped with escapeWMIarg. It follows Win32_SessionConnection to the
                        // Win32_ServerSession objects and sends the request with the DELETE verb.
                        windowsAPI.wmiRequest("ASSOCIATORS OF {Win32_ServerConnection.ComputerName=" + WindowsAPI.escapeWMIarg(computername) + "," +
                                        "ShareName=" + WindowsAPI.escapeWMIarg(sharename) + ",UserName=" + WindowsAPI.escapeWMIarg(username) + "} Where AssocClass=Win32_SessionConnection " +
                                        "ResultClass=Win32_ServerSession",
                                "DELETE",
                                "root\\cimv2");
                        // Reached only if the request returned without throwing, so failed closes
                        // are not logged.
                        AuditLog.logAction("Closed Session", username + " - " + computername, "Windows Shared Folders", windowsAPI.serverInfo);
                        // Called from the worker thread; refresh starts its own background task
                        // and reloads the list.
                        refresh();
                    } catch (Exception e) {
                        System.out.println(e);
                        // Any failure shows the error and closes the screen.
                        showMessageAndFinish(e);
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

        adapter = new SharedFolderSessionsActivity.SharedFoldersSessionsAdapter(this);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);

        // refresh clears this status through hideStatus once the query returns.
        showStatus(getString(R.string.loading), true);
        refresh();
    }

    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
                try {
                    // The query runs on the worker thread; the array is replaced and the adapter
                    // notified on the UI thread, as list adapters require.
                    final JsonArray result = windowsAPI.wmiQuery("select * from Win32_ServerConnection","root\\cimv2");
                    hideStatus();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            sessions = result;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                    // A failed query ends the activity, since there is nothing to list.
                    showMessageAndFinish(e);
                }
            }
        });
    }
}
