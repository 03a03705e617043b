package net.garnelia.tools;

import static net.garnelia.redfish.BoardTestSupport.paidTier;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.remotedesktop.AddARDActivity;
import net.garnelia.remotedesktop.RemoteDesktopActivity;
import net.garnelia.scanner.HostInfo;
import net.garnelia.scanner.HostInfoActivity;
import net.garnelia.services.FolderActivity;
import net.garnelia.services.Service;
import net.garnelia.services.ServiceStore;
import net.garnelia.services.ServicesTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** A host's information screen, for a saved HOST service and for a scanned host. */
public class HostInfoTest extends AppTestBase {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	@Config(instrumentedPackages = "net.garnelia.scanner", shadows = ToLoopback.class)
	public void aSavedHostIsPingedProbedWokenAndItsServicesOpen() throws Exception {
		logIn();
		paidTier(10);
		ServicesTest.settleServiceStore();
		Service folder = newFolder("Hosts");
		Service host = new Service(folder);
		host.setProperty("type", "HOST");
		host.setProperty("name", "mac mini");
		host.setProperty("ip", "127.0.0.1");
		host.setProperty("mac", "00:1a:2b:3c:4d:5e");
		ServiceStore.save(host);

		HostInfoActivity info;
		// Something listening on the ARD port of the host.
		try (ServerSocket ard = new ServerSocket(3283, 5, InetAddress.getByName("127.0.0.1"))) {
			FolderActivity list = Robolectric.buildActivity(FolderActivity.class, new Intent().putExtra("serverInfo", folder)).setup().get();
			RecyclerView rows = list.findViewById(R.id.recyclerView);
			rows.measure(0, 0);
			rows.layout(0, 0, 480, 2000);
			rows.getChildAt(0).performClick();
			Intent open = shadowOf(list).getNextStartedActivity();
			assertEquals(HostInfoActivity.class.getName(), open.getComponent().getClassName());
			info = Robolectric.buildActivity(HostInfoActivity.class, open).setup().get();

			assertEquals("00:1a:2b:3c:4d:5e", text(info, R.id.textMac));
			waitFor("the host to answer", () -> "UP".equals(text(info, R.id.textStatus)));
			// the manufacturer of the MAC's OUI, from the oui.xml asset
			assertEquals("Ayecom Technology Co., Ltd.", text(info, R.id.textManufacturer));
			ListView services = info.findViewById(R.id.listServices);
			waitFor("the ARD service", () -> services.getAdapter() != null && services.getAdapter().getCount() > 0);
			services.measure(0, 0);
			services.layout(0, 0, 480, 600);
			assertEquals("ARD", ((TextView) services.getAdapter().getView(0, null, services).findViewById(R.id.serviceName)).getText().toString());

			// A tap connects, a long press opens the service's add screen, both for this host.
			services.performItemClick(services.getAdapter().getView(0, null, services), 0, 0);
			Intent connect = shadowOf(info).getNextStartedActivity();
			assertEquals(RemoteDesktopActivity.class.getName(), connect.getComponent().getClassName());
			assertEquals("127.0.0.1", ((Service) connect.getSerializableExtra("serverInfo")).getStringProperty("hostname"));
			services.getOnItemLongClickListener().onItemLongClick(services, services.getAdapter().getView(0, null, services), 0, 0);
			Intent add = shadowOf(info).getNextStartedActivity();
			assertEquals(AddARDActivity.class.getName(), add.getComponent().getClassName());
			assertEquals("ARD", ((Service) add.getSerializableExtra("serverInfo")).getStringProperty("type"));
		}

		// Wake-on-LAN goes out to the device's broadcast address (this machine's, see ToLoopback): a
		// magic packet, six 0xFF bytes and the MAC of the host 16 times.
		try (DatagramSocket port9 = new DatagramSocket(9, InetAddress.getLoopbackAddress())) {
			port9.setSoTimeout(20000);
			info.findViewById(R.id.buttonWakeOnLAN).performClick();
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			port9.receive(packet);
			byte[] mac = { 0x00, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e }, expected = new byte[102];
			for (int i = 0; i < 102; i++) expected[i] = i < 6 ? (byte) 0xff : mac[i % 6];
			assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
		}
		waitForDialog("Wake-on-LAN packet sent");
	}

	/** The broadcast address of this machine's interfaces can't be listened on here; the app's look-up of it gives loopback instead. */
	@Implements(HostInfoActivity.class)
	public static class ToLoopback extends ShadowActivity {
		@Implementation
		protected InetAddress getBroadcastIP() {
			return InetAddress.getLoopbackAddress();
		}
	}

	@Test
	public void aScannedHostIsSavedAsAServiceInTheFolder() {
		logIn();
		paidTier(10);
		ServicesTest.settleServiceStore();
		Service folder = newFolder("Scanned");
		HostInfo found = new HostInfo();
		found.ipAddress = "127.0.0.1";
		found.mac = "00:1a:2b:3c:4d:5e";
		found.addService("ssh");

		// As the scan screen opens a host it found.
		HostInfoActivity info = Robolectric.buildActivity(HostInfoActivity.class,
				new Intent().putExtra("Info", found).putExtra("folder", folder)).setup().get();
		assertEquals(1, ((ListView) info.findViewById(R.id.listServices)).getAdapter().getCount());
		shadowOf(info).clickMenuItem(R.id.action_save);

		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		Service[] saved = ServiceStore.getServices(folder);
		assertEquals(1, saved.length);
		assertEquals("HOST", saved[0].getStringProperty("type"));
		assertEquals("127.0.0.1", saved[0].getStringProperty("name"));
		assertEquals("00:1a:2b:3c:4d:5e", saved[0].getStringProperty("mac"));
		assertNotNull(saved[0].getStringProperty("dateFound"));
	}
}
