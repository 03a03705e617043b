package net.garnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.tabs.TabLayout;

import java.util.Date;
import java.util.List;

import net.garnelia.keychain.Keychain;
import net.garnelia.login.LoginActivity;
import net.garnelia.settings.TwoFactorLoginActivity;
import net.garnelia.signup.SignupWelcomeActivity;
import net.garnelia.utils.LocalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The app's start, log-in (password, two-step, forgot password) and the main screen. */
public class AppStartTest extends AppTestBase {

	private LoginActivity openLogin() {
		SignupWelcomeActivity welcome = Robolectric.buildActivity(SignupWelcomeActivity.class).setup().get();
		welcome.showLogin(null);
		Intent intent = shadowOf(welcome).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private void typeCredentials(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.editEmail)).setText(email);
		((EditText) login.findViewById(R.id.editPassword)).setText(password);
	}

	@Test
	public void withoutLoginTokenTheSignupWelcomeOpens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SignupWelcomeActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void logInWithEmailAndPassword() {
		LoginActivity login = openLogin();
		typeCredentials(login, EMAIL, PASSWORD);
		login.login(null);

		waitFor("the log-in to finish", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		String token = LocalSettings.getString("login_token", null);
		assertEquals(EMAIL, api.tokens.get(token));
		// The keychain key is kept, so the password can be checked again later.
		assertTrue(Keychain.isAccountPassword(PASSWORD));
		assertFalse(Keychain.isAccountPassword("wrong"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		LoginActivity login = openLogin();
		typeCredentials(login, EMAIL, "not the password");
		login.login(null);

		waitForDialog("Invalid Username or Password!");
		assertFalse(login.isFinishing());
		assertNull(LocalSettings.getString("login_token", null));
	}

	@Test
	public void twoStepLogInAsksForTheCodeSent() {
		String email = "twostep@example.com";
		api.addAccount(email, "pass2", "Tom", "Two").addProperty("twostep", true);
		api.accounts.get(email).addProperty("twostepMethod", "sms");

		LoginActivity login = openLogin();
		typeCredentials(login, email, "pass2");
		login.login(null);

		waitFor("the two-step screen", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(TwoFactorLoginActivity.class.getName(), intent.getComponent().getClassName());
		assertNull(LocalSettings.getString("login_token", null));

		TwoFactorLoginActivity twoFactor = Robolectric.buildActivity(TwoFactorLoginActivity.class, intent).setup().get();
		((EditText) twoFactor.findViewById(R.id.editText)).setText(api.sentCodes.get(email));
		twoFactor.clickConfirm(new android.view.View(twoFactor));
		waitFor("the code to be accepted", twoFactor::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(twoFactor).getResultCode());
		assertEquals(email, api.tokens.get(LocalSettings.getString("login_token", null)));
	}

	@Test
	public void forgotPasswordSendsTheResetRequest() {
		LoginActivity login = openLogin();
		((EditText) login.findViewById(R.id.editEmail)).setText(EMAIL);
		login.forgotPassword(null);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog("An email will be sent to you");
		assertEquals(EMAIL, api.passwordResets.get(api.passwordResets.size() - 1).getAsJsonObject().get("email").getAsString());
	}

	@Test
	public void loggedInMainScreenShowsTabsChecksTheLicenceAndSchedulesMonitoring() throws Exception {
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		TabLayout tabs = main.findViewById(R.id.tabLayout);
		assertEquals(5, tabs.getTabCount());
		String[] names = { "Services", "Monitors", "Networks", "Tools", "Settings" };
		for (int i = 0; i < names.length; i++) assertEquals(names[i], tabs.getTabAt(i).getText().toString());

		// The stand-in's customer has expired: the app stores the date and says so.
		waitForDialog("Your subscription has expired");
		Date expiry = LocalSettings.getDate("expiry", null);
		assertNotNull(expiry);
		assertTrue(expiry.getTime() < System.currentTimeMillis());
		assertEquals(0, LocalSettings.getInt("tier", -1));

		List<WorkInfo> work = WorkManager.getInstance(main).getWorkInfosByTag("DeviceMonitoring").get();
		assertEquals(1, work.size());
		// A second start does not schedule the work again.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, WorkManager.getInstance(main).getWorkInfosByTag("DeviceMonitoring").get().size());
	}

	@Test
	public void lockedAppAsksForTheLoginAgainOnStart() {
		logIn();
		LocalSettings.setBoolean("lock", true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void lockedAppIsUnlockedWithTheFingerprint() {
		logIn();
		LocalSettings.setBoolean("lock", true);
		((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(
				context.getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		android.view.View fingerprint = login.findViewById(R.id.fingerprintButton);
		assertEquals(android.view.View.VISIBLE, fingerprint.getVisibility());

		fingerprint.performClick();
		idle();
		org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		waitFor("the unlock", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void firstLogInFromTheWelcomeGoesOnToTheMonitorsPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent welcome = shadowOf(main).getNextStartedActivityForResult().intent;
		logIn();
		List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		try {
			shadowOf(main).receiveResult(welcome, Activity.RESULT_OK, null);
			// The log-in's loads end with the settings; then the user opens the Monitors page.
			waitFor("the settings", () -> LocalSettings.getString("companySettingsCache", null) != null);
			((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
			waitFor("the monitors page to load", () -> {
				if (!thrown.isEmpty()) return true;
				for (androidx.fragment.app.Fragment page : main.getSupportFragmentManager().getFragments())
					if (page instanceof net.garnelia.monitoring.MonitorListFragment && page.getView() != null)
						return page.getView().findViewById(R.id.progressBar).getVisibility() == android.view.View.GONE;
				return false;
			});
			assertEquals("[]", thrown.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}
}
