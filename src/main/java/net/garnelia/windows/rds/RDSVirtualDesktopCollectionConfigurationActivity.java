/*
 * Shows the settings of one Remote Desktop virtual desktop collection. onCreate reads the
 * WindowsAPI object and the collection JSON from the intent and draws the collection's own fields
 * at once. refresh then runs two PowerShell queries in turn and stores each result in a field.
 * updateUI runs after each query, so the virtual desktop section and then the client section
 * appear as their data arrives. updateUI redraws everything from the collection on each call and
 * skips any section whose field is still null.
 */
package net.garnelia.windows.rds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.ObjectArrayListAdapter;
import net.garnelia.windows.WindowsAPI;

public class RDSVirtualDesktopCollectionConfigurationActivity extends BaseActivity {
    private UserGroupsListAdapter adapter;

    private WindowsAPI windowsAPI;
    private JsonObject sessionCollection;

    private ListView listUserGroups;

    private JsonObject virtualDesktopInfo;
    private JsonObject clientInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rds_virtual_desktop_collection_configuration);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
        // The extra is parsed and cast to JsonObject, so a JSON array or primitive here fails with
        // a ClassCastException.
        sessionCollection = (JsonObject) JsonParser.parseString(intent.getStringExtra("sessionCollection"));

        listUserGroups = findViewById(R.id.listUserGroups);
        // The row id passed here does not matter, because the adapter's constructor replaces it
        // with the one-line row layout.
        adapter = new UserGroupsListAdapter(this, R.id.listUserGroups);

        // Runs before refresh so the collection's fields show while the queries run;
        // virtualDesktopInfo and clientInfo are still null, so those sections are skipped.
        updateUI();
        refresh();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu stays empty and only the home
        // button is handled below.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
                try {
                    // The collection name goes through escapePSArg before it is put into the
                    // command. Only element 0 of the result is used, and an empty result throws,
                    // which ends in showMessageAndFinish.
                    String command = "Get-RDVirtualDesktopCollectionConfiguration -VirtualDesktopConfiguration -CollectionName " + WindowsAPI.escapePSArg(sessionCollection.get("CollectionName").getAsString());
                    virtualDesktopInfo = windowsAPI.sendRDSCommand(command).get(0).getAsJsonObject();
                    ITmanUtils.log(virtualDesktopInfo);
                    updateUI();

                    // This query runs only if the first one succeeded; any exception skips it and
                    // the second updateUI.
                    command = "Get-RDVirtualDesktopCollectionConfiguration -Client -CollectionName " + WindowsAPI.escapePSArg(sessionCollection.get("CollectionName").getAsString());
                    clientInfo = windowsAPI.sendRDSCommand(command).get(0).getAsJsonObject();
                    updateUI();
                }
                catch(Exception e) {
                    showMessageAndFinish(e);
                }
            }
        });
    }


    public void updateUI() {
        runOnUiThread(new Runnable() {
            public void run() {
                setText(R.id.textName, sessionCollection.get("CollectionName").getAsString());
                setText(R.id.textDescription, sessionCollection.get("Description").getAsString());

                String type = "Virtual Desktops";
                // Without a Type key the label defaults to "Virtual Desktops"; enum values arrive
                // as objects whose text is under "ToString".
                if(sessionCollection.has("Type")) type = sessionCollection.get("Type").getAsJsonObject().get("ToString").getAsString();
                setText(R.id.textType, type);

                // These keys must be present, because JsonObject.get returns null for a missing
                // key and the getAs call then throws on the UI thread.
                setText(R.id.textRollback, sessionCollection.get("VirtualDesktopRollback").getAsBoolean() ? "Enabled" : "Disabled");

                adapter.setItems(ITmanUtils.toStringArray(sessionCollection.get("Users").getAsJsonArray()));
                setListViewHeightBasedOnChildren(listUserGroups);

                if(virtualDesktopInfo != null) {
                    setText(R.id.textDomainName, virtualDesktopInfo.get("Domain").getAsString());
                    setText(R.id.textOU, virtualDesktopInfo.get("OU").getAsString());
                    setText(R.id.textStorage, virtualDesktopInfo.get("StorageType").getAsJsonObject().get("ToString").getAsString());
                    setText(R.id.textCreateLocation, virtualDesktopInfo.get("CentralStoragePath").getAsString());
                    setText(R.id.textTempLocation, virtualDesktopInfo.get("LocalStoragePath").getAsString());
                    setText(R.id.textExportLocation, virtualDesktopInfo.get("VirtualDesktopTemplateExportPath").getAsString());
                    // The name format joins the prefix and the start index, for example "VD-" and
                    // 1 give "VD-1".
                    setText(R.id.textNameFormat, virtualDesktopInfo.get("VirtualDesktopNamePrefix").getAsString() + virtualDesktopInfo.get("VirtualDesktopNamePostfixStartIndex").getAsString());
                }

                if(clientInfo != null) {
                    // The redirection flags arrive as one comma-space list, so "AudioRecording,
                    // Clipboard" splits into two names. Each row below shows Enabled when
                    // ITmanUtils.contains finds its name in that list.
                    String[] redirectOptions = clientInfo.get("ClientDeviceRedirectionOptions").getAsJsonObject().get("ToString").getAsString().split(", ");

                    setText(R.id.textAVPlayback, ITmanUtils.contains(redirectOptions, "AudioVideoPlayBack") ? "Enabled" : "Disabled");
                    setText(R.id.textAudioRec, ITmanUtils.contains(redirectOptions, "AudioRecording") ? "Enabled" : "Disabled");
                    setText(R.id.textSmartCards, ITmanUtils.contains(redirectOptions, "SmartCard") ? "Enabled" : "Disabled");
                    setText(R.id.textPlugAndPlay, ITmanUtils.contains(redirectOptions, "PlugAndPlayDevice") ? "Enabled" : "Disabled");
                    setText(R.id.textDrives, ITmanUtils.contains(redirectOptions, "Drive") ? "Enabled" : "Disabled");
                    setText(R.id.textClipboard, ITmanUtils.contains(redirectOptions, "Clipboard") ? "Enabled" : "Disabled");
                    // Printer and monitor redirection come from separate boolean keys, not from
                    // the flag list.
                    setText(R.id.textPrinterRedirect, clientInfo.get("RedirectClientPrinter").getAsBoolean() ? "Enabled" : "Disabled");
                    setText(R.id.textRedirectAllMonitors, clientInfo.get("RedirectAllMonitors").getAsBoolean() ? "Enabled" : "Disabled");
                }
            }
        });
    }


    /**
     * Shows each user or group name as a single line of text, using the value's toString.
     */
    public class UserGroupsListAdapter extends ObjectArrayListAdapter {
        public UserGroupsListAdapter(Activity act_, int rowId) {
            super(act_, rowId);
            this.rowId = R.layout.row_one_line;
        }

        @Override
        public void updateView(int pos, Object o, View row) {
            TextView textView = row.findViewById(R.id.textView);
            textView.setText(o.toString());
        }
    }



    /**
     * Uses integer division, so the values round down: 150 gives "2 hours" and 1500 gives "1
     * days". Zero gives "Never".
     */
    public String formatTimeLimit(int mins) {
        if(mins == 0) return "Never";
        if(mins == 1) return "1 minute";
        if(mins < 60) return mins + " minutes";
        if(mins < 60*24) return (mins/60) + " hours";

        return (mins/(60*24)) + " days";
    }
}
