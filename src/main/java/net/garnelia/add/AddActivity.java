/*
 * Shows a menu of service types the user can add. Each public handler that takes a View opens the
 * matching add screen. onCreate reads the parent Service from the "folder" extra into the folder
 * field. Every launch except suggest passes that same value on under "folder". Google and Office
 * 365 share one OAuth screen and are told apart by a "serviceType" extra. onCreate also gives
 * sixteen buttons a bold title and a second line of description built from HTML.
 */
package net.garnelia.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.amazon.AddAmazonByAccessKeysActivity;
import net.garnelia.browser.AddBrowserActivity;
import net.garnelia.custom.AddCustomServiceActivity;
import net.garnelia.custom.AddOAuthActivity;
import net.garnelia.redfish.drac.AddDellDracServer;
import net.garnelia.redfish.ilo.AddHpIloServer;
import net.garnelia.remotedesktop.AddARDActivity;
import net.garnelia.remotedesktop.AddVNCActivity;
import net.garnelia.scale.AddScaleActivity;
import net.garnelia.services.Service;
import net.garnelia.settings.SuggestFeatureActivity;
import net.garnelia.signup.SignupScanActivity;
import net.garnelia.sql.mysql.AddMySqlActivity;
import net.garnelia.terminal.AddTerminalActivity;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.vmware.AddVMwareActivity;
import net.garnelia.windows.AddWindowsActivity;
import net.garnelia.xenserver.XenServerAddActivity;

import androidx.core.text.HtmlCompat;

public class AddActivity extends BaseActivity {

	/**
	 * Parent folder read once in onCreate and forwarded unchanged to each add screen. If the
	 * launching intent had no "folder" extra, it is null and that null is what gets passed on.
	 */
	private Service folder;
	
	/**
	 * All the add handlers follow this pattern: build an intent for the target screen, attach the
	 * folder, and launch it through BaseActivity.launchActivity with RESULT_OK as the second
	 * argument.
	 */
	public void addARD(View view)
	{
		Intent intent = new Intent(this, AddARDActivity.class);
		intent.putExtra("folder", folder);
		launchActivity(intent, RESULT_OK);
	}

	public void addAmazon(View view) {
		Intent intent = new Intent(this, AddAmazonByAccessKeysActivity.class);
		intent.putExtra("folder", folder);
		launchActivity(intent, RESULT_OK);
	}

	public void addBrowser(View view) {
		Intent intent = new Intent(this, AddBrowserActivity.class);
		intent.putExtra("folder", folder);
		launchActivity(intent, RESULT_OK);
	}

	public void addCustomService(View view)
	{
		// The custom service screen opens only when ITmanUtils.requireTier(40) returns true.
		// Otherwise the tap does nothing in this method.
		if( ITmanUtils.requireTier(40) ) {
			Intent intent = new Intent(this, AddCustomServiceActivity.class);
			intent.putExtra("folder", folder);
			launchActivity(intent, RESULT_OK);
		}
	}

	public void addDellDracServer(View view) {
		Intent intent = new Intent(this, AddDellDracServer.class);
		intent.putExtra("folder", folder);
		launchActivity(intent, RESULT_OK);
	}

	public void addFolder(View view)
	{
		Intent intent = new Intent(this, AddFolderActivity.class);
		intent.putExtra("folder", folder);
		launchActivity(intent, RESULT_OK);
	}

	public void addGSuiteService(View view)
	{
		Intent intent = new Intent(this, AddOAuthActivity.class);
		intent.putExtra("folder", folder);
		// This value is the only difference from addOffice365, which opens the same
		// AddOAuthActivity with "office365" instead of "google".
		intent.putExtra("serviceType", "google");
		launchActivity(intent, RESULT_OK);
	}

	public void addHpIloServer(View view) {
		Intent intent = new Intent(this, AddHpIloServer.class);
		intent.putExtra("folder", folder);
		launchActivity(intent, RESULT_OK);
	}

	public void addMySql(View view)
	{
		Intent intent = new Intent(this, AddMySqlActivity.class);
		intent.putExtra("folder", folder);
		launchActivity(intent, RESULT_OK);
	}

	public void addNote(View view)
	{
		Intent intent = new Intent(this, AddNoteActivity.class);
		intent.putExtra("folder", folder);
		launchActivity(intent, RESULT_OK);
	}

	public void addOffice365(View view)
	{
		Intent intent = new Intent(this, AddOAuthActivity.class);
		intent.putExtra("folder", folder);
		intent.putExtra("serviceType", "office365");
		launchActivity(intent, RESULT_OK);
	}

	public void addRDP(View view)
	{
		// The RDP entry opens the Windows add screen, matching its button text, which lists RDP
		// among the Windows server features.
		Intent intent = new Intent(this, AddWindowsActivity.class);
		intent.putExtra("folder", folder);
		launchActivity(intent, RESULT_OK);
	}

	public void addScale(View view) {
		Intent intent = new Intent(this, AddScaleActivity.class);
		intent.putExtra("folder", folder);
		launchActivity(intent, RESULT_OK);
	}

	public void addTerminal(View view) {
		Intent intent = new Intent(this, AddTerminalActivity.class);
		intent.putExtra("folder", folder);
		launchActivity(intent, RESULT_OK);
	}

	public void addVMware(View view)
	{
		Intent intent = new Intent(this, AddVMwareActivity.class);
		intent.putExtra("folder", folder);
		launchActivity(intent, RESULT_OK);
	}

	public void addVNC(View view)
	{
		Intent intent = new Intent(this, AddVNCActivity.class);
		intent.putExtra("folder", folder);
		launchActivity(intent, RESULT_OK);
	}

	public void addXenServer(View view) {
		Intent intent = new Intent(this, XenServerAddActivity.class);
		intent.putExtra("folder", folder);
		launchActivity(intent, RESULT_OK);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain all sixteen button ids used below. If findViewById returns null
		// for any of them, the cast-and-setText line for that button throws and onCreate stops
		// there.
		setContentView(R.layout.activity_add);
		
		// Read before any button can be tapped, so every handler forwards the same folder for the
		// life of this screen.
		folder = (Service)getIntent().getSerializableExtra("folder");

		((Button)findViewById(R.id.buttonAddAWS)).setText(HtmlCompat.fromHtml("<b>Amazon Web Services</b><br/>EC2, S3, IAM, Elastic Beanstalk", HtmlCompat.FROM_HTML_MODE_LEGACY));
		((Button)findViewById(R.id.buttonTerminal)).setText(HtmlCompat.fromHtml("<b>Terminal</b><br/>SSH & Telnet", HtmlCompat.FROM_HTML_MODE_LEGACY));
		((Button)findViewById(R.id.buttonAddRDP)).setText(HtmlCompat.fromHtml("<b>Windows Servers</b><br/>AD, Hyper-V, SQL, RDP, Exchange, Services, XenApp", HtmlCompat.FROM_HTML_MODE_LEGACY));
		((Button)findViewById(R.id.buttonAddXenServer)).setText(HtmlCompat.fromHtml("<b>XenServer</b><br/>Manage XenServer Hosts and VMs", HtmlCompat.FROM_HTML_MODE_LEGACY));
		((Button)findViewById(R.id.buttonAddScale)).setText(HtmlCompat.fromHtml("<b>Scale Computing HC3</b><br/>Manage Nodes and Virtual Machines", HtmlCompat.FROM_HTML_MODE_LEGACY));
		((Button)findViewById(R.id.buttonAddVNC)).setText(HtmlCompat.fromHtml("<b>VNC</b><br/>Remote Desktop to Windows & Linux", HtmlCompat.FROM_HTML_MODE_LEGACY));
		((Button)findViewById(R.id.buttonAddARD)).setText(HtmlCompat.fromHtml("<b>Apple Remote Desktop</b><br/>Remote Desktop to MacOS", HtmlCompat.FROM_HTML_MODE_LEGACY));
		((Button)findViewById(R.id.buttonAddVMware)).setText(HtmlCompat.fromHtml("<b>VMware</b><br/>Manage VM's & Hosts", HtmlCompat.FROM_HTML_MODE_LEGACY));
		((Button)findViewById(R.id.buttonAddBrowser)).setText(HtmlCompat.fromHtml("<b>Web Browser URL</b><br/>Manage a server with a web browser interface", HtmlCompat.FROM_HTML_MODE_LEGACY));
		((Button)findViewById(R.id.buttonAddCustom)).setText(HtmlCompat.fromHtml("<b>Custom</b><br/>Manage a custom server using our API", HtmlCompat.FROM_HTML_MODE_LEGACY));
		((Button)findViewById(R.id.buttonAddOffice365)).setText(HtmlCompat.fromHtml("<b>Office 365</b><br/>Manage Users, Groups, Licensing", HtmlCompat.FROM_HTML_MODE_LEGACY));
		((Button)findViewById(R.id.buttonAddGoogle)).setText(HtmlCompat.fromHtml("<b>Google Workspace</b><br/>Manage Users, Groups, Devices & Chromebooks", HtmlCompat.FROM_HTML_MODE_LEGACY));
		((Button)findViewById(R.id.buttonAddHPiLO)).setText(HtmlCompat.fromHtml("<b>HP iLO</b><br/>Control Power & System Health", HtmlCompat.FROM_HTML_MODE_LEGACY));
		((Button)findViewById(R.id.buttonAddDRAC)).setText(HtmlCompat.fromHtml("<b>Dell iDRAC</b><br/>Control Power & System Health", HtmlCompat.FROM_HTML_MODE_LEGACY));
		((Button)findViewById(R.id.buttonAddMySql)).setText(HtmlCompat.fromHtml("<b>MySQL</b><br/>Manage Databases, Tables & Queries", HtmlCompat.FROM_HTML_MODE_LEGACY));
		((Button)findViewById(R.id.buttonAddNote)).setText(HtmlCompat.fromHtml("<b>Note</b><br/>Add some text notes about a service", HtmlCompat.FROM_HTML_MODE_LEGACY));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The action bar's home item just closes this menu without setting a result.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The network scan screen also receives the folder, like the add handlers.
	 */
	public void scanNetwork(View view) {
		Intent intent = new Intent(this, SignupScanActivity.class);
		intent.putExtra("folder", folder);
		launchActivity(intent, RESULT_OK);
	}

	public void suggest(View view)
	{
		// The one launch here that attaches no "folder" extra.
		launchActivity(new Intent(this, SuggestFeatureActivity.class), RESULT_OK);
	}
}
