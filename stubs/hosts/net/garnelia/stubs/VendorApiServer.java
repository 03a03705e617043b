// Stands for the vendor's cloud API (HTTPS JSON): login and two-step, account, customer and licences, settings, services, monitors, audit log, agents, sign-up and feedback.
package net.garnelia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * An HTTPS JSON server on 127.0.0.1 that keeps what it is sent (accounts, settings, services,
 * monitors, audit entries, agents, invites) in memory and answers from it. The customer is always
 * expired and unpaid.
 */
public class VendorApiServer {
	private static final String ISO_MS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static final SecureRandom RANDOM = new SecureRandom();

	private HttpsServer server;

	/** Accounts by lower-case e-mail: loginId, username, password, role, names, two-step state. */
	public final Map<String, JsonObject> accounts = new LinkedHashMap<>();
	/** Login tokens to the e-mail they belong to. */
	public final Map<String, String> tokens = new LinkedHashMap<>();
	/** Two-step temporary tokens to e-mail, and the last code sent to each e-mail. */
	public final Map<String, String> tempTokens = new LinkedHashMap<>();
	public final Map<String, String> sentCodes = new LinkedHashMap<>();
	/** Secrets handed out by GET /login/twostep, by e-mail, until confirmed. */
	public final Map<String, String> pendingKeys = new LinkedHashMap<>();
	public final Map<String, JsonArray> userSettings = new LinkedHashMap<>();
	public final JsonArray customerSettings = new JsonArray();
	/** The customer's name, which its administrator may change (POST /customer). */
	public String customerName = "Stand-in Customer";
	public final JsonArray services = new JsonArray();
	/** Monitors, their responses and events (GET/POST/DELETE /monitor, /monitor2, /monitor/*, /monitorresponse). */
	public final MonitorApi monitorApi = new MonitorApi();
	public final JsonArray monitors = monitorApi.monitors;
	public final JsonArray auditLog = new JsonArray();
	public final JsonArray agents = new JsonArray();
	public final JsonArray invites = new JsonArray();
	public final JsonArray passwordResets = new JsonArray();
	public final JsonArray testRegistrations = new JsonArray();
	public final JsonArray suggestions = new JsonArray();
	public final JsonArray purchases = new JsonArray();
	/** While set, uploads of user settings (POST /settings) wait for it: a test holds one under way. */
	public volatile java.util.concurrent.CountDownLatch settingsUploads;
	/** The relay that stands for the customer's agents; its agents count as connected. */
	public AgentRelay relay;

	private int nextId = 1;

	public synchronized void start() throws Exception {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SelfSignedTls.serverContext()));
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		if (server != null) server.stop(0);
	}

	/** The base URL to give the app as its API server. */
	public String url() {
		return "https://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Adds an account; the first one of the customer is its administrator (role 1). */
	public synchronized JsonObject addAccount(String email, String password, String firstName, String lastName) {
		JsonObject account = new JsonObject();
		account.addProperty("loginId", nextId++);
		account.addProperty("username", email);
		account.addProperty("password", password);
		account.addProperty("role", accounts.isEmpty() ? 1 : 2);
		account.addProperty("firstName", firstName);
		account.addProperty("lastName", lastName);
		account.addProperty("twostep", false);
		accounts.put(email.toLowerCase(), account);
		return account;
	}

	/** A login token for the account, as a successful log-in would give. */
	public synchronized String issueToken(String email) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, email.toLowerCase());
		return token;
	}

	//----------------------------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			String text = new String(body, StandardCharsets.UTF_8);
			java.util.concurrent.CountDownLatch hold = settingsUploads;
			if (hold != null && method.equals("POST") && path.equals("/settings")) hold.await();
			synchronized (this) {
				route(ex, method, path, query, text);
			}
		} catch (Exception e) {
			e.printStackTrace();
			error(ex, 500, e.toString());
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String method, String path, Map<String, String> query, String body) throws IOException {
		// Calls that need no login
		switch (path) {
			case "/login3": login(ex); return;
			case "/password/forgot": passwordResets.add(parse(body)); send(ex, 200, new JsonObject()); return;
			case "/register/test": testRegistrations.add(parse(body)); send(ex, 200, new JsonObject()); return;
			case "/register": register(ex, parse(body).getAsJsonObject()); return;
			case "/suggest": suggestions.add(parse(body)); send(ex, 200, new JsonObject()); return;
			case "/login/twostep/qr": qrImage(ex, query.get("data")); return;
			case "/login/twostep/resend":
				// for a log-in in progress (its temporary token) or a logged-in account (two-step set-up and disable)
				String tempEmail = tempTokens.get(stripScheme(header(ex, "Authorization")));
				if (tempEmail == null) tempEmail = tokens.get(stripScheme(header(ex, "Authorization")));
				if (tempEmail != null && accounts.containsKey(tempEmail)) {
					sendCode(tempEmail);
					send(ex, 200, new JsonObject());
					return;
				}
				break;
		}

		String email = tokens.get(stripScheme(header(ex, "Authorization")));
		if (email == null || !accounts.containsKey(email)) {
			error(ex, 401, "Authorization has been denied for this request.");
			return;
		}
		JsonObject account = accounts.get(email);

		if (MonitorApi.handles(path)) {
			MonitorApi.Reply reply = monitorApi.handle(method, path, query, body, account);
			if (reply.status == 200) send(ex, 200, reply.body); else error(ex, reply.status, reply.message);
			return;
		}

		switch (method + " " + path) {
			case "GET /login/account": send(ex, 200, publicAccount(account)); return;
			case "POST /login/account":
				for (Map.Entry<String, JsonElement> e : parse(body).getAsJsonObject().entrySet())
					if (!e.getKey().equals("loginId") && !e.getKey().equals("role") && !e.getKey().equals("password"))
						account.add(e.getKey(), e.getValue());
				send(ex, 200, publicAccount(account));
				return;
			case "GET /customer": {
				JsonArray result = new JsonArray();
				result.add(customer());
				send(ex, 200, result);
				return;
			}
			case "POST /customer":
				if (account.get("role").getAsInt() != 1) {
					error(ex, 403, "Only an administrator may change company information.");
					return;
				}
				customerName = str(parse(body).getAsJsonObject(), "customerName");
				send(ex, 200, new JsonObject());
				return;
			case "GET /customer/logins": send(ex, 200, logins()); return;
			// Changes answer the logins as they are now (LicenseEditActivity hands them back as newLicenses).
			case "POST /customer/logins": updateLogin(parse(body).getAsJsonObject()); send(ex, 200, logins()); return;
			case "PUT /customer/logins":
				for (JsonElement e : parse(body).getAsJsonArray()) {
					JsonObject login = e.getAsJsonObject();
					if ("insert".equals(str(login, "willHandleAs"))) {
						JsonObject added = addAccount(str(login, "username"), UUID.randomUUID().toString(), str(login, "firstName"), str(login, "lastName"));
						if (login.has("role")) added.add("role", login.get("role"));
					} else updateLogin(login);
				}
				send(ex, 200, logins());
				return;
			case "GET /customer/invites": send(ex, 200, invites); return;
			case "POST /invite/add":
				for (JsonElement e : parse(body).getAsJsonArray()) {
					JsonObject invite = new JsonObject();
					invite.addProperty("username", e.getAsString());
					invite.addProperty("firstName", "");
					invite.addProperty("lastName", "");
					invite.addProperty("role", 2);
					invites.add(invite);
				}
				send(ex, 200, new JsonObject());
				return;
			case "GET /settings": settingsGet(ex, userSettings.computeIfAbsent(email, k -> new JsonArray()), query, JsonNull.INSTANCE); return;
			case "POST /settings": {
				JsonObject request = parse(body).getAsJsonObject();
				// Two-step turned off in the settings (TwoFactorConfirmActivity.disableTwoStep) is off for log-in too.
				if ("twostep".equals(str(request, "name")) && "false".equals(str(request, "value"))) account.addProperty("twostep", false);
				settingsPost(ex, userSettings.computeIfAbsent(email, k -> new JsonArray()), body);
				return;
			}
			case "GET /customer/settings": settingsGet(ex, customerSettings, query, new JsonPrimitive("")); return;
			case "POST /customer/settings":
				if (account.get("role").getAsInt() != 1) {
					error(ex, 403, "Only an administrator may change company settings.");
					return;
				}
				settingsPost(ex, customerSettings, body);
				return;
			case "GET /login/twostep": twoStepStart(ex, email, query.get("method")); return;
			case "POST /login/twostep": twoStepConfirm(ex, account, email, parse(body).getAsJsonObject()); return;
			case "GET /service2": send(ex, 200, visibleServices(account)); return;
			case "POST /service": send(ex, 200, saveServices(account, parse(body).getAsJsonArray())); return;
			case "POST /service/order": orderServices(parse(body).getAsJsonArray()); send(ex, 200, new JsonObject()); return;
			case "POST /auditlog":
				for (JsonElement e : parse(body).getAsJsonArray()) {
					JsonObject entry = e.getAsJsonObject();
					entry.addProperty("username", account.get("username").getAsString());
					entry.addProperty("UserAgent", header(ex, "User-Agent"));
					auditLog.add(entry);
				}
				send(ex, 200, new JsonObject());
				return;
			case "GET /auditlog": send(ex, 200, auditPage(query)); return;
			case "GET /agents": send(ex, 200, currentAgents()); return;
			case "POST /agents/activation": send(ex, 200, activateAgent(parse(body).getAsJsonObject())); return;
			case "DELETE /agents":
				removeWhere(agents, "id", query.get("id"));
				send(ex, 200, new JsonObject());
				return;
			case "POST /googleplay/purchase":
				purchases.add(parse(body));
				// The purchase token is not one Google Play knows, so the customer stays unpaid.
				error(ex, 402, "The purchase could not be verified.");
				return;
		}
		error(ex, 404, "No HTTP resource was found that matches the request URI " + path);
	}

	//----------------------------------------------------------------------------------------------
	// Log-in and two-step

	private void login(HttpExchange ex) throws IOException {
		String authorization = header(ex, "Authorization");
		if (authorization == null) {
			error(ex, 401, "Missing credentials");
			return;
		}
		if (authorization.regionMatches(true, 0, "Negotiate2FA ", 0, 13)) {
			String rest = authorization.substring(13);
			int colon = rest.indexOf(':');
			String code = colon < 0 ? "" : rest.substring(0, colon);
			String temp = colon < 0 ? rest : rest.substring(colon + 1);
			String email = tempTokens.get(temp);
			if (email == null || !codeMatches(accounts.get(email), email, code, null)) {
				error(ex, 401, "Invalid code");
				return;
			}
			tempTokens.remove(temp);
			JsonObject result = new JsonObject();
			result.addProperty("token", issueToken(email));
			result.addProperty("twostep", true);
			send(ex, 200, result);
			return;
		}
		if (!authorization.regionMatches(true, 0, "BASIC ", 0, 6)) {
			error(ex, 401, "Unsupported authorization");
			return;
		}
		String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = decoded.indexOf(':');
		String email = colon < 0 ? "" : decoded.substring(0, colon).toLowerCase();
		String password = colon < 0 ? "" : decoded.substring(colon + 1);
		JsonObject account = accounts.get(email);
		if (account == null || !account.get("password").getAsString().equals(password)) {
			error(ex, 401, "Invalid username or password");
			return;
		}
		boolean twoStep = account.get("twostep").getAsBoolean();
		String skip = header(ex, "x-skip-2fa");
		if (twoStep && !(skip != null && email.equals(tokens.get(skip)))) {
			String temp = UUID.randomUUID().toString();
			tempTokens.put(temp, email);
			String twoStepMethod = str(account, "twostepMethod");
			if (!"app".equals(twoStepMethod)) sendCode(email);
			ex.getResponseHeaders().add("www-authenticate", "Negotiate2FA " + temp);
			ex.getResponseHeaders().add("x-2fa-method", twoStepMethod);
			error(ex, 401, "Two-step verification required");
			return;
		}
		JsonObject result = new JsonObject();
		result.addProperty("token", issueToken(email));
		result.addProperty("twostep", twoStep);
		send(ex, 200, result);
	}

	/** "Sends" a new code by SMS or e-mail: it is kept for the account, where a test reads it. */
	/** Sign-up (SignupScanActivity): a new account and its first login token; a known e-mail is refused. */
	public final JsonArray registrations = new JsonArray();

	private void register(HttpExchange ex, JsonObject request) throws IOException {
		String email = request.get("email").getAsString();
		if (accounts.containsKey(email.toLowerCase())) {
			error(ex, 409, "An account already exists for " + email);
			return;
		}
		registrations.add(request);
		addAccount(email, request.get("password").getAsString(), request.get("firstName").getAsString(), request.get("lastName").getAsString());
		JsonObject reply = new JsonObject();
		reply.addProperty("token", issueToken(email));
		send(ex, 200, reply);
	}

	private void sendCode(String email) {
		sentCodes.put(email, String.format("%06d", RANDOM.nextInt(1000000)));
	}

	private void twoStepStart(HttpExchange ex, String email, String method) throws IOException {
		JsonObject result = new JsonObject();
		if ("app".equals(method)) {
			byte[] secret = new byte[10];
			RANDOM.nextBytes(secret);
			String base32 = base32(secret);
			pendingKeys.put(email, base32);
			result.addProperty("base32", base32);
			// The QR image of the authenticator URI, which TwoFactorAppSetupActivity downloads and shows.
			String uri = "otpauth://totp/GarneLia:" + email + "?secret=" + base32 + "&issuer=GarneLia";
			result.addProperty("google_auth_qr", url() + "/login/twostep/qr?data=" + URLEncoder.encode(uri, StandardCharsets.UTF_8));
		} else {
			sendCode(email);
			// TwoFactorSetupActivity hands a key on to the confirm screen for every method.
			byte[] key = new byte[10];
			RANDOM.nextBytes(key);
			result.addProperty("base32", base32(key));
		}
		send(ex, 200, result);
	}

	/** A PNG of the QR code of the text. */
	private static void qrImage(HttpExchange ex, String data) throws IOException {
		if (data == null) {
			error(ex, 400, "Nothing to encode.");
			return;
		}
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 200, 200);
		} catch (WriterException e) {
			error(ex, 400, e.getMessage());
			return;
		}
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		for (int x = 0; x < matrix.getWidth(); x++)
			for (int y = 0; y < matrix.getHeight(); y++)
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.size());
		ex.getResponseBody().write(png.toByteArray());
	}

	private void twoStepConfirm(HttpExchange ex, JsonObject account, String email, JsonObject request) throws IOException {
		String method = str(request, "method");
		// without a key: the one being set up, else the account's own (a disable confirmed with the app)
		String key = request.has("key") ? str(request, "key") : pendingKeys.getOrDefault(email, str(account, "twostepKey"));
		JsonObject probe = new JsonObject();
		probe.addProperty("twostepMethod", method);
		if (!codeMatches(probe, email, str(request, "code"), key)) {
			error(ex, 400, "The code is not valid.");
			return;
		}
		account.addProperty("twostep", true);
		account.addProperty("twostepMethod", method);
		if ("app".equals(method)) account.addProperty("twostepKey", key);
		pendingKeys.remove(email);
		putSetting(userSettings.computeIfAbsent(email, k -> new JsonArray()), "twostep", "true");
		putSetting(userSettings.get(email), "twostepMethod", method);
		send(ex, 200, new JsonObject());
	}

	private boolean codeMatches(JsonObject account, String email, String code, String key) {
		if (account == null || code == null) return false;
		if ("app".equals(str(account, "twostepMethod"))) {
			String secret = key != null ? key : str(account, "twostepKey");
			if (secret == null) return false;
			long step = System.currentTimeMillis() / 30000;
			for (long s = step - 1; s <= step + 1; s++)
				if (totp(secret, s).equals(code)) return true;
			return false;
		}
		return code.equals(sentCodes.get(email));
	}

	/** RFC 6238 code (SHA-1, 6 digits) of a base32 secret for a 30-second step. */
	public static String totp(String base32Secret, long step) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(unbase32(base32Secret), "HmacSHA1"));
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
			int offset = hash[hash.length - 1] & 0xf;
			int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
			return String.format("%06d", binary % 1000000);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static final String B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	private static String base32(byte[] data) {
		StringBuilder sb = new StringBuilder();
		int buffer = 0, bits = 0;
		for (byte b : data) {
			buffer = (buffer << 8) | (b & 0xff);
			bits += 8;
			while (bits >= 5) {
				sb.append(B32.charAt((buffer >> (bits - 5)) & 31));
				bits -= 5;
			}
		}
		if (bits > 0) sb.append(B32.charAt((buffer << (5 - bits)) & 31));
		return sb.toString();
	}

	private static byte[] unbase32(String text) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int buffer = 0, bits = 0;
		for (char c : text.toUpperCase().replace("=", "").toCharArray()) {
			buffer = (buffer << 5) | B32.indexOf(c);
			bits += 5;
			if (bits >= 8) {
				out.write((buffer >> (bits - 8)) & 0xff);
				bits -= 8;
			}
		}
		return out.toByteArray();
	}

	//----------------------------------------------------------------------------------------------
	// Account and customer

	private JsonObject publicAccount(JsonObject account) {
		JsonObject result = account.deepCopy();
		result.remove("password");
		result.remove("twostepKey");
		return result;
	}

	/** The customer: its subscription ran out a month ago and nothing is paid. */
	private JsonObject customer() {
		JsonObject customer = new JsonObject();
		customer.addProperty("customerName", customerName);
		customer.addProperty("renewalDate", format(new Date(System.currentTimeMillis() - 30L * 24 * 3600 * 1000)));
		customer.addProperty("subscriptionType", 0);
		customer.addProperty("tier", 0);
		customer.addProperty("paidLicenseCount", 0);
		return customer;
	}

	private JsonArray logins() {
		JsonArray result = new JsonArray();
		for (JsonObject a : accounts.values()) result.add(publicAccount(a));
		return result;
	}

	private void updateLogin(JsonObject login) {
		for (Map.Entry<String, JsonObject> e : new ArrayList<>(accounts.entrySet())) {
			JsonObject account = e.getValue();
			if (!login.has("loginId") || account.get("loginId").getAsInt() != login.get("loginId").getAsInt()) continue;
			if (login.has("status") && login.get("status").getAsInt() == 0) {
				accounts.remove(e.getKey());
				tokens.values().removeIf(email -> email.equals(e.getKey()));
				return;
			}
			for (String field : new String[] { "role", "firstName", "lastName" })
				if (login.has(field)) account.add(field, login.get(field));
		}
	}

	//----------------------------------------------------------------------------------------------
	// Settings

	/**
	 * A setting never set has the value absent: null for the user's settings (ServerSettings.get
	 * then gives null, which its callers take as none), "" for the company's (which
	 * ServerSettings.getCompanySetting reads as none).
	 */
	private void settingsGet(HttpExchange ex, JsonArray settings, Map<String, String> query, JsonElement absent) throws IOException {
		String name = query.get("name");
		if (name == null) {
			send(ex, 200, settings);
			return;
		}
		JsonObject result = new JsonObject();
		JsonObject setting = find(settings, "name", name);
		if (setting == null) result.add("value", absent);
		else result.addProperty("value", str(setting, "value"));
		send(ex, 200, result);
	}

	private void settingsPost(HttpExchange ex, JsonArray settings, String body) throws IOException {
		JsonObject request = parse(body).getAsJsonObject();
		if (str(request, "name") == null) {
			error(ex, 400, "A setting needs a name.");
			return;
		}
		putSetting(settings, str(request, "name"), str(request, "value"));
		send(ex, 200, new JsonObject());
	}

	private static void putSetting(JsonArray settings, String name, String value) {
		JsonObject setting = find(settings, "name", name);
		if (setting == null) {
			setting = new JsonObject();
			setting.addProperty("name", name);
			settings.add(setting);
		}
		setting.addProperty("value", value);
	}

	//----------------------------------------------------------------------------------------------
	// Services and monitors

	private JsonArray visibleServices(JsonObject account) {
		JsonArray result = new JsonArray();
		int loginId = account.get("loginId").getAsInt();
		for (JsonElement e : services) {
			JsonObject service = e.getAsJsonObject();
			boolean own = service.has("LoginID") && service.get("LoginID").getAsInt() == loginId;
			boolean shared = service.has("shared") && !service.get("shared").isJsonNull() && service.get("shared").getAsBoolean();
			if (own || shared) result.add(service);
		}
		return result;
	}

	private JsonArray saveServices(JsonObject account, JsonArray sent) {
		JsonArray saved = new JsonArray();
		for (JsonElement e : sent) {
			JsonObject service = e.getAsJsonObject().deepCopy();
			service.remove("isDirty");
			String uid = str(service, "uid");
			if (uid == null) {
				uid = UUID.randomUUID().toString();
				service.addProperty("uid", uid);
			}
			JsonObject existing = find(services, "uid", uid);
			// The app numbers its services itself (parentid refers to those ids); a service
			// sent without one gets the next free number.
			if (!service.has("id") || service.get("id").isJsonNull())
				service.addProperty("id", existing != null && existing.has("id") ? existing.get("id").getAsInt() : nextId++);
			if (existing != null) {
				service.add("LoginID", existing.get("LoginID"));
				services.set(indexOf(services, existing), service);
			} else {
				service.addProperty("LoginID", account.get("loginId").getAsInt());
				services.add(service);
			}
			service.addProperty("ModifiedDate", format(new Date()));
			saved.add(service);
		}
		return saved;
	}

	/** Puts the services in the order of the uids sent; others keep their place after them. */
	private void orderServices(JsonArray order) {
		List<JsonElement> ordered = new ArrayList<>();
		for (JsonElement e : order) {
			JsonObject service = find(services, "uid", str(e.getAsJsonObject(), "uid"));
			if (service != null && !ordered.contains(service)) ordered.add(service);
		}
		for (JsonElement e : services) if (!ordered.contains(e)) ordered.add(e);
		for (int i = 0; i < ordered.size(); i++) services.set(i, ordered.get(i));
	}

	//----------------------------------------------------------------------------------------------
	// Audit log

	private JsonArray auditPage(Map<String, String> query) {
		int first = query.containsKey("first") ? Integer.parseInt(query.get("first")) : 0;
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 50;
		String user = query.get("User");
		List<JsonObject> entries = new ArrayList<>();
		for (JsonElement e : auditLog) {
			JsonObject entry = e.getAsJsonObject();
			if (user != null && !matchesLike(str(entry, "username"), user)) continue;
			entries.add(entry);
		}
		entries.sort((a, b) -> Long.compare(b.get("Date").getAsLong(), a.get("Date").getAsLong()));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		JsonArray page = new JsonArray();
		for (int i = first; i < entries.size() && i < first + limit; i++) {
			JsonObject entry = entries.get(i).deepCopy();
			entry.addProperty("Date", format.format(new Date(entry.get("Date").getAsLong())));
			page.add(entry);
		}
		return page;
	}

	/** SQL LIKE with % only, ignoring case. */
	private static boolean matchesLike(String value, String pattern) {
		if (value == null) return false;
		String regex = ("\\Q" + pattern.toLowerCase() + "\\E").replace("%", "\\E.*\\Q");
		return value.toLowerCase().matches(regex);
	}

	//----------------------------------------------------------------------------------------------
	// Agents

	/** Agents the relay serves were seen just now; the others keep their last contact. */
	private JsonArray currentAgents() {
		for (JsonElement e : agents) {
			JsonObject agent = e.getAsJsonObject();
			if (relay != null && relay.isRunning() && relay.host().equals(str(agent, "TunnelHost")) && !agent.has("uninstalled"))
				agent.addProperty("ModifiedDate", format(new Date()));
		}
		return agents;
	}

	/** A new box (AgentName, HostName) is activated and served by the relay; a known id is renamed. */
	private JsonObject activateAgent(JsonObject request) {
		if (request.has("id")) {
			JsonObject agent = find(agents, "id", request.get("id").getAsString());
			if (agent != null) {
				agent.add("AgentName", request.get("AgentName"));
				return agent;
			}
		}
		JsonObject agent = new JsonObject();
		agent.addProperty("id", nextId++);
		agent.addProperty("AgentName", str(request, "AgentName"));
		agent.addProperty("HostName", str(request, "HostName"));
		agent.addProperty("TunnelHost", relay != null ? relay.host() : "127.0.0.1");
		JsonObject info = new JsonObject();
		info.addProperty("directAuth", UUID.randomUUID().toString());
		agent.addProperty("AgentInfo", info.toString());
		agent.addProperty("ModifiedDate", format(new Date()));
		agents.add(agent);
		return agent;
	}

	/** The agent's directAuth when the agent exists. */
	public synchronized String agentAuth(String agentName) {
		JsonObject agent = find(agents, "AgentName", agentName);
		if (agent == null || agent.has("uninstalled")) return null;
		return JsonParser.parseString(agent.get("AgentInfo").getAsString()).getAsJsonObject().get("directAuth").getAsString();
	}

	/** The agent whose own /uninstall was called stops answering. */
	public synchronized boolean uninstallAgent(String token, String agentName) {
		if (!tokens.containsKey(token)) return false;
		JsonObject agent = find(agents, "AgentName", agentName);
		if (agent == null) return false;
		agent.addProperty("uninstalled", true);
		return true;
	}

	//----------------------------------------------------------------------------------------------
	// Helpers

	private static String format(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(ISO_MS);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	private static JsonElement parse(String body) {
		return JsonParser.parseString(body.isEmpty() ? "{}" : body);
	}

	private static JsonArray single(JsonElement element) {
		JsonArray array = new JsonArray();
		array.add(element);
		return array;
	}

	private static String str(JsonObject object, String key) {
		return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
	}

	private static JsonObject find(JsonArray array, String key, String value) {
		if (value == null) return null;
		for (JsonElement e : array)
			if (e.isJsonObject() && value.equals(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
		return null;
	}

	private static int indexOf(JsonArray array, JsonElement element) {
		for (int i = 0; i < array.size(); i++) if (array.get(i) == element) return i;
		return -1;
	}

	private static void removeWhere(JsonArray array, String key, String value) {
		JsonObject found = find(array, key, value);
		if (found != null) array.remove(found);
	}

	private static String header(HttpExchange ex, String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	private static String stripScheme(String authorization) {
		if (authorization == null) return null;
		int space = authorization.indexOf(' ');
		return space < 0 ? authorization : authorization.substring(space + 1).trim();
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new LinkedHashMap<>();
		if (raw == null) return query;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private static void send(HttpExchange ex, int status, JsonElement json) throws IOException {
		byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static void error(HttpExchange ex, int status, String message) throws IOException {
		JsonObject error = new JsonObject();
		error.addProperty("Message", message);
		send(ex, status, error);
	}
}
