/*
 * Runs the app's main screen: five action-bar tabs that each swap a fragment into the content
 * view, plus View-taking click handlers that either open other screens or forward to the services,
 * networks or monitoring fragment. onCreate works through startup in a fixed order: build-type
 * setup, an optional monitor deep link, tab creation, then either the signup flow or background
 * license, purchase and keychain refreshes, push-messaging registration, and scheduling of
 * periodic device monitoring. The options menu is rebuilt whenever the visible fragment or its
 * sort mode may have changed, and a sort choice goes to whichever of the services or monitoring
 * fragments is showing. The push registration id is kept in a private preference file together
 * with the app version code it was stored under, while login and subscription state are read from
 * Prefs.
 */
package com.lorlara.garnelia;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlara.garnelia.auditlog.LicensingActivity;
import com.lorlara.garnelia.keychain.KeychainActivity;
import com.lorlara.garnelia.keychain.KeychainHelper;
import com.lorlara.garnelia.licensing.AccountActivity;
import com.lorlara.garnelia.licensing.CompanyActivity;
import com.lorlara.garnelia.licensing.LoginActivity;
import com.lorlara.garnelia.monitoring.DeviceMonitoring;
import com.lorlara.garnelia.monitoring.MonitorStore.MonitorStoreCache;
import com.lorlara.garnelia.monitoring.MonitorViewActivity;
import com.lorlara.garnelia.monitoring.MonitorWindowsGroupActivity;
import com.lorlara.garnelia.monitoring.MonitoringFragment;
import com.lorlara.garnelia.signup.SignupWelcomeActivity;
import com.lorlara.garnelia.terminal.KnownHostsActivity;
import com.lorlara.garnelia.tools.DNSSettingsActivity;
import com.lorlara.garnelia.tools.PingSettingsActivity;
import com.lorlara.garnelia.tools.SpeedTestSettingActivity;
import com.lorlara.garnelia.tools.SubnetCalcActivity;
import com.lorlara.garnelia.tools.ToolsFragment;
import com.lorlara.garnelia.tools.TraceRouteSettingsActivity;
import com.lorlara.garnelia.tools.WhoisSettingsActivity;
import com.lorlara.garnelia.utils.AppUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends BaseActivity2 {

	/**
	 * Created once in onCreate and kept for the activity's life; the tab listeners, the forwarding
	 * click handlers and the options menu all work on these same instances.
	 */
	private ServicesFragment servicesFragment;
	private ToolsFragment toolsFragment;
	private SettingsFragment settingsFragment;
	private NetworksFragment networksFragment;
	private MonitoringFragment monitoringFragment;

    /**
     * Set true in onStart and false in onStop and onDestroy, so it is true only between a start
     * and the next stop of this activity.
     */
    public static boolean isForeground = false;

	GoogleCloudMessaging gcmClient;
	String senderId = "YOUR_GCM_SENDER_ID";
	/**
	 * Static so the static sendGcmIdToServer can read it; onCreate fills it from
	 * getStoredRegistrationId, which returns "" rather than null.
	 */
	static String registrationId;
	AtomicInteger requestCounter = new AtomicInteger();
	Context appContext;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Release builds pass a Crashlytics instance at startup and turn AppUtils debug mode off;
		// debug builds turn it on and mark the title.
		if (!AppUtils.isDebugBuild(this)) {
			c.a.a.a.f_2.a(this, new Crashlytics());
			AppUtils.setDebug(false);

			setTitle("AdminApp");
		} else {
			setTitle("AdminApp - DEBUG");
			AppUtils.setDebug(true);
		}

        Intent intent = getIntent();
        if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            if(uri != null) {
                String path = uri.getFragment();
                // The monitor id comes from the URI fragment; for "/monitor/abc123" the second
                // slash is at index 8, so the id is "abc123". The length check needs more than 11
                // characters, so after the 9-character prefix the id must be at least 3 characters
                // long.
                if(path != null && path.length() > 11 && path.startsWith("/monitor/")) {
                    String monitorId = path.substring(path.indexOf('/', 1) + 1);
                    JsonArray monitors = MonitorStoreCache.getMonitors();
                    if(monitors != null) {
                        JsonObject monitor = MonitorStoreCache.findMonitor(monitorId);
                        if(monitor != null) {
                            // A monitor that names a windows parent opens the parent's group
                            // screen with all of the parent's children, rather than the single
                            // monitor's view.
                            if(monitor.has("windowsparentid")) {
                                JsonObject windowsMonitor = MonitorStoreCache.findMonitor(monitor.get("windowsparentid").getAsString());

                                Intent intent2 = new Intent(this, MonitorWindowsGroupActivity.class);
                                intent2.putExtra("windowsgroup", windowsMonitor.toString());
                                intent2.putExtra("childMonitors", MonitorStoreCache.getChildMonitors(windowsMonitor, monitors).toString());

                                startActivity(intent2);
                            } else {
                                Intent monitorIntent = new Intent(this, MonitorViewActivity.class);
                                monitorIntent.putExtra("monitor", monitor.toString());
                                startActivity(monitorIntent);
                            }
                        } else {
                            // The same message is shown whether the cache holds no monitors at all
                            // or only lacks this id.
                            showMessage((Object) "Monitor not found.");
                        }
                    } else {
                        showMessage((Object) "Monitor not found.");
                    }
                }
            }
        }

		appContext = getApplicationContext();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Turns embedded tabs off so the tabs get their own row below the action bar;
		// onConfigurationChanged applies the same setting again.
		setActionBarEmbeddedTabs(actionBar, false);

		servicesFragment = new ServicesFragment();
		networksFragment = new NetworksFragment();
		toolsFragment = new ToolsFragment();
		settingsFragment = new SettingsFragment();
		monitoringFragment = new MonitoringFragment();

		actionBar.addTab(actionBar
				.newTab()
				.setIcon(R.drawable.home_services)
				.setTabListener(
						new FragmentTabListener(servicesFragment, "Services")));
        actionBar.addTab(actionBar
                .newTab()
                .setIcon(R.drawable.home_monitoring)
                .setTabListener(
                        new FragmentTabListener(monitoringFragment, "Monitoring")));
		actionBar.addTab(actionBar
				.newTab()
				.setIcon(R.drawable.home_networks)
				.setTabListener(
						new FragmentTabListener(networksFragment, "Networks")));
		actionBar.addTab(actionBar
				.newTab()
				.setIcon(R.drawable.home_tools)
				.setTabListener(
						new FragmentTabListener(toolsFragment, "Tools")));
		actionBar.addTab(actionBar
				.newTab()
				.setIcon(R.drawable.home_settings)
				.setTabListener(
						new FragmentTabListener(settingsFragment, "Settings")));

        invalidateOptionsMenu();

		// With no login token the signup flow starts under request code 91, and onActivityResult
		// reloads the services list when that code returns; only a logged-in start runs the
		// background refreshes below.
		if (Prefs.getString("login_token", (String) null) == null) {
			startActivityForResult(new Intent(this, SignupWelcomeActivity.class), 91);
		} else {
			refreshSubscription();

			checkInAppPurchases(this);
			KeychainHelper.sync((Runnable)null);

            // A loginId of 0, the default when none is stored, triggers a server sync.
            if(Prefs.getInt("loginId", 0) == 0) {
                ServerStore.sync();
            }
		}

		if (checkPlayServices()) {
			gcmClient = GoogleCloudMessaging.getInstance(this);
			// getStoredRegistrationId returns "" when no id is stored or it was stored under
			// another app version, which sends control to a fresh registration instead of
			// reporting the old id.
			registrationId = getStoredRegistrationId(appContext);
			System.out.println("RegistrationID = " + registrationId);

			if (registrationId.isEmpty()) {
				registerWithGcm();
			} else {
				sendGcmIdToServer();
			}
		}

        boolean hasMonitoringRequest = false;

        try {
            // Blocks until WorkManager returns the work tagged "DeviceMonitoring"; only RUNNING or
            // ENQUEUED work counts, so finished, failed or cancelled work leads to a new schedule
            // and repeated launches do not stack duplicates.
            List<WorkInfo> workInfoList = WorkManager.getInstance().a("DeviceMonitoring").get();

            for (WorkInfo workInfo : workInfoList) {
                if(workInfo.getState() == WorkInfo.State.RUNNING || workInfo.getState() == WorkInfo.State.ENQUEUED) {
                    hasMonitoringRequest = true;
                    break;
                }
            }

            // Schedule the periodic device monitoring work if none is queued or running
            if(!hasMonitoringRequest) {
                Constraints.Builder constraintsBuilder = new Constraints.Builder();
                constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
                Constraints constraints = constraintsBuilder.build();

                // Runs DeviceMonitoring every 15 minutes, the shortest period WorkManager allows
                // for periodic work, and only while a network connection is available.
                PeriodicWorkRequest.Builder monitoringBuilder = new PeriodicWorkRequest.Builder(DeviceMonitoring.class, 15, TimeUnit.MINUTES);
                monitoringBuilder.addTag("DeviceMonitoring");
                monitoringBuilder = (PeriodicWorkRequest.Builder) monitoringBuilder.setConstraints(constraints);

                PeriodicWorkRequest workRequest = monitoringBuilder.build();
                WorkManager.getInstance().enqueue(workRequest);
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Calls the action bar's non-public setHasEmbeddedTabs through reflection. For the two
	 * support-library wrapper classes it first climbs to the superclass that declares mActionBar,
	 * then swaps in the wrapped bar; when there is no such field the original object and class are
	 * used. getDeclaredMethod finds only methods declared on that exact class, and every
	 * reflection failure is swallowed, so the call silently does nothing when the method cannot be
	 * reached.
	 */
	public static void setActionBarEmbeddedTabs(Object actionBar, boolean embed) {
		// Gets hidden method:
		// ActionBar.setHasEmbeddedTabs(boolean hasEmbeddedTabs)
		Class<?> clazz = actionBar.getClass();
		if ("android.support.v7.app.ActionBarImplJB"
				.equals(clazz.getName())) {
			clazz = clazz.getSuperclass();
		}
		if ("android.support.v7.app.ActionBarImplJBMR2".equals(clazz
				.getName())) {
			clazz = clazz.getSuperclass().getSuperclass();
		}
		try {
			Field actionBarField = clazz.getDeclaredField("mActionBar");
			actionBarField.setAccessible(true);
			actionBar = actionBarField.get(actionBar);
			clazz = actionBar.getClass();
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {
		} catch (NoSuchFieldException e) {
		}

		try {
			Method methodSetHasEmbeddedTabs = clazz.getDeclaredMethod(
					"setHasEmbeddedTabs", new Class[] { boolean.class });
			methodSetHasEmbeddedTabs.setAccessible(true);
			methodSetHasEmbeddedTabs.invoke(actionBar, embed);
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {
		}
	}

	private SharedPreferences getPreferences(Context context) {
		return getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns the stored id only when it exists and was saved under the current version code; the
	 * Integer.MIN_VALUE default makes a missing version count as a mismatch, so the id is dropped
	 * after every app update.
	 */
	private String getStoredRegistrationId(Context context) {
		SharedPreferences prefs = getPreferences(context);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			return "";
		}

		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getVersionCode(context);
		if (registeredVersion != currentVersion) {
			return "";
		}

		return registrationId;
	}

	/**
	 * A NameNotFoundException for the app's own package name is rethrown unchecked, so callers do
	 * not have to handle it.
	 */
	private static int getVersionCode(Context context) {
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Stores the id together with the current version code, which getStoredRegistrationId checks;
	 * commit writes synchronously before returning.
	 */
	private void storeRegistrationId(Context context, String regId) {
		SharedPreferences prefs = getPreferences(context);
		int appVersion = getVersionCode(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}

	/**
	 * Does its network request on the calling thread. The response must be a JSON array whose
	 * first object holds renewalDate in UTC with milliseconds, plus subscriptionType and tier. Any
	 * failure, from a missing token to a network error or a missing field, ends in false.
	 */
	public static boolean checkLicense() {
		try {
			String token = Prefs.getString("login_token", (String) null);
			if (token == null)
				return false;

			HttpURLConnection conn = AppUtils.openConnection(AppUtils.baseUrl + "/customer", false);
			conn.setRequestProperty("Authorization", "Bearer " + token);
			AppUtils.prepareConnection(conn);

			JsonObject response = new JsonParser().parse(AppUtils.readStream(conn.getInputStream()))
					.getAsJsonArray().get(0).getAsJsonObject();
			System.out.println(response);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date renewalDate = sdf.parse(response.get("renewalDate").getAsString());

			SimpleDateFormat sdf2 = new SimpleDateFormat(
					"MMMM dd, yyyy 'at' h:mm a");
			sdf2.setTimeZone(TimeZone.getDefault());

			Date currentExpiry = Prefs.getDate("expiry", new Date(0));

			// All three values are saved before the comparison below, so the new expiry is stored
			// even when the method then returns false.
			Prefs.putInt("subscriptionType", response.get("subscriptionType").getAsInt());
			Prefs.putInt("tier", response.get("tier").getAsInt());
			Prefs.putDate("expiry", renewalDate);

			// Returns false when the previously stored expiry is later than the server's renewal
			// date; an expired renewal date still returns true after posting the update message.
			if (currentExpiry.getTime() > renewalDate.getTime())
				return false;

			// to compare current time need to get no. ms from 1970 for renewal
			// date
			if (renewalDate.getTime() < System.currentTimeMillis())
				AppUtils.postMessage("Update License");

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * The prefix test is case-sensitive: manufacturer "acme" with model "acme X1" gives "Acme X1",
	 * and with model "X1" gives "Acme X1" as well.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * A null id makes this a no-op; otherwise the id is handed to AppSettings under
	 * "android_gcm_id".
	 */
	public static void sendGcmIdToServer() {
		if (registrationId == null)
			return;

		AppSettings.setValue("android_gcm_id", registrationId);
	}


	/**
	 * Only the first character is changed; null or empty input gives "".
	 */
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

	/**
	 * Any result code other than SUCCESS, including ones the user could resolve, makes onCreate
	 * skip push registration entirely.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		System.out.println("resultcode: " + resultCode);

		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		}

		return false;
	}

	private void registerWithGcm() {
		AppUtils.runInBackground(new GcmRegisterTask(this));
	}

	/**
	 * Builds and connects the billing client on a background thread; the purchase listener gets
	 * the client so it can use it after the connection is set up.
	 */
	public void checkInAppPurchases(final Activity context) {
		AppUtils.runInBackground(() -> {
            final Activity context1 = context;

            BillingClient.Builder builder = BillingClient.newBuilder(context1);
            builder.setListener(new BillingClientListener(MainActivity.this));
            builder.enablePendingPurchases();
            BillingClient billingClient = builder.build();
            billingClient.startConnection(new BillingPurchaseListener(MainActivity.this, billingClient));
        });
	}

	public void clickAddMonitor(View view) {
		monitoringFragment.clickAddMonitor(view);
	}

	public void clickAddNetwork(View view) {
		networksFragment.clickAddNetwork(view);
	}

	public void clickAddService(View view) {
		servicesFragment.clickAddService(view);
	}

	public void clickKeychain(View view) {
		startActivityForResult(new Intent(this, KeychainActivity.class), 1);
	}

	public void clickKnownHosts(View view) {
		startActivityForResult(new Intent(this, KnownHostsActivity.class), 1);
	}

	public void clickMyAccount(View view) {
		startActivityForResult(new Intent(this, AccountActivity.class), 1);
	}

	public void clickMyCompany(View view) {
		startActivityForResult(new Intent(this, CompanyActivity.class), 1);
	}

	/**
	 * Without a login token, restore means logging in first (LoginActivity in mode 1); with one, a
	 * progress indicator is shown while SubscriptionRestoreTask runs in the background.
	 */
	public void clickRestore(View view) {
		if (Prefs.getString("login_token", (String) null) == null) {
			Intent restore = new Intent(this, LoginActivity.class);
			restore.putExtra("mode", 1);
			startActivityForResult(restore, 1);
		} else {
			showProgress("Restoring subscription...");
			AppUtils.runInBackground(new SubscriptionRestoreTask(this));
		}
	}

	public void deleteServer(View view) {
		servicesFragment.deleteServer(view);
	}

	public void editServer(View view) {
		servicesFragment.editServer(view);
	}

	public void feedback(View view) {
		Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:info@adminapp.example"));
		Email.putExtra(Intent.EXTRA_SUBJECT, "AdminApp Feedback");
		Email.putExtra(Intent.EXTRA_TEXT, "Please explain your feedback:\n\n");
		startActivity(Intent.createChooser(Email, "Send mail..."));
	}

	public void refreshSubscription() {
		AppUtils.runInBackground(new LicenseRefreshTask(this));
	}

    public void invalidateOptionsMenu()
    {
        super.invalidateOptionsMenu();
    }

	public void licenses(View view) {
		startActivity(new Intent(this, OSSLicensesActivity.class));
	}

	public void logout(View view) {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setMessage("Are you sure you want to logout and reset the app?")
				.setPositiveButton("LOGOUT", new LogoutConfirmListener(this))
				.setNegativeButton("CANCEL", null).show();

        // getButton returns null until the dialog is shown, so the logout button can only be
        // colored after show().
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        invalidateOptionsMenu();

		// Request code 91 is used only for the signup flow started in onCreate; every other screen
		// here uses code 1, which only rebuilds the menu.
		if (requestCode == 91) {
			servicesFragment.reload();
		}
	}

	public void onClickInAppPurchases(View view) {
		System.out.println("Type" + Prefs.getInt("subscriptionType", 0));

		Date expiry = Prefs.getDate("expiry", (Date) null);
		// Counts as already subscribed only when subscriptionType is 1 and the stored expiry lies
		// in the future; a missing expiry or any other type opens the purchase screen.
		if (Prefs.getInt("subscriptionType", 0) == 1
				&& expiry != null
				&& expiry.getTime() > System
						.currentTimeMillis()) {
			showMessage((Object) "You are already subscribed to AdminApp");
		} else {
			startActivity(new Intent(this,
					InAppPurchasesActivity.class));
		}
	}

	public void onClickShowAuditLog(View view) {
		startActivityForResult(new Intent(this, AuditLogActivity.class), 1);
	}

	public void onClickShowLicenses(View view) {
		startActivity(new Intent(this, LicensingActivity.class));
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setActionBarEmbeddedTabs(getActionBar(), false);
	}

    /**
     * Each sort submenu is added only while its fragment is visible, so its check marks match that
     * fragment's current mode. Items get ids 1 to 3, which onOptionsItemSelected turns into modes
     * 0 to 2.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if(servicesFragment.isVisible()) {
            android.view.SubMenu sortSubMenu = menu.addSubMenu("Sort");
            sortSubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            sortSubMenu.setIcon(R.drawable.sort);
            int sortMode = AppUtils.parseInt(Prefs.getString("ServiceSort", "0"));
            sortSubMenu.add(Menu.FIRST, 1, 1, "Sort Manual").setCheckable(sortMode == 0).setChecked(sortMode == 0);
            sortSubMenu.add(Menu.FIRST, 2, 2, "Sort by Name").setCheckable(sortMode == 1).setChecked(sortMode == 1);
            sortSubMenu.add(Menu.FIRST, 3, 3, "Sort by Type").setCheckable(sortMode == 2).setChecked(sortMode == 2);
        }

        if(monitoringFragment.isVisible()) {
            android.view.SubMenu sortSubMenu = menu.addSubMenu("Sort");
            sortSubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            sortSubMenu.setIcon(R.drawable.sort);
            sortSubMenu.add(Menu.FIRST, 1, 1, "Sort by Status").setCheckable(monitoringFragment.sortMode == 0).setChecked(monitoringFragment.sortMode == 0);
            sortSubMenu.add(Menu.FIRST, 2, 2, "Sort by Name").setCheckable(monitoringFragment.sortMode == 1).setChecked(monitoringFragment.sortMode == 1);
            sortSubMenu.add(Menu.FIRST, 3, 3, "Sort by Type").setCheckable(monitoringFragment.sortMode == 2).setChecked(monitoringFragment.sortMode == 2);
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDestroy() {
        super.onDestroy();

        // isForeground is also cleared in onStop.
        isForeground = false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only ids 1 to 3 are sort choices; "Sort by Type" has id 3 and becomes mode 2. The
        // services mode is saved as the string "2" in Prefs, while the monitoring mode is set on
        // the fragment, and each menu is then rebuilt to move the check mark.
        if (item.getItemId() > 0 && item.getItemId() <= 3) {
            if(servicesFragment.isVisible()) {
                Prefs.putString("ServiceSort", (item.getItemId() - 1) + "");
                servicesFragment.sortServices();
                invalidateOptionsMenu();
            }

            if(monitoringFragment.isVisible()) {
                monitoringFragment.setSortMode(item.getItemId() - 1);
                invalidateOptionsMenu();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void onStart() {
        super.onStart();

        // Rebuilding the menu on start keeps the sort submenu in step with whichever fragment is
        // visible after returning from another screen.
        invalidateOptionsMenu();
        isForeground = true;
    }

    protected void onStop() {
        super.onStop();
        isForeground = false;
    }

	public void review(View view) {
		Intent i;
		if (isAmazonBuild())
			i = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.example.adminapp"));
		else
			i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.adminapp"));

		startActivity(i);
	}

	public void share(View view) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);

		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out the AdminApp");
		sharingIntent.putExtra(
						Intent.EXTRA_TEXT, "I use the AdminApp App for remote network administration: http://www.adminapp.example");

		startActivity(Intent.createChooser(sharingIntent, "Share AdminApp..."));

	}

	public void showDNS(View view) {
		startActivityForResult(new Intent(this, DNSSettingsActivity.class), 1);
	}

	public void showPing(View view) {
		startActivityForResult(new Intent(this, PingSettingsActivity.class), 1);
	}

	public void showSpeedTest(View view) {
		startActivityForResult(new Intent(this, SpeedTestSettingActivity.class), 1);
	}

	public void showSubnet(View view) {
		// When the feature is locked the click does nothing here.
		if (AppUtils.isFeatureUnlocked())
			startActivityForResult(new Intent(this, SubnetCalcActivity.class), 1);
	}

	public void showTraceRoute(View view) {
		startActivityForResult(new Intent(this, TraceRouteSettingsActivity.class), 1);
	}

	public void showWhois(View view) {
		startActivityForResult(new Intent(this, WhoisSettingsActivity.class), 1);
	}

	public void support(View view) {
		Intent Email = new Intent(Intent.ACTION_SENDTO,
				Uri.parse("mailto:support@adminapp.example"));
		Email.putExtra(Intent.EXTRA_SUBJECT, "Email Subject");
		Email.putExtra(Intent.EXTRA_SUBJECT, "AdminApp Support Question");
		Email.putExtra(
				Intent.EXTRA_TEXT,
				"AdminApp Version: "
						+ AppUtils.getAppVersion() + "\nDevice: "
						+ getDeviceName() + " / "
						+ Build.VERSION.RELEASE
						+ "\n\nPlease enter your question:\n\n");

		startActivity(Intent.createChooser(Email, "Send mail..."));
	}

	/**
	 * Each tab keeps one fragment and its title; selecting a tab swaps that fragment into the
	 * content view under the title as its tag and shows the title in the window title.
	 */
	class FragmentTabListener implements ActionBar.TabListener {
		private Fragment fragment;
		private String title;

		public FragmentTabListener(Fragment fragment, String title) {
			this.fragment = fragment;
			this.title = title;
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.replace(android.R.id.content, fragment, title);

			setTitle("AdminApp - " + title);

			// TabRefreshTask is scheduled 100 ms after the tab switch rather than run at once,
			// after the fragment replacement has been queued.
			AppUtils.runDelayed(100, new TabRefreshTask(this));
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
