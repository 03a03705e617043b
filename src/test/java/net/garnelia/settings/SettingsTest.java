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

import net.garnelia.AppTestBase;
import net.garnelia.MainActivity;
import net.garnelia.R;
import net.garnelia.signup.SignupTestNotificationsActivity;
import net.garnelia.utils.LocalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Issue 4: account, company, two-step set-up, suggestions and the licences page. */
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
	}

	@Test
	public void openSourceLicencesComeFromTheAssets() throws Exception {
		ActivityController<OSSLicensesActivity> controller = Robolectric.buildActivity(OSSLicensesActivity.class).setup();
		WebView web = controller.get().findViewById(R.id.webView);
		assertEquals("file:///android_asset/oss_licenses.html", shadowOf(web).getLastLoadedUrl());
		String page = new String(controller.get().getAssets().open("oss_licenses.html").readAllBytes());
		assertTrue(page.contains("Apache License"));
	}
}
