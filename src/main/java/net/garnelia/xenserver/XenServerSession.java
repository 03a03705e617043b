/*
 * Wraps a XenServer XML-RPC session. callMethod encodes a method call, posts it over HTTPS and
 * returns the parsed response, throwing IOException when the server reports Failure. When agent is
 * set, the call goes through a TunnelManager tunnel; otherwise it goes directly to host. Each call
 * records tunnelHost and tunnelPort, and connectToConsole reads them after its own two calls to
 * open the console connection. connectToConsole then relays bytes between that connection and a
 * local VNC client until the streams end.
 */
package net.garnelia.xenserver;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.garnelia.BaseActivity;
import net.garnelia.agents.TunnelManager;
import net.garnelia.remotedesktop.RemoteDesktopActivity;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

public class XenServerSession implements Serializable
{
	/**
	 * Log tag also used by XenServerVMActivity.
	 */
	public static String XEN_LOG_TAG = "XenServer";

	public String host;
	public String master;
	/**
	 * When non-null, sent as the first string param of every call and appended as session_id to
	 * the console path.
	 */
	public String session;
	/**
	 * When non-null, calls go through a TunnelManager tunnel to host port 443 instead of
	 * connecting to host directly.
	 */
	public String agent;
	/**
	 * Overwritten by every callMethod: the local tunnel port when agent is set, else the server
	 * port; connectToConsole opens its TLS socket here.
	 */
	public int tunnelPort = 443;
	/**
	 * Set by every callMethod: "localhost" when tunnelling, else the host part of the URL.
	 */
	public String tunnelHost;
	/**
	 * Both sockets are set by connectToConsole and closed and nulled by removeSockets.
	 */
	private Socket tunnelSocket;
	private Socket localSocket;
	
	public Element callMethod(String method, Object[] params) throws IOException 
	{
		String url = host;
		if (agent != null) {
			// Since tunnelPort starts at 443, the first call asks TunnelManager whether 443 is
			// active before creating a tunnel; a nonzero, active port is reused by later calls.
			int port = (tunnelPort != 0 && TunnelManager.isActive(tunnelPort)) ? tunnelPort : TunnelManager.createTunnel(agent, host, 443, "tcp");
			tunnelPort = port;
			System.out.println("port:" + port);
			url = "https://localhost:" + port;
			tunnelHost = "localhost";
		} else {
			if (!url.startsWith("http")) {
				url = "https://" + url;
			}
			// the console goes to the same server and port as the calls
			java.net.URL serverUrl = new java.net.URL(url);
			tunnelHost = serverUrl.getHost();
			tunnelPort = serverUrl.getPort() == -1 ? 443 : serverUrl.getPort();
		}
		HttpURLConnection connection = ITmanUtils.createHTTPConnection(url, true);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-type", "text/xml;charset=\"utf-8\"");

		// Builds methodCall with methodName and params; when session is set, it is the first
		// param, ahead of the caller's.
		Element methodEl = new Element("methodCall");
		Element nameElement = new Element("methodName");
		nameElement.addContent(method);
		methodEl.addContent(nameElement);

		Element paramsEl = new Element("params");
		if (session != null) {
			Element paramEl = new Element("param");
			Element valueEl = new Element("value");
			Element stringEl = new Element("string");
			stringEl.addContent(session);
			valueEl.addContent(stringEl);
			paramEl.addContent(valueEl);
			paramsEl.addContent(paramEl);
		}
		// Only String and Boolean params are encoded, any other type leaves an empty value; e.g.
		// {"ref", false, true} becomes string "ref", boolean 0, boolean 1.
		for (int i = 0; i < params.length; i++) {
			Element paramEl = new Element("param");
			Element valueEl = new Element("value");
			if (params[i] instanceof String) {
				Element stringEl = new Element("string");
				stringEl.addContent((String)params[i]);
				valueEl.addContent(stringEl);
			}
			if (params[i] instanceof Boolean) {
				Element booleanEl = new Element("boolean");
				String val = ((Boolean) params[i]) ? "1" : "0";
				booleanEl.addContent(val);
				valueEl.addContent(booleanEl);
			}
			paramEl.addContent(valueEl);
			paramsEl.addContent(paramEl);
		}
		methodEl.addContent(paramsEl);
		Document doc = new Document(methodEl);
		System.out.println(new XMLOutputter().outputString(doc));

		OutputStream outputStream = connection.getOutputStream();
		try {
			outputStream.write(new XMLOutputter().outputString(doc).getBytes());
		} finally {
			outputStream.close();
		}
		ITmanUtils.log(connection);
		SAXBuilder builder = new SAXBuilder();
		// Entity references are not expanded, and whitespace-only text is dropped so getChild and
		// getText see just element content.
		builder.setExpandEntities(false);
		builder.setIgnoringBoundaryWhitespace(true);
		InputStream inputStream = connection.getInputStream();
		try {
			Document respDoc = builder.build(new InputStreamReader(inputStream));
			System.out.println(new XMLOutputter().outputString(respDoc));
			Element responseEl = respDoc.getRootElement();
			// The first param is a struct with a Status member; on "Failure" the first entry of
			// the ErrorDescription array is the error code, and for HOST_IS_SLAVE the second entry
			// is stored in master before throwing.
			if (getParam(responseEl.getChild("params").getChild("param"), "Status").getText().equals("Failure")) {
				Element errorEl = getParam(responseEl.getChild("params").getChild("param"), "ErrorDescription").getChild("array").getChild("data");
				if (errorEl.getChild("value").getText().contains("HOST_IS_SLAVE")) {
					master = errorEl.getChildren().get(1).getText();
					System.out.println("Master: " + master);
				}
				throw new IOException("Error: " + getParam(responseEl.getChild("params").getChild("param"), "ErrorDescription").getChild("array").getChild("data").getChild("value").getText());
			}
			return responseEl;
		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {
			inputStream.close();
			connection.disconnect();
		}
	}

	/**
	 * Looks up a struct member by name under paramEl's value child; also used on VM and metrics
	 * elements that have the same member/value shape.
	 */
	public static Element getParam(Element paramEl, String name)
	{
		return getParamValue(paramEl.getChild("value"), name);
	}

	/**
	 * Returns the value element of the first struct member whose name matches, or null when none
	 * does; valueEl must have a struct child or this throws.
	 */
	public static Element getParamValue(Element valueEl, String name)
	{
		Element structEl = valueEl.getChild("struct");
		List<Element> children = structEl.getChildren();
		for (Element child : children) {
			if (child.getChild("name").getText().equals(name)) {
				return child.getChild("value");
			}
		}
		return null;
	}

	/**
	 * Close errors are ignored and the fields are nulled, so calling this again does nothing.
	 */
	public void removeSockets() {
		if (tunnelSocket != null) {
			try {
				tunnelSocket.close();
			} catch (IOException e) {
			}
			tunnelSocket = null;
		}
		if (localSocket != null) {
			try {
				localSocket.close();
			} catch (IOException e) {
			}
			localSocket = null;
		}
	}
	
	/**
	 * All network work runs on a background thread; any exception logs, ends the activity via
	 * showMessageAndFinish and closes both sockets.
	 */
	public void connectToConsole(BaseActivity activity, Element vm)
	{
		activity.showStatus("Getting console...");

		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				try {
					// The VM element's "name" child holds the VM reference passed to the API.
					String vmRef = vm.getChild("name").getText();
					Element responseEl = callMethod("VM.get_consoles", new Object[]{ vmRef });
			    
					Element structEl = responseEl.getChild("params").getChild("param").getChild("value").getChild("struct");
					// Reads the second member of the response struct, the one after Status, and
					// takes the last console reference in its array.
					List<Element> consoleEls = structEl.getChildren().get(1).getChild("value").getChild("array").getChild("data").getChildren();
					String consoleRef = consoleEls.get(consoleEls.size() - 1).getText();
					System.out.println(consoleRef);
					
					responseEl = callMethod("console.get_location", new Object[]{ consoleRef });
					Element locationEl = responseEl.getChild("params").getChild("param").getChild("value");
					structEl = locationEl.getChild("struct");
					List<Element> valueEls = structEl.getChildren();
					
					String location = valueEls.get(1).getChild("value").getText();
					System.out.println(location);
					
					// Port 0 lets the system choose a free port; the VNC activity is started
					// before accept so its client connects here, and the listener closes after
					// that one connection.
					ServerSocket localServer = new ServerSocket(0);
					final int localPort = localServer.getLocalPort();
					System.out.println("listening on port:" + localPort);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							activity.hideStatus();
		            		
							Service service = new Service();
							service.setProperty("type", "vnc");
							service.setProperty("hostname", "localhost");
							service.setProperty("port", localPort);
			
							Intent intent = new Intent(activity, RemoteDesktopActivity.class);
							intent.putExtra("serverInfo", service);
							activity.startActivity(intent);
						}
					});
			    	try {
			    		localSocket = localServer.accept();
			    	} finally {
			    		localServer.close();
			    	}
					
			        // The trust manager's checks are empty, so the TLS handshake proceeds with
			        // whatever certificate the console endpoint presents.
			        SSLContext sslContext = SSLContext.getInstance("TLS"); 
			        sslContext.init(null, new TrustManager[] { new X509TrustManager() {
			            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; } } }, null);
			        SocketFactory socketFactory = sslContext.getSocketFactory();
			        tunnelSocket = socketFactory.createSocket(tunnelHost, tunnelPort);		
					InputStream is = tunnelSocket.getInputStream();
					OutputStream os = tunnelSocket.getOutputStream();
					
			    	String httpLocation = location.substring(location.indexOf("/console"));
			    	String httpHost = location.substring(location.indexOf("://") + 3, location.indexOf("/console"));
					location = httpLocation + "&session_id=" + session;
					
					System.out.println(location);
					String msg = "CONNECT " + location + " HTTP/1.0\r\n" + "Host: " + httpHost + "\r\n" + "\r\n";
					System.out.println(msg);
				    os.write(msg.getBytes());

				    String statusLine = TunnelManager.readLine(is);

				    System.out.println("HTTP Response Status: " + statusLine);

				    String[] statusLineParts = statusLine.split(" ");
				    // For "HTTP/1.1 200 OK", parts[1] is "200" and substring(12) is " OK", with
				    // its leading space; any code below 300 counts as success.
				    String statusString = statusLine.substring(12);
				    int statusCode = ITmanUtils.parseInt(statusLineParts[1]);
				    boolean success = statusCode < 300;

				    // Reads and discards headers up to the blank line, so the stream is left at
				    // the first console byte before piping or reading the error body.
				    while (statusLine.length() != 0) {
				    	statusLine = TunnelManager.readLine(is);
				    	int colon = statusLine.indexOf(":");
				    	System.out.println("HTTP Response Header: " + statusLine);
				    }

				    if (!success) {
				    	// On failure the remaining body becomes the error text shown before the
				    	// activity finishes.
				    	String errorString = ITmanUtils.readStreamFully(is);
						activity.showMessageAndFinish(statusString + "\n" + errorString);
						removeSockets();
				    } else {
				    	// Relay data in both directions between the console server and the local VNC client
				    	TunnelManager.pipe(tunnelSocket, localSocket);
				    	TunnelManager.pipe(localSocket, tunnelSocket);
				    }
				} catch (Exception e) {
					Log.e(XEN_LOG_TAG, Log.getStackTraceString(e));
					activity.showMessageAndFinish(e);
					removeSockets();
				}
			}
		});
	}

}
