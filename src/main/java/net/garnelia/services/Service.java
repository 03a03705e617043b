/*
 * Holds one entry as a set of typed properties keyed by name. An instance either owns a Properties
 * map, as the no-argument, JSON and parent constructors set up, or is built from an id alone. In
 * that case the map is null, and every accessor reads and writes the ServiceStore JSON entry with
 * that id. Session properties sit in a separate map that createJSON never exports, and equality
 * compares only the id.
 */
package net.garnelia.services;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;

public class Service implements Serializable, Cloneable {
	/**
	 * Null marks a store-backed instance; each accessor checks it to choose between this map and
	 * ServiceStore.
	 */
	protected Properties properties;
	protected Properties sessionProperties = new Properties();
	protected int id;
	
	public Service() {
		properties = new Properties();
		// The cast keeps the low 32 bits of the millisecond clock, so a new id can be negative.
		id = (int) System.currentTimeMillis();
		properties.put("id", new Integer(id));
		
		setProperty("uid", UUID.randomUUID().toString());

		// LoginID is set only while a login is stored; with none, the entry gets no LoginID.
		if (LocalSettings.getInt("loginId", 0) != 0) {
	        setProperty("LoginID", LocalSettings.getInt("loginId", 0));
		}
	}
	
	/**
	 * Digit-only strings become Integers, "true"/"false" in any case become Booleans, and anything
	 * else stays a String: "42" becomes 42, "4.5" stays "4.5". JSON nulls are skipped. A JSON "id"
	 * replaces both the "id" property and the id field, so the copy matches its store entry.
	 */
	public Service(JsonObject jsonServerArray) {
		// Runs the default constructor first, so JSON keys overwrite the generated uid, LoginID
		// and id property.
		this();
		Iterator<Map.Entry<String,JsonElement>> iterator = jsonServerArray.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, JsonElement> entry = iterator.next();
			if (!entry.getValue().isJsonNull()) {
				// fitsInt keeps digit strings beyond int range as Strings: "3000000000" is not
				// turned into an Integer.
				if (TextUtils.isDigitsOnly(entry.getValue().getAsString()) && fitsInt(entry.getValue().getAsString())) {
					setProperty(entry.getKey(), entry.getValue().getAsInt());
				} else if (entry.getValue().getAsString().equalsIgnoreCase("true") || entry.getValue().getAsString().equalsIgnoreCase("false")) {
					setProperty(entry.getKey(), entry.getValue().getAsBoolean());
				} else {
					if (entry.getValue().getAsString() != null)
						setProperty(entry.getKey(), entry.getValue().getAsString());
				}
			}
		}		
		// Read from the JSON itself: a negative id is not digits-only and stays a String above.
		if (jsonServerArray.has("id") && !jsonServerArray.get("id").isJsonNull()) {
			id = jsonServerArray.get("id").getAsInt();
			properties.put("id", id);
		}
	}
	
	public Service(Service info) {
		this();
		
		// Links the new entry to its parent through the parent's id; with a null parent no
		// parentid is set.
		if (info != null)
			setProperty("parentid", info.getIntProperty("id"));
	}
	
	public Service(int id) {
		// No uid or LoginID is generated here; the entry's data stays in ServiceStore.
		this.id = id;
		properties = null;
	}
	
	public static String getDisplayName(Service info) {
		// Falls back from name to the url for web entries, or the login text after the first '@'
		// for google entries, then hostname, then "Unknown". A web entry without a url goes on to
		// hostname, and a login without '@' is returned whole because indexOf gives -1 and -1 + 1
		// is 0.
		if (info.getStringProperty("name") != null) return info.getStringProperty("name");		
		
		String type = info.getStringProperty("type");
		
		if (type != null && type.equalsIgnoreCase("web")) {
			if (info.getStringProperty("url") != null) return info.getStringProperty("url");
		} else if (type != null && type.equalsIgnoreCase("google")) {
			return info.getStringProperty("login").substring(info.getStringProperty("login").indexOf('@') + 1);			
		}
		if (info.getStringProperty("hostname") != null) return info.getStringProperty("hostname");
		
		return "Unknown";
	}
	
	public String toString() {
		return getStringProperty("name", getStringProperty("hostname", super.toString()));
	}
	
	public boolean equals(Object another) {
		if (another instanceof Service) {
			// Only ids are compared, so a store-backed view and a map-backed copy with the same id
			// are equal.
			return ((Service) another).id == this.id;
		} else {
			return false;
		}
		
	}
	
	public String getStringProperty(String key) {
		return getStringProperty(key, null);
	}
	
	public void setProperty(String key, String value) {
		if (properties != null) {
			// A null value removes the key from the map; in store mode Gson's addProperty records
			// JSON null, which hasProperty treats as absent.
			if (value == null) {
				properties.remove(key);
			} else {
				properties.put(key,  value);
			}
		} else {
			ServiceStore.get(id).addProperty(key, value);
		}
	}
	
	public void setProperty(String key, int value) {
		if (properties != null) {
			properties.put(key,  value);
		} else {
			ServiceStore.get(id).addProperty(key, value);
		}		
	}
	
	public void setProperty(String key, boolean value) {
		if (properties != null) {
			properties.put(key, value);
		} else {
			ServiceStore.get(id).addProperty(key, value);
		}				
	}
	
	public void setProperty(String key, long value) {
		if (properties != null) {
			properties.put(key,  value);
		} else {
			ServiceStore.get(id).addProperty(key, value);
		}		
	}	
	
	public boolean hasProperty(String key) {
		if (properties != null) {			
			// In map mode an empty String or an Integer 0 counts as absent, so getIntProperty("x",
			// 5) on a stored 0 returns 5; Boolean false still counts as present.
			if (properties.get(key) == null) return false;
			if (properties.get(key) instanceof String && "".equals(properties.getProperty(key))) return false;
			if (properties.get(key) instanceof Integer && new Integer(0).equals(properties.get(key))) return false;			
			
			return true;
		} else {
			JsonObject jsonObject = ServiceStore.get(id);
			// In store mode only a missing key, JSON null or an empty string counts as absent, so
			// a stored 0 is present. A null entry makes get throw, which is caught, and the null
			// check then gives false.
			String value = null;
			try { value = jsonObject.get(key).getAsString(); } catch (Exception e) { }
			return jsonObject != null && jsonObject.has(key) && !jsonObject.get(key).isJsonNull() && !"".equals(value);
		}
	}	
	
	public boolean hasSessionProperty(String key) {
		return sessionProperties.containsKey(key);
	}
	
	public String getStringProperty(String key, String defaultValue) {
		if (!hasProperty(key)) return defaultValue;
		if (properties != null) {
			return properties.get(key).toString();
		} else {
			String string = ServiceStore.get(id).get(key).getAsString();
			if (string.length() == 0) return defaultValue;
			return string;
		}
	}
	
	public int getIntProperty(String key) {
		return getIntProperty(key, 0);
	}
	
	public int getIntProperty(String key, int defaultValue) {
		if (!hasProperty(key)) return defaultValue;
		try {
			if (properties != null) {
				// The cast works only for values set through the int overload; a String "42" or a
				// long fails, and the default is returned.
				return ((Integer) properties.get(key)).intValue();
			} else {
				return ServiceStore.get(id).get(key).getAsInt();
			}
		} catch (Exception e) { }
		return defaultValue;
	}

	public boolean getBooleanProperty(String key) {
		return getBooleanProperty(key, false);
	}
	
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		if (!hasProperty(key)) return defaultValue;
		if (properties != null) {
			return ((Boolean) properties.get(key)).booleanValue();
		} else {
			return ServiceStore.get(id).get(key).getAsBoolean();
		}
	}
	
	/**
	 * Stored as a String in the shared store format in GMT, the form getDateProperty reads and
	 * createJSON exports.
	 */
	public void setDateProperty(String key, Date date) {
		DateFormat dateFormat = ServiceStore.DATEFORMAT;
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		if (properties != null) {
			if (date == null) {
				properties.remove(key);
			} else {
				properties.put(key, dateFormat.format(date));
			}
		} else if (date == null) {
			ServiceStore.get(id).remove(key);
		} else {
			ServiceStore.get(id).addProperty(key, dateFormat.format(date));
		}
	}

	public Date getDateProperty(String key) {
		return getDateProperty(key, null);
	}
	
	public Date getDateProperty(String key, Date defaultDate) {
		try {
			// Any exception while reading or parsing, such as a key absent from the store entry,
			// yields defaultDate.
			DateFormat dateFormat = ServiceStore.DATEFORMAT;
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			if (properties != null) {
				return ITmanUtils.syncParseDate(dateFormat, (String) properties.get(key));
			} else {
				return ITmanUtils.syncParseDate(dateFormat, ServiceStore.get(id).get(key).getAsString());
			}
		} catch (Exception e) {
			return defaultDate;
		}
	}

	/**
	 * Exports only String, Integer and Boolean values. Long entries and session properties are
	 * left out.
	 */
	public JsonObject createJSON() {
		// Reads the own map directly, so it needs a map-backed instance.
		Enumeration<Object> keys = properties.keys();
		JsonObject object = new JsonObject();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Object value = properties.get(key);
			if (value instanceof String) object.addProperty(key, (String) value);
			if (value instanceof Integer) object.addProperty(key, (Integer) value);
			if (value instanceof Boolean) object.addProperty(key, (Boolean) value);
		}
		return object;
	}	
	
	public void setSessionProperty(String key, String value) {
		sessionProperties.put(key, value);
	}
		
	public String getSessionProperty(String key, String defaultValue) {
		// Values are cast to String; only setSessionProperty fills this map.
		if (sessionProperties.containsKey(key)) return (String) sessionProperties.get(key);
		return defaultValue;
	}

	private static boolean fitsInt(String s) {
		try {
			// parseInt rejects values above 2147483647, so "2147483648" gives false.
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

}
