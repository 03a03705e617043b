package net.garnelia.windows;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.agents.TunnelManager;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.keychain.Keychain;
import net.garnelia.services.Service;
import net.garnelia.services.ServiceStore;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.ServerSettings;

/**
 * Edits the Windows or RDP service passed as the "serverInfo" extra. If that extra is absent, it
 * creates a new Windows service inside the "folder" extra, with the "name" and "hostname" extras
 * filled in when a caller (such as Active Directory's "Add as Service") gives them.
 */
public class AddWindowsActivity extends BaseActivity {
	private Service editServerInfo, folder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_windows);
		setupActionBar();

		// Index maps to the termWidth that RDPConnection reads: 0 the device's screen, 1 800x600,
		// 2 1024x768, 3 1920x1080.
		addSpinnerItems(R.id.spinnerWindowSize, new String[] { "Auto", "800x600", "1024x768", "1920x1080" }, 0);

		Intent intent = getIntent();
		editServerInfo = (Service) intent.getSerializableExtra("serverInfo");
		folder = (Service) intent.getSerializableExtra("folder");

		((Switch) findViewById(R.id.switchGateway)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				gatewayChanged();
			}
		});

		if (editServerInfo != null) {
			setText(R.id.editDisplayName, editServerInfo.getStringProperty("name"));
			setText(R.id.editHostname, editServerInfo.getStringProperty("hostname"));
			// A port of 0 is shown as empty so the hint (3389) appears.
			int port = editServerInfo.getIntProperty("port");
			setText(R.id.editPort, port != 0 ? "" + port : "");
			setSelection(R.id.spinnerWindowSize, editServerInfo.getIntProperty("termWidth"));
			((Switch) findViewById(R.id.switchShared)).setChecked(editServerInfo.getBooleanProperty("shared", false));
			((Switch) findViewById(R.id.switchGateway)).setChecked(editServerInfo.getBooleanProperty("useGateway", false));
			setText(R.id.editGatewayHostname, editServerInfo.getStringProperty("gatewayHostname", ""));
			setText(R.id.editGatewayUsername, editServerInfo.getStringProperty("gatewayUsername", ""));
			setText(R.id.editGatewayPassword, editServerInfo.getStringProperty("gatewayPassword", ""));
			setText(R.id.editGatewayDomain, editServerInfo.getStringProperty("gatewayDomain", ""));
			setTitle("Edit Windows Server");
		} else {
			if (intent.hasExtra("name"))
				setText(R.id.editDisplayName, intent.getStringExtra("name"));
			if (intent.hasExtra("hostname"))
				setText(R.id.editHostname, intent.getStringExtra("hostname"));
		}
		((EditText) findViewById(R.id.editPort)).setHint("3389");
		gatewayChanged();

		TunnelManager.loadAgentsSpinner(this, editServerInfo);

		// The keychain item already linked to the service wins; the "keychainItem" extra only
		// preselects one when none is linked.
		String keychainId = Keychain.getItemId(editServerInfo);
		if (keychainId == null)
			keychainId = intent.getStringExtra("keychainItem");
		Keychain.loadAuthSpinner(this, (Spinner) findViewById(R.id.spinnerAuth), keychainId, new String[] { "password" });

		if (ServerSettings.companyAccessControl("preventSavingCredentials", false)) {
			findViewById(R.id.labelAuthentication).setVisibility(View.INVISIBLE);
			findViewById(R.id.labelAuthentication).getLayoutParams().height = 1;
			findViewById(R.id.spinnerAuth).setVisibility(View.INVISIBLE);
			findViewById(R.id.spinnerAuth).getLayoutParams().height = 1;
		}

		findViewById(R.id.editHostname).requestFocus();
	}

	/**
	 * The gateway fields show only while the RD Gateway switch is on.
	 */
	public void gatewayChanged() {
		int visibility = ((Switch) findViewById(R.id.switchGateway)).isChecked() ? View.VISIBLE : View.GONE;
		findViewById(R.id.editGatewayHostname).setVisibility(visibility);
		findViewById(R.id.editGatewayUsername).setVisibility(visibility);
		findViewById(R.id.editGatewayPassword).setVisibility(visibility);
		findViewById(R.id.editGatewayDomain).setVisibility(visibility);
		((EditText) findViewById(R.id.editGatewayHostname)).setHint("Gateway host[:port]");
		((EditText) findViewById(R.id.editGatewayUsername)).setHint("Gateway login (optional)");
		((EditText) findViewById(R.id.editGatewayPassword)).setHint("Gateway password (optional)");
		((EditText) findViewById(R.id.editGatewayDomain)).setHint("Gateway domain (optional)");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_server_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		case R.id.action_save:
			String hostname = getViewText(R.id.editHostname);
			if (hostname.length() == 0) {
				((EditText) findViewById(R.id.editHostname)).setError("Hostname is required");
				findViewById(R.id.editHostname).requestFocus();
				return true;
			}

			int port = ITmanUtils.parseInt(getViewText(R.id.editPort));
			// 0 (an empty field) passes, and doSave stores it as 0, which means 3389.
			if (port < 0 || port > 65535) {
				((EditText) findViewById(R.id.editPort)).setError("Port must be between 1 and 65535");
				findViewById(R.id.editPort).requestFocus();
				return true;
			}

			// With no agent selected, a private address asks for confirmation first.
			if (TunnelManager.isPrivateAddress(hostname) && ((Spinner) findViewById(R.id.spinnerAgent)).getSelectedItemPosition() == 0) {
				confirm("The address appears to be on a private network, it is recommended to use the Private Network Connector to manage this server", "CONNECT ANYWAYS", "CANCEL", new Runnable() { public void run() { doSave(); } });
				return true;
			}

			doSave();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Writes the form into the edited service, or into a new one in folder, saves it, and closes
	 * with RESULT_OK. An edited service keeps its type ("windows" or "rdp").
	 */
	public void doSave() {
		Service newServerInfo = editServerInfo;
		if (editServerInfo == null) {
			newServerInfo = new Service(folder);
			newServerInfo.setProperty("type", "windows");
		}

		newServerInfo.setProperty("shared", ((Switch) findViewById(R.id.switchShared)).isChecked());
		// An empty display name is stored as null rather than "".
		if (getViewText(R.id.editDisplayName).length() == 0)
			newServerInfo.setProperty("name", null);
		else
			newServerInfo.setProperty("name", getViewText(R.id.editDisplayName));
		newServerInfo.setProperty("hostname", getViewText(R.id.editHostname).trim());
		newServerInfo.setProperty("port", ITmanUtils.parseInt(getViewText(R.id.editPort)) > 0 ? ITmanUtils.parseInt(getViewText(R.id.editPort)) : 0);
		newServerInfo.setProperty("termWidth", ((Spinner) findViewById(R.id.spinnerWindowSize)).getSelectedItemPosition());

		boolean useGateway = ((Switch) findViewById(R.id.switchGateway)).isChecked();
		newServerInfo.setProperty("useGateway", useGateway);
		newServerInfo.setProperty("gatewayHostname", useGateway ? getViewText(R.id.editGatewayHostname).trim() : null);
		// Empty gateway credentials are stored as null, so RDPConnection falls back to the
		// server's own login.
		newServerInfo.setProperty("gatewayUsername", useGateway && getViewText(R.id.editGatewayUsername).length() > 0 ? getViewText(R.id.editGatewayUsername) : null);
		newServerInfo.setProperty("gatewayPassword", useGateway && getViewText(R.id.editGatewayPassword).length() > 0 ? getViewText(R.id.editGatewayPassword) : null);
		newServerInfo.setProperty("gatewayDomain", useGateway && getViewText(R.id.editGatewayDomain).length() > 0 ? getViewText(R.id.editGatewayDomain) : null);

		Spinner spinnerAuth = (Spinner) findViewById(R.id.spinnerAuth);
		// Position 0 means no credential, which passes null to the keychain.
		if (spinnerAuth.getSelectedItemPosition() > 0)
			Keychain.saveItemForService((JsonObject) spinnerAuth.getSelectedItem(), newServerInfo);
		else
			Keychain.saveItemForService(null, newServerInfo);

		String tunnel = (String) ((Spinner) findViewById(R.id.spinnerAgent)).getSelectedItem();
		// The "None" entry is stored as null, meaning no agent.
		newServerInfo.setProperty("Agent", tunnel == null || tunnel.equals("None") ? null : tunnel);

		ServiceStore.save(newServerInfo);

		AuditLog.logAction("Saved", getViewText(R.id.editDisplayName), "Windows", newServerInfo);

		setResult(RESULT_OK);
		finish();
	}
}
