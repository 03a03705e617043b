package net.garnelia.tools;

import static net.garnelia.redfish.BoardTestSupport.paidTier;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.agents.TunnelManager;
import net.garnelia.monitoring.add.MonitorAddSpeedTestActivity;
import net.garnelia.stubs.AgentToolsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/** Ping, traceroute and the speed test run on an agent: the app tunnels to the agent stand-in on 127.0.0.9. */
@LooperMode(LooperMode.Mode.PAUSED)
public class AgentToolsTest extends AppTestBase {
    private static final String AGENT = "Branch Office";
    /** The same for every test: the app keeps the agent list it loaded once. */
    private static final String DIRECT_AUTH = UUID.randomUUID().toString();
    private AgentToolsServer agent;

    @Before
    public void startAgent() throws Exception {
        logIn();
        paidTier(10);
        String directAuth = DIRECT_AUTH;
        agent = new AgentToolsServer();
        agent.startAndWait();
        agent.startAgent("127.0.0.9", directAuth);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject record = new JsonObject();
        record.addProperty("id", 900);
        record.addProperty("AgentName", AGENT);
        record.addProperty("TunnelHost", "127.0.0.9");
        JsonObject info = new JsonObject();
        info.addProperty("directAuth", directAuth);
        info.addProperty("directAddress", "127.0.0.9");
        record.addProperty("AgentInfo", info.toString());
        record.addProperty("ModifiedDate", format.format(new Date()));
        synchronized (api) {
            api.agents.add(record);
        }
        TunnelManager.getAgents(true); // the app keeps the agent list of an earlier test for two minutes
    }

    @After
    public void stopAgent() throws Exception {
        synchronized (api) {
            api.agents.remove(api.agents.size() - 1);
        }
        agent.stopAll();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void pickAgent(Activity activity) {
        Spinner spinner = activity.findViewById(R.id.spinnerAgent);
        waitFor("agents", () -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 1);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (AGENT.equals(spinner.getAdapter().getItem(i))) spinner.setSelection(i);
    }

    @Test
    public void pingRunsOnTheAgent() {
        PingSettingsActivity settings = Robolectric.buildActivity(PingSettingsActivity.class).setup().get();
        pickAgent(settings);
        ((TextView) settings.findViewById(R.id.editHostname)).setText("127.0.0.1");
        ((TextView) settings.findViewById(R.id.editCount)).setText("2");
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_startPing));
        PingResultsActivity results = follow(settings, PingResultsActivity.class);
        waitFor("two replies from the agent", () -> results.responses.size() == 2);
        assertEquals("127.0.0.1", results.responses.get(0).responseIP);
        assertTrue(agent.paths.get(0).startsWith("/ping?host=127.0.0.1&count=2"));
        results.finish();
    }

    @Test
    public void traceRouteRunsOnTheAgent() throws Exception {
        TraceRouteSettingsActivity settings = Robolectric.buildActivity(TraceRouteSettingsActivity.class).setup().get();
        pickAgent(settings);
        ((TextView) settings.findViewById(R.id.editHostname)).setText("127.0.0.1");
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_startPing));
        TraceRouteResultsActivity results = follow(settings, TraceRouteResultsActivity.class);
        java.lang.reflect.Field f = TraceRouteResultsActivity.class.getDeclaredField("traceRoute");
        f.setAccessible(true);
        TraceRoute trace = (TraceRoute) f.get(results);
        waitFor("the agent's hop", () -> trace.hops.size() == 1 && !trace.hops.get(0).hosts.isEmpty());
        assertEquals("127.0.0.1", trace.hops.get(0).hosts.get(0));
        assertTrue(agent.paths.get(0).startsWith("/traceroute?host=127.0.0.1&maxttl=64&wait=1"));
        results.finish();
    }

    @Test
    public void speedTestRunsOnTheAgentAndOffersAMonitor() {
        SpeedTestSettingActivity settings = Robolectric.buildActivity(SpeedTestSettingActivity.class).setup().get();
        pickAgent(settings);
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_start));
        SpeedTestResultActivity results = follow(settings, SpeedTestResultActivity.class);
        waitFor("the finished test", () -> "Complete".equals(((TextView) results.findViewById(R.id.textViewCurrentSpeed)).getText().toString()));
        assertTrue(((TextView) results.findViewById(R.id.textViewUploadSpeedNumber)).getText().toString().endsWith(" Mbs"));
        assertEquals("Loopback", ((TextView) results.findViewById(R.id.textViewProviderString)).getText().toString());

        results.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        Intent add = shadowOf(results).getNextStartedActivity();
        assertEquals(MonitorAddSpeedTestActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(AGENT, add.getStringExtra("agent"));
        assertEquals("Internet", add.getStringExtra("dest"));
    }

    @Test
    public void speedTestScaleTakesInTheFastestReading() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpeedTestResultActivity.class)
                .putExtra("speed_test_from", AGENT).putExtra("speed_test_to", "Internet");
        SpeedTestResultActivity results = Robolectric.buildActivity(SpeedTestResultActivity.class, intent).setup().get();
        waitFor("the finished test", () -> "Complete".equals(((TextView) results.findViewById(R.id.textViewCurrentSpeed)).getText().toString()));
        // Loopback readings are thousands of Mbs, many times the first scale of 50.
        float max = results.getMaxNeedleSpeed();
        assertEquals(max + " Mbs", ((TextView) results.findViewById(R.id.textViewMaxNeedleSpeed)).getText().toString());
        for (int id : new int[] { R.id.textViewDownloadSpeedNumber, R.id.textViewUploadSpeedNumber }) {
            String speed = ((TextView) results.findViewById(id)).getText().toString();
            assertTrue(speed + " over " + max, Float.parseFloat(speed.replace(" Mbs", "")) <= max);
        }
    }
}
