// Stands for a server with a web interface that a "web" service opens in BrowserActivity: a guest book page with a form, served over plain HTTP on 127.0.0.1.
package net.garnelia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * GET / answers the guest book page (its entries and a form); POST /sign with name=... adds an
 * entry and answers the page again. The first answer sets a session cookie; requests are recorded
 * with the cookie they carried.
 */
public class WebPageServer {
	private HttpServer server;
	public final List<String> entries = new ArrayList<>();
	/** "METHOD path cookie" of each request. */
	public final List<String> requests = new ArrayList<>();
	private final String session = UUID.randomUUID().toString();

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		if (server != null) server.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public String sessionCookie() {
		return "session=" + session;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = ex.getRequestURI().getPath();
			synchronized (this) {
				requests.add(ex.getRequestMethod() + " " + path + " " + ex.getRequestHeaders().getFirst("Cookie"));
				if (ex.getRequestMethod().equals("POST") && path.equals("/sign")) {
					for (String pair : body.split("&"))
						if (pair.startsWith("name=")) entries.add(URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8));
				} else if (!path.equals("/")) {
					send(ex, 404, "<html><body>Not found</body></html>");
					return;
				}
				if (!sessionCookie().equals(ex.getRequestHeaders().getFirst("Cookie")))
					ex.getResponseHeaders().add("Set-Cookie", sessionCookie() + "; Path=/");
				StringBuilder page = new StringBuilder("<html><head><title>Guest Book</title></head><body><ul>");
				for (String entry : entries) page.append("<li>").append(entry.replace("<", "&lt;")).append("</li>");
				page.append("</ul><form method=\"post\" action=\"/sign\"><input name=\"name\"><input type=\"submit\"></form></body></html>");
				send(ex, 200, page.toString());
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String html) throws IOException {
		byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
