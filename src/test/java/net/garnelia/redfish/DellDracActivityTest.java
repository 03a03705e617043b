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
import net.garnelia.redfish.drac.AddDellDracServer;
import net.garnelia.redfish.drac.DellDracActivity;
import net.garnelia.redfish.drac.DellDracBootOptionsActivity;
import net.garnelia.redfish.drac.DellDracCoolingActivity;
import net.garnelia.redfish.drac.DellDracEthernetInterfaceActivity;
import net.garnelia.redfish.drac.DellDracFrontPanelActivity;
import net.garnelia.redfish.drac.DellDracIntrusionActivity;
import net.garnelia.redfish.drac.DellDracMemoryActivity;
import net.garnelia.redfish.drac.DellDracNetworkActivity;
import net.garnelia.redfish.drac.DellDracProcessorsActivity;
import net.garnelia.redfish.drac.DellDracVoltagesActivity;
import net.garnelia.redfish.drac.DellDracStorageActivity;
import net.garnelia.redfish.drac.DellDracStorageControllersActivity;
import net.garnelia.redfish.drac.DellDracSystemEventLogsActivity;
import net.garnelia.redfish.drac.DellDracSystemInfoActivity;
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

@LooperMode(LooperMode.Mode.PAUSED)
public class DellDracActivityTest extends AppTestBase {
    private RedfishBoard board;

    @Before
    public void startBoard() throws Exception {
        allowPatch();
        board = new RedfishBoard(RedfishBoard.Maker.DELL, "root", "calvin", VmServers.HOST, VmServers.OPEN_VNC_PORT);
        board.start();
    }

    @After
    public void stopBoard() {
        board.stop();
    }

    private JsonObject system() {
        return board.resources.get(board.systemPath);
    }

    private DellDracActivity open() {
        Service service = new Service();
        service.setProperty("type", "drac");
        service.setProperty("name", "R740");
        service.setProperty("hostname", "https://127.0.0.1:" + board.port());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DellDracActivity.class).putExtra("serverInfo", service);
        DellDracActivity activity = Robolectric.buildActivity(DellDracActivity.class, intent).setup().get();
        typeLogin("root", "calvin");
        waitFor("system status", () -> "PowerEdge R740".equals(text(activity, R.id.textModel)));
        waitFor("loading finished", () -> !activity.isShowingStatus());
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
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

    @Test
    public void addFromAddScreenSavesADracService() {
        AddActivity add = Robolectric.buildActivity(AddActivity.class).setup().get();
        add.addDellDracServer(null);
        AddDellDracServer screen = follow(add, AddDellDracServer.class);
        ((TextView) screen.findViewById(R.id.editTextDisplayName)).setText("Rack 4 R740");
        ((TextView) screen.findViewById(R.id.editTextHostname)).setText(" idrac.lab ");
        waitFor("the networks", () -> ((Spinner) screen.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
        screen.save();

        Service saved = null;
        for (Service s : ServiceStore.getServices())
            if ("Rack 4 R740".equals(s.getStringProperty("name"))) saved = s;
        assertNotNull(saved);
        assertEquals("idrac.lab", saved.getStringProperty("hostname"));
        assertTrue("drac".equalsIgnoreCase(saved.getStringProperty("type")));
    }

    @Test
    public void showsStatusAndScreenshotFromTheBoard() {
        DellDracActivity activity = open();
        assertEquals("On", text(activity, R.id.textPowerState));
        assertEquals("7XK3TQ2", text(activity, R.id.textServiceTag));
        assertEquals("4.40.00.00", text(activity, R.id.textFirmwareVersion));
        assertEquals("OK", text(activity, R.id.textStorageHealth));
        waitFor("screenshot", () -> ((ImageView) activity.findViewById(R.id.imageScreenshot)).getDrawable() != null);
        // The web session's XSRF token is kept apart from the Redfish token for the next connect.
        assertTrue(board.sessions.containsKey(activity.getServerInfo().getStringProperty("session")));
        assertTrue(board.webSessions.containsValue(activity.getServerInfo().getStringProperty("xsrf")));
    }

    @Test
    public void powerOffNeedsAPaidTierThenTurnsTheServerOff() {
        DellDracActivity activity = open();
        activity.onClickPower(new View(activity));
        shadowOf(showingAlert()).clickOnItem(1); // Power Off System
        confirmShowing();
        assertEquals("On", system().get("PowerState").getAsString());

        paidTier(40);
        activity.onClickPower(new View(activity));
        shadowOf(showingAlert()).clickOnItem(1);
        assertTrue(confirmShowing().contains("Power Off System"));
        waitFor("board powered off", () -> "Off".equals(system().get("PowerState").getAsString()));
    }

    @Test
    public void powerMenuItemsConfirmTheActionTheyName() {
        system().getAsJsonObject("Actions").getAsJsonObject("#ComputerSystem.Reset")
                .getAsJsonArray("ResetType@Redfish.AllowableValues").add("ForceOn");
        DellDracActivity activity = open();
        activity.onOptionsItemSelected(menuItem(activity, "Power Cycle System(cold boot)"));
        assertTrue(confirmShowing().contains("Power Cycle System(cold boot)"));
    }

    @Test
    public void identifierLightBlinks() {
        paidTier(40);
        DellDracActivity activity = open();
        activity.onClickIdentifier(new View(activity));
        waitFor("light blinking", () -> "Blinking".equals(text(activity, R.id.textIndicator)));
        assertEquals("Blinking", system().get("IndicatorLED").getAsString());
    }

    @Test
    public void consoleEnablesTheBoardVncServerAndOpensTheViewer() throws Exception {
        VmServers.ensure();
        DellDracActivity activity = open();
        // connect() hides the status once more after the screenshot; the console needs its own status up.
        waitFor("screenshot", () -> ((ImageView) activity.findViewById(R.id.imageScreenshot)).getDrawable() != null);
        waitFor("connect finished", () -> {
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new RuntimeException(e); }
            return !activity.isShowingStatus();
        });
        activity.onOptionsItemSelected(menuItem(activity, "Connect to Console"));
        waitFor("viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoteDesktopActivity.class.getName(), viewer.getComponent().getClassName());
        Service bookmark = (Service) viewer.getSerializableExtra("serverInfo");
        assertEquals("Enabled", board.vncServer.get("Enable").getAsString());
        assertEquals(board.vncServer.get("Password").getAsString(), bookmark.getStringProperty("password"));
        assertEquals(5901, bookmark.getIntProperty("port"));
        // The viewer reaches the host's screen through the board, with the board's VNC password
        // (the service's host name is a URL here, as the add screen takes it).
        RemoteDesktopActivity screen = Robolectric.buildActivity(RemoteDesktopActivity.class, viewer).setup().get();
        waitFor("the host's screen", () -> screen.screenView.bitmapBuffer != null);
        assertEquals(800, screen.screenView.width);
        screen.screenView.connection.close();
    }

    @Test
    public void bootOverrideIsSentForTheNextBoot() {
        DellDracActivity activity = open();
        activity.onClickShowBootOptions(new View(activity));
        DellDracBootOptionsActivity boot = follow(activity, DellDracBootOptionsActivity.class);
        ((Spinner) boot.findViewById(R.id.spinnerMethod)).setSelection(1); // Pxe
        ((Spinner) boot.findViewById(R.id.spinnerEnabled)).setSelection(0); // Enabled
        boot.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_save));
        waitFor("boot override", () -> "Pxe".equals(system().getAsJsonObject("Boot").get("BootSourceOverrideTarget").getAsString()));
        assertEquals("Once", system().getAsJsonObject("Boot").get("BootSourceOverrideEnabled").getAsString());
    }

    @Test
    public void systemEventLogListsAndClears() {
        DellDracActivity activity = open();
        activity.onClickShowLogs(new View(activity));
        DellDracSystemEventLogsActivity logs = follow(activity, DellDracSystemEventLogsActivity.class);
        RecyclerView list = logs.findViewById(R.id.recyclerView);
        waitFor("log entries", () -> list.getAdapter().getItemCount() == 2 && !logs.getLoadingLogs());
        logs.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_clear));
        confirmShowing();
        waitFor("log cleared", () -> board.logs.get(board.managerPath + "/LogServices/Sel").isEmpty());
    }

    /** An entry's time, sent with an offset such as -06:00, shows in the device's time zone. */
    @Test
    public void systemEventLogShowsEachEntrysTime() {
        DellDracActivity activity = open();
        activity.onClickShowLogs(new View(activity));
        DellDracSystemEventLogsActivity logs = follow(activity, DellDracSystemEventLogsActivity.class);
        firstRowShows(logs, R.id.textDate, new java.text.SimpleDateFormat("yyyy/MM/dd hh:mm a").format(java.util.Date.from(java.time.Instant.parse("2024-03-01T16:15:00Z"))));
    }

    /** The next page of the event log comes below the rows already shown. */
    @Test
    public void systemEventLogAddsTheNextPage() {
        java.util.List<JsonObject> sel = board.logs.get(board.managerPath + "/LogServices/Sel");
        for (int i = 0; i < 23; i++) sel.add(sel.get(1).deepCopy());
        DellDracActivity activity = open();
        activity.onClickShowLogs(new View(activity));
        DellDracSystemEventLogsActivity logs = follow(activity, DellDracSystemEventLogsActivity.class);
        RecyclerView list = logs.findViewById(R.id.recyclerView);
        waitFor("first page", () -> list.getAdapter().getItemCount() == 20 && !logs.getLoadingLogs());
        list.scrollToPosition(19);
        waitFor("both pages", () -> list.getAdapter().getItemCount() == 25);
    }

    @Test
    public void storageControllerOpensItsDrives() {
        DellDracActivity activity = open();
        activity.onClickShowStorage(new View(activity));
        DellDracStorageControllersActivity controllers = follow(activity, DellDracStorageControllersActivity.class);
        RecyclerView list = controllers.findViewById(R.id.recyclerView);
        waitFor("controllers", () -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        DellDracStorageActivity storage = follow(controllers, DellDracStorageActivity.class);
        assertEquals("PERC H730P Mini", text(storage, R.id.textName));
        RecyclerView drives = storage.findViewById(R.id.recyclerView);
        assertEquals(1, drives.getAdapter().getItemCount());
    }

    /** Waits until the first list row shows the text (a loading row comes first). */
    private static void firstRowShows(Activity activity, int viewId, String expected) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor("a row showing " + expected, () -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(viewId) != null
                && expected.equals(((TextView) list.getChildAt(0).findViewById(viewId)).getText().toString()));
    }

    @Test
    public void systemInformationScreensShowTheBoardInventory() {
        DellDracActivity activity = open();
        activity.onClickShowSystemInfo(new View(activity));
        DellDracSystemInfoActivity info = follow(activity, DellDracSystemInfoActivity.class);

        info.onClickShowCooling(new View(info));
        DellDracCoolingActivity cooling = follow(info, DellDracCoolingActivity.class);
        RecyclerView fans = cooling.findViewById(R.id.recyclerViewFans);
        waitFor("fan readings", () -> fans.getChildCount() == 1 && fans.getChildAt(0).findViewById(R.id.textView2) != null
                && "5880 RPM".equals(((TextView) fans.getChildAt(0).findViewById(R.id.textView2)).getText().toString()));
        info.onClickShowFrontPanel(new View(info));
        assertEquals("Lit", text(follow(info, DellDracFrontPanelActivity.class), R.id.textUid));
        info.onClickShowIntrusion(new View(info));
        DellDracIntrusionActivity intrusion = follow(info, DellDracIntrusionActivity.class);
        waitFor("intrusion sensor", () -> "Normal".equals(text(intrusion, R.id.textView2)));
        info.onClickShowMemory(new View(info));
        firstRowShows(follow(info, DellDracMemoryActivity.class), R.id.textView, "DIMM A1");
        info.onClickShowProcessors(new View(info));
        firstRowShows(follow(info, DellDracProcessorsActivity.class), R.id.textView, "CPU 1");
        info.onClickShowNetwork(new View(info));
        firstRowShows(follow(info, DellDracNetworkActivity.class), R.id.textView, "NIC.Integrated.1");
        info.onClickShowVoltages(new View(info));
        firstRowShows(follow(info, DellDracVoltagesActivity.class), R.id.textView, "PS1 Voltage 1");
    }

    /** A board without NetworkInterfaces lists its Ethernet interfaces, each row opening its details. */
    @Test
    public void networkListOfEthernetInterfacesOpensAnInterface() {
        system().remove("NetworkInterfaces");
        DellDracActivity activity = open();
        activity.onClickShowSystemInfo(new View(activity));
        DellDracSystemInfoActivity info = follow(activity, DellDracSystemInfoActivity.class);
        info.onClickShowNetwork(new View(info));
        DellDracNetworkActivity network = follow(info, DellDracNetworkActivity.class);
        firstRowShows(network, R.id.textView, "Integrated NIC 1 Port 1");
        ((RecyclerView) network.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.button).performClick();
        assertEquals("24:6E:96:00:00:01", text(follow(network, DellDracEthernetInterfaceActivity.class), R.id.textMac));
    }
}
