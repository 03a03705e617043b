package net.garnelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.garnelia.keychain.Keychain;
import net.garnelia.services.Service;
import net.garnelia.services.ServiceStore;
import net.garnelia.stubs.AgentRelay;
import net.garnelia.stubs.VendorApiServer;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared set-up for tests that run the app against the stand-ins: one vendor API stand-in (and the
 * agent relay, on demand) for the JVM, the app's API server setting pointed at it, WorkManager
 * running inline, and helpers to log a user in and to wait for background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String EMAIL = "admin@example.com";
	public static final String PASSWORD = "correct horse";

	protected static VendorApiServer api;
	private static AgentRelay relay;

	protected Context context;

	@Before
	public void startStandIns() throws Exception {
		context = RuntimeEnvironment.getApplication();
		synchronized (AppTestBase.class) {
			if (api == null) {
				api = new VendorApiServer();
				api.start();
				api.addAccount(EMAIL, PASSWORD, "Ada", "Admin");
			}
		}
		// Each test starts with no user settings on the server (they hold, e.g., the keychain).
		synchronized (api) {
			api.userSettings.clear();
		}
		// The app reads its API server from this setting (MainActivity.checkApiServer).
		LocalSettings.setString("apiServer", api.url());
		ITmanUtils.API_SERVER = api.url();
		Keychain.keychain = null;
		GarneLiaApp.currentLogin = null;
		((android.app.Application) context).registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, android.os.Bundle state) { created.add(activity); }
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});

		WorkManagerImpl previous = WorkManagerImpl.getInstance();
		if (previous != null) previous.getWorkDatabase().close();
		Executor inline = Runnable::run;
		Configuration configuration = new Configuration.Builder().setExecutor(inline).setTaskExecutor(inline).build();
		WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration, new WorkManagerTaskExecutor(inline), true));
	}

	private final java.util.List<Activity> created = new java.util.ArrayList<>();

	/**
	 * Closes the screens the test opened, so that a late message of their background work is not shown into the next test.
	 * Robolectric's finish() runs no lifecycle, so a screen still resumed is first paused, as the system pauses a closing
	 * screen: its onPause (and its fragments') stops the polls it started in onResume (e.g. the monitor list's timer).
	 */
	@After
	public void finishScreens() {
		for (Activity activity : created) {
			if (((androidx.lifecycle.LifecycleOwner) activity).getLifecycle().getCurrentState() == androidx.lifecycle.Lifecycle.State.RESUMED)
				androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
			activity.finish();
		}
	}

	/** Starts the agent relay on 127.0.0.1:4153 (once a JVM). */
	protected static synchronized AgentRelay relay() throws Exception {
		if (relay == null) {
			relay = new AgentRelay(api);
			relay.start();
		}
		return relay;
	}

	/** Activates a private network connector on the logged-in account, as the Networks tab does, and reloads the app's agent list. */
	protected static void activateAgent(String name, String hostName) throws Exception {
		java.net.HttpURLConnection activation = net.garnelia.utils.ITmanUtils.createHTTPConnection(api.url() + "/agents/activation", false);
		activation.setRequestMethod("POST");
		activation.setDoOutput(true);
		activation.setRequestProperty("Authorization", "Bearer " + LocalSettings.getString("login_token", ""));
		activation.getOutputStream().write(("{\"AgentName\":\"" + name + "\",\"HostName\":\"" + hostName + "\"}").getBytes());
		org.junit.Assert.assertEquals(200, activation.getResponseCode());
		// The app keeps the agent list two minutes; the Networks tab's refresh reloads it.
		net.garnelia.agents.TunnelManager.getAgents(true);
	}

	/** A folder saved in the services list, its name made unique. */
	protected static Service newFolder(String name) {
		Service folder = new Service();
		folder.setProperty("type", "Folder");
		folder.setProperty("name", name + " " + System.nanoTime());
		ServiceStore.save(folder);
		return folder;
	}

	/** A vendor API stand-in of the test's own, holding the account logged in, that the app is pointed at; the test stops it. */
	protected static VendorApiServer ownApiServer() throws Exception {
		VendorApiServer server = new VendorApiServer();
		server.start();
		server.addAccount(EMAIL, PASSWORD, "Ada", "Admin");
		LocalSettings.setString("login_token", server.issueToken(EMAIL));
		ITmanUtils.API_SERVER = server.url();
		return server;
	}

	/** Stores what a successful log-in of the account leaves behind: token, e-mail, keychain key. */
	protected String logIn(String email, String password) {
		String token = api.issueToken(email);
		LocalSettings.setString("login_token", token);
		LocalSettings.setString("login_email", email);
		LocalSettings.setString("kc", Base64.encodeToString(Keychain.generateEncKey(password, email.toLowerCase(Locale.ROOT)), Base64.NO_WRAP));
		return token;
	}

	protected String logIn() {
		return logIn(EMAIL, PASSWORD);
	}

	private static int accounts = 0;

	/** Adds an account of its own to the stand-in and logs it in; gives its e-mail. */
	protected String logInNewAccount() {
		String email = "user" + (++accounts) + "." + System.nanoTime() + "@example.com";
		api.addAccount(email, PASSWORD, "Una", "User");
		logIn(email, PASSWORD);
		return email;
	}

	/** Runs the main looper until the condition holds (background threads keep running). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs what is queued on the main looper (dialog button clicks are posted there). */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the last alert dialog shown, or null. */
	protected static String latestDialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return null;
		TextView message = dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** Waits until an alert dialog shows a message containing the text. */
	protected static AlertDialog waitForDialog(String text) {
		waitFor("a dialog saying \"" + text + "\"", () -> {
			String message = latestDialogMessage();
			return message != null && message.contains(text);
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
