package net.garnelia.scanner;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.Vector;

import net.garnelia.R;
import net.garnelia.browser.AddBrowserActivity;
import net.garnelia.browser.BrowserActivity;
import net.garnelia.remotedesktop.AddARDActivity;
import net.garnelia.remotedesktop.AddVNCActivity;
import net.garnelia.remotedesktop.RemoteDesktopActivity;
import net.garnelia.services.Service;
import net.garnelia.sql.mysql.AddMySqlActivity;
import net.garnelia.sql.mysql.MySqlActivity;
import net.garnelia.terminal.AddTerminalActivity;
import net.garnelia.terminal.TerminalActivity;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.AddWindowsActivity;

/**
 * Probes one host's well-known service ports, directly or through the named agent, and tells the
 * listener about each service found.
 */
public class HostScanner {
	/** Service names and the TCP port each is found on. */
	private static final String[] SERVICES = { "ssh", "telnet", "web", "rdp", "vnc", "ard", "mysql" };
	private static final int[] PORTS = { 22, 23, 80, 3389, 5900, 3283, 3306 };

	public String remoteIP;
	/** Services named here (comma separated, any case) are not probed. */
	public String commaSeperatedListOfServicesToIgnore = null;

	private final HostScannerListener listener;
	private final String agent;
	private final Vector<String> foundServices = new Vector<>();
	private volatile boolean running = false;

	public HostScanner(HostScannerListener listener, String remoteIP, String agent) {
		this.listener = listener;
		this.remoteIP = remoteIP;
		this.agent = agent;
	}

	/** Probes every port in the background; each one found is reported as it comes in. */
	public void startProbe() {
		running = true;
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				for (int i = 0; i < SERVICES.length; i++) {
					if (isIgnored(SERVICES[i]) || has(SERVICES[i])) continue;
					if (ITmanUtils.probePort(agent, remoteIP, PORTS[i])) {
						foundServices.add(SERVICES[i]);
						if (listener != null) listener.hostUpdated(SERVICES[i], HostScanner.this);
					}
				}
				running = false;
			}
		});
	}

	public void startNetworkProbe() {
		startProbe();
	}

	private boolean isIgnored(String service) {
		if (commaSeperatedListOfServicesToIgnore == null) return false;
		for (String ignored : commaSeperatedListOfServicesToIgnore.split(","))
			if (ignored.trim().equalsIgnoreCase(service)) return true;
		return false;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean hasFoundAnyService() {
		return foundServices.size() > 0;
	}

	public int countFoundServices() {
		return foundServices.size();
	}

	public boolean has(String service) {
		for (String found : foundServices)
			if (found.equalsIgnoreCase(service)) return true;
		return false;
	}

	public List getFoundServices() {
		return foundServices;
	}

	/** Opens the screen that connects to the service on host, through agent when one is given. */
	public static void gotoServiceView(Activity activity, String service, String host, String agent) {
		Service serverInfo = new Service();
		serverInfo.setProperty("type", service);
		serverInfo.setProperty("hostname", host);
		if ("web".equalsIgnoreCase(service)) serverInfo.setProperty("url", "http://" + host);
		if (agent != null) serverInfo.setProperty("Agent", agent);
		activity.startActivity(new Intent(activity, connectActivityForService(service)).putExtra("serverInfo", serverInfo));
	}

	public static Class connectActivityForService(String service) {
		if ("ssh".equalsIgnoreCase(service) || "telnet".equalsIgnoreCase(service)) return TerminalActivity.class;
		if ("web".equalsIgnoreCase(service)) return BrowserActivity.class;
		if ("mysql".equalsIgnoreCase(service)) return MySqlActivity.class;
		return RemoteDesktopActivity.class;
	}

	public static Class editActivityForService(String service) {
		if ("ssh".equalsIgnoreCase(service) || "telnet".equalsIgnoreCase(service)) return AddTerminalActivity.class;
		if ("web".equalsIgnoreCase(service)) return AddBrowserActivity.class;
		if ("mysql".equalsIgnoreCase(service)) return AddMySqlActivity.class;
		if ("ard".equalsIgnoreCase(service)) return AddARDActivity.class;
		if ("vnc".equalsIgnoreCase(service)) return AddVNCActivity.class;
		return AddWindowsActivity.class;
	}

	public static int drawableForService(String service) {
		if ("ssh".equalsIgnoreCase(service)) return R.drawable.services_ssh;
		if ("telnet".equalsIgnoreCase(service)) return R.drawable.services_telnet;
		if ("web".equalsIgnoreCase(service)) return R.drawable.monitoring_http;
		if ("rdp".equalsIgnoreCase(service)) return R.drawable.services_windows;
		if ("vnc".equalsIgnoreCase(service)) return R.drawable.services_vnc;
		if ("ard".equalsIgnoreCase(service)) return R.drawable.services_ard;
		if ("mysql".equalsIgnoreCase(service)) return R.drawable.mysql_icon;
		return R.drawable.scan_host_none;
	}

	/** The name also serves as the service type of a saved service. */
	public static String shortNameForService(String service) {
		if ("ssh".equalsIgnoreCase(service)) return "SSH";
		if ("telnet".equalsIgnoreCase(service)) return "Telnet";
		if ("web".equalsIgnoreCase(service)) return "Web";
		if ("rdp".equalsIgnoreCase(service)) return "RDP";
		if ("vnc".equalsIgnoreCase(service)) return "VNC";
		if ("ard".equalsIgnoreCase(service)) return "ARD";
		if ("mysql".equalsIgnoreCase(service)) return "MySQL";
		return service;
	}
}
