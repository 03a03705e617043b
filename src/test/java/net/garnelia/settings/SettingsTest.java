package net.garnelia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;

import com.google.android.material.tabs.TabLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.garnelia.AppTestBase;
import net.garnelia.MainActivity;
import net.garnelia.R;
import net.garnelia.signup.SignupTestNotificationsActivity;
import net.garnelia.stubs.VendorApiServer;
import net.garnelia.utils.LocalSettings;
import net.garnelia.utils.ServerSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Account, company, two-step set-up, suggestions and the licences page. */
public class SettingsTest extends AppTestBase {

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void accountIsLoadedAndSavedBack() {
		logIn();
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		waitFor("the account to load", () -> text(account, R.id.editFirstName).equals("Ada"));

		((EditText) account.findViewById(R.id.editCity)).setText("Lisbon");
		shadowOf(account).clickMenuItem(R.id.action_save);

		waitFor("the save", account::isFinishing);
		assertEquals("Lisbon", api.accounts.get(EMAIL).get("City").getAsString());
	}

	@Test
	public void anAccountSaveThatFailsKeepsTheScreenAndItsEdits() {
		logIn();
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		waitFor("the account to load", () -> text(account, R.id.editFirstName).equals("Ada"));

		((EditText) account.findViewById(R.id.editCity)).setText("Lisbon");
		// The network is gone when the user saves.
		net.garnelia.utils.ITmanUtils.API_SERVER = "https://127.0.0.1:1";
		shadowOf(account).clickMenuItem(R.id.action_save);

		waitFor("the failure", () -> "Could not save account".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		assertFalse(account.isShowingStatus());
		assertFalse(account.isFinishing());
		assertEquals("Lisbon", text(account, R.id.editCity));
	}

	@Test
	public void pagerDutyKeyNeedsTheEnterpriseTier() {
		logIn();
		LocalSettings.setInt("tier", 30);
		CompanyActivity company = Robolectric.buildActivity(CompanyActivity.class).setup().get();
		waitFor("the company to load", () -> text(company, R.id.editCompany).length() > 0);

		((EditText) company.findViewById(R.id.editPagerDuty)).setText("0123456789abcdef0123");
		shadowOf(company).clickMenuItem(R.id.action_save);

		waitForDialog("Enterprise tier");
		assertFalse(company.isFinishing());
	}

	@Test
	public void smsTwoStepSetUpReturnsOkToItsCaller() {
		logIn();
		TwoFactorSetupActivity setup = Robolectric.buildActivity(TwoFactorSetupActivity.class).setup().get();
		setup.findViewById(R.id.buttonSMS).performClick();

		waitFor("the confirm screen", () -> shadowOf(setup).peekNextStartedActivityForResult() != null);
		Intent confirmIntent = shadowOf(setup).getNextStartedActivityForResult().intent;
		assertEquals("SMS", confirmIntent.getStringExtra("method"));
		TwoFactorConfirmActivity confirm = Robolectric.buildActivity(TwoFactorConfirmActivity.class, confirmIntent).setup().get();
		((EditText) confirm.findViewById(R.id.editText)).setText(api.sentCodes.get(EMAIL));
		confirm.clickConfirm(null);

		// Enabled: the screen asks whether to log out on exit; either answer finishes it with OK.
		AlertDialog question = waitForDialog("Logout on exit");
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the confirm screen to finish", confirm::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
		assertTrue(LocalSettings.getBoolean("twostep", false));
		assertTrue(api.accounts.get(EMAIL).get("twostep").getAsBoolean());

		// The set-up screen hands RESULT_OK on, so a forced two-step set-up does not log out.
		shadowOf(setup).receiveResult(confirmIntent, Activity.RESULT_OK, null);
		assertTrue(setup.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
	}

	@Test
	public void smsConfirmScreenOpensWhereReceiversMustSayWhetherTheyAreExported() {
		// As Android 14 does for an app that targets it: a receiver without either flag throws.
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		try {
			logIn();
			TwoFactorSetupActivity setup = Robolectric.buildActivity(TwoFactorSetupActivity.class).setup().get();
			setup.findViewById(R.id.buttonSMS).performClick();
			waitFor("the confirm screen", () -> shadowOf(setup).peekNextStartedActivityForResult() != null);
			TwoFactorConfirmActivity confirm = Robolectric.buildActivity(TwoFactorConfirmActivity.class, shadowOf(setup).getNextStartedActivityForResult().intent).setup().get();
			assertFalse(confirm.isFinishing());
		} finally {
			System.clearProperty("robolectric.validateReceiverExportFlags");
		}
	}

	@Test
	public void twoStepIsTurnedOffWithACodeSentAgain() {
		String email = logInNewAccount();
		api.accounts.get(email).addProperty("twostep", true);
		api.accounts.get(email).addProperty("twostepMethod", "sms");
		LocalSettings.setBoolean("twostep", true);
		LocalSettings.setString("twostepMethod", "sms");
		TwoFactorSetupActivity setup = Robolectric.buildActivity(TwoFactorSetupActivity.class).setup().get();
		setup.findViewById(R.id.buttonEdit).performClick();

		waitFor("the confirm screen", () -> shadowOf(setup).peekNextStartedActivityForResult() != null);
		Intent confirmIntent = shadowOf(setup).getNextStartedActivityForResult().intent;
		assertTrue(confirmIntent.getBooleanExtra("disable", false));
		TwoFactorConfirmActivity confirm = Robolectric.buildActivity(TwoFactorConfirmActivity.class, confirmIntent).setup().get();
		confirm.findViewById(R.id.buttonResend).performClick();
		waitForDialog("Token sent.");
		((EditText) confirm.findViewById(R.id.editText)).setText(api.sentCodes.get(email));
		confirm.clickConfirm(null);

		waitFor("the confirm screen to finish", confirm::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());
		assertFalse(LocalSettings.getBoolean("twostep", true));
		// Log-in asks for no code any more.
		assertFalse(api.accounts.get(email).get("twostep").getAsBoolean());
	}

	/** The screen that turns two-step off, its code entered. */
	private TwoFactorConfirmActivity twoStepOffWithCode(String code) {
		Intent intent = new Intent(context, TwoFactorConfirmActivity.class).putExtra("method", "sms").putExtra("disable", true);
		TwoFactorConfirmActivity confirm = Robolectric.buildActivity(TwoFactorConfirmActivity.class, intent).setup().get();
		((EditText) confirm.findViewById(R.id.editText)).setText(code);
		return confirm;
	}

	@Test
	public void twoStepStaysOnWhenTheServerRefusesToTurnItOff() {
		String email = logInNewAccount();
		LocalSettings.setBoolean("twostep", true);
		api.sentCodes.put(email, "123456");
		TwoFactorConfirmActivity confirm = twoStepOffWithCode("123456");
		// The code is taken; the log-in ends before the setting reaches the server.
		api.settingsUploads = new java.util.concurrent.CountDownLatch(1);
		try {
			confirm.clickConfirm(null);
			waitFor("the code to be taken", () -> api.accounts.get(email).has("twostepMethod"));
			synchronized (api) {
				api.tokens.values().remove(email);
			}
		} finally {
			api.settingsUploads.countDown();
			api.settingsUploads = null;
		}

		waitForDialog("Unauthorized");
		assertFalse(confirm.isFinishing());
		assertTrue(LocalSettings.getBoolean("twostep", false));
	}

	@Test
	public void aNetworkFailureWhileTurningTwoStepOffIsShown() throws Exception {
		VendorApiServer server = ownApiServer();
		server.sentCodes.put(EMAIL, "123456");
		LocalSettings.setBoolean("twostep", true);
		TwoFactorConfirmActivity confirm = twoStepOffWithCode("123456");
		// The code is taken; the network is gone before the setting reaches the server.
		server.settingsUploads = new java.util.concurrent.CountDownLatch(1);
		try {
			confirm.clickConfirm(null);
			waitFor("the code to be taken", () -> server.accounts.get(EMAIL).has("twostepMethod"));
			server.stop();
		} finally {
			server.settingsUploads.countDown();
		}

		waitForDialog("Error: ");
		assertFalse(confirm.isShowingStatus());
		assertTrue(LocalSettings.getBoolean("twostep", false));
	}

	@Test
	public void logoutOnExitIsTurnedOnFromTheSettingsTabAfterConfirming() {
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(4).select();
		waitFor("the settings tab", () -> main.findViewById(R.id.switchPasswordLock) != null);
		Switch lock = main.findViewById(R.id.switchPasswordLock);

		lock.setChecked(true);
		// Nothing changes before the user confirms.
		assertFalse(lock.isChecked());
		waitForDialog("require a password").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the switch", lock::isChecked);
		assertTrue(LocalSettings.getBoolean("lock", false));
		waitFor("the server setting", () -> api.userSettings.get(EMAIL).toString().contains("lockapp"));
	}

	@Test
	public void hiddenApiServerDialogChangesTheServer() {
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(4).select();
		waitFor("the settings tab", () -> main.findViewById(R.id.buttonSupport) != null);

		main.findViewById(R.id.buttonSupport).performLongClick();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editServer)).setText("https://127.0.0.1:1");
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the new server", () -> "https://127.0.0.1:1".equals(net.garnelia.utils.ITmanUtils.API_SERVER));
		assertEquals("https://127.0.0.1:1", LocalSettings.getString("apiServer", null));
	}

	@Test
	public void testNotificationsGoToTheAccountsContacts() {
		logIn();
		SignupTestNotificationsActivity test = Robolectric.buildActivity(SignupTestNotificationsActivity.class).setup().get();
		waitFor("the account", () -> text(test, R.id.editPushEmail).equals(EMAIL));
		test.onClickSendNotifications(null);
		waitForDialog("You should receive a notification");
		assertEquals(EMAIL, api.testRegistrations.get(api.testRegistrations.size() - 1).getAsJsonObject().get("email").getAsString());
	}

	@Test
	public void suggestionIsPosted() {
		logIn();
		SuggestFeatureActivity suggest = Robolectric.buildActivity(SuggestFeatureActivity.class).setup().get();
		((EditText) suggest.findViewById(R.id.editSuggestion)).setText("Dark mode");
		suggest.sendRequest(null);

		waitForDialog("Thank you");
		boolean found = false;
		for (JsonElement s : api.suggestions)
			found |= s.getAsJsonObject().get("feature").getAsString().equals("Dark mode");
		assertTrue(found);
		assertEquals("1.0", api.suggestions.get(api.suggestions.size() - 1).getAsJsonObject().get("appVer").getAsString());
	}

	@Test
	public void theSettingsTabShowsTheAppVersion() {
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(4).select();
		waitFor("the settings tab", () -> main.findViewById(R.id.textVersion) != null);
		assertEquals("AdminDesk.example 1.0", ((android.widget.TextView) main.findViewById(R.id.textVersion)).getText().toString());
	}

	@Test
	public void openSourceLicencesComeFromTheAssets() throws Exception {
		ActivityController<OSSLicensesActivity> controller = Robolectric.buildActivity(OSSLicensesActivity.class).setup();
		WebView web = controller.get().findViewById(R.id.webView);
		assertEquals("file:///android_asset/oss_licenses.html", shadowOf(web).getLastLoadedUrl());
		String page = new String(controller.get().getAssets().open("oss_licenses.html").readAllBytes());
		assertTrue(page.contains("Apache License"));
	}

	@Test
	public void authenticatorAppSetUpShowsTheSecretAndConfirmsItsCode() {
		logIn();
		TwoFactorSetupActivity setup = Robolectric.buildActivity(TwoFactorSetupActivity.class).setup().get();
		setup.findViewById(R.id.buttonApplications).performClick();
		Intent appIntent = shadowOf(setup).getNextStartedActivityForResult().intent;
		TwoFactorAppSetupActivity app = Robolectric.buildActivity(TwoFactorAppSetupActivity.class, appIntent).setup().get();
		waitFor("the secret", () -> ((android.widget.TextView) app.findViewById(R.id.textCode)).getText().length() > 0);
		String secret = ((android.widget.TextView) app.findViewById(R.id.textCode)).getText().toString();
		assertEquals(api.pendingKeys.get(EMAIL), secret);

		app.clickNext(null);
		Intent confirmIntent = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals("app", confirmIntent.getStringExtra("method"));
		TwoFactorConfirmActivity confirm = Robolectric.buildActivity(TwoFactorConfirmActivity.class, confirmIntent).setup().get();
		((EditText) confirm.findViewById(R.id.editText)).setText(net.garnelia.stubs.VendorApiServer.totp(secret, System.currentTimeMillis() / 30000));
		confirm.clickConfirm(null);
		waitForDialog("Logout on exit").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the confirm screen to finish", confirm::isFinishing);
		assertEquals(secret, api.accounts.get(EMAIL).get("twostepKey").getAsString());

		// OK goes back through both screens.
		shadowOf(app).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), null);
		assertTrue(app.isFinishing());
		shadowOf(setup).receiveResult(appIntent, shadowOf(app).getResultCode(), null);
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
	}

	@Test
	public void aCompanyThatForcesTwoStepHasTheMainScreenOpenItsSetUp() {
		logIn();
		JsonObject force = new JsonObject();
		force.addProperty("name", "force2FA");
		force.addProperty("value", "1");
		synchronized (api) {
			api.customerSettings.add(force);
		}
		try {
			// The main screen reads the company's settings from the copy the last load kept, so
			// the rule shows from the next start.
			Robolectric.buildActivity(MainActivity.class).setup();
			waitFor("the company's settings", () -> LocalSettings.getString("companySettingsCache", "").contains("force2FA"));
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			AlertDialog[] question = new AlertDialog[1];
			waitFor("the question", () -> {
				for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
					if (d instanceof AlertDialog && d.isShowing() && "Your company has forced you to turn on 2FA".contentEquals(shadowOf((AlertDialog) d).getTitle()))
						question[0] = (AlertDialog) d;
				return question[0] != null;
			});
			question[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			Intent setup = shadowOf(main).getNextStartedActivityForResult().intent;
			assertEquals(TwoFactorSetupActivity.class.getName(), setup.getComponent().getClassName());

			// Set up: the user stays logged in.
			shadowOf(main).receiveResult(setup, Activity.RESULT_OK, null);
			assertEquals(EMAIL, api.tokens.get(LocalSettings.getString("login_token", null)));
		} finally {
			synchronized (api) {
				api.customerSettings.remove(force);
			}
		}
	}

	@Test
	public void companyNameAndPagerDutyKeyAreSavedByTheAdmin() {
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the licence check", () -> LocalSettings.getInt("tier", -1) == 0);
		waitFor("the company's settings", () -> LocalSettings.getString("companySettingsCache", null) != null);
		LocalSettings.setInt("tier", 40);
		main.clickMyCompany(null);
		CompanyActivity company = Robolectric.buildActivity(CompanyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor("the company to load", () -> text(company, R.id.editCompany).length() > 0);

		String name = "Acme Ops " + System.nanoTime();
		((EditText) company.findViewById(R.id.editCompany)).setText(name);
		((EditText) company.findViewById(R.id.editPagerDuty)).setText("0123456789abcdef0123");
		shadowOf(company).clickMenuItem(R.id.action_save);

		waitFor("the save", company::isFinishing);
		assertEquals(name, api.customerName);
		assertTrue(api.customerSettings.toString().contains("0123456789abcdef0123"));

		// Opened again, the screen shows the key kept from the save.
		main.clickMyCompany(null);
		CompanyActivity again = Robolectric.buildActivity(CompanyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor("the key", () -> text(again, R.id.editPagerDuty).equals("0123456789abcdef0123"));
	}

	@Test
	public void aSecondScriptSavedKeepsTheFirst() {
		logIn();
		// as the app does at its start: the user's settings (none yet) are read once and kept
		ServerSettings.fetchServerSettings();
		for (String script : new String[] { "uptime", "df -h" }) {
			net.garnelia.terminal.NewScriptActivity add = Robolectric.buildActivity(net.garnelia.terminal.NewScriptActivity.class, new Intent()).setup().get();
			((EditText) add.findViewById(R.id.editText)).setText(script);
			shadowOf(add).clickMenuItem(R.id.action_save);
			waitFor("the stored script", () -> api.userSettings.get(EMAIL).toString().contains(script));
		}
		assertTrue(api.userSettings.get(EMAIL).toString().contains("uptime"));
	}

	@Test
	public void logOutFromTheSettingsTabClearsTheAppAndStartsOver() {
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(4).select();
		waitFor("the settings tab", () -> main.findViewById(R.id.buttonLogout) != null);
		main.findViewById(R.id.buttonLogout).performClick();
		waitForDialog("Logout and reset").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(null, LocalSettings.getString("login_token", null));
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// Started again without a login, the app opens the sign-up welcome.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals(net.garnelia.signup.SignupWelcomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aCompanyThatForbidsSavingCredentialsClosesTheKeychain() {
		logIn();
		JsonObject acl = new JsonObject();
		acl.addProperty("name", "accessControl");
		acl.addProperty("value", "{\"preventSavingCredentials\":true}");
		synchronized (api) {
			api.customerSettings.add(acl);
		}
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitFor("the company's rules", () -> ServerSettings.accessControlList != null && ServerSettings.accessControlList.has("preventSavingCredentials"));
			main.clickKeychain(null);
			net.garnelia.keychain.KeychainActivity keychain = Robolectric.buildActivity(net.garnelia.keychain.KeychainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
			waitForDialog("Your account Administrator has disabled this feature").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(keychain.isFinishing());
		} finally {
			synchronized (api) {
				api.customerSettings.remove(acl);
			}
			ServerSettings.accessControlList = null;
		}
	}
}
