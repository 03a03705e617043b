// Stands for the customer's private network agent (the app's direct agent connection): TLS on 127.0.0.1:4153 answering CONNECT with a Target header by piping to that host and port, and the agent's own /uninstall.
package net.garnelia.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLServerSocket;

/**
 * Accepts TLS connections on 127.0.0.1 (port 4153, the one the app uses for a direct agent). A
 * "CONNECT / HTTP/1.1" with a Target header {protocol, host, port, agent} and the agent's directAuth
 * as Bearer token is answered with 200, then bytes are piped both ways to the target. A POST to
 * /uninstall with a login token uninstalls the agent.
 */
public class AgentRelay {
	public static final int PORT = 4153;

	private final VendorApiServer api;
	private SSLServerSocket serverSocket;
	private volatile boolean running;
	/** Connections piped so far, as "agent host:port". */
	public final java.util.List<String> connections = new java.util.concurrent.CopyOnWriteArrayList<>();

	public AgentRelay(VendorApiServer api) {
		this.api = api;
		api.relay = this;
	}

	public String host() {
		return "127.0.0.1";
	}

	public boolean isRunning() {
		return running;
	}

	public void start() throws Exception {
		serverSocket = (SSLServerSocket) SelfSignedTls.serverContext().getServerSocketFactory().createServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName(host()), PORT));
		running = true;
		Thread acceptor = new Thread(() -> {
			while (running) {
				try {
					Socket client = serverSocket.accept();
					new Thread(() -> serve(client), "agent-relay-client").start();
				} catch (IOException e) {
					if (running) e.printStackTrace();
				}
			}
		}, "agent-relay");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException {
		running = false;
		if (serverSocket != null) serverSocket.close();
	}

	private void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			String requestLine = readLine(in);
			Map<String, String> headers = new LinkedHashMap<>();
			for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			String token = bearer(headers.get("authorization"));

			if (requestLine.startsWith("CONNECT ")) {
				JsonObject target = JsonParser.parseString(headers.getOrDefault("target", "{}")).getAsJsonObject();
				String agent = target.has("agent") ? target.get("agent").getAsString() : null;
				String auth = agent == null ? null : api.agentAuth(agent);
				if (auth == null) {
					reply(out, "404 Agent Not Found", "");
					client.close();
					return;
				}
				if (!auth.equals(token)) {
					reply(out, "401 Unauthorized", "");
					client.close();
					return;
				}
				Socket upstream;
				try {
					upstream = new Socket();
					upstream.connect(new InetSocketAddress(target.get("host").getAsString(), target.get("port").getAsInt()), 10000);
				} catch (IOException e) {
					reply(out, "502 Bad Gateway", "TargetError: ECONNREFUSED " + target.get("host").getAsString() + ":" + target.get("port").getAsInt() + "\r\n");
					client.close();
					return;
				}
				connections.add(agent + " " + target.get("host").getAsString() + ":" + target.get("port").getAsInt());
				reply(out, "200 OK", "");
				pipe(upstream.getInputStream(), out, client, upstream);
				pipe(in, upstream.getOutputStream(), upstream, client);
				return;
			}

			if (requestLine.startsWith("POST /uninstall ")) {
				int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
				byte[] body = in.readNBytes(length);
				JsonObject agentObj = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
				boolean done = api.uninstallAgent(token, agentObj.get("AgentName").getAsString());
				String json = done ? "{}" : "{\"Message\":\"Not allowed\"}";
				reply(out, done ? "200 OK" : "403 Forbidden", "Content-Type: application/json\r\nContent-Length: " + json.length() + "\r\nConnection: close\r\n");
				out.write(json.getBytes(StandardCharsets.UTF_8));
				out.flush();
				client.close();
				return;
			}
			reply(out, "400 Bad Request", "Connection: close\r\n");
			client.close();
		} catch (Exception e) {
			try {
				client.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static String bearer(String authorization) {
		if (authorization == null) return null;
		return authorization.regionMatches(true, 0, "Bearer ", 0, 7) ? authorization.substring(7).trim() : authorization;
	}

	private static void reply(OutputStream out, String status, String headers) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') line.write(c);
		return line.toString(StandardCharsets.UTF_8);
	}

	private static void pipe(InputStream from, OutputStream to, Socket fromSocket, Socket toSocket) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[8192];
			try {
				int n;
				while ((n = from.read(buffer)) > 0) {
					to.write(buffer, 0, n);
					to.flush();
				}
			} catch (IOException ignored) {
			} finally {
				try {
					fromSocket.close();
					toSocket.close();
				} catch (IOException ignored) {
				}
			}
		}, "agent-relay-pipe");
		thread.setDaemon(true);
		thread.start();
	}
}
