package net.garnelia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.InputFilter;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.garnelia.BaseActivity;
import net.garnelia.GarneLiaApp;
import net.garnelia.MainActivity;
import net.garnelia.agents.TunnelManager;
import net.garnelia.settings.InAppPurchasesActivity;

/**
 * Static helpers shared by the whole app: background work, HTTP connections to the API server and
 * to devices, parsing and formatting, and the subscription and tier checks.
 */
public class ITmanUtils {
	public static final String LOG_TAG = "GarneLia";

	/** Base URL of the vendor API; MainActivity sets it from the "apiServer" setting. */
	public static String API_SERVER = "https://api.corvid.example";

	private static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();

	//----------------------------------------------------------------------------------------------
	// Threads

	public static void runInBackground(Runnable runnable) {
		backgroundExecutor.execute(runnable);
	}

	/** Runs the runnable in the background after the delay. */
	public static void runInBackground(final long delayMillis, final Runnable runnable) {
		backgroundExecutor.execute(new Runnable() {
			public void run() {
				sleep(delayMillis);
				runnable.run();
			}
		});
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	//----------------------------------------------------------------------------------------------
	// Logging

	/**
	 * Logs the object. A connection is sent by this call: its request line and the response
	 * status are logged, the body stays unread for the caller.
	 */
	public static void log(Object object) {
		if (object instanceof HttpURLConnection) {
			HttpURLConnection con = (HttpURLConnection) object;
			try {
				Log.d(LOG_TAG, con.getRequestMethod() + " " + con.getURL());
				int code = con.getResponseCode();
				Log.d(LOG_TAG, "Response: " + code + " " + con.getResponseMessage());
			} catch (IOException e) {
				Log.w(LOG_TAG, con.getURL() + ": " + e);
			}
			return;
		}
		if (object instanceof Throwable) {
			Log.d(LOG_TAG, Log.getStackTraceString((Throwable) object));
			return;
		}
		Log.d(LOG_TAG, String.valueOf(object));
	}

	public static void logHex(byte[] data) {
		logHex(data, data.length);
	}

	public static void logHex(byte[] data, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length && i < data.length; i++) {
			if (i > 0 && i % 16 == 0) sb.append('\n');
			sb.append(String.format("%02x ", data[i]));
		}
		Log.d(LOG_TAG, sb.toString());
	}

	//----------------------------------------------------------------------------------------------
	// HTTP

	/** Opens a connection; with trustAll an https connection accepts any certificate and host. */
	public static HttpURLConnection createHTTPConnection(String url, boolean trustAll) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(30000);
		con.setReadTimeout(60000);
		con.setRequestProperty("User-Agent", getUserAgent());
		if (trustAll && con instanceof HttpsURLConnection) {
			((HttpsURLConnection) con).setSSLSocketFactory(getSSLFactory());
			((HttpsURLConnection) con).setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, javax.net.ssl.SSLSession session) {
					return true;
				}
			});
		}
		return con;
	}

	/** A socket factory that accepts any certificate, for devices with self-signed certificates. */
	public static SSLSocketFactory getSSLFactory() {
		try {
			TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
				public void checkClientTrusted(X509Certificate[] certs, String authType) {}
				public void checkServerTrusted(X509Certificate[] certs, String authType) {}
			} };
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trustAll, new SecureRandom());
			return context.getSocketFactory();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String readStreamFully(InputStream in) throws IOException {
		return new String(readStreamFullyBytes(in), "UTF-8");
	}

	public static byte[] readStreamFullyBytes(InputStream in) throws IOException {
		if (in == null) return new byte[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** Reads up to length bytes (all of the stream when length is not positive). */
	public static byte[] readStreamFullyBytes(InputStream in, int length) throws IOException {
		if (length <= 0) return readStreamFullyBytes(in);
		byte[] data = new byte[length];
		int read = 0;
		while (read < length) {
			int n = in.read(data, read, length - read);
			if (n < 0) break;
			read += n;
		}
		return read == length ? data : Arrays.copyOf(data, read);
	}

	/** True when a TCP connection to host:port opens, through the agent when one is named. */
	public static boolean probePort(String agent, String host, int port) {
		try (Socket socket = new Socket()) {
			if (agent != null && agent.length() > 0) {
				int localPort = TunnelManager.createTunnel(agent, host, port, "tcp");
				socket.connect(new InetSocketAddress("127.0.0.1", localPort), 10000);
			} else {
				socket.connect(new InetSocketAddress(host, port), 5000);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String getUserAgent() {
		return "GarneLia/" + getAppVersion() + " (Android " + Build.VERSION.RELEASE + "; " + MainActivity.getDeviceName() + ")";
	}

	public static String getAppVersion() {
		try {
			Context context = GarneLiaApp.getAppContext();
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return version == null ? "" : version;
		} catch (Exception e) {
			return "";
		}
	}

	//----------------------------------------------------------------------------------------------
	// Account, licence and tier

	public static boolean wasInstalledFromGooglePlayStore() {
		try {
			Context context = GarneLiaApp.getAppContext();
			String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
			return "com.android.vending".equals(installer);
		} catch (Exception e) {
			return false;
		}
	}

	/** The e-mail of the last login, or the first account e-mail the device knows. */
	public static String getUserEmail(Context context) {
		String email = LocalSettings.getString("login_email", null);
		if (email != null) return email;
		try {
			for (android.accounts.Account account : android.accounts.AccountManager.get(context).getAccounts()) {
				if (isValidEmail(account.name)) return account.name;
			}
		} catch (Exception e) {
			log(e);
		}
		return "";
	}

	/**
	 * Asks for the account password and compares the key it makes with the stored one. Blocks, so
	 * it must run off the main thread.
	 */
	public static boolean checkPassword(BaseActivity activity, String prompt) {
		String password = activity.inputDialog(prompt, true, true, null, 0);
		if (password == null) return false;
		if (net.garnelia.keychain.Keychain.isAccountPassword(password)) return true;
		activity.showMessage("Incorrect password");
		return false;
	}

	/** Checks the login token against the API server and keeps the account it belongs to. */
	public static void checkToken() {
		try {
			String token = LocalSettings.getString("login_token", null);
			if (token == null) return;
			HttpURLConnection con = createHTTPConnection(API_SERVER + "/login/account", false);
			con.setRequestProperty("Authorization", "Bearer " + token);
			log(con);
			if (con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				final BaseActivity activity = GarneLiaApp.currentActivity;
				if (activity != null)
					activity.showMessage("Your session has expired. Please log in again.", new Runnable() {
						public void run() {
							logoutAndExit(activity);
						}
					});
				return;
			}
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
				GarneLiaApp.currentLogin = JsonParser.parseString(readStreamFully(con.getInputStream())).getAsJsonObject();
		} catch (Exception e) {
			log(e);
		}
	}

	/** Removes every local trace of the login and restarts the app at its first screen. */
	public static void logoutAndExit(Activity activity) {
		LocalSettings.clear();
		GarneLiaApp.getAppContext().deleteFile("servers.dat");
		GarneLiaApp.currentLogin = null;
		Intent intent = new Intent(activity, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finishAffinity();
	}

	public static boolean isSubscribed() {
		Date expiry = LocalSettings.getDate("expiry", null);
		return expiry != null && expiry.getTime() > System.currentTimeMillis();
	}

	public static boolean ensureSubscribed() {
		return ensureSubscribed(true);
	}

	/** True with a running subscription; else false, telling the user when showMessage is set. */
	public static boolean ensureSubscribed(boolean showMessage) {
		if (isSubscribed()) return true;
		if (showMessage) showSubscriptionRequired("This feature requires an active subscription.", "SUBSCRIBE");
		return false;
	}

	/** True with a running subscription; else tells the user, naming the feature, and gives false. */
	public static boolean ensureSubscribed(String feature) {
		if (isSubscribed()) return true;
		showSubscriptionRequired(feature + " requires an active subscription.", "SUBSCRIBE");
		return false;
	}

	/** Tells that the subscription has expired; the button (labelled with the action) opens the purchase screen. */
	public static void notifyExpired(String action) {
		showSubscriptionRequired("Your subscription has expired.", action);
	}

	private static void showSubscriptionRequired(final String message, final String button) {
		final BaseActivity activity = GarneLiaApp.currentActivity;
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (activity.isFinishing()) return;
				new AlertDialog.Builder(activity)
						.setTitle("Subscription")
						.setMessage(message)
						.setPositiveButton(button, (dialog, which) ->
								activity.startActivity(new Intent(activity, InAppPurchasesActivity.class)))
						.setNegativeButton("CANCEL", null)
						.show();
			}
		});
	}

	public static int getTier() {
		return LocalSettings.getInt("tier", 0);
	}

	public static String getTierName(int tier) {
		if (tier >= 40) return "Enterprise";
		if (tier >= 30) return "Professional";
		if (tier >= 20) return "Standard";
		if (tier >= 10) return "Basic";
		return "Free";
	}

	/** True when the subscription's tier is at least the given one; else tells the user. */
	public static boolean requireTier(int tier) {
		if (getTier() >= tier) return true;
		final BaseActivity activity = GarneLiaApp.currentActivity;
		if (activity != null)
			activity.showMessage("This feature requires the " + getTierName(tier) + " tier or higher. Your current tier is " + getTierName(getTier()) + ".");
		return false;
	}

	public static boolean hasHardwareKeyboard() {
		Configuration config = GarneLiaApp.getAppContext().getResources().getConfiguration();
		return config.keyboard == Configuration.KEYBOARD_QWERTY && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
	}

	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	//----------------------------------------------------------------------------------------------
	// Parsing

	public static int parseInt(String value) {
		return parseInt(value, 0);
	}

	public static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long parseLong(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static short parseShort(String value) {
		try {
			return Short.parseShort(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static byte parseByte(String value) {
		try {
			// unsigned as the CLIXML <By> gives it (0-255)
			return (byte) Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static float parseFloat(String value) {
		try {
			return Float.parseFloat(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** Parses with the first of the formats that fits; null when none does. */
	public static Date parseDate(String value, String[] formats) {
		for (String format : formats) {
			try {
				return new SimpleDateFormat(format, Locale.US).parse(value);
			} catch (ParseException ignored) {
			}
		}
		return null;
	}

	/** SimpleDateFormat is not thread-safe; shared formats are used one thread at a time. */
	public static Date syncParseDate(java.text.DateFormat format, String value) throws ParseException {
		synchronized (format) {
			return format.parse(value);
		}
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isIPv4Address(String address) {
		if (address == null) return false;
		String[] parts = address.split("\\.", -1);
		if (parts.length != 4) return false;
		for (String part : parts) {
			if (part.length() == 0 || part.length() > 3 || !part.matches("[0-9]+")) return false;
			if (Integer.parseInt(part) > 255) return false;
		}
		return true;
	}

	public static boolean isIPv6Address(String address) {
		if (address == null || !address.contains(":") || !address.matches("[0-9a-fA-F:.%]+")) return false;
		try {
			return java.net.InetAddress.getByName(address) instanceof java.net.Inet6Address;
		} catch (Exception e) {
			return false;
		}
	}

	/** "DC=corp,DC=example,DC=com" gives "corp.example.com". */
	public static String convertToCanonicalName(String dn) {
		StringBuilder domain = new StringBuilder();
		StringBuilder path = new StringBuilder();
		for (String part : dn.split(",")) {
			String[] kv = part.trim().split("=", 2);
			if (kv.length < 2) continue;
			if (kv[0].equalsIgnoreCase("DC")) {
				if (domain.length() > 0) domain.append('.');
				domain.append(kv[1]);
			} else {
				path.insert(0, "/" + kv[1]);
			}
		}
		return domain.toString() + path;
	}

	/** Compares dotted version strings part by part as numbers. */
	public static int compareVersions(String version1, String version2) {
		String[] a = version1.split("\\.");
		String[] b = version2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? parseInt(a[i].replaceAll("[^0-9].*", "")) : 0;
			int y = i < b.length ? parseInt(b[i].replaceAll("[^0-9].*", "")) : 0;
			if (x != y) return x < y ? -1 : 1;
		}
		return 0;
	}

	public static String substringBefore(String text, char c) {
		int index = text.indexOf(c);
		return index < 0 ? text : text.substring(0, index);
	}

	public static boolean containsStringIgnoreCase(String text, String part) {
		return text != null && part != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
	}

	/** Lets only text that matches the pattern into the field. */
	public static void setRegExFilter(EditText editText, final String regex) {
		final Pattern pattern = Pattern.compile(regex);
		// The pattern names the characters that may not be typed: each typed character it matches is dropped.
		editText.setFilters(new InputFilter[] { (source, start, end, dest, dstart, dend) -> {
			StringBuilder kept = new StringBuilder();
			for (int i = start; i < end; i++) {
				String c = String.valueOf(source.charAt(i));
				if (!pattern.matcher(c).find()) kept.append(c);
			}
			return kept.length() == end - start ? null : kept;
		} });
	}

	//----------------------------------------------------------------------------------------------
	// Formatting

	public static String formatDigits(double value, int digits) {
		StringBuilder pattern = new StringBuilder("#,##0");
		if (digits > 0) pattern.append('.');
		for (int i = 0; i < digits; i++) pattern.append('#');
		return new DecimalFormat(pattern.toString()).format(value);
	}

	public static String formatMem(long bytes) {
		return formatMem(bytes, 2);
	}

	/** Binary units: 1536 gives "1.5 KB". */
	public static String formatMem(long bytes, int digits) {
		String[] units = { "bytes", "KB", "MB", "GB", "TB", "PB" };
		double value = bytes;
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return formatDigits(value, unit == 0 ? 0 : digits) + " " + units[unit];
	}

	/** Bytes (as a double), in the largest binary unit that fits. */
	public static String formatMemLong(double bytes) {
		return formatMem((long) bytes, 2);
	}

	/** The exact byte count with thousands separators: 1536 gives "1,536 bytes". */
	public static String formatBytes(long bytes) {
		return new DecimalFormat("#,##0").format(bytes) + " bytes";
	}

	/** Decimal units of bits: 1500 gives "1.5 Kb". */
	public static String formatBits(double bits, int digits) {
		String[] units = { "b", "Kb", "Mb", "Gb", "Tb" };
		int unit = 0;
		while (Math.abs(bits) >= 1000 && unit < units.length - 1) {
			bits /= 1000;
			unit++;
		}
		return formatDigits(bits, digits) + " " + units[unit];
	}

	/** Megahertz: 2500 gives "2.5 GHz". */
	public static String formatCPU(long mhz) {
		if (Math.abs(mhz) >= 1000) return formatDigits(mhz / 1000.0, 2) + " GHz";
		return mhz + " MHz";
	}

	public static String formatUptime(long millis) {
		long seconds = millis / 1000;
		long days = seconds / 86400;
		long hours = (seconds % 86400) / 3600;
		long minutes = (seconds % 3600) / 60;
		return days + (days == 1 ? " day, " : " days, ") + hours + (hours == 1 ? " hour, " : " hours, ") + minutes + (minutes == 1 ? " minute" : " minutes");
	}

	public static String formatUptime(String seconds) {
		return formatUptime(parseLong(seconds) * 1000);
	}

	public static String formatUptimeMedium(long millis) {
		long seconds = millis / 1000;
		long days = seconds / 86400;
		return (days > 0 ? days + "d " : "") + String.format(Locale.US, "%02d:%02d:%02d", (seconds % 86400) / 3600, (seconds % 3600) / 60, seconds % 60);
	}

	public static String formatUptimeShort(long millis) {
		long seconds = millis / 1000;
		if (seconds >= 86400) return (seconds / 86400) + "d";
		if (seconds >= 3600) return (seconds / 3600) + "h";
		if (seconds >= 60) return (seconds / 60) + "m";
		return seconds + "s";
	}

	//----------------------------------------------------------------------------------------------
	// Arrays

	public static <T> boolean contains(T[] array, T value) {
		return indexOf(array, value) >= 0;
	}

	public static <T> int indexOf(T[] array, T value) {
		if (array == null) return -1;
		for (int i = 0; i < array.length; i++)
			if (value == null ? array[i] == null : value.equals(array[i])) return i;
		return -1;
	}

	public static int indexOf(char[] array, char value) {
		for (int i = 0; i < array.length; i++)
			if (array[i] == value) return i;
		return -1;
	}

	public static int indexOf(int[] array, int value) {
		for (int i = 0; i < array.length; i++)
			if (array[i] == value) return i;
		return -1;
	}

	/** Position of the first occurrence of pattern in data, or -1. */
	public static int indexOf(byte[] data, byte[] pattern) {
		outer:
		for (int i = 0; i + pattern.length <= data.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** A copy of the array with the value added at the end. */
	@SuppressWarnings("unchecked")
	public static <T> T[] append(T[] array, T value) {
		T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length + 1);
		System.arraycopy(array, 0, result, 0, array.length);
		result[array.length] = value;
		return result;
	}

	/** A copy of the array without the element at the position. */
	@SuppressWarnings("unchecked")
	public static <T> T[] remove(T[] array, int position) {
		T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
		System.arraycopy(array, 0, result, 0, position);
		System.arraycopy(array, position + 1, result, position, array.length - position - 1);
		return result;
	}

	/** A copy of the array without the first element equal to the value. */
	public static <T> T[] remove(T[] array, T value) {
		int position = indexOf(array, value);
		return position < 0 ? array : remove(array, position);
	}

	//----------------------------------------------------------------------------------------------
	// JSON

	public static boolean notJsonNull(JsonObject object, String key) {
		return object != null && object.has(key) && !object.get(key).isJsonNull();
	}

	/** The value as a string, "" when missing or null. */
	public static String getStringValue(JsonObject object, String key) {
		return notJsonNull(object, key) ? object.get(key).getAsString() : "";
	}

	public static JsonObject[] toObjectArray(JsonArray array) {
		JsonObject[] result = new JsonObject[array.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = array.get(i).getAsJsonObject();
		return result;
	}

	public static String[] toStringArray(JsonArray array) {
		String[] result = new String[array.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = array.get(i).isJsonNull() ? null : array.get(i).getAsString();
		return result;
	}

	public static JsonArray arrayToJsonArray(JsonElement[] array) {
		JsonArray result = new JsonArray();
		for (JsonElement element : array) result.add(element);
		return result;
	}

	public static JsonArray listToJsonArray(List<? extends JsonElement> list) {
		JsonArray result = new JsonArray();
		for (JsonElement element : list) result.add(element);
		return result;
	}

	public static <T> T deepCopyJSON(T object, Class<T> type) {
		Gson gson = new Gson();
		return gson.fromJson(gson.toJson(object), type);
	}

	/** Sorts the objects by the key's value (numbers by value, text ignoring case) in place. */
	public static JsonArray sort(JsonArray array, final String key) {
		List<JsonElement> list = new ArrayList<>();
		for (JsonElement element : array) list.add(element);
		list.sort((e1, e2) -> {
			JsonObject o1 = e1.getAsJsonObject(), o2 = e2.getAsJsonObject();
			boolean n1 = notJsonNull(o1, key), n2 = notJsonNull(o2, key);
			if (!n1 || !n2) return n1 == n2 ? 0 : (n1 ? 1 : -1);
			JsonElement v1 = o1.get(key), v2 = o2.get(key);
			if (v1.isJsonPrimitive() && v1.getAsJsonPrimitive().isNumber() && v2.isJsonPrimitive() && v2.getAsJsonPrimitive().isNumber())
				return Double.compare(v1.getAsDouble(), v2.getAsDouble());
			return v1.getAsString().compareToIgnoreCase(v2.getAsString());
		});
		for (int i = 0; i < list.size(); i++) array.set(i, list.get(i));
		return array;
	}
}
