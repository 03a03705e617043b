// Stands for the server roles of the Windows stand-in (DHCP, DNS, local accounts, Hyper-V, Exchange): their state and the cmdlets that read and change it.
package net.garnelia.stubs;

import static net.garnelia.stubs.WindowsServerModel.S;
import static net.garnelia.stubs.WindowsServerModel.map;
import static net.garnelia.stubs.WindowsServerModel.obj;
import static net.garnelia.stubs.WindowsServerModel.objs;
import static net.garnelia.stubs.WindowsServerModel.ps;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.garnelia.stubs.WindowsServerModel.PSException;
import net.garnelia.stubs.WindowsServerModel.Result;
import net.garnelia.stubs.WindowsServerModel.Str;

/**
 * The role state of the stand-in's server and the command forms that work on it. Each list
 * holds rows as the cmdlets return them; the changing cmdlets edit those rows.
 */
public class WindowsServerRoles {
	/** A PowerShell single-quoted string ('' for a quote). */
	static final String Q = "'((?:[^']|'')*)'";

	public final List<Map<String, Object>> dhcpScopes = new ArrayList<>();
	public final List<Map<String, Object>> dhcpExclusions = new ArrayList<>();
	public final List<Map<String, Object>> dhcpLeases = new ArrayList<>();
	public final List<Map<String, Object>> dhcpFilters = new ArrayList<>();
	public final List<Map<String, Object>> dhcpOptions = new ArrayList<>();

	public final List<Map<String, Object>> dnsZones = new ArrayList<>();
	public final List<Map<String, Object>> dnsRecords = new ArrayList<>();
	public int dnsCacheClears;

	/** Local users: name to properties (FullName, Description, UserFlags, PasswordExpired, Password). */
	public final Map<String, Map<String, Object>> localUsers = new LinkedHashMap<>();
	/** Local groups: name to description and members. */
	public final Map<String, Map<String, Object>> localGroups = new LinkedHashMap<>();

	public final List<Map<String, Object>> vms = new ArrayList<>();

	public final List<Map<String, Object>> distributionGroups = new ArrayList<>();
	public final List<Map<String, Object>> mailboxes = new ArrayList<>();
	public final List<Map<String, Object>> queues = new ArrayList<>();
	public final List<Map<String, Object>> messages = new ArrayList<>();
	/** Messages removed, with whether a non-delivery report was sent: "identity: true". */
	public final List<String> removedMessages = new ArrayList<>();

	private final WindowsServerModel m;

	public WindowsServerRoles(WindowsServerModel model) {
		this.m = model;
		seed();
		dhcp();
		dns();
		localAccounts();
		hyperV();
		exchange();
	}

	static String q(String body) {
		return body.replace("''", "'");
	}

	private void seed() {
		dhcpScopes.add(map("Name", "Office", "ScopeId", new Str("192.168.10.0"), "SubnetMask", new Str("255.255.255.0"), "StartRange", new Str("192.168.10.50"),
				"EndRange", new Str("192.168.10.200"), "State", "Active", "ipv", 4));
		dhcpScopes.add(map("Name", "Lab", "Prefix", new Str("fd00:10::"), "StartRange", new Str("fd00:10::1"), "EndRange", new Str("fd00:10::ffff"), "State", "Active", "ipv", 6));
		dhcpExclusions.add(map("ScopeId", new Str("192.168.10.0"), "StartRange", new Str("192.168.10.50"), "EndRange", new Str("192.168.10.59"), "ipv", 4));
		dhcpLeases.add(lease("192.168.10.61", "00-15-5d-0a-01-01", "laptop01.garnelia.test", true));
		dhcpLeases.add(lease("192.168.10.62", "00-15-5d-0a-01-02", "printer02.garnelia.test", true));
		dhcpLeases.add(map("IPAddress", new Str("fd00:10::25"), "Prefix", new Str("fd00:10::"), "ClientId", null, "HostName", "lab-pc01.garnelia.test", "AddressState", "Active",
				"LeaseExpiryTime", new Date(System.currentTimeMillis() + 8L * 86400000), "ClientDuid", "00-01-00-01-2a-3b-4c-5d-00-15-5d-0a-02-01", "Iaid", 83891549L, "Name", null, "ipv", 6));
		dhcpFilters.add(map("List", "Deny", "MacAddress", "00-15-5d-99-99-99", "Description", "Rogue device", "ipv", 4));
		dhcpOptions.add(map("OptionId", 3, "Name", "Router", "Type", "IPv4Address", "Value", List.of("192.168.10.1"), "ScopeId", new Str("192.168.10.0")));
		dhcpOptions.add(map("OptionId", 6, "Name", "DNS Servers", "Type", "IPv4Address", "Value", List.of("192.168.10.2", "192.168.10.3"), "ScopeId", null));
		dhcpOptions.add(map("OptionId", 15, "Name", "DNS Domain Name", "Type", "String", "Value", List.of("garnelia.test"), "ScopeId", null));
		dhcpOptions.add(map("OptionId", 23, "Name", "DNS Recursive Name Server IPv6 Address List", "Type", "IPv6Address", "Value", List.of("fd00:10::2"), "ScopeId", null, "ipv", 6));

		zone(m.dnsDomain, false);
		zone("10.168.192.in-addr.arpa", true);
		record(m.dnsDomain, "winsrv01." + m.dnsDomain, "A", "192.168.10.2", null, 0);
		record(m.dnsDomain, "www." + m.dnsDomain, "CNAME", "winsrv01." + m.dnsDomain + ".", null, 0);
		record(m.dnsDomain, m.dnsDomain, "MX", "[10] mail." + m.dnsDomain + ".", "mail." + m.dnsDomain + ".", 10);
		record("branch." + m.dnsDomain, "printer.branch." + m.dnsDomain, "A", "192.168.20.9", null, 0);
		record("10.168.192.in-addr.arpa", "2.10.168.192.in-addr.arpa", "PTR", "winsrv01." + m.dnsDomain + ".", null, 0);

		localUsers.put("Administrator", map("FullName", "", "Description", "Built-in account for administering the computer/domain", "UserFlags", 66049, "PasswordExpired", 0));
		localUsers.put("Guest", map("FullName", "", "Description", "Built-in account for guest access to the computer/domain", "UserFlags", 66083, "PasswordExpired", 0));
		localUsers.put("jsmith", map("FullName", "John Smith", "Description", "Help desk", "UserFlags", 513, "PasswordExpired", 0));
		localGroups.put("Administrators", map("Description", "Administrators have complete and unrestricted access to the computer/domain", "Members", new ArrayList<>(List.of("Administrator"))));
		localGroups.put("Remote Desktop Users", map("Description", "Members in this group are granted the right to logon remotely", "Members", new ArrayList<>(List.of("jsmith"))));
		localGroups.put("Users", map("Description", "Users are prevented from making accidental or intentional system-wide changes", "Members", new ArrayList<>(List.of("jsmith"))));

		vms.add(vm("web01", "Running", 2, 2147483648L));
		vms.add(vm("db01", "Off", 4, 4294967296L));
	}

	private Map<String, Object> lease(String ip, String mac, String host, boolean active) {
		return map("IPAddress", new Str(ip), "ScopeId", new Str("192.168.10.0"), "ClientId", mac, "HostName", host, "AddressState", active ? "Active" : "ActiveReservation",
				"LeaseExpiryTime", active ? new Date(System.currentTimeMillis() + 8L * 86400000) : null, "ClientDuid", null, "Iaid", null, "Name", null, "ipv", 4);
	}

	private void zone(String name, boolean reverse) {
		dnsZones.add(map("__CLASS", "MicrosoftDNS_Zone", "Name", name, "ContainerName", name, "Reverse", reverse, "ZoneType", 1, "DnsServerName", m.computerName.toLowerCase(Locale.ROOT) + "." + m.dnsDomain));
	}

	public Map<String, Object> record(String domain, String owner, String type, String data, String mailExchange, int preference) {
		Map<String, Object> r = map("__CLASS", "MicrosoftDNS_" + type + "Type", "OwnerName", owner, "DomainName", domain, "ContainerName", zoneOf(domain),
				"RecordData", data, "RecordType", type, "PSComputerName", m.computerName, "TTL", 3600);
		if (mailExchange != null) {
			r.put("MailExchange", mailExchange);
			r.put("Preference", preference);
		}
		dnsRecords.add(r);
		return r;
	}

	private String zoneOf(String domain) {
		for (Map<String, Object> z : dnsZones) {
			String name = (String) z.get("Name");
			if (domain.equalsIgnoreCase(name) || domain.toLowerCase(Locale.ROOT).endsWith("." + name.toLowerCase(Locale.ROOT))) return name;
		}
		return domain;
	}

	private Map<String, Object> vm(String name, String state, int cpus, long memory) {
		return map("Name", name, "Id", UUID.nameUUIDFromBytes(name.getBytes()).toString(), "VMId", UUID.nameUUIDFromBytes(name.getBytes()).toString(), "ComputerName", m.computerName,
				"State", state, "ReplicationState", state.equals("Running") ? "Replicating" : "Disabled", "CPUUsage", state.equals("Running") ? 7 : 0,
				"Uptime", state.equals("Running") ? Duration.ofHours(26).plusMinutes(3) : Duration.ZERO,
				"IntegrationServicesState", "Up to date", "MemoryStartup", memory, "MemoryAssigned", state.equals("Running") ? memory : 0L, "MemoryMinimum", 536870912L,
				"MemoryMaximum", 1099511627776L, "MemoryDemand", state.equals("Running") ? memory / 2 : 0L, "MemoryStatus", "", "DynamicMemoryEnabled", false,
				"ProcessorCount", cpus, "Generation", 2, "Version", "9.0");
	}

	// ---- DHCP ----

	private List<Map<String, Object>> inScope(List<Map<String, Object>> rows, int ipv, String key) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> r : rows) {
			if (!r.get("ipv").equals(ipv)) continue;
			if (key == null) { out.add(r); continue; }
			Object scope = r.get(ipv == 4 ? "ScopeId" : "Prefix");
			if (scope instanceof Str && ((Str) scope).text.equals(key)) out.add(r);
		}
		return out;
	}

	private Map<String, Object> scope(int ipv, String key) {
		List<Map<String, Object>> s = inScope(dhcpScopes, ipv, key);
		if (s.isEmpty()) throw new PSException("Failed to get information for scope " + key + ". The specified DHCP scope does not exist.");
		return s.get(0);
	}

	/** An IPv4 or IPv6 address as a number, or null when the text is no address of that version. */
	static BigInteger address(String text, int ipv) {
		if (ipv == 4) {
			if (!text.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return null;
			long v = 0;
			for (String octet : text.split("\\.")) {
				if (Integer.parseInt(octet) > 255) return null;
				v = v * 256 + Integer.parseInt(octet);
			}
			return BigInteger.valueOf(v);
		}
		try {
			return text.contains(":") ? new BigInteger(1, InetAddress.getByName(text).getAddress()) : null;
		} catch (UnknownHostException e) {
			return null;
		}
	}

	private static List<Map<String, Object>> strip(List<Map<String, Object>> rows) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> r : rows) {
			Map<String, Object> c = new LinkedHashMap<>(r);
			c.remove("ipv");
			out.add(c);
		}
		return out;
	}

	private void dhcp() {
		m.on("Get-DhcpServerVersion", (x, s) -> Result.of(obj(map("MajorVersion", 10, "MinorVersion", 0))));
		m.on("Get-DhcpServerv([46])Scope", (x, s) -> Result.of(objs(strip(inScope(dhcpScopes, Integer.parseInt(x.group(1)), null)))));
		m.on("Get-DhcpServerv([46])ExclusionRange -(?:ScopeId|Prefix) (\\S+)", (x, s) -> {
			int v = Integer.parseInt(x.group(1));
			scope(v, x.group(2));
			return Result.of(objs(strip(inScope(dhcpExclusions, v, x.group(2)))));
		});
		m.on("Add-DhcpServerv([46])ExclusionRange -(ScopeId|Prefix) (\\S+) -EndRange " + Q + " -StartRange " + Q, (x, s) -> {
			int v = Integer.parseInt(x.group(1));
			Map<String, Object> sc = scope(v, x.group(3));
			BigInteger start = address(q(x.group(5)), v), end = address(q(x.group(4)), v);
			if (start == null || end == null) throw new PSException("Cannot convert value \"" + (start == null ? q(x.group(5)) : q(x.group(4))) + "\" to type \"System.Net.IPAddress\". Error: \"An invalid IP address was specified.\"");
			if (start.compareTo(end) > 0 || start.compareTo(address(sc.get("StartRange").toString(), v)) < 0 || end.compareTo(address(sc.get("EndRange").toString(), v)) > 0)
				throw new PSException("Failed to add exclusion range " + q(x.group(5)) + "-" + q(x.group(4)) + " on DHCP server " + m.computerName + ". The specified IP address range is not within the scope's IP address range.");
			dhcpExclusions.add(map(x.group(2), new Str(x.group(3)), "StartRange", new Str(q(x.group(5))), "EndRange", new Str(q(x.group(4))), "ipv", v));
			return Result.of();
		});
		m.on("Remove-DhcpServerv([46])ExclusionRange -(?:ScopeId|Prefix) (\\S+) -EndRange (\\S+) -StartRange (\\S+)", (x, s) -> {
			if (!dhcpExclusions.removeIf(e -> e.get("ipv").equals(Integer.parseInt(x.group(1))) && ((Str) e.get("StartRange")).text.equals(x.group(4)) && ((Str) e.get("EndRange")).text.equals(x.group(3))))
				throw new PSException("Failed to delete exclusion range " + x.group(4) + "-" + x.group(3) + ". The specified IP address range does not exist.");
			return Result.of();
		});
		m.on("Get-DhcpServerv([46])Lease -(?:ScopeId|Prefix) (\\S+)", (x, s) -> Result.of(objs(strip(inScope(dhcpLeases, Integer.parseInt(x.group(1)), x.group(2))))));
		m.on("Remove-DhcpServerv([46])Lease -IPAddress (\\S+)", (x, s) -> {
			if (!dhcpLeases.removeIf(l -> ((Str) l.get("IPAddress")).text.equals(x.group(2)) && l.get("LeaseExpiryTime") != null))
				throw new PSException("Failed to get lease information for IP address " + x.group(2) + ".");
			return Result.of();
		});
		m.on("Get-DhcpServerv([46])Reservation -(?:ScopeId|Prefix) (\\S+)", (x, s) -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> l : inScope(dhcpLeases, Integer.parseInt(x.group(1)), x.group(2)))
				if (l.get("LeaseExpiryTime") == null) out.add(map("IPAddress", l.get("IPAddress"), "ScopeId", l.get("ScopeId"), "ClientId", l.get("ClientId"), "Name", l.get("Name"), "Type", "Both", "Description", ""));
			return Result.of(objs(out));
		});
		m.on("Add-DhcpServerv([46])Reservation -(?:ScopeId|Prefix) (\\S+) -IPAddress (\\S+) (?:-ClientId (\\S+)|-ClientDuid (\\S+) -Iaid (\\S+)) -Name " + S, (x, s) -> {
			int v = Integer.parseInt(x.group(1));
			scope(v, x.group(2));
			Map<String, Object> found = null;
			for (Map<String, Object> l : dhcpLeases)
				if (((Str) l.get("IPAddress")).text.equals(x.group(3))) found = l;
			if (found != null && found.get("LeaseExpiryTime") == null) throw new PSException("Failed to add reservation for " + x.group(3) + ". The specified IP address or hardware address is being used by another client.");
			if (found == null) {
				found = lease(x.group(3), x.group(4), null, false);
				dhcpLeases.add(found);
			}
			found.put("LeaseExpiryTime", null);
			found.put("AddressState", "ActiveReservation");
			found.put("Name", ps(x.group(7)));
			return Result.of();
		});
		m.on("Remove-DhcpServerv([46])Reservation -IPAddress (\\S+)", (x, s) -> {
			if (!dhcpLeases.removeIf(l -> ((Str) l.get("IPAddress")).text.equals(x.group(2)) && l.get("LeaseExpiryTime") == null))
				throw new PSException("Failed to delete reservation " + x.group(2) + ". The specified IP address is not a reserved address.");
			return Result.of();
		});
		m.on("Get-DhcpServerv([46])Filter -List (Allow|Deny)", (x, s) -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> f : inScope(dhcpFilters, Integer.parseInt(x.group(1)), null))
				if (f.get("List").equals(x.group(2))) out.add(f);
			return Result.of(objs(strip(out)));
		});
		m.on("Add-DhcpServerv([46])Filter (?:-List (Allow|Deny) )?-MacAddress (\\S+)(?: -Description (?:" + Q + "|" + S + "))?(?: -List (Allow|Deny))?", (x, s) -> {
			String list = x.group(2) != null ? x.group(2) : x.group(6);
			String mac = x.group(3);
			if (dhcpFilters.stream().anyMatch(f -> ((String) f.get("MacAddress")).equalsIgnoreCase(mac)))
				throw new PSException("Failed to add filter for " + mac + ". The MAC address is already in a filter list.");
			String description = x.group(4) != null ? q(x.group(4)) : x.group(5) != null ? ps(x.group(5)) : "";
			dhcpFilters.add(map("List", list, "MacAddress", mac, "Description", description, "ipv", Integer.parseInt(x.group(1))));
			return Result.of();
		});
		m.on("Remove-DhcpServerv([46])Filter -MacAddress (\\S+)", (x, s) -> {
			if (!dhcpFilters.removeIf(f -> ((String) f.get("MacAddress")).equalsIgnoreCase(x.group(2))))
				throw new PSException("Failed to delete filter " + x.group(2) + ". The specified MAC address is not in a filter list.");
			return Result.of();
		});
		m.on("Get-DhcpServerv([46])OptionValue(?: -(?:ScopeId|Prefix) (\\S+))?", (x, s) -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> o : dhcpOptions) {
				Object scope = o.get("ScopeId");
				if (!o.getOrDefault("ipv", 4).equals(Integer.parseInt(x.group(1)))) continue;
				if (x.group(2) == null ? scope == null : scope != null && ((Str) scope).text.equals(x.group(2))) {
					Map<String, Object> c = new LinkedHashMap<>(o);
					c.remove("ScopeId");
					c.remove("ipv");
					out.add(c);
				}
			}
			return Result.of(objs(out));
		});
	}

	// ---- DNS ----

	private void dns() {
		m.wmiClasses.put("microsoftdns_server", () -> List.of(map("__CLASS", "MicrosoftDNS_Server", "Name", m.computerName.toLowerCase(Locale.ROOT) + "." + m.dnsDomain, "Version", 4026548744L)));
		m.wmiClasses.put("microsoftdns_zone", () -> dnsZones);
		m.wmiClasses.put("microsoftdns_domain", () -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> r : dnsRecords) {
				String d = (String) r.get("DomainName");
				if (out.stream().noneMatch(o -> o.get("Name").equals(d)) && !d.equalsIgnoreCase((String) r.get("ContainerName")))
					out.add(map("__CLASS", "MicrosoftDNS_Domain", "Name", d, "ContainerName", r.get("ContainerName")));
			}
			return out;
		});
		m.wmiClasses.put("microsoftdns_resourcerecord", () -> dnsRecords);
		m.on("Clear-DnsServerCache -Force", (x, s) -> {
			dnsCacheClears++;
			return Result.of();
		});
		m.on("Add-DnsServerResourceRecord(A|CName|MX) -ZoneName " + S + " -Name " + S + "(?: -AllowUpdateAny)? -(?:IPv4Address|HostNameAlias|MailExchange) " + S + "(?: -Preference " + S + ")?", (x, s) -> {
			String zone = ps(x.group(2));
			String name = ps(x.group(3));
			String target = ps(x.group(4));
			String owner = name.isEmpty() || name.equals("@") ? zone : name + "." + zone;
			String domain = owner.contains(".") && !owner.equalsIgnoreCase(zone) ? owner.substring(owner.indexOf('.') + 1) : zone;
			String type = x.group(1).toUpperCase(Locale.ROOT);
			if (dnsZones.stream().noneMatch(z -> ((String) z.get("Name")).equalsIgnoreCase(zone))) throw new PSException("The zone " + zone + " was not found on server " + m.computerName + ".");
			if (type.equals("A") && address(target, 4) == null) throw new PSException("Cannot convert value \"" + target + "\" to type \"System.Net.IPAddress\". Error: \"An invalid IP address was specified.\"");
			if (type.equals("MX")) record(domain, owner, "MX", "[" + ps(x.group(5)) + "] " + target, target, Integer.parseInt(ps(x.group(5))));
			else record(domain, owner, type, target, null, 0);
			return Result.of();
		});
		m.on("\\$OldObj = Get-DnsServerResourceRecord -Name " + S + " -ZoneName " + S + " -RRType (\\w+) -ComputerName " + S + ";\\$NewObj = \\$OldObj\\.Clone\\(\\);(.*)Set-DnsServerResourceRecord -NewInputObject \\$NewObj -OldInputObject \\$OldObj -ComputerName " + S + " -ZoneName " + S, (x, s) -> {
			Map<String, Object> r = findRecord(ps(x.group(2)), ps(x.group(1)), x.group(3));
			Matcher set = Pattern.compile("\\$NewObj\\.RecordData\\.(IPv4Address|MailExchange|Preference|HostNameAlias) = (?:\\[System\\.Net\\.IPAddress\\]::parse\\(" + S + "\\)|" + S + ");").matcher(x.group(5));
			while (set.find()) {
				String value = ps(set.group(2) != null ? set.group(2) : set.group(3));
				switch (set.group(1)) {
					case "IPv4Address":
						if (address(value, 4) == null) throw new PSException("Exception calling \"Parse\" with \"1\" argument(s): \"An invalid IP address was specified.\"");
						r.put("RecordData", value); break;
					case "HostNameAlias": r.put("RecordData", value); break;
					case "MailExchange": r.put("MailExchange", value); break;
					case "Preference": r.put("Preference", Integer.parseInt(value)); break;
				}
			}
			if (r.containsKey("MailExchange")) r.put("RecordData", "[" + r.get("Preference") + "] " + r.get("MailExchange"));
			return Result.of();
		});
		m.on("Remove-DnsServerResourceRecord -ZoneName " + S + " -RRType " + "(?:" + S + "|(\\w+))" + " -Name " + S + " -ComputerName " + S + " -Force", (x, s) -> {
			Map<String, Object> r = findRecord(ps(x.group(1)), ps(x.group(4)), x.group(2) != null ? ps(x.group(2)) : x.group(3));
			dnsRecords.remove(r);
			return Result.of();
		});
	}

	private Map<String, Object> findRecord(String zone, String name, String type) {
		String owner = name.isEmpty() || name.equals("@") ? zone : name + "." + zone;
		for (Map<String, Object> r : dnsRecords)
			if (((String) r.get("OwnerName")).equalsIgnoreCase(owner) && ((String) r.get("RecordType")).equalsIgnoreCase(type)) return r;
		throw new PSException("Failed to get " + name + " record in " + zone + " zone on " + m.computerName + " server.");
	}

	// ---- local users and groups (ADSI WinNT provider, Win32_Group) ----

	private Map<String, Object> userRow(String name) {
		Map<String, Object> u = localUsers.get(name);
		return map("Name", List.of(name), "FullName", List.of(u.get("FullName")), "Description", List.of(u.get("Description")), "UserFlags", List.of(u.get("UserFlags")),
				"PasswordExpired", List.of(u.get("PasswordExpired")), "SchemaClassName", "User", "Path", "WinNT://" + m.netbiosDomain + "/" + m.computerName + "/" + name);
	}

	private Map<String, Object> groupRow(String name) {
		return map("__CLASS", "Win32_Group", "Name", name, "Description", localGroups.get(name).get("Description"), "Caption", m.computerName + "\\" + name,
				"Domain", m.computerName, "LocalAccount", true, "SID", "S-1-5-32-" + (544 + new ArrayList<>(localGroups.keySet()).indexOf(name)));
	}

	private String user(String name) {
		for (String u : localUsers.keySet())
			if (u.equalsIgnoreCase(name)) return u;
		throw new PSException("The user name could not be found.");
	}

	private String group(String name) {
		for (String g : localGroups.keySet())
			if (g.equalsIgnoreCase(name)) return g;
		throw new PSException("The group name could not be found.");
	}

	@SuppressWarnings("unchecked")
	private List<String> members(String group) {
		return (List<String>) localGroups.get(group).get("Members");
	}

	/** ADSI property changes on an object held in $c, in script order. */
	private void applyAdsi(Map<String, Object> target, String script) {
		Matcher put = Pattern.compile("\\$c\\.(?:Put\\(" + S + ", " + S + "\\)|SetPassword\\(" + S + "\\)|UserFlags\\.value = (?:(\\d+)|\\$c\\.UserFlags\\.value -b(or|and) (\\d+))|(AccountDisabled|PasswordExpired|IsAccountLocked) = (\\d+))", Pattern.CASE_INSENSITIVE).matcher(script);
		while (put.find()) {
			if (put.group(1) != null) target.put(ps(put.group(1)).equalsIgnoreCase("description") ? "Description" : ps(put.group(1)), ps(put.group(2)));
			else if (put.group(3) != null) target.put("Password", ps(put.group(3)));
			else if (put.group(4) != null) target.put("UserFlags", Integer.parseInt(put.group(4)));
			else if (put.group(5) != null) {
				int flags = (Integer) target.getOrDefault("UserFlags", 513);
				int v = Integer.parseInt(put.group(6));
				target.put("UserFlags", put.group(5).equalsIgnoreCase("or") ? flags | v : flags & v);
			} else if (put.group(7).equalsIgnoreCase("AccountDisabled")) {
				int flags = (Integer) target.getOrDefault("UserFlags", 513);
				target.put("UserFlags", Integer.parseInt(put.group(8)) != 0 ? flags | 2 : flags & ~2);
			} else if (put.group(7).equalsIgnoreCase("PasswordExpired")) target.put("PasswordExpired", Integer.parseInt(put.group(8)));
		}
	}

	private void localAccounts() {
		m.wmiClasses.put("win32_group", () -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (String g : localGroups.keySet()) out.add(groupRow(g));
			return out;
		});
		m.on("\\$env:ComputerName", (x, s) -> Result.of(WindowsServerModel.value(null, m.computerName)));
		m.on("\\(\\[adsi\\]\"WinNT://\\$env:COMPUTERNAME\"\\)\\.Children \\| Where \\{\\$_\\.SchemaClassName -eq 'user'\\}", (x, s) -> {
			List<String> out = new ArrayList<>();
			for (String u : localUsers.keySet()) out.add(obj(userRow(u)));
			return Result.of(out);
		});
		m.on("get-wmiobject win32_useraccount -filter " + S, (x, s) -> {
			Matcher like = Pattern.compile("name like '%(.*)%'", Pattern.CASE_INSENSITIVE).matcher(ps(x.group(1)));
			if (!like.matches()) throw new PSException("Invalid query");
			List<String> out = new ArrayList<>();
			for (String u : localUsers.keySet())
				if (u.toLowerCase(Locale.ROOT).contains(like.group(1).toLowerCase(Locale.ROOT)))
					out.add(obj(map("__CLASS", "Win32_UserAccount", "Name", u, "Domain", m.computerName, "Caption", m.computerName + "\\" + u, "LocalAccount", true)));
			return Result.of(out);
		});
		m.on("Get-WmiObject -Class Win32_Group -NameSpace " + S + " -Filter " + S, (x, s) -> Result.of(objs(m.query(ps(x.group(1)), "select * from Win32_Group where " + ps(x.group(2))))));
		// new user
		m.on("\\$c = \\(\\[adsi\\]\"WinNT://\\$env:COMPUTERNAME\"\\)\\.Create\\(\"User\", " + S + "\\);(.*\\$c\\.SetInfo\\(\\))", (x, s) -> {
			String name = ps(x.group(1));
			if (localUsers.keySet().stream().anyMatch(u -> u.equalsIgnoreCase(name))) throw new PSException("Exception calling \"SetInfo\" with \"0\" argument(s): \"The account already exists.\"");
			Map<String, Object> u = map("FullName", "", "Description", "", "UserFlags", 513, "PasswordExpired", 0);
			applyAdsi(u, x.group(2));
			localUsers.put(name, u);
			m.passwords.put(name, (String) u.getOrDefault("Password", ""));
			return Result.of();
		});
		// edit user (and rename)
		m.on("\\$c = \\[adsi\\]\\(\"WinNT://\\$env:COMPUTERNAME/\" \\+ " + S + "\\);(.*\\$c\\.SetInfo\\(\\))", (x, s) -> {
			String name = user(ps(x.group(1)));
			Map<String, Object> u = localUsers.get(name);
			applyAdsi(u, x.group(2));
			Matcher rename = Pattern.compile("\\$c\\.psbase\\.rename\\(" + S + "\\)").matcher(x.group(2));
			if (rename.find()) {
				localUsers.remove(name);
				localUsers.put(ps(rename.group(1)), u);
			}
			return Result.of();
		});
		// reset password
		m.on("\\(\\[adsi\\]\\(\"WinNT://\\$env:COMPUTERNAME/\" \\+ " + S + "\\)\\)\\.SetPassword\\(" + S + "\\)(?: > \\$null)?", (x, s) -> {
			String name = user(ps(x.group(1)));
			m.passwords.put(name, ps(x.group(2)));
			return Result.of();
		});
		m.on("\\(\\[adsi\\]\"WinNT://\\$env:COMPUTERNAME\"\\)\\.Delete\\(\"(user|group)\", " + S + "\\) > \\$null", (x, s) -> {
			if (x.group(1).equalsIgnoreCase("user")) {
				String name = user(ps(x.group(2)));
				localUsers.remove(name);
				for (Map<String, Object> g : localGroups.values()) ((List<?>) g.get("Members")).remove(name);
			} else localGroups.remove(group(ps(x.group(2))));
			return Result.of();
		});
		// group members (GetRelated on the group found by filter)
		m.on("\\$c = Get-WmiObject -Class \"Win32_Group\" -NameSpace " + S + " -Filter " + S + ";\\$c\\.GetRelated\\(\"Win32_UserAccount\"\\)", (x, s) -> {
			Matcher name = Pattern.compile("Name='((?:[^']|'')*)'").matcher(ps(x.group(2)));
			if (!name.find()) throw new PSException("Invalid filter");
			List<String> out = new ArrayList<>();
			for (String u : members(group(q(name.group(1)))))
				out.add(obj(map("__CLASS", "Win32_UserAccount", "Name", u, "Domain", m.computerName, "Caption", m.computerName + "\\" + u, "LocalAccount", true)));
			return Result.of(out);
		});
		// new group
		m.on("\\$c = \\(\\[adsi\\]\"WinNT://\\$env:COMPUTERNAME\"\\)\\.Create\\(\"Group\", " + S + "\\)(.*)", (x, s) -> {
			String name = ps(x.group(1));
			if (localGroups.keySet().stream().anyMatch(g -> g.equalsIgnoreCase(name))) throw new PSException("Exception calling \"SetInfo\" with \"0\" argument(s): \"The specified local group already exists.\"");
			Map<String, Object> g = map("Description", "", "Members", new ArrayList<String>());
			localGroups.put(name, g);
			groupChanges(name, x.group(2));
			return Result.of();
		});
		// edit group: $c = [adsi]"WinNT://SERVER/NAME,group";...
		m.on("\\$c = \\[adsi\\]\"WinNT://[^/\"]+/([^,\"]+),group\"(.*)", (x, s) -> {
			String name = group(ps(x.group(1)));
			groupChanges(name, x.group(2));
			return Result.of();
		});
		// add a member to the group named in the path
		m.on("\\$c = \\[adsi\\]\"WinNT://[^/\"]+/([^\"]+)\";\\$c\\.psbase\\.Invoke\\(\"Add\", \\(\\[adsi\\]\"WinNT://([^\"]+)\"\\)\\.path\\)", (x, s) -> {
			String name = group(ps(x.group(1)));
			String member = ps(x.group(2));
			member = member.substring(member.lastIndexOf('/') + 1).replaceAll(",user$", "");
			members(name).add(user(member));
			return Result.of();
		});
	}

	private void groupChanges(String name, String script) {
		Map<String, Object> g = localGroups.get(name);
		Matcher d = Pattern.compile("\\$c\\.Put\\(\"description\", " + S + "\\)").matcher(script);
		while (d.find()) g.put("Description", ps(d.group(1)));
		Matcher add = Pattern.compile("\\$c\\.(Add|Remove)\\(\\(\\[adsi\\]" + S + "\\)\\.path\\)").matcher(script);
		while (add.find()) {
			String member = ps(add.group(2)).replaceAll(",user$", "");
			member = user(member.substring(member.lastIndexOf('/') + 1));
			if (add.group(1).equals("Add")) {
				if (!members(name).contains(member)) members(name).add(member);
			} else members(name).remove(member);
		}
		Matcher rename = Pattern.compile("\\$c\\.Rename\\(" + S + "\\)").matcher(script);
		if (rename.find()) {
			localGroups.remove(name);
			localGroups.put(ps(rename.group(1)), g);
		}
	}

	// ---- Hyper-V ----

	private Map<String, Object> vmById(String id) {
		for (Map<String, Object> v : vms)
			if (v.get("Id").toString().equalsIgnoreCase(id)) return v;
		throw new PSException("Hyper-V was unable to find a virtual machine with ID \"" + id + "\".");
	}

	private void setState(Map<String, Object> v, String state) {
		v.put("State", state);
		boolean running = state.equals("Running");
		v.put("CPUUsage", running ? 5 : 0);
		v.put("MemoryAssigned", running || state.equals("Paused") ? v.get("MemoryStartup") : 0L);
		v.put("Uptime", running ? Duration.ofMinutes(1) : Duration.ZERO);
	}

	/** The screen of a running machine as Hyper-V hands it out: RGB565, little-endian, a desktop over a taskbar. */
	private static byte[] thumbnail(Map<String, Object> v, int width, int height) {
		int desktop = (v.get("Name").hashCode() & 0x7bef) | 0x0010;
		byte[] image = new byte[width * height * 2];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int color = y >= height - Math.max(1, height / 10) ? 0x2104 : desktop;
				image[(y * width + x) * 2] = (byte) color;
				image[(y * width + x) * 2 + 1] = (byte) (color >> 8);
			}
		return image;
	}

	/** A guest key-value pair as the KVP exchange component lists it. */
	private static String kvp(String name, String data) {
		return "<INSTANCE CLASSNAME=\"Msvm_KvpExchangeDataItem\"><PROPERTY NAME=\"Data\" TYPE=\"string\"><VALUE>" + WindowsServerModel.xml(data)
				+ "</VALUE></PROPERTY><PROPERTY NAME=\"Name\" TYPE=\"string\"><VALUE>" + name + "</VALUE></PROPERTY><PROPERTY NAME=\"Source\" TYPE=\"uint16\"><VALUE>2</VALUE></PROPERTY></INSTANCE>";
	}

	private void hyperV() {
		m.on("\\$arg1 = Get-CimInstance -ComputerName " + S + " -Namespace " + S + " -ClassName Msvm_VirtualSystemSettingData -Filter \"InstanceID='Microsoft:([^']*)'\" ; \\$c = Get-CimInstance -ComputerName "
				+ S + " -Namespace " + S + " -Query \"select \\* from Msvm_VirtualSystemManagementService\";Invoke-CimMethod -ComputerName " + S
				+ " -InputObject \\$c -MethodName GetVirtualSystemThumbnailImage -Arguments @\\{\\s*WidthPixels = (\\d+); HeightPixels = (\\d+) ; TargetSystem = \\[CimInstance\\]\\$arg1;\\}", (x, s) -> {
			if (!ps(x.group(2)).equalsIgnoreCase("root\\virtualization\\v2")) throw new PSException("Invalid namespace");
			Map<String, Object> v = vmById(x.group(3));
			boolean on = v.get("State").equals("Running") || v.get("State").equals("Paused");
			return Result.of(obj(map("ImageData", on ? thumbnail(v, Integer.parseInt(x.group(7)), Integer.parseInt(x.group(8))) : null, "ReturnValue", on ? 0 : 32775)));
		});
		m.associators("ASSOCIATORS OF \\{Msvm_ComputerSystem\\.CreationClassName=\"Msvm_ComputerSystem\",Name=\"([^\"]+)\"\\} Where AssocClass=Msvm_SystemDevice ResultClass=Msvm_KvpExchangeComponent", x -> {
			Map<String, Object> v = vmById(x.group(1));
			List<String> items = new ArrayList<>();
			if (v.get("State").equals("Running")) {
				items.add(kvp("FullyQualifiedDomainName", v.get("Name") + "." + m.dnsDomain));
				items.add(kvp("OSName", "Windows Server 2019 Datacenter"));
				items.add(kvp("NetworkAddressIPv4", "192.168.10.80"));
			}
			return List.of(map("__CLASS", "Msvm_KvpExchangeComponent", "ElementName", "Key-Value Pair Exchange", "GuestIntrinsicExchangeItems", items));
		});
		m.on("Import-Module FailoverClusters; Get-ClusterNode \\| ForEach-Object \\{Get-VM -ComputerName \\$_ \\}",
				(x, s) -> Result.error("The term 'Get-ClusterNode' is not recognized as the name of a cmdlet, function, script file, or operable program."));
		m.on("Get-VM", (x, s) -> Result.of(objs(vms)));
		m.on("Get-VM -Id " + S + " -ComputerName " + S + "(?: \\| ([^;]*))?", (x, s) -> {
			Map<String, Object> v = vmById(ps(x.group(1)));
			String action = x.group(3);
			if (action == null) return Result.of(obj(v));
			String state = (String) v.get("State");
			// the cmdlet's own name: Suspend-VM is not Suspend-VMReplication
			String cmdlet = action.split(" ")[0];
			if (cmdlet.equals("Suspend-VMReplication")) v.put("ReplicationState", "Suspended");
			else if (cmdlet.equals("Resume-VMReplication")) v.put("ReplicationState", "Replicating");
			else if (cmdlet.equals("Stop-VMReplication")) v.put("ReplicationState", "Disabled");
			else if (action.startsWith("Start-VM")) {
				if (state.equals("Running")) throw new PSException("The virtual machine is already running.");
				setState(v, "Running");
			} else if (action.startsWith("Stop-VM -TurnOff")) setState(v, "Off");
			else if (action.startsWith("Stop-VM")) {
				if (!state.equals("Running")) throw new PSException("The virtual machine is not running.");
				setState(v, "Off");
			} else if (action.startsWith("Suspend-VM")) setState(v, "Paused");
			else if (action.startsWith("Resume-VM")) setState(v, "Running");
			else if (action.startsWith("Restart-VM")) setState(v, "Running");
			else if (action.startsWith("Get-VMNetworkAdapter"))
				return Result.of(obj(map("Name", "Network Adapter", "IPAddresses", state.equals("Running") ? List.of("192.168.10.80", "fe80::1") : List.of(), "SwitchName", "External", "MacAddress", "00155D0A0150")));
			else if (action.startsWith("Get-VMIntegrationService")) {
				List<String> out = new ArrayList<>();
				for (String n : new String[] { "Guest Service Interface", "Heartbeat", "Key-Value Pair Exchange", "Shutdown", "Time Synchronization", "VSS" }) {
					@SuppressWarnings("unchecked")
					Map<String, Boolean> enabled = (Map<String, Boolean>) v.computeIfAbsent("integration", k -> new LinkedHashMap<String, Boolean>());
					out.add(obj(map("Name", n, "Enabled", enabled.getOrDefault(n, !n.equals("Guest Service Interface")), "VMName", v.get("Name"))));
				}
				return Result.of(out);
			} else if (action.startsWith("Set-VM")) {
				Matcher set = Pattern.compile("Set-VM -Confirm:\\$false -NewVMName " + S + " -ProcessorCount (\\d+) -Memory(Maximum|Startup)Bytes (\\d+)MB").matcher(action);
				if (!set.matches()) throw new PSException("A parameter cannot be found that matches the parameter name.");
				if (state.equals("Running")) throw new PSException("The operation cannot be performed while the virtual machine is in its current state.");
				v.put("Name", ps(set.group(1)));
				v.put("ProcessorCount", Integer.parseInt(set.group(2)));
				v.put("Memory" + set.group(3), Long.parseLong(set.group(4)) * 1048576L);
			} else if (action.matches("(Enable|Disable)-VMIntegrationService -Confirm:\\$false -Name .*")) {
				@SuppressWarnings("unchecked")
				Map<String, Boolean> enabled = (Map<String, Boolean>) v.computeIfAbsent("integration", k -> new LinkedHashMap<String, Boolean>());
				for (Object n : WindowsServerModel.args(action.replaceFirst(".* -Name ", ""))) enabled.put((String) n, action.startsWith("Enable"));
			} else throw new PSException("The term '" + action.split(" ")[0] + "' is not recognized as the name of a cmdlet.");
			return Result.of();
		});
		// separate Enable/Disable pipelines in one script
		m.on("(Get-VM -Id " + S + " -ComputerName " + S + " \\| (?:Enable|Disable)-VMIntegrationService[^;]*);(Get-VM .*)", (x, s) -> {
			Result first = m.run(x.group(1), s);
			if (first.error != null) return first;
			return m.run(x.group(4), s);
		});
	}
	// ---- Exchange (commands run in an implicit remoting session) ----

	private Map<String, Object> mailbox(String identity) {
		for (Map<String, Object> mb : mailboxes)
			if (identity.equalsIgnoreCase((String) mb.get("Alias")) || identity.equalsIgnoreCase((String) mb.get("Identity")) || identity.equalsIgnoreCase((String) mb.get("PrimarySmtpAddress")))
				return mb;
		throw new PSException("The operation couldn't be performed because object '" + identity + "' couldn't be found on 'dc01." + m.dnsDomain + "'.");
	}

	private Map<String, Object> distributionGroup(String identity) {
		for (Map<String, Object> g : distributionGroups)
			if (identity.equalsIgnoreCase((String) g.get("Alias")) || identity.equalsIgnoreCase((String) g.get("Identity")) || identity.equalsIgnoreCase((String) g.get("DisplayName")))
				return g;
		throw new PSException("The operation couldn't be performed because object '" + identity + "' couldn't be found on 'dc01." + m.dnsDomain + "'.");
	}

	private Map<String, Object> newMailbox(String alias, String name) {
		String smtp = alias + "@" + m.dnsDomain;
		Map<String, Object> mb = map("Identity", m.dnsDomain + "/Users/" + name, "DisplayName", name, "Alias", alias, "PrimarySmtpAddress", smtp, "Office", "",
				"IssueWarningQuota", "Unlimited", "ProhibitSendQuota", "Unlimited", "ProhibitSendReceiveQuota", "Unlimited", "UseDatabaseQuotaDefaults", true,
				"DeliverToMailboxAndForward", false, "ForwardingAddress", null, "ForwardingSmtpAddress", null, "EmailAddresses", new ArrayList<>(List.of("SMTP:" + smtp)),
				"AutoReplyState", "Disabled", "ExternalMessage", "", "InternalMessage", "", "ItemCount", 0, "TotalItemSize", 0L, "LastLogonTime", null);
		mailboxes.add(mb);
		return mb;
	}

	/** A size given in MB ("2048mb") as Exchange shows it: "2 GB (2,147,483,648 bytes)". */
	private static String quota(String mb) {
		return size((long) (Double.parseDouble(mb.substring(0, mb.length() - 2)) * 1048576));
	}

	private static String size(long bytes) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		int u = 0;
		double size = bytes;
		while (size >= 1024 && u < units.length - 1) {
			size /= 1024;
			u++;
		}
		return new java.text.DecimalFormat("0.###").format(size) + " " + units[u] + " (" + String.format(Locale.US, "%,d", bytes) + " bytes)";
	}

	private static boolean anr(Map<String, Object> row, String text) {
		String t = text.toLowerCase(Locale.ROOT);
		for (String k : new String[] { "DisplayName", "Alias", "PrimarySmtpAddress" })
			if (row.get(k) != null && ((String) row.get(k)).toLowerCase(Locale.ROOT).startsWith(t)) return true;
		return false;
	}

	private static List<Map<String, Object>> sorted(List<Map<String, Object>> rows) {
		List<Map<String, Object>> out = new ArrayList<>(rows);
		out.sort((a, b) -> ((String) a.get("DisplayName")).compareToIgnoreCase((String) b.get("DisplayName")));
		return out;
	}

	private static void statistics(Map<String, Object> mailbox, int items, long bytes, long lastLogonAgo) {
		mailbox.put("ItemCount", items);
		mailbox.put("TotalItemSize", bytes);
		mailbox.put("LastLogonTime", new Date(System.currentTimeMillis() - lastLogonAgo));
	}

	private void exchange() {
		statistics(newMailbox("administrator", "Administrator"), 412, 61865984L, 2 * 3600000L);
		Map<String, Object> jsmith = newMailbox("jsmith", "John Smith");
		statistics(jsmith, 5230, 1292893184L, 3600000L);
		jsmith.put("Office", "Building 2");
		jsmith.put("AutoReplyState", "Enabled");
		jsmith.put("ExternalMessage", "<html><body>Out of the office until Monday.</body></html>");
		statistics(newMailbox("adavis", "Anne Davis"), 96, 7340032L, 3 * 86400000L);
		distributionGroups.add(map("Identity", m.dnsDomain + "/Users/Sales", "DisplayName", "Sales", "Alias", "sales", "PrimarySmtpAddress", "sales@" + m.dnsDomain,
				"EmailAddresses", new ArrayList<>(List.of("SMTP:sales@" + m.dnsDomain)), "Members", new ArrayList<>(List.of("jsmith"))));
		queues.add(map("Identity", "EX01\\Submission", "NextHopDomain", "Submission", "MessageCount", 1, "Status", "Ready"));
		queues.add(map("Identity", "EX01\\3", "NextHopDomain", "example.org", "MessageCount", 1, "Status", "Retry"));
		messages.add(map("Identity", "EX01\\3\\12884901889", "Queue", "EX01\\3", "FromAddress", "jsmith@" + m.dnsDomain, "Subject", "Quote for March"));
		messages.add(map("Identity", "EX01\\Submission\\12884901890", "Queue", "EX01\\Submission", "FromAddress", "adavis@" + m.dnsDomain, "Subject", "Team lunch"));

		m.on("\\$PWord = ConvertTo-SecureString -String " + S + " -AsPlainText -Force; \\$Credential = New-Object -TypeName \"System\\.Management\\.Automation\\.PSCredential\" -ArgumentList " + S
				+ ", \\$PWord ; \\$sess = New-PSSession -ConfigurationName http://schemas\\.microsoft\\.com/powershell/Microsoft\\.Exchange -ConnectionUri http://\\$env:computername/powershell\\?serialization=Full -Authentication Kerberos -Credential \\$Credential;\\$imps = Import-PSSession -DisableNameChecking -AllowClobber -Session \\$sess;(.*);Remove-PSSession -Session \\$sess", (x, s) -> {
			String password = m.passwordOf(ps(x.group(2)));
			if (password == null || !password.equals(ps(x.group(1))))
				throw new PSException("[" + m.computerName.toLowerCase(Locale.ROOT) + "] Connecting to remote server failed with the following error message : Access is denied.");
			String command = x.group(3);
			Result r = m.run("Exchange:" + command, s);
			return r;
		});
		m.on("Exchange:Get-DistributionGroup -SortBy DisplayName(?: -Anr " + S + ")?", (x, s) -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> g : sorted(distributionGroups))
				if (x.group(1) == null || anr(g, ps(x.group(1)))) out.add(g);
			return Result.of(objs(strip(out, "Members")));
		});
		m.on("Exchange:Get-DistributionGroupMember -Identity " + S, (x, s) -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Object alias : (List<?>) distributionGroup(ps(x.group(1))).get("Members")) out.add(mailbox((String) alias));
			return Result.of(objs(strip(out, "Password")));
		});
		m.on("Exchange:New-DistributionGroup -Name " + S + " -Alias " + S, (x, s) -> {
			String alias = ps(x.group(2));
			if (distributionGroups.stream().anyMatch(g -> ((String) g.get("Alias")).equalsIgnoreCase(alias))) throw new PSException("The alias \"" + alias + "\" is being used by another recipient object.");
			distributionGroups.add(map("Identity", m.dnsDomain + "/Users/" + ps(x.group(1)), "DisplayName", ps(x.group(1)), "Alias", alias, "PrimarySmtpAddress", alias + "@" + m.dnsDomain,
					"EmailAddresses", new ArrayList<>(List.of("SMTP:" + alias + "@" + m.dnsDomain)), "Members", new ArrayList<String>()));
			return Result.of();
		});
		m.on("Exchange:(Remove|Disable)-DistributionGroup -Confirm:\\$false -Identity " + S, (x, s) -> {
			distributionGroups.remove(distributionGroup(ps(x.group(2))));
			return Result.of();
		});
		m.on("Exchange:Update-DistributionGroupMember -Confirm:\\$false -Identity " + S + " -Members (.*)", (x, s) -> {
			@SuppressWarnings("unchecked")
			List<String> members = (List<String>) distributionGroup(ps(x.group(1))).get("Members");
			members.clear();
			for (Object a : WindowsServerModel.args(x.group(2))) members.add((String) mailbox((String) a).get("Alias"));
			return Result.of();
		});
		m.on("Exchange:Remove-DistributionGroupMember -Confirm:\\$false -Identity " + S + " -Member " + S, (x, s) -> {
			((List<?>) distributionGroup(ps(x.group(1))).get("Members")).remove(mailbox(ps(x.group(2))).get("Alias"));
			return Result.of();
		});
		m.on("Exchange:Set-DistributionGroup -Identity " + S + " -EmailAddresses (.*?)( -EmailAddressPolicyEnabled \\$false)?", (x, s) -> {
			Map<String, Object> g = distributionGroup(ps(x.group(1)));
			List<String> addresses = new ArrayList<>();
			for (Object a : WindowsServerModel.args(x.group(2))) addresses.add((String) a);
			g.put("EmailAddresses", addresses);
			for (String a : addresses)
				if (a.startsWith("SMTP:")) g.put("PrimarySmtpAddress", a.substring(5));
			return Result.of();
		});
		m.on("Exchange:Get-Mailbox -SortBy DisplayName \\| Select-Object -Property Identity,DisplayName,PrimarySmtpAddress -First (\\d+)(?: -Skip (\\d+))?", (x, s) -> {
			List<Map<String, Object>> all = sorted(mailboxes);
			int skip = x.group(2) == null ? 0 : Integer.parseInt(x.group(2));
			List<String> out = new ArrayList<>();
			for (int i = skip; i < all.size() && i < skip + Integer.parseInt(x.group(1)); i++)
				out.add(obj(WindowsServerModel.select(all.get(i), "Identity", "DisplayName", "PrimarySmtpAddress")));
			return Result.of(out);
		});
		m.on("Exchange:Get-Mailbox -Anr " + S + "(?: \\| Select-Object Identity,DisplayName,PrimarySmtpAddress -First (\\d+))?", (x, s) -> {
			List<String> out = new ArrayList<>();
			for (Map<String, Object> mb : sorted(mailboxes))
				if (anr(mb, ps(x.group(1)))) out.add(obj(x.group(2) == null ? mb : WindowsServerModel.select(mb, "Identity", "DisplayName", "PrimarySmtpAddress")));
			return Result.of(out);
		});
		m.on("Exchange:get-mailbox -Identity " + S, (x, s) -> Result.of(obj(mailbox(ps(x.group(1))))));
		m.on("Exchange:Get-MailboxStatistics -Identity " + S, (x, s) -> {
			Map<String, Object> mb = mailbox(ps(x.group(1)));
			return Result.of(obj(map("DisplayName", mb.get("DisplayName"), "TotalItemSize", new Str(size((Long) mb.getOrDefault("TotalItemSize", 0L))), "ItemCount", mb.getOrDefault("ItemCount", 0),
					"LastLogonTime", mb.get("LastLogonTime"))));
		});
		m.on("Exchange:Get-MailboxAutoReplyConfiguration -Identity " + S, (x, s) -> {
			Map<String, Object> mb = mailbox(ps(x.group(1)));
			return Result.of(obj(map("Identity", mb.get("Identity"), "AutoReplyState", mb.get("AutoReplyState"), "ExternalMessage", mb.get("ExternalMessage"), "InternalMessage", mb.get("InternalMessage"))));
		});
		m.on("Exchange:Set-MailboxAutoReplyConfiguration((?: -\\w+ (?:" + S + "|\\w+))*)", (x, s) -> {
			Map<String, String> a = new LinkedHashMap<>();
			Matcher p = Pattern.compile("-(\\w+) (?:" + S + "|(\\w+))").matcher(x.group(1));
			while (p.find()) a.put(p.group(1), p.group(2) != null ? ps(p.group(2)) : p.group(3));
			Map<String, Object> mb = mailbox(a.get("Identity"));
			if (a.containsKey("AutoReplyState")) mb.put("AutoReplyState", a.get("AutoReplyState").equalsIgnoreCase("disabled") ? "Disabled" : "Enabled");
			if (a.containsKey("ExternalMessage")) mb.put("ExternalMessage", a.get("ExternalMessage"));
			if (a.containsKey("InternalMessage")) mb.put("InternalMessage", a.get("InternalMessage"));
			return Result.of();
		});
		m.on("Exchange:Set-Mailbox -Identity " + S + "(.*)", (x, s) -> {
			Map<String, Object> mb = mailbox(ps(x.group(1)));
			Matcher p = Pattern.compile("-(\\w+) (?:((?:" + S + ",)*" + S + ")|(\\$\\w+|[\\w.]+))").matcher(x.group(2));
			while (p.find()) {
				if (p.group(1).equals("EmailAddresses")) {
					List<String> addresses = new ArrayList<>();
					for (Object a : WindowsServerModel.args(p.group(2))) addresses.add((String) a);
					mb.put("EmailAddresses", addresses);
					for (String a : addresses)
						if (a.startsWith("SMTP:")) mb.put("PrimarySmtpAddress", a.substring(5));
					continue;
				}
				Object v = p.group(2) != null ? ps(p.group(2).substring(1, p.group(2).length() - 1)) : p.group(5).equalsIgnoreCase("$NULL") ? null : p.group(5).equalsIgnoreCase("$true") ? (Object) true
						: p.group(5).equalsIgnoreCase("$false") ? (Object) false : p.group(5).equalsIgnoreCase("unlimited") ? "Unlimited" : p.group(5);
				if (p.group(1).endsWith("Quota") && v instanceof String && ((String) v).matches("(?i)\\d+(\\.\\d+)?mb")) v = quota((String) v);
				mb.put(p.group(1).equals("ForwardingSMTPAddress") ? "ForwardingSmtpAddress" : p.group(1), v);
			}
			return Result.of();
		});
		m.on("Exchange:(Disable|Remove)-Mailbox -Confirm:\\$false -Identity " + S, (x, s) -> {
			mailboxes.remove(mailbox(ps(x.group(2))));
			return Result.of();
		});
		m.on("Exchange:\\$pw = \\(ConvertTo-SecureString -String " + S + " -AsPlainText -Force\\);New-Mailbox((?: -\\w+ " + S + ")*) -Password \\$pw", (x, s) -> {
			Map<String, String> a = new LinkedHashMap<>();
			Matcher p = Pattern.compile("-(\\w+) " + S).matcher(x.group(2));
			while (p.find()) a.put(p.group(1), ps(p.group(2)));
			if (mailboxes.stream().anyMatch(mb -> ((String) mb.get("Alias")).equalsIgnoreCase(a.get("Alias")))) throw new PSException("The alias \"" + a.get("Alias") + "\" is being used by another recipient object.");
			newMailbox(a.get("Alias"), a.get("Name")).put("UserPrincipalName", a.get("UserPrincipalName"));
			m.passwords.put(a.get("Alias"), ps(x.group(1)));
			return Result.of();
		});
		m.on("Exchange:Get-AcceptedDomain", (x, s) -> Result.of(obj(map("DomainName", m.dnsDomain, "Name", m.dnsDomain, "Default", true))));
		m.on("Exchange:Get-Queue", (x, s) -> Result.of(objs(queues)));
		m.on("Exchange:Get-Message(?: -Queue " + S + ")? \\| Select-Object -First 100 -Property FromAddress,Subject,Identity", (x, s) -> {
			List<String> out = new ArrayList<>();
			for (Map<String, Object> msg : messages)
				if (x.group(1) == null || msg.get("Queue").equals(ps(x.group(1)))) out.add(obj(WindowsServerModel.select(msg, "FromAddress", "Subject", "Identity")));
			return Result.of(out);
		});
		m.on("Exchange:Remove-Message -Confirm:\\$false -WithNDR \\$(true|false) -Identity " + S, (x, s) -> {
			String id = ps(x.group(2));
			if (!messages.removeIf(msg -> msg.get("Identity").equals(id))) throw new PSException("The message " + id + " couldn't be found.");
			removedMessages.add(id + ": " + x.group(1));
			return Result.of();
		});
	}

	private static List<Map<String, Object>> strip(List<Map<String, Object>> rows, String key) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> r : rows) {
			Map<String, Object> c = new LinkedHashMap<>(r);
			c.remove(key);
			out.add(c);
		}
		return out;
	}
}
