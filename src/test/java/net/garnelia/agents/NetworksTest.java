package net.garnelia.agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import net.garnelia.AppTestBase;
import net.garnelia.MainActivity;
import net.garnelia.R;
import net.garnelia.utils.LocalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The networks tab and tunnels through an agent. */
public class NetworksTest extends AppTestBase {

	private NetworksFragment openNetworksTab(MainActivity main) {
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
		final NetworksFragment[] found = new NetworksFragment[1];
		waitFor("the networks tab", () -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments())
				if (f instanceof NetworksFragment && f.getView() != null) found[0] = (NetworksFragment) f;
			return found[0] != null;
		});
		return found[0];
	}

	/** The row of the agent with the name, as the list shows it, or null. */
	private static View row(NetworksFragment networks, String name) {
		ListView list = networks.getView().findViewById(R.id.listView);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.textView)).getText().toString())) return row;
		}
		return null;
	}

	@Test
	public void activateRenameTunnelAndUninstallAnAgent() throws Exception {
		relay();
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the licence check", () -> LocalSettings.getDate("expiry", null) != null);
		// The stand-in's customer is unpaid; activating a box needs a subscription, given here.
		LocalSettings.setDate("expiry", new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
		NetworksFragment networks = openNetworksTab(main);

		// Activate a box; other classes may have activated theirs on the shared stand-in before.
		int agentsBefore = api.agents.size();
		main.clickAddNetwork(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog activate = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) activate.findViewById(R.id.editBoxID)).setText("BOX-42");
		((EditText) activate.findViewById(R.id.editNetworkName)).setText("Office");
		activate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		waitFor("the activation", () -> api.agents.size() > agentsBefore);
		assertEquals("BOX-42", api.agents.get(api.agents.size() - 1).getAsJsonObject().get("HostName").getAsString());

		networks.refresh(true);
		// pulled again every two seconds or so while the list lacks it, as a user would after a failed load
		int[] polls = {0};
		waitFor("the agent in the list", () -> {
			if (row(networks, "Office") != null) return true;
			if (++polls[0] % 100 == 0) networks.refresh(true);
			return false;
		});
		assertEquals("Connected", ((TextView) row(networks, "Office").findViewById(R.id.textView2)).getText().toString());

		// A tunnel through the agent reaches a loopback server.
		try (ServerSocket echo = new ServerSocket(0)) {
			Thread server = new Thread(() -> {
				try (Socket s = echo.accept()) {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					byte[] buffer = new byte[64];
					int n = in.read(buffer);
					out.write(("echo " + new String(buffer, 0, n)).getBytes());
					out.flush();
				} catch (Exception ignored) {
				}
			});
			server.start();
			int port = TunnelManager.createTunnel("Office", "127.0.0.1", echo.getLocalPort(), "tcp");
			try (Socket client = new Socket("127.0.0.1", port)) {
				client.getOutputStream().write("ping".getBytes());
				byte[] reply = new byte[64];
				int n = client.getInputStream().read(reply);
				assertEquals("echo ping", new String(reply, 0, n));
			}
			assertTrue(relay().connections.contains("Office 127.0.0.1:" + echo.getLocalPort()));
		}

		// Rename: the agent keeps its id and gets the new name (it is not deleted).
		int id = api.agents.get(api.agents.size() - 1).getAsJsonObject().get("id").getAsInt();
		row(networks, "Office").performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle();
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText newName = (EditText) ((ShadowAlertDialog) shadowOf(rename)).getView();
		newName.setText("Head Office");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		waitFor("the rename", () -> "Head Office".equals(agent(id) == null ? null : agent(id).get("AgentName").getAsString()));
		Thread.sleep(300);
		assertNotNull(agent(id));

		// Uninstall: the agent's own /uninstall is called through the tunnel, then the record goes.
		networks.refresh(true);
		waitFor("the renamed agent in the list", () -> row(networks, "Head Office") != null);
		row(networks, "Head Office").performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		waitFor("the uninstall", () -> agent(id) == null);
	}

	private static JsonObject agent(int id) {
		synchronized (api) {
			for (int i = 0; i < api.agents.size(); i++) {
				JsonObject agent = api.agents.get(i).getAsJsonObject();
				if (agent.get("id").getAsInt() == id) return agent;
			}
		}
		return null;
	}

	/** An agent record as an activated box leaves it; served by the relay when the host is its. */
	private static JsonObject addAgent(String tunnelHost) {
		JsonObject agent = new JsonObject();
		agent.addProperty("id", 700000 + (int) (System.nanoTime() % 100000));
		agent.addProperty("AgentName", "Branch " + System.nanoTime());
		agent.addProperty("TunnelHost", tunnelHost);
		agent.addProperty("AgentInfo", "{\"directAuth\":\"x\"}");
		agent.addProperty("ModifiedDate", "2020-01-01T00:00:00.000Z");
		synchronized (api) {
			api.agents.add(agent);
		}
		return agent;
	}

	@Test
	public void aConnectedNetworkOpensItsScanAndAnOfflineOneIsDeleted() throws Exception {
		logIn();
		JsonObject connected = addAgent(relay().host());
		String online = connected.get("AgentName").getAsString();
		JsonObject offline = addAgent("127.0.0.9");
		String name = offline.get("AgentName").getAsString();
		int id = offline.get("id").getAsInt();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		NetworksFragment networks = openNetworksTab(main);
		networks.refresh(true);
		waitFor("the networks in the list", () -> row(networks, online) != null && row(networks, name) != null);

		row(networks, online).performClick();
		android.content.Intent scan = shadowOf(main).getNextStartedActivity();
		assertEquals(net.garnelia.signup.SignupScanActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals(online, scan.getStringExtra("AgentName"));
		// An offline network can't be scanned.
		assertTrue(((TextView) row(networks, name).findViewById(R.id.textView2)).getText().toString().startsWith("Last Contacted"));
		row(networks, name).performClick();
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		row(networks, name).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the delete", () -> agent(id) == null);
		// The connected one goes too, so later tests see only their own networks.
		synchronized (api) {
			api.agents.remove(connected);
		}
	}
}
