/*
 * Fetches, caches and saves per-user and per-company settings through the API server, plus an
 * access-control object read from the company setting "accessControl". loadSettings fills both
 * caches from LocalSettings, then loads fresh copies from the server in the background and stores
 * them locally for the next start. Reads search the cached arrays, or ask the server for one
 * setting when a cache is not loaded or a reload is forced. Writes POST to the server and then
 * update the matching cached entry. After a server load, setLocking copies the lock and two-step
 * settings into LocalSettings.
 */
package net.garnelia.utils;

import static net.garnelia.utils.ITmanUtils.API_SERVER;
import static net.garnelia.utils.ITmanUtils.createHTTPConnection;
import static net.garnelia.utils.ITmanUtils.log;
import static net.garnelia.utils.ITmanUtils.readStreamFully;
import static net.garnelia.utils.ITmanUtils.runInBackground;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.scale.thrift.ThriftUtilsKt;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class ServerSettings {
	/**
	 * JSON arrays of objects with "name" and "value" fields, as returned by the two settings
	 * endpoints; null until loadSettings or a server load fills them.
	 */
	private static JsonArray userSettingsCache, companySettingsCache;
	public static JsonObject accessControlList;
	public static String get(String name, boolean forceReload) {
		// A server fetch for one name does not store the result in the cache.
		if (userSettingsCache == null || forceReload) {
			try {
				String accessToken = LocalSettings.getString("login_token", null);
				HttpURLConnection con = createHTTPConnection(API_SERVER + "/settings?name="+URLEncoder.encode(name, "UTF-8"), false);
				con.setRequestProperty("Authorization", "Bearer " + accessToken);
				ITmanUtils.log(con);
				if (con.getResponseCode() == 200) {
					String response = readStreamFully(con.getInputStream());
					System.out.println(response);
					JsonObject object = (JsonObject) JsonParser.parseString(response);
					return object.get("value").getAsString();
				} else {
					JsonObject error = (JsonObject) JsonParser.parseString(ITmanUtils.readStreamFully(con.getErrorStream()));
					throw new IOException(error.has("Message") ? error.get("Message").getAsString() : error.toString());
				}
			} catch (Exception e) {
				// Any failure, including a non-200 status, is printed and the method returns null.
				e.printStackTrace();
			}
		} else {
			// Linear search by name; the first match wins and an absent name gives null.
			for (var i=0; i < userSettingsCache.size(); i++) {
				var object = userSettingsCache.get(i).getAsJsonObject();
				if (ThriftUtilsKt.jsonStringEquals(object, "name", name))
					return object.get("value").getAsString();
			}
		}
		return null;
	}
	public static String get(String name) {
		return get(name, false);
	}
	public static String getCompanySetting(String name) throws IOException {
		return getCompanySetting(name, false);
	}
	public static String getCompanySetting(String name, boolean forceReload) throws IOException {
		// Unlike get, failures here are thrown to the caller as IOException.
		if (forceReload || companySettingsCache == null) {
			String accessToken = LocalSettings.getString("login_token", "");
			HttpURLConnection con = createHTTPConnection(API_SERVER + "/customer/settings?name=" + URLEncoder.encode(name, "UTF-8"), false);
			con.setRequestProperty("Authorization", "Bearer " + accessToken);
			ITmanUtils.log(con);
			if (con.getResponseCode() == 200) {
				String response = readStreamFully(con.getInputStream());
				System.out.println(response);
				JsonElement json = JsonParser.parseString(response);
				if (json.isJsonObject()) {
					var value = json.getAsJsonObject().get("value").getAsString();
					// An empty value from the server is returned as null, while the cache path
					// below returns it as it is.
					if (value != null && value.length() == 0) return null;
					return value;
				}
			} else {
				JsonElement error = JsonParser.parseString(ITmanUtils.readStreamFully(con.getErrorStream()));
				// The error body's Message field is used when present, otherwise the whole body; a
				// JSON null body falls back to the HTTP response message.
				if (!error.isJsonNull()) {
					JsonObject object = (JsonObject) error;
					throw new IOException(object.has("Message") ? object.get("Message").getAsString() : object.toString());
				} else {
					throw new IOException(con.getResponseMessage());
				}
			}
		}
		else {
			for (var i=0; i < companySettingsCache.size(); i++) {
				var object = companySettingsCache.get(i).getAsJsonObject();
				if (ThriftUtilsKt.jsonStringEquals(object, "name", name))
					return object.get("value").getAsString();
			}
		}
		return null;
	}

	/**
	 * The company cache must be loaded before this is called, since it is searched after the
	 * server accepts the value.
	 */
	public static void saveCompanySetting (String name, String value) throws IOException {
		HttpURLConnection con = createHTTPConnection(API_SERVER + "/customer/settings", false);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Authorization", "Bearer " + LocalSettings.getString("login_token", ""));
		con.setRequestProperty("Content-type", "application/json");
		JsonObject object = new JsonObject();
		object.addProperty("name", name);
		object.addProperty("value", value);
		con.getOutputStream().write(object.toString().getBytes());
		log(con);
		// Any 2xx status counts as success, and the cache is touched only after that, so a failed
		// save leaves it unchanged.
		if (con.getResponseCode() / 100 != 2) throw new IOException(con.getResponseMessage());
		boolean cached = false;
		// Every cached entry with this name gets the new value.
		for (var i=0; i < companySettingsCache.size(); i++) {
			var setting = companySettingsCache.get(i).getAsJsonObject();
			if (ThriftUtilsKt.jsonStringEquals(setting, "name", name)) {
				setting.addProperty("value", value);
				cached = true;
			}
		}
		// a setting saved for the first time is kept too
		if (!cached) companySettingsCache.add(object);
	}
	
	public static void fetchServerSettings() {
		loadSettingsFromServer();
	}
	/**
	 * The user and company loads are independent: a failure in one is printed and the other still
	 * runs.
	 */
	private static void loadSettingsFromServer() {
		try {
			String accessToken = LocalSettings.getString("login_token", null);
			if (accessToken == null) return;
			HttpURLConnection con = createHTTPConnection(API_SERVER+"/settings", false);
			con.setRequestProperty("Authorization", "Bearer "+accessToken);
			ITmanUtils.log(con);
			if (con.getResponseCode() == 200) {
				String response = readStreamFully(con.getInputStream());
				System.out.println(response);
				userSettingsCache = (JsonArray) JsonParser.parseString(response);
				// The raw response is kept so loadSettings can start from it next time without a
				// network call.
				LocalSettings.setString("userSettingsCache", response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			String accessToken = LocalSettings.getString("login_token", null);
			HttpURLConnection con = createHTTPConnection(API_SERVER+"/customer/settings", false);
			con.setRequestProperty("Authorization", "Bearer "+accessToken);
			ITmanUtils.log(con);
			if (con.getResponseCode() == 200) {
				String response = readStreamFully(con.getInputStream());
				System.out.println(response);
				companySettingsCache = (JsonArray) JsonParser.parseString(response);
				LocalSettings.setString("companySettingsCache", response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both caches are assigned before these calls, so setLocking reads the fresh values
		// through get.
		refreshAccessControlList();
		setLocking();
	}

	/**
	 * Returns the default when the list is not loaded yet or has no entry for the name.
	 */
	public static boolean companyAccessControl(String name, boolean defaultValue) {
		if (accessControlList != null && accessControlList.has(name))
			return accessControlList.get(name).getAsBoolean();
		return defaultValue;
	}
	public static void loadSettings() {
		// The "[]" default lets the cast to JsonArray succeed when nothing has been stored yet.
		userSettingsCache = (JsonArray) JsonParser.parseString(LocalSettings.getString("userSettingsCache", "[]"));
		companySettingsCache = (JsonArray) JsonParser.parseString(LocalSettings.getString("companySettingsCache", "[]"));
		// The list is built first from the locally stored company settings, then again after the
		// background server load.
		refreshAccessControlList();
		runInBackground(ServerSettings::loadSettingsFromServer);
	}

	/**
	 * Runs asynchronously, so callers may still see the previous list right after calling it.
	 */
	public static void refreshAccessControlList() {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				// A missing accessControl setting yields an empty object, so every lookup uses its
				// default.
				String json = "{}";
				try {
					var acl = getCompanySetting("accessControl");
					if (acl != null) json = acl;
				} catch (IOException ioex) {
					// keep the list that is already loaded
					ioex.printStackTrace();
					return;
				}
				accessControlList = JsonParser.parseString(json).getAsJsonObject();
				System.out.println("ACL: "+json);
			}
		});
	}
	
	/**
	 * Runs in the background, so it returns before the server has the value and before the cache
	 * is updated.
	 */
	public static void set(String name, String value) {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					String accessToken = LocalSettings.getString("login_token", null);
					if (accessToken == null) return;
					// Skips the POST when the value is unchanged; with no user cache loaded, each
					// get call here contacts the server.
					if (get(name)!=null && get(name).equals(value)) return;
					HttpURLConnection con = createHTTPConnection(API_SERVER+"/settings", false);
					con.setRequestMethod("POST");
					con.setDoOutput(true);
					con.setRequestProperty("Authorization", "Bearer "+accessToken);
					con.setRequestProperty("Content-Type", "application/json");
					JsonObject object = new JsonObject();
					object.addProperty("name", name);
					object.addProperty("value", value);
					con.getOutputStream().write(object.toString().getBytes());
					ITmanUtils.log(con);
					if (con.getResponseCode() / 100 != 2) throw new IOException(con.getResponseMessage());
					// With no cache loaded only the server is updated.
					if (userSettingsCache != null) {
						// update the local cache, adding a setting saved for the first time
						boolean cached = false;
						for(int i=0;i<userSettingsCache.size();i++){
							var setting = userSettingsCache.get(i).getAsJsonObject();
							if(setting.get("name").getAsString().equals(name)){
								setting.addProperty("value", value);
								cached = true;
							}
						}
						if (!cached) userSettingsCache.add(object);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void setLocking() {
		String twoStep = ServerSettings.get("twostep");
		// A missing twostep setting is stored as false.
		LocalSettings.setBoolean("twostep", "true".equals(twoStep) || "1".equals(twoStep));
		String lock = ServerSettings.get("lockapp");
		// Unlike twostep, lock is written only when lockapp exists, so an absent setting keeps the
		// stored value.
		if(lock !=null) LocalSettings.setBoolean("lock", "true".equals(lock) || "1".equals(lock));
		// The method is stored as returned, including null when the setting is missing.
		LocalSettings.setString("twostepMethod", ServerSettings.get("twostepMethod"));
	}
}
