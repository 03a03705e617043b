package net.garnelia.tools;

import static net.garnelia.redfish.BoardTestSupport.paidTier;
import static net.garnelia.redfish.BoardTestSupport.showingAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.stubs.WhoisServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;

/**
 * Ping and traceroute run the machine's ping (iputils) against loopback, DNS asks a dnsmasq on
 * 127.0.0.1, whois asks the stand-in servers that the test hosts file puts on 127.0.0.2 and .3.
 */
@LooperMode(LooperMode.Mode.PAUSED)
public class NetworkToolsTest extends AppTestBase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static Set<String> log(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE).getStringSet(name, null);
    }

    @Test
    public void pingCountsRepliesFromLoopbackAndLogsTheHost() {
        paidTier(10);
        PingSettingsActivity settings = Robolectric.buildActivity(PingSettingsActivity.class).setup().get();
        ((TextView) settings.findViewById(R.id.editHostname)).setText("127.0.0.1");
        ((TextView) settings.findViewById(R.id.editCount)).setText("3");
        waitFor("the networks", () -> ((android.widget.Spinner) settings.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_startPing));
        PingResultsActivity results = follow(settings, PingResultsActivity.class);

        waitFor("three replies", () -> results.responses.size() == 3);
        assertEquals(3, results.ping.getNumSuccesses());
        assertEquals("127.0.0.1", results.responses.get(0).responseIP);
        waitFor("stats", () -> results.getStatsFragment().getView() != null && "3".equals(text(results.getStatsFragment().getView(), R.id.numSuccesses)));
        assertTrue(log("Ping Log").contains("127.0.0.1"));
    }

    @Test
    public void pingOfAnUnknownHostReportsTheError() {
        paidTier(10);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PingResultsActivity.class)
                .putExtra("Hostname", "no-such-host.invalid").putExtra("Count", 1);
        PingResultsActivity results = Robolectric.buildActivity(PingResultsActivity.class, intent).setup().get();
        waitFor("error", () -> showingAlert() != null);
        assertEquals("Error connecting to hostname", String.valueOf(shadowOf(showingAlert()).getMessage()));
        assertNull(log("Ping Log"));
    }

    @Test
    public void pingResultsKeepUpdatingAfterTheScreenTurns() {
        paidTier(10);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PingResultsActivity.class)
                .putExtra("Hostname", "127.0.0.1").putExtra("Count", 3);
        ActivityController<PingResultsActivity> screen = Robolectric.buildActivity(PingResultsActivity.class, intent).setup();
        PingResultsActivity first = screen.get();
        ((ViewPager2) first.findViewById(R.id.pager)).setCurrentItem(1, false);
        waitFor("a reply", () -> first.responses.size() == 1);
        screen.recreate();
        PingResultsActivity turned = screen.get();

        // The turned screen pings anew into the pages it got back; the first screen's ping stopped.
        waitFor("three replies", () -> turned.responses.size() == 3);
        waitFor("the log", () -> turned.getLogsFragment().getView() != null
                && ((ListView) turned.getLogsFragment().getView().findViewById(R.id.pingLogsView)).getCount() == 3);
        waitFor("stats", () -> turned.getStatsFragment().getView() != null && "3".equals(text(turned.getStatsFragment().getView(), R.id.numSuccesses)));
        assertTrue(first.responses.size() < 3);
    }

    @Test
    public void traceRouteReachesLoopbackAndPausesAndResumes() throws Exception {
        paidTier(10);
        TraceRouteSettingsActivity settings = Robolectric.buildActivity(TraceRouteSettingsActivity.class).setup().get();
        ((TextView) settings.findViewById(R.id.editHostname)).setText("127.0.0.1");
        ((TextView) settings.findViewById(R.id.editTimeout)).setText("2");
        waitFor("the networks", () -> ((android.widget.Spinner) settings.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_startPing));
        TraceRouteResultsActivity results = follow(settings, TraceRouteResultsActivity.class);
        Field f = TraceRouteResultsActivity.class.getDeclaredField("traceRoute");
        f.setAccessible(true);
        TraceRoute trace = (TraceRoute) f.get(results);
        assertEquals(2, trace.timeout);

        waitFor("first hop", () -> trace.hops.size() == 1 && !trace.hops.get(0).hosts.isEmpty());
        assertEquals("127.0.0.1", trace.hops.get(0).hosts.get(0));
        assertTrue(log("TraceRoute Log").contains("127.0.0.1"));

        results.onOptionsItemSelected(new RoboMenuItem(R.id.action_pause));
        waitFor("parked", trace::isPaused);
        int replies = trace.hops.get(0).hostResponses.get(0).pingResponses.size();
        results.onOptionsItemSelected(new RoboMenuItem(R.id.action_pause));
        waitFor("resumed", () -> trace.hops.get(0).hostResponses.get(0).pingResponses.size() > replies);
        results.finish();
    }

    @Test
    public void traceRouteSettingsListsTheHostWhenTheRunReturns() {
        paidTier(10);
        TraceRouteSettingsActivity settings = Robolectric.buildActivity(TraceRouteSettingsActivity.class).setup().get();
        ((TextView) settings.findViewById(R.id.editHostname)).setText("127.0.0.1");
        waitFor("the networks", () -> ((android.widget.Spinner) settings.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_startPing));
        Intent run = shadowOf(settings).getNextStartedActivityForResult().intent;
        TraceRouteResultsActivity results = Robolectric.buildActivity(TraceRouteResultsActivity.class, run).setup().get();
        results.finish();
        shadowOf(settings).receiveResult(run, shadowOf(results).getResultCode(), null);
        assertEquals(1, ((ListView) settings.findViewById(R.id.logList)).getCount());
    }

    private static Process dnsmasq() throws Exception {
        Process p = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null", "--no-resolv", "--no-hosts",
                "--listen-address=127.0.0.1", "--bind-interfaces", "--port=53", "--user=root",
                "--host-record=www.garnelia.test,10.1.2.3", "--mx-host=garnelia.test,mail.garnelia.test,10",
                "--host-record=mail.garnelia.test,10.1.2.25", "--auth-server=ns1.garnelia.test,127.0.0.1", "--auth-zone=garnelia.test",
                "--auth-sec-servers=ns2.garnelia.test", "--host-record=ns1.garnelia.test,10.1.2.53",
                "--host-record=ns2.garnelia.test,10.1.2.54").redirectErrorStream(true).inheritIO().start();
        Thread.sleep(300);
        return p;
    }

    private DNSResultsActivity lookup(String host, int typeId) {
        DNSSettingsActivity settings = Robolectric.buildActivity(DNSSettingsActivity.class).setup().get();
        ((TextView) settings.findViewById(R.id.editHostname)).setText(host);
        ((TextView) settings.findViewById(R.id.editServer)).setText("127.0.0.1");
        ((RadioGroup) settings.findViewById(R.id.DNStypes)).check(typeId);
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_startPing));
        return follow(settings, DNSResultsActivity.class);
    }

    @Test
    public void dnsLookupListsRecordsFromTheTypedServer() throws Exception {
        paidTier(10);
        Process server = dnsmasq();
        try {
            DNSResultsActivity a = lookup("www.garnelia.test", R.id.checkA);
            ListView list = a.findViewById(R.id.dnsList);
            waitFor("A record", () -> list.getAdapter().getCount() == 2);
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("A", text(row, R.id.textType));
            assertEquals("10.1.2.3", text(row, R.id.textData));
            assertEquals("Server: 127.0.0.1 #53", text(a.getWindow().getDecorView(), R.id.textServer));

            DNSResultsActivity mx = lookup("garnelia.test", R.id.checkMX);
            ListView mxList = mx.findViewById(R.id.dnsList);
            waitFor("MX record", () -> mxList.getAdapter().getCount() >= 2);
            assertEquals("mail.garnelia.test.", text(mxList.getAdapter().getView(1, null, mxList), R.id.textData));

            // Name servers have no answer section: their title comes first, then each server's address.
            DNSResultsActivity ns = lookup("garnelia.test", R.id.checkNS);
            ListView nsList = ns.findViewById(R.id.dnsList);
            waitFor("NS records", () -> nsList.getAdapter().getCount() == 6);
            String[] rows = { "Authority Section (2)", "NS", "NS", "Additional Section (2)", "A", "A" };
            for (int i = 0; i < rows.length; i++) {
                View nsRow = nsList.getAdapter().getView(i, null, nsList);
                assertEquals(rows[i], text(nsRow, rows[i].length() > 2 ? R.id.textTitle : R.id.textType));
            }

            DNSResultsActivity none = lookup("nothing.garnelia.test", R.id.checkA);
            waitFor("no data", () -> showingAlert() != null);
            assertTrue(String.valueOf(shadowOf(showingAlert()).getMessage()).startsWith("No data found: "));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /** A registry that refers garnelia.com (served as d) to its registrar, both started on the whois port. */
    private static WhoisServer[] whoisServers(WhoisServer.Domain d) throws Exception {
        WhoisServer registry = new WhoisServer(true), registrar = new WhoisServer(false);
        d.registrarWhois = "whois.registrar.test";
        registry.domains.put("garnelia.com", d);
        registrar.domains.put("garnelia.com", d);
        registry.start("127.0.0.2", 43);
        registrar.start("127.0.0.3", 43);
        return new WhoisServer[] { registry, registrar };
    }

    @Test
    public void whoisFollowsTheRegistryReferral() throws Exception {
        paidTier(10);
        WhoisServer.Domain d = new WhoisServer.Domain();
        d.nameServers.add("ns1.garnelia.com");
        WhoisServer[] servers = whoisServers(d);
        WhoisServer registry = servers[0], registrar = servers[1];
        try {
            WhoisSettingsActivity settings = Robolectric.buildActivity(WhoisSettingsActivity.class).setup().get();
            ((TextView) settings.findViewById(R.id.editDomain)).setText("garnelia.com");
            settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_startWhois));
            WhoisResultsActivity results = follow(settings, WhoisResultsActivity.class);
            waitFor("registrar answer", () -> results.getData().toString().contains("Registrant Organization: Garnelia Test Org"));
            assertEquals("=garnelia.com", registry.queries.get(0));
            assertEquals("garnelia.com", registrar.queries.get(0));
            waitFor("history", () -> log("Whois Log") != null && log("Whois Log").contains("garnelia.com"));
        } finally {
            registry.stop();
            registrar.stop();
        }
    }

    @Test
    public void whoisOfAnIpAddressAsksTheAddressRegistry() throws Exception {
        paidTier(10);
        WhoisServer.Domain d = new WhoisServer.Domain();
        WhoisServer[] servers = whoisServers(d);
        servers[1].domains.put("192.0.2.1", d);
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhoisResultsActivity.class).putExtra("Hostname", "192.0.2.1");
            WhoisResultsActivity results = Robolectric.buildActivity(WhoisResultsActivity.class, intent).setup().get();
            waitFor("the address record", () -> results.getData().toString().contains("Registrant Organization: Garnelia Test Org"));
            assertEquals("192.0.2.1", servers[1].queries.get(0));
        } finally {
            servers[0].stop();
            servers[1].stop();
        }
    }

    @Test
    public void whoisKeepsCharactersSplitBetweenReads() throws Exception {
        paidTier(10);
        WhoisServer.Domain d = new WhoisServer.Domain();
        // Three-byte characters over more than 8000 bytes: one of the reads ends inside a character.
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < 3000; i++) name.append('\u20ac');
        d.registrant = name.toString();
        WhoisServer[] servers = whoisServers(d);
        WhoisServer registry = servers[0], registrar = servers[1];
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhoisResultsActivity.class).putExtra("Hostname", "garnelia.com");
            WhoisResultsActivity results = Robolectric.buildActivity(WhoisResultsActivity.class, intent).setup().get();
            waitFor("registrar answer", () -> results.getData().toString().contains("Admin Email: "));
            assertTrue(results.getData().toString().contains("Registrant Organization: " + d.registrant + "\r\n"));
        } finally {
            registry.stop();
            registrar.stop();
        }
    }

    @Test
    public void whoisRawDataFillsInAfterTheScreenTurns() throws Exception {
        paidTier(10);
        WhoisServer.Domain d = new WhoisServer.Domain();
        WhoisServer[] servers = whoisServers(d);
        WhoisServer registry = servers[0], registrar = servers[1];
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhoisResultsActivity.class).putExtra("Hostname", "garnelia.com");
            ActivityController<WhoisResultsActivity> screen = Robolectric.buildActivity(WhoisResultsActivity.class, intent).setup();
            ((ViewPager2) screen.get().findViewById(R.id.pager)).setCurrentItem(1, false);
            waitFor("the raw page", () -> screen.get().getRawFragment().getView() != null);
            screen.recreate();
            waitFor("the raw reply", () -> screen.get().getRawFragment().getView() != null
                    && text(screen.get().getRawFragment().getView(), R.id.rawText).contains("Registrant Organization"));
        } finally {
            registry.stop();
            registrar.stop();
        }
    }

    @Test
    public void whoisSummaryShowsEachFieldOfTheReplyOnce() throws Exception {
        paidTier(10);
        // No whois server is set up for .test; the summary is given the reply itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhoisResultsActivity.class).putExtra("Hostname", "garnelia.test");
        WhoisResultsActivity results = Robolectric.buildActivity(WhoisResultsActivity.class, intent).setup().get();
        Field f = WhoisResultsActivity.class.getDeclaredField("parsedFragment");
        f.setAccessible(true);
        WhoisParsedFragment summary = (WhoisParsedFragment) f.get(results);
        waitFor("the summary", () -> summary.getView() != null);
        // A reply without registrar name, creation date or registrant.
        summary.parseData("Domain: garnelia.test\nStatus: active\nRegistrar WHOIS Server: whois.registrar.test\n"
                + "Updated Date: 2024-01-02\nExpiry Date: 2030-01-02\n"
                + "Administrative Contact: Ada Admin\nTechnical Contact: Tom Tech\nBilling Contact: Bea Billing\n");
        ListView list = summary.getView().findViewById(R.id.whoisParsedList);
        waitFor("the rows", () -> list.getAdapter().getCount() == 12);
        String[] rows = { "Server: whois.registrar.test", "Status: active", null, "Updated: 2024-01-02", "Expires: 2030-01-02", null,
                "Admin: Ada Admin", "Technical: Tom Tech", "Billing: Bea Billing" };
        for (int i = 0; i < rows.length; i++)
            if (rows[i] != null) assertEquals(rows[i], text(list.getAdapter().getView(i + 3, null, list), android.R.id.text1));
    }

    @Test
    public void subnetCalculatorWorksOutV4AndV6Networks() {
        paidTier(10);
        SubnetCalcActivity calc = Robolectric.buildActivity(SubnetCalcActivity.class).setup().get();
        ((TextView) calc.findViewById(R.id.editPrefixLength)).setText("/8");
        ((TextView) calc.findViewById(R.id.editIP)).setText("10.20.30.40");
        View root = calc.getWindow().getDecorView();
        assertEquals("255.0.0.0", text(root, R.id.textSubnetMask));
        assertEquals("10.0.0.0", text(root, R.id.textNetwork));
        assertEquals("10.255.255.255", text(root, R.id.textBroadcast));
        assertEquals("2002:0a14:1e28::", text(root, R.id.text6to4));

        ((TextView) calc.findViewById(R.id.editIP)).setText("2001:db8::1");
        ((TextView) calc.findViewById(R.id.editPrefixLength)).setText("/48");
        assertEquals("Max Address:", text(root, R.id.titleBroadcast));
        assertEquals("ffff:ffff:ffff::", text(root, R.id.textSubnetMask));
        assertEquals("2001:db8::", text(root, R.id.textNetwork));
        // A full mask, and a full address, end on their last group.
        ((TextView) calc.findViewById(R.id.editPrefixLength)).setText("/128");
        assertEquals("ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff", text(root, R.id.textSubnetMask));
        ((TextView) calc.findViewById(R.id.editIP)).setText("2001:db8:0:0:0:0:0:1");
        assertEquals("2001:db8:0:0:0:0:0:1", text(root, R.id.textNetwork));
        // "::" only where zero groups are left out, never beside eight groups.
        ((TextView) calc.findViewById(R.id.editPrefixLength)).setText("/127");
        assertEquals("ffff:ffff:ffff:ffff:ffff:ffff:ffff:fffe", text(root, R.id.textSubnetMask));
        assertEquals("2001:db8:0:0:0:0:0:0", text(root, R.id.textNetwork));
        ((TextView) calc.findViewById(R.id.editIP)).setText("1:2::6:7:8:9");
        ((TextView) calc.findViewById(R.id.editPrefixLength)).setText("/100");
        assertEquals("1:2::6:7:0:0", text(root, R.id.textNetwork));
        ((TextView) calc.findViewById(R.id.editIP)).setText("2001:db8:33:4::9");
        ((TextView) calc.findViewById(R.id.editPrefixLength)).setText("/64");
        assertEquals("2001:db8:33:4:ffff:ffff:ffff:ffff", text(root, R.id.textBroadcast));
    }

    @Test
    public void subnetCalculatorScalesAV6PrefixBackToV4() {
        paidTier(10);
        SubnetCalcActivity calc = Robolectric.buildActivity(SubnetCalcActivity.class).setup().get();
        View root = calc.getWindow().getDecorView();
        ((TextView) calc.findViewById(R.id.editIP)).setText("2001:db8::1");
        ((TextView) calc.findViewById(R.id.editPrefixLength)).setText("/96");
        // Back in IPv4 the prefix is a quarter: /96 becomes /24.
        ((TextView) calc.findViewById(R.id.editIP)).setText("10.20.30.40");
        assertEquals("/24", text(root, R.id.editPrefixLength));
        assertEquals("255.255.255.0", text(root, R.id.textSubnetMask));
        assertEquals("10.20.30.0", text(root, R.id.textNetwork));
    }
}
