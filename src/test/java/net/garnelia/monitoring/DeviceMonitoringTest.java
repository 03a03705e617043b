package net.garnelia.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import net.garnelia.MainActivity;
import net.garnelia.keychain.Keychain;
import net.garnelia.stubs.WindowsServer;
import net.garnelia.stubs.WindowsServerModel;
import net.garnelia.utils.LocalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The device's own checks run by the DeviceMonitoring worker and posted to /monitorresponse. */
public class DeviceMonitoringTest extends MonitorTestSupport {

	private static JsonObject keychainItem(String authID, String... fields) {
		JsonObject item = new JsonObject();
		item.addProperty("authID", authID);
		for (int i = 0; i < fields.length; i += 2) item.addProperty(fields[i], fields[i + 1]);
		Keychain.keychain.add(item);
		return item;
	}

	private static JsonObject onDevice(String type, String name, String... fields) {
		JsonObject m = new JsonObject();
		m.addProperty("type", type);
		m.addProperty("name", name);
		m.addProperty("agent", MainActivity.getDeviceName());
		for (int i = 0; i < fields.length; i += 2) m.addProperty(fields[i], fields[i + 1]);
		return addMonitor(m);
	}

	private static JsonObject last(JsonObject monitor) {
		List<JsonObject> list = api.monitorApi.responses.get(monitor.get("monitorId").getAsString());
		return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
	}

	@Test
	public void theWorkerRunsThisDevicesChecksAndPostsEachResult() throws Exception {
		Snmpd.ensureRunning();
		WindowsServer windows = new WindowsServer().start(5985);
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", ex -> {
			byte[] body = "It works".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		web.start();
		ServerSocket open = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		int closedPort = closed.getLocalPort();
		closed.close();
		try {
			logIn();
			Keychain.keychain = new JsonArray();
			keychainItem("win", "type", "password", "login", WindowsServerModel.ADMIN, "password", WindowsServerModel.ADMIN_PASSWORD, "domain", "");
			keychainItem("v2", "type", "snmp", "community", Snmpd.COMMUNITY).addProperty("version", 2);
			keychainItem("sha", "type", "snmp", "user", Snmpd.SHA_USER, "authMethod", "SHA1", "authPassword", Snmpd.SHA_AUTH,
					"privacyMethod", "AES", "privacyPassword", Snmpd.AES_PRIV).addProperty("version", 3);
			keychainItem("md5", "type", "snmp", "user", Snmpd.MD5_USER, "authMethod", "MD5", "authPassword", Snmpd.MD5_AUTH,
					"privacyMethod", "DES", "privacyPassword", Snmpd.DES_PRIV).addProperty("version", 3);

			String tag = " " + System.nanoTime();
			JsonObject ping = onDevice("ping", "Ping" + tag, "host", "127.0.0.1");
			JsonObject http = onDevice("http", "Web" + tag, "host", "http://127.0.0.1:" + web.getAddress().getPort() + "/",
					"url", "http://127.0.0.1:" + web.getAddress().getPort() + "/", "responseContains", "works");
			http.addProperty("statusCode", 200);
			JsonObject tcp = onDevice("tcp", "Port" + tag, "host", "127.0.0.1");
			tcp.addProperty("port", open.getLocalPort());
			JsonObject refused = onDevice("tcp", "Refused" + tag, "host", "127.0.0.1");
			refused.addProperty("port", closedPort);
			JsonObject cpu = onDevice("windows", "Cpu" + tag, "host", "127.0.0.1", "auth", "win", "metric", "CPU");
			cpu.addProperty("failureTime", 10);
			// Memory and disk run their own queries; the disk's byte counts are past an int.
			JsonObject memory = onDevice("windows", "Ram" + tag, "host", "127.0.0.1", "auth", "win", "metric", "Memory");
			JsonObject disk = onDevice("windows", "Disk" + tag, "host", "127.0.0.1", "auth", "win", "metric", "Disk Space", "drive", "C:");
			JsonObject storage = onDevice("snmp", "Memory" + tag, "host", "127.0.0.1", "auth", "v2", "version", "2", "snmpMethod", "percent",
					"metric", "Storage", "oid", "1.3.6.1.2.1.25.2.3.1.6.1", "oidTotal", "1.3.6.1.2.1.25.2.3.1.5.1");
			JsonObject ifNumber = onDevice("snmp", "Interfaces" + tag, "host", "127.0.0.1", "auth", "sha", "version", "3", "snmpMethod", "value",
					"metric", "Custom", "oid", "1.3.6.1.2.1.2.1.0");
			JsonObject traffic = onDevice("snmp", "Traffic" + tag, "host", "127.0.0.1", "auth", "md5", "version", "3", "snmpMethod", "change",
					"metric", "Network Usage", "oid", "1.3.6.1.2.1.2.2.1.10.1");
			JsonObject elsewhere = onDevice("tcp", "Elsewhere" + tag, "host", "127.0.0.1", "agent", "Office box");
			elsewhere.addProperty("port", open.getLocalPort());

			// The monitors tab leaves the list where the worker reads it.
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			openMonitorsTab(main);
			waitFor("the monitor cache", () -> LocalSettings.getString("monitorCache", "").contains("Traffic" + tag));
			// The main screen has scheduled the worker, once.
			List<androidx.work.WorkInfo> scheduled = WorkManager.getInstance(context).getWorkInfosByTag("DeviceMonitoring").get();
			assertEquals(1, scheduled.size());
			assertEquals(androidx.work.WorkInfo.State.ENQUEUED, scheduled.get(0).getState());

			WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(DeviceMonitoring.class));
			JsonObject[] all = { ping, http, tcp, refused, cpu, memory, disk, storage, ifNumber, traffic };
			waitFor("every check's result", () -> {
				for (JsonObject m : all) if (last(m) == null) return false;
				return true;
			});

			for (JsonObject m : new JsonObject[] { ping, http, tcp, storage, ifNumber, traffic })
				assertTrue(m.get("name") + " " + last(m), last(m).get("success").getAsBoolean());
			assertFalse(last(refused).get("success").getAsBoolean());
			// The worker reports the first 30 characters of the exception.
			assertEquals("java.net.ConnectException: Con", last(refused).get("error").getAsString());
			// The stand-in's CPU load is 12 %, over the monitor's limit of 10.
			assertEquals(12, last(cpu).get("responseTime").getAsInt());
			assertFalse(last(cpu).get("success").getAsBoolean());
			// 4 of 8 GiB free; about 61 % of the 127 GiB volume in use.
			assertEquals(50, last(memory).get("responseTime").getAsInt());
			long diskUsed = last(disk).get("responseTime").getAsLong();
			assertTrue("disk " + diskUsed + " %", diskUsed > 55 && diskUsed < 70);
			long percent = last(storage).get("responseTime").getAsLong();
			assertTrue("used memory " + percent + " %", percent > 0 && percent < 100);
			assertTrue(last(ifNumber).get("responseTime").getAsLong() >= 1);
			assertTrue(last(traffic).get("responseTime").getAsLong() >= 0);
			assertNull(last(elsewhere));
			// Each result moved the monitor's events on.
			assertFalse(api.monitorApi.find(refused.get("monitorId").getAsString()).getAsJsonObject("lastEvent").get("success").getAsBoolean());
		} finally {
			open.close();
			web.stop(0);
			windows.stop();
		}
	}

	/** A wrong status code or text, a closed web port, an SNMP agent that does not answer and a ping that cannot start are posted as failures. */
	@Test
	public void failedChecksArePostedAsFailures() throws Exception {
		Snmpd.ensureRunning();
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", ex -> {
			byte[] body = "Starting up".getBytes();
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/down") ? 503 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		web.start();
		try {
			logIn();
			Keychain.keychain = new JsonArray();
			keychainItem("wrong", "type", "snmp", "community", "not-" + Snmpd.COMMUNITY).addProperty("version", 2);
			String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
			String tag = " " + System.nanoTime();
			JsonObject down = onDevice("http", "Down" + tag, "host", url + "down", "url", url + "down");
			JsonObject text = onDevice("http", "Text" + tag, "host", url, "url", url, "responseContains", "Ready");
			ServerSocket gone = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			gone.close();
			JsonObject closed = onDevice("http", "Closed" + tag, "host", "http://127.0.0.1:" + gone.getLocalPort() + "/");
			JsonObject snmp = onDevice("snmp", "Silent" + tag, "host", "127.0.0.1", "auth", "wrong", "version", "2", "snmpMethod", "value",
					"metric", "Custom", "oid", "1.3.6.1.2.1.2.1.0");
			JsonObject ping = onDevice("ping", "Nowhere" + tag, "host", "nowhere.invalid");
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			openMonitorsTab(main);
			waitFor("the monitor cache", () -> LocalSettings.getString("monitorCache", "").contains("Nowhere" + tag));

			WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(DeviceMonitoring.class));
			JsonObject[] all = { down, text, closed, snmp, ping };
			waitFor("every check's result", () -> {
				for (JsonObject m : all) if (last(m) == null) return false;
				return true;
			});
			for (JsonObject m : all) assertFalse(m.get("name") + " " + last(m), last(m).get("success").getAsBoolean());
			assertEquals("503, Service Unavailable", last(down).get("error").getAsString());
			assertEquals("java.net.ConnectException: Con", last(closed).get("error").getAsString());
			assertEquals("No response", last(snmp).get("error").getAsString());
		} finally {
			web.stop(0);
		}
	}
}
