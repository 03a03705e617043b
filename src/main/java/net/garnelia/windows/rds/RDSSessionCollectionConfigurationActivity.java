/*
 * Shows the configuration of one Remote Desktop session collection, which is passed in as a JSON
 * string: its user groups, connection limits, security settings and client redirection options.
 * onCreate parses the collection and draws its basic fields at once. refresh then runs four
 * Get-RDSessionCollectionConfiguration queries in turn on a background thread. After each answer,
 * refresh stores the result in a field and calls updateUI, which posts to the UI thread and fills
 * only the sections whose field is no longer null, so the screen fills in step by step.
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.ObjectArrayListAdapter;
import net.garnelia.windows.WindowsAPI;

public class RDSSessionCollectionConfigurationActivity extends BaseActivity {

	private WindowsAPI windowsAPI;
	private ListView listUserGroups;
	private JsonArray userGroups;
	/**
	 * Parsed from the "sessionCollection" extra; its CollectionName scopes every query in refresh.
	 */
	private JsonObject sessionCollection;
	private UserGroupsListAdapter adapter;
	/**
	 * These three stay null until their query returns, and updateUI skips a section while its
	 * field is null.
	 */
	private JsonObject connectionInfo;
	private JsonObject securityInfo;
	private JsonObject clientInfo;

	/**
	 * Turns a minute count into the coarsest whole unit, truncating with integer division: 0 gives
	 * "Never", 45 gives "45 minutes", 150 gives 150/60 = "2 hours", and 2880 gives 2880/1440 = "2
	 * days".
	 */
	public String formatTimeLimit(int minutes) {
		if (minutes == 0) {
			return "Never";
		}
		if (minutes == 1) {
			return "1 minute";
		}
		if (minutes < 60) {
			return minutes + " minutes";
		}
		if (minutes < 24 * 60) {
			return (minutes / 60) + " hours";
		}
		return (minutes / (24 * 60)) + " days";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rds_session_collection_configuration);
		Intent intent = getIntent();
		windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
		// The extra must hold a JSON object; the cast fails on any other JSON value.
		sessionCollection = (JsonObject) JsonParser.parseString(intent.getStringExtra("sessionCollection"));
		listUserGroups = findViewById(R.id.listUserGroups);
		adapter = new UserGroupsListAdapter(this, R.id.listUserGroups);
		// Called before refresh so the name, description, type and resources from the extra show
		// before any server answer arrives.
		updateUI();
		refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}



	public void refresh() {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// Each query returns an array and only its first element is read; an empty
					// result makes get(0) throw, which lands in the catch below.
					userGroups = windowsAPI.sendRDSCommand("Get-RDSessionCollectionConfiguration -UserGroup -CollectionName " + WindowsAPI.escapePSArg(sessionCollection.get("CollectionName").getAsString()));
					ITmanUtils.log(userGroups);
					// The UserGroup array is turned into strings for the adapter, and the next
					// updateUI resizes the list to the new rows.
					adapter.setItems(ITmanUtils.toStringArray(userGroups.get(0).getAsJsonObject().get("UserGroup").getAsJsonArray()));
					updateUI();
					connectionInfo = windowsAPI.sendRDSCommand("Get-RDSessionCollectionConfiguration -Connection -CollectionName " + WindowsAPI.escapePSArg(sessionCollection.get("CollectionName").getAsString())).get(0).getAsJsonObject();
					ITmanUtils.log(connectionInfo);
					updateUI();
					securityInfo = windowsAPI.sendRDSCommand("Get-RDSessionCollectionConfiguration -Security -CollectionName " + WindowsAPI.escapePSArg(sessionCollection.get("CollectionName").getAsString())).get(0).getAsJsonObject();
					updateUI();
					clientInfo = windowsAPI.sendRDSCommand("Get-RDSessionCollectionConfiguration -Client -CollectionName " + WindowsAPI.escapePSArg(sessionCollection.get("CollectionName").getAsString())).get(0).getAsJsonObject();
					updateUI();

				} catch (Exception e) {
					// Any failure, in a query or in reading a field, ends the screen with a
					// message, and the queries after it are not run.
					showMessageAndFinish(e);
				}
			}
		});
	}

	public void updateUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on every updateUI call, so the list height is recomputed after the user
				// groups arrive.
				setListViewHeightBasedOnChildren(listUserGroups);
				setText(R.id.textName, sessionCollection.get("CollectionName").getAsString());
				setText(R.id.textDescription, ITmanUtils.getStringValue(sessionCollection, "CollectionDescription"));
				// When the collection has no CollectionType property, the type is shown as
				// "Session".
				setText(R.id.textType, sessionCollection.has("CollectionType") ? sessionCollection.get("CollectionType").getAsJsonObject().get("ToString").getAsString() : "Session");
				setText(R.id.textResources, sessionCollection.get("ResourceType").getAsString());
				if (connectionInfo != null) {
					setText(R.id.textEndSession, formatTimeLimit(connectionInfo.get("DisconnectedSessionLimitMin").getAsInt()));
					setText(R.id.textActiveLimit, formatTimeLimit(connectionInfo.get("ActiveSessionLimitMin").getAsInt()));
					setText(R.id.textIdleLimit, formatTimeLimit(connectionInfo.get("IdleSessionLimitMin").getAsInt()));
					setText(R.id.textLimitReached, connectionInfo.get("BrokenConnectionAction").getAsJsonObject().get("ToString").getAsString());
					setText(R.id.textAutoReconnect, connectionInfo.get("AutomaticReconnectionEnabled").getAsBoolean() ? "Enabled" : "Disabled");
					setText(R.id.textDeleteOnExit, connectionInfo.get("TemporaryFoldersDeletedOnExit").getAsBoolean() ? "Enabled" : "Disabled");
				}
				if (securityInfo != null) {
					setText(R.id.textSecurityLayer, securityInfo.get("SecurityLayer").getAsJsonObject().get("ToString").getAsString());
					setText(R.id.textEncryption, securityInfo.get("EncryptionLevel").getAsJsonObject().get("ToString").getAsString());
					setText(R.id.textNLA, securityInfo.get("AuthenticateUsingNLA").getAsBoolean() ? "Enabled" : "Disabled");
				}
				if (clientInfo != null) {
					// The redirection options arrive as one comma-separated string; for example,
					// "AudioVideoPlayBack, Clipboard" splits into two names, and each switch below
					// shows Enabled only when its name is among them.
					String[] clientOptions = clientInfo.get("ClientDeviceRedirectionOptions").getAsJsonObject().get("ToString").getAsString().split(", ");
					setText(R.id.textAVPlayback, ITmanUtils.contains(clientOptions, "AudioVideoPlayBack") ? "Enabled" : "Disabled");
					setText(R.id.textAudioRec, ITmanUtils.contains(clientOptions, "AudioRecording") ? "Enabled" : "Disabled");
					setText(R.id.textSmartCards, ITmanUtils.contains(clientOptions, "SmartCard") ? "Enabled" : "Disabled");
					setText(R.id.textPlugAndPlay, ITmanUtils.contains(clientOptions, "PlugAndPlayDevice") ? "Enabled" : "Disabled");
					setText(R.id.textDrives, ITmanUtils.contains(clientOptions, "Drive") ? "Enabled" : "Disabled");
					setText(R.id.textClipboard, ITmanUtils.contains(clientOptions, "Clipboard") ? "Enabled" : "Disabled");
					// These three printer settings are numbers, and only the value 1 counts as
					// Enabled.
					setText(R.id.textPrinterRedirect, clientInfo.get("ClientPrinterRedirected").getAsInt() == 1 ? "Enabled" : "Disabled");
					setText(R.id.textDefaultPrinter, clientInfo.get("ClientPrinterAsDefault").getAsInt() == 1 ? "Enabled" : "Disabled");
					setText(R.id.textEasyPrint, clientInfo.get("RDEasyPrintDriverEnabled").getAsInt() == 1 ? "Enabled" : "Disabled");
					setText(R.id.textMaxMonitors, clientInfo.get("MaxRedirectedMonitors").getAsString());
				}
			}
		});
	}

	public class UserGroupsListAdapter extends ObjectArrayListAdapter {

		/**
		 * Rows use the one-line layout and show each group string as it is.
		 */
		public UserGroupsListAdapter(Activity activity, int listViewID) {
			super(activity, listViewID);
			rowId = R.layout.row_one_line;
		}

		@Override
		public void updateView(int position, Object item, View row) {
			((TextView) row.findViewById(R.id.textView)).setText(item.toString());
		}
	}

}
