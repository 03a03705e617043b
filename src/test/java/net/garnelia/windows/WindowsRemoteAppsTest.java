package net.garnelia.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import net.garnelia.R;
import net.garnelia.windows.rds.RDSActivity;
import net.garnelia.windows.rds.RDSUserSessionActivity;
import net.garnelia.windows.rds.RDSUserSessionsActivity;
import net.garnelia.windows.xenapp.XenAppActivity;
import net.garnelia.windows.xenapp.XenAppDeliveryGroupActivity;
import net.garnelia.windows.xenapp.XenAppDeliveryGroupsActivity;

import org.junit.Test;

/** Remote Desktop Services and XenApp. */
public class WindowsRemoteAppsTest extends WindowsTestBase {

	@Test
	public void rdsLogsOffAUserSession() {
		RDSActivity rds = open(openHub(), R.id.buttonRDS, RDSActivity.class);
		waitFor("the connection broker", () -> text(rds, R.id.textConnectionBroker).equals("rdcb.garnelia.test"));
		RDSUserSessionsActivity sessions = open(rds, R.id.buttonConnections, RDSUserSessionsActivity.class);
		ListView list = sessions.findViewById(R.id.listView);
		waitFor("the sessions", () -> list.getAdapter().getCount() == 2);
		list.getAdapter().getView(0, null, list).performClick();
		RDSUserSessionActivity session = next(sessions, RDSUserSessionActivity.class);
		String user = text(session, R.id.textUser);
		assertTrue(user.equals("GARNELIA\\jsmith") || user.equals("GARNELIA\\adavis"));
		shadowOf(session).clickMenuItem(R.id.action_logoff);
		waitFor("the log-off", () -> model.remoteApps.rdUserSessions.size() == 1);
		assertTrue(model.remoteApps.rdUserSessions.stream().noneMatch(s -> user.endsWith("\\" + s.get("UserName"))));
	}

	@Test
	public void xenAppEnablesADeliveryGroup() {
		XenAppActivity xenApp = open(openHub(), R.id.buttonXenApp, XenAppActivity.class);
		XenAppDeliveryGroupsActivity groups = open(xenApp, R.id.buttonDeliveryGroups, XenAppDeliveryGroupsActivity.class);
		ListView list = groups.findViewById(R.id.listView);
		waitFor("the delivery groups", () -> list.getAdapter().getCount() == 2);
		list.getAdapter().getView(1, null, list).performClick();
		XenAppDeliveryGroupActivity group = next(groups, XenAppDeliveryGroupActivity.class);
		shadowOf(group).clickMenuItem(R.id.action_enable);
		waitFor("the group to be enabled", () -> Boolean.TRUE.equals(model.remoteApps.deliveryGroups.get(1).get("Enabled")));
	}
}
