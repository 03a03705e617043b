// Stands for a server with a web interface that a "web" service opens in BrowserActivity: a guest book page with a form, served over plain HTTP on 127.0.0.1.
package net.garnelia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * GET / answers the guest book page (its entries and a form); POST /sign with name=... adds an
 * entry and answers the page again. The first answer sets a session cookie; requests are recorded
 * with the cookie they carried. (Plain sockets, so the header names go out exactly as written.)
 */
public class WebPageServer {
	private ServerSocket server;
	public final List<String> entries = new ArrayList<>();
	/** "METHOD path cookie" of each request. */
	public final List<String> requests = new ArrayList<>();
	private final String session = UUID.randomUUID().toString();

	public synchronized void start() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					handle(socket);
				} catch (IOException e) {
					if (!server.isClosed()) e.printStackTrace();
				}
			}
		}, "WebPageServer");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		try {
			if (server != null) server.close();
		} catch (IOException ignored) {
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getLocalPort() + "/";
	}

	public String sessionCookie() {
		return "session=" + session;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') if (c != '\r') line.write(c);
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private void handle(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		String[] requestLine = readLine(in).split(" ");
		if (requestLine.length < 2) return;
		Map<String, String> headers = new LinkedHashMap<>();
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
		}
		int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
		String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
		String method = requestLine[0], path = requestLine[1];

		int status = 200;
		StringBuilder page = new StringBuilder();
		synchronized (this) {
			requests.add(method + " " + path + " " + headers.get("cookie"));
			if (method.equals("POST") && path.equals("/sign")) {
				for (String pair : body.split("&"))
					if (pair.startsWith("name=")) entries.add(URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8));
			} else if (!path.equals("/")) {
				status = 404;
			}
			if (status == 200) {
				page.append("<html><head><title>Guest Book</title></head><body><ul>");
				for (String entry : entries) page.append("<li>").append(entry.replace("&", "&amp;").replace("<", "&lt;")).append("</li>");
				page.append("</ul><form method=\"post\" action=\"/sign\"><input name=\"name\"><input type=\"submit\"></form></body></html>");
			} else {
				page.append("<html><body>Not found</body></html>");
			}
		}
		byte[] bytes = page.toString().getBytes(StandardCharsets.UTF_8);
		StringBuilder response = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n");
		response.append("Content-Type: text/html; charset=utf-8\r\n");
		response.append("Content-Length: ").append(bytes.length).append("\r\n");
		if (!sessionCookie().equals(headers.get("cookie"))) response.append("Set-Cookie: ").append(sessionCookie()).append("; Path=/\r\n");
		response.append("Connection: close\r\n\r\n");
		OutputStream out = socket.getOutputStream();
		out.write(response.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}
}
