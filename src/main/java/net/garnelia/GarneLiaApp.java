package net.garnelia;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.google.gson.JsonObject;

/**
 * The application: gives static access to its context, the activity in front and the login that
 * the app runs under.
 */
public class GarneLiaApp extends Application implements Configuration.Provider {
	private static Context appContext;

	/** The BaseActivity last started; dialogs and messages from background work go to it. */
	public static BaseActivity currentActivity;

	/** The account of the logged-in user as /login/account gives it. */
	public static JsonObject currentLogin;

	/** Started screens of the app; at 0 the app is in the background. */
	int startedActivities = 0;
	/** Set while the app is away: the next screen started asks for the login if locking is on. */
	boolean lockPending = true;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	// WorkManager is initialised on first use with the default configuration.
	@NonNull
	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().build();
	}
}
