// Stand-in for an agent ("Private Network Connector") with its network tools: TLS CONNECT on <address>:4153 as the app's direct agent connection, and its own WSS /ping, /traceroute and /speedtest, run on this machine.
package net.garnelia.stubs;

import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The agent end takes "CONNECT /" with a Target {host, port} and the agent's directAuth as Bearer
 * token; a target of localhost:4153 is the agent itself (its tools), any other is piped to.
 * Each tools connection runs one job named by its path: ping and traceroute run the machine's ping
 * (iputils) and report each probe as the agent does; the speed test times real transfers over a
 * loopback socket. A "stop" message ends the job. Paths asked for are kept for the tests.
 */
public class AgentToolsServer extends WebSocketServer {
    private static final Pattern REPLY = Pattern.compile("from ([^ :]+)(?: \\(([^)]+)\\))?:? .*?(?:ttl=(\\d+) )?time=([0-9.]+)");
    private static final Pattern EXCEEDED = Pattern.compile("[Ff]rom ([^ :]+)(?: \\(([^)]+)\\))?.*Time to live exceeded");

    public final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    private final Map<WebSocket, Boolean> stopped = Collections.synchronizedMap(new HashMap<>());

    public AgentToolsServer() throws Exception {
        super(new InetSocketAddress("127.0.0.1", 0));
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(RedfishBoard.selfSignedContext()));
        setReuseAddr(true);
    }

    /** Starts and waits until the port is bound. */
    public int startAndWait() throws InterruptedException {
        start();
        for (int i = 0; i < 200 && getPort() == 0; i++) Thread.sleep(10);
        return getPort();
    }

    private javax.net.ssl.SSLServerSocket agentSocket;
    /** Targets the agent end was asked to reach, as "host:port". */
    public final List<String> targets = Collections.synchronizedList(new ArrayList<>());

    /** Opens the agent end on address:4153, answering only the given directAuth token. */
    public void startAgent(String address, String directAuth) throws Exception {
        agentSocket = (javax.net.ssl.SSLServerSocket) RedfishBoard.selfSignedContext().getServerSocketFactory().createServerSocket();
        agentSocket.setReuseAddress(true);
        agentSocket.bind(new InetSocketAddress(InetAddress.getByName(address), 4153));
        Thread t = new Thread(() -> {
            while (!agentSocket.isClosed()) {
                try {
                    Socket client = agentSocket.accept();
                    new Thread(() -> agentConnect(client, directAuth), "agent-connect").start();
                } catch (Exception e) {
                    // closed
                }
            }
        }, "agent-end");
        t.setDaemon(true);
        t.start();
    }

    public void stopAll() throws Exception {
        if (agentSocket != null) agentSocket.close();
        stop(1000);
    }

    private static String line(InputStream in) throws java.io.IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.append((char) c);
        return b.toString();
    }

    private void agentConnect(Socket client, String directAuth) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String request = line(in);
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            if (!request.startsWith("CONNECT ") || !("Bearer " + directAuth).equals(headers.get("authorization"))) {
                out.write("HTTP/1.1 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                client.close();
                return;
            }
            JsonObject target = com.google.gson.JsonParser.parseString(headers.get("target")).getAsJsonObject();
            String host = target.get("host").getAsString();
            int port = target.get("port").getAsInt();
            targets.add(host + ":" + port);
            boolean self = port == 4153 && (host.equals("localhost") || host.equals("127.0.0.1"));
            Socket upstream = new Socket(self ? "127.0.0.1" : host, self ? getPort() : port);
            out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            pipe(upstream.getInputStream(), out, client, upstream);
            pipe(in, upstream.getOutputStream(), upstream, client);
        } catch (Exception e) {
            try {
                client.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void pipe(InputStream from, OutputStream to, Socket a, Socket b) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[16384];
            try {
                for (int n; (n = from.read(buf)) > 0; ) {
                    to.write(buf, 0, n);
                    to.flush();
                }
            } catch (Exception ignored) {
            } finally {
                try { a.close(); } catch (Exception ignored) { }
                try { b.close(); } catch (Exception ignored) { }
            }
        }, "agent-pipe");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        paths.add(resource);
        URI uri = URI.create(resource);
        Map<String, String> q = new HashMap<>();
        if (uri.getRawQuery() != null)
            for (String kv : uri.getRawQuery().split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        stopped.put(conn, false);
        Thread job = new Thread(() -> {
            try {
                switch (uri.getPath()) {
                    case "/ping": ping(conn, q); break;
                    case "/traceroute": traceroute(conn, q); break;
                    case "/speedtest": speedtest(conn, q); break;
                    default: conn.close(1008, "unknown path " + uri.getPath());
                }
            } catch (Exception e) {
                if (conn.isOpen()) conn.close(1011, String.valueOf(e.getClass().getSimpleName()));
            }
        }, "agent-job");
        job.setDaemon(true);
        job.start();
    }

    private boolean running(WebSocket conn) {
        return conn.isOpen() && !Boolean.TRUE.equals(stopped.get(conn));
    }

    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) out.append(line).append('\n');
        }
        p.waitFor();
        return out.toString();
    }

    private void ping(WebSocket conn, Map<String, String> q) throws Exception {
        InetAddress target = InetAddress.getByName(q.get("host"));
        JsonObject start = new JsonObject();
        start.addProperty("ip", target.getHostAddress());
        start.addProperty("host", q.get("host"));
        conn.send(start.toString());
        int count = Integer.parseInt(q.getOrDefault("count", "4"));
        int timeoutSec = Math.max(1, Integer.parseInt(q.getOrDefault("timeout", "1000")) / 1000);
        int bytes = Integer.parseInt(q.getOrDefault("bytes", "56"));
        for (int i = 0; i < count && running(conn); i++) {
            List<String> cmd = new ArrayList<>(List.of("ping", "-n", "-c", "1", "-W", "" + timeoutSec));
            if (bytes > 0) { cmd.add("-s"); cmd.add("" + bytes); }
            if (!"true".equals(q.get("fragment"))) { cmd.add("-M"); cmd.add("do"); }
            cmd.add(target.getHostAddress());
            Matcher m = REPLY.matcher(run(cmd.toArray(new String[0])));
            JsonObject r = new JsonObject();
            if (m.find()) {
                r.addProperty("success", true);
                r.addProperty("ip", m.group(2) != null ? m.group(2) : m.group(1));
                r.addProperty("host", q.get("host"));
                r.addProperty("time", Math.round(Double.parseDouble(m.group(4))));
                r.addProperty("size", bytes);
            } else {
                r.addProperty("success", false);
                r.addProperty("reason", "Request timed out.");
            }
            if (running(conn)) conn.send(r.toString());
            Thread.sleep(200);
        }
        if (conn.isOpen()) conn.close();
    }

    private void traceroute(WebSocket conn, Map<String, String> q) throws Exception {
        InetAddress target = InetAddress.getByName(q.get("host"));
        JsonObject start = new JsonObject();
        start.addProperty("ip", target.getHostAddress());
        start.addProperty("host", q.get("host"));
        conn.send(start.toString());
        int maxTtl = Integer.parseInt(q.getOrDefault("maxttl", "30"));
        int wait = Math.max(1, Integer.parseInt(q.getOrDefault("wait", "1")));
        for (int ttl = 1; ttl <= maxTtl && running(conn); ttl++) {
            String out = run("ping", "-n", "-c", "1", "-t", "" + ttl, "-W", "" + wait, target.getHostAddress());
            JsonObject r = new JsonObject();
            r.addProperty("ttl", ttl);
            Matcher reply = REPLY.matcher(out), hop = EXCEEDED.matcher(out);
            boolean reached = reply.find();
            if (reached || hop.find()) {
                Matcher m = reached ? reply : hop;
                String ip = m.group(2) != null ? m.group(2) : m.group(1);
                r.addProperty("success", true);
                r.addProperty("ip", ip);
                r.addProperty("host", "true".equals(q.get("resolve")) ? InetAddress.getByName(ip).getHostName() : null);
                r.addProperty("time", reached ? Double.parseDouble(reply.group(4)) : null);
            } else {
                r.addProperty("success", false);
            }
            conn.send(r.toString());
            if (reached) break;
        }
        if (conn.isOpen()) conn.close();
    }

    /** Megabits per second moved through a loopback socket for the given time in one direction. */
    private static double transfer(long millis) throws Exception {
        try (ServerSocket sink = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            long[] received = {0};
            Thread reader = new Thread(() -> {
                try (Socket s = sink.accept(); InputStream in = s.getInputStream()) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) received[0] += n;
                } catch (Exception ignored) {
                }
            });
            reader.start();
            long start = System.nanoTime();
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), sink.getLocalPort()); OutputStream out = s.getOutputStream()) {
                byte[] buf = new byte[65536];
                while ((System.nanoTime() - start) / 1000000 < millis) out.write(buf);
            }
            reader.join();
            double seconds = (System.nanoTime() - start) / 1e9;
            return received[0] * 8 / 1e6 / seconds;
        }
    }

    private void speedtest(WebSocket conn, Map<String, String> q) throws Exception {
        long maxTime = Long.parseLong(q.getOrDefault("maxtime", "10000"));
        long step = Math.max(50, Math.min(500, maxTime / 20));
        long t0 = System.nanoTime();
        String server = q.get("server");
        if (server != null) InetAddress.getByName(server);
        double ping = (System.nanoTime() - t0) / 1e6;
        JsonObject best = new JsonObject();
        best.addProperty("bestPing", String.valueOf(ping));
        best.addProperty("sponsor", server != null ? server : "Loopback");
        best.addProperty("name", InetAddress.getLoopbackAddress().getHostName());
        conn.send(best.toString());
        double down = 0, up = 0;
        for (int i = 0; i < 3 && running(conn); i++) {
            down = transfer(step);
            JsonObject d = new JsonObject();
            d.addProperty("download", String.valueOf(down));
            conn.send(d.toString());
        }
        for (int i = 0; i < 3 && running(conn); i++) {
            up = transfer(step);
            JsonObject u = new JsonObject();
            u.addProperty("upload", String.valueOf(up));
            conn.send(u.toString());
        }
        if (!running(conn)) return;
        JsonObject speeds = new JsonObject();
        speeds.addProperty("download", String.format("%.2f", down));
        speeds.addProperty("upload", String.format("%.2f", up));
        JsonObject done = new JsonObject();
        done.add("speeds", speeds);
        conn.send(done.toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if ("stop".equals(message)) stopped.put(conn, true);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        stopped.put(conn, true);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
