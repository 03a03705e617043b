// Stands for a custom JSON service, and for the vendor's AWS, Google Workspace and Office 365 admin APIs, which answer in the same screen format (CustomServiceActivity); also their OAuth sign-in (/authorize/, /token/).
package net.garnelia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1 that manages a list of user accounts. GET / is the list screen
 * (fields, items, actions, item actions, text; 5 items a page with "moreurl"), GET /user/NAME one
 * user's screen, and the actions change the list: POST /add (input=NAME), POST /user/NAME (delete),
 * POST /user/NAME/disable, POST /settings (the form), GET /export (a file); GET /links lists the
 * links set in {@link #links} (ssh://, telnet://, vnc://, rdp://) as items. The caller must
 * authenticate as set: Basic login:password, "BASIC" access key:secret key (AWS), or a Bearer
 * access token from the OAuth sign-in (GET /token/?code= or ?refresh_token=). A missing or wrong
 * credential gets 401; an OAuth grant that was revoked gets 403.
 */
public class CustomJsonService {
	private HttpServer server;

	/** "Basic", "BASIC" (AWS access keys) or "Bearer" (OAuth). */
	public String authScheme = "Basic";
	/** login:password, or accesskey:secretkey. */
	public String credentials = "admin:secret";
	/** OAuth: codes handed out by /authorize/, the current access token, and the refresh token. */
	public final List<String> codes = new ArrayList<>();
	public String accessToken;
	public String refreshToken;
	public boolean grantRevoked = false;
	public final String login = "admin@example.org";

	public final Map<String, JsonObject> users = new LinkedHashMap<>();
	public String domain = "example.org";
	public final List<String> requests = new ArrayList<>();
	public final List<String> links = new ArrayList<>();
	private String cookie;

	public CustomJsonService() {
		for (String name : new String[] { "alice", "bob", "carol", "dave", "erin", "frank", "grace" }) addUser(name);
	}

	private void addUser(String name) {
		JsonObject user = new JsonObject();
		user.addProperty("name", name);
		user.addProperty("enabled", true);
		users.put(name, user);
	}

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

	/** A code as the provider's sign-in page would put on its redirect. */
	public synchronized String issueCode() {
		String code = UUID.randomUUID().toString();
		codes.add(code);
		return code;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
				route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), parseForm(ex.getRequestURI().getRawQuery()), parseForm(body));
			}
		} catch (Exception e) {
			e.printStackTrace();
			JsonObject error = new JsonObject();
			error.addProperty("error", e.toString());
			send(ex, 500, error);
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String method, String path, Map<String, String> query, Map<String, String> form) throws IOException {
		if (path.equals("/authorize/")) {
			byte[] page = ("<html><body><a href=\"" + query.get("redirect_uri") + "?code=" + issueCode() + "\">Allow</a></body></html>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			return;
		}
		if (path.equals("/token/")) {
			token(ex, query);
			return;
		}
		if (!authorized(ex)) {
			if (grantRevoked) {
				JsonObject error = new JsonObject();
				error.addProperty("error", "invalid_grant");
				send(ex, 403, error);
			} else {
				send(ex, 401, new JsonObject());
			}
			return;
		}
		if (cookie == null) cookie = UUID.randomUUID().toString();
		ex.getResponseHeaders().set("x-garnelia-cookie", cookie);

		String[] parts = path.split("/");
		if (method.equals("GET") && path.equals("/")) {
			send(ex, 200, listScreen(pageNumber(query.get("page")), query.get("search")));
		} else if (method.equals("POST") && path.equals("/add")) {
			String name = form.get("input");
			if (users.containsKey(name)) {
				send(ex, 200, message("User " + name + " already exists.", false));
			} else {
				addUser(name);
				send(ex, 200, message("User " + name + " added.", true));
			}
		} else if (method.equals("POST") && path.equals("/settings")) {
			domain = form.get("Domain");
			JsonObject reply = new JsonObject();
			reply.addProperty("refresh", true);
			send(ex, 200, reply);
		} else if (method.equals("GET") && path.equals("/links")) {
			JsonObject screen = new JsonObject();
			screen.addProperty("title", "Links");
			JsonArray items = new JsonArray();
			for (String link : links) {
				JsonObject item = new JsonObject();
				item.addProperty("title", link);
				item.addProperty("url", link);
				items.add(item);
			}
			screen.add("items", items);
			send(ex, 200, screen);
		} else if (method.equals("GET") && path.equals("/export")) {
			StringBuilder csv = new StringBuilder("name,enabled\n");
			for (JsonObject user : users.values()) csv.append(user.get("name").getAsString()).append(',').append(user.get("enabled").getAsBoolean()).append('\n');
			JsonObject reply = new JsonObject();
			reply.addProperty("filename", "users.csv");
			reply.addProperty("contentType", "text/csv");
			reply.addProperty("file", Base64.getEncoder().encodeToString(csv.toString().getBytes(StandardCharsets.UTF_8)));
			send(ex, 200, reply);
		} else if (parts.length >= 3 && parts[1].equals("user") && users.containsKey(parts[2])) {
			JsonObject user = users.get(parts[2]);
			if (method.equals("GET") && parts.length == 3) {
				send(ex, 200, userScreen(user));
			} else if (method.equals("POST") && parts.length == 3) {
				// An item action posts to the item's own url: delete
				users.remove(parts[2]);
				JsonObject reply = new JsonObject();
				reply.addProperty("refresh", true);
				send(ex, 200, reply);
			} else if (method.equals("POST") && parts.length == 4 && parts[3].equals("disable")) {
				user.addProperty("enabled", false);
				JsonObject reply = message(parts[2] + " disabled.", false);
				reply.addProperty("close", true);
				reply.addProperty("refresh", true);
				send(ex, 200, reply);
			} else {
				send(ex, 404, new JsonObject());
			}
		} else {
			send(ex, 404, new JsonObject());
		}
	}

	private static int pageNumber(String page) {
		try {
			return page == null ? 1 : Integer.parseInt(page);
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	private boolean authorized(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null) return false;
		if (authScheme.equals("Bearer"))
			return !grantRevoked && accessToken != null && header.equals("Bearer " + accessToken);
		return header.equals(authScheme + " " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
	}

	private void token(HttpExchange ex, Map<String, String> query) throws IOException {
		boolean valid = (query.containsKey("code") && codes.remove(query.get("code")))
				|| (query.containsKey("refresh_token") && !grantRevoked && query.get("refresh_token").equals(refreshToken));
		if (!valid || query.get("redirect_uri") == null) {
			JsonObject error = new JsonObject();
			error.addProperty("error", "invalid_grant");
			error.addProperty("error_description", "The code or refresh token is not valid.");
			send(ex, query.containsKey("refresh_token") ? 403 : 400, error);
			return;
		}
		grantRevoked = false;
		accessToken = UUID.randomUUID().toString();
		refreshToken = UUID.randomUUID().toString();
		JsonObject reply = new JsonObject();
		reply.addProperty("access_token", accessToken);
		reply.addProperty("refresh_token", refreshToken);
		reply.addProperty("login", login);
		send(ex, 200, reply);
	}

	private JsonObject listScreen(int page, String search) {
		JsonObject screen = new JsonObject();
		screen.addProperty("title", "Users");
		screen.addProperty("search", true);
		JsonArray fields = new JsonArray();
		fields.add(field("Domain", domain, true));
		fields.add(field("Users", String.valueOf(users.size()), false));
		screen.add("fields", fields);

		List<JsonObject> matching = new ArrayList<>();
		for (JsonObject user : users.values())
			if (search == null || user.get("name").getAsString().contains(search)) matching.add(user);
		JsonArray items = new JsonArray();
		int first = (page - 1) * 5;
		for (int i = first; i < Math.min(first + 5, matching.size()); i++) {
			String name = matching.get(i).get("name").getAsString();
			JsonObject item = new JsonObject();
			item.addProperty("title", name + (matching.get(i).get("enabled").getAsBoolean() ? "" : " (disabled)"));
			item.addProperty("url", "user/" + name);
			items.add(item);
		}
		screen.add("items", items);
		if (first + 5 < matching.size()) screen.addProperty("moreurl", "/?page=" + (page + 1) + (search == null ? "" : "&search=" + search));

		JsonArray actions = new JsonArray();
		actions.add(action("Add User", "input", "/add", null, null));
		actions.add(action("Save", "submit", "/settings", null, null));
		actions.add(action("Export", null, "/export", "GET", null));
		screen.add("actions", actions);
		JsonArray itemActions = new JsonArray();
		itemActions.add(action("Details", null, null, "GET", null));
		itemActions.add(action("Delete", null, null, null, "Delete <title>?"));
		screen.add("itemactions", itemActions);
		screen.addProperty("text", users.size() + " users in " + domain);
		return screen;
	}

	private JsonObject userScreen(JsonObject user) {
		String name = user.get("name").getAsString();
		JsonObject screen = new JsonObject();
		screen.addProperty("title", name);
		JsonArray fields = new JsonArray();
		fields.add(field("Name", name, false));
		fields.add(field("Enabled", String.valueOf(user.get("enabled").getAsBoolean()), false));
		screen.add("fields", fields);
		JsonArray actions = new JsonArray();
		actions.add(action("Disable", null, "/user/" + name + "/disable", null, null));
		screen.add("actions", actions);
		return screen;
	}

	private static JsonObject field(String name, String value, boolean editable) {
		JsonObject field = new JsonObject();
		field.addProperty("name", name);
		field.addProperty("value", value);
		field.addProperty("editable", editable);
		field.addProperty("datatype", "text");
		return field;
	}

	private static JsonObject action(String name, String type, String url, String method, String confirm) {
		JsonObject action = new JsonObject();
		action.addProperty("name", name);
		if (type != null) action.addProperty("type", type);
		if (url != null) action.addProperty("url", url);
		if (method != null) action.addProperty("method", method);
		if (confirm != null) action.addProperty("confirm", confirm);
		return action;
	}

	private static JsonObject message(String text, boolean refresh) {
		JsonObject reply = new JsonObject();
		reply.addProperty("message", text);
		if (refresh) reply.addProperty("refresh", true);
		return reply;
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> map = new LinkedHashMap<>();
		if (text == null || text.isEmpty()) return map;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, JsonObject json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
