package net.garnelia.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import net.garnelia.R;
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
}
