/*
 * Shows the settings of one session collection. onCreate parses the collection from the intent and
 * fills the name, description, type and resource fields from it right away. It then starts a
 * LoadCollectionSettingsTask. The session, security and redirection groups are filled only for the
 * settings objects that are non-null when populateSettings runs. Minute limits become text through
 * formatTimeLimit, and redirection flags come from a comma-separated "ToString" value. The user
 * groups list uses a SelectableListAdapter bound to R.id.listUserGroups.
 */
package com.lorlara.garnelia.windows.rds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.utils.SelectableListAdapter;
import com.lorlara.garnelia.windows.WindowsApi;

public class RDSSessionCollectionConfigurationActivity extends BaseActivity {

    WindowsApi windowsApi;
    JsonObject sessionCollection;

    JsonArray collectionArray;
    /**
     * This field and the next two start out null; populateSettings checks each one and leaves its
     * group of views untouched while it is null.
     */
    JsonObject sessionSettings;
    JsonObject securitySettings;
    JsonObject redirectionSettings;
    UserGroupsAdapter listAdapter;

    ListView userGroupsList;

    /**
     * Turns a minute count into text by picking the largest whole unit: 0 gives "Never", 1 gives
     * "1 minute", 45 gives "45 minutes", 150 gives "2 hours" because 150/60 truncates to 2, and
     * 3000 gives "2 days" because 3000/1440 truncates to 2. Negative input falls into the minutes
     * branch, so -5 gives "-5 minutes".
     */
    public String formatTimeLimit(int minutes)
    {
        if(minutes == 0) return "Never";

        if(minutes == 1) return "1 minute";

        if(minutes < 60)
        {
            return minutes + " minutes";
        }

        // 60 * 24 = 1440, so anything from 60 to 1439 minutes is shown in whole hours.
        if(minutes < (60 * 24))
        {
            return (minutes / 60) + " hours";
        }

        return (minutes / (60 * 24)) + " days";
    }

    public void loadSettings(){

        AppUtils.runAsync(new LoadCollectionSettingsTask(this));
    }

    /**
     * Can run more than once: the collection fields are always written, while each settings group
     * is written only if its object is set. So the first call from onCreate fills only the
     * collection part.
     */
    public void populateSettings(){

        this.setViewText(R.id.textName, this.sessionCollection.get("CollectionName").getAsString());
        // A JSON null description is shown as empty text instead of making getAsString throw.
        this.setViewText(R.id.textDescription, this.sessionCollection.get("CollectionDescription").isJsonNull() ? "" : this.sessionCollection.get("CollectionDescription").getAsString());

        String collectionType = "Session";

        // A collection without "CollectionType" shows the default "Session"; when the key is
        // present, the value must be an object whose "ToString" holds the text.
        if(this.sessionCollection.has("CollectionType"))
        {
            collectionType = this.sessionCollection.get("CollectionType").getAsJsonObject().get("ToString").getAsString();
        }

        this.setViewText(R.id.textType, collectionType);

        String resources =  this.sessionCollection.get("ResourceType").getAsString();
        this.setViewText(R.id.textResources, resources);

        if(this.sessionSettings != null)
        {
            // Each limit must be an integer; for example, a DisconnectedSessionLimitMin of 0 is
            // shown as "Never".
            String endSessionStr = this.formatTimeLimit(this.sessionSettings.get("DisconnectedSessionLimitMin").getAsInt());
            this.setViewText(R.id.textEndSession, endSessionStr);

            String activeLimitStr = this.formatTimeLimit(this.sessionSettings.get("ActiveSessionLimitMin").getAsInt());
            this.setViewText(R.id.textActiveLimit, activeLimitStr);

            String idleLimitStr = this.formatTimeLimit(this.sessionSettings.get("IdleSessionLimitMin").getAsInt());
            this.setViewText(R.id.textIdleLimit, idleLimitStr);

            // Values stored as objects are displayed by reading their "ToString" member, and the
            // same pattern repeats for the security layer, encryption level and redirection
            // options below.
            String limitReachedStr = this.sessionSettings.get("BrokenConnectionAction").getAsJsonObject().get("ToString").getAsString();
            this.setViewText(R.id.textLimitReached, limitReachedStr);

            String autoReconnectStr = this.sessionSettings.get("AutomaticReconnectionEnabled").getAsBoolean() ? "Enabled" : "Disabled";
            this.setViewText(R.id.textAutoReconnect, autoReconnectStr);

            String deleteOnExit = this.sessionSettings.get("TemporaryFoldersDeletedOnExit").getAsBoolean() ? "Enabled" : "Disabled";
            this.setViewText(R.id.textDeleteOnExit, deleteOnExit);
        }

        if(this.securitySettings != null)
        {
            String layer = this.securitySettings.get("SecurityLayer").getAsJsonObject().get("ToString").getAsString();
            this.setViewText(R.id.textSecurityLayer, layer);

            String encryption =this.securitySettings.get("EncryptionLevel").getAsJsonObject().get("ToString").getAsString();
            this.setViewText(R.id.textEncryption, encryption);

            String nla =this.securitySettings.get("AuthenticateUsingNLA").getAsBoolean() ? "Enabled" : "Disabled";
            this.setViewText(R.id.textNLA, nla);
        }

        if(this.redirectionSettings != null)
        {
            String redirectionOptions = this.redirectionSettings.get("ClientDeviceRedirectionOptions").getAsJsonObject().get("ToString").getAsString();
            // The options text is split on comma plus space, so "AudioRecording, Clipboard" gives
            // two parts. With that value, only the audio recording and clipboard rows read
            // "Enabled", and the other four flags read "Disabled".
            String[] optionsParts = redirectionOptions.split(", ");

            String audioPlay = AppUtils.arrayContains(optionsParts, "AudioVideoPlayBack") ? "Enabled" : "Disabled";
            this.setViewText(R.id.textAVPlayback, audioPlay);

            String audioRec = AppUtils.arrayContains(optionsParts, "AudioRecording") ? "Enabled" : "Disabled";
            this.setViewText(R.id.textAudioRec, audioRec);

            String smartCard = AppUtils.arrayContains(optionsParts, "SmartCard") ? "Enabled" : "Disabled";
            this.setViewText(R.id.textSmartCards, smartCard);

            String pnp = AppUtils.arrayContains(optionsParts, "PlugAndPlayDevice") ? "Enabled" : "Disabled";
            this.setViewText(R.id.textPlugAndPlay, pnp);

            String drive = AppUtils.arrayContains(optionsParts, "Drive") ? "Enabled" : "Disabled";
            this.setViewText(R.id.textDrives, drive);

            String clipboard = AppUtils.arrayContains(optionsParts, "Clipboard") ? "Enabled" : "Disabled";
            this.setViewText(R.id.textClipboard, clipboard);

            // These three printer settings count as enabled only when the value is exactly 1; any
            // other integer reads "Disabled".
            String printer = this.redirectionSettings.get("ClientPrinterRedirected").getAsInt() == 1 ? "Enabled" : "Disabled";
            this.setViewText(R.id.textPrinterRedirect, printer);

            String defaultPrinter = this.redirectionSettings.get("ClientPrinterAsDefault").getAsInt() == 1 ? "Enabled" : "Disabled";
            this.setViewText(R.id.textDefaultPrinter, defaultPrinter);

            String easyPrint = this.redirectionSettings.get("RDEasyPrintDriverEnabled").getAsInt() == 1 ? "Enabled" : "Disabled";
            this.setViewText(R.id.textEasyPrint, easyPrint);

            // Shown as raw text, with no formatting of the monitor count.
            String maxMonitors =this.redirectionSettings.get("MaxRedirectedMonitors").getAsString();
            this.setViewText(R.id.textMaxMonitors, maxMonitors);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rds_session_collection_configuration);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        this.windowsApi = (WindowsApi)intent.getSerializableExtra("windowsAPI");
        this.sessionCollection = (JsonObject)new JsonParser().parse(intent.getStringExtra("sessionCollection"));

        this.userGroupsList = (ListView)findViewById(R.id.listUserGroups);
        // The adapter is bound by view id; userGroupsList keeps its own reference to the same
        // ListView.
        this.listAdapter = new UserGroupsAdapter(this, R.id.listUserGroups);

        // Populating before loading puts the collection data on screen immediately, because it is
        // already in the intent; the settings groups are still null at this point and are skipped.
        this.populateSettings();
        this.loadSettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        if(id == android.R.id.home)
        {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Items are plain Objects rather than JsonObjects, and each row shows the item's toString() in
     * the one-line layout.
     */
    class UserGroupsAdapter extends SelectableListAdapter
    {
        public UserGroupsAdapter(Activity activity, int listViewId)
        {
            super(activity, listViewId);
            this.rowLayout = R.layout.row_one_line;
        }

        @Override
        public void bindView(int index, Object item, View view)
        {
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(item.toString());
        }
    }
}
