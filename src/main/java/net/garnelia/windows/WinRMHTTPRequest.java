package net.garnelia.windows;

import java.io.Serializable;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request for WinRMHTTP. Headers go out in the order they were put.
 */
public class WinRMHTTPRequest implements Serializable {
	public URL url;
	public String method = "POST";
	public Map<String, String> headers = new LinkedHashMap<String, String>();
	public byte[] body;
}
