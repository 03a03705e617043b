/*
 * Keeps a queue of audit entries as a JSON array string under the AuditLog key in LocalSettings
 * and uploads it to the API server's /auditlog endpoint. Each logAction overload builds one entry
 * with the action, a millisecond timestamp and optional object, service, host and agent fields. It
 * then appends the entry to the queue and calls save. save posts a snapshot of the whole queue
 * when a login token exists and removes the posted entries on HTTP 200. Otherwise the entries stay
 * queued and are sent again with the next logged action.
 */
package net.garnelia.auditlog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;

import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;

public class AuditLog {

	public static void logAction(String action) {
		logAction(action, null, null, null);
	}

	public static void logAction(String action, String object) {
		logAction(action, object, null, null);
	}

	public static void logAction(String action, String object, String service) {
		logAction(action, object, service, null);
	}

	/**
	 * Service names are shortened by substring tests in order, and the first match wins: "Amazon
	 * EC2" becomes "AWS" and an unmatched "ssh" is stored as "SSH". Unlike the Service overload,
	 * names containing XEN pass through unchanged here.
	 */
	public static synchronized void logAction(String action, String object, String service, String hostname, String agentName) {
		JsonObject log = new JsonObject();
		log.addProperty("Action", action);
		log.addProperty("Date", System.currentTimeMillis());
		if (object != null)
			log.addProperty("Object", object);
		if (service != null) {
			String serviceU = service.toUpperCase();
			if (serviceU.contains("TOOLS") || serviceU.contains("MONITOR") || serviceU.contains("FOLDER") || serviceU.contains("BROWSER") || serviceU.contains("XEN") || serviceU.contains("GOOGLE") || serviceU.contains("ACTIVE"))
				log.addProperty("Service", service);
			else if (serviceU.contains("VMWARE"))
				log.addProperty("Service", "VMware");
			else if (serviceU.contains("WINDOWS")) {
				// Only the exact word windows, in any case, becomes Windows; "Windows Server"
				// keeps its own spelling.
				if (service.equalsIgnoreCase("windows"))
					log.addProperty("Service", "Windows");
				else
					log.addProperty("Service", service);
			} else {
				String normalizedService = serviceU;
				if (normalizedService.contains("AMAZON")) {
					normalizedService = "AWS";
				} else if (normalizedService.contains("TELNET")) {
					normalizedService = "Telnet";
				} else if (normalizedService.contains("WEB")) {
					normalizedService = "Browser";
				}
				log.addProperty("Service", normalizedService);
			}
		}
		if (hostname != null)
			log.addProperty("Host", hostname);
		if (agentName != null)
			log.addProperty("AgentName", agentName);
		// The read, append and write happen inside this synchronized method, so two concurrent
		// calls cannot lose each other's entry.
		JsonArray array = (JsonArray) JsonParser.parseString(LocalSettings.getString("AuditLog", "[]"));
		array.add(log);
		LocalSettings.setString("AuditLog", array.toString());
		save();
	}

	/**
	 * Takes host and agent from the Service, and a null Service leaves both out. Here HYPER passes
	 * through unchanged, XENSERVER becomes XenServer, and only the exact names iLO and iDRAC keep
	 * their casing.
	 */
	public static synchronized void logAction(String action, String object, String service, Service serverInfo) {
		JsonObject log = new JsonObject();
		log.addProperty("Action", action);
		log.addProperty("Date", System.currentTimeMillis());
		if (object != null)
			log.addProperty("Object", object);
		if (service != null) {
			String serviceU = service.toUpperCase();
			if (serviceU.contains("TOOLS") || serviceU.contains("MONITOR") || serviceU.contains("FOLDER") || serviceU.contains("BROWSER") || serviceU.contains("HYPER") || serviceU.contains("GOOGLE") || serviceU.contains("ACTIVE"))
				log.addProperty("Service", service);
			else if (serviceU.contains("VMWARE"))
				log.addProperty("Service", "VMware");
			else if (serviceU.contains("WINDOWS")) {
				if (service.equalsIgnoreCase("windows"))
					log.addProperty("Service", "Windows");
				else
					log.addProperty("Service", service);
			}
			else if (serviceU.contains("XENSERVER"))
				log.addProperty("Service", "XenServer");
			else if (serviceU.contains("AMAZON"))
				log.addProperty("Service", "AWS");
			else if (serviceU.contains("TELNET"))
				log.addProperty("Service", "Telnet");
			else if (serviceU.contains("WEB"))
				log.addProperty("Service", "Browser");
			else if (service.equals("iLO") || service.equals("iDRAC"))
				log.addProperty("Service", service);
			else
				log.addProperty("Service", serviceU);
		}
		if (serverInfo != null && serverInfo.getStringProperty("hostname") != null)
			log.addProperty("Host", serverInfo.getStringProperty("hostname"));
		// When both url and hostname are set, url is written last and replaces hostname as Host,
		// because addProperty overwrites an existing key.
		if (serverInfo != null && serverInfo.getStringProperty("url") != null)
			log.addProperty("Host", serverInfo.getStringProperty("url"));
		if (serverInfo != null && serverInfo.getStringProperty("Agent") != null)
			log.addProperty("AgentName", serverInfo.getStringProperty("Agent"));
		JsonArray array = (JsonArray) JsonParser.parseString(LocalSettings.getString("AuditLog", "[]"));
		array.add(log);
		LocalSettings.setString("AuditLog", array.toString());
		save();
	}

	private static synchronized void save() {
		final JsonArray actions = (JsonArray) JsonParser.parseString(LocalSettings.getString("AuditLog", "[]"));
		// Without a login token nothing is sent, and entries build up locally until a later call
		// finds a token.
		if (LocalSettings.getString("login_token", null) == null || actions.size() == 0)
			return;
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection c = null;
				try {
					c = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/auditlog", false);
					c.setRequestMethod("POST");
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "application/json");
					c.setRequestProperty("Authorization", "Bearer " + LocalSettings.getString("login_token", ""));
					c.setRequestProperty("User-Agent", ITmanUtils.getUserAgent());
					try (OutputStream os = c.getOutputStream()) {
						os.write(actions.toString().getBytes());
					}
					final int responseCode = c.getResponseCode();
					System.out.println("AuditLog RespondeCode:"+responseCode);
					if (responseCode == 200) {
						// Locks the same Class object that the static synchronized methods use, so
						// this cannot interleave with a logAction write. Each posted entry is
						// removed from a fresh read by equality, so entries added during the
						// request stay for the next upload.
						synchronized (AuditLog.class) {
							JsonArray current = (JsonArray) JsonParser.parseString(LocalSettings.getString("AuditLog", "[]"));
							for (int i = 0; i < actions.size(); i++)
								current.remove(actions.get(i));
							LocalSettings.setString("AuditLog", current.size() == 0 ? null : current.toString());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (c != null)
						c.disconnect();
				}
			}
		});
	}

}
