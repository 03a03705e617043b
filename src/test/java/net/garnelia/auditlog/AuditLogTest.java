package net.garnelia.auditlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.services.Service;
import net.garnelia.signup.SignupShareActivity;
import net.garnelia.utils.LocalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The audit log (posting and browsing) and licensing (team, invites, edits). */
public class AuditLogTest extends AppTestBase {

	private static JsonObject lastEntry(String action) {
		JsonObject found = null;
		for (JsonElement e : api.auditLog)
			if (e.getAsJsonObject().get("Action").getAsString().equals(action)) found = e.getAsJsonObject();
		return found;
	}

	@Test
	public void loggedActionsAreUploadedAndListed() {
		logIn();
		Service aws = new Service();
		aws.setProperty("type", "amazon");
		aws.setProperty("hostname", "console.example");
		AuditLog.logAction("Opened Console", "prod", "Amazon Web", aws);

		waitFor("the upload", () -> lastEntry("Opened Console") != null);
		JsonObject entry = lastEntry("Opened Console");
		assertEquals("AWS", entry.get("Service").getAsString());
		assertEquals("console.example", entry.get("Host").getAsString());
		// Once sent, the queue is emptied.
		waitFor("the queue to empty", () -> LocalSettings.getString("AuditLog", null) == null);

		AuditLogActivity list = Robolectric.buildActivity(AuditLogActivity.class).setup().get();
		RecyclerView rows = list.findViewById(R.id.recyclerView);
		waitFor("the log", () -> rows.getAdapter().getItemCount() > 0);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 2000);
		// Newest first
		assertEquals("Opened Console", ((TextView) rows.getChildAt(0).findViewById(R.id.textMain)).getText().toString());
		rows.getChildAt(0).performClick();

		Intent open = shadowOf(list).getNextStartedActivity();
		AuditLogDetailsActivity details = Robolectric.buildActivity(AuditLogDetailsActivity.class, open).setup().get();
		assertEquals(EMAIL, ((TextView) details.findViewById(R.id.textUser)).getText().toString());
		assertEquals("AWS", ((TextView) details.findViewById(R.id.textServiceType)).getText().toString());

		// Searched by part of the user's name, the list holds that user's entries.
		((EditText) list.findViewById(R.id.editUsername)).setText("admin");
		list.findViewById(R.id.buttonSearch).performClick();
		waitFor("the search", () -> !list.isShowingStatus());
		assertEquals(null, latestDialogMessage());
		assertTrue(((AuditLogActivity.Adapter) rows.getAdapter()).getLogs().get(0).getAsJsonObject().get("username").getAsString().contains("admin"));
	}

	@Test
	public void inviteAdminFromLicensing() {
		logIn();
		LicensingActivity licensing = Robolectric.buildActivity(LicensingActivity.class).setup().get();
		RecyclerView team = licensing.findViewById(R.id.recyclerViewTeam);
		waitFor("the team", () -> team.getAdapter().getItemCount() == api.accounts.size());

		shadowOf(licensing).clickMenuItem(R.id.action_new_user);
		Intent inviteIntent = shadowOf(licensing).getNextStartedActivityForResult().intent;
		SignupShareActivity share = Robolectric.buildActivity(SignupShareActivity.class, inviteIntent).setup().get();
		RecyclerView emails = share.findViewById(R.id.recyclerView);
		emails.measure(0, 0);
		emails.layout(0, 0, 480, 800);
		((EditText) emails.getChildAt(0).findViewById(R.id.editText)).setText("new.admin@example.com");
		share.onClickFinishSignup(null);

		waitFor("the invite", share::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		boolean invited = false;
		for (JsonElement e : api.invites)
			invited |= e.getAsJsonObject().get("username").getAsString().equals("new.admin@example.com");
		assertTrue(invited);

		// Back on the licensing screen, which loads again: each admin and invite is listed once.
		shadowOf(licensing).receiveResult(inviteIntent, Activity.RESULT_OK, null);
		RecyclerView invites = licensing.findViewById(R.id.recyclerViewInvites);
		waitFor("the reload", () -> invites.getAdapter().getItemCount() >= api.invites.size() && !licensing.isShowingStatus());
		assertEquals(api.accounts.size(), team.getAdapter().getItemCount());
		assertEquals(api.invites.size(), invites.getAdapter().getItemCount());
	}

	@Test
	public void editingAnAdminSavesIt() {
		logIn();
		JsonObject other = api.addAccount("sam" + System.nanoTime() + "@example.com", "pw", "Sam", "Smith");
		LicensingActivity licensing = Robolectric.buildActivity(LicensingActivity.class).setup().get();
		RecyclerView team = licensing.findViewById(R.id.recyclerViewTeam);
		waitFor("the team", () -> team.getAdapter().getItemCount() == api.accounts.size());

		team.measure(0, 0);
		team.layout(0, 0, 480, 4000);
		for (int i = 0; i < team.getChildCount(); i++)
			if (((TextView) team.getChildAt(i).findViewById(R.id.textMain)).getText().toString().equals(other.get("username").getAsString()))
				team.getChildAt(i).performClick();
		Intent editIntent = shadowOf(licensing).getNextStartedActivityForResult().intent;
		LicenseEditActivity edit = Robolectric.buildActivity(LicenseEditActivity.class, editIntent).setup().get();
		EditText lastName = edit.findViewById(R.id.editLastName);
		// A blank name is marked on its field and nothing is sent.
		lastName.setText(" ");
		shadowOf(edit).clickMenuItem(R.id.action_save);
		waitFor("the field's error", () -> lastName.getError() != null && lastName.hasFocus());
		assertEquals("Smith", other.get("lastName").getAsString());
		lastName.setText("Jones");
		shadowOf(edit).clickMenuItem(R.id.action_save);

		waitFor("the save", edit::isFinishing);
		assertEquals("Jones", other.get("lastName").getAsString());
		Intent result = shadowOf(edit).getResultIntent();
		assertTrue(result.getStringExtra("newLicenses").contains("Jones"));
	}
}
