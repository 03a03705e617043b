// Stands for the remote-application roles of the Windows stand-in: a Remote Desktop Services deployment (RemoteDesktop module) and a XenApp site (Citrix Broker snap-in).
package net.garnelia.stubs;

import static net.garnelia.stubs.WindowsServerModel.S;
import static net.garnelia.stubs.WindowsServerModel.map;
import static net.garnelia.stubs.WindowsServerModel.obj;
import static net.garnelia.stubs.WindowsServerModel.objs;
import static net.garnelia.stubs.WindowsServerModel.ps;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.garnelia.stubs.WindowsServerModel.Enum;
import net.garnelia.stubs.WindowsServerModel.PSException;
import net.garnelia.stubs.WindowsServerModel.Result;
import net.garnelia.stubs.WindowsServerModel.Str;

/**
 * RDS: servers and roles, session and virtual desktop collections with their configuration,
 * session hosts, RemoteApp programs, virtual desktops and user sessions. XenApp: the site,
 * delivery groups and their users, machine catalogs, machines, sessions and applications.
 */
public class WindowsServerRemoteApps {
	public final List<Map<String, Object>> rdServers = new ArrayList<>();
	public final List<Map<String, Object>> rdCollections = new ArrayList<>();
	public final List<Map<String, Object>> rdDesktopCollections = new ArrayList<>();
	/** Each collection's configuration, by collection name: the properties its Get-RD*CollectionConfiguration parameter sets give. */
	public final Map<String, Map<String, Object>> rdCollectionSettings = new java.util.LinkedHashMap<>();
	public final List<Map<String, Object>> rdSessionHosts = new ArrayList<>();
	public final List<Map<String, Object>> rdRemoteApps = new ArrayList<>();
	public final List<Map<String, Object>> rdDesktops = new ArrayList<>();
	public final List<Map<String, Object>> rdUserSessions = new ArrayList<>();
	/** Messages sent to user sessions: "session id: title: body". */
	public final List<String> rdMessages = new ArrayList<>();

	public final List<Map<String, Object>> deliveryGroups = new ArrayList<>();
	public final List<Map<String, Object>> catalogs = new ArrayList<>();
	public final List<Map<String, Object>> machines = new ArrayList<>();
	public final List<Map<String, Object>> brokerSessions = new ArrayList<>();
	public final List<Map<String, Object>> applications = new ArrayList<>();
	/** The site's icons by Uid (PNG). */
	public final Map<Integer, byte[]> brokerIcons = new java.util.LinkedHashMap<>();
	/** Users of each delivery group's access policy, by group name. */
	public final Map<String, List<Map<String, Object>>> groupUsers = new java.util.LinkedHashMap<>();
	public final List<String> brokerMessages = new ArrayList<>();

	private final WindowsServerModel m;

	public WindowsServerRemoteApps(WindowsServerModel model) {
		this.m = model;
		seed();
		rds();
		xenApp();
	}

	private static final byte[] ICON = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
	private static final byte[] ICON2 = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNQSDjwHwAEJAJA6qdhxgAAAABJRU5ErkJggg==");

	private void seed() {
		String broker = "rdcb." + m.dnsDomain;
		String host1 = "rdsh01." + m.dnsDomain;
		String host2 = "rdsh02." + m.dnsDomain;
		rdServers.add(map("Server", broker, "Roles", List.of("RDS-CONNECTION-BROKER", "RDS-WEB-ACCESS", "RDS-LICENSING")));
		rdServers.add(map("Server", host1, "Roles", List.of("RDS-RD-SERVER")));
		rdServers.add(map("Server", host2, "Roles", List.of("RDS-RD-SERVER")));
		rdCollections.add(map("CollectionName", "Office Apps", "ToString", "Office Apps", "CollectionDescription", "Word and Excel", "CollectionType", new Enum("PooledUnmanaged", 0),
				"ResourceType", "RemoteApp programs", "Size", 2));
		rdDesktopCollections.add(map("CollectionName", "Developers", "ToString", "Microsoft.RemoteDesktopServices.Management.RDVirtualDesktopCollection", "Description", "Pooled desktops",
				"Type", new Enum("PooledManaged", 0), "VirtualDesktopRollback", true, "Users", List.of("GARNELIA\\Developers")));
		rdCollectionSettings.put("Office Apps", map("UserGroup", List.of("GARNELIA\\Domain Users", "GARNELIA\\Accounting"),
				"DisconnectedSessionLimitMin", 120, "ActiveSessionLimitMin", 0, "IdleSessionLimitMin", 60, "BrokenConnectionAction", new Enum("Disconnect", 1),
				"AutomaticReconnectionEnabled", true, "TemporaryFoldersDeletedOnExit", true,
				"SecurityLayer", new Enum("Negotiate", 1), "EncryptionLevel", new Enum("ClientCompatible", 2), "AuthenticateUsingNLA", true,
				"ClientDeviceRedirectionOptions", new Enum("AudioVideoPlayBack, AudioRecording, SmartCard, Clipboard, Drive", 61),
				"ClientPrinterRedirected", 1, "ClientPrinterAsDefault", 1, "RDEasyPrintDriverEnabled", 1, "MaxRedirectedMonitors", 16));
		rdCollectionSettings.put("Developers", map("Domain", m.dnsDomain, "OU", "OU=VDI,DC=garnelia,DC=test", "StorageType", new Enum("CentralSmbShareStorage", 2),
				"CentralStoragePath", "\\\\fs01\\vdi", "LocalStoragePath", "C:\\VDI", "VirtualDesktopTemplateExportPath", "\\\\fs01\\templates", "VirtualDesktopNamePrefix", "DEV-",
				"VirtualDesktopNamePostfixStartIndex", 0,
				"ClientDeviceRedirectionOptions", new Enum("AudioVideoPlayBack, Clipboard, Drive", 37), "RedirectClientPrinter", true, "RedirectAllMonitors", false));
		rdSessionHosts.add(map("CollectionName", "Office Apps", "SessionHost", host1, "NewConnectionAllowed", new Enum("Yes", 0)));
		rdSessionHosts.add(map("CollectionName", "Office Apps", "SessionHost", host2, "NewConnectionAllowed", new Enum("Yes", 0)));
		rdRemoteApps.add(map("CollectionName", "Office Apps", "DisplayName", "Word", "Alias", "WINWORD", "IconContents", ICON, "ShowInWebAccess", true));
		rdRemoteApps.add(map("CollectionName", "Office Apps", "DisplayName", "Excel", "Alias", "EXCEL", "IconContents", ICON, "ShowInWebAccess", true));
		rdDesktops.add(map("CollectionName", "Developers", "VirtualDesktopName", "DEV-0", "State", new Enum("STATE_RUNNING", 2), "HostName", "hv01." + m.dnsDomain));
		rdUserSessions.add(map("CollectionName", "Office Apps", "DomainName", m.netbiosDomain, "UserName", "jsmith", "SessionState", new Enum("STATE_ACTIVE", 0), "ServerName", host1,
				"HostServer", host1, "SessionId", 3, "UnifiedSessionId", 3, "CreateTime", new Date(System.currentTimeMillis() - 7200000), "DisconnectTime", null, "IdleTime", 65000));
		rdUserSessions.add(map("CollectionName", "Office Apps", "DomainName", m.netbiosDomain, "UserName", "adavis", "SessionState", new Enum("STATE_DISCONNECTED", 4), "ServerName", host2,
				"HostServer", host2, "SessionId", 5, "UnifiedSessionId", 5, "CreateTime", new Date(System.currentTimeMillis() - 86400000), "DisconnectTime", new Date(System.currentTimeMillis() - 3600000), "IdleTime", 0));

		deliveryGroups.add(map("Name", "Office Desktops", "Uid", 1, "Enabled", true, "InMaintenanceMode", false, "Description", "Standard office desktops", "DeliveryType", "DesktopsAndApps"));
		deliveryGroups.add(map("Name", "Lab", "Uid", 2, "Enabled", false, "InMaintenanceMode", false, "Description", null, "DeliveryType", "DesktopsOnly"));
		catalogs.add(map("Name", "Windows 10 Pool", "Uid", 1, "AllocationType", "Random"));
		catalogs.add(map("Name", "Spare machines", "Uid", 2, "AllocationType", "Static"));
		machine("GARNELIA\\VDA01", 1, 1);
		machine("GARNELIA\\VDA02", 1, 1);
		machine("GARNELIA\\VDA09", 2, null);
		brokerSessions.add(map("Uid", 11, "UserName", "GARNELIA\\jsmith", "SessionState", "Active", "MachineUid", 1, "MachineName", "GARNELIA\\VDA01"));
		brokerSessions.add(map("Uid", 12, "UserName", "GARNELIA\\adavis", "SessionState", "Disconnected", "MachineUid", 2, "MachineName", "GARNELIA\\VDA02"));
		applications.add(map("Name", "Notepad", "Uid", 1, "Enabled", true, "IconUid", 1, "AllAssociatedDesktopGroupUids", List.of(1)));
		applications.add(map("Name", "Calculator", "Uid", 2, "Enabled", false, "IconUid", 2, "AllAssociatedDesktopGroupUids", List.of(2)));
		brokerIcons.put(1, ICON);
		brokerIcons.put(2, ICON2);
		groupUsers.put("Office Desktops", new ArrayList<>(List.of(map("Name", "GARNELIA\\Domain Users", "FullName", "Domain Users"))));
		groupUsers.put("Lab", new ArrayList<>());
	}

	private void machine(String name, int catalog, Integer group) {
		Map<String, Object> g = group == null ? null : deliveryGroups.get(group - 1);
		machines.add(map("MachineName", name, "Uid", machines.size() + 1, "DNSName", name.substring(name.indexOf('\\') + 1).toLowerCase() + "." + m.dnsDomain,
				"CatalogName", catalogs.get(catalog - 1).get("Name"), "CatalogUid", catalog, "DesktopGroupName", g == null ? null : g.get("Name"), "DesktopGroupUid", group,
				"PowerState", "On", "RegistrationState", "Registered", "IPAddress", "192.168.30." + (10 + machines.size()), "InMaintenanceMode", false, "SessionCount", 1));
	}

	private static List<Map<String, Object>> where(List<Map<String, Object>> rows, String key, Object value) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> r : rows)
			if (value == null || String.valueOf(r.get(key)).equalsIgnoreCase(String.valueOf(value))) out.add(r);
		return out;
	}

	// ---- Remote Desktop Services (run through the scheduled-task wrapper) ----

	private Map<String, Object> collection(String name) {
		for (Map<String, Object> c : rdCollections)
			if (c.get("CollectionName").equals(name)) return c;
		for (Map<String, Object> c : rdDesktopCollections)
			if (c.get("CollectionName").equals(name)) return c;
		throw new PSException("The collection " + name + " does not exist.");
	}

	/** One parameter set of a collection's configuration: its name and the named settings. */
	private Map<String, Object> configuration(String collection, String... names) {
		Map<String, Object> out = map("CollectionName", collection);
		out.putAll(WindowsServerModel.select(rdCollectionSettings.getOrDefault(collection, Map.of()), names));
		return out;
	}

	private Map<String, Object> userSession(String server, String id) {
		for (Map<String, Object> s : rdUserSessions)
			if (s.get("HostServer").equals(server) && s.get("SessionId").toString().equals(id)) return s;
		throw new PSException("The session " + id + " was not found on " + server + ".");
	}

	private void rds() {
		m.on("Import-Module RemoteDesktop;Get-RDServer(?: -Role (\\S+))?", (x, s) -> {
			List<String> out = new ArrayList<>();
			for (Map<String, Object> r : rdServers)
				if (x.group(1) == null || ((List<?>) r.get("Roles")).contains(x.group(1))) out.add(obj(r));
			return Result.of(out);
		});
		m.on("Import-Module RemoteDesktop;Get-RDSessionCollection", (x, s) -> Result.of(objs(rdCollections)));
		m.on("Import-Module RemoteDesktop;Get-RDVirtualDesktopCollection", (x, s) -> Result.of(objs(rdDesktopCollections)));
		m.on("Import-Module RemoteDesktop;Get-RDSessionCollectionConfiguration -(UserGroup|Connection|Security|Client) -CollectionName " + S, (x, s) -> {
			String name = (String) collection(ps(x.group(2))).get("CollectionName");
			switch (x.group(1)) {
				case "UserGroup": return Result.of(obj(configuration(name, "UserGroup")));
				case "Connection": return Result.of(obj(configuration(name, "DisconnectedSessionLimitMin", "ActiveSessionLimitMin", "IdleSessionLimitMin", "BrokenConnectionAction",
						"AutomaticReconnectionEnabled", "TemporaryFoldersDeletedOnExit")));
				case "Security": return Result.of(obj(configuration(name, "SecurityLayer", "EncryptionLevel", "AuthenticateUsingNLA")));
				default: return Result.of(obj(configuration(name, "ClientDeviceRedirectionOptions", "ClientPrinterRedirected", "ClientPrinterAsDefault", "RDEasyPrintDriverEnabled",
						"MaxRedirectedMonitors")));
			}
		});
		m.on("Import-Module RemoteDesktop;Get-RDSessionHost -CollectionName " + S, (x, s) -> Result.of(objs(where(rdSessionHosts, "CollectionName", collection(ps(x.group(1))).get("CollectionName")))));
		m.on("Import-Module RemoteDesktop;Set-RDSessionHost -NewConnectionAllowed (Yes|No) -SessionHost " + S, (x, s) -> {
			List<Map<String, Object>> hosts = where(rdSessionHosts, "SessionHost", ps(x.group(2)));
			if (hosts.isEmpty()) throw new PSException("The RD Session Host server " + ps(x.group(2)) + " does not exist in the deployment.");
			for (Map<String, Object> h : hosts) h.put("NewConnectionAllowed", new Enum(x.group(1), x.group(1).equals("Yes") ? 0 : 1));
			return Result.of();
		});
		m.on("Import-Module RemoteDesktop;Get-RDRemoteApp -CollectionName " + S, (x, s) -> Result.of(objs(where(rdRemoteApps, "CollectionName", collection(ps(x.group(1))).get("CollectionName")))));
		m.on("Import-Module RemoteDesktop;Get-RDUserSession(?: -CollectionName " + S + ")?", (x, s) -> Result.of(objs(where(rdUserSessions, "CollectionName", x.group(1) == null ? null : ps(x.group(1))))));
		m.on("Import-Module RemoteDesktop;(Disconnect-RDUser -Force|Invoke-RDUserLogoff -Force|Send-RDUserMessage) -HostServer " + S + " -UnifiedSessionID " + S + "(?: -MessageTitle " + S + " -MessageBody " + S + ")?", (x, s) -> {
			Map<String, Object> session = userSession(ps(x.group(2)), ps(x.group(3)));
			if (x.group(1).startsWith("Disconnect")) {
				session.put("SessionState", new Enum("STATE_DISCONNECTED", 4));
				session.put("DisconnectTime", new Date());
			} else if (x.group(1).startsWith("Invoke")) rdUserSessions.remove(session);
			else rdMessages.add(ps(x.group(3)) + ": " + ps(x.group(4)) + ": " + ps(x.group(5)));
			return Result.of();
		});
		m.on("Import-Module RemoteDesktop;Get-RDVirtualDesktop -CollectionName " + S, (x, s) -> Result.of(objs(where(rdDesktops, "CollectionName", collection(ps(x.group(1))).get("CollectionName")))));
		m.on("Import-Module RemoteDesktop;Get-RDVirtualDesktopCollectionConfiguration -(VirtualDesktopConfiguration|Client) -CollectionName " + S, (x, s) -> {
			String name = (String) collection(ps(x.group(2))).get("CollectionName");
			if (x.group(1).equals("Client")) return Result.of(obj(configuration(name, "ClientDeviceRedirectionOptions", "RedirectClientPrinter", "RedirectAllMonitors")));
			return Result.of(obj(configuration(name, "Domain", "OU", "StorageType", "CentralStoragePath", "LocalStoragePath", "VirtualDesktopTemplateExportPath",
					"VirtualDesktopNamePrefix", "VirtualDesktopNamePostfixStartIndex")));
		});
	}

	// ---- XenApp (Add-PSSnapin Citrix.Broker.Admin.V2) ----

	private static final String X = "Add-PSSnapin Citrix\\.Broker\\.Admin\\.V2; ";

	private Map<String, Object> group(String name) {
		for (Map<String, Object> g : deliveryGroups)
			if (((String) g.get("Name")).equalsIgnoreCase(name)) return g;
		throw new PSException("No items match the supplied pattern");
	}

	private Map<String, Object> byUid(List<Map<String, Object>> rows, String uid) {
		for (Map<String, Object> r : rows)
			if (r.get("Uid").toString().equals(uid)) return r;
		throw new PSException("No items match the supplied pattern");
	}

	private Map<String, Object> machineNamed(String name) {
		for (Map<String, Object> mc : machines)
			if (((String) mc.get("MachineName")).equalsIgnoreCase(name)) return mc;
		throw new PSException("No items match the supplied pattern");
	}

	private void xenApp() {
		m.on(X + "Get-BrokerSite", (x, s) -> Result.of(obj(map("Name", "Garnelia Site", "LicenseEdition", "PLT", "LicenseModel", "UserDevice", "LicenseServerName", "lic01." + m.dnsDomain,
				"LicenseServerPort", 27000, "LicensingBurnIn", "2025.0101"))));
		m.on(X + "Get-BrokerDesktopGroup(?: -Name " + S + ")?", (x, s) -> Result.of(objs(x.group(1) == null ? deliveryGroups : List.of(group(ps(x.group(1)))))));
		m.on(X + "Set-BrokerDesktopGroup -[nN]ame +" + S + " -(Enabled|InMaintenanceMode) \\$(true|false)", (x, s) -> {
			group(ps(x.group(1))).put(x.group(2), Boolean.parseBoolean(x.group(3)));
			return Result.of();
		});
		m.on(X + "Add-BrokerMachine -DesktopGroup (\\d+) -MachineName " + S, (x, s) -> {
			Map<String, Object> g = byUid(deliveryGroups, x.group(1));
			Map<String, Object> mc = machineNamed(ps(x.group(2)));
			mc.put("DesktopGroupUid", g.get("Uid"));
			mc.put("DesktopGroupName", g.get("Name"));
			return Result.of();
		});
		m.on(X + "New-BrokerUser -name " + S, (x, s) -> {
			String name = ps(x.group(1));
			if (!name.contains("\\")) name = m.netbiosDomain + "\\" + name;
			return Result.of(obj(map("Name", name, "FullName", name.substring(name.indexOf('\\') + 1), "SID", "S-1-5-21-1-2-3-1105")));
		});
		m.on(X + "Get-BrokerAccessPolicyRule -DesktopGroupName " + S + " \\| Set-BrokerAccessPolicyRule -(AddIncludedUsers|RemoveIncludedUsers) " + S, (x, s) -> {
			String g = (String) group(ps(x.group(1))).get("Name");
			List<Map<String, Object>> users = groupUsers.computeIfAbsent(g, k -> new ArrayList<>());
			String user = ps(x.group(3));
			users.removeIf(u -> ((String) u.get("Name")).equalsIgnoreCase(user));
			if (x.group(2).startsWith("Add")) users.add(map("Name", user, "FullName", user.substring(user.indexOf('\\') + 1)));
			return Result.of();
		});
		m.on(X + "Get-BrokerAccessPolicyRule -Name " + S + " +\\| Select -ExpandProperty \"IncludedUsers\"", (x, s) -> {
			String rule = ps(x.group(1));
			String g = rule.endsWith("_Direct") ? rule.substring(0, rule.length() - 7) : rule;
			return Result.of(objs(groupUsers.getOrDefault(group(g).get("Name"), new ArrayList<>())));
		});
		m.on(X + "Get-BrokerCatalog", (x, s) -> Result.of(objs(catalogs)));
		m.on(X + "Get-BrokerMachine((?: -\\w+ (?:\\d+|" + S + "))*)", (x, s) -> {
			List<Map<String, Object>> rows = machines;
			java.util.regex.Matcher f = java.util.regex.Pattern.compile("-(\\w+) (?:(\\d+)|" + S + ")").matcher(x.group(1));
			while (f.find()) rows = where(rows, f.group(1), f.group(2) != null ? f.group(2) : ps(f.group(3)));
			if (x.group(1).contains("-MachineName") && rows.isEmpty()) throw new PSException("No items match the supplied pattern");
			return Result.of(objs(rows));
		});
		m.on(X + "New-BrokerMachine -CatalogUid (\\d+) -MachineName " + S, (x, s) -> {
			Map<String, Object> c = byUid(catalogs, x.group(1));
			machine(ps(x.group(2)), (Integer) c.get("Uid"), null);
			return Result.of(obj(machines.get(machines.size() - 1)));
		});
		m.on(X + "Remove-BrokerCatalog -Name " + S, (x, s) -> {
			if (!catalogs.removeIf(c -> c.get("Name").equals(ps(x.group(1))))) throw new PSException("No items match the supplied pattern");
			return Result.of();
		});
		m.on(X + "Remove-BrokerMachine -Force -MachineName " + S + "(?: -DesktopGroup (\\d+))?", (x, s) -> {
			Map<String, Object> mc = machineNamed(ps(x.group(1)));
			if (x.group(2) != null) {
				mc.put("DesktopGroupUid", null);
				mc.put("DesktopGroupName", null);
			} else machines.remove(mc);
			return Result.of();
		});
		m.on(X + "Set-BrokerMachine -MachineName " + S + " -InMaintenanceMode \\$(true|false)", (x, s) -> {
			machineNamed(ps(x.group(1))).put("InMaintenanceMode", Boolean.parseBoolean(x.group(2)));
			return Result.of();
		});
		m.on(X + "Get-BrokerSession(?: -MachineUid (\\d+))?", (x, s) -> Result.of(objs(where(brokerSessions, "MachineUid", x.group(1)))));
		m.on(X + "(Stop|Disconnect)-BrokerSession -InputObject (\\d+)", (x, s) -> {
			Map<String, Object> session = byUid(brokerSessions, x.group(2));
			if (x.group(1).equals("Stop")) brokerSessions.remove(session);
			else session.put("SessionState", "Disconnected");
			return Result.of();
		});
		m.on(X + "Send-BrokerSessionMessage -InputObject (\\d+) -MessageStyle Information -Title " + S + " -Text " + S, (x, s) -> {
			byUid(brokerSessions, x.group(1));
			brokerMessages.add(x.group(1) + ": " + ps(x.group(2)) + ": " + ps(x.group(3)));
			return Result.of();
		});
		m.on(X + "Get-BrokerApplication(?: -AssociatedDesktopGroupUid (\\d+))?", (x, s) -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> a : applications)
				if (x.group(1) == null || ((List<?>) a.get("AllAssociatedDesktopGroupUids")).contains(Integer.parseInt(x.group(1)))) out.add(a);
			return Result.of(objs(out));
		});
		m.on(X + "Get-BrokerIcon", (x, s) -> {
			java.util.Set<Object> uids = new java.util.LinkedHashSet<>();
			for (Map<String, Object> a : applications) uids.add(a.get("IconUid"));
			List<String> out = new ArrayList<>();
			for (Object uid : uids) out.add(obj(map("Uid", uid, "EncodedIconData", Base64.getEncoder().encodeToString(brokerIcons.get(uid)))));
			return Result.of(out);
		});
		m.on(X + "Set-BrokerApplication -InputObject (\\d+) -Enabled \\$(true|false)", (x, s) -> {
			byUid(applications, x.group(1)).put("Enabled", Boolean.parseBoolean(x.group(2)));
			return Result.of();
		});
		m.on(X + "Remove-BrokerApplication -InputObject (\\d+)", (x, s) -> {
			applications.remove(byUid(applications, x.group(1)));
			return Result.of();
		});
	}
}
