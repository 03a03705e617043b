// Stands for the management side of the Windows stand-in (printers, services, shares, processes, scheduled tasks, Windows Update, WSUS): their state and the commands that read and change it.
package net.garnelia.stubs;

import static net.garnelia.stubs.WindowsServerModel.S;
import static net.garnelia.stubs.WindowsServerModel.map;
import static net.garnelia.stubs.WindowsServerModel.obj;
import static net.garnelia.stubs.WindowsServerModel.objs;
import static net.garnelia.stubs.WindowsServerModel.ps;
import static net.garnelia.stubs.WindowsServerModel.value;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.garnelia.stubs.WindowsServerModel.Enum;
import net.garnelia.stubs.WindowsServerModel.PSException;
import net.garnelia.stubs.WindowsServerModel.Result;
import net.garnelia.stubs.WindowsServerModel.Str;

/**
 * Printers and their jobs, services' state and start mode, SMB shares with their permissions,
 * sessions and open files, processes, scheduled tasks with their history, Windows Update and a
 * WSUS server, each changed by the commands the app sends.
 */
public class WindowsServerManagement {
	public final List<Map<String, Object>> printers = new ArrayList<>();
	public final List<Map<String, Object>> printJobs = new ArrayList<>();
	public final Map<String, List<String>> dependentServices = new LinkedHashMap<>();
	public final List<Map<String, Object>> shares = new ArrayList<>();
	/** Share permissions: share name to rows of AccountName, AccessRight, AccessControlType. */
	public final Map<String, List<Map<String, Object>>> shareAccess = new LinkedHashMap<>();
	public final List<Map<String, Object>> smbSessions = new ArrayList<>();
	public final List<Map<String, Object>> openFiles = new ArrayList<>();
	public final List<Map<String, Object>> processes = new ArrayList<>();
	public final List<Map<String, Object>> tasks = new ArrayList<>();
	public final List<Map<String, Object>> taskEvents = new ArrayList<>();
	public final List<Map<String, Object>> pendingUpdates = new ArrayList<>();
	public final List<Map<String, Object>> updateHistory = new ArrayList<>();
	public int restarts;
	public final List<Map<String, Object>> wsusUpdates = new ArrayList<>();
	public final List<Map<String, Object>> wsusGroups = new ArrayList<>();
	public final List<Map<String, Object>> wsusComputers = new ArrayList<>();
	/** What each computer last reported of each update, by computer id and update id: Installed, NotInstalled, Failed or NotApplicable. */
	public final Map<String, Map<String, String>> wsusUpdateStates = new LinkedHashMap<>();
	/** The synchronizations with the upstream server, newest first; one still running has no EndTime. */
	public final List<Map<String, Object>> wsusSynchronizations = new ArrayList<>();
	/** Approvals sent to WSUS: "update id: action for group". */
	public final List<String> wsusApprovals = new ArrayList<>();

	private final WindowsServerModel m;

	public WindowsServerManagement(WindowsServerModel model) {
		this.m = model;
		seed();
		printers();
		services();
		shares();
		processes();
		scheduler();
		updates();
		wsus();
	}

	private void seed() {
		printers.add(map("__CLASS", "Win32_Printer", "Name", "Office Laser", "DeviceID", "Office Laser", "PrinterState", 0, "Location", "2nd floor", "DriverName", "HP Universal Printing PCL 6", "Default", true));
		printers.add(map("__CLASS", "Win32_Printer", "Name", "Microsoft Print to PDF", "DeviceID", "Microsoft Print to PDF", "PrinterState", 0, "Location", null, "DriverName", "Microsoft Print To PDF", "Default", false));
		addJob("Office Laser", "Quarterly report.docx", "jsmith", 12);
		addJob("Office Laser", "Invoice 1042.pdf", "Administrator", 2);

		dependentServices.put("LanmanServer", new ArrayList<>(List.of("Browser")));
		m.addService("Browser", "Computer Browser", "Running", "Manual", "C:\\Windows\\System32\\svchost.exe -k netsvcs", "LocalSystem");

		shares.add(map("__CLASS", "Win32_Share", "Name", "Data", "Path", "C:\\data", "Description", "Team data", "MaximumAllowed", null, "Type", 0L));
		shares.add(map("__CLASS", "Win32_Share", "Name", "ADMIN$", "Path", "C:\\Windows", "Description", "Remote Admin", "MaximumAllowed", null, "Type", 2147483648L));
		shareAccess.put("Data", new ArrayList<>(List.of(access("Data", "Everyone", "Read", "Allow"), access("Data", "BUILTIN\\Administrators", "Full", "Allow"))));
		smbSessions.add(map("__CLASS", "Win32_ServerConnection", "UserName", "jsmith", "ComputerName", "192.168.10.61", "ShareName", "Data", "NumberOfFiles", 1, "ActiveTime", 600));
		openFiles.add(map("__CLASS", "MSFT_SmbOpenFile", "FileId", 41, "Path", "C:\\data\\reports\\q1.csv", "ClientUserName", "GARNELIA\\jsmith", "ShareRelativePath", "reports\\q1.csv"));

		process(4, "System", 139264L, 0);
		process(612, "lsass.exe", 18874368L, 1);
		process(1880, "spoolsv.exe", 14680064L, 0);
		process(3120, "notepad.exe", 9437184L, 3);

		tasks.add(map("__CLASS", "MSFT_ScheduledTask", "TaskName", "Backup", "TaskPath", "\\Garnelia\\", "State", 3, "Author", "GARNELIA\\Administrator",
				"Description", "Nightly backup of C:\\data", "Settings", map("Enabled", true), "Triggers", List.of(map("ToString", "MSFT_TaskDailyTrigger", "StartBoundary", "2024-01-01T02:00:00"))));
		tasks.add(map("__CLASS", "MSFT_ScheduledTask", "TaskName", "Cleanup", "TaskPath", "\\Garnelia\\", "State", 1, "Author", "GARNELIA\\Administrator",
				"Description", "Removes old logs", "Settings", map("Enabled", false), "Triggers", List.of()));
		taskEvent("Task Scheduler successfully completed task \"\\Garnelia\\Backup\" , instance \"{1}\" , action \"C:\\Windows\\System32\\robocopy.exe\" with return code 0.");

		pendingUpdates.add(update("2024-05 Cumulative Update for Windows Server 2019 (KB5037765)", "Critical", 612368384L, true));
		pendingUpdates.add(update("Security Intelligence Update for Microsoft Defender Antivirus - KB2267602", null, 91226112L, false));
		updateHistory.add(map("Title", "2024-04 Cumulative Update for Windows Server 2019 (KB5036896)", "Date", new Date(System.currentTimeMillis() - 20L * 86400000), "HResult", 0,
				"ResultCode", 2, "UnmappedResultCode", 0, "Description", "Install this update to resolve issues in Windows.", "SupportUrl", "https://support.example/kb/5036896",
				"UpdateIdentity", map("UpdateID", UUID.randomUUID().toString(), "RevisionNumber", 1)));

		wsusGroups.add(map("Id", "a0a08746-4dbe-4a37-9adf-9e7652c0b421", "Name", "All Computers", "Parent", null));
		wsusGroups.add(map("Id", "b73ca6ed-5727-47f3-84de-015e03f6a88a", "Name", "Unassigned Computers", "Parent", "a0a08746-4dbe-4a37-9adf-9e7652c0b421"));
		wsusGroups.add(map("Id", "c1a3e0e2-5f1c-4f3b-9d4c-2b8e8a2a1c01", "Name", "Servers", "Parent", "a0a08746-4dbe-4a37-9adf-9e7652c0b421"));
		wsusUpdates.add(wsusUpdate("Security Update for Windows Server 2019 (KB5037765)", "Security Updates", "Critical"));
		wsusUpdates.add(wsusUpdate("Cumulative Update for .NET Framework (KB5037036)", "Critical Updates", "Important"));
		wsusUpdates.add(wsusUpdate("Update for Windows Server Update Services 3.0 SP2", "Updates", null));
		wsusUpdates.get(2).put("IsWsusInfrastructureUpdate", true);
		wsusComputers.add(map("Id", "pc01.garnelia.test", "FullDomainName", "pc01.garnelia.test", "IPAddress", new Str("192.168.10.61"), "OSDescription", "Windows 10 Enterprise",
				"Make", "Dell Inc.", "Model", "OptiPlex 7080", "OSArchitecture", "AMD64", "ComputerTargetGroupIds", new ArrayList<>(List.of("a0a08746-4dbe-4a37-9adf-9e7652c0b421", "c1a3e0e2-5f1c-4f3b-9d4c-2b8e8a2a1c01")),
				"OSInfo", map("DefaultUILanguage", "en-US", "Version", map("Major", 10, "Minor", 0, "Build", 19045, "ServicePackMajor", 0)),
				"BiosInfo", map("Name", "Dell BIOS", "Version", "1.22.0", "ReleaseDate", "2023-06-01", "FirmwareVersion", "1.22", "MobileOperator", "")));
		Map<String, String> pc01 = new LinkedHashMap<>();
		pc01.put(sub(wsusUpdates.get(0), "Id").get("UpdateId").toString(), "NotInstalled");
		pc01.put(sub(wsusUpdates.get(1), "Id").get("UpdateId").toString(), "Installed");
		pc01.put(sub(wsusUpdates.get(2), "Id").get("UpdateId").toString(), "NotApplicable");
		wsusUpdateStates.put("pc01.garnelia.test", pc01);
		wsusSynchronizations.add(map("StartTime", new Date(System.currentTimeMillis() - 86400000), "EndTime", new Date(System.currentTimeMillis() - 86000000),
				"Result", new Enum("Succeeded", 1), "Error", new Enum("NotApplicable", 0)));
	}

	private Map<String, Object> access(String share, String account, String right, String type) {
		return map("Name", share, "ScopeName", "*", "AccountName", account, "AccessControlType", type, "AccessRight", right);
	}

	private void addJob(String printer, String document, String owner, int pages) {
		int id = printJobs.size() + 3;
		printJobs.add(map("__CLASS", "Win32_PrintJob", "Name", printer + ", " + id, "JobId", id, "Document", document, "Owner", owner, "TotalPages", pages, "JobStatus", null,
				"DataType", "RAW", "PrintProcessor", "winprint", "Size", pages * 48213, "TimeSubmitted", WindowsServerModel.cimDate(new Date()), "Status", "OK"));
	}

	private void process(int pid, String name, long memory, int cpu) {
		processes.add(map("__CLASS", "Win32_Process", "Name", name, "ProcessId", pid, "WorkingSetSize", memory, "Description", name, "Owner", pid == 4 ? "SYSTEM" : "Administrator", "cpu", cpu));
	}

	private void taskEvent(String message) {
		taskEvents.add(map("Message", message, "TimeCreated", new Date(), "Id", 102, "ProviderName", "Microsoft-Windows-TaskScheduler"));
	}

	private Map<String, Object> update(String title, String severity, long size, boolean reboot) {
		return map("Title", title, "Description", "Install this update to keep Windows secure.", "RebootRequired", reboot, "IsDownloaded", false, "MsrcSeverity", severity,
				"LastDeploymentChangeTime", new Date(System.currentTimeMillis() - 3L * 86400000), "MaxDownloadSize", size, "SupportUrl", "https://support.example/help",
				"Identity", map("UpdateID", UUID.nameUUIDFromBytes(title.getBytes()).toString(), "RevisionNumber", 1));
	}

	private Map<String, Object> wsusUpdate(String title, String classification, String severity) {
		return map("Title", title, "Id", map("UpdateId", UUID.nameUUIDFromBytes(title.getBytes()).toString(), "RevisionNumber", 200), "IsApproved", false, "IsDeclined", false,
				"Classification", classification, "UpdateClassificationTitle", classification, "MsrcSeverity", severity, "Description", title + ".",
				"CreationDate", new Date(System.currentTimeMillis() - 10L * 86400000), "IsWsusInfrastructureUpdate", false);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> sub(Map<String, Object> row, String key) {
		return (Map<String, Object>) row.get(key);
	}

	// ---- printers ----

	private void printers() {
		m.wmiClasses.put("win32_printer", () -> printers);
		m.wmiClasses.put("win32_printjob", () -> printJobs);
		m.method("Win32_Printer", "Pause", (t, a) -> { t.put("PrinterState", 1); return 0; });
		m.method("Win32_Printer", "Resume", (t, a) -> { t.put("PrinterState", 0); return 0; });
		m.method("Win32_Printer", "CancelAllJobs", (t, a) -> { printJobs.removeIf(j -> ((String) j.get("Name")).startsWith(t.get("Name") + ",")); return 0; });
		m.method("Win32_Printer", "PrintTestPage", (t, a) -> { addJob((String) t.get("Name"), "Test Page", "Administrator", 1); return 0; });
		m.method("Win32_Printer", "SetDefaultPrinter", (t, a) -> { printers.forEach(p -> p.put("Default", p == t)); return 0; });
		m.method("Win32_PrintJob", "Pause", (t, a) -> { t.put("JobStatus", "Paused"); return 0; });
		m.method("Win32_PrintJob", "Resume", (t, a) -> { t.put("JobStatus", null); return 0; });
		// WindowsAPI.wmiRequest(..., "DELETE", ...): the objects found go to Remove-WmiObject
		m.on("Get-WmiObject -Namespace " + S + " -Query " + S + " \\| Remove-WmiObject", (x, s) -> {
			List<Map<String, Object>> found = m.query(ps(x.group(1)), ps(x.group(2)));
			for (Map<String, Object> o : found) {
				if (!printJobs.remove(o) && !smbSessions.remove(o)) throw new PSException("Remove-WmiObject : Not supported");
			}
			return Result.of();
		});
		m.associators("ASSOCIATORS OF \\{Win32_ServerConnection\\.ComputerName='([^']*)',ShareName='([^']*)',UserName='([^']*)'\\} Where AssocClass=Win32_SessionConnection ResultClass=Win32_ServerSession", a -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> c : smbSessions)
				if (c.get("ComputerName").equals(a.group(1)) && c.get("ShareName").equals(a.group(2)) && c.get("UserName").equals(a.group(3))) out.add(c);
			return out;
		});
	}

	// ---- services ----

	private void services() {
		m.method("Win32_Service", "StartService", (t, a) -> {
			if (t.get("State").equals("Running")) return 10;
			t.put("State", "Running");
			t.put("AcceptStop", true);
			return 0;
		});
		m.method("Win32_Service", "StopService", (t, a) -> {
			if (!t.get("State").equals("Running") && !t.get("State").equals("Paused")) return 5;
			for (String d : dependentServices.getOrDefault(t.get("Name"), List.of()))
				if (m.service(d).get("State").equals("Running")) return 3;
			t.put("State", "Stopped");
			t.put("AcceptStop", false);
			return 0;
		});
		m.method("Win32_Service", "PauseService", (t, a) -> { t.put("State", "Paused"); return 0; });
		m.method("Win32_Service", "ResumeService", (t, a) -> { t.put("State", "Running"); return 0; });
		m.method("Win32_Service", "ChangeStartMode", (t, a) -> {
			String mode = (String) a.get(0);
			if (!List.of("Boot", "System", "Automatic", "Manual", "Disabled").contains(mode)) return 21;
			t.put("StartMode", mode.equals("Automatic") ? "Auto" : mode);
			return 0;
		});
		m.associators("ASSOCIATORS OF \\{Win32_Service\\.Name='((?:[^'\\\\]|\\\\.)*)'\\} WHERE AssocClass=Win32_DependentService Role=Antecedent", a -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (String d : dependentServices.getOrDefault(WindowsServerModel.wql(a.group(1)), List.of())) out.add(m.service(d));
			return out;
		});
	}

	// ---- shares ----

	private Map<String, Object> share(String name) {
		for (Map<String, Object> sh : shares)
			if (((String) sh.get("Name")).equalsIgnoreCase(name)) return sh;
		throw new PSException("No MSFT_SMBShare objects found with property 'Name' equal to '" + name + "'.");
	}

	private void shares() {
		m.wmiClasses.put("win32_share", () -> shares);
		m.wmiClasses.put("win32_serverconnection", () -> smbSessions);
		m.wmiClasses.put("msft_smbopenfile", () -> openFiles);
		m.method("Win32_Share", "Delete", (t, a) -> { shares.remove(t); shareAccess.remove(t.get("Name")); return 0; });
		m.method("MSFT_SmbOpenFile", "ForceClose", (t, a) -> { openFiles.remove(t); return map("ReturnValue", 0); });
		m.on("\\$c = Get-WmiObject -Namespace " + S + " -Query " + S + ";\\$c\\.SetShareInfo\\((\\d+), " + S + "\\)", (x, s) -> {
			List<Map<String, Object>> found = m.query(ps(x.group(1)), ps(x.group(2)));
			if (found.isEmpty()) throw new PSException("You cannot call a method on a null-valued expression.");
			long max = Long.parseLong(x.group(3));
			found.get(0).put("MaximumAllowed", max == 4294967295L ? null : (int) max);
			found.get(0).put("Description", ps(x.group(4)));
			return Result.of(obj(map("__CLASS", "__PARAMETERS", "ReturnValue", 0)));
		});
		m.on("Get-SmbShareAccess -name " + S, (x, s) -> {
			share(ps(x.group(1)));
			return Result.of(objs(shareAccess.getOrDefault(share(ps(x.group(1))).get("Name"), new ArrayList<>())));
		});
		m.on("(Grant|Block|Revoke|Unblock)-SmbShareAccess -Name " + S + " -AccountName " + S + "(?: -AccessRight (?:" + S + "|(\\w+)))?(?: -Force)?", (x, s) -> {
			String name = (String) share(ps(x.group(2))).get("Name");
			String account = ps(x.group(3));
			List<Map<String, Object>> rows = shareAccess.computeIfAbsent(name, k -> new ArrayList<>());
			switch (x.group(1)) {
				case "Grant": {
					String right = x.group(4) != null ? ps(x.group(4)) : x.group(5);
					if (!List.of("Full", "Change", "Read").contains(right)) throw new PSException("Cannot bind parameter 'AccessRight'. Cannot convert value \"" + right + "\" to type \"Microsoft.Management.Infrastructure.CimInstance\".");
					rows.removeIf(r -> ((String) r.get("AccountName")).equalsIgnoreCase(account) && r.get("AccessControlType").equals("Allow"));
					rows.add(access(name, account, right, "Allow"));
					break;
				}
				case "Block":
					rows.removeIf(r -> ((String) r.get("AccountName")).equalsIgnoreCase(account) && r.get("AccessControlType").equals("Deny"));
					rows.add(access(name, account, "Full", "Deny"));
					break;
				case "Revoke":
					if (!rows.removeIf(r -> ((String) r.get("AccountName")).equalsIgnoreCase(account) && r.get("AccessControlType").equals("Allow")))
						throw new PSException("No matching access control entry for " + account + ".");
					break;
				default:
					rows.removeIf(r -> ((String) r.get("AccountName")).equalsIgnoreCase(account) && r.get("AccessControlType").equals("Deny"));
			}
			return Result.of(objs(rows));
		});
		m.on("Get-WmiObject -Class Win32_userAccount -NameSpace " + S + " \\| Select Caption", (x, s) -> {
			List<String> out = new ArrayList<>();
			for (Map<String, Object> u : m.userAccounts) out.add(obj(map("Caption", u.get("Caption"))));
			return Result.of(out);
		});
	}

	// ---- processes ----

	private void processes() {
		m.wmiClasses.put("win32_process", () -> processes);
		m.wmiClasses.put("win32_perfformatteddata_perfproc_process", () -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> p : processes)
				out.add(map("__CLASS", "Win32_PerfFormattedData_PerfProc_Process", "IDProcess", p.get("ProcessId"), "PercentProcessorTime", (long) (Integer) p.get("cpu") * 4,
						"WorkingSet", p.get("WorkingSetSize"), "Name", p.get("Name")));
			return out;
		});
		m.method("Win32_Process", "GetOwner", (t, a) -> map("Domain", t.get("Owner").equals("SYSTEM") ? "NT AUTHORITY" : m.netbiosDomain, "User", t.get("Owner"), "ReturnValue", 0));
		m.on("Stop-Process -Id (\\d+)", (x, s) -> {
			if (!processes.removeIf(p -> p.get("ProcessId").toString().equals(x.group(1))))
				throw new PSException("Cannot find a process with the process identifier " + x.group(1) + ".");
			return Result.of();
		});
	}

	// ---- task scheduler ----

	private Map<String, Object> task(String name, String path) {
		for (Map<String, Object> t : tasks)
			if (t.get("TaskName").equals(name) && t.get("TaskPath").equals(path)) return t;
		throw new PSException("No MSFT_ScheduledTask objects found with property 'TaskName' equal to '" + name + "'.");
	}

	private void scheduler() {
		m.wmiClasses.put("msft_scheduledtask", () -> tasks);
		m.on("(Start|Stop|Enable|Disable)-ScheduledTask -TaskName " + S + " -TaskPath " + S, (x, s) -> {
			Map<String, Object> t = task(ps(x.group(2)), ps(x.group(3)));
			String path = (String) t.get("TaskPath") + t.get("TaskName");
			switch (x.group(1)) {
				case "Start":
					if ((Integer) t.get("State") == 1) throw new PSException("The task is disabled.");
					t.put("State", 4);
					taskEvent("Task Scheduler launched \"{2}\"  instance of task \"" + path + "\" due to a user request.");
					break;
				case "Stop":
					t.put("State", 3);
					taskEvent("Task Scheduler stopped instance \"{2}\" of task \"" + path + "\" as request by user.");
					break;
				case "Enable":
					t.put("State", 3);
					sub(t, "Settings").put("Enabled", true);
					break;
				default:
					t.put("State", 1);
					sub(t, "Settings").put("Enabled", false);
			}
			return Result.of(obj(t));
		});
		m.on("Unregister-ScheduledTask -Confirm:\\$false -TaskName " + S + " -TaskPath " + S, (x, s) -> {
			tasks.remove(task(ps(x.group(1)), ps(x.group(2))));
			return Result.of();
		});
		m.on("Get-WinEvent Microsoft-Windows-TaskScheduler/Operational -MaxEvents 500 \\| \\? \\{ \\$_\\.message -match " + S + "\\}", (x, s) -> {
			Pattern p = Pattern.compile(ps(x.group(1)), Pattern.CASE_INSENSITIVE);
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> e : taskEvents)
				if (p.matcher((String) e.get("Message")).find()) out.add(e);
			return Result.of(objs(out));
		});
		// the polling of a task that WindowsAPI.sendPowershellTaskNoWait started
		m.on("schtasks /TN (\\S+)", (x, s) -> {
			if (!m.scheduledTasks.containsKey(x.group(1))) throw new PSException("ERROR: The system cannot find the file specified.");
			return Result.of(value(null, "Folder: \\"), value(null, x.group(1) + "  N/A  Running"));
		});
	}

	// ---- Windows Update ----

	private static final String SESSION = "\\$objSession ?= New-Object -com \"Microsoft\\.Update\\.Session\";\\$objSearcher ?= \\$objSession\\.CreateUpdateSearcher\\(\\);";

	private List<Map<String, Object>> search(String criteria) {
		Matcher id = Pattern.compile("UpdateID='([^']*)'").matcher(criteria);
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> u : pendingUpdates)
			if (!id.find(0) || sub(u, "Identity").get("UpdateID").equals(id.group(1))) out.add(u);
		return out;
	}

	private void updates() {
		m.on(SESSION + "\\$objSearcher\\.QueryHistory\\(0, 50\\) \\| select -Property \\*", (x, s) -> Result.of(objs(updateHistory)));
		m.on(SESSION + "\\$objResults ?= \\$objSearcher\\.search\\(\"((?:[^\"])*)\"\\);\\$objResults\\.(?:u|U)pdates(?: \\| select -Property \\*)?", (x, s) -> Result.of(objs(search(x.group(1)))));
		// download and install, as the scheduled task runs them
		m.on(SESSION.replace(" ?", " ") + "\\$objResults = \\$objSearcher\\.search\\(\"((?:[^\"])*)\"\\);(.*)", (x, s) -> {
			List<Map<String, Object>> found = search(x.group(1));
			if (x.group(2).contains("$objDownloader.Download()"))
				for (Map<String, Object> u : found) u.put("IsDownloaded", true);
			if (x.group(2).contains("$objInstaller.Install()"))
				for (Map<String, Object> u : found) {
					pendingUpdates.remove(u);
					updateHistory.add(0, map("Title", u.get("Title"), "Date", new Date(), "HResult", 0, "ResultCode", 2, "UnmappedResultCode", (Boolean) u.get("RebootRequired") ? 3010 : 0,
							"Description", u.get("Description"), "SupportUrl", u.get("SupportUrl"), "UpdateIdentity", u.get("Identity")));
				}
			return Result.of();
		});
		m.on("Restart-Computer -Force", (x, s) -> {
			restarts++;
			m.powerRequests.add("restart");
			return Result.of();
		});
	}

	// ---- WSUS ----

	/** The updates an UpdateScope built by the script selects. */
	private List<Map<String, Object>> scope(String script) {
		List<Map<String, Object>> out = new ArrayList<>();
		Matcher text = Pattern.compile("\\$updatescope\\.TextIncludes = " + S).matcher(script);
		String textIncludes = text.find() ? ps(text.group(1)).toLowerCase(Locale.ROOT) : null;
		boolean infrastructure = script.contains("$updatescope.IsWsusInfrastructureUpdate = $true");
		Matcher cls = Pattern.compile("\\$classification = \\$wsus\\.GetUpdateClassifications\\(\\) \\|\\? \\{\\$_\\.Title -eq " + S + "\\};").matcher(script);
		String classification = cls.find() && script.contains("$updatescope.Classifications.Add($classification)") ? ps(cls.group(1)) : null;
		Matcher approved = Pattern.compile("ApprovedStates\\]\\s*(?:::(\\w+)|\"([^\"]*)\")").matcher(script);
		String states = approved.find() ? (approved.group(1) != null ? approved.group(1) : approved.group(2)) : null;
		for (Map<String, Object> u : wsusUpdates) {
			if (textIncludes != null && !((String) u.get("Title")).toLowerCase(Locale.ROOT).contains(textIncludes)) continue;
			if (infrastructure && !(Boolean) u.get("IsWsusInfrastructureUpdate")) continue;
			if (classification != null && !classification.equals(u.get("Classification"))) continue;
			if (states != null) {
				String state = (Boolean) u.get("IsDeclined") ? "Declined" : (Boolean) u.get("IsApproved") ? "LatestRevisionApproved" : "NotApproved";
				if (!List.of(states.split("\\s*,\\s*")).contains(state)) continue;
			}
			out.add(u);
		}
		return out;
	}

	private Map<String, Object> wsusUpdate(String id) {
		for (Map<String, Object> u : wsusUpdates)
			if (sub(u, "Id").get("UpdateId").equals(id)) return u;
		throw new PSException("The update " + id + " could not be found.");
	}

	private Map<String, Object> computer(String id) {
		for (Map<String, Object> c : wsusComputers)
			if (c.get("Id").equals(id)) return c;
		throw new PSException("Exception calling \"GetComputerTarget\" with \"1\" argument(s): \"The computer " + id + " could not be found.\"");
	}

	private void wsus() {
		m.on("Get-WsusServer", (x, s) -> Result.of(obj(null, "Microsoft.UpdateServices.Internal.BaseApi.UpdateServer", map("Name", m.computerName, "Version", "10.0.17763.1", "PortNumber", 8530))));
		m.on("\\$s = Get-WsusServer; \\$s\\.GetSubscription\\(\\)\\.GetSynchronizationStatus\\(\\)", (x, s) -> Result.of(value(null,
				!wsusSynchronizations.isEmpty() && wsusSynchronizations.get(0).get("EndTime") == null ? new Enum("Running", 1) : new Enum("NotProcessing", 0))));
		m.on("\\$s = Get-WsusServer; \\$s\\.GetSubscription\\(\\)\\.GetSynchronizationHistory\\(\\)", (x, s) -> {
			List<Map<String, Object>> done = new ArrayList<>(wsusSynchronizations);
			done.removeIf(sync -> sync.get("EndTime") == null);
			return Result.of(objs(done));
		});
		m.on("(\\$wsus = Get-WsusServer;.*)\\$wsus\\.GetUpdateCount\\(\\$updatescope\\)", (x, s) -> Result.of(value(null, scope(x.group(1)).size())));
		m.on("(\\$wsus = Get-WsusServer;.*)\\$wsus\\.GetUpdates\\(\\$updatescope\\) \\| select -First (\\d+) -Property Title,IsDeclined,IsApproved,Id(?: -Skip (\\d+))?", (x, s) -> {
			List<Map<String, Object>> all = scope(x.group(1));
			int skip = x.group(3) == null ? 0 : Integer.parseInt(x.group(3));
			List<String> out = new ArrayList<>();
			for (int i = skip; i < all.size() && i < skip + Integer.parseInt(x.group(2)); i++)
				out.add(obj(WindowsServerModel.select(all.get(i), "Title", "IsDeclined", "IsApproved", "Id")));
			return Result.of(out);
		});
		m.on("\\$s = Get-WsusServer; \\$s\\.GetUpdate\\(\\[Guid\\]" + S + "\\) \\| select -Property (.*)", (x, s) -> {
			Map<String, Object> u = wsusUpdate(ps(x.group(1)));
			return Result.of(obj(WindowsServerModel.select(u, x.group(2).split(","))));
		});
		m.on("\\$u = Get-WsusUpdate -UpdateId ([\\w-]+);Deny-WsusUpdate -Update \\$u", (x, s) -> {
			Map<String, Object> u = wsusUpdate(x.group(1));
			u.put("IsDeclined", true);
			u.put("IsApproved", false);
			return Result.of();
		});
		m.on("\\$u = Get-WsusUpdate -UpdateId ([\\w-]+);Approve-WsusUpdate -Update \\$u -Action " + S + " -TargetGroupName " + S, (x, s) -> {
			Map<String, Object> u = wsusUpdate(x.group(1));
			String action = ps(x.group(2));
			if (!List.of("Install", "Uninstall", "NotApproved", "All").contains(action))
				throw new PSException("Cannot bind parameter 'Action'. Cannot convert value \"" + action + "\" to type \"Microsoft.UpdateServices.Administration.UpdateApprovalAction\".");
			String group = ps(x.group(3));
			if (wsusGroups.stream().noneMatch(g -> g.get("Name").equals(group))) throw new PSException("The target group " + group + " could not be found.");
			u.put("IsApproved", !action.equals("NotApproved"));
			wsusApprovals.add(x.group(1) + ": " + action + " for " + group);
			return Result.of();
		});
		m.on("\\$s = Get-WsusServer; \\$s\\.GetComputerTargetGroup\\(\\[Microsoft\\.UpdateServices\\.Administration\\.ComputerTargetGroupId\\]::AllComputers\\)",
				(x, s) -> Result.of(obj(WindowsServerModel.select(wsusGroups.get(0), "Id", "Name"))));
		m.on("\\$s = Get-WsusServer; \\$s\\.GetComputerTargetGroup\\(" + S + "\\)\\.GetChildTargetGroups\\(\\)", (x, s) -> {
			List<String> out = new ArrayList<>();
			for (Map<String, Object> g : wsusGroups)
				if (ps(x.group(1)).equals(g.get("Parent"))) out.add(obj(WindowsServerModel.select(g, "Id", "Name")));
			return Result.of(out);
		});
		m.on("\\$s = Get-WsusServer; \\$s\\.GetComputerTargetGroups\\(\\)", (x, s) -> {
			List<String> out = new ArrayList<>();
			for (Map<String, Object> g : wsusGroups) out.add(obj(WindowsServerModel.select(g, "Id", "Name")));
			return Result.of(out);
		});
		m.on("\\$s = Get-WsusServer; \\$s\\.GetComputerTargets\\(\\)", (x, s) -> Result.of(objs(wsusComputers)));
		m.on("\\$s = Get-WsusServer; \\$s\\.GetComputerTarget\\(" + S + "\\)\\.Delete\\(\\)", (x, s) -> {
			wsusComputers.remove(computer(ps(x.group(1))));
			return Result.of();
		});
		m.on("\\$s = Get-WsusServer; \\$c = \\$s\\.GetComputerTarget\\(" + S + "\\); \\$c\\.GetUpdateInstallationSummary\\(\\)", (x, s) -> {
			Map<String, String> states = wsusUpdateStates.getOrDefault(computer(ps(x.group(1))).get("Id"), Map.of());
			Map<String, Object> summary = map("FailedCount", 0, "InstalledCount", 0, "NotInstalledCount", 0, "UnknownCount", 0, "NotApplicableCount", 0);
			for (Map<String, Object> u : wsusUpdates)
				summary.merge(states.getOrDefault(sub(u, "Id").get("UpdateId"), "Unknown") + "Count", 1, (a, b) -> (Integer) a + (Integer) b);
			return Result.of(obj(summary));
		});
		m.on("\\$s = Get-WsusServer; \\$c = \\$s\\.GetComputerTarget\\(" + S + "\\); \\$c\\.OSInfo\\.Version \\| select -property \\*", (x, s) ->
				Result.of(obj(sub(sub(computer(ps(x.group(1))), "OSInfo"), "Version"))));
	}
}
