// Stands for the state of one Windows server behind the WinRM stand-in: accounts, services, files, event logs, sessions and roles, changed by the PowerShell that is run against it.
package net.garnelia.stubs;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An in-memory Windows server. run() takes the script of one PowerShell pipeline, matches it
 * against the command forms this server knows, reads or changes the state, and answers with
 * CLIXML objects (or an error, as PowerShell's error record would carry it). Scripts of no known
 * form fail as an unknown cmdlet does.
 */
public class WindowsServerModel {
	public static final String ADMIN = "Administrator";
	public static final String ADMIN_PASSWORD = "P@ssw0rd!";
	/** A PowerShell double-quoted string as WindowsAPI.escapePSArg writes it. */
	public static final String S = "\"((?:[^\"`]|`.)*)\"";
	/** A WQL string as WindowsAPI.escapeWMIarg writes it. */
	public static final String W = "'((?:[^'\\\\]|\\\\.)*)'";

	public String computerName = "WINSRV01";
	public String netbiosDomain = "GARNELIA";
	public String dnsDomain = "garnelia.test";
	public final Map<String, String> passwords = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	public final Date bootTime = new Date(System.currentTimeMillis() - 3L * 24 * 3600 * 1000 - 5 * 3600 * 1000);

	/** Power requests received: "shutdown", "restart". */
	public final List<String> powerRequests = new ArrayList<>();
	/** Scheduled tasks by name (schtasks /create), each with its command, date and time. */
	public final Map<String, Map<String, Object>> scheduledTasks = new LinkedHashMap<>();
	public final List<Map<String, Object>> services = new ArrayList<>();
	public final List<Map<String, Object>> rdSessions = new ArrayList<>();
	/** Messages sent to sessions (msg), as "id: text". */
	public final List<String> sessionMessages = new ArrayList<>();
	/** Files and folders by lower-case full path ("c:\\data\\a.txt"). */
	public final Map<String, FileNode> files = new TreeMap<>();
	public final Map<String, List<Map<String, Object>>> eventLogs = new LinkedHashMap<>();
	public final Map<String, String> eventLogNames = new LinkedHashMap<>();
	public final List<String> securityGroups = new ArrayList<>(Arrays.asList("Domain Admins", "Domain Users", "Backup Operators"));
	public final List<Map<String, Object>> userAccounts = new ArrayList<>();

	/** The WMI classes the server answers queries on, by lower-case class name. */
	public final Map<String, Supplier<List<Map<String, Object>>>> wmiClasses = new TreeMap<>();
	/** Known command forms, tried in order on each pipeline's script. */
	public final List<Handler> handlers = new ArrayList<>();

	public static class FileNode {
		public String path;
		public boolean directory;
		public byte[] content = new byte[0];
		public boolean hidden, readOnly;
		public Date created = new Date(), modified = new Date();
		public final List<Map<String, Object>> acl = new java.util.concurrent.CopyOnWriteArrayList<>();
	}

	/** Per-shell state: the console's current folder and PowerShell variables. */
	public static class Session {
		public String location = "C:\\Users\\Administrator";
		public String user = ADMIN;
	}

	public static class Result {
		public final List<String> objects = new ArrayList<>();
		public String error;

		public static Result of(String... objects) {
			Result r = new Result();
			r.objects.addAll(Arrays.asList(objects));
			return r;
		}

		public static Result of(Collection<String> objects) {
			Result r = new Result();
			r.objects.addAll(objects);
			return r;
		}

		public static Result error(String message) {
			Result r = new Result();
			r.error = message;
			return r;
		}
	}

	public interface Handler {
		Result handle(Matcher m, Session session);
	}

	/** A failure that becomes the pipeline's error record. */
	public static class PSException extends RuntimeException {
		public PSException(String message) {
			super(message);
		}
	}

	private final List<Pattern> patterns = new ArrayList<>();

	public void on(String regex, Handler handler) {
		patterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
		handlers.add(handler);
	}

	public Session newSession() {
		return new Session();
	}

	public String passwordOf(String user) {
		if (user.contains("\\")) user = user.substring(user.indexOf('\\') + 1);
		if (user.contains("@")) user = user.substring(0, user.indexOf('@'));
		return passwords.get(user);
	}

	public synchronized Result run(String script, Session session) {
		String s = script.trim();
		for (int i = 0; i < patterns.size(); i++) {
			Matcher m = patterns.get(i).matcher(s);
			if (m.matches()) {
				try {
					return handlers.get(i).handle(m, session);
				} catch (PSException e) {
					return Result.error(e.getMessage());
				}
			}
		}
		String word = s.split("[\\s;|(]", 2)[0];
		return Result.error("The term '" + word + "' is not recognized as the name of a cmdlet, function, script file, or operable program. Check the spelling of the name, or if a path was included, verify that the path is correct and try again.");
	}

	// ---- CLIXML ----

	/** A value written as an enum: its name as ToString and its number. */
	public static class Enum {
		final String name;
		final int value;

		public Enum(String name, int value) {
			this.name = name;
			this.value = value;
		}
	}

	/** A value written as an object whose only content is its ToString (an IP address, a size). */
	public static class Str {
		final String text;

		public Str(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2)
			m.put((String) keyValues[i], keyValues[i + 1]);
		return m;
	}

	public static String xml(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\r': b.append("_x000D_"); break;
				case '\n': b.append("_x000A_"); break;
				case '\t': b.append("_x0009_"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	public static String value(String name, Object v) {
		String n = name == null ? "" : " N=\"" + xml(name) + "\"";
		if (v == null) return "<Nil" + n + " />";
		if (v instanceof String) return "<S" + n + ">" + xml((String) v) + "</S>";
		if (v instanceof Boolean) return "<B" + n + ">" + v + "</B>";
		if (v instanceof Integer) return "<I32" + n + ">" + v + "</I32>";
		if (v instanceof Long) return "<I64" + n + ">" + v + "</I64>";
		if (v instanceof Double) return "<Db" + n + ">" + v + "</Db>";
		if (v instanceof Byte) return "<By" + n + ">" + (((Byte) v) & 0xff) + "</By>";
		if (v instanceof Date) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return "<DT" + n + ">" + f.format((Date) v) + "</DT>";
		}
		if (v instanceof byte[]) return "<BA" + n + ">" + java.util.Base64.getEncoder().encodeToString((byte[]) v) + "</BA>";
		if (v instanceof java.time.Duration) return "<TS" + n + ">" + v + "</TS>";
		if (v instanceof Enum) return "<Obj" + n + "><ToString>" + xml(((Enum) v).name) + "</ToString><I32>" + ((Enum) v).value + "</I32></Obj>";
		if (v instanceof Str) return "<Obj" + n + "><ToString>" + xml(((Str) v).text) + "</ToString></Obj>";
		if (v instanceof List) {
			StringBuilder b = new StringBuilder("<Obj" + n + "><LST>");
			for (Object item : (List<?>) v) b.append(value(null, item));
			return b.append("</LST></Obj>").toString();
		}
		if (v instanceof Map) return obj(name, null, castMap(v));
		return "<S" + n + ">" + xml(String.valueOf(v)) + "</S>";
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(Object v) {
		return (Map<String, Object>) v;
	}

	/** An object with its properties; "ToString" in the map becomes the object's ToString. */
	public static String obj(String name, String toString, Map<String, Object> props) {
		StringBuilder b = new StringBuilder("<Obj").append(name == null ? "" : " N=\"" + xml(name) + "\"").append(" RefId=\"0\">");
		Object ts = props.get("ToString");
		if (toString == null && ts instanceof String) toString = (String) ts;
		if (toString != null) b.append("<ToString>").append(xml(toString)).append("</ToString>");
		b.append("<Props>");
		for (Map.Entry<String, Object> e : props.entrySet())
			if (!e.getKey().equals("ToString")) b.append(value(e.getKey(), e.getValue()));
		return b.append("</Props></Obj>").toString();
	}

	public static String obj(Map<String, Object> props) {
		return obj(null, null, props);
	}

	public static List<String> objs(List<Map<String, Object>> rows) {
		List<String> out = new ArrayList<>();
		for (Map<String, Object> row : rows) out.add(obj(row));
		return out;
	}

	/** Only the named properties, in that order (Select-Object -Property). */
	public static Map<String, Object> select(Map<String, Object> row, String... names) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (String n : names) m.put(n, row.get(n));
		return m;
	}

	public static String errorRecord(String message) {
		return "<Obj RefId=\"0\"><TN RefId=\"0\"><T>System.Management.Automation.ErrorRecord</T><T>System.Object</T></TN><ToString>" + xml(message)
				+ "</ToString><MS><S N=\"ErrorCategory_Message\">" + xml(message) + "</S><Obj N=\"Exception\" RefId=\"1\"><ToString>" + xml(message)
				+ "</ToString><Props><S N=\"Message\">" + xml(message) + "</S></Props></Obj></MS></Obj>";
	}

	// ---- PowerShell and WQL literals ----

	/** The text of a PowerShell double-quoted string's body (backtick escapes resolved). */
	public static String ps(String body) {
		if (body == null) return null;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < body.length(); i++) {
			char c = body.charAt(i);
			if (c == '`' && i + 1 < body.length()) {
				char n = body.charAt(++i);
				b.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n == 't' ? '\t' : n == '0' ? '\0' : n);
			} else b.append(c);
		}
		return b.toString();
	}

	public static String wql(String body) {
		return body.replace("\\'", "'").replace("\\\\", "\\");
	}

	/** The values of a PowerShell argument list: "strings", numbers, $true, $false, $null. */
	public static List<Object> args(String list) {
		List<Object> out = new ArrayList<>();
		Matcher m = Pattern.compile("\\s*(?:" + S + "|(\\$true|\\$false|\\$null)|(-?\\d+))\\s*,?").matcher(list);
		while (m.find() && m.end() > m.start()) {
			if (m.group(1) != null) out.add(ps(m.group(1)));
			else if (m.group(2) != null) out.add(m.group(2).equalsIgnoreCase("$true") ? Boolean.TRUE : m.group(2).equalsIgnoreCase("$false") ? Boolean.FALSE : null);
			else if (m.group(3) != null) out.add(Long.parseLong(m.group(3)));
		}
		return out;
	}

	/** A WMI CIM_DATETIME string. */
	public static String cimDate(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'.000000+000'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	// ---- WQL ----

	/** Rows of a WQL query: SELECT props FROM class [WHERE condition]. */
	public List<Map<String, Object>> query(String namespace, String wqlText) {
		for (Map.Entry<Pattern, Function<Matcher, List<Map<String, Object>>>> a : associators.entrySet()) {
			Matcher am = a.getKey().matcher(wqlText.trim());
			if (am.matches()) return a.getValue().apply(am);
		}
		Matcher m = Pattern.compile("\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.*))?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(wqlText);
		if (!m.matches()) throw new PSException("Invalid query \"" + wqlText + "\"");
		Supplier<List<Map<String, Object>>> cls = wmiClasses.get(m.group(2).toLowerCase(Locale.ROOT));
		if (cls == null) throw new PSException("Invalid class \"" + m.group(2) + "\"");
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> row : cls.get()) {
			if (m.group(3) == null || matches(row, m.group(3))) {
				if (m.group(1).trim().equals("*")) out.add(row);
				else {
					Map<String, Object> p = new LinkedHashMap<>();
					p.put("__CLASS", row.get("__CLASS"));
					for (String col : m.group(1).split(",")) p.put(col.trim(), row.get(col.trim()));
					out.add(p);
				}
			}
		}
		return out;
	}

	/** WQL conditions: comparisons (=, <>, !=, <, >, LIKE) joined by AND, OR and NOT. */
	public static boolean matches(Map<String, Object> row, String condition) {
		List<String> tokens = new ArrayList<>();
		Matcher t = Pattern.compile("\\s*(" + W + "|<>|!=|<=|>=|[=<>()]|[\\w.$%]+)").matcher(condition);
		while (t.find()) tokens.add(t.group(1));
		int[] pos = { 0 };
		return or(row, tokens, pos);
	}

	private static boolean or(Map<String, Object> row, List<String> t, int[] p) {
		boolean v = and(row, t, p);
		while (p[0] < t.size() && t.get(p[0]).equalsIgnoreCase("or")) {
			p[0]++;
			v |= and(row, t, p);
		}
		return v;
	}

	private static boolean and(Map<String, Object> row, List<String> t, int[] p) {
		boolean v = not(row, t, p);
		while (p[0] < t.size() && t.get(p[0]).equalsIgnoreCase("and")) {
			p[0]++;
			v &= not(row, t, p);
		}
		return v;
	}

	private static boolean not(Map<String, Object> row, List<String> t, int[] p) {
		if (t.get(p[0]).equalsIgnoreCase("not")) {
			p[0]++;
			return !not(row, t, p);
		}
		if (t.get(p[0]).equals("(")) {
			p[0]++;
			boolean v = or(row, t, p);
			p[0]++;
			return v;
		}
		String prop = t.get(p[0]++);
		String op = t.get(p[0]++);
		if (op.equalsIgnoreCase("not") && t.get(p[0]).equalsIgnoreCase("like")) {
			p[0]++;
			return !compare(property(row, prop), "like", t.get(p[0]++));
		}
		return compare(property(row, prop), op, t.get(p[0]++));
	}

	/** WMI reads property names in any case (ProcessID is ProcessId). */
	private static Object property(Map<String, Object> row, String name) {
		for (Map.Entry<String, Object> e : row.entrySet())
			if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
		return null;
	}

	private static boolean compare(Object actual, String op, String literal) {
		String expected = literal.startsWith("'") ? wql(literal.substring(1, literal.length() - 1)) : literal;
		String a = actual == null ? null : actual instanceof Enum ? String.valueOf(((Enum) actual).value) : actual instanceof Str ? ((Str) actual).text : String.valueOf(actual);
		switch (op.toLowerCase(Locale.ROOT)) {
			case "=":
				if (a == null) return expected.equalsIgnoreCase("null");
				if (actual instanceof Number && !literal.startsWith("'")) return Double.parseDouble(a) == Double.parseDouble(expected);
				return a.equalsIgnoreCase(expected);
			case "<>":
			case "!=":
				if (a == null) return !expected.equalsIgnoreCase("null");
				if (actual instanceof Number && !literal.startsWith("'")) return Double.parseDouble(a) != Double.parseDouble(expected);
				return !a.equalsIgnoreCase(expected);
			case "<": return a != null && Double.parseDouble(a) < Double.parseDouble(expected);
			case ">": return a != null && Double.parseDouble(a) > Double.parseDouble(expected);
			case "like": {
				if (a == null) return false;
				StringBuilder re = new StringBuilder();
				for (char c : expected.toCharArray())
					re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
				return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(a).matches();
			}
			default: throw new PSException("Invalid query operator " + op);
		}
	}

	/** ASSOCIATORS OF queries the server answers, by the form of the query. */
	public final Map<Pattern, Function<Matcher, List<Map<String, Object>>>> associators = new LinkedHashMap<>();

	public void associators(String regex, Function<Matcher, List<Map<String, Object>>> rows) {
		associators.put(Pattern.compile(regex, Pattern.CASE_INSENSITIVE), rows);
	}

	/** WMI method calls on the objects of a query, by lower-case class name. */
	public interface WmiMethod {
		Object call(Map<String, Object> target, List<Object> args);
	}

	public final Map<String, WmiMethod> wmiMethods = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public void method(String wmiClass, String name, WmiMethod m) {
		wmiMethods.put(wmiClass + "." + name, m);
	}

	// ---- the server ----

	public WindowsServerModel() {
		passwords.put(ADMIN, ADMIN_PASSWORD);
		userAccounts.add(map("__CLASS", "Win32_UserAccount", "Name", ADMIN, "Domain", computerName, "Caption", computerName + "\\" + ADMIN, "LocalAccount", true, "Disabled", false));
		userAccounts.add(map("__CLASS", "Win32_UserAccount", "Name", "Guest", "Domain", computerName, "Caption", computerName + "\\Guest", "LocalAccount", true, "Disabled", true));
		addService("WinRM", "Windows Remote Management (WS-Management)", "Running", "Auto", "C:\\Windows\\System32\\svchost.exe -k NetworkService -p", "NT AUTHORITY\\NetworkService");
		addService("Spooler", "Print Spooler", "Running", "Auto", "C:\\Windows\\System32\\spoolsv.exe", "LocalSystem");
		addService("LanmanServer", "Server", "Running", "Auto", "C:\\Windows\\system32\\svchost.exe -k netsvcs -p", "LocalSystem");
		addService("W32Time", "Windows Time", "Stopped", "Manual", "C:\\Windows\\system32\\svchost.exe -k LocalService", "NT AUTHORITY\\LocalService");
		addService("wuauserv", "Windows Update", "Running", "Manual", "C:\\Windows\\system32\\svchost.exe -k netsvcs -p", "LocalSystem");
		addService("Schedule", "Task Scheduler", "Running", "Auto", "C:\\Windows\\system32\\svchost.exe -k netsvcs -p", "LocalSystem");
		addService("DHCPServer", "DHCP Server", "Running", "Auto", "C:\\Windows\\system32\\svchost.exe -k DHCPServer -p", "NT AUTHORITY\\NetworkService");
		addService("DNS", "DNS Server", "Running", "Auto", "C:\\Windows\\system32\\dns.exe", "LocalSystem");
		addService("vmms", "Hyper-V Virtual Machine Management", "Running", "Auto", "C:\\Windows\\system32\\vmms.exe", "LocalSystem");
		addService("MSExchangeIS", "Microsoft Exchange Information Store", "Running", "Auto", "\"C:\\Program Files\\Microsoft\\Exchange Server\\V15\\Bin\\Microsoft.Exchange.Store.Service.exe\"", "LocalSystem");
		addService("RDMS", "Remote Desktop Management", "Running", "Auto", "C:\\Windows\\system32\\svchost.exe -k rdms", "LocalSystem");
		addService("CitrixBrokerService", "Citrix Broker Service", "Running", "Auto", "\"C:\\Program Files\\Citrix\\Broker\\Service\\BrokerService.exe\"", "NT AUTHORITY\\NetworkService");
		addService("WsusService", "WSUS Service", "Running", "Auto", "\"C:\\Program Files\\Update Services\\Services\\WsusService.exe\"", "NT AUTHORITY\\NetworkService");
		addService("MSSQLSERVER", "SQL Server (MSSQLSERVER)", "Running", "Auto", "\"C:\\Program Files\\Microsoft SQL Server\\MSSQL15.MSSQLSERVER\\MSSQL\\Binn\\sqlservr.exe\" -sMSSQLSERVER", "NT Service\\MSSQLSERVER");

		rdSessions.add(map("name", "services", "user", "", "id", 0, "state", "Disc", "type", "", "device", ""));
		rdSessions.add(map("name", "console", "user", ADMIN, "id", 1, "state", "Active", "type", "", "device", ""));
		rdSessions.add(map("name", "rdp-tcp#3", "user", "jsmith", "id", 2, "state", "Active", "type", "", "device", ""));
		rdSessions.add(map("name", "rdp-tcp", "user", "", "id", 65536, "state", "Listen", "type", "", "device", ""));

		addFile("c:\\", true, null);
		addFile("c:\\data", true, null);
		addFile("c:\\data\\notes.txt", false, "first line\r\nsecond line\r\n");
		addFile("c:\\data\\reports", true, null);
		addFile("c:\\data\\reports\\q1.csv", false, "month,total\r\njan,10\r\n");
		addFile("c:\\windows", true, null);
		addFile("c:\\users", true, null);
		addFile("c:\\users\\administrator", true, null);

		addLog("Application", "Application", new Object[][] {
				{ 1000, "Application Error", "Error", "Faulting application name: app.exe, version: 1.0.0.0" },
				{ 1033, "MsiInstaller", "Information", "Windows Installer installed the product. Product Name: Tools." },
				{ 2001, "Garnelia", "Warning", "The disk is almost full." } });
		addLog("System", "System", new Object[][] {
				{ 7036, "Service Control Manager", "Information", "The Windows Time service entered the stopped state." },
				{ 6005, "EventLog", "Information", "The Event log service was started." } });
		addLog("Security", "Security", new Object[][] { { 4624, "Microsoft-Windows-Security-Auditing", "SuccessAudit", "An account was successfully logged on." } });

		registerCore();
		roles = new WindowsServerRoles(this);
		management = new WindowsServerManagement(this);
		remoteApps = new WindowsServerRemoteApps(this);
	}

	/** Remote Desktop Services and XenApp. */
	public final WindowsServerRemoteApps remoteApps;

	/** Printers, services, shares, processes, scheduled tasks, updates and WSUS. */
	public final WindowsServerManagement management;

	/** DHCP, DNS, local accounts, Hyper-V and the other roles. */
	public final WindowsServerRoles roles;

	public Map<String, Object> addService(String name, String displayName, String state, String startMode, String path, String user) {
		Map<String, Object> s = map("__CLASS", "Win32_Service", "Name", name, "DisplayName", displayName, "State", state, "Description", displayName + " service.",
				"PathName", path, "StartMode", startMode, "AcceptStop", state.equals("Running"), "AcceptPause", false, "StartName", user, "Status", "OK");
		services.add(s);
		return s;
	}

	public FileNode addFile(String path, boolean directory, String content) {
		FileNode f = new FileNode();
		f.path = path.length() > 3 && path.endsWith("\\") ? path.substring(0, path.length() - 1) : path;
		f.directory = directory;
		if (content != null) f.content = content.getBytes(StandardCharsets.UTF_8);
		f.acl.add(map("IdentityReference", "BUILTIN\\Administrators", "FileSystemRights", "FullControl", "AccessControlType", "Allow",
				"InheritanceFlags", directory ? "ContainerInherit, ObjectInherit" : "None", "PropagationFlags", "None", "IsInherited", false));
		f.acl.add(map("IdentityReference", "BUILTIN\\Users", "FileSystemRights", "ReadAndExecute, Synchronize", "AccessControlType", "Allow",
				"InheritanceFlags", directory ? "ContainerInherit, ObjectInherit" : "None", "PropagationFlags", "None", "IsInherited", false));
		files.put(f.path.toLowerCase(Locale.ROOT), f);
		return f;
	}

	private void addLog(String log, String displayName, Object[][] entries) {
		List<Map<String, Object>> list = new ArrayList<>();
		long t = System.currentTimeMillis();
		for (Object[] e : entries) {
			t -= 3600_000;
			list.add(map("EventID", e[0], "Source", e[1], "TimeGenerated", new Date(t), "EntryType", e[2], "Category", "(0)", "UserName", null,
					"MachineName", computerName.toLowerCase(Locale.ROOT) + "." + dnsDomain, "Message", e[3]));
		}
		eventLogs.put(log, list);
		eventLogNames.put(log, displayName);
	}

	public FileNode file(String path) {
		String p = path.toLowerCase(Locale.ROOT);
		if (p.length() > 3 && p.endsWith("\\")) p = p.substring(0, p.length() - 1);
		if (p.length() == 2 && p.endsWith(":")) p += "\\";
		return files.get(p);
	}

	public FileNode requireFile(String path) {
		FileNode f = file(path);
		if (f == null) throw new PSException("Cannot find path '" + path + "' because it does not exist.");
		return f;
	}

	private static String parentOf(String path) {
		int i = path.lastIndexOf('\\');
		return i <= 2 ? path.substring(0, 3) : path.substring(0, i);
	}

	/** The Win32_Directory or CIM_DataFile row of a file. */
	public Map<String, Object> fileRow(FileNode f) {
		String name = f.path.toLowerCase(Locale.ROOT);
		String drive = name.substring(0, 2);
		boolean root = name.length() == 3;
		String fileName = root ? "" : name.substring(name.lastIndexOf('\\') + 1);
		String ext = "";
		if (!f.directory && fileName.contains(".")) {
			ext = fileName.substring(fileName.lastIndexOf('.') + 1);
			fileName = fileName.substring(0, fileName.lastIndexOf('.'));
		}
		String dir = root ? "" : parentOf(name).substring(2);
		if (!dir.endsWith("\\")) dir += "\\";
		return map("__CLASS", f.directory ? "Win32_Directory" : "CIM_DataFile", "Name", name, "Caption", name, "Drive", drive, "Path", root ? "" : dir,
				"FileName", fileName, "Extension", ext, "FileType", f.directory ? (root ? "Local Disk" : "File Folder") : (ext.isEmpty() ? "File" : ext.toUpperCase(Locale.ROOT) + " File"),
				"FileSize", f.directory ? null : (long) f.content.length, "Hidden", f.hidden, "Writeable", !f.readOnly, "Readable", true, "Archive", !f.directory,
				"CreationDate", cimDate(f.created), "LastModified", cimDate(f.modified), "LastAccessed", cimDate(f.modified));
	}

	private List<Map<String, Object>> fileRows(boolean directories) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (FileNode f : files.values())
			if (f.directory == directories) out.add(fileRow(f));
		return out;
	}

	/** Copies or moves a file or a folder with everything under it. */
	private void copyTree(String from, String to, boolean move) {
		FileNode source = requireFile(from);
		if (file(to) != null) throw new PSException("Cannot create a file when that file already exists.");
		List<FileNode> nodes = new ArrayList<>();
		String prefix = source.path.toLowerCase(Locale.ROOT);
		for (FileNode f : files.values())
			if (f.path.equalsIgnoreCase(source.path) || f.path.toLowerCase(Locale.ROOT).startsWith(prefix + "\\")) nodes.add(f);
		for (FileNode f : nodes) {
			String target = to + f.path.substring(source.path.length());
			FileNode copy = addFile(target, f.directory, null);
			copy.content = f.content.clone();
			copy.hidden = f.hidden;
			copy.readOnly = f.readOnly;
			if (move) files.remove(f.path.toLowerCase(Locale.ROOT));
		}
	}

	private static long kb(long bytes) {
		return bytes / 1024;
	}

	private void registerCore() {
		wmiClasses.put("win32_service", () -> services);
		wmiClasses.put("win32_operatingsystem", () -> List.of(map("__CLASS", "Win32_OperatingSystem", "CSName", computerName, "Caption", "Microsoft Windows Server 2019 Standard",
				"CSDVersion", null, "OSArchitecture", "64-bit", "SystemDirectory", "C:\\Windows\\system32", "Version", "10.0.17763", "SerialNumber", "00429-70000-00000-AA123",
				"LastBootUpTime", cimDate(bootTime), "TotalVisibleMemorySize", 8388608L, "FreePhysicalMemory", 4194304L, "TotalVirtualMemorySize", 9699328L, "FreeVirtualMemory", 5242880L,
				"BuildNumber", "17763")));
		wmiClasses.put("win32_computersystem", () -> List.of(map("__CLASS", "Win32_ComputerSystem", "Name", computerName, "Domain", dnsDomain, "Description", "AT/AT COMPATIBLE",
				"Manufacturer", "Microsoft Corporation", "Model", "Virtual Machine", "DNSHostName", computerName.toLowerCase(Locale.ROOT), "NumberOfProcessors", 1,
				"NumberOfLogicalProcessors", 4, "SystemType", "x64-based PC", "TotalPhysicalMemory", 8589934592L)));
		wmiClasses.put("win32_processor", () -> List.of(map("__CLASS", "Win32_Processor", "DeviceID", "CPU0", "Name", "Intel(R) Xeon(R) CPU E5-2680 v4 @ 2.40GHz",
				"Description", "Intel64 Family 6 Model 79 Stepping 1", "Status", "OK", "MaxClockSpeed", 2400, "NumberOfLogicalProcessors", 4, "LoadPercentage", 12)));
		wmiClasses.put("win32_diskdrive", () -> List.of(map("__CLASS", "Win32_DiskDrive", "DeviceID", "\\\\.\\PHYSICALDRIVE0", "Name", "\\\\.\\PHYSICALDRIVE0",
				"Model", "Microsoft Virtual Disk", "Manufacturer", "(Standard disk drives)", "PNPDeviceID", "SCSI\\DISK&VEN_MSFT&PROD_VIRTUAL_DISK\\000000",
				"Status", "OK", "InterfaceType", "SCSI", "Size", "136366917120")));
		wmiClasses.put("win32_logicaldisk", () -> List.of(map("__CLASS", "Win32_LogicalDisk", "Name", "C:", "DeviceID", "C:", "Description", "Local Fixed Disk",
				"FileSystem", "NTFS", "FreeSpace", 53687091200L - usedBytes(), "Size", 136366917120L, "VolumeName", "")));
		wmiClasses.put("win32_directory", () -> fileRows(true));
		wmiClasses.put("cim_datafile", () -> fileRows(false));
		wmiClasses.put("win32_useraccount", () -> userAccounts);

		method("Win32_Directory", "Delete", (t, a) -> { deleteTree((String) t.get("Name")); return 0; });
		method("CIM_DataFile", "Delete", (t, a) -> { deleteTree((String) t.get("Name")); return 0; });
		method("Win32_Directory", "Copy", (t, a) -> { copyTree((String) t.get("Name"), (String) a.get(0), false); return 0; });
		method("CIM_DataFile", "Copy", (t, a) -> { copyTree((String) t.get("Name"), (String) a.get(0), false); return 0; });
		method("Win32_Directory", "Rename", (t, a) -> { copyTree((String) t.get("Name"), (String) a.get(0), true); return 0; });
		method("CIM_DataFile", "Rename", (t, a) -> { copyTree((String) t.get("Name"), (String) a.get(0), true); return 0; });

		// Get-WmiObject / Get-CimInstance with a query
		on("Get-(?:WmiObject|CIMInstance) -Namespace " + S + " -Query " + S, (m, s) -> Result.of(objs(query(ps(m.group(1)), ps(m.group(2))))));
		// a WMI method on each object of a query
		on("\\$c = Get-WmiObject -Namespace " + S + " -Query " + S + ";\\s*Invoke-WmiMethod -InputObject \\$c -Name (\\w+)(?: -ArgumentList @\\((.*)\\))?", (m, s) -> {
			List<Map<String, Object>> targets = query(ps(m.group(1)), ps(m.group(2)));
			if (targets.isEmpty()) throw new PSException("Cannot validate argument on parameter 'InputObject'. The argument is null. Provide a valid value for the argument, and then try the command again.");
			List<Object> a = m.group(4) == null ? List.of() : args(m.group(4));
			List<String> out = new ArrayList<>();
			for (Map<String, Object> target : targets) {
				WmiMethod method = wmiMethods.get(target.get("__CLASS") + "." + m.group(3));
				if (method == null) throw new PSException("Method '" + m.group(3) + "' not found");
				Object ret = method.call(target, a);
				Map<String, Object> r = ret instanceof Map ? castMap(ret) : map("ReturnValue", ret);
				r.put("__CLASS", "__PARAMETERS");
				out.add(obj(r));
			}
			return Result.of(out);
		});
		// power
		on("shutdown /([sr]) /t 0", (m, s) -> {
			powerRequests.add(m.group(1).equalsIgnoreCase("s") ? "shutdown" : "restart");
			return Result.of();
		});
		on("schtasks /create /sc ONCE /tn " + S + " /tr " + S + " /sd " + S + " /st " + S + " /ru System /f", (m, s) -> {
			String name = ps(m.group(1));
			scheduledTasks.put(name, map("command", ps(m.group(2)), "date", ps(m.group(3)), "time", ps(m.group(4))));
			return Result.of(value(null, "SUCCESS: The scheduled task \"" + name + "\" has successfully been created."));
		});
		// remote desktop sessions
		on("qwinsta", (m, s) -> {
			List<String> lines = new ArrayList<>();
			lines.add(value(null, " SESSIONNAME       USERNAME                 ID  STATE   TYPE        DEVICE "));
			for (Map<String, Object> r : rdSessions)
				lines.add(value(null, String.format(" %-17s %-19s %7s  %-7s %-11s %s", r.get("name"), r.get("user"), r.get("id"), r.get("state"), r.get("type"), r.get("device"))));
			return Result.of(lines);
		});
		on("logoff (\\d+)", (m, s) -> {
			if (!rdSessions.removeIf(r -> r.get("id").toString().equals(m.group(1)))) throw new PSException("Invalid session identifier " + m.group(1));
			return Result.of();
		});
		on("msg (\\d+) " + S, (m, s) -> {
			sessionMessages.add(m.group(1) + ": " + ps(m.group(2)));
			return Result.of();
		});
		// console
		on("pwd", (m, s) -> Result.of(obj(null, s.location, map("Drive", "C", "Path", s.location))));
		on("(.*) \\| Out-String -Stream", (m, s) -> {
			List<String> lines = new ArrayList<>();
			for (String line : console(m.group(1).trim(), s)) lines.add(value(null, line));
			return Result.of(lines);
		});
		// files
		on("New-Item -ItemType (directory|file) -Path " + S, (m, s) -> {
			String path = ps(m.group(2));
			if (file(path) != null) throw new PSException("An item with the specified name " + path + " already exists.");
			requireFile(parentOf(path.toLowerCase(Locale.ROOT)));
			FileNode f = addFile(path, m.group(1).equalsIgnoreCase("directory"), null);
			return Result.of(obj(null, f.path, map("Name", f.path.substring(f.path.lastIndexOf('\\') + 1), "FullName", f.path)));
		});
		on("get-content -encoding byte -ReadCount 0 -path " + S, (m, s) -> {
			FileNode f = requireFile(ps(m.group(1)));
			if (f.content.length == 0) return Result.of();
			List<Object> bytes = new ArrayList<>();
			for (byte b : f.content) bytes.add(b);
			return Result.of(value(null, bytes));
		});
		on("set-content -Path " + S + " -Value " + S, (m, s) -> {
			FileNode f = file(ps(m.group(1)));
			if (f == null) f = addFile(ps(m.group(1)), false, null);
			if (f.readOnly) throw new PSException("Access to the path '" + f.path + "' is denied.");
			f.content = (ps(m.group(2)) + "\r\n").getBytes(StandardCharsets.UTF_8);
			f.modified = new Date();
			return Result.of();
		});
		on("attrib ([+-])h ([+-])r " + S + ";(?:rename-item -path " + S + " -newname " + S + ")?", (m, s) -> {
			FileNode f = requireFile(ps(m.group(3)));
			f.hidden = m.group(1).equals("+");
			f.readOnly = m.group(2).equals("+");
			if (m.group(4) != null) {
				FileNode r = requireFile(ps(m.group(4)));
				copyTree(r.path, parentOf(r.path) + (parentOf(r.path).endsWith("\\") ? "" : "\\") + ps(m.group(5)), true);
			}
			return Result.of();
		});
		on("\\(get-acl " + S + "\\)\\.Access", (m, s) -> Result.of(objs(requireFile(ps(m.group(1))).acl)));
		// New-Object FileSystemAccessRule(...) with SetAccessRule / RemoveAccessRule and set-acl
		on("(.*FileSystemAccessRule.*set-acl.*)", (m, s) -> {
			Matcher path = Pattern.compile("get-acl " + S, Pattern.CASE_INSENSITIVE).matcher(m.group(1));
			if (!path.find()) throw new PSException("Missing path");
			FileNode f = requireFile(ps(path.group(1)));
			Map<String, Map<String, Object>> rules = new LinkedHashMap<>();
			Matcher rule = Pattern.compile("\\$(\\w+) = New-Object System\\.Security\\.AccessControl\\.FileSystemAccessRule\\(([^)]*)\\)").matcher(m.group(1));
			while (rule.find()) {
				List<Object> a = args(rule.group(2));
				boolean folder = a.size() == 5;
				rules.put(rule.group(1), map("IdentityReference", a.get(0), "FileSystemRights", a.get(1), "AccessControlType", a.get(folder ? 4 : 2),
						"InheritanceFlags", folder ? a.get(2) : "None", "PropagationFlags", folder ? a.get(3) : "None", "IsInherited", false));
			}
			Matcher op = Pattern.compile("\\$acl\\.(SetAccessRule|RemoveAccessRule|AddAccessRule)\\(\\$(\\w+)\\)", Pattern.CASE_INSENSITIVE).matcher(m.group(1));
			while (op.find()) {
				Map<String, Object> r = rules.get(op.group(2));
				String kind = op.group(1).toLowerCase(Locale.ROOT);
				if (kind.equals("setaccessrule"))
					f.acl.removeIf(x -> String.valueOf(x.get("IdentityReference")).equalsIgnoreCase((String) r.get("IdentityReference")) && x.get("AccessControlType").equals(r.get("AccessControlType")));
				if (kind.equals("removeaccessrule")) {
					f.acl.removeIf(x -> String.valueOf(x.get("IdentityReference")).equalsIgnoreCase((String) r.get("IdentityReference")) && x.get("AccessControlType").equals(r.get("AccessControlType"))
							&& x.get("FileSystemRights").equals(r.get("FileSystemRights")));
				} else f.acl.add(r);
			}
			return Result.of();
		});
		// event logs
		on("Get-EventLog -list \\| Select -property LogDisplayName,Log,@\\{Name=\"EntriesCount\"; Expression = \\{\\$_\\.Entries\\.Count\\}\\}", (m, s) -> {
			List<String> out = new ArrayList<>();
			for (Map.Entry<String, List<Map<String, Object>>> log : eventLogs.entrySet())
				out.add(obj(map("LogDisplayName", eventLogNames.get(log.getKey()), "Log", log.getKey(), "EntriesCount", log.getValue().size())));
			return Result.of(out);
		});
		on("Get-EventLog -LogName " + S + " -Newest (\\d+) \\| Select -Property (.*)", (m, s) -> {
			List<Map<String, Object>> log = eventLogs.get(ps(m.group(1)));
			if (log == null) throw new PSException("The event log '" + ps(m.group(1)) + "' on computer '.' does not exist.");
			// newest first by time, and by record (the later written first) within one time
			List<Map<String, Object>> newest = new ArrayList<>(log);
			java.util.Collections.reverse(newest);
			newest.sort((a, b) -> ((Date) b.get("TimeGenerated")).compareTo((Date) a.get("TimeGenerated")));
			return Result.of(objs(newest.subList(0, Math.min(newest.size(), Integer.parseInt(m.group(2))))));
		});
		// the Windows-monitor metrics
		on("Get-CimInstance Win32_OperatingSystem \\| select FreePhysicalMemory,TotalVisibleMemorySize", (m, s) -> Result.of(obj(select(query("root\\cimv2", "select * from Win32_OperatingSystem").get(0), "FreePhysicalMemory", "TotalVisibleMemorySize"))));
		on("Get-CimInstance Win32_Volume \\| where DriveLetter -eq \"C:\" \\| select FreeSpace,Capacity", (m, s) -> {
			Map<String, Object> disk = query("root\\cimv2", "select * from Win32_LogicalDisk").get(0);
			return Result.of(obj(map("FreeSpace", disk.get("FreeSpace"), "Capacity", disk.get("Size"))));
		});
		on("Get-CimInstance Win32_Processor \\| select LoadPercentage", (m, s) -> Result.of(obj(map("LoadPercentage", 12))));
		// the scheduled-task wrapper of WindowsAPI.sendPowershellTask: the inner script runs as the given account
		on("\\$tp = \\[environment\\]::GetEnvironmentVariable\\(\"temp\",\"machine\"\\);Set-ExecutionPolicy RemoteSigned;Set-Content -Path \\$tp\\\\(GarneLiaApp[\\d.]+)\\.ps1 -Value " + S
				+ ";schtasks /Create /TN \\1 /TR \"powershell\\.exe \\$tp\\\\\\1\\.ps1\" /RL HIGHEST /RU " + S + " /RP " + S + " /SC once /ST 23:59 > \\$null;schtasks /Run /TN \\1 > \\$null;(.*)", (m, s) -> {
			String inner = ps(m.group(2));
			String password = passwordOf(ps(m.group(3)));
			if (password == null || !password.equals(ps(m.group(4))))
				throw new PSException("ERROR: The user name or password is incorrect.");
			Matcher body = Pattern.compile("\\$tp = \\[environment\\]::GetEnvironmentVariable\\(\"temp\",\"machine\"\\);(.*?)(?: \\| export-clixml -path \\$tp\\\\.*|;schtasks /Delete .*)", Pattern.DOTALL).matcher(inner);
			if (!body.matches()) throw new PSException("The task script could not be read.");
			Result r = run(body.group(1), s);
			if (!m.group(5).contains("Import-Clixml")) return Result.of();
			if (r.error != null) return Result.of(obj(null, r.error, map("Exception", new Str(r.error), "ErrorDetails", null)));
			return r;
		});
		on("Get-ADGroup -Filter " + S, (m, s) -> {
			List<String> out = new ArrayList<>();
			for (String g : securityGroups) out.add(obj(map("Name", g, "GroupCategory", new Enum("Security", 1), "SamAccountName", g)));
			return Result.of(out);
		});
		on("Get-WmiObject -Class Win32_UserAccount -NameSpace " + S, (m, s) -> Result.of(objs(userAccounts)));
	}

	private long usedBytes() {
		long total = 0;
		for (FileNode f : files.values()) total += f.content.length;
		return total;
	}

	private void deleteTree(String path) {
		FileNode f = requireFile(path);
		String prefix = f.path.toLowerCase(Locale.ROOT) + "\\";
		files.keySet().removeIf(k -> k.equals(f.path.toLowerCase(Locale.ROOT)) || k.startsWith(prefix));
	}

	/** The few console commands the PowerShell screen is tested with, as lines of text. */
	private List<String> console(String command, Session s) {
		Matcher m;
		if ((m = Pattern.compile("(?:cd|Set-Location) (.+)", Pattern.CASE_INSENSITIVE).matcher(command)).matches()) {
			String target = m.group(1).replace("\"", "").replace("'", "").trim();
			String path = target.matches("^[A-Za-z]:.*") ? target : target.equals("..") ? parentOf(s.location) : s.location + "\\" + target;
			FileNode f = file(path);
			if (f == null || !f.directory) throw new PSException("Cannot find path '" + path + "' because it does not exist.");
			s.location = f.path.length() == 3 ? f.path.toUpperCase(Locale.ROOT) : Character.toUpperCase(f.path.charAt(0)) + f.path.substring(1);
			return List.of();
		}
		if (command.equalsIgnoreCase("hostname")) return List.of(computerName);
		if (command.equalsIgnoreCase("whoami")) return List.of(netbiosDomain.toLowerCase(Locale.ROOT) + "\\" + s.user.toLowerCase(Locale.ROOT));
		if ((m = Pattern.compile("(?:echo|Write-Output) (.+)", Pattern.CASE_INSENSITIVE).matcher(command)).matches())
			return List.of(m.group(1).replaceAll("^[\"']|[\"']$", ""));
		if ((m = Pattern.compile("(?:dir|ls|Get-ChildItem)(?: (.+))?", Pattern.CASE_INSENSITIVE).matcher(command)).matches()) {
			String path = m.group(1) == null ? s.location : m.group(1).replace("\"", "").trim();
			FileNode dir = requireFile(path);
			List<String> lines = new ArrayList<>();
			lines.add("");
			lines.add("    Directory: " + dir.path);
			lines.add("");
			lines.add("Mode                LastWriteTime         Length Name");
			lines.add("----                -------------         ------ ----");
			String prefix = dir.path.toLowerCase(Locale.ROOT) + (dir.path.endsWith("\\") ? "" : "\\");
			SimpleDateFormat f = new SimpleDateFormat("M/d/yyyy   h:mm a", Locale.US);
			for (FileNode c : files.values()) {
				String p = c.path.toLowerCase(Locale.ROOT);
				if (p.startsWith(prefix) && p.length() > prefix.length() && !p.substring(prefix.length()).contains("\\"))
					lines.add(String.format("%-6s %24s %14s %s", c.directory ? "d-----" : "-a----", f.format(c.modified), c.directory ? "" : String.valueOf(c.content.length), c.path.substring(prefix.length())));
			}
			return lines;
		}
		if (command.equalsIgnoreCase("Get-Service")) {
			List<String> lines = new ArrayList<>(List.of("", "Status   Name               DisplayName", "------   ----               -----------"));
			for (Map<String, Object> svc : services) lines.add(String.format("%-8s %-18s %s", svc.get("State"), svc.get("Name"), svc.get("DisplayName")));
			return lines;
		}
		String word = command.split("\\s", 2)[0];
		throw new PSException("The term '" + word + "' is not recognized as the name of a cmdlet, function, script file, or operable program. Check the spelling of the name, or if a path was included, verify that the path is correct and try again.");
	}

	/** Rows whose name matches, for tests. */
	public Map<String, Object> service(String name) {
		for (Map<String, Object> s : services)
			if (s.get("Name").toString().equalsIgnoreCase(name)) return s;
		return null;
	}

	static <T> T first(Iterator<T> it) {
		return it.hasNext() ? it.next() : null;
	}

	static String join(Function<Object, String> f, List<?> items) {
		StringBuilder b = new StringBuilder();
		for (Object o : items) b.append(f.apply(o));
		return b.toString();
	}
}
