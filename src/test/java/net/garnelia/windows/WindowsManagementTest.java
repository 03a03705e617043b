package net.garnelia.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import net.garnelia.R;
import net.garnelia.windows.printers.PrintJobActivity;
import net.garnelia.windows.printers.PrinterActivity;
import net.garnelia.windows.printers.PrintersActivity;
import net.garnelia.windows.services.WindowsServiceActivity;
import net.garnelia.windows.shares.SharedFolderSessionsActivity;
import net.garnelia.windows.shares.SharedFoldersActivity;
import net.garnelia.windows.shares.SharedFoldersOpenFilesActivity;
import net.garnelia.windows.shares.SharedFoldersShareActivity;
import net.garnelia.windows.shares.SharedFoldersSharesActivity;
import net.garnelia.windows.services.WindowsServicesActivity;
import net.garnelia.windows.taskmanager.WindowsTaskActivity;
import net.garnelia.windows.taskmanager.WindowsTasksActivity;
import net.garnelia.windows.taskscheduler.TaskSchedulerActivity;
import net.garnelia.windows.taskscheduler.TaskSchedulerTaskActivity;
import net.garnelia.windows.taskscheduler.TaskSchedulerTaskHistoryActivity;
import net.garnelia.windows.updates.WindowsUpdateDetailsActivity;
import net.garnelia.windows.updates.WindowsUpdatesActivity;
import net.garnelia.windows.wsus.WSUSActivity;
import net.garnelia.windows.wsus.WSUSApprovalActivity;
import net.garnelia.windows.wsus.WSUSComputerActivity;
import net.garnelia.windows.wsus.WSUSComputersActivity;
import net.garnelia.windows.wsus.WSUSSynchronizationsActivity;
import net.garnelia.windows.wsus.WSUSUpdateDetailsActivity;
import net.garnelia.windows.wsus.WSUSUpdatesActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Printers, services, task manager, task scheduler, Windows Update and WSUS. */
public class WindowsManagementTest extends WindowsTestBase {

	private static JsonObject named(java.util.List<JsonObject> items, String key, String value) {
		return items.stream().filter(i -> i.get(key).getAsString().equals(value)).findFirst().get();
	}

	@Test
	public void pauseAPrinterAndItsJobs() {
		PrintersActivity printers = open(openHub(), R.id.buttonPrinters, PrintersActivity.class);
		waitFor("the printers", () -> printers.getItems() != null && printers.getItems().size() == 2);
		clickRow(printers, printers.getItems().indexOf(named(printers.getItems(), "Name", "Office Laser")));
		PrinterActivity printer = next(printers, PrinterActivity.class);
		ListView jobs = printer.findViewById(R.id.listView);
		waitFor("the jobs", () -> jobs.getAdapter() != null && jobs.getAdapter().getCount() == 2);
		shadowOf(printer).clickMenuItem(R.id.action_pause);
		waitFor("the pause", () -> Integer.valueOf(1).equals(model.management.printers.get(0).get("PrinterState")));

		jobs.getAdapter().getView(0, null, jobs).performClick();
		PrintJobActivity job = next(printer, PrintJobActivity.class);
		shadowOf(job).clickMenuItem(R.id.action_pause);
		waitFor("the job to pause", () -> "Paused".equals(model.management.printJobs.get(0).get("JobStatus")));
		shadowOf(job).clickMenuItem(R.id.action_cancel);
		waitFor("the cancel", job::isFinishing);
		assertEquals(1, model.management.printJobs.size());
		returnResult(printer, job);
		waitFor("the jobs to reload", () -> jobs.getAdapter().getCount() == 1);

		// a test page, then all jobs cancelled
		shadowOf(printer).clickMenuItem(R.id.action_printtest);
		waitFor("the test page", () -> model.management.printJobs.size() == 2);
		shadowOf(printer).clickMenuItem(R.id.action_cancel);
		waitFor("the jobs to go", () -> model.management.printJobs.isEmpty() && jobs.getAdapter().getCount() == 0);
	}

	@Test
	public void startAService() {
		WindowsServicesActivity services = open(openHub(), R.id.buttonServices, WindowsServicesActivity.class);
		waitFor("the services", () -> services.getItems() != null && !services.getItems().isEmpty());
		services.onItemClick(named(services.getItems(), "Name", "W32Time"));
		WindowsServiceActivity service = next(services, WindowsServiceActivity.class);
		waitFor("the service", () -> text(service, R.id.textServiceName).equals("W32Time"));
		shadowOf(service).clickMenuItem(R.id.action_start);
		waitFor("the start", () -> "Running".equals(model.service("W32Time").get("State")));
		waitFor("the new state", () -> text(service, R.id.textStatus).equals("Running"));
		((android.widget.Spinner) service.findViewById(R.id.spinner)).setSelection(0);
		shadowOf(service).clickMenuItem(R.id.action_save);
		// the cmdlet takes "Automatic", the service then reads "Auto"
		waitFor("the start mode", () -> "Auto".equals(model.service("W32Time").get("StartMode")));
	}

	@Test
	public void stoppingAServiceStopsItsDependants() {
		WindowsServicesActivity services = open(openHub(), R.id.buttonServices, WindowsServicesActivity.class);
		waitFor("the services", () -> services.getItems() != null && !services.getItems().isEmpty());
		services.onItemClick(named(services.getItems(), "Name", "LanmanServer"));
		WindowsServiceActivity service = next(services, WindowsServiceActivity.class);
		waitFor("the service", () -> text(service, R.id.textStatus).equals("Running"));
		shadowOf(service).clickMenuItem(R.id.action_stop);
		waitFor("the stop", () -> "Stopped".equals(model.service("LanmanServer").get("State")));
		assertEquals("Stopped", model.service("Browser").get("State"));
	}

	@Test
	public void editAShare() {
		SharedFoldersSharesActivity shares = clickTheDataShare();
		SharedFoldersShareActivity share = next(shares, SharedFoldersShareActivity.class);
		assertEquals("C:\\data", text(share, R.id.textPath));
		((android.widget.EditText) share.findViewById(R.id.textDescription)).setText("Data of the whole team");
		((android.widget.EditText) share.findViewById(R.id.editUserLimit)).setText("10");
		shadowOf(share).clickMenuItem(R.id.action_save);
		waitFor("the save", () -> "Data of the whole team".equals(model.management.shares.get(0).get("Description")));
		assertEquals(10, model.management.shares.get(0).get("MaximumAllowed"));
	}

	/** A copy of the share's access rows, taken under the model's lock, which the stand-in holds while it changes them. */
	private java.util.List<java.util.Map<String, Object>> access(String share) {
		synchronized (model) {
			return new java.util.ArrayList<>(model.management.shareAccess.get(share));
		}
	}

	@Test
	public void sharePermissionsAndStopSharing() {
		SharedFoldersSharesActivity shares = clickTheDataShare();
		SharedFoldersShareActivity share = next(shares, SharedFoldersShareActivity.class);
		waitFor("the permissions", () -> share.getAdapter().getPermissions() != null);
		assertEquals("Everyone", share.getAdapter().getPermissions().get(0).getAsJsonObject().get("AccountName").getAsString());

		// Everyone: Read becomes Change
		clickRow(share, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.findViewById(R.id.checkChangeAccess).performClick();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the grant", () -> access("Data").stream().anyMatch(r -> r.get("AccountName").equals("Everyone") && r.get("AccessRight").equals("Change")));
		assertEquals(2, access("Data").size());

		// and is removed
		waitFor("the new permissions", () -> share.getAdapter().getPermissions() != null && share.getAdapter().getPermissions().size() == 2
				&& share.getAdapter().getPermissions().toString().contains("Change"));
		int everyone = share.getAdapter().getPermissions().toString().indexOf("Everyone") < share.getAdapter().getPermissions().toString().indexOf("Administrators") ? 0 : 1;
		clickRow(share, everyone);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the removal", () -> access("Data").stream().noneMatch(r -> r.get("AccountName").equals("Everyone")));

		// a deny blocks the account
		waitForMessage("Deleted permission");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the remaining permission", () -> share.getAdapter().getPermissions() != null && share.getAdapter().getPermissions().size() == 1);
		clickRow(share, 0);
		shadowOf(Looper.getMainLooper()).idle();
		d = ShadowAlertDialog.getLatestAlertDialog();
		d.findViewById(R.id.checkRDeny).performClick();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the block", () -> access("Data").stream().anyMatch(r -> r.get("AccessControlType").equals("Deny")));

		// and the share goes
		shadowOf(share).clickMenuItem(R.id.action_delete);
		waitFor("the share to stop", share::isFinishing);
		assertTrue(model.management.shares.stream().noneMatch(sh -> sh.get("Name").equals("Data")));
		returnResult(shares, share);
		waitFor("the list to reload", () -> shares.getItems() != null && shares.getItems().size() == 1);
	}

	@Test
	public void aSharePermissionDialogOpenWhenTheScreenTurnsCloses() {
		SharedFoldersSharesActivity shares = clickTheDataShare();
		shadowOf(Looper.getMainLooper()).idle();
		org.robolectric.android.controller.ActivityController<SharedFoldersShareActivity> share =
				org.robolectric.Robolectric.buildActivity(SharedFoldersShareActivity.class, shadowOf(shares).getNextStartedActivity()).setup();
		waitFor("the permissions", () -> share.get().getAdapter().getPermissions() != null);
		clickRow(share.get(), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(share.get().getSupportFragmentManager().findFragmentByTag("Permissions Dialog") != null);
		// a turn of the device builds the screen again; the dialog has lost what its buttons do
		share.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(share.get().getSupportFragmentManager().findFragmentByTag("Permissions Dialog") == null);
	}

	/** Opens the list of shares and taps the Data share's row; returns the list. */
	private SharedFoldersSharesActivity clickTheDataShare() {
		SharedFoldersActivity folders = open(openHub(), R.id.buttonSharedFolders, SharedFoldersActivity.class);
		SharedFoldersSharesActivity shares = open(folders, R.id.buttonShares, SharedFoldersSharesActivity.class);
		waitFor("the shares", () -> shares.getItems() != null && shares.getItems().size() == 2);
		clickRow(shares, shares.getItems().indexOf(named(shares.getItems(), "Name", "Data")));
		return shares;
	}

	/** Opens the Data share, which denies jsmith, and taps jsmith's row. */
	private void openTheDenyOfData() {
		model.management.shareAccess.get("Data").add(net.garnelia.stubs.WindowsServerModel.map("Name", "Data", "ScopeName", "*", "AccountName", "GARNELIA\\jsmith", "AccessControlType", "Deny", "AccessRight", "Full"));
		SharedFoldersSharesActivity shares = clickTheDataShare();
		SharedFoldersShareActivity share = next(shares, SharedFoldersShareActivity.class);
		waitFor("the permissions", () -> share.getAdapter().getPermissions() != null && share.getAdapter().getPermissions().size() == 3);
		int jsmith = 0;
		while (!share.getAdapter().getPermissions().get(jsmith).getAsJsonObject().get("AccountName").getAsString().endsWith("jsmith")) jsmith++;
		clickRow(share, jsmith);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deletingADenyUnblocksTheAccount() {
		openTheDenyOfData();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForMessage("Deleted permission");
		assertTrue(access("Data").stream().noneMatch(r -> r.get("AccessControlType").equals("Deny")));
	}

	@Test
	public void allowingADeniedAccountUnblocksIt() {
		openTheDenyOfData();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.findViewById(R.id.checkRAccess).performClick();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the grant", () -> access("Data").stream().anyMatch(r -> r.get("AccountName").equals("GARNELIA\\jsmith") && r.get("AccessRight").equals("Read")));
		assertTrue(access("Data").stream().noneMatch(r -> r.get("AccessControlType").equals("Deny")));
	}

	@Test
	public void closeAnSmbSessionAndAnOpenFile() {
		SharedFoldersActivity folders = open(openHub(), R.id.buttonSharedFolders, SharedFoldersActivity.class);
		SharedFolderSessionsActivity sessions = open(folders, R.id.buttonSessions, SharedFolderSessionsActivity.class);
		ListView list = sessions.findViewById(R.id.listView);
		waitFor("the sessions", () -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the session to close", () -> model.management.smbSessions.isEmpty() && list.getAdapter().getCount() == 0);

		SharedFoldersOpenFilesActivity files = open(folders, R.id.buttonFiles, SharedFoldersOpenFilesActivity.class);
		ListView fileList = files.findViewById(R.id.listView);
		waitFor("the open files", () -> fileList.getAdapter().getCount() == 1);
		fileList.getAdapter().getView(0, null, fileList).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the file to close", () -> model.management.openFiles.isEmpty() && fileList.getAdapter().getCount() == 0);
	}

	@Test
	public void endAProcess() {
		WindowsTasksActivity tasks = open(openHub(), R.id.buttonTaskManager, WindowsTasksActivity.class);
		waitFor("the processes", () -> tasks.getItems() != null && tasks.getItems().size() == 4);
		tasks.onItemLongClick(named(tasks.getItems(), "Name", "notepad.exe"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the process to end", () -> model.management.processes.stream().noneMatch(p -> p.get("Name").equals("notepad.exe")));
	}

	@Test
	public void aProcessShowsItsOwnerAndEnds() {
		WindowsTasksActivity tasks = open(openHub(), R.id.buttonTaskManager, WindowsTasksActivity.class);
		waitFor("the processes", () -> tasks.getItems() != null && tasks.getItems().size() == 4);
		tasks.onItemClick(named(tasks.getItems(), "Name", "spoolsv.exe"));
		WindowsTaskActivity process = next(tasks, WindowsTaskActivity.class);
		waitFor("the owner", () -> text(process, R.id.textUser).equals("GARNELIA\\Administrator"));
		shadowOf(process).clickMenuItem(R.id.action_end);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForMessage("Process spoolsv.exe ended.");
		assertTrue(model.management.processes.stream().noneMatch(p -> p.get("Name").equals("spoolsv.exe")));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the process screen to close", process::isFinishing);
		returnResult(tasks, process);
		waitFor("the list to reload", () -> tasks.getItems() != null && tasks.getItems().size() == 3);
	}

	@Test
	public void aProcessWithoutAWorkingSetSortsAndOpens() {
		model.management.processes.stream().filter(p -> p.get("Name").equals("spoolsv.exe")).findFirst().get().put("WorkingSetSize", null);
		WindowsTasksActivity tasks = open(openHub(), R.id.buttonTaskManager, WindowsTasksActivity.class);
		waitFor("the processes", () -> tasks.getItems() != null && tasks.getItems().size() == 4);
		// by memory: the process without a figure comes last
		shadowOf(tasks).clickMenuItem(R.id.action_sort);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("spoolsv.exe", tasks.getItems().get(3).get("Name").getAsString());
		tasks.onItemClick(tasks.getItems().get(3));
		WindowsTaskActivity process = next(tasks, WindowsTaskActivity.class);
		assertEquals("", text(process, R.id.textMemory));
		waitFor("the owner", () -> text(process, R.id.textUser).equals("GARNELIA\\Administrator"));
	}

	@Test
	public void theHistoryOfATaskWhoseNameHoldsBrackets() {
		model.management.tasks.get(0).put("TaskName", "Backup (C:)");
		model.management.taskEvents.get(0).put("Message", ((String) model.management.taskEvents.get(0).get("Message")).replace("Backup", "Backup (C:)"));
		TaskSchedulerActivity scheduler = open(openHub(), R.id.buttonTaskScheduler, TaskSchedulerActivity.class);
		waitFor("the tasks", () -> scheduler.getItems() != null && scheduler.getItems().size() == 2);
		scheduler.onItemClick(named(scheduler.getItems(), "TaskName", "Backup (C:)"));
		TaskSchedulerTaskActivity task = next(scheduler, TaskSchedulerTaskActivity.class);
		waitFor("the task", () -> text(task, R.id.textName).equals("Backup (C:)"));
		TaskSchedulerTaskHistoryActivity history = open(task, R.id.buttonHistory, TaskSchedulerTaskHistoryActivity.class);
		ListView events = history.findViewById(R.id.listView);
		waitFor("the task's history", () -> events.getAdapter().getCount() == 1);
	}

	@Test
	public void runAScheduledTask() {
		TaskSchedulerActivity scheduler = open(openHub(), R.id.buttonTaskScheduler, TaskSchedulerActivity.class);
		waitFor("the tasks", () -> scheduler.getItems() != null && scheduler.getItems().size() == 2);
		scheduler.onItemClick(named(scheduler.getItems(), "TaskName", "Backup"));
		TaskSchedulerTaskActivity task = next(scheduler, TaskSchedulerTaskActivity.class);
		waitFor("the task", () -> text(task, R.id.textName).equals("Backup"));
		shadowOf(task).clickMenuItem(R.id.action_run);
		waitFor("the run", () -> Integer.valueOf(4).equals(model.management.tasks.get(0).get("State")));
		TaskSchedulerTaskHistoryActivity history = open(task, R.id.buttonHistory, TaskSchedulerTaskHistoryActivity.class);
		ListView events = history.findViewById(R.id.listView);
		// the run just made is in the task's history
		waitFor("the history", () -> events.getAdapter().getCount() == 2);

		shadowOf(task).clickMenuItem(R.id.action_delete);
		waitFor("the deletion", task::isFinishing);
		returnResult(scheduler, task);
		waitFor("the list to reload", () -> scheduler.getItems() != null && scheduler.getItems().size() == 1);
	}

	@Test
	public void windowsUpdateHistoryAndInstallAll() {
		WindowsUpdatesActivity updates = open(openHub(), R.id.buttonWindowsUpdates, WindowsUpdatesActivity.class);
		RecyclerView available = updates.findViewById(R.id.recyclerViewAvailable);
		RecyclerView installed = updates.findViewById(R.id.recyclerViewInstalled);
		waitFor("the updates", () -> available.getAdapter() != null && available.getAdapter().getItemCount() == 2
				&& installed.getAdapter() != null && installed.getAdapter().getItemCount() == 1);

		// one entry of the history
		RecyclerView.ViewHolder row = installed.getAdapter().createViewHolder(installed, installed.getAdapter().getItemViewType(0));
		installed.getAdapter().bindViewHolder(row, 0);
		row.itemView.performClick();
		WindowsUpdateDetailsActivity details = next(updates, WindowsUpdateDetailsActivity.class);
		assertEquals("Date Installed:", text(details, R.id.labelDate));
		assertEquals("2024-04 Cumulative Update for Windows Server 2019 (KB5036896)", text(details, R.id.labelTitle));

		// all pending updates, and the restart one of them needs
		shadowOf(updates).clickMenuItem(R.id.action_install_all);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the install and restart", () -> model.management.restarts == 1);
		assertTrue(model.management.pendingUpdates.isEmpty());
		assertEquals(3, model.management.updateHistory.size());
	}

	@Test
	public void installAWindowsUpdate() {
		WindowsUpdatesActivity updates = open(openHub(), R.id.buttonWindowsUpdates, WindowsUpdatesActivity.class);
		RecyclerView available = updates.findViewById(R.id.recyclerViewAvailable);
		waitFor("the updates", () -> available.getAdapter() != null && available.getAdapter().getItemCount() == 2);
		RecyclerView.ViewHolder row = available.getAdapter().createViewHolder(available, available.getAdapter().getItemViewType(0));
		available.getAdapter().bindViewHolder(row, 0);
		row.itemView.performClick();
		WindowsUpdateDetailsActivity details = next(updates, WindowsUpdateDetailsActivity.class);
		String title = text(details, R.id.labelTitle);
		shadowOf(details).clickMenuItem(R.id.action_install);
		// downloaded, installed, and the server restarted for the update that needs it
		waitFor("the install", () -> model.management.restarts == 1);
		assertEquals(title, model.management.updateHistory.get(0).get("Title"));
		assertEquals(1, model.management.pendingUpdates.size());
	}

	@Test
	public void wsusCountsOnlyTheUpdatesWaitingToBeApproved() {
		model.management.wsusUpdates.get(1).put("IsApproved", true);
		WSUSActivity wsus = open(openHub(), R.id.buttonWSUS, WSUSActivity.class);
		waitFor("the counts", () -> text(wsus, R.id.buttonWSUSUpdates).contains("1 updates"));
		assertEquals("Critical Updates\n0 updates waiting to be approved", text(wsus, R.id.buttonCriticalUpdates));
	}

	@Test
	public void wsusSummaryAndComputers() {
		WSUSActivity wsus = open(openHub(), R.id.buttonWSUS, WSUSActivity.class);
		waitFor("the counts", () -> text(wsus, R.id.buttonWSUSUpdates).contains("1 updates"));
		assertEquals("All Updates\n3 updates waiting to be approved", text(wsus, R.id.buttonAllUpdates));
		assertEquals("Critical Updates\n1 updates waiting to be approved", text(wsus, R.id.buttonCriticalUpdates));
		assertEquals("Synchronization - NotProcessing", text(wsus, R.id.buttonSynchronizations));
		WSUSSynchronizationsActivity synchronizations = open(wsus, R.id.buttonSynchronizations, WSUSSynchronizationsActivity.class);
		ListView syncList = synchronizations.findViewById(R.id.listView);
		waitFor("the synchronizations", () -> syncList.getAdapter().getCount() == 1);
		assertTrue(((android.widget.TextView) syncList.getAdapter().getView(0, null, syncList).findViewById(R.id.textView2)).getText().toString().startsWith("Succeeded - "));
		WSUSComputersActivity computers = open(wsus, R.id.buttonComputers, WSUSComputersActivity.class);
		ListView list = computers.findViewById(R.id.listView);
		waitFor("the computers", () -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).performClick();
		WSUSComputerActivity computer = next(computers, WSUSComputerActivity.class);
		waitFor("the computer's groups", () -> text(computer, R.id.textGroups).equals("All Computers, Servers"));
		assertEquals("1", text(computer, R.id.textInstalled));
		assertEquals("1", text(computer, R.id.textNeeded));
		shadowOf(computer).clickMenuItem(R.id.action_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForMessage("Deleted");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the computer screen to close", computer::isFinishing);
		assertTrue(model.management.wsusComputers.isEmpty());
		returnResult(computers, computer);
		waitFor("the list to reload", () -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void wsusApprovesAndDeclinesUpdates() {
		WSUSActivity wsus = open(openHub(), R.id.buttonWSUS, WSUSActivity.class);
		WSUSUpdatesActivity updates = open(wsus, R.id.buttonAllUpdates, WSUSUpdatesActivity.class);
		ListView list = updates.findViewById(R.id.listView);
		waitFor("the unapproved updates", () -> list.getAdapter().getCount() == 3 && list.getAdapter().getItem(2) != null);
		String first = ((JsonObject) list.getAdapter().getItem(0)).getAsJsonObject("Id").get("UpdateId").getAsString();
		list.performItemClick(null, 0, 0);
		WSUSUpdateDetailsActivity details = next(updates, WSUSUpdateDetailsActivity.class);
		waitFor("the update's details", () -> text(details, R.id.textStatus).equals("Not Approved"));
		assertEquals(((JsonObject) list.getAdapter().getItem(0)).get("Title").getAsString(), text(details, R.id.labelTitle));
		shadowOf(updates).clickMenuItem(R.id.action_edit);
		list.performItemClick(null, 0, 0);
		shadowOf(updates).clickMenuItem(R.id.action_approve);
		WSUSApprovalActivity approval = next(updates, WSUSApprovalActivity.class);
		ListView groups = approval.findViewById(R.id.listView);
		// All Computers, with Unassigned Computers and Servers under it
		waitFor("the computer groups", () -> groups.getAdapter().getCount() == 3 && groups.getAdapter().getItem(2) != null);
		groups.performItemClick(null, 2, 0);
		chooseItem("Approve for Install");
		groups.performItemClick(null, 1, 0);
		chooseItem("Not Approved");
		shadowOf(approval).clickMenuItem(R.id.action_approve);
		waitForMessage("2 approvals have been submitted.");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the approval screen to close", approval::isFinishing);
		assertEquals(java.util.List.of(first + ": NotApproved for Unassigned Computers", first + ": Install for Servers"), model.management.wsusApprovals);
		returnResult(updates, approval);
		waitFor("the list without the approved update", () -> list.getAdapter().getCount() == 2 && list.getAdapter().getItem(1) != null);

		String second = ((JsonObject) list.getAdapter().getItem(0)).getAsJsonObject("Id").get("UpdateId").getAsString();
		shadowOf(updates).clickMenuItem(R.id.action_edit);
		list.performItemClick(null, 0, 0);
		shadowOf(updates).clickMenuItem(R.id.action_decline);
		waitFor("the decline", () -> model.management.wsusUpdates.stream().anyMatch(u -> (Boolean) u.get("IsDeclined")
				&& ((java.util.Map<?, ?>) u.get("Id")).get("UpdateId").equals(second)));

		// the declined ones, by a filter the next list keeps
		waitForMessage("1 updates declined.");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(updates).clickMenuItem(R.id.action_filter);
		AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.Spinner) ((android.view.ViewGroup) shadowOf(filter).getView()).getChildAt(1)).setSelection(2);
		filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the declined updates", () -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) != null);
		WSUSUpdatesActivity again = open(wsus, R.id.buttonAllUpdates, WSUSUpdatesActivity.class);
		ListView againList = again.findViewById(R.id.listView);
		waitFor("the saved filter", () -> againList.getAdapter().getCount() == 1 && againList.getAdapter().getItem(0) != null);
	}

	@Test
	public void wsusUpdatesPullToRefreshStopsWhenReloaded() throws Exception {
		WSUSUpdatesActivity updates = open(open(openHub(), R.id.buttonWSUS, WSUSActivity.class), R.id.buttonAllUpdates, WSUSUpdatesActivity.class);
		ListView list = updates.findViewById(R.id.listView);
		waitFor("the updates", () -> list.getAdapter().getCount() == 3);
		SwipeRefreshLayout swipe = updates.findViewById(R.id.swipeLayout);
		java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// as a pull does: the indicator shows, then the listener runs
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		waitFor("the indicator to stop", () -> !swipe.isRefreshing());
	}

	@Test
	public void aPrinterListsOnlyItsOwnJobs() {
		// a second printer whose name begins with the first one's, with a job of its own
		java.util.Map<String, Object> color = new java.util.LinkedHashMap<>(model.management.printers.get(0));
		color.put("Name", "Office Laser Color");
		color.put("DeviceID", "Office Laser Color");
		color.put("Default", false);
		model.management.printers.add(color);
		java.util.Map<String, Object> poster = new java.util.LinkedHashMap<>(model.management.printJobs.get(0));
		poster.put("Name", "Office Laser Color, 9");
		poster.put("JobId", 9);
		poster.put("Document", "Poster.pdf");
		model.management.printJobs.add(poster);

		PrintersActivity printers = open(openHub(), R.id.buttonPrinters, PrintersActivity.class);
		waitFor("the printers", () -> printers.getItems() != null && printers.getItems().size() == 3);
		clickRow(printers, printers.getItems().indexOf(named(printers.getItems(), "Name", "Office Laser")));
		PrinterActivity printer = next(printers, PrinterActivity.class);
		ListView jobs = printer.findViewById(R.id.listView);
		waitFor("the jobs", () -> jobs.getAdapter() != null && jobs.getAdapter().getCount() > 0);
		assertEquals(2, jobs.getAdapter().getCount());
	}
}
