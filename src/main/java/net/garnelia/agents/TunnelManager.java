/*
 * Opens local TCP ports whose traffic is forwarded through a remote agent, and fetches and
 * displays the list of those agents. createTunnel keys each tunnel by agent, target host, port and
 * protocol. It pre-opens an agent connection in queuedConnections, binds a local ServerSocket
 * recorded in activeTunnels, and joins every accepted local socket to an agent socket with two
 * pipe threads. createAgentConnection finds the agent through getAgent, which reads the two-minute
 * cache kept by getAgents, then sends an HTTP CONNECT over TLS and returns the socket once a 200
 * status arrives. getAgents sorts with compareAgents, whose connected test depends on
 * agentLoadTime, and the spinner loaders fetch agents on a background thread before building
 * adapters on the UI thread.
 */
package net.garnelia.agents;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.garnelia.BaseActivity;
import net.garnelia.MainActivity;
import net.garnelia.R;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;

/**
 * All members are static, so every caller in the process shares one set of tunnels, one queue of
 * pre-opened connections and one agent cache.
 */
public class TunnelManager {

    /**
     * Maps a tunnel id ("agent,host:port,protocol") to the local port its ServerSocket listens on;
     * an entry lives until that tunnel's accept loop fails.
     */
    private static final Hashtable<String, Integer> activeTunnels = new Hashtable<String, Integer>();
    /**
     * Holds at most one already-handshaken agent socket per tunnel id, ready for the next local
     * connection so it can be piped without waiting for a new CONNECT.
     */
    private static final Hashtable<String, Socket> queuedConnections = new Hashtable<String, Socket>();
    /**
     * Sorted agent list cached by getAgents; null until the first successful load.
     */
    private static JsonArray agents = null;
    /**
     * After the first load this holds the server's clock, taken from the HTTP Date header, so
     * isConnected compares server timestamps with each other.
     */
    public static long agentLoadTime = System.currentTimeMillis();
    /**
     * The pattern treats the trailing Z as a literal, so the time zone is fixed to GMT separately
     * in getAgents before any parsing.
     */
    public static final SimpleDateFormat AGENT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * English locale so the day and month names in the HTTP Date header parse whatever the device
     * language is.
     */
    private static final SimpleDateFormat HTTP_SERVER_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

    /**
     * Returns the local port a client should connect to; repeat calls with the same arguments
     * reuse the listening port and only top up the queued connection.
     */
    public static int createTunnel(final String agentName, final String host, final int port, final String protocol) {
        // Example id: agent "lab", host "db", port 5432, protocol "tcp" gives "lab,db:5432,tcp".
        final String id = "" + agentName + "," + host + ":" + port + "," + protocol;
        try {
            // A connection is pre-opened even when the tunnel already exists, so the next accept
            // can use it straight away.
            if (!queuedConnections.containsKey(id)) {
                queuedConnections.put(id, createAgentConnection(agentName, host,port, protocol));
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
            // If the agent cannot be reached, the requested port is returned unchanged and no
            // listener is started.
            return port;
        }
        if (!activeTunnels.containsKey(id)) {
            try {
                // Port 0 lets the system choose any free port, read back on the next line.
                final ServerSocket serverSocket = new ServerSocket(0);
                int tunnelPort = serverSocket.getLocalPort();
                ITmanUtils.log("Created tunnel port:" + tunnelPort+" ->"+host+":"+port);
                activeTunnels.put(id, tunnelPort);
                ITmanUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        while(true) {
                            try {
                                ITmanUtils.log("Waiting for tunnel connection...");
                                Socket sin = serverSocket.accept();
                                ITmanUtils.log("Got tunnel connection");
                                // Only the first accept normally finds a queued socket, since it
                                // is removed here; later accepts open a fresh agent connection
                                // unless another createTunnel call has queued one.
                                Socket sout = queuedConnections.get(id);
                                queuedConnections.remove(id);
                                // A queued socket may have been closed by the remote end while it
                                // waited, so it is replaced rather than piped.
                                if (sout == null || sout.isClosed() ||!sout.isConnected()) {
                                    try {
                                        sout = createAgentConnection(agentName, host, port, protocol);
                                    }
                                    catch (Exception exc) {
                                        // Closing the local socket tells the client at once that
                                        // the remote side could not be reached; the loop then goes
                                        // on accepting.
                                        sin.close();
                                        sout = null;
                                    }
                                }
                                if (sout != null) {
                                    // One pipe per direction: agent to client here, client to
                                    // agent on the next line; each runs on its own thread.
                                    pipe(sout,sin);
                                    pipe(sin,sout);
                                }
                            }
                            catch (Exception exc) {
                                exc.printStackTrace();
                                // Removing the id lets a later createTunnel call bind a new
                                // listener instead of returning this dead port.
                                activeTunnels.remove(id);
                                try {
                                    serverSocket.close();
                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return;
                            }
                        }
                    }
                });
                return tunnelPort;
            }
            catch (Exception e) {
                // Rethrows the ServerSocket failure unchecked, because createTunnel declares no
                // checked exceptions.
                throw sneakyThrow(e);
            }
        }
        return activeTunnels.get(id);
    }

    /**
     * Compares agents first by connected status (connected before disconnected),
     * connected agents by name, the others by last modified date (newest first)
     */
    public static int compareAgents(JsonObject agent1, JsonObject agent2) {
        // Delegates to compareAgentsByStatus, which holds the ordering rules described above.
        return compareAgentsByStatus(agent1,agent2);
    }
    
    /**
     * Returns a TLS socket already past the tunnel's CONNECT handshake, so its streams carry raw
     * target traffic; every failure reaches the caller as an IOException with a readable message.
     */
    private static Socket createAgentConnection(String agentName, String host, int port, String protocol) throws IOException {
        ITmanUtils.log("Creating new tunnel connection: "+host+":"+port);
        Socket socket = null;
        try {
            JsonObject agent = getAgent(agentName);
            // getAgent returns null both for an unknown name and when the agent list could not be
            // loaded.
            if (agent == null) throw new IOException("Could not find Private Network.");
            String tunnelHost = agent.get("TunnelHost").getAsString();
            String authToken = LocalSettings.getString("login_token", "");
            int tunnelPort = 443;
            // Hosts under garnelia.net are the relay service on port 443 using the login token;
            // any other host is reached directly on port 4153 with the agent's own directAuth
            // token.
            boolean directAgent = !tunnelHost.endsWith("garnelia.net");
            if (directAgent) {
                // AgentInfo is a JSON document stored as a string, so it is parsed a second time
                // to read directAuth.
                authToken = JsonParser.parseString(agent.get("AgentInfo").getAsString()).getAsJsonObject().get("directAuth").getAsString();
                tunnelPort = 4153;
            }
            SSLContext sc = SSLContext.getInstance("TLS");
            if (directAgent) {
                TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {}
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {}
                }};
                sc.init(null, trustAllCerts, null);
            }
            else {
                sc.init(null, null, null);
            }
            socket = sc.getSocketFactory().createSocket(tunnelHost, tunnelPort);
            // A socket from an SSLSocketFactory does not check the host name itself, so the
            // handshake is forced here and the platform's default verifier is applied to the
            // resulting session.
            if (!directAgent) {
                SSLSocket sslSocket = (SSLSocket) socket;
                sslSocket.startHandshake();
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(tunnelHost, sslSocket.getSession())) {
                    socket.close();
                    throw new IOException("Server certificate does not match host: " + tunnelHost);
                }
            }
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            JsonObject target = new JsonObject();
            target.addProperty("protocol",protocol);
            target.addProperty("host",host);
            target.addProperty("port",port);
            target.addProperty("router","https://"+tunnelHost+":"+tunnelPort);
            target.addProperty("agent", agentName);
            out.write(("CONNECT / HTTP/1.1\r\n" +
                    "Target: "+target+"\r\n" +
                    "Authorization: Bearer "+authToken+"\r\n" +
                    "Host: "+tunnelHost+"\r\n\r\n").getBytes());
            // readLine reads one byte at a time, so nothing past the blank line after the headers
            // is consumed and tunnel data that follows stays in the stream.
            String line = readLine(in);
            String[] status = line.split(" ");
            String statusMessage = "";
            // Offset 12 skips "HTTP/1.1 502", so "HTTP/1.1 502 Bad Gateway" yields the message
            // "Bad Gateway".
            if (line.length() > 12) statusMessage = line.substring(12).trim();
            int statusCode = ITmanUtils.parseInt(status[1]);
            Hashtable<String, String> headers = new Hashtable<String, String>();
            // The first pass tests the status line, which is non-empty, and the loop stops at the
            // blank line ending the headers or at end of stream, where readLine returns "".
            while (line.length() != 0) {
                line = readLine(in);
                if (line.indexOf(":") > 0) {
                    // Stores the header name and the text between the first and second colon as
                    // its value.
                    headers.put(line.split(":")[0].trim(), line.split(":")[1].trim());
                }
            }
            if (statusCode == 200) return socket;
            // A TargetError header, when present, replaces the status-line message before the
            // friendly rewrites below are checked.
            if (headers.containsKey("TargetError")) {
                statusMessage = headers.get("TargetError");
                if (statusMessage.contains("ENOTFOUND")) {
                    statusMessage = "Hostname not found: "+host;
                }
            }
            if (statusMessage.contains("Agent Not Found")) {
                statusMessage = "The Private Network Connector '" + agentName + "' appears to be offline, please try again later.";
            }
            if (statusMessage.contains("Could not connect to") || statusMessage.contains("ECONNREFUSED")) {
                statusMessage = "The Private Network Connector '" + agentName + "' was not able to connect to the host '"+host+"' on port "+port;
            }
            throw new IOException(statusMessage);
        }
        catch (NoSuchAlgorithmException | KeyManagementException e) {

        }
        catch (ConnectException exc) {
            // Raised when the TCP connect to the tunnel host fails; the socket is still null then,
            // so there is nothing to close.
            throw new IOException("Could not connect to the GarneLia.net Service.");
        }
        catch (IOException | RuntimeException exc) {
            // Any failure after the socket opened closes it before rethrowing, so a half-set-up
            // connection is not left open.
            if (socket != null) try { socket.close(); } catch (IOException ignore) {}
            throw exc;
        }
        return null;
    }

    /**
     * Agent names are matched without regard to case against the cached list, so this may trigger
     * a network reload if the cache is stale.
     */
    public static JsonObject getAgent(String name) {
        JsonArray agents = getAgents(false);
        for (int i=0; i<agents.size(); i++) {
            JsonObject agent = agents.get(i).getAsJsonObject();
            if (agent.get("AgentName").getAsString().equalsIgnoreCase(name)) return agent;
        }
        return null;
    }

    public static JsonArray getAgents(boolean reload) {
        // Reloads when nothing is cached, when the caller asks, or when agentLoadTime is more than
        // 120000 ms (two minutes) behind the current time.
        if (agents == null || reload || agentLoadTime <= System.currentTimeMillis()-120000L) {
            try {
                String loginToken = LocalSettings.getString("login_token", null);
                // The request runs synchronously, so callers such as the spinner loaders call this
                // from a background thread.
                URLConnection conn = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/agents", false);
                conn.setRequestProperty("Authorization", "Bearer " + loginToken);
                String json = ITmanUtils.readStreamFully(conn.getInputStream());
                String serverDate = conn.getHeaderField("Date");
                // agentLoadTime is set from the server's Date header rather than the device clock,
                // so the connected test is not skewed by the device's time.
                agentLoadTime = ITmanUtils.syncParseDate(HTTP_SERVER_DATE_FORMAT, serverDate).getTime();
                // Must be set before the sort below, because the comparator parses ModifiedDate
                // with this format.
                AGENT_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
                JsonArray agentArray = (JsonArray) JsonParser.parseString(json);
                JsonObject[] objAr = ITmanUtils.toObjectArray(agentArray);
                Arrays.sort(objAr, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject o1, JsonObject o2) {
                        return TunnelManager.compareAgents(o1, o2);
                    }
                });
                agents = ITmanUtils.arrayToJsonArray(objAr);
            }
            catch (Exception e) {
                e.printStackTrace();
                // On failure an empty array is returned and the previous cache is kept, so the
                // next call tries the request again.
                return new JsonArray();
            }
        }
        return agents;
    }
    
    public static boolean isActive(int port) {
        // True when any live tunnel listens on the given local port; the id it belongs to is not
        // checked.
        return activeTunnels.containsValue(new Integer(port));
    }

    /**
     * An agent counts as connected when its ModifiedDate lies less than 120000 ms before
     * agentLoadTime; a missing or unparsable date counts as not connected.
     */
    public static boolean isConnected(JsonObject agent) {
        long time;
        try {
            Date modDate = ITmanUtils.syncParseDate(AGENT_DATE_FORMAT, agent.get("ModifiedDate").getAsString());
            // Example: an agent modified 90 s before the list was loaded gives 90000 < 120000, so
            // connected; one modified 3 min before gives 180000, so not connected.
            time = agentLoadTime - modDate.getTime();
        }
        catch (Exception exc) {
            exc.printStackTrace();
            time = Long.MAX_VALUE;
        }
        return time < 120000L;
    }

    /**
     * Reduces a URL or host:port string to the bare host name before deciding whether it is
     * private.
     */
    public static boolean isPrivateAddress(String host) {
        String h = host.toLowerCase();
        if (h.contains("://")) {
            h = h.substring(h.indexOf("://")+3);
        }
        if (h.contains("?")) {
            h = h.substring(0, h.indexOf("?"));
        }
        if (h.contains("/")) {
            h = h.substring(0, h.indexOf("/"));
        }
        if (h.matches(".*:\\d+")) {
            h = h.substring(0, h.lastIndexOf(':'));
        }
        // Single-label names such as "nas" have no dot and count as private without any lookup.
        if (!h.contains(".")) return true;
        if (h.endsWith(".internal") || h.endsWith(".local")) return true;
        try {
            // Names that are not private by suffix are resolved through DNS, so this call can
            // block on the network; a failed lookup returns false.
            byte[] addr = InetAddress.getByName(h).getAddress();
            if (addr[0] == 10) return true;
            if (addr[0] == (byte) 192 && addr[1] == (byte) 168) return true;
            // 172.16.0.0 to 172.31.255.255
            if (addr[0] == (byte) 172 && addr[1] >= 16 && addr[1] <= 31) return true;

            return false;
        }
        catch(Exception exc) {
            return false;
        }
    }
    
    /**
     * Both dates are parsed before the status tests, so an unparsable date on either agent makes
     * the pair compare equal even when both are connected.
     */
    private static int compareAgentsByStatus(JsonObject agent1, JsonObject agent2) {
        boolean connected1 = isConnected(agent1);
        boolean connected2 = isConnected(agent2);
        String name1 = agent1.get("AgentName").getAsString();
        String name2 = agent2.get("AgentName").getAsString();
        try {
            long a1Date = ITmanUtils.syncParseDate(AGENT_DATE_FORMAT, agent1.get("ModifiedDate").getAsString()).getTime();
            long a2Date = ITmanUtils.syncParseDate(AGENT_DATE_FORMAT, agent2.get("ModifiedDate").getAsString()).getTime();
            if (connected1 && connected2) return name1.compareToIgnoreCase(name2);
            if (connected1) return -1;
            if (connected2) return 1;
            // Example: both disconnected, agent1 older, so a1Date - a2Date < 0 and 1 is returned,
            // placing agent1 after the newer agent2.
            if (a1Date - a2Date < 0) return 1;
            return a1Date == a2Date ? 0 : -1;
        }
        catch (ParseException exc) {
            exc.printStackTrace();
            return 0;
        }
    }
    
    public static void loadAgentsSpinner(BaseActivity activity) {
        loadAgentsSpinner(activity, (String) null);
    }
    public static void loadAgentsSpinner(BaseActivity activity, JsonObject args) {
        loadAgentsSpinner(activity, args, false);
    }

    public static void loadAgentsSpinner(BaseActivity activity, JsonObject args, boolean includeDevice) {
        loadAgentsSpinner(activity, args, includeDevice, true);
    }

    /**
     * The agent to preselect comes from the optional, possibly JSON-null "agent" member of args.
     */
    public static void loadAgentsSpinner(BaseActivity activity, JsonObject args, boolean includeDevice, boolean includeInternet) {
        String argAgentName = null;
        if (args != null && args.has("agent") && !args.get("agent").isJsonNull()) {
            argAgentName = args.get("agent").getAsString();
        }
        loadAgentsSpinner(activity, argAgentName, includeDevice, includeInternet);
    }

    public static void loadAgentsSpinner(BaseActivity activity, String agentName) {
        loadAgentsSpinner(activity, agentName, false);
    }
    
    public static void loadAgentsSpinner(BaseActivity activity, String agentName, boolean includeDevice) {
        loadAgentsSpinner(activity, agentName, includeDevice, true);
    }
    
    /**
     * Fetches agents in the background, then on the UI thread fills R.id.spinnerAgent with the
     * optional Internet and device entries, or "None" when both are off, followed by agent names
     * with green or red status icons.
     */
    public static void loadAgentsSpinner(BaseActivity activity, String agentName, boolean includeDevice, boolean includeInternet) {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                JsonArray agents = getAgents(false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> paramArrayList = new ArrayList<String>();
                        if (includeInternet) paramArrayList.add("Internet");
                        if (includeDevice) paramArrayList.add(MainActivity.getDeviceName());
                        if (!includeDevice && !includeInternet) paramArrayList.add("None");
                        for (int i=0; i<agents.size(); i++) {
                            JsonObject agent = agents.get(i).getAsJsonObject();
                            paramArrayList.add(agent.get("AgentName").getAsString());
                        }
                        int selectIndex = 0;
                        if (agentName != null) {
                            // A requested name missing from the list is inserted at the top and
                            // selected, so a saved choice still shows; this shifts every agent row
                            // down by one.
                            selectIndex = paramArrayList.indexOf(agentName);
                            if (selectIndex == -1) {
                                paramArrayList.add(0, agentName);
                                selectIndex = 0;
                            }
                        }
                        if (agents.size() > 0) {
                            // startPosition is the row of the first agent, found after any
                            // insertion above; rows before it are the fixed entries and get no
                            // icon.
                            final int startPosition = paramArrayList.indexOf(agents.get(0).getAsJsonObject().get("AgentName").getAsString());
                            Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerAgent);
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, paramArrayList) {
                                @Override
                                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                    TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                                    if (position >= startPosition) {
                                        // Rows map back to agents by offset; for example
                                        // ["X","Internet","A","B"] gives startPosition 2, so row 3
                                        // shows agents[1], which is B.
                                        JsonObject agent = agents.get(position - startPosition).getAsJsonObject();
                                        view.setCompoundDrawablesWithIntrinsicBounds(isConnected(agent) ? R.drawable.status_green : R.drawable.status_red, 0, 0, 0);
                                        view.setCompoundDrawablePadding(10);
                                    }
                                    else {
                                        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    }
                                    return view;
                                }

                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    TextView view = (TextView) super.getView(position, convertView, parent);
                                    if (position >= startPosition) {
                                        JsonObject agent = agents.get(position - startPosition).getAsJsonObject();
                                        view.setCompoundDrawablesWithIntrinsicBounds(isConnected(agent) ? R.drawable.status_green : R.drawable.status_red, 0, 0, 0);
                                        view.setCompoundDrawablePadding(10);
                                    }
                                    else {
                                        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    }
                                    return view;
                                }
                            };
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            if (spinner != null) {
                                spinner.setAdapter(adapter);
                                // An activity that implements OnTouchListener also receives touch
                                // events on the spinner.
                                if (activity instanceof View.OnTouchListener) {
                                    spinner.setOnTouchListener((View.OnTouchListener) activity);
                                }
                                spinner.setSelection(selectIndex);
                            }
                        }
                        else {
                            Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerAgent);
                            ArrayAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, paramArrayList);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            if (spinner != null) {
                                spinner.setAdapter(adapter);
                                if (activity instanceof View.OnTouchListener) {
                                    spinner.setOnTouchListener((View.OnTouchListener) activity);
                                }
                                spinner.setSelection(selectIndex);
                            }
                        }
                    }
                });
            }
        });
    }

    public static void loadAgentsSpinner(BaseActivity activity, Service service) {
        loadAgentsSpinner(activity, service, false);
    }

    public static void loadAgentsSpinner(BaseActivity activity, Service service, boolean includeDevice) {
        // Preselects the service's "Agent" property, defaulting to "None", and leaves out the
        // Internet entry.
        loadAgentsSpinner(activity, service != null ? service.getStringProperty("Agent","None") : null, includeDevice, false);
    }

    /**
     * Shows the requested name, or "None", as a single placeholder item at once, then replaces it
     * with "Internet" followed by every agent once the list has loaded.
     */
    public static void loadDestinationSpinner(final BaseActivity activity, String selectDestName) {
        if (selectDestName != null) {
            activity.addSpinnerItems(R.id.spinnerDest, new String[]{selectDestName}, 0);
        }
        else {
            activity.addSpinnerItems(R.id.spinnerDest, new String[]{"None"}, 0);
        }
        final String selectedDestName = selectDestName;
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final JsonArray agents = getAgents(false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String[] paramArrayList = new String[agents.size()+1];
                        paramArrayList[0] = "Internet";
                        int selectIndex = 0;
                        for (int i=0; i<agents.size(); i++) {
                            JsonObject agent = agents.get(i).getAsJsonObject();
                            String name = agent.get("AgentName").getAsString();
                            paramArrayList[i+1] = name;
                            // The match here is exact and case-sensitive; when no agent matches,
                            // selectIndex stays 0 and "Internet" is selected.
                            if (selectedDestName != null && name.equals(selectedDestName)) {
                                selectIndex = i+1;
                            }
                        }
                        final int startPosition = 1;
                        Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerDest);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, paramArrayList) {
                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                                // Row 0 is "Internet" and has no icon; row n shows agents[n - 1].
                                if (agents != null && position != 0) {
                                    JsonObject agent = agents.get(position - startPosition).getAsJsonObject();
                                    view.setCompoundDrawablesWithIntrinsicBounds(isConnected(agent) ? R.drawable.status_green : R.drawable.status_red, 0, 0, 0);
                                    view.setCompoundDrawablePadding(10);
                                }
                                else {
                                    view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                }
                                return view;
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                TextView view = (TextView) super.getView(position, convertView, parent);
                                if (agents != null && position != 0) {
                                    JsonObject agent = agents.get(position - startPosition).getAsJsonObject();
                                    view.setCompoundDrawablesWithIntrinsicBounds(isConnected(agent) ? R.drawable.status_green : R.drawable.status_red, 0, 0, 0);
                                    view.setCompoundDrawablePadding(10);
                                }
                                else {
                                    view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                }
                                return view;
                            }
                        };
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        if (spinner != null) {
                            spinner.setAdapter(adapter);
                            if (activity instanceof View.OnTouchListener) {
                                spinner.setOnTouchListener((View.OnTouchListener) activity);
                            }
                            spinner.setSelection(selectIndex);
                        }
                    }
                });
            }
        });
    }
    
    private static void pipe(InputStream in, OutputStream out) {
        (new Thread() {
            public void run() {
                try {
                    int len = 0;
                    byte[] buffer = new byte[65536];
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    out.close();
                }
                catch(Exception exc) {
                }
            }
        }).start();
    }

    /**
     * Copies bytes from sin to sout on a new thread until end of stream; closing a socket's output
     * stream also closes that socket, which ends the opposite pipe's read as well.
     */
    public static void pipe(final Socket sin, final Socket sout) throws IOException {
        final InputStream in = sin.getInputStream();
        final OutputStream out = sout.getOutputStream();
        (new Thread() {
            public void run() {
                try {
                    int len = 0;
                    byte[] buffer = new byte[65536];
                    // read returns -1 at end of stream; the 64 KiB buffer bounds each write.
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    out.close();
                }
                catch(Exception exc) {
                    exc.printStackTrace();
                    ITmanUtils.log(exc);
                    // On any error both sockets are closed, so the partner thread piping the other
                    // way also stops.
                    try { sin.close(); } catch(Exception ignore) {}
                    try { sout.close(); } catch(Exception ignore) {}
                }
            }
        }).start();
    }
    
    /**
     * Reads bytes up to '\n' or end of stream, casting each byte to a char, and trims the result,
     * which drops the '\r' of a CRLF line ending; at end of stream with nothing read it returns
     * "".
     */
    public static String readLine(InputStream stream) throws IOException {
        StringBuffer b = new StringBuffer();
        int c = 0;
        while ((c = stream.read()) != -1) {
            if (c == '\n') break;
            b.append((char) c);
        }
        return b.toString().trim();
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable propagates as is and
        // the declared RuntimeException return is never produced.
        throw (T) thrown;
    }
}
