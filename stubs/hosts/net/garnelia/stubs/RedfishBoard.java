// Stand-in for a Dell iDRAC or HP iLO management board: Redfish REST and each maker's own paths over HTTPS on 127.0.0.1, and the iDRAC's VNC server relayed to a VNC server.
package net.garnelia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One board, kept in memory: a tree of Redfish resources by path (inventory, power state, indicator
 * light, boot override), its log services, sessions and the maker's own login, screenshot and VNC
 * settings. Requests read and change that state; nothing is answered from a fixed text. Once its VNC
 * server is enabled, the board listens on the configured port of 127.0.0.1, asks the viewer for the
 * configured password (RFB 3.8, VNC authentication) and then relays the session to the VNC server
 * given to the constructor, which asks for none: the host's screen.
 */
public class RedfishBoard {
    public enum Maker { DELL, HP }

    public final Maker maker;
    public final String user;
    public final String password;
    /** Resources by path, kept without a trailing slash. */
    public final Map<String, JsonObject> resources = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Log entries by log service path (without trailing slash). */
    public final Map<String, List<JsonObject>> logs = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, String> webSessions = Collections.synchronizedMap(new HashMap<>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final JsonObject vncServer = new JsonObject();
    public String systemPath, managerPath, chassisPath;
    public int logPageSize = 20;
    private HttpsServer server;
    private int nextSession = 1;
    private final String vncHost;
    private final int vncPort;
    private ServerSocket vncListener;

    public RedfishBoard(Maker maker, String user, String password, String vncHost, int vncPort) {
        this.maker = maker;
        this.user = user;
        this.password = password;
        this.vncHost = vncHost;
        this.vncPort = vncPort;
        if (maker == Maker.DELL) buildDell(); else buildHp();
        vncServer.addProperty("Enable", "Disabled");
        vncServer.addProperty("Port", "5901");
        vncServer.addProperty("Password", "");
    }

    // ---------------------------------------------------------------- inventory

    private static String key(String path) {
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    private JsonObject put(String id, JsonObject obj) {
        obj.addProperty("@odata.id", id);
        resources.put(key(id), obj);
        return obj;
    }

    private static JsonObject link(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("@odata.id", id);
        return o;
    }

    private static JsonObject status(String health) {
        JsonObject o = new JsonObject();
        o.addProperty("Health", health);
        o.addProperty("State", "Enabled");
        return o;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], (String) v);
        }
        return o;
    }

    private static JsonArray arr(Object... items) {
        JsonArray a = new JsonArray();
        for (Object i : items) {
            if (i instanceof JsonElement) a.add((JsonElement) i); else a.add((String) i);
        }
        return a;
    }

    /** A collection whose Members are the given resources, in order. */
    private void collection(String id, String... members) {
        JsonArray m = new JsonArray();
        for (String s : members) m.add(link(s));
        put(id, obj("Members", m, "Members@odata.count", members.length));
    }

    private JsonObject resetAction(String target) {
        return obj("#ComputerSystem.Reset", obj("target", target,
                "ResetType@Redfish.AllowableValues", arr("On", "ForceOff", "ForceRestart", "GracefulShutdown", "PushPowerButton", "Nmi", "PowerCycle")));
    }

    private void buildDell() {
        systemPath = "/redfish/v1/Systems/System.Embedded.1";
        managerPath = "/redfish/v1/Managers/iDRAC.Embedded.1";
        chassisPath = "/redfish/v1/Chassis/System.Embedded.1";
        collection("/redfish/v1/Systems", systemPath);
        collection("/redfish/v1/Managers", managerPath);
        collection("/redfish/v1/Chassis", chassisPath);
        put(systemPath, obj("HostName", "r740.lab", "Model", "PowerEdge R740", "SKU", "7XK3TQ2", "BiosVersion", "2.12.2",
                "PowerState", "On", "IndicatorLED", "Lit", "Status", obj("Health", "OK", "HealthRollup", "OK", "State", "Enabled"),
                "Actions", resetAction(systemPath + "/Actions/ComputerSystem.Reset"),
                "Boot", obj("BootSourceOverrideTarget", "None", "BootSourceOverrideEnabled", "Disabled",
                        "BootSourceOverrideTarget@Redfish.AllowableValues", arr("None", "Pxe", "Cd", "Hdd", "BiosSetup")),
                "ProcessorSummary", obj("Count", 2, "Status", status("OK")),
                "MemorySummary", obj("TotalSystemMemoryGiB", 64, "Status", status("OK")),
                "Processors", link(systemPath + "/Processors"), "Memory", link(systemPath + "/Memory"),
                "SimpleStorage", link(systemPath + "/SimpleStorage/Controllers"),
                "EthernetInterfaces", link(systemPath + "/EthernetInterfaces"),
                "NetworkInterfaces", link(systemPath + "/NetworkInterfaces"),
                "Oem", obj("Dell", obj("DellSystem", obj("StorageRollupStatus", "OK", "BatteryRollupStatus", "OK", "TempRollupStatus", "OK",
                        "CPURollupStatus", "OK", "IntrusionRollupStatus", "OK", "SysMemPrimaryStatus", "OK", "VoltRollupStatus", "Warning")))));
        put(managerPath, obj("FirmwareVersion", "4.40.00.00", "Model", "14G Monolithic", "LogServices", link(managerPath + "/LogServices")));
        String sel = managerPath + "/LogServices/Sel";
        put(sel, obj("Actions", obj("#LogService.ClearLog", obj("target", sel + "/Actions/LogService.ClearLog")),
                "Entries", link(sel + "/Entries")));
        List<JsonObject> selEntries = new ArrayList<>();
        selEntries.add(obj("Message", "The system inlet temperature is greater than the upper warning threshold.", "Created", "2024-03-01T10:15:00-06:00", "Severity", "Warning"));
        selEntries.add(obj("Message", "Log cleared.", "Created", "2024-02-28T08:00:00-06:00", "Severity", "OK"));
        logs.put(key(sel), selEntries);
        collection(systemPath + "/Processors", systemPath + "/Processors/CPU.Socket.1", systemPath + "/Processors/CPU.Socket.2");
        put(systemPath + "/Processors/CPU.Socket.1", obj("Name", "CPU 1", "Model", "Intel(R) Xeon(R) Silver 4210", "Status", status("OK")));
        put(systemPath + "/Processors/CPU.Socket.2", obj("Name", "CPU 2", "Model", "Intel(R) Xeon(R) Silver 4210", "Status", status("OK")));
        collection(systemPath + "/Memory", systemPath + "/Memory/DIMM.Socket.A1", systemPath + "/Memory/DIMM.Socket.B1");
        put(systemPath + "/Memory/DIMM.Socket.A1", obj("Name", "DIMM A1", "CapacityMiB", 32768, "MemoryDeviceType", "DDR4", "Status", status("OK")));
        put(systemPath + "/Memory/DIMM.Socket.B1", obj("Name", "DIMM B1", "CapacityMiB", 32768, "MemoryDeviceType", "DDR4", "Status", status("OK")));
        collection(systemPath + "/SimpleStorage/Controllers", systemPath + "/SimpleStorage/Controllers/RAID.Integrated.1-1");
        put(systemPath + "/SimpleStorage/Controllers/RAID.Integrated.1-1", obj("Name", "PERC H730P Mini", "Id", "RAID.Integrated.1-1",
                "Description", "Integrated RAID Controller", "Status", status("OK"),
                "Devices", arr(obj("Name", "Physical Disk 0:1:0", "Manufacturer", "SEAGATE", "Model", "ST600MM0009", "CapacityBytes", 600127266816L, "Status", status("OK")))));
        collection(systemPath + "/EthernetInterfaces", systemPath + "/EthernetInterfaces/NIC.Integrated.1-1-1");
        put(systemPath + "/EthernetInterfaces/NIC.Integrated.1-1-1", obj("Id", "NIC.Integrated.1-1-1", "Description", "Integrated NIC 1 Port 1",
                "MACAddress", "24:6E:96:00:00:01", "PermanentMACAddress", "24:6E:96:00:00:01", "SpeedMbps", 1000, "AutoNeg", true,
                "LinkStatus", "LinkUp", "Status", status("OK"), "IPv4Addresses", new JsonArray(), "IPv6Addresses", new JsonArray()));
        collection(systemPath + "/NetworkInterfaces", systemPath + "/NetworkInterfaces/NIC.Integrated.1");
        put(systemPath + "/NetworkInterfaces/NIC.Integrated.1", obj("Id", "NIC.Integrated.1", "Description", "Integrated NIC 1", "Status", status("OK"),
                "NetworkPorts", link(chassisPath + "/NetworkAdapters/NIC.Integrated.1/NetworkPorts")));
        collection(chassisPath + "/NetworkAdapters/NIC.Integrated.1/NetworkPorts", chassisPath + "/NetworkAdapters/NIC.Integrated.1/NetworkPorts/NIC.Integrated.1-1");
        put(chassisPath + "/NetworkAdapters/NIC.Integrated.1/NetworkPorts/NIC.Integrated.1-1", obj("PhysicalPortNumber", "1", "LinkStatus", "Up",
                "AssociatedNetworkAddresses", arr("24:6E:96:00:00:01")));
        put(chassisPath, obj("Thermal", link(chassisPath + "/Thermal"), "Power", link(chassisPath + "/Power"),
                "PhysicalSecurity", obj("IntrusionSensor", "Normal")));
        put(chassisPath + "/Thermal", obj(
                "Fans", arr(obj("Name", "System Board Fan1", "Reading", 5880, "ReadingUnits", "RPM", "Status", status("OK"))),
                "Temperatures", arr(obj("Name", "System Board Inlet Temp", "ReadingCelsius", 23.0, "Status", status("OK")))));
        put(chassisPath + "/Power", obj("Voltages", arr(obj("Name", "PS1 Voltage 1", "ReadingVolts", 230.0, "Status", status("OK")),
                obj("Name", "PS2 Voltage 2", "ReadingVolts", 0.0, "Status", status("Warning")))));
    }

    private void buildHp() {
        systemPath = "/redfish/v1/Systems/1/";
        managerPath = "/redfish/v1/Managers/1/";
        chassisPath = "/redfish/v1/Chassis/1/";
        collection("/redfish/v1/Systems/", systemPath);
        collection("/redfish/v1/Managers/", managerPath);
        collection("/redfish/v1/Chassis/", chassisPath);
        put(systemPath, obj("HostName", "dl380.lab", "Model", "ProLiant DL380 Gen10", "SerialNumber", "MXQ1234567", "SKU", "868703-B21",
                "UUID", "36383638-3730-584D-5131-323334353637",
                "PowerState", "On", "IndicatorLED", "Off", "Status", status("OK"),
                "Actions", resetAction(systemPath + "Actions/ComputerSystem.Reset/"),
                "Boot", obj("BootSourceOverrideTarget", "None", "BootSourceOverrideEnabled", "Disabled",
                        "BootSourceOverrideTarget@Redfish.AllowableValues", arr("None", "Cd", "Hdd", "Usb", "Pxe")),
                "Memory", obj("Status", obj("HealthRollUp", "OK")), "Processors", obj("Status", obj("HealthRollUp", "OK")),
                "Oem", obj("Hpe", obj("Links", obj("NetworkAdapters", link(systemPath + "BaseNetworkAdapters/"))))));
        put(managerPath, obj("FirmwareVersion", "iLO 5 v2.72", "Oem", obj("Hpe", obj("Firmware", obj("Current", obj("Date", "Sep 04 2022"))))));
        put(chassisPath, obj("Thermal", link(chassisPath + "Thermal/"), "Power", link(chassisPath + "Power/"),
                "Oem", obj("Hpe", obj("Location", obj("LocationInRack", obj("RackLdsPartNumber", "P9K10A",
                        "RackLdsProductDescription", "HPE 42U 600x1200mm Advanced Shock Rack", "RackUHeight", 42, "ULocation", 12, "TagVersion", 1))))));
        put(chassisPath + "Thermal/", obj(
                "Fans", arr(obj("Name", "Fan 1", "Reading", 23, "ReadingUnits", "Percent", "Status", status("OK"))),
                "Temperatures", arr(obj("Name", "01-Inlet Ambient", "ReadingCelsius", 21, "PhysicalContext", "Intake", "Status", status("OK")),
                        obj("Name", "02-CPU 1", "ReadingCelsius", 40, "PhysicalContext", "CPU", "Status", status("OK")))));
        put(chassisPath + "Power/", obj("PowerSupplies", arr(obj("Name", "HpeServerPowerSupply", "Model", "865408-B21", "SerialNumber", "5WBXT0B8D8A0PQ",
                "PowerCapacityWatts", 500, "FirmwareVersion", "1.00", "Status", status("OK"),
                "Oem", obj("Hpe", obj("BayNumber", 1, "HotplugCapable", true, "PowerSupplyStatus", obj("State", "Ok")))))));
        for (String log : new String[]{managerPath + "LogServices/IEL/", systemPath + "LogServices/IML/"}) {
            List<JsonObject> entries = new ArrayList<>();
            for (int i = 1; i <= 25; i++)
                entries.add(obj("Message", (log.contains("IEL") ? "iLO event " : "Integrated management event ") + i,
                        "Created", String.format("2024-03-%02dT10:00:00Z", i), "Severity", i % 10 == 0 ? "Warning" : "OK"));
            logs.put(key(log), entries);
        }
        collection(systemPath + "Memory/", systemPath + "Memory/proc1dimm1/");
        put(systemPath + "Memory/proc1dimm1/", obj("CapacityMiB", 16384, "Status", status("OK"),
                "MemoryLocation", obj("Socket", 1, "Slot", 1), "DeviceLocator", "PROC 1 DIMM 1"));
        collection(systemPath + "Processors/", systemPath + "Processors/1/");
        put(systemPath + "Processors/1/", obj("Id", "1", "Model", "Intel(R) Xeon(R) Gold 6130 CPU @ 2.10GHz", "MaxSpeedMHz", 2100, "Status", status("OK"),
                "TotalCores", 16, "TotalThreads", 32, "InstructionSet", "x86-64",
                "Oem", obj("Hpe", obj("RatedSpeedMHz", 2100, "CoresEnabled", 14, "Cache",
                        arr(obj("InstalledSizeKB", 1024), obj("InstalledSizeKB", 16384), obj("InstalledSizeKB", 22528))))));
        collection(systemPath + "BaseNetworkAdapters/", systemPath + "BaseNetworkAdapters/1/");
        put(systemPath + "BaseNetworkAdapters/1/", obj("Name", "HPE Ethernet 1Gb 4-port 331i Adapter", "Status", status("OK"),
                "PhysicalPorts", arr(obj("MacAddress", "94:18:82:00:00:01", "IPv4Addresses", arr(obj("Address", "10.0.0.21")), "IPv6Addresses", new JsonArray(), "Status", status("OK")))));
        collection(systemPath + "NetworkAdapters/", systemPath + "NetworkAdapters/DC080000/");
        put(systemPath + "NetworkAdapters/DC080000/", obj("Name", "HPE Ethernet 1Gb 4-port 331i Adapter", "Status", status("OK")));
        put(systemPath + "SmartStorage/", obj("Status", status("OK")));
        collection(systemPath + "SmartStorage/ArrayControllers/", systemPath + "SmartStorage/ArrayControllers/0/");
        put(systemPath + "SmartStorage/ArrayControllers/0/", obj("Model", "HPE Smart Array P408i-a SR Gen10", "SerialNumber", "PEYHN0ARH9P06Y",
                "Location", "Slot 0", "AdapterType", "SmartArray", "CacheMemorySizeMiB", 2048, "Status", status("OK"),
                "FirmwareVersion", obj("Current", obj("VersionString", "1.98"))));
        collection(systemPath + "SmartStorage/ArrayControllers/0/DiskDrives/", systemPath + "SmartStorage/ArrayControllers/0/DiskDrives/0/");
        put(systemPath + "SmartStorage/ArrayControllers/0/DiskDrives/0/", obj("Model", "MM1000GFJTE", "SerialNumber", "S470NX0K", "MediaType", "HDD",
                "CapacityMiB", 953869, "Location", "1I:1:1", "EncryptedDrive", false, "Status", status("OK"),
                "FirmwareVersion", obj("Current", obj("VersionString", "HPD3"))));
    }

    // ---------------------------------------------------------------- server

    public int start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        try {
            if (vncListener != null) vncListener.close();
        } catch (IOException ignored) {
        }
    }

    /** Listens on the configured VNC port once the server is enabled (a later port change is not followed). */
    private synchronized void openVnc() throws IOException {
        if (vncListener != null || !"Enabled".equals(vncServer.get("Enable").getAsString())) return;
        ServerSocket listener = new ServerSocket(Integer.parseInt(vncServer.get("Port").getAsString()), 5, InetAddress.getByName("127.0.0.1"));
        vncListener = listener;
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket viewer = listener.accept();
                    new Thread(() -> console(viewer)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** One console session: the board's own handshake with the viewer, then the host screen's, then bytes both ways. */
    private void console(Socket viewer) {
        try (Socket v = viewer; Socket screen = new Socket(vncHost, vncPort)) {
            DataInputStream in = new DataInputStream(v.getInputStream()), screenIn = new DataInputStream(screen.getInputStream());
            OutputStream out = v.getOutputStream(), screenOut = screen.getOutputStream();
            out.write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
            in.readFully(new byte[12]);
            out.write(new byte[]{1, 2}); // one security type: VNC authentication
            if (in.read() != 2) return;
            byte[] challenge = new byte[16], answer = new byte[16];
            new SecureRandom().nextBytes(challenge);
            out.write(challenge);
            in.readFully(answer);
            if (!Arrays.equals(answer, vncResponse(vncServer.get("Password").getAsString(), challenge))) {
                byte[] reason = "Authentication failed".getBytes(StandardCharsets.US_ASCII);
                out.write(new byte[]{0, 0, 0, 1, 0, 0, 0, (byte) reason.length});
                out.write(reason);
                return;
            }
            out.write(new byte[4]); // security result: OK
            // The host screen's server: its version, security type None, its result.
            screenIn.readFully(new byte[12]);
            screenOut.write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
            byte[] types = new byte[screenIn.read()];
            screenIn.readFully(types);
            screenOut.write(1);
            if (screenIn.readInt() != 0) return;
            Thread up = new Thread(() -> {
                copy(in, screenOut);
                try {
                    screen.close();
                } catch (IOException ignored) {
                }
            });
            up.start();
            copy(screenIn, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The challenge DES-encrypted with the password as key, each key byte's bits reversed, as VNC authentication does. */
    private static byte[] vncResponse(String password, byte[] challenge) throws Exception {
        byte[] key = Arrays.copyOf(password.getBytes(StandardCharsets.ISO_8859_1), 8);
        for (int i = 0; i < 8; i++) key[i] = (byte) (Integer.reverse(key[i] & 0xff) >>> 24);
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return des.doFinal(challenge);
    }

    private static void copy(InputStream from, OutputStream to) {
        byte[] buffer = new byte[16384];
        try {
            for (int n; (n = from.read(buffer)) > 0; ) {
                to.write(buffer, 0, n);
                to.flush();
            }
        } catch (IOException ignored) {
        }
    }

    /** A TLS context with a fresh self-signed key for 127.0.0.1 (made with the JDK's keytool). */
    public static SSLContext selfSignedContext() throws Exception {
        File ks = File.createTempFile("redfish-board", ".p12");
        ks.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "board",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "changeit".toCharArray());
        }
        ks.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String rawPath = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = ex.getRequestBody().readAllBytes();
        requests.add(method + " " + rawPath + (query == null ? "" : "?" + query));
        try {
            route(ex, method, rawPath, query, new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            sendError(ex, 500, "Base.1.0.InternalError", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, String query, String body) throws IOException {
        String k = key(path);
        // Redfish session login and logout
        if (k.equals("/redfish/v1/Sessions") && method.equals("POST")) {
            JsonObject creds = JsonParser.parseString(body).getAsJsonObject();
            if (!user.equals(creds.get("UserName").getAsString()) || !password.equals(creds.get("Password").getAsString())) {
                sendError(ex, 401, "Base.1.0.NoValidSession", "Invalid credentials");
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            String location = "/redfish/v1/SessionService/Sessions/" + (nextSession++);
            sessions.put(token, key(location));
            ex.getResponseHeaders().add("X-Auth-Token", token);
            ex.getResponseHeaders().add("Location", location);
            sendJson(ex, 201, obj("@odata.id", location, "UserName", user));
            return;
        }
        // Maker login paths
        if (maker == Maker.DELL && k.equals("/sysmgmt/2015/bmc/session")) {
            if (method.equals("POST")) {
                String u = ex.getRequestHeaders().getFirst("user"), pw = ex.getRequestHeaders().getFirst("password");
                if (!user.equals(u) || !password.equals(pw)) {
                    sendJson(ex, 401, obj("authResult", 1));
                    return;
                }
                String sid = UUID.randomUUID().toString().replace("-", "");
                String xsrf = UUID.randomUUID().toString().replace("-", "");
                webSessions.put(sid, xsrf);
                ex.getResponseHeaders().add("XSRF-TOKEN", xsrf);
                ex.getResponseHeaders().add("Set-Cookie", "-http-session-=" + sid + "; path=/; secure; HttpOnly");
                sendJson(ex, 201, obj("authResult", 0));
            } else if (method.equals("DELETE")) {
                String sid = webSession(ex);
                if (sid != null) webSessions.remove(sid);
                sendJson(ex, 200, obj("authResult", 0));
            }
            return;
        }
        if (maker == Maker.HP && k.equals("/json/login_session") && method.equals("POST")) {
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            if (!"login".equals(req.get("method").getAsString()) || !user.equals(req.get("user_login").getAsString())
                    || !password.equals(req.get("password").getAsString())) {
                sendJson(ex, 403, obj("message", "JS_ERR_LOST_SESSION"));
                return;
            }
            String sid = UUID.randomUUID().toString().replace("-", "");
            webSessions.put(sid, sid);
            ex.getResponseHeaders().add("Set-Cookie", "sessionKey=" + sid + "; Path=/; Secure");
            sendJson(ex, 200, obj("session_key", sid, "user_name", user));
            return;
        }
        // Maker pages that need the web session cookie
        if (k.equals("/capconsole/scapture0.png") || k.equals("/images/thumbnail.bmp")
                || k.equals("/sysmgmt/2012/server/configgroup/iDRAC.VNCServer")) {
            String sid = webSession(ex);
            if (sid == null || (maker == Maker.DELL && !webSessions.get(sid).equals(ex.getRequestHeaders().getFirst("XSRF-TOKEN")))) {
                sendJson(ex, 401, obj("error", "session"));
                return;
            }
            if (k.endsWith(".png") || k.endsWith(".bmp")) {
                sendBytes(ex, 200, k.endsWith(".png") ? "image/png" : "image/bmp", screenshot(k.endsWith(".png") ? "png" : "bmp"));
            } else if (method.equals("PUT")) {
                JsonObject cfg = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("iDRAC.VNCServer");
                for (Map.Entry<String, JsonElement> e : cfg.entrySet()) vncServer.add(e.getKey(), e.getValue());
                openVnc();
                sendJson(ex, 200, obj("Status", "Success"));
            } else {
                JsonObject shown = vncServer.deepCopy();
                shown.addProperty("Password", "******");
                sendJson(ex, 200, obj("iDRAC.VNCServer", shown));
            }
            return;
        }
        // Everything below is Redfish and needs a session token
        String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
        if (token == null || !sessions.containsKey(token)) {
            sendError(ex, 401, "Base.1.0.NoValidSession", "There is no valid session established with the implementation.");
            return;
        }
        if (method.equals("DELETE") && sessions.containsValue(k)) {
            sessions.values().remove(k);
            ex.sendResponseHeaders(204, -1);
            return;
        }
        if (method.equals("POST") && k.endsWith("/Actions/ComputerSystem.Reset")) {
            reset(JsonParser.parseString(body).getAsJsonObject().get("ResetType").getAsString());
            ex.sendResponseHeaders(204, -1);
            return;
        }
        if (method.equals("POST") && k.endsWith("/Actions/LogService.ClearLog")) {
            String log = k.substring(0, k.length() - "/Actions/LogService.ClearLog".length());
            List<JsonObject> entries = logs.get(log);
            if (entries == null) { sendError(ex, 404, "Base.1.0.ResourceMissingAtURI", path); return; }
            entries.clear();
            sendJson(ex, 200, obj("error", obj("@Message.ExtendedInfo", arr(obj("MessageId", "Base.1.0.Success")))));
            return;
        }
        if (k.endsWith("/Entries") && logs.containsKey(k.substring(0, k.length() - "/Entries".length()))) {
            sendJson(ex, 200, logPage(k.substring(0, k.length() - "/Entries".length()), query));
            return;
        }
        JsonObject res = resources.get(k);
        if (res == null) {
            sendError(ex, 404, "Base.1.0.ResourceMissingAtURI", "The resource at the URI " + path + " was not found.");
            return;
        }
        if (method.equals("GET")) {
            sendJson(ex, 200, res);
        } else if (method.equals("PATCH")) {
            JsonObject patch = JsonParser.parseString(body).getAsJsonObject();
            synchronized (res) {
                merge(res, patch);
            }
            sendJson(ex, 200, obj("error", obj("@Message.ExtendedInfo", arr(obj("MessageId", "Base.1.0.Success")))));
        } else {
            sendError(ex, 405, "Base.1.0.ActionNotSupported", method + " is not allowed on " + path);
        }
    }

    private String webSession(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && (kv[0].equals("-http-session-") || kv[0].equals("sessionKey")) && webSessions.containsKey(kv[1]))
                return kv[1];
        }
        return null;
    }

    private JsonObject logPage(String log, String query) {
        List<JsonObject> entries = logs.get(log);
        int page = 1;
        if (query != null)
            for (String q : query.split("&"))
                if (q.startsWith("page=")) page = Integer.parseInt(URLDecoder.decode(q.substring(5), StandardCharsets.UTF_8));
        JsonArray members = new JsonArray();
        synchronized (entries) {
            for (int i = (page - 1) * logPageSize; i >= 0 && i < Math.min(entries.size(), page * logPageSize); i++)
                members.add(entries.get(i));
        }
        JsonObject out = obj("Members", members, "Members@odata.count", entries.size());
        if (maker == Maker.DELL && page * logPageSize < entries.size())
            out.addProperty("Members@odata.nextLink", log + "/Entries?page=" + (page + 1));
        return out;
    }

    private void reset(String type) {
        JsonObject system = resources.get(key(systemPath));
        synchronized (system) {
            String state = system.get("PowerState").getAsString();
            switch (type) {
                case "On": state = "On"; break;
                case "ForceOff": case "GracefulShutdown": state = "Off"; break;
                case "PushPowerButton": state = state.equals("On") ? "Off" : "On"; break;
                default: break; // ForceRestart, PowerCycle, Nmi leave the system running
            }
            system.addProperty("PowerState", state);
        }
        List<JsonObject> log = logs.get(key(maker == Maker.DELL ? managerPath + "/LogServices/Sel" : systemPath + "LogServices/IML/"));
        log.add(0, obj("Message", "Server power " + type + " requested.", "Created", "2024-03-30T12:00:00" + (maker == Maker.DELL ? "-06:00" : "Z"), "Severity", "OK"));
    }

    private static void merge(JsonObject into, JsonObject patch) {
        for (Map.Entry<String, JsonElement> e : patch.entrySet()) {
            if (e.getValue().isJsonObject() && into.has(e.getKey()) && into.get(e.getKey()).isJsonObject())
                merge(into.getAsJsonObject(e.getKey()), e.getValue().getAsJsonObject());
            else
                into.add(e.getKey(), e.getValue());
        }
    }

    /** Draws the console as it stands: the host name and power state. */
    private byte[] screenshot(String format) throws IOException {
        JsonObject system = resources.get(key(systemPath));
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        boolean on = system.get("PowerState").getAsString().equals("On");
        g.setColor(on ? new Color(0, 0, 96) : Color.BLACK);
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.drawString(system.get("HostName").getAsString() + " login:", 10, 20);
        g.drawString("Power " + system.get("PowerState").getAsString(), 10, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static void sendError(HttpExchange ex, int code, String messageId, String message) throws IOException {
        sendJson(ex, code, obj("error", obj("code", messageId, "message", message,
                "@Message.ExtendedInfo", arr(obj("MessageId", messageId, "Message", message)))));
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject body) throws IOException {
        sendBytes(ex, code, "application/json;charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
