package net.garnelia.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import net.garnelia.R;
import net.garnelia.windows.fileexplorer.WindowsDrivePropertiesActivity;
import net.garnelia.windows.fileexplorer.WindowsFileExplorerActivity;
import net.garnelia.windows.fileexplorer.WindowsFileListActivity;
import net.garnelia.windows.fileexplorer.WindowsFileOpenActivity;
import net.garnelia.windows.fileexplorer.WindowsFilePropertiesActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The file explorer: drives, folders, new folder, rename, delete, edit a text file, properties. */
public class WindowsFileExplorerTest extends WindowsTestBase {

	/** Opens C: and then its "data" folder. */
	private WindowsFileListActivity openData() {
		WindowsFileExplorerActivity drives = open(openHub(), R.id.buttonFileExplorer, WindowsFileExplorerActivity.class);
		ListView driveList = drives.findViewById(R.id.listView);
		waitFor("the drives", () -> driveList.getAdapter().getItem(0) != null);
		drives.open(0);
		WindowsFileListActivity root = next(drives, WindowsFileListActivity.class);
		waitFor("C:\\", () -> names(root).contains("data"));
		ListView list = root.findViewById(R.id.listView);
		list.performItemClick(null, names(root).indexOf("data"), 0);
		WindowsFileListActivity data = next(root, WindowsFileListActivity.class);
		waitFor("C:\\data", () -> names(data).contains("notes"));
		return data;
	}

	private static java.util.List<String> names(WindowsFileListActivity folder) {
		ListView list = folder.findViewById(R.id.listView);
		java.util.List<String> names = new java.util.ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof JsonObject && ((JsonObject) item).has("FileName")) names.add(((JsonObject) item).get("FileName").getAsString());
		}
		return names;
	}

	private void answerInput(String prompt, String value) {
		waitFor("the \"" + prompt + "\" prompt", () -> prompt.equals(latestMessage()));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(value);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private void chooseFileAction(WindowsFileListActivity folder, String name, String action) {
		ListView list = folder.findViewById(R.id.listView);
		list.performItemClick(null, names(folder).indexOf(name), 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			if (action.equals(d.getListView().getAdapter().getItem(i))) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		throw new AssertionError("no action " + action);
	}

	@Test
	public void browseCreateRenameAndDelete() {
		WindowsFileListActivity data = openData();
		assertTrue(names(data).contains("reports"));

		shadowOf(data).clickMenuItem(R.id.action_new_folder);
		answerInput("New folder name:", "archive");
		waitFor("the new folder", () -> names(data).contains("archive"));
		assertTrue(model.file("c:\\data\\archive").directory);
		// the server's error record reaches the user
		shadowOf(data).clickMenuItem(R.id.action_new_folder);
		answerInput("New folder name:", "archive");
		waitForMessage("already exists");

		shadowOf(data).clickMenuItem(R.id.action_new_file);
		answerInput("New text file name:", "todo.txt");
		waitFor("the new file", () -> names(data).contains("todo"));
		assertTrue(!model.file("c:\\data\\todo.txt").directory);

		chooseFileAction(data, "notes", "Rename");
		answerInput("New name:", "minutes.txt");
		waitFor("the renamed file", () -> names(data).contains("minutes"));
		assertNull(model.file("c:\\data\\notes.txt"));

		chooseFileAction(data, "minutes", "Delete");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the deletion", () -> !names(data).contains("minutes"));
		assertNull(model.file("c:\\data\\minutes.txt"));
	}

	@Test
	public void editATextFile() {
		WindowsFileListActivity data = openData();
		chooseFileAction(data, "notes", "Open");
		WindowsFileOpenActivity editor = next(data, WindowsFileOpenActivity.class);
		EditText text = editor.findViewById(R.id.editText);
		waitFor("the file's text", () -> text.getText().toString().startsWith("first line\nsecond line"));
		text.setText("new text\nline two");
		shadowOf(editor).clickMenuItem(R.id.action_save);
		waitFor("the save", editor::isFinishing);
		assertEquals("new text\r\nline two\r\n", new String(model.file("c:\\data\\notes.txt").content, StandardCharsets.UTF_8));
	}

	@Test
	public void propertiesSetHiddenAndReadOnly() {
		WindowsFileListActivity data = openData();
		chooseFileAction(data, "notes", "Properties");
		WindowsFilePropertiesActivity properties = next(data, WindowsFilePropertiesActivity.class);
		waitFor("the general page", () -> properties.findViewById(R.id.checkHidden) != null);
		((CheckBox) properties.findViewById(R.id.checkHidden)).setChecked(true);
		((CheckBox) properties.findViewById(R.id.checkReadOnly)).setChecked(true);
		shadowOf(properties).clickMenuItem(R.id.action_save);
		waitFor("the attributes", () -> model.file("c:\\data\\notes.txt").hidden);
		assertTrue(model.file("c:\\data\\notes.txt").readOnly);
		assertNotNull(server.scripts.stream().filter(s -> s.startsWith("attrib +h +r")).findFirst().orElse(null));
	}

	@Test
	public void filePropertiesSurviveRecreation() {
		org.robolectric.android.controller.ActivityController<WindowsFilePropertiesActivity> properties = propertiesOfNotes();
		waitFor("the general page", () -> properties.get().findViewById(R.id.editName) != null);
		// a turn of the device builds the screen again from its saved state
		properties.recreate();
		waitFor("the general page again", () -> properties.get().findViewById(R.id.editName) != null);
		assertEquals("notes.txt", ((EditText) properties.get().findViewById(R.id.editName)).getText().toString());
	}

	/** The folder list of the copy/move chooser, once it shows the given folder. */
	private ListView chooserShowing(String folder) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) ((android.view.ViewGroup) shadowOf(d).getView()).getChildAt(2);
		waitFor("the folder " + folder + " in the chooser", () -> chooserIndex(list, folder) >= 0);
		return list;
	}

	private static int chooserIndex(ListView list, String folder) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof JsonObject && ((JsonObject) list.getAdapter().getItem(i)).get("FileName").getAsString().equals(folder)) return i;
		return -1;
	}

	@Test
	public void copyAFileAndMoveAFolder() {
		WindowsFileListActivity data = openData();
		chooseFileAction(data, "notes", "Copy");
		ListView folders = chooserShowing("data");
		folders.performItemClick(null, chooserIndex(folders, "data"), 0);
		chooserShowing("reports");
		folders.performItemClick(null, chooserIndex(folders, "reports"), 0);
		waitFor("the reports folder", () -> "\\data\\reports\\".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the copy", () -> model.file("c:\\data\\reports\\notes.txt") != null);
		assertNotNull(model.file("c:\\data\\notes.txt"));
		waitFor("the listing", () -> !data.isShowingStatus() && names(data).contains("reports"));

		// a folder's actions come with a long tap
		ListView list = data.findViewById(R.id.listView);
		list.getOnItemLongClickListener().onItemLongClick(list, null, names(data).indexOf("reports"), 0);
		chooseItem("Move");
		folders = chooserShowing("users");
		folders.performItemClick(null, chooserIndex(folders, "users"), 0);
		waitFor("the users folder", () -> "\\users\\".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the move", () -> !names(data).contains("reports"));
		assertNull(model.file("c:\\data\\reports"));
		assertNotNull(model.file("c:\\users\\reports\\notes.txt"));
	}

	@Test
	public void downloadAFileAndOpenAnImageThroughTheFileProvider() throws Exception {
		byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
		model.addFile("c:\\data\\logo.png", false, null).content = png;
		WindowsFileListActivity data = openData();

		// the user has let the app write to Downloads; the download is MediaStore's first row
		shadowOf(data.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
		shadowOf(data.getContentResolver()).registerOutputStream(android.content.ContentUris.withAppendedId(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
		chooseFileAction(data, "notes", "Download");
		waitForMessage("downloaded");
		assertEquals("first line\r\nsecond line\r\n", saved.toString("UTF-8"));
		assertEquals("notes.txt", shadowOf(data.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME));

		chooseFileAction(data, "logo", "Open");
		Intent view = waitForStarted(data);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("com.lorlara.garnelia.fileprovider", view.getData().getAuthority());
		// the provider hands out the copy the app saved in its files
		assertEquals("/files/logo.png", view.getData().getPath());
		assertTrue(java.util.Arrays.equals(png, java.nio.file.Files.readAllBytes(new java.io.File(data.getFilesDir(), "logo.png").toPath())));
	}

	private Intent waitForStarted(WindowsFileListActivity a) {
		Intent[] started = new Intent[1];
		waitFor("a screen to open", () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void permissionsChangeAndAddAMember() {
		WindowsFileListActivity data = openData();
		chooseFileAction(data, "notes", "Properties");
		WindowsFilePropertiesActivity properties = next(data, WindowsFilePropertiesActivity.class);
		((androidx.viewpager2.widget.ViewPager2) properties.findViewById(R.id.pager)).setCurrentItem(1, false);
		waitFor("the permissions page", () -> properties.fragmentPermissions.getView() != null
				&& properties.fragmentPermissions.permissionsAdapter.getUsers() != null);
		androidx.recyclerview.widget.RecyclerView list = properties.fragmentPermissions.getView().findViewById(R.id.recyclerView);

		// BUILTIN\Users: Read and execute becomes Modify
		clickRecyclerRow(list, 1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("BUILTIN\\Users", String.valueOf(shadowOf(d).getTitle()));
		((CheckBox) d.findViewById(R.id.checkModify)).setChecked(true);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the new rights", () -> model.file("c:\\data\\notes.txt").acl.stream()
				.anyMatch(r -> r.get("IdentityReference").equals("BUILTIN\\Users") && r.get("FileSystemRights").equals("Modify")));
		assertEquals(2, model.file("c:\\data\\notes.txt").acl.size());

		// a member found by name gets Read
		properties.fragmentPermissions.getView().findViewById(R.id.button).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("guest");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the names found", () -> "Select user ".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the new member", () -> model.file("c:\\data\\notes.txt").acl.stream()
				.anyMatch(r -> String.valueOf(r.get("IdentityReference")).endsWith("\\Guest") && r.get("FileSystemRights").equals("Read")));

		// and is removed again
		waitForMessage("Permission added.");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		com.google.gson.JsonArray rows = properties.fragmentPermissions.permissionsAdapter.getUsers();
		int guest = 0;
		while (!rows.get(guest).getAsJsonObject().get("IdentityReference").getAsString().endsWith("\\Guest")) guest++;
		clickRecyclerRow(list, guest);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the member to go", () -> model.file("c:\\data\\notes.txt").acl.size() == 2);
	}

	@Test
	public void aPermissionDialogOpenWhenTheScreenTurnsCloses() {
		org.robolectric.android.controller.ActivityController<WindowsFilePropertiesActivity> properties = propertiesOfNotes();
		((androidx.viewpager2.widget.ViewPager2) properties.get().findViewById(R.id.pager)).setCurrentItem(1, false);
		waitFor("the permissions page", () -> properties.get().fragmentPermissions.getView() != null
				&& properties.get().fragmentPermissions.permissionsAdapter.getUsers() != null);
		clickRecyclerRow(properties.get().fragmentPermissions.getView().findViewById(R.id.recyclerView), 1);
		assertNotNull(properties.get().getSupportFragmentManager().findFragmentByTag("Permission"));
		// a turn of the device builds the screen again; the dialog has lost what its buttons do
		properties.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(properties.get().getSupportFragmentManager().findFragmentByTag("Permission"));
	}

	/** Opens the properties of notes.txt under a controller, so that a test can rebuild the screen. */
	private org.robolectric.android.controller.ActivityController<WindowsFilePropertiesActivity> propertiesOfNotes() {
		WindowsFileListActivity data = openData();
		chooseFileAction(data, "notes", "Properties");
		shadowOf(Looper.getMainLooper()).idle();
		org.robolectric.android.controller.ActivityController<WindowsFilePropertiesActivity> properties =
				org.robolectric.Robolectric.buildActivity(WindowsFilePropertiesActivity.class, shadowOf(data).getNextStartedActivity()).setup();
		return properties;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void clickRecyclerRow(androidx.recyclerview.widget.RecyclerView list, int position) {
		androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
		androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
		adapter.bindViewHolder(holder, position);
		holder.itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void driveProperties() {
		WindowsFileExplorerActivity drives = open(openHub(), R.id.buttonFileExplorer, WindowsFileExplorerActivity.class);
		ListView driveList = drives.findViewById(R.id.listView);
		waitFor("the drives", () -> driveList.getAdapter().getItem(0) != null);
		driveList.getOnItemLongClickListener().onItemLongClick(driveList, null, 0, 0);
		chooseItem("Properties");
		WindowsDrivePropertiesActivity drive = next(drives, WindowsDrivePropertiesActivity.class);
		assertEquals("C:\\", text(drive, R.id.textLocation));
		assertEquals("127.002 GB", text(drive, R.id.textCapacity2));
	}
}
