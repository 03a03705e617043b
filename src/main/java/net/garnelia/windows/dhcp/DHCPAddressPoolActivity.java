/*
 * Shows one DHCP scope's address range and lists its exclusion ranges, letting the user add a
 * range through a dialog or delete one by tapping its row. The scope JSON, the server connection
 * and the IP version arrive in the launching Intent; ipv decides whether each PowerShell command
 * addresses the scope by its Prefix (6) or by its ScopeId (any other value). refresh starts a
 * background load that replaces the exclusions array on the UI thread and notifies the adapter,
 * which reads that shared field directly. Adds and deletes run a command on a background thread,
 * write an audit entry, then call refresh so the list is read back from the server.
 */
package net.garnelia.windows.dhcp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class DHCPAddressPoolActivity extends BaseActivity {

    /**
     * Array of exclusion objects from the server, each with StartRange and EndRange objects whose
     * ToString field is displayed; null until the first load finishes, which the adapter treats as
     * an empty list.
     */
    private JsonArray exclusions;
    private DHCPExclusionListAdapter adapter;
    private WindowsAPI windowsAPI;
    /**
     * 6 selects the -Prefix form of every command; any other value, including the default 4,
     * selects -ScopeId.
     */
    private int ipv=4;
    /**
     * Scope as parsed from the Intent; its Name, StartRange, EndRange and either Prefix or ScopeId
     * fields are read, each address being an object with a ToString field.
     */
    private JsonObject scope;

    private void notifyExclusionsChanged()
    {
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs off the UI thread via refresh; any failure, including a missing Prefix or ScopeId
     * field, is logged and ends the activity with an error message.
     */
    private void loadExclusions() {
        try {
            final JsonArray loaded;
            if (ipv == 6 )
            {
                // For ipv 6 the cmdlet name becomes Get-DhcpServerv6ExclusionRange and the scope's
                // prefix text is appended as it is.
                loaded = windowsAPI.sendPowershellCommand("Get-DhcpServerv"+ipv+"ExclusionRange -Prefix "+ scope.get("Prefix").getAsJsonObject().get("ToString").getAsString());
            }
            else {
                loaded = windowsAPI.sendPowershellCommand("Get-DhcpServerv"+ipv+"ExclusionRange -ScopeId "+scope.get("ScopeId").getAsJsonObject().get("ToString").getAsString());
            }
            // The list is fetched on a background thread, but exclusions is replaced and the
            // adapter notified on the UI thread.
            runOnUiThread(() -> { exclusions = loaded; notifyExclusionsChanged(); });

        } catch(Exception e) {
            Log.w("dhcp", Log.getStackTraceString(e));
            showMessageAndFinish(getString(R.string.error, e.getMessage()));
        }
        // Reached on success and on failure, so the loading indicator set by refresh is cleared on
        // both paths.
        hideProgressBar();
        hideStatus();
    }

    // Wraps user text as a single-quoted PowerShell string literal
    private static String quotePowershell(String value) {
        // Inside single quotes PowerShell treats text literally, with a doubled quote meaning one
        // quote: the input a'b becomes 'a''b'.
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Row adapter backed directly by the activity's exclusions field, so it must be notified after
     * that field is replaced; getItem returns null and ids are just positions.
     */
    public  class DHCPExclusionListAdapter extends BaseAdapter {


        private final Context context;

        public DHCPExclusionListAdapter(Context context) {
            this.context = context;

        }

        @Override
        public int getCount() {
            return exclusions == null ? 0 : exclusions.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_one_line, parent, false);

            }
            // Each bind reads the row's exclusion fresh from the shared array and shows it as
            // "start -> end".
            final JsonObject exclusion = exclusions.get(position).getAsJsonObject();
            final TextView textView = view.findViewById(R.id.textView);
            textView.setText(exclusion.get("StartRange").getAsJsonObject().get("ToString").getAsString()+" -> "+exclusion.get("EndRange").getAsJsonObject().get("ToString").getAsString());
            // Tapping a row asks for confirmation before any delete is sent.
            view.setOnClickListener(v -> {

                DHCPAddressPoolActivity.this.confirm("Would you like to delete the selected range?", new Runnable() {
                    @Override
                    public void run() {
                        // The row shown when it was bound is deleted, whatever the list holds when
                        // the delete is confirmed.
                        delete(exclusion);
                    }
                });

            });
            return view;
        }

    }

    /**
     * Builds a non-cancelable dialog with two single-line fields; the command only runs when ADD
     * is pressed, and the typed text is read then, on the background thread.
     */
    public void add() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Add Exclusion Range");

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        int margin = (int) ITmanUtils.convertDpToPixel(8, this);
        ll.setPadding(margin, margin, margin, margin);
        final EditText start = new EditText(this);
        start.setSingleLine();
        start.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        start.setHint("Start Range");
        ll.addView(start);
        final EditText end = new EditText(this);
        end.setSingleLine();
        end.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        end.setHint("End Range");
        ll.addView(end);

        dialog.setView(ll);
        dialog.setCancelable(false);
        dialog.setPositiveButton("ADD", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The status stays shown until the load started by refresh finishes and hides it.
                showStatus("Adding...",true);

                ITmanUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (ipv == 6)
                            {
                                // Both typed addresses go through quotePowershell, so a quote
                                // typed by the user stays part of the string literal.
                                windowsAPI.sendPowershellCommand("Add-DhcpServerv"+ipv+"ExclusionRange -Prefix "+ scope.get("Prefix").getAsJsonObject().get("ToString").getAsString()+" -EndRange "+quotePowershell(end.getText().toString())+" -StartRange "+quotePowershell(start.getText().toString()));
                            }
                            else {
                                windowsAPI.sendPowershellCommand("Add-DhcpServerv"+ipv+"ExclusionRange -ScopeId "+ scope.get("ScopeId").getAsJsonObject().get("ToString").getAsString()+" -EndRange "+quotePowershell(end.getText().toString())+" -StartRange "+quotePowershell(start.getText().toString()));
                            }

                                    // The audit entry is written only after the command returned
                                    // without throwing.
                                    AuditLog.logAction("Added Exclusion Range", start.getText() + " -> " + end.getText(), "Windows DHCP", windowsAPI.serverInfo);

                            // Reloads from the server rather than inserting the range locally, so
                            // the list shows what the server holds.
                            refresh();

                        }
                        catch(Exception e){
                            Log.w("dhcp", Log.getStackTraceString(e));
                            // Any failure ends the whole activity, not just the dialog.
                            showMessageAndFinish(getString(R.string.error, e.getMessage()));
                        }
                    }
                });

            }
        });
        dialog.setNegativeButton("CANCEL", (d, which) -> d.cancel());

        dialog.show();
        start.requestFocus();
    }

    /**
     * Removes the exact StartRange/EndRange pair taken from the server's own record, then audits
     * and reloads; the caller is a row's confirm callback.
     */
    public void delete(final JsonObject exclusion) {
        showStatus(getString(R.string.deleting), true);
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ipv == 6)
                    {
                        windowsAPI.sendPowershellCommand("Remove-DhcpServerv"+ipv+"ExclusionRange -Prefix "+ scope.get("Prefix").getAsJsonObject().get("ToString").getAsString()+" -EndRange "+exclusion.get("EndRange").getAsJsonObject().get("ToString").getAsString()+" -StartRange "+exclusion.get("StartRange").getAsJsonObject().get("ToString").getAsString());
                    }
                    else {
                        windowsAPI.sendPowershellCommand("Remove-DhcpServerv"+ipv+"ExclusionRange -ScopeId "+ scope.get("ScopeId").getAsJsonObject().get("ToString").getAsString()+" -EndRange "+exclusion.get("EndRange").getAsJsonObject().get("ToString").getAsString()+" -StartRange "+exclusion.get("StartRange").getAsJsonObject().get("ToString").getAsString());
                    }


                    AuditLog.logAction("Removed Exclusion Range", exclusion.get("StartRange").getAsJsonObject().get("ToString").getAsString() + " -> " + exclusion.get("EndRange").getAsJsonObject().get("ToString").getAsString(), "Windows DHCP", windowsAPI.serverInfo);
                    refresh();

                } catch (Exception e) {
                    Log.w("dhcp", Log.getStackTraceString(e));
                    showMessageAndFinish(getString(R.string.error, e.getMessage()));
                }
            }
        });
        }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dhcp_address_pool);

        Intent intent = getIntent();

        // The connection object travels as a Serializable extra; ipv falls back to 4 when the
        // extra is absent.
        windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
        ipv = intent.getIntExtra("ipv",4);

        // The scope arrives as a JSON string and must be a JSON object; anything else fails the
        // cast here.
        scope = (JsonObject) JsonParser.parseString(intent.getStringExtra("scope"));


        this.setTitle("Address Pool - "+scope.get("Name").getAsString() );



        setText(R.id.textStartRange,scope.get("StartRange").getAsJsonObject().get("ToString").getAsString());
        setText(R.id.textViewEndRange,scope.get("EndRange").getAsJsonObject().get("ToString").getAsString());
        // The adapter is created before refresh is called, so the loader's notify always has an
        // adapter to reach.
        adapter = new DHCPExclusionListAdapter(getBaseContext());
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        refresh();


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dhcp_addresspoll, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            // The add item opens the exclusion dialog; returning true below marks the item as
            // handled.
            case R.id.action_add: add(); break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Shows loading status and progress, then loads on a background thread; loadExclusions hides
     * both when it ends.
     */
    public void refresh() {
        showStatus(getString(R.string.loading), true);
        showProgressBar();
        ITmanUtils.runInBackground(() -> loadExclusions());
    }



}
