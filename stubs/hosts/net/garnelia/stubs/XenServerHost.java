// Stands for a XenServer pool master: XML-RPC over HTTPS on loopback, answering from an in-memory pool (one host, its VMs and their power states) that the calls change, with the console's CONNECT relayed to a VNC server.
package net.garnelia.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLServerSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each method reads and changes {@link #hosts} and {@link #vms}; a session is needed for all but
 * session.login_with_password. A CONNECT to /console?ref=... with a valid session_id is answered
 * 200 and then relayed byte for byte to the VNC server given to the constructor.
 */
public class XenServerHost {
	public static class Vm {
		public String ref, uuid, name, description, powerState = "Halted", folder;
		public boolean template, controlDomain;
		public long memory = 1L << 30;
		public List<String> tags = new ArrayList<>();
		public String consoleRef;
		public int reboots;
		/** The host the VM runs on, OpaqueRef:NULL while halted. */
		public String residentOn = "OpaqueRef:NULL";
	}

	public static class Host {
		public String ref, name, description, folder;
		public boolean enabled = true;
		public long bootTime = System.currentTimeMillis() / 1000 - 3600;
		public long memoryTotal = 64L << 30, memoryFree = 40L << 30;
		public List<String> tags = new ArrayList<>();
		public int reboots;
	}

	public final String login, password;
	public final Map<String, Host> hosts = new LinkedHashMap<>();
	public final Map<String, Vm> vms = new LinkedHashMap<>();
	/** Every method called, in order, for the tests to read. */
	public final List<String> calls = new ArrayList<>();
	private final List<String> sessions = new ArrayList<>();
	private final String vncHost;
	private final int vncPort;
	private SSLServerSocket server;

	public XenServerHost(String login, String password, String vncHost, int vncPort) {
		this.login = login;
		this.password = password;
		this.vncHost = vncHost;
		this.vncPort = vncPort;
	}

	public synchronized Host addHost(String name) {
		Host h = new Host();
		h.ref = "OpaqueRef:" + UUID.randomUUID();
		h.name = name;
		h.description = "Default install";
		hosts.put(h.ref, h);
		// every host runs a control domain
		Vm dom0 = addVm("Control domain on host: " + name, "Running");
		dom0.controlDomain = true;
		dom0.residentOn = h.ref;
		return h;
	}

	public synchronized Vm addVm(String name, String powerState) {
		Vm vm = new Vm();
		vm.ref = "OpaqueRef:" + UUID.randomUUID();
		vm.uuid = UUID.randomUUID().toString();
		vm.name = name;
		vm.description = "";
		vm.powerState = powerState;
		vm.consoleRef = "OpaqueRef:" + UUID.randomUUID();
		if (!powerState.equals("Halted") && !hosts.isEmpty()) vm.residentOn = hosts.keySet().iterator().next();
		vms.put(vm.ref, vm);
		return vm;
	}

	public void start() throws Exception {
		server = (SSLServerSocket) SelfSignedTls.serverContext().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "xenserver-stand-in");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') if (c != '\r') line.write(c);
		if (c == -1 && line.size() == 0) return null;
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String request = readLine(in);
			if (request == null) return;
			int length = 0;
			String header;
			while ((header = readLine(in)) != null && !header.isEmpty())
				if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
			String[] parts = request.split(" ");
			if (parts[0].equals("CONNECT")) {
				console(parts[1], in, out);
				return;
			}
			byte[] body = in.readNBytes(length);
			String reply = call(body);
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(bytes);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void console(String target, InputStream in, OutputStream out) throws IOException {
		String ref = query(target, "ref"), session = query(target, "session_id");
		boolean known = false;
		synchronized (this) {
			for (Vm vm : vms.values()) if (vm.consoleRef.equals(ref)) known = true;
			calls.add("CONNECT " + ref);
			if (!sessions.contains(session)) known = false;
		}
		if (!known) {
			out.write("HTTP/1.1 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			return;
		}
		try (Socket vnc = new Socket(vncHost, vncPort)) {
			out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			Thread up = new Thread(() -> copy(in, vncOut(vnc)));
			up.setDaemon(true);
			up.start();
			copy(vnc.getInputStream(), out);
		}
	}

	private static OutputStream vncOut(Socket s) {
		try {
			return s.getOutputStream();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void copy(InputStream in, OutputStream out) {
		byte[] buf = new byte[16384];
		try {
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException ignored) {
		}
	}

	private static String query(String target, String name) {
		int q = target.indexOf('?');
		if (q < 0) return "";
		for (String p : target.substring(q + 1).split("&"))
			if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
		return "";
	}

	/** One XML-RPC call: parses the methodCall and answers with the struct XenAPI gives. */
	synchronized String call(byte[] body) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
		String method = doc.getElementsByTagName("methodName").item(0).getTextContent().trim();
		List<String> params = new ArrayList<>();
		NodeList values = doc.getElementsByTagName("param");
		for (int i = 0; i < values.getLength(); i++) params.add(((Element) values.item(i)).getTextContent().trim());
		calls.add(method);

		if (method.equals("session.login_with_password")) {
			if (params.size() >= 2 && params.get(0).equals(login) && params.get(1).equals(password)) {
				String session = "OpaqueRef:" + UUID.randomUUID();
				sessions.add(session);
				return success(session);
			}
			return failure("SESSION_AUTHENTICATION_FAILED", params.isEmpty() ? "" : params.get(0), "Authentication failure");
		}
		if (params.isEmpty() || !sessions.contains(params.get(0))) return failure("SESSION_INVALID", params.isEmpty() ? "" : params.get(0));
		String arg = params.size() > 1 ? params.get(1) : "";
		Vm vm = vms.get(arg);
		Host host = hosts.get(arg);

		switch (method) {
			case "host.get_all_records": {
				StringBuilder s = new StringBuilder("<struct>");
				for (Host h : hosts.values()) s.append(member(h.ref, hostRecord(h)));
				return success(s.append("</struct>").toString());
			}
			case "host_metrics.get_all_records": {
				StringBuilder s = new StringBuilder("<struct>");
				for (Host h : hosts.values())
					s.append(member(h.ref + "/metrics", "<struct>" + member("memory_total", "" + h.memoryTotal) + member("memory_free", "" + h.memoryFree) + "</struct>"));
				return success(s.append("</struct>").toString());
			}
			case "VM.get_all_records": {
				StringBuilder s = new StringBuilder("<struct>");
				for (Vm v : vms.values()) s.append(member(v.ref, vmRecord(v)));
				return success(s.append("</struct>").toString());
			}
			case "VM.get_record":
				return vm == null ? failure("HANDLE_INVALID", "VM", arg) : success(vmRecord(vm));
			case "VM_metrics.get_record": {
				Vm owner = vms.get(arg.replace("/metrics", ""));
				if (owner == null) return failure("HANDLE_INVALID", "VM_metrics", arg);
				return success("<struct>" + member("memory_actual", "" + owner.memory) + "</struct>");
			}
			case "host.disable":
			case "host.enable":
				if (host == null) return failure("HANDLE_INVALID", "host", arg);
				host.enabled = method.equals("host.enable");
				return success("");
			case "host.reboot":
				if (host == null) return failure("HANDLE_INVALID", "host", arg);
				if (host.enabled) return failure("HOST_NOT_DISABLED");
				host.reboots++;
				host.bootTime = System.currentTimeMillis() / 1000;
				return success("");
			case "VM.start":
				if (vm == null) return failure("HANDLE_INVALID", "VM", arg);
				if (!vm.powerState.equals("Halted")) return failure("VM_BAD_POWER_STATE", arg, "Halted", vm.powerState);
				vm.powerState = "Running";
				vm.residentOn = hosts.keySet().iterator().next();
				return success("");
			case "VM.hard_shutdown":
				if (vm == null) return failure("HANDLE_INVALID", "VM", arg);
				if (vm.powerState.equals("Halted")) return failure("VM_BAD_POWER_STATE", arg, "Running", vm.powerState);
				vm.powerState = "Halted";
				vm.residentOn = "OpaqueRef:NULL";
				return success("");
			case "VM.hard_reboot":
				if (vm == null) return failure("HANDLE_INVALID", "VM", arg);
				if (!vm.powerState.equals("Running")) return failure("VM_BAD_POWER_STATE", arg, "Running", vm.powerState);
				vm.reboots++;
				return success("");
			case "VM.get_consoles":
				if (vm == null) return failure("HANDLE_INVALID", "VM", arg);
				return success("<array><data><value>" + vm.consoleRef + "</value></data></array>");
			case "console.get_location":
				for (Vm v : vms.values())
					if (v.consoleRef.equals(arg))
						return success("https://127.0.0.1:" + port() + "/console?ref=" + arg);
				return failure("HANDLE_INVALID", "console", arg);
			default:
				return failure("MESSAGE_METHOD_UNKNOWN", method);
		}
	}

	private String hostRecord(Host h) {
		String other = member("boot_time", h.bootTime + ".0") + (h.folder == null ? "" : member("folder", h.folder));
		return "<struct>" + member("name_label", esc(h.name)) + member("name_description", esc(h.description))
				+ member("enabled", "<boolean>" + (h.enabled ? 1 : 0) + "</boolean>")
				+ member("other_config", "<struct>" + other + "</struct>")
				+ member("tags", array(h.tags)) + member("metrics", h.ref + "/metrics") + "</struct>";
	}

	private String vmRecord(Vm v) {
		String other = v.folder == null ? "" : member("folder", esc(v.folder));
		return "<struct>" + member("uuid", v.uuid) + member("name_label", esc(v.name)) + member("name_description", esc(v.description))
				+ member("power_state", v.powerState) + member("resident_on", v.residentOn)
				+ member("is_a_template", "<boolean>" + (v.template ? 1 : 0) + "</boolean>")
				+ member("is_control_domain", "<boolean>" + (v.controlDomain ? 1 : 0) + "</boolean>")
				+ member("other_config", "<struct>" + other + "</struct>")
				+ member("tags", array(v.tags)) + member("metrics", v.ref + "/metrics") + "</struct>";
	}

	private static String array(List<String> items) {
		StringBuilder s = new StringBuilder("<array><data>");
		for (String i : items) s.append("<value>").append(esc(i)).append("</value>");
		return s.append("</data></array>").toString();
	}

	private static String member(String name, String value) {
		return "<member><name>" + esc(name) + "</name><value>" + value + "</value></member>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String success(String value) {
		return "<?xml version=\"1.0\"?><methodResponse><params><param><value><struct>" + member("Status", "Success") + member("Value", value)
				+ "</struct></value></param></params></methodResponse>";
	}

	private static String failure(String... description) {
		StringBuilder s = new StringBuilder("<array><data>");
		for (String d : description) s.append("<value>").append(esc(d)).append("</value>");
		s.append("</data></array>");
		return "<?xml version=\"1.0\"?><methodResponse><params><param><value><struct>" + member("Status", "Failure") + member("ErrorDescription", s.toString())
				+ "</struct></value></param></params></methodResponse>";
	}
}
