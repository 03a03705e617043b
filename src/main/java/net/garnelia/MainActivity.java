/*
 * The app's main tabbed screen, which also starts the work that follows login. onCreate picks the
 * API server, opens a monitor named by a deep link, and sends a user without a stored login token
 * to the signup screen. It then builds a five-page pager and schedules periodic background
 * monitoring. Once a login token exists, loadUserLoginData starts the subscription, billing,
 * keychain, user, settings, 2FA and push-token loading, several of these on background threads.
 * The fragment fields are created once in setupTabs and shared by the pager adapter, the options
 * menu, the layout click handlers and the post-login callback. The options menu changes with the
 * visible page.
 */
package net.garnelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.garnelia.agents.NetworksFragment;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.auditlog.AuditLogActivity;
import net.garnelia.auditlog.LicensingActivity;
import net.garnelia.keychain.Keychain;
import net.garnelia.keychain.KeychainActivity;
import net.garnelia.monitoring.DeviceMonitoring;
import net.garnelia.monitoring.MonitorListFragment;
import net.garnelia.monitoring.MonitorUtils;
import net.garnelia.monitoring.MonitorViewActivity;
import net.garnelia.monitoring.MonitorWindowsGroupActivity;
import net.garnelia.services.ServerListFragment;
import net.garnelia.services.ServiceStore;
import net.garnelia.settings.AccountActivity;
import net.garnelia.settings.CompanyActivity;
import net.garnelia.settings.InAppPurchasesActivity;
import net.garnelia.settings.OSSLicensesActivity;
import net.garnelia.settings.SettingsFragment;
import net.garnelia.settings.TwoFactorSetupActivity;
import net.garnelia.signup.SignupTestNotificationsActivity;
import net.garnelia.signup.SignupWelcomeActivity;
import net.garnelia.terminal.KnownHostsActivity;
import net.garnelia.terminal.ScriptListActivity;
import net.garnelia.tools.DNSSettingsActivity;
import net.garnelia.tools.PingSettingsActivity;
import net.garnelia.tools.SpeedTestSettingActivity;
import net.garnelia.tools.SubnetCalcActivity;
import net.garnelia.tools.ToolsFragment;
import net.garnelia.tools.TraceRouteSettingsActivity;
import net.garnelia.tools.WhoisSettingsActivity;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;
import net.garnelia.utils.ServerSettings;

/**
 * Main screen with tabs for services, monitors, networks, tools and settings.
 */
@SuppressWarnings({ "deprecation", "unused", "Convert2Diamond" })
public class MainActivity extends BaseActivity {
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String MAIN_LOG_TAG = "Main";

	String SENDER_ID = "YOUR_SENDER_ID";
	static String regid;
	// Set to true in onStart and false only in onDestroy, so it stays true while the activity is
	// stopped but not yet destroyed.
	public static boolean active;
	// Holds the application context. Both checkIntentFrom and onCreate assign it.
	Context context;

	private ViewPager2 viewPager;

	// These five fields are null until setupTabs runs. Every handler that uses them relies on
	// onCreate having called setupTabs first.
	private ServerListFragment serverListFragment;
	private ToolsFragment toolsFragment;
	private SettingsFragment settingsFragment;
	private NetworksFragment networksFragment;
	private MonitorListFragment monitorListFragment;

	// Adds the manufacturer only when the model does not already start with it, and the check is
	// case-sensitive. For example, manufacturer "samsung" and model "SM-G991B" give "Samsung
	// SM-G991B". Manufacturer "Google" and model "Google Pixel" give "Google Pixel".
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	// Only the first character is uppercased and the rest is kept as is. A null or empty input
	// gives "", and a string that already starts in upper case is returned unchanged.
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewpager2);

		// The API server is chosen before anything else runs, so that the deep-link lookup and the
		// login loading use the chosen server.
		checkApiServer();
		checkIntentFrom();

		context = getApplicationContext();

		// Runs before setupTabs. When a token already exists, loadUserLoginData runs now but
		// touches no fragment. When there is no token, the fragment work waits in the login
		// callback.
		checkLoginToken();

		setupTabs();
		// Runs after the tabs exist. The final invalidateOptionsMenu rebuilds the menu, because
		// onCreateOptionsMenu reads the pager's current page.
		setupDeviceManager();
		invalidateOptionsMenu();
	}

	// Waits on WorkManager's future for all work tagged "DeviceMonitoring". It enqueues a new
	// periodic request only when none is running or enqueued, so opening the activity again does
	// not stack duplicate jobs. The request repeats every 15 minutes, which is WorkManager's
	// minimum periodic interval, and needs a connected network. Failures are only printed.
	private void setupDeviceManager() {
		try {
			boolean running = false;
			for(WorkInfo stat : WorkManager.getInstance(this).getWorkInfosByTag("DeviceMonitoring").get()) {
				if(stat.getState() == WorkInfo.State.RUNNING || stat.getState() == WorkInfo.State.ENQUEUED)
					running = true;
			}
			if(!running) {
				Constraints.Builder constraints = new Constraints.Builder();
				constraints.setRequiredNetworkType(NetworkType.CONNECTED);

				PeriodicWorkRequest.Builder monitoringRequest = new PeriodicWorkRequest.Builder(DeviceMonitoring.class, 15, TimeUnit.MINUTES);
				monitoringRequest.addTag("DeviceMonitoring");
				monitoringRequest.setConstraints(constraints.build());
				PeriodicWorkRequest start = monitoringRequest.build();
				WorkManager.getInstance(this).enqueue(Collections.singletonList(start));
			}
		} catch (ExecutionException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	// Only installs that did not come from the Play Store take the API server from the local
	// "apiServer" setting, which falls back to the bundled resource value. If anything throws, the
	// setting is reset to that resource value and API_SERVER is left as it was.
	private void checkApiServer() {
		try {
			if (!ITmanUtils.wasInstalledFromGooglePlayStore())
				ITmanUtils.API_SERVER = LocalSettings.getString("apiServer", getString(R.string.api_server));
		} catch (Exception e) {
			LocalSettings.setString("apiServer", getString(R.string.api_server));
		}
	}

	// Opens a monitor from a deep link
	private void checkIntentFrom() {
		Intent startIntent = getIntent(); //Intent that started the application.
		String intentAction = startIntent.getAction(); // gets the activation type

		// Only ACTION_VIEW intents carry a link. Any other action leaves intentData null, so
		// nothing opens.
		Uri intentData = Intent.ACTION_VIEW.equals(intentAction) ? startIntent.getData() : null; //gets the activation data

		if(intentData != null) {
			// The target is read from the URI fragment, the part after '#'. For example,
			// "#/monitor/abc123" gives the fragment "/monitor/abc123". The length must be over 11,
			// so with the 9-character "/monitor/" prefix the id needs at least 3 characters.
			// indexOf('/', 1) finds index 8, and substring(9) gives "abc123".
			String linkPath = intentData.getFragment(); // gets the screen to view
			if (linkPath != null && linkPath.length() > 11 && linkPath.startsWith("/monitor/")) {
				int start = linkPath.indexOf('/', 1);
				String monitorId = linkPath.substring(start + 1);

				MonitorUtils.Companion monitorUtils = MonitorUtils.Companion;
				JsonArray monitors = monitorUtils.loadMonitorsFromCache();
				// Each failing case (no cached monitors, an unknown id, or a missing parent group)
				// shows the same "Monitor not found." message.
				if(monitors != null) {
					JsonObject monitor = monitorUtils.getMonitor(monitorId);
					if (monitor != null) {
						// A monitor that has "windowsparentid" opens its parent group instead. The
						// group and its child monitors are passed to the group screen as JSON
						// strings. Any other monitor is passed on its own to the monitor view.
						if (monitor.has("windowsparentid")) {
							final JsonObject windowsgroup = monitorUtils.getMonitor(monitor.get("windowsparentid").getAsString());

							if (windowsgroup == null) {
								showMessage("Monitor not found.");
							} else {
								Intent groupIntent = new Intent(MainActivity.this, MonitorWindowsGroupActivity.class);
								groupIntent.putExtra("windowsgroup", windowsgroup.toString());
								groupIntent.putExtra("childMonitors", monitorUtils.getGroupMonitors(windowsgroup, monitors).toString());
								startActivity(groupIntent);
							}
						} else {
							Intent monitorIntent = new Intent(MainActivity.this, MonitorViewActivity.class);
							monitorIntent.putExtra("monitor", monitor.toString());
							startActivity(monitorIntent);
						}

					} else {
						showMessage("Monitor not found.");
					}
				} else
					showMessage("Monitor not found.");
			}
		}
		context = getApplicationContext();
	}

	private void checkLoginToken() {
		// A missing "login_token" is the only test of being logged in, and it sends the user to
		// the signup screen.
		if(LocalSettings.getString("login_token", null) == null) {
			Intent loginIntent = new Intent(this, SignupWelcomeActivity.class);
			// The fragments used in this callback are created later in onCreate by setupTabs. The
			// callback only runs after the login screen returns, when they are set; a page that the
			// pager has not shown yet has no view then.
			launchActivity(loginIntent, RESULT_OK, new Runnable() {
				public void run() {
					serverListFragment.hideWelcome();
					loadUserLoginData();
					monitorListFragment.forceRefresh();
				}
			});
		} else {
			loadUserLoginData();
		}
	}

	private void setupTabs() {
		viewPager = findViewById(R.id.pager);
		// Swiping is turned off, so pages change only through the tab bar.
		viewPager.setUserInputEnabled(false);

		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);

		serverListFragment = new ServerListFragment();
		networksFragment = new NetworksFragment();
		toolsFragment = new ToolsFragment();
		settingsFragment = new SettingsFragment();
		monitorListFragment = new MonitorListFragment();

		// Pages restored by the fragment manager replace the new instances, so the fields point at
		// the fragments the pager shows.
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof ServerListFragment) serverListFragment = (ServerListFragment) f;
			else if (f instanceof NetworksFragment) networksFragment = (NetworksFragment) f;
			else if (f instanceof ToolsFragment) toolsFragment = (ToolsFragment) f;
			else if (f instanceof SettingsFragment) settingsFragment = (SettingsFragment) f;
			else if (f instanceof MonitorListFragment) monitorListFragment = (MonitorListFragment) f;
		}

		viewPager.setAdapter(new FragmentStateAdapter(this) {
			@Override
			public Fragment createFragment(int position) {
				// Positions 0 to 3 map to the first four fragments, and any other position falls
				// through to settings. getItemCount must stay at 5 to match the five tab cases
				// configured below.
				switch (position) {
					case 0: return serverListFragment;
					case 1: return monitorListFragment;
					case 2: return networksFragment;
					case 3: return toolsFragment;
				}
				return settingsFragment;
			}

			@Override
			public int getItemCount() {
				return 5;
			}
		});

		final TabLayout tabLayout = findViewById(R.id.tabLayout);
		// The mediator gives each of the five positions its title and icon. The position order
		// here must match the adapter's switch.
		new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
			@Override
			public void onConfigureTab(TabLayout.Tab tab, int position) {
				switch(position) {
					case 0:
						tab.setText("Services");
						tab.setIcon(R.drawable.home_services);
						break;
					case 1:
						tab.setText("Monitors");
						tab.setIcon(R.drawable.home_monitoring);
						break;
					case 2:
						tab.setText("Networks");
						tab.setIcon(R.drawable.home_networks);
						break;
					case 3:
						tab.setText("Tools");
						tab.setIcon(R.drawable.home_tools);
						break;
					case 4:
						tab.setText("Settings");
						tab.setIcon(R.drawable.home_settings);
						break;
				}
			}
		}).attach();

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			public void onTabReselected(final TabLayout.Tab tab) {
			}

			// Jumps to the selected page without the scroll animation.
			public void onTabSelected(final TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition(), false);
			}

			public void onTabUnselected(final TabLayout.Tab tab) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		// Only the Services page (0) and the Monitors page (1) add menu items, and the other pages
		// show none. Sort items sit in group 1 with ids 1 to 3. The Edit item is in group 2, with
		// id 0 on Services and id 1 on Monitors, and onOptionsItemSelected relies on exactly these
		// ids.
		if(viewPager.getCurrentItem() == 0) {
			SubMenu sub = menu.addSubMenu("Sort");
			sub.getItem().setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
			sub.setIcon(R.drawable.action_sort);
			// The stored value 0, 1 or 2 selects which item is checkable and checked, so only the
			// active sort shows a check. For example, ServiceSort "2" checks "Sort by Type".
			int sort = ITmanUtils.parseInt(LocalSettings.getString("ServiceSort","0"));
			item = sub.add(1, 1, 1, "Sort Manual");  item.setCheckable(sort == 0); item.setChecked(sort == 0);
			item = sub.add(1, 2, 2, "Sort by Name"); item.setCheckable(sort == 1); item.setChecked(sort == 1);
			item = sub.add(1, 3, 3, "Sort by Type"); item.setCheckable(sort == 2); item.setChecked(sort == 2);

			item = menu.add(2, 0, 1, "Edit"); item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); item.setIcon(R.drawable.action_edit);
		}
		else if(viewPager.getCurrentItem() == 1) {
			SubMenu sub = menu.addSubMenu("Sort");
			sub.getItem().setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
			sub.setIcon(R.drawable.action_sort);
			// Each added item is fetched back by its index in the submenu. The Monitors sort comes
			// from the fragment rather than from LocalSettings.
			sub.add(1, 1, 1, "Sort by Status"); item = sub.getItem(0);  item.setCheckable(monitorListFragment.getSort() == 0); item.setChecked(monitorListFragment.getSort() == 0);
			sub.add(1, 2, 2, "Sort by Name");   item = sub.getItem(1);  item.setCheckable(monitorListFragment.getSort() == 1); item.setChecked(monitorListFragment.getSort() == 1);
			sub.add(1, 3, 3, "Sort by Type");   item = sub.getItem(2);  item.setCheckable(monitorListFragment.getSort() == 2); item.setChecked(monitorListFragment.getSort() == 2);

			item = menu.add(2, 1, 1, "Edit"); item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); item.setIcon(R.drawable.action_edit);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A sort id of 1 to 3 becomes a sort index of 0 to 2. For example, "Sort by Name" (id 2)
		// gives 1. Services stores the index in the "ServiceSort" setting before calling doSort.
		// Monitors passes the index straight to its fragment. invalidateOptionsMenu rebuilds the
		// menu so the check mark moves.
		if(item.getGroupId() == 1 && item.getItemId() > 0 && item.getItemId() <= 3) {
			if(viewPager.getCurrentItem() == 0) {
				LocalSettings.setString("ServiceSort", "" + (item.getItemId() - 1));
				serverListFragment.doSort();
				invalidateOptionsMenu();
			}
			else if(viewPager.getCurrentItem() == 1) {
				monitorListFragment.doSort(item.getItemId() - 1);
				invalidateOptionsMenu();
			}
		}

		if(item.getGroupId() == 2 ) {
			// In group 2 the item id tells which page's list enters multi-edit mode.
			if(item.getItemId() == 0)
				serverListFragment.changeToMultiEditMode();
			if(item.getItemId() == 1)
				monitorListFragment.changeToMultiEditMode();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Rebuilds the menu whenever the activity comes back, so it matches the current page and
		// sort.
		invalidateOptionsMenu();
		active = true;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		active = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Embedded action bar tabs are switched off again after every configuration change.
		setHasEmbeddedTabs(getSupportActionBar(), false);
	}

	// Switches embedded action bar tabs through reflection
	public static void setHasEmbeddedTabs(Object actionBar, boolean hasEmbeddedTabs) {
		// For the two named support-library action bar classes, this walks up to the superclass
		// expected to declare mActionBar. If that field exists, the inner action bar becomes the
		// target. Then setHasEmbeddedTabs(boolean) is looked up on the target class only, since
		// getDeclaredMethod does not search superclasses. Each reflection failure is ignored, so
		// for other action bar classes the call does nothing.
		Class<?> cls = actionBar.getClass();
		if ("android.support.v7.app.ActionBarImplJB".equals(cls.getName())) {
			cls = cls.getSuperclass();
		}
		if ("android.support.v7.app.ActionBarImplJBMR2".equals(cls.getName())) {
			cls = cls.getSuperclass().getSuperclass();
		}
		try {
			Field actionBarField = cls.getDeclaredField("mActionBar");
			actionBarField.setAccessible(true);
			actionBar = actionBarField.get(actionBar);
			cls = actionBar.getClass();
		} catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException ignored) {
		}
		try {
			@SuppressWarnings({ "rawtypes", "unchecked" }) Method setHasEmbeddedTabsMethod = cls.getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
			setHasEmbeddedTabsMethod.setAccessible(true);
			setHasEmbeddedTabsMethod.invoke(actionBar, hasEmbeddedTabs);
		} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException ignored) {
		}
	}

	/**
	 * Fetches the FCM token and stores it in the server settings.
	 */
	public static void sendRegistrationIdToBackend(Activity activity) {
		// The success listener is bound to the activity, which Play services removes when that
		// activity stops. Nothing is done when fetching the token fails.
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(activity, token -> saveFcmToken(activity, token));
	}

	// Layout click handlers forward to the fragment of the page that holds the button.
	public void clickAddService(View view) {
		serverListFragment.clickAddService();
	}

	public void clickAddMonitor(View view) {
		monitorListFragment.clickAddMonitor();
	}

	public void clickAddNetwork(View view) {
		networksFragment.clickAddNetwork(view);
	}

	// Subscription and billing checks start on background threads. The keychain and the login are
	// loaded on the calling thread. Users, server settings and the 2FA check then run together on
	// one background thread, so the company setting is loaded before it is checked. Finally the
	// push token is fetched.
	private void loadUserLoginData() {
		checkSubscription();
		checkForPurchases(this);

		Keychain.loadKeychain(null);

		ServiceStore.loadLogin();

		ITmanUtils.runInBackground(() -> loadUserDataAndCheck2FA());
		sendRegistrationIdToBackend(this);
	}

	public void check2FA() {
		try {
			String force2FA = ServerSettings.getCompanySetting("force2FA");
			boolean current2FA = LocalSettings.getBoolean("twostep", false);
			// The forced dialog appears only when the company setting is "1" or "true" and the
			// local "twostep" flag is false. A null setting never matches. The dialog is posted to
			// the UI thread because this method runs on a background thread.
			if (("1".equals(force2FA) || "true".equals(force2FA)) && !current2FA)
				runOnUiThread(() -> showForced2FADialog());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void checkForPurchases(Activity activity) {
		ITmanUtils.runInBackground(() -> startBillingCheck(activity));
	}

	private void loadUserDataAndCheck2FA() {
		// A failed load is logged, and check2FA still runs on whatever settings are present.
		try {
			ServiceStore.loadUsers();

			ServerSettings.loadSettings();
		} catch (Exception e) {
			Log.w(MAIN_LOG_TAG, Log.getStackTraceString(e));
		}

		check2FA();
	}

	public void checkSubscription() {
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				checkServerExpiry();
			}
		});
	}

	// Returns false when there is no token, when any step throws, or when the previously stored
	// expiry is later than the server's date. Otherwise it returns true, even for an expired date.
	// Only the first customer in the response array is read. The renewal date must match the UTC
	// pattern, for example "2030-01-15T10:00:00.000Z".
	public static boolean checkServerExpiry() {
		try {
			String loginToken = LocalSettings.getString("login_token", null);
			if(loginToken == null) return false;

			HttpURLConnection con = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/customer", false);
			con.setRequestProperty("Authorization", "Bearer " + loginToken);
			ITmanUtils.log(con);

			JsonArray array = JsonParser.parseString(ITmanUtils.readStreamFully(con.getInputStream())).getAsJsonArray();
			JsonObject customer = array.get(0).getAsJsonObject();
			System.out.println(customer);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
			Date renewalDate = dateFormat.parse(customer.get("renewalDate").getAsString());
			SimpleDateFormat sm = new SimpleDateFormat("MMMM dd, yyyy 'at' h:mm a");
			sm.setTimeZone(java.util.TimeZone.getDefault());

			// The old value is read before setDate below overwrites "expiry" with the server date.
			// The comparison therefore uses the earlier stored expiry, while the setting always
			// ends up holding the server's value.
			Date localExpiry = LocalSettings.getDate("expiry", new Date(0));

			LocalSettings.setInt("subscriptionType", customer.get("subscriptionType").getAsInt());
			LocalSettings.setInt("tier", customer.get("tier").getAsInt());

			LocalSettings.setDate("expiry", renewalDate);

			if(localExpiry.getTime() > renewalDate.getTime()) {
				return false;
			}

			// A renewal date already in the past raises an expiry notification, and the method
			// still returns true.
			if(renewalDate.getTime() < System.currentTimeMillis()) {
				ITmanUtils.notifyExpired("Update License");
			}

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	// Choice 0 stores true (direct touch) and choice 1 stores false (relative), and each relabels
	// the button. The dialog is cancelled for any choice.
	static void applyCursorMode(View view, DialogInterface dialog, int which) {
		if (which == 0) {
			LocalSettings.setBoolean("cursorMovement", true);
			((Button) view).setText("Cursor: Direct Touch");
		}
		else if (which == 1) {
			LocalSettings.setBoolean("cursorMovement", false);
			((Button) view).setText("Cursor: Relative");
		}
		dialog.cancel();
	}

	public void onClickShowCursorInfo(final View view) {
		final CharSequence[] items = {"Direct Touch", "Relative"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Cursor Mode");
		boolean isCursorLocked = LocalSettings.getBoolean("cursorMovement", false);
		// A stored true preselects "Direct Touch" (index 0), and false or a missing value
		// preselects "Relative".
		builder.setSingleChoiceItems(items, isCursorLocked ? 0 : 1, (dialog, which) -> applyCursorMode(view, dialog, which));
		builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
		builder.create();
		builder.show();
	}

	public void onClickTestNotifications(View view) {
		startActivity(new Intent(this, SignupTestNotificationsActivity.class).putExtra("signup", false));
	}

	public void clickMyAccount(View view) {
		startActivity(new Intent(this, AccountActivity.class));
	}

	public void clickMyCompany(View view) {
		startActivity(new Intent(this, CompanyActivity.class));
	}

	public void clickKnownHosts(View view) {
		startActivity(new Intent(this, KnownHostsActivity.class));
	}

	public void clickKeychain(View view) {
		startActivity(new Intent(this, KeychainActivity.class));
	}

	public void onClickShowScripts(View view) {
		startActivity(new Intent(this, ScriptListActivity.class));
	}

	public void onClickShowAuditLog(View view) { startActivity(new Intent(this, AuditLogActivity.class)); }

	public void onClickShowLicenses(View view) {
		startActivity(new Intent(this, LicensingActivity.class));
	}

	public void licenses(View view) {
		Intent intent = new Intent(this, OSSLicensesActivity.class);
		startActivity(intent);
	}

	public void onClickInAppPurchases(View view) {
		System.out.println("Type" + LocalSettings.getInt("subscriptionType", 0));
		Date expiry = LocalSettings.getDate("expiry", null);
		// The purchase screen opens unless the subscription type is 1 and a stored expiry lies in
		// the future. A missing expiry always opens it.
		if(LocalSettings.getInt("subscriptionType", 0) == 1 && expiry != null && expiry.getTime() > System.currentTimeMillis())
			showMessage("You are already subscribed to NetDesk");
		else
			startActivity(new Intent(this, InAppPurchasesActivity.class));
	}

	// Repeats the server expiry check on a background thread but reports each outcome to the user.
	// The status indicator is hidden before any message, including on error. A server date earlier
	// than the local expiry is shown and not stored. Otherwise the date is stored, logged to the
	// audit log and shown in textExpiry, which is set on the UI thread.
	public void clickRestore(View view) {
		String loginToken = LocalSettings.getString("login_token", null);

		showStatus("Restoring subscription...");
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				try {
					String loginToken = LocalSettings.getString("login_token", null);

					HttpURLConnection con = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/customer", false);
					con.setRequestProperty("Authorization", "Bearer " + loginToken);

					System.out.println(con.getResponseMessage());

					JsonArray array = JsonParser.parseString(ITmanUtils.readStreamFully(con.getInputStream())).getAsJsonArray();
					JsonObject customer = array.get(0).getAsJsonObject();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
					Date renewalDate = dateFormat.parse(customer.get("renewalDate").getAsString());
					// Formats dates for messages in the device time zone, for example "January 15,
					// 2030 at 10:00 AM".
					SimpleDateFormat sm = new SimpleDateFormat("MMMM dd, yyyy 'at' h:mm a");
					sm.setTimeZone(java.util.TimeZone.getDefault());
					Date localExpiry = LocalSettings.getDate("expiry", new Date(0));

					LocalSettings.setInt("subscriptionType", customer.get("subscriptionType").getAsInt());
					LocalSettings.setInt("tier", customer.get("tier").getAsInt());

					hideStatus();
					if (localExpiry.getTime() > renewalDate.getTime()) {
						MainActivity.this.showMessage("Your subscription expiry on the server of " + sm.format(renewalDate) + " is older than your current expiry of " + sm.format(localExpiry) + ".");
					} else {
						LocalSettings.setDate("expiry", renewalDate);
						AuditLog.logAction("Restored Subscription");
						final String strExpiry = sm.format(renewalDate);
						if (renewalDate.getTime() < System.currentTimeMillis()) {
							MainActivity.this.showMessage("Your subscription expired on " + strExpiry + ". Please renew your subscription.");
						}
						else
							MainActivity.this.showMessage("Success. Your subscription will now expire on " + strExpiry + ".");
						MainActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								((TextView)MainActivity.this.findViewById(R.id.textExpiry)).setText(strExpiry);
							}
						});
					}
				} catch(Exception ex) {
					MainActivity.this.hideStatus();
					MainActivity.this.showMessage("Error: " + ex.getMessage());
				}
			}
		});
	}

	public void showSpeedTest(View view) {
		startActivity(new Intent(this, SpeedTestSettingActivity.class));
	}

	public void showWhois(View view) {
		startActivity(new Intent(this, WhoisSettingsActivity.class));
	}

	public void showDNS(View view) {
		startActivity(new Intent(this, DNSSettingsActivity.class));
	}

	public void showTraceRoute(View view) {
		startActivity(new Intent(this, TraceRouteSettingsActivity.class));
	}

	public void showPing(View view) {
		startActivity(new Intent(this, PingSettingsActivity.class));
	}

	public void logout(View view) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage("Are you sure you want to Logout and reset the app?")
				.setPositiveButton("LOGOUT", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
					ITmanUtils.logoutAndExit(MainActivity.this);
				}
			})
				.setNegativeButton("CANCEL", null).show();
			// getButton returns the button only after show(). The LOGOUT (positive) button is the
			// one coloured red.
			Button buttonNegative = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			buttonNegative.setTextColor(Color.RED);
	}

	public void support(View view) {
		// EXTRA_SUBJECT is put twice under the same key, so the later subject is the one the mail
		// app receives. The body carries the app version, the device name and the Android release.
		Intent mailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:support@netdesk.example"));
		mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Email Subject");
		mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "NetDesk Support Question");
		mailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				"NetDesk Version: " + ITmanUtils.getAppVersion() + "\n" +
				"Device: " + getDeviceName() + " / " + Build.VERSION.RELEASE + "\n" +
				"\n" +
						"Please enter your question:\n\n");

		startActivity(Intent.createChooser(mailIntent, "Send mail..."));
	}

	public void feedback(View view) {
		Intent mailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:info@netdesk.example"));
		mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "NetDesk Feedback");
		mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please explain your feedback:\n\n");

		startActivity(Intent.createChooser(mailIntent, "Send mail..."));
	}

	public void share(View view) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out the NetDesk");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "I use the NetDesk App for remote network administration: http://www.netdesk.example");

		startActivity(Intent.createChooser(shareIntent, "Share NetDesk..."));
	}

    public void review(View view) {
		Intent reviewIntent = new Intent(Intent.ACTION_VIEW);
		// The market: scheme hands the listing to the store app.
		reviewIntent.setData(Uri.parse("market://details?id=com.example.app"));
		startActivity(reviewIntent);
    }

	private static void saveFcmToken(Activity activity, String token) {
		// Only the token's arrival is logged. The token itself is stored in server settings under
		// a key taken from a string resource.
		Log.i("FCM", "Token received");
		ServerSettings.set(activity.getString(R.string.fcm_token), token);
	}

	// Called on a background thread through checkForPurchases. A null activity throws
	// IllegalArgumentException, which passes through the Throwable catch unchanged. The updates
	// listener only logs OK results. Once setup succeeds, subscription purchases are queried
	// asynchronously. A disconnect does nothing.
	private void startBillingCheck(Activity activity) {
		try {
			PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
				@Override
				public void onPurchasesUpdated(BillingResult p0, List<Purchase> p1) {
					if (p0.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						Log.d("Purchase", "Purchase went okay");
					}
				}
			};

			if (activity == null)
				throw new IllegalArgumentException("Please provide a valid Context.");
			final BillingClient billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(purchasesUpdatedListener).build();
			billingClient.startConnection(
					new BillingClientStateListener()
					{
						@Override
						public void onBillingSetupFinished(BillingResult billingResult)
						{
							try {
								// Purchases are only handled when the response code is OK. Each
								// purchase passed to the callback goes to handlePurchase. Any
								// exception in that step is logged and not thrown.
								if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
									billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchases) -> {
										for (Purchase purchase : (List<Purchase>) purchases) {
											InAppPurchasesActivity.Companion.handlePurchase(purchase);
											Log.d("Purchase", "Acknowledging purchase " + purchase.getOrderId());
										}
									});
								}
							}
							catch(Exception e) {
								ITmanUtils.log("Error acknowledging purchases: " + e);
							}
						}

						@Override
						public void onBillingServiceDisconnected() {}
					}
					);
		} catch(Throwable throwable) {throw rethrowUnchecked(throwable);}
	}

	// The unchecked cast is erased, so the original throwable is thrown as-is, checked or not,
	// without wrapping. The RuntimeException return type exists only so callers can write "throw
	// rethrowUnchecked(t)". The method never returns.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
		throw (T) throwable;
	}

	public void showSubnet(View view) {
		// Returns without opening the calculator when ensureSubscribed reports false.
		if(!ITmanUtils.ensureSubscribed()) return;
		startActivity(new Intent(this, SubnetCalcActivity.class));
	}

    // Built on GarneLiaApp.currentActivity rather than this activity. It is not cancelable, so
    // the user must enable 2FA or log out.
    private void showForced2FADialog() {
		AlertDialog dialog = new AlertDialog.Builder(GarneLiaApp.currentActivity)
				.setTitle("Your company has forced you to turn on 2FA")
				.setPositiveButton("Enable", (d, which) -> launchTwoFactorSetup(d, which))
				.setNegativeButton("Logout", (d, which) -> doLogoutFrom2FA(d, which))
				.setCancelable(false)
		 		.create();

		dialog.show();
    }

	// Logs out and exits whichever button index is passed.
	private void doLogoutFrom2FA(DialogInterface dialog, int which) {
		ITmanUtils.logoutAndExit(this);
	}

	void launchTwoFactorSetup(DialogInterface dialog, int which) {
		// Any result other than RESULT_OK, including backing out, logs the user out, so forced 2FA
		// cannot be skipped this way.
		launchActivity(new Intent(this, TwoFactorSetupActivity.class), new OnActivityResult() { public void onActivityResult(int resultCode, Intent data) {
			if (resultCode != RESULT_OK)
				ITmanUtils.logoutAndExit(MainActivity.this);
		} });
	}
}
