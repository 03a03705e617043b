package net.garnelia.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import net.garnelia.R;
import net.garnelia.windows.printers.PrinterActivity;
import net.garnelia.windows.printers.PrintersActivity;
import net.garnelia.windows.services.WindowsServiceActivity;
import net.garnelia.windows.shares.SharedFoldersActivity;
import net.garnelia.windows.shares.SharedFoldersShareActivity;
import net.garnelia.windows.shares.SharedFoldersSharesActivity;
import net.garnelia.windows.services.WindowsServicesActivity;
import net.garnelia.windows.taskmanager.WindowsTasksActivity;
import net.garnelia.windows.taskscheduler.TaskSchedulerActivity;
import net.garnelia.windows.taskscheduler.TaskSchedulerTaskActivity;
import net.garnelia.windows.updates.WindowsUpdatesActivity;
import net.garnelia.windows.wsus.WSUSActivity;
import net.garnelia.windows.wsus.WSUSComputersActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Printers, services, task manager, task scheduler, Windows Update and WSUS. */
public class WindowsManagementTest extends WindowsTestBase {

	private static JsonObject named(java.util.List<JsonObject> items, String key, String value) {
		return items.stream().filter(i -> i.get(key).getAsString().equals(value)).findFirst().get();
	}

	@Test
	public void pauseAPrinter() {
		PrintersActivity printers = open(openHub(), R.id.buttonPrinters, PrintersActivity.class);
		waitFor("the printers", () -> printers.getItems() != null && printers.getItems().size() == 2);
		clickRow(printers, printers.getItems().indexOf(named(printers.getItems(), "Name", "Office Laser")));
		PrinterActivity printer = next(printers, PrinterActivity.class);
		ListView jobs = printer.findViewById(R.id.listView);
		waitFor("the jobs", () -> jobs.getAdapter() != null && jobs.getAdapter().getCount() == 2);
		shadowOf(printer).clickMenuItem(R.id.action_pause);
		waitFor("the pause", () -> Integer.valueOf(1).equals(model.management.printers.get(0).get("PrinterState")));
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
	}

	@Test
	public void editAShare() {
		SharedFoldersActivity folders = open(openHub(), R.id.buttonSharedFolders, SharedFoldersActivity.class);
		SharedFoldersSharesActivity shares = open(folders, R.id.buttonShares, SharedFoldersSharesActivity.class);
		waitFor("the shares", () -> shares.getItems() != null && shares.getItems().size() == 2);
		clickRow(shares, shares.getItems().indexOf(named(shares.getItems(), "Name", "Data")));
		SharedFoldersShareActivity share = next(shares, SharedFoldersShareActivity.class);
		assertEquals("C:\\data", text(share, R.id.textPath));
		((android.widget.EditText) share.findViewById(R.id.textDescription)).setText("Data of the whole team");
		((android.widget.EditText) share.findViewById(R.id.editUserLimit)).setText("10");
		shadowOf(share).clickMenuItem(R.id.action_save);
		waitFor("the save", () -> "Data of the whole team".equals(model.management.shares.get(0).get("Description")));
		assertEquals(10, model.management.shares.get(0).get("MaximumAllowed"));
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
	public void runAScheduledTask() {
		TaskSchedulerActivity scheduler = open(openHub(), R.id.buttonTaskScheduler, TaskSchedulerActivity.class);
		waitFor("the tasks", () -> scheduler.getItems() != null && scheduler.getItems().size() == 2);
		scheduler.onItemClick(named(scheduler.getItems(), "TaskName", "Backup"));
		TaskSchedulerTaskActivity task = next(scheduler, TaskSchedulerTaskActivity.class);
		waitFor("the task", () -> text(task, R.id.textName).equals("Backup"));
		shadowOf(task).clickMenuItem(R.id.action_run);
		waitFor("the run", () -> Integer.valueOf(4).equals(model.management.tasks.get(0).get("State")));
	}

	@Test
	public void windowsUpdateLists() {
		WindowsUpdatesActivity updates = open(openHub(), R.id.buttonWindowsUpdates, WindowsUpdatesActivity.class);
		RecyclerView available = updates.findViewById(R.id.recyclerViewAvailable);
		RecyclerView installed = updates.findViewById(R.id.recyclerViewInstalled);
		waitFor("the updates", () -> available.getAdapter() != null && available.getAdapter().getItemCount() == 2
				&& installed.getAdapter() != null && installed.getAdapter().getItemCount() == 1);
	}

	@Test
	public void wsusSummaryAndComputers() {
		WSUSActivity wsus = open(openHub(), R.id.buttonWSUS, WSUSActivity.class);
		waitFor("the counts", () -> text(wsus, R.id.buttonWSUSUpdates).contains("1 updates"));
		assertEquals("All Updates\n3 updates waiting to be approved", text(wsus, R.id.buttonAllUpdates));
		assertEquals("Critical Updates\n1 updates waiting to be approved", text(wsus, R.id.buttonCriticalUpdates));
		assertEquals("Synchronization - NotProcessing", text(wsus, R.id.buttonSynchronizations));
		WSUSComputersActivity computers = open(wsus, R.id.buttonComputers, WSUSComputersActivity.class);
		ListView list = computers.findViewById(R.id.listView);
		waitFor("the computers", () -> list.getAdapter().getCount() == 1);
	}
}
