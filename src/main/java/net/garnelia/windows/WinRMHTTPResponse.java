package net.garnelia.windows;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP response read by WinRMHTTP. Header names are matched without regard to case.
 */
public class WinRMHTTPResponse implements Serializable {
	int responseCode;
	String responseMessage;
	final Map<String, List<String>> headerFields = new LinkedHashMap<String, List<String>>();
	public byte[] body;

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public Map<String, List<String>> getHeaderFields() {
		return headerFields;
	}

	void addHeader(String name, String value) {
		List<String> values = headerFields.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			headerFields.put(name, values);
		}
		values.add(value);
	}

	/**
	 * The last value of the header, or null when the response has none.
	 */
	public String getHeaderField(String name) {
		for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
			if (header.getKey().equalsIgnoreCase(name))
				return header.getValue().get(header.getValue().size() - 1);
		}
		return null;
	}

	/**
	 * -1 when the header is missing or not a number.
	 */
	public long getHeaderFieldInt(String name) {
		String value = getHeaderField(name);
		try {
			return value == null ? -1 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
