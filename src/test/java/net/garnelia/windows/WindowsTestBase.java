package net.garnelia.windows;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.function.BooleanSupplier;

import net.garnelia.R;
import net.garnelia.keychain.Keychain;
import net.garnelia.services.Service;
import net.garnelia.stubs.WindowsServer;
import net.garnelia.stubs.WindowsServerModel;
import net.garnelia.utils.LocalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the Windows server stand-in where the app looks for WinRM (the service's host name,
 * 127.0.0.1, on the code's port 5985), gives the test account a paid tier and a keychain item
 * linked to the service, and helps drive the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WindowsTestBase {
	protected WindowsServer server;
	protected WindowsServerModel model;
	protected Service service;
	private final java.util.List<Activity> created = new java.util.ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// the screens a test opens are closed after it, so that their late background replies show nothing
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) { created.add(activity); }
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
		// sessions a previous test's background work put back would still point at its server
		WinRM.cleanAllSessions();
		// WinRM's port 5985 is the one the app dials; another run may hold it for a moment.
		long deadline = System.currentTimeMillis() + 120000;
		while (server == null) {
			try {
				server = new WindowsServer().start(5985);
			} catch (java.net.BindException e) {
				if (System.currentTimeMillis() > deadline) throw e;
				Thread.sleep(500);
			}
		}
		model = server.model;
		// A paid tier is set here, in test code alone.
		LocalSettings.setDate("expiry", new Date(System.currentTimeMillis() + 86400000L));
		LocalSettings.setInt("tier", 30);
		service = windowsService(WindowsServerModel.ADMIN_PASSWORD);
	}

	@After
	public void stopServer() throws Exception {
		for (Activity activity : created) activity.finish();
		WinRM.cleanAllSessions();
		if (server != null) server.stop();
	}

	/** A Windows service on the stand-in whose keychain item holds the given password. */
	protected Service windowsService(String password) {
		JsonObject item = new JsonObject();
		item.addProperty("authID", "win-" + password.hashCode());
		item.addProperty("type", "password");
		item.addProperty("name", "Windows admin");
		item.addProperty("login", WindowsServerModel.ADMIN);
		item.addProperty("password", password);
		item.addProperty("domain", "");
		Keychain.keychain = new JsonArray();
		Keychain.keychain.add(item);
		Service s = new Service();
		s.setProperty("type", "windows");
		s.setProperty("name", "winsrv");
		s.setProperty("hostname", "127.0.0.1");
		s.setProperty("authID", item.get("authID").getAsString());
		return s;
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper until the condition holds (background work posts back to it). */
	protected void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			// moves the main looper's clock on too, for work the screens post with a delay
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("Timed out waiting for " + what + " (last message: " + latestMessage() + ")");
	}

	/** The hub, logged in: waits until the role buttons of the server's services show. */
	protected WindowsActivity openHub() {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WindowsActivity.class);
		intent.putExtra("serverInfo", service);
		WindowsActivity hub = start(WindowsActivity.class, intent);
		waitFor("the login", () -> hub.findViewById(R.id.buttonDHCP).getVisibility() == View.VISIBLE);
		return hub;
	}

	/** Taps a button of the hub (or any screen) and starts the screen it opens. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(Activity from, int buttonId, Class<T> expected) {
		from.findViewById(buttonId).performClick();
		return next(from, expected);
	}

	/** Hands the result a finished screen set back to the screen that opened it. */
	protected void returnResult(Activity from, Activity finished) {
		shadowOf(from).receiveResult(opened.get(finished), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private final java.util.Map<Activity, Intent> opened = new java.util.HashMap<>();

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was opened", intent);
		assertTrue("opened " + intent.getComponent(), intent.getComponent().getClassName().equals(expected.getName()));
		T started = start(expected, intent);
		opened.put(started, intent);
		return started;
	}

	/** Binds a row of a screen's recycler list as the list would and taps it. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void clickRow(Activity a, int position) {
		androidx.recyclerview.widget.RecyclerView list = a.findViewById(R.id.recyclerView);
		androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
		androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
		adapter.bindViewHolder(holder, position);
		holder.itemView.performClick();
	}

	protected String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The message of the newest alert dialog, or null. */
	protected String latestMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	protected void waitForMessage(String part) {
		waitFor("a message with \"" + part + "\"", () -> latestMessage() != null && latestMessage().contains(part));
	}

	/** Taps the item of the newest list dialog that reads as given. */
	protected void chooseItem(String item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			if (item.equals(d.getListView().getAdapter().getItem(i).toString())) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		throw new AssertionError("no item " + item);
	}
}
