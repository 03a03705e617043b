package net.garnelia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.add.AddActivity;
import net.garnelia.add.AddFolderActivity;
import net.garnelia.add.AddNoteActivity;
import net.garnelia.custom.AddCustomServiceActivity;
import net.garnelia.custom.AddOAuthActivity;
import net.garnelia.signup.SignupScanActivity;
import net.garnelia.terminal.AddTerminalActivity;
import net.garnelia.terminal.TerminalActivity;
import net.garnelia.utils.LocalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** The services list, folders, notes, adding, bulk edit and the sync with the API. */
public class ServicesTest extends AppTestBase {

	private static JsonObject remote(String uid) {
		// under the stand-in's lock, which its request threads hold while they change the services
		synchronized (api) {
			for (JsonElement e : api.services)
				if (uid.equals(e.getAsJsonObject().get("uid").getAsString())) return e.getAsJsonObject();
		}
		return null;
	}

	/**
	 * Loads the list from the API once and waits for it, so no automatic reload (one every five
	 * minutes) replaces the list while a test adds to it.
	 */
	public static void settleServiceStore() {
		ServiceStore.getServices(null);
		int[] changes = { 0 };
		ServiceStore.ServiceStoreListener listener = new ServiceStore.ServiceStoreListener() {
			public void servicesChanged() { changes[0]++; }
			public void servicesLoading() { }
		};
		ServiceStore.addServiceStoreListener(listener);
		ServiceStore.forceRefresh();
		waitFor("the service list", () -> changes[0] > 0);
		ServiceStore.removeServiceStoreListener(listener);
	}

	private static Service newService(Service folder, String type, String name) {
		Service service = new Service(folder);
		service.setProperty("type", type);
		service.setProperty("name", name);
		service.setProperty("hostname", "10.0.0.9");
		ServiceStore.save(service);
		return service;
	}

	private static RecyclerView laidOut(RecyclerView list) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		return list;
	}

	@Test
	public void aSavedServiceSyncsAndARemoteChangeShowsAfterReload() {
		logIn();
		Service web = newService(null, "web", "Intranet " + System.nanoTime());
		String uid = web.getStringProperty("uid");
		waitFor("the upload", () -> remote(uid) != null);

		// Changed on another device
		remote(uid).addProperty("name", "Renamed elsewhere");
		ServiceStore.forceRefresh();
		waitFor("the reload", () -> "Renamed elsewhere".equals(ServiceStore.getService(uid).getStringProperty("name")));
	}

	@Test
	public void anEditSavedWhileTheListReloadsStaysDirty() {
		logIn();
		settleServiceStore();
		Service web = newService(null, "web", "Wiki " + System.nanoTime());
		String uid = web.getStringProperty("uid");
		waitFor("the upload", () -> remote(uid) != null && !web.getBooleanProperty("isDirty"));
		boolean[] loading = { false };
		ServiceStore.ServiceStoreListener listener = new ServiceStore.ServiceStoreListener() {
			public void servicesChanged() { }
			public void servicesLoading() { loading[0] = true; }
		};
		ServiceStore.addServiceStoreListener(listener);
		com.google.gson.JsonArray before = ServiceStore.getAllServices();
		// The stand-in answers the reload after the edit is saved; logged out meanwhile, the edit is not uploaded yet.
		synchronized (api) {
			ServiceStore.forceRefresh();
			waitFor("the reload to start", () -> loading[0]);
			LocalSettings.setString("login_token", null);
			web.setProperty("name", "Edited");
			ServiceStore.save(web);
		}
		waitFor("the reload", () -> ServiceStore.getAllServices() != before);
		ServiceStore.removeServiceStoreListener(listener);
		assertEquals("Edited", ServiceStore.getService(uid).getStringProperty("name"));
		assertTrue(ServiceStore.getService(uid).getBooleanProperty("isDirty"));
	}

	@Test
	public void folderListsItsServicesAndOpensThemByType() {
		logIn();
		settleServiceStore();
		AddFolderActivity add = Robolectric.buildActivity(AddFolderActivity.class).setup().get();
		String folderName = "Lab " + System.nanoTime();
		((EditText) add.findViewById(R.id.editFolderName)).setText(folderName);
		shadowOf(add).clickMenuItem(R.id.action_save);
		Service folder = null;
		for (Service s : ServiceStore.getServices(null))
			if (folderName.equals(s.getStringProperty("name"))) folder = s;
		assertNotNull(folder);

		Service ssh = newService(folder, "SSH", "router");
		// A folder rebuilt from its JSON finds its services.
		assertTrue(Arrays.asList(ServiceStore.getServices(ServiceStore.getFolder(ssh))).contains(ssh));

		FolderActivity activity = Robolectric.buildActivity(FolderActivity.class, new Intent().putExtra("serverInfo", folder)).setup().get();
		RecyclerView list = laidOut(activity.findViewById(R.id.recyclerView));
		assertEquals(1, list.getAdapter().getItemCount());
		list.getChildAt(0).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(TerminalActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void rowsAreReorderedCopiedAndDeletedFromTheList() {
		logIn();
		settleServiceStore();
		Service folder = newService(null, "Folder", "Rows " + System.nanoTime());
		Service a = newService(folder, "SSH", "a");
		Service b = newService(folder, "SSH", "b");
		waitFor("the uploads", () -> remote(a.getStringProperty("uid")) != null && remote(b.getStringProperty("uid")) != null);
		FolderActivity activity = Robolectric.buildActivity(FolderActivity.class, new Intent().putExtra("serverInfo", folder)).setup().get();
		ServerListFragment fragment = (ServerListFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment1");
		ServerListFragment.ServerInfoListAdapter adapter = (ServerListFragment.ServerInfoListAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();

		// A drag of the first row below the second, as SwipeHelper reports it: the order is posted.
		adapter.moveServer(0, 1);
		adapter.updateServerOrder(1);
		waitFor("the new order", () -> {
			synchronized (api) {
				return api.services.asList().indexOf(remote(b.getStringProperty("uid"))) < api.services.asList().indexOf(remote(a.getStringProperty("uid")));
			}
		});

		fragment.copyServer(b);
		Intent copy = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddTerminalActivity.class.getName(), copy.getComponent().getClassName());
		Service copied = (Service) copy.getSerializableExtra("serverInfo");
		assertEquals("b - Copy", copied.getStringProperty("name"));
		assertTrue(!copied.getStringProperty("uid").equals(b.getStringProperty("uid")));

		fragment.confirmDeleteServer(a);
		// The list's dialogs are AppCompat ones.
		waitFor("the question", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
		androidx.appcompat.app.AlertDialog question = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to delete 'a'?", ((android.widget.TextView) question.findViewById(android.R.id.message)).getText().toString());
		question.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the delete to reach the API", () -> remote(a.getStringProperty("uid")).has("deleted") && remote(a.getStringProperty("uid")).get("deleted").getAsBoolean());
		assertEquals(1, ServiceStore.getServices(folder).length);
	}

	@Test
	public void aDeletedFolderMovesItsServicesToItsParent() {
		logIn();
		settleServiceStore();
		Service outer = newService(null, "Folder", "Outer " + System.nanoTime());
		Service inner = newService(outer, "Folder", "Inner " + System.nanoTime());
		Service x = newService(inner, "SSH", "x");
		FolderActivity activity = Robolectric.buildActivity(FolderActivity.class, new Intent().putExtra("serverInfo", outer)).setup().get();
		ServerListFragment fragment = (ServerListFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment1");

		fragment.confirmDeleteServer(inner);
		waitFor("the question", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
		((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor("the delete to reach the API", () -> remote(inner.getStringProperty("uid")) != null && remote(inner.getStringProperty("uid")).has("deleted"));
		waitFor("the moved service to reach the API", () -> remote(x.getStringProperty("uid")) != null && remote(x.getStringProperty("uid")).get("parentid").getAsInt() == outer.getIntProperty("id"));

		// Still there after the list is loaded again.
		settleServiceStore();
		assertTrue(Arrays.asList(ServiceStore.getServices(outer)).contains(x));
	}

	private static RecyclerView findList(android.view.View view) {
		if (view instanceof RecyclerView) return (RecyclerView) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				RecyclerView found = findList(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	@Test
	public void aTurnedFolderScreenShowsOneList() {
		logIn();
		Service folder = newService(null, "Folder", "Turned " + System.nanoTime());
		org.robolectric.android.controller.ActivityController<FolderActivity> controller =
				Robolectric.buildActivity(FolderActivity.class, new Intent().putExtra("serverInfo", folder)).setup();
		// A screen rotation builds the screen again from its saved state.
		controller.recreate();
		assertEquals(1, ((android.view.ViewGroup) controller.get().findViewById(R.id.frameLayout)).getChildCount());
	}

	@Test
	public void aServiceIsMovedToAnotherFolder() {
		logIn();
		settleServiceStore();
		Service from = newService(null, "Folder", "From " + System.nanoTime());
		String toName = "To " + System.nanoTime();
		Service to = newService(null, "Folder", toName);
		Service x = newService(from, "SSH", "x");
		FolderActivity activity = Robolectric.buildActivity(FolderActivity.class, new Intent().putExtra("serverInfo", from)).setup().get();
		ServerListFragment fragment = (ServerListFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment1");

		// The "Move" action of the bulk edit mode, with one row selected.
		fragment.showServiceMoveDialog(java.util.Collections.singletonList(x));
		waitFor("the move dialog", () -> fragment.getChildFragmentManager().findFragmentByTag("Move") != null);
		android.app.AlertDialog dialog = (android.app.AlertDialog)
				((androidx.fragment.app.DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("Move")).getDialog();
		RecyclerView folders = laidOut(findList(dialog.getWindow().getDecorView()));
		for (int i = 0; i < folders.getChildCount(); i++)
			if (((android.widget.TextView) folders.getChildAt(i).findViewById(R.id.textView)).getText().toString().equals(toName))
				folders.getChildAt(i).performClick();
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor("the move", () -> x.getIntProperty("parentid") == to.getIntProperty("id"));
		waitFor("the upload", () -> remote(x.getStringProperty("uid")).get("parentid").getAsInt() == to.getIntProperty("id"));
	}

	@Test
	public void aMoveDialogOpenWhenTheScreenTurnsCloses() {
		logIn();
		settleServiceStore();
		Service from = newService(null, "Folder", "From " + System.nanoTime());
		Service x = newService(from, "SSH", "x");
		org.robolectric.android.controller.ActivityController<FolderActivity> controller =
				Robolectric.buildActivity(FolderActivity.class, new Intent().putExtra("serverInfo", from)).setup();
		ServerListFragment fragment = (ServerListFragment) controller.get().getSupportFragmentManager().findFragmentByTag("fragment1");
		fragment.showServiceMoveDialog(java.util.Collections.singletonList(x));
		waitFor("the move dialog", () -> fragment.getChildFragmentManager().findFragmentByTag("Move") != null);
		// A screen rotation builds the screen again; the dialog has lost what it lists and moves.
		controller.recreate();
		ServerListFragment turned = (ServerListFragment) controller.get().getSupportFragmentManager().findFragmentByTag("fragment1");
		waitFor("the move dialog to close", () -> turned.getChildFragmentManager().findFragmentByTag("Move") == null);
	}

	@Test
	public void aCustomServiceNeedsItsTier() {
		logIn();
		settleServiceStore();
		Service folder = newService(null, "Folder", "Tiered " + System.nanoTime());
		newService(folder, "custom", "api");
		FolderActivity activity = Robolectric.buildActivity(FolderActivity.class, new Intent().putExtra("serverInfo", folder)).setup().get();
		laidOut(activity.findViewById(R.id.recyclerView)).getChildAt(0).performClick();

		waitForDialog("Ensure you are subscribed to the correct tier");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aNewNoteKeepsItsModifiedDateOpensAndIsEdited() {
		logIn();
		AddNoteActivity add = Robolectric.buildActivity(AddNoteActivity.class).setup().get();
		((EditText) add.findViewById(R.id.editNote)).setText("Call the vendor");
		shadowOf(add).clickMenuItem(R.id.action_save);

		Service note = (Service) shadowOf(add).getResultIntent().getSerializableExtra("serverInfo");
		assertNotNull(ServiceStore.get(note.getStringProperty("uid")).get("ModifiedDate"));
		assertNotNull(note.getDateProperty("ModifiedDate"));

		// The note opens as the list opens it; its Edit shows the change when saved.
		NoteActivity view = Robolectric.buildActivity(NoteActivity.class, new Intent().putExtra("serverInfo", note)).setup().get();
		assertEquals("Call the vendor", ((android.widget.TextView) view.findViewById(R.id.textNote)).getText().toString());
		shadowOf(view).clickMenuItem(R.id.action_edit);
		Intent editIntent = shadowOf(view).getNextStartedActivityForResult().intent;
		AddNoteActivity edit = Robolectric.buildActivity(AddNoteActivity.class, editIntent).setup().get();
		((EditText) edit.findViewById(R.id.editNote)).setText("Called the vendor");
		shadowOf(edit).clickMenuItem(R.id.action_save);
		shadowOf(view).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("Called the vendor", ((android.widget.TextView) view.findViewById(R.id.textNote)).getText().toString());
		assertEquals("Called the vendor", ServiceStore.getService(note.getStringProperty("uid")).getStringProperty("name"));
	}

	@Test
	public void bulkEditSharesTheSelectedServices() {
		logIn();
		settleServiceStore();
		Service folder = newService(null, "Folder", "Bulk " + System.nanoTime());
		Service a = newService(folder, "SSH", "a");
		Service b = newService(folder, "SSH", "b");
		FolderActivity activity = Robolectric.buildActivity(FolderActivity.class, new Intent().putExtra("serverInfo", folder)).setup().get();
		ServerListFragment fragment = (ServerListFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment1");
		fragment.changeToMultiEditMode();
		RecyclerView list = laidOut(activity.findViewById(R.id.recyclerView));
		list.getChildAt(0).performClick();
		list.getChildAt(1).performClick();
		fragment.clickBulkEdit();

		Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
		ServiceBulkEditActivity bulk = Robolectric.buildActivity(ServiceBulkEditActivity.class, edit).setup().get();
		Spinner agent = bulk.findViewById(R.id.spinnerAgent);
		waitFor("the networks", () -> agent.getSelectedItem() != null);
		((Spinner) bulk.findViewById(R.id.switchShared)).setSelection(0);
		// The screen tells its menu items apart by title.
		bulk.onOptionsItemSelected(new RoboMenuItem(R.id.action_save).setTitle("Save"));

		waitFor("the save", bulk::isFinishing);
		assertTrue(a.getBooleanProperty("shared"));
		assertTrue(b.getBooleanProperty("shared"));
		waitFor("the upload", () -> remote(b.getStringProperty("uid")) != null && remote(b.getStringProperty("uid")).get("shared").getAsBoolean());
	}

	@Test
	public void addScreenOpensEachAddScreenInTheFolder() {
		logIn();
		Service folder = newService(null, "Folder", "Add " + System.nanoTime());
		AddActivity add = Robolectric.buildActivity(AddActivity.class, new Intent().putExtra("folder", folder)).setup().get();

		add.findViewById(R.id.buttonTerminal).performClick();
		Intent terminal = shadowOf(add).getNextStartedActivity();
		assertEquals(AddTerminalActivity.class.getName(), terminal.getComponent().getClassName());
		assertEquals(folder, terminal.getSerializableExtra("folder"));

		add.findViewById(R.id.buttonAddGoogle).performClick();
		Intent google = shadowOf(add).getNextStartedActivity();
		assertEquals(AddOAuthActivity.class.getName(), google.getComponent().getClassName());
		assertEquals("google", google.getStringExtra("serviceType"));

		add.findViewById(R.id.buttonScanNetwork).performClick();
		assertEquals(SignupScanActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

		// Custom services need the Enterprise tier.
		add.findViewById(R.id.buttonAddCustom).performClick();
		assertNull(shadowOf(add).getNextStartedActivity());
		LocalSettings.setInt("tier", 40);
		add.findViewById(R.id.buttonAddCustom).performClick();
		assertEquals(AddCustomServiceActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

		// Every entry but the suggestion opens its screen in the folder.
		android.view.ViewGroup entries = (android.view.ViewGroup) add.findViewById(R.id.buttonTerminal).getParent();
		for (int i = 0; i < entries.getChildCount(); i++) {
			android.view.View entry = entries.getChildAt(i);
			if (!(entry instanceof android.widget.Button) || entry.getId() == R.id.buttonSuggest) continue;
			entry.performClick();
			Intent next = shadowOf(add).getNextStartedActivity();
			assertNotNull(((android.widget.Button) entry).getText().toString(), next);
			assertEquals(folder, next.getSerializableExtra("folder"));
		}
	}

	/** A tap at (x, y) of the window, as the touch screen sends it. */
	private static void tap(android.app.Activity activity, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		// A single tap is confirmed once no second tap can follow.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
	}

	@Test
	public void aSwipedRowShowsItsButtonsAndTheEditButtonOpensTheEditScreen() throws Exception {
		logIn();
		settleServiceStore();
		Service folder = newService(null, "Folder", "Swipe " + System.nanoTime());
		Service ssh = newService(folder, "SSH", "gateway");
		FolderActivity activity = Robolectric.buildActivity(FolderActivity.class, new Intent().putExtra("serverInfo", folder)).setup().get();
		ServerListFragment fragment = (ServerListFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment1");
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		idle();
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
		java.lang.reflect.Field field = ServerListFragment.class.getDeclaredField("swipeHelper");
		field.setAccessible(true);
		net.garnelia.utils.SwipeHelper swipe = (net.garnelia.utils.SwipeHelper) field.get(fragment);

		// A swipe to the left, as ItemTouchHelper reports it: drawn while moving, then swiped.
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
		swipe.onChildDraw(canvas, list, row, -row.itemView.getWidth(), 0, androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_SWIPE, true);
		swipe.onSwiped(row, androidx.recyclerview.widget.ItemTouchHelper.LEFT);
		float button = net.garnelia.utils.ITmanUtils.convertDpToPixel(48f, activity);
		assertEquals(-4 * button, row.itemView.getTranslationX(), 0.5f);

		// Delete, edit, copy and move from the right edge: the second is edit.
		int[] at = new int[2];
		list.getLocationInWindow(at);
		tap(activity, at[0] + row.itemView.getRight() - 1.5f * button, at[1] + row.itemView.getTop() + row.itemView.getHeight() / 2f);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertNotNull(edit);
		assertEquals(AddTerminalActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(ssh.getStringProperty("uid"), ((Service) edit.getSerializableExtra("serverInfo")).getStringProperty("uid"));
	}
}
