package net.garnelia.monitoring;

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
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.HashMap;

import net.garnelia.AppTestBase;
import net.garnelia.MainActivity;
import net.garnelia.R;
import net.garnelia.keychain.Keychain;
import net.garnelia.monitoring.add.AddMonitorActivity;
import net.garnelia.monitoring.add.MonitorAddNotifyActivity;
import net.garnelia.monitoring.add.MonitorAddPingActivity;
import net.garnelia.monitoring.add.MonitorAddSNMPActivity;
import net.garnelia.monitoring.add.MonitorBulkEditActivity;
import net.garnelia.stubs.MonitorApi;
import net.garnelia.utils.LocalSettings;
import net.garnelia.windows.WindowsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** What the monitor tests share: monitors saved through the stand-in, the monitors tab and its rows. */
public abstract class MonitorTestSupport extends AppTestBase {
	static final long MINUTE = 60000, HOUR = 60 * MINUTE;

	/** Saves a monitor through the stand-in as the test account; returns the stored record. */
	static JsonObject addMonitor(String type, String name, JsonObject parent) {
		JsonObject m = new JsonObject();
		m.addProperty("type", type);
		m.addProperty("name", name);
		m.addProperty("host", "127.0.0.1");
		if (parent != null) m.addProperty("parentid", parent.get("monitorId").getAsString());
		return addMonitor(m);
	}

	static JsonObject addMonitor(JsonObject m) {
		MonitorApi.Reply reply = api.monitorApi.handle("POST", "/monitor", new HashMap<>(), m.toString(), api.accounts.get(EMAIL));
		return api.monitorApi.find(reply.body.getAsJsonObject().get("monitorId").getAsString());
	}

	static JsonObject result(boolean success, Integer time, String error) {
		JsonObject r = new JsonObject();
		r.addProperty("success", success);
		if (time != null) r.addProperty("responseTime", time);
		if (error != null) r.addProperty("error", error);
		return r;
	}

	/** A paid tier, set in test code alone. */
	static void paid() {
		LocalSettings.setDate("expiry", new Date(System.currentTimeMillis() + 24 * HOUR));
		LocalSettings.setInt("tier", 40);
	}

	/** The main screen once its licence check has stored the stand-in's expired customer; then paid. */
	static MainActivity openMain(Intent intent) {
		MainActivity main = (intent == null ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent)).setup().get();
		waitFor("the licence check", () -> {
			Date expiry = LocalSettings.getDate("expiry", null);
			return expiry != null && expiry.getTime() < System.currentTimeMillis();
		});
		paid();
		return main;
	}

	static MonitorListFragment openMonitorsTab(MainActivity main) {
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
		final MonitorListFragment[] found = new MonitorListFragment[1];
		waitFor("the monitors tab", () -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments())
				if (f instanceof MonitorListFragment && f.getView() != null) found[0] = (MonitorListFragment) f;
			return found[0] != null;
		});
		return found[0];
	}

	/** The list's row whose name starts with the text, bound as the list binds it; or null. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static View row(Fragment list, String name) {
		RecyclerView rv = list.getView().findViewById(R.id.recyclerView);
		RecyclerView.Adapter adapter = rv.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			if (((TextView) holder.itemView.findViewById(R.id.textName)).getText().toString().startsWith(name)) return holder.itemView;
		}
		return null;
	}

	static String status(View row) {
		return ((TextView) row.findViewById(R.id.textStatus)).getText().toString();
	}

	static <T extends Activity> T startedForResult(Activity from, Class<T> expected) {
		waitFor("a screen to open", () -> shadowOf(from).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Hands the finished screen's result back to the screen that launched it. */
	static void returnResult(Activity from, Activity finished, Intent launched) {
		ShadowActivity shadow = shadowOf(finished);
		shadowOf(from).receiveResult(launched, shadow.getResultCode(), shadow.getResultIntent());
	}

	static boolean hasMonitorNamed(String name) {
		return monitorNamed(name) != null;
	}

	/** Read under the stand-in's lock, which its request threads hold while they change the monitors. */
	static JsonObject monitorNamed(String name) {
		synchronized (api) {
			for (JsonElement e : api.monitors)
				if (e.getAsJsonObject().has("name") && name.equals(e.getAsJsonObject().get("name").getAsString())) return e.getAsJsonObject();
		}
		return null;
	}

}
