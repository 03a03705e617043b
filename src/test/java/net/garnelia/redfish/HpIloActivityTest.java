package net.garnelia.redfish;

import static net.garnelia.redfish.BoardTestSupport.allowPatch;
import static net.garnelia.redfish.BoardTestSupport.confirmShowing;
import static net.garnelia.redfish.BoardTestSupport.paidTier;
import static net.garnelia.redfish.BoardTestSupport.showingAlert;
import static net.garnelia.redfish.BoardTestSupport.typeLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.add.AddActivity;
import net.garnelia.redfish.ilo.AddHpIloServer;
import net.garnelia.redfish.ilo.HpIloActivity;
import net.garnelia.redfish.ilo.HpIloBootOptionsActivity;
import net.garnelia.redfish.ilo.HpIloDriveActivity;
import net.garnelia.redfish.ilo.HpIloFansActivity;
import net.garnelia.redfish.ilo.HpIloMemoryActivity;
import net.garnelia.redfish.ilo.HpIloNetworkAdaptersActivity;
import net.garnelia.redfish.ilo.HpIloNetworkPortsActivity;
import net.garnelia.redfish.ilo.HpIloPowerSuppliesActivity;
import net.garnelia.redfish.ilo.HpIloProcessorActivity;
import net.garnelia.redfish.ilo.HpIloProcessorsActivity;
import net.garnelia.redfish.ilo.HpIloTemperaturesActivity;
import net.garnelia.redfish.ilo.HpIloLocationActivity;
import net.garnelia.redfish.ilo.HpIloLogActivity;
import net.garnelia.redfish.ilo.HpIloStorageControllerActivity;
import net.garnelia.redfish.ilo.HpIloStorageControllersActivity;
import net.garnelia.redfish.ilo.HpIloSystemHealthActivity;
import net.garnelia.remotedesktop.RemoteDesktopActivity;
import net.garnelia.services.Service;
import net.garnelia.services.ServiceStore;
import net.garnelia.stubs.RedfishBoard;
import net.garnelia.terminal.VmServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;

@LooperMode(LooperMode.Mode.PAUSED)
public class HpIloActivityTest extends AppTestBase {
    private RedfishBoard board;

    @Before
    public void startBoard() throws Exception {
        allowPatch();
        board = new RedfishBoard(RedfishBoard.Maker.HP, "Administrator", "hunter22", VmServers.HOST, VmServers.OPEN_VNC_PORT);
        board.start();
    }

    @After
    public void stopBoard() {
        board.stop();
    }

    private JsonObject system() {
        return board.resources.get("/redfish/v1/Systems/1");
    }

    private HpIloActivity open() {
        Service service = new Service();
        service.setProperty("type", "ilo");
        service.setProperty("name", "DL380");
        service.setProperty("hostname", "127.0.0.1:" + board.port());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HpIloActivity.class).putExtra("serverInfo", service);
        HpIloActivity activity = Robolectric.buildActivity(HpIloActivity.class, intent).setup().get();
        typeLogin("Administrator", "hunter22");
        waitFor("system status", () -> "ProLiant DL380 Gen10".equals(text(activity, R.id.textProductName)));
        waitFor("loading finished", () -> !activity.isShowingStatus());
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        waitFor("next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static MenuItem menuItem(Activity activity, String title) {
        activity.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        throw new AssertionError("no menu item " + title);
    }

    /** The first row once it holds data rather than the loading placeholder (view type 1). */
    private static View loadedRow(RecyclerView list) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        return holder == null || holder.getItemViewType() == 1 ? null : holder.itemView;
    }

    @Test
    public void addFromAddScreenSavesAnIloService() {
        AddActivity add = Robolectric.buildActivity(AddActivity.class).setup().get();
        add.addHpIloServer(null);
        AddHpIloServer screen = follow(add, AddHpIloServer.class);
        ((TextView) screen.findViewById(R.id.editTextDisplayName)).setText("DL380 Gen10");
        ((TextView) screen.findViewById(R.id.editTextHostname)).setText("ilo.lab");
        waitFor("the networks", () -> ((Spinner) screen.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
        screen.save();

        Service saved = null;
        for (Service s : ServiceStore.getServices())
            if ("DL380 Gen10".equals(s.getStringProperty("name"))) saved = s;
        assertNotNull(saved);
        assertEquals("ilo", saved.getStringProperty("type"));
        assertEquals("ilo.lab", saved.getStringProperty("hostname"));
    }

    @Test
    public void showsStatusAndScreenshot() {
        HpIloActivity activity = open();
        assertEquals("iLO 5", text(activity, R.id.textILOVersion));
        assertEquals("2.72 Sep 04 2022", text(activity, R.id.textILOFirmware));
        assertEquals("ON", text(activity, R.id.textPowerState));
        assertEquals("OK", text(activity, R.id.textStatus));
        waitFor("screenshot", () -> ((ImageView) activity.findViewById(R.id.imageScreenshot)).getDrawable() != null);
    }

    @Test
    public void uidLightTurnsOnForAPaidTier() {
        HpIloActivity activity = open();
        activity.onClickUID(new View(activity));
        assertEquals("Off", system().get("IndicatorLED").getAsString());

        paidTier(40);
        activity.onClickUID(new View(activity));
        waitFor("UID on", () -> "ON".equals(text(activity, R.id.textUid)));
        assertEquals("Lit", system().get("IndicatorLED").getAsString());
    }

    @Test
    public void pressAndHoldPowersTheServerOff() {
        paidTier(40);
        HpIloActivity activity = open();
        activity.onClickPower(new View(activity));
        shadowOf(showingAlert()).clickOnItem(1); // Press and Hold
        assertTrue(confirmShowing().contains("Press and Hold"));
        waitFor("powered off", () -> "OFF".equals(text(activity, R.id.textPowerState)));
        assertEquals("Off", system().get("PowerState").getAsString());
    }

    @Test
    public void consoleOpensTheIloViewerWithTheWebSession() {
        HpIloActivity activity = open();
        waitFor("web session", () -> !board.webSessions.isEmpty());
        activity.onOptionsItemSelected(menuItem(activity, "Connect to Console"));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoteDesktopActivity.class.getName(), viewer.getComponent().getClassName());
        Service console = (Service) viewer.getSerializableExtra("serverInfo");
        assertEquals("ilo", console.getStringProperty("type"));
        assertEquals("wss://127.0.0.1:" + board.port() + "/wss/ircport", console.getStringProperty("url"));
        assertTrue(console.getStringProperty("cookie").contains("sessionKey=" + board.webSessions.keySet().iterator().next()));
        assertEquals(5, console.getIntProperty("version"));
    }

    @Test
    public void oneTimeBootIsSet() {
        HpIloActivity activity = open();
        activity.onClickShowBootOptions(new View(activity));
        HpIloBootOptionsActivity boot = follow(activity, HpIloBootOptionsActivity.class);
        ((Spinner) boot.findViewById(R.id.spinnerMethod)).setSelection(1); // Cd
        boot.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitFor("boot override", () -> "Once".equals(system().getAsJsonObject("Boot").get("BootSourceOverrideEnabled").getAsString()));
        assertEquals("Cd", system().getAsJsonObject("Boot").get("BootSourceOverrideTarget").getAsString());
    }

    @Test
    public void locationShowsTheRackPosition() {
        HpIloActivity activity = open();
        activity.onClickShowLocation(new View(activity));
        HpIloLocationActivity location = follow(activity, HpIloLocationActivity.class);
        assertEquals("P9K10A", text(location, R.id.textPartNumber));
        assertEquals("12", text(location, R.id.textLocation));
        assertEquals("36383638-3730-584D-5131-323334353637", text(location, R.id.textUUID));
    }

    @Test
    public void eventLogShowsNewestFirstAndClears() {
        HpIloActivity activity = open();
        activity.onClickShowEventLogs(new View(activity));
        HpIloLogActivity log = follow(activity, HpIloLogActivity.class);
        RecyclerView list = log.findViewById(R.id.recyclerView);
        // 25 entries at 20 a page: the last page (5 entries) comes first, newest at the top.
        waitFor("last page", () -> list.getAdapter().getItemCount() >= 5);
        waitFor("row", () -> list.getChildCount() > 0);
        assertEquals("iLO event 25", ((TextView) list.getChildAt(0).findViewById(R.id.textMessage)).getText().toString());

        log.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_logs));
        confirmShowing();
        waitFor("cleared", () -> board.logs.get("/redfish/v1/Managers/1/LogServices/IEL").isEmpty());
    }

    /** Log times are UTC and show in the device's time zone. */
    @Test
    public void eventLogTimesShowInTheDeviceTimeZone() {
        java.util.TimeZone saved = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+02:00"));
        try {
            HpIloActivity activity = open();
            activity.onClickShowEventLogs(new View(activity));
            // The newest entry, 2024-03-25T10:00:00Z, is the first row.
            firstRowShowing(follow(activity, HpIloLogActivity.class), R.id.textDate, "2024/03/25 12:00 PM");
        } finally {
            java.util.TimeZone.setDefault(saved);
        }
    }

    @Test
    public void systemHealthLeadsToADrive() {
        HpIloActivity activity = open();
        activity.onClickShowSystemHealth(new View(activity));
        HpIloSystemHealthActivity health = follow(activity, HpIloSystemHealthActivity.class);
        waitFor("health", () -> "OK".equals(text(health, R.id.textPowerSupplies)) && "OK".equals(text(health, R.id.textStorage)));
        assertEquals("Unknown", text(health, R.id.textBios));

        health.onClickShowStorageControllers(new View(health));
        HpIloStorageControllersActivity controllers = follow(health, HpIloStorageControllersActivity.class);
        RecyclerView list = controllers.findViewById(R.id.recyclerView);
        waitFor("controllers", () -> loadedRow(list) != null);
        loadedRow(list).performClick();
        HpIloStorageControllerActivity controller = follow(controllers, HpIloStorageControllerActivity.class);
        assertEquals("PEYHN0ARH9P06Y", text(controller, R.id.textSerialNumber));
        RecyclerView drives = controller.findViewById(R.id.recyclerView);
        waitFor("drives", () -> loadedRow(drives) != null);
        loadedRow(drives).performClick();
        HpIloDriveActivity drive = follow(controller, HpIloDriveActivity.class);
        assertEquals("S470NX0K", text(drive, R.id.textSerialNumber));
    }

    /** The first list row once its view shows the text (a loading row may come first). */
    private static View firstRowShowing(Activity activity, int viewId, String expected) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor("a row showing " + expected, () -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(viewId) != null
                && expected.equals(((TextView) list.getChildAt(0).findViewById(viewId)).getText().toString()));
        return list.getChildAt(0);
    }

    @Test
    public void healthScreensShowTheBoardInventory() {
        HpIloActivity activity = open();
        activity.onClickShowSystemHealth(new View(activity));
        HpIloSystemHealthActivity health = follow(activity, HpIloSystemHealthActivity.class);
        waitFor("health", () -> "OK".equals(text(health, R.id.textFans)));

        health.onClickShowFans(new View(health));
        firstRowShowing(follow(health, HpIloFansActivity.class), R.id.textFan, "Fan 1");
        health.onClickShowTemps(new View(health));
        firstRowShowing(follow(health, HpIloTemperaturesActivity.class), R.id.textView2, "21ºC - Intake");
        health.onClickShowPowerSupplies(new View(health));
        firstRowShowing(follow(health, HpIloPowerSuppliesActivity.class), R.id.textSerialNumber, "5WBXT0B8D8A0PQ");
        health.onClickShowMemory(new View(health));
        firstRowShowing(follow(health, HpIloMemoryActivity.class), R.id.textLocation, "Processor 1");

        health.onClickShowNetworks(new View(health));
        HpIloNetworkAdaptersActivity adapters = follow(health, HpIloNetworkAdaptersActivity.class);
        firstRowShowing(adapters, R.id.textView, "HPE Ethernet 1Gb 4-port 331i Adapter").performClick();
        firstRowShowing(follow(adapters, HpIloNetworkPortsActivity.class), R.id.textMac, "94:18:82:00:00:01");

        health.onClickShowProcessors(new View(health));
        HpIloProcessorsActivity processors = follow(health, HpIloProcessorsActivity.class);
        firstRowShowing(processors, R.id.textView, "Processor 1").performClick();
        assertEquals("Intel(R) Xeon(R) Gold 6130 CPU @ 2.10GHz", text(follow(processors, HpIloProcessorActivity.class), R.id.textModel));
    }

    /** An iLO 4 DIMM names its place in SocketLocator text and has no MemoryLocation. */
    @Test
    public void memoryRowReadsTheSocketLocator() {
        JsonObject dimm = board.resources.get("/redfish/v1/Systems/1/Memory/proc1dimm1");
        dimm.remove("MemoryLocation");
        dimm.addProperty("SocketLocator", "PROC  2 DIMM  5");
        HpIloActivity activity = open();
        activity.onClickShowSystemHealth(new View(activity));
        HpIloSystemHealthActivity health = follow(activity, HpIloSystemHealthActivity.class);
        health.onClickShowMemory(new View(health));
        View row = firstRowShowing(follow(health, HpIloMemoryActivity.class), R.id.textLocation, "Processor 2");
        assertEquals("5", ((TextView) row.findViewById(R.id.textSocket)).getText().toString());
    }
}
