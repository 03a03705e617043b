// Stands for a VMware vCenter or ESXi server: the vSphere Web Services API (SOAP over HTTPS at /sdk) on loopback, answering from an in-memory inventory that the methods change, with /screen images and a WebMKS console ticket whose WebSocket is relayed to a VNC server.
package net.garnelia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * The inventory is a tree of {@link Obj}s under the root folder (datacenter, host and VM folders,
 * compute resources, hosts, VMs, datastores, alarms). RetrieveProperties walks the TraversalSpecs
 * of the request over it and answers the property paths asked for; the *_Task methods change the
 * objects and leave a Task that CreateFilter/WaitForUpdates report. Every call but
 * RetrieveServiceContent and Login needs a logged-in session cookie.
 */
public class VSphereServer {
	static final Namespace SOAP = Namespace.getNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
	static final Namespace VIM = Namespace.getNamespace("urn:vim25");
	static final Namespace XSI = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

	/** One managed object; the fields each type uses are set by the add* methods. */
	public static class Obj {
		public final String type, id;
		public String name;
		public Obj parent;
		public final List<Obj> children = new ArrayList<>();
		// HostSystem
		public String connectionState = "connected";
		public boolean inMaintenanceMode;
		public String vendor, model, cpuModel;
		public int numCpuPkgs, numCpuCores, cpuMhz, numNics = 4;
		public long memorySize;
		/** The host's numeric sensors by name: {currentReading, unitModifier, baseUnits, sensorType, health key}. */
		public final Map<String, String[]> sensors = new LinkedHashMap<>();
		// HostSystem reboots, VirtualMachine resets
		public int reboots;
		// VirtualMachine
		public String powerState = "poweredOff", toolsStatus = "toolsOk", ipAddress = "";
		public Obj host, datastore;
		public int numCPU = 1, memoryMB = 1024;
		public long diskKB = 16L << 20;
		public int snapshots;
		public String currentSnapshot;
		// Datastore
		public long capacity = 500L << 30, freeSpace = 200L << 30;
		public final Map<String, Long> files = new LinkedHashMap<>();
		// Alarm
		public String description = "";
		// Task
		public Element info;

		Obj(String type, String id) {
			this.type = type;
			this.id = id;
		}
	}

	/** A triggered alarm on an entity. */
	public static class AlarmState {
		public Obj alarm, entity;
		public String status = "red", time;
		public boolean acknowledged;
		public String acknowledgedBy, acknowledgedTime;
	}

	public final String user, password;
	public final boolean vCenter;
	public final Obj root, datacenter, hostFolder, vmFolder, computeResource, pool;
	public final Map<String, Obj> objects = new LinkedHashMap<>();
	public final List<AlarmState> alarmStates = new ArrayList<>();
	public final List<Obj> tasks = new ArrayList<>();
	/** Every method called, in order, for the tests to read. */
	public final List<String> calls = new ArrayList<>();
	private final Map<String, String> sessions = new HashMap<>(); // cookie -> user, or "" before Login
	private final Map<String, Obj> filters = new HashMap<>();
	private final Map<String, Obj> tickets = new HashMap<>();
	private final Map<String, List<Obj>> views = new HashMap<>();
	/** The objects of a RetrievePropertiesEx not yet handed out, by token, and the page size asked for. */
	private final Map<String, List<Element>> pages = new HashMap<>();
	private final Map<String, Integer> pageSizes = new HashMap<>();
	/** How many objects a RetrievePropertiesEx page holds when the request's options give no maxObjects. */
	public int pageSize = 100;
	private int nextId = 1;
	private final String vncHost;
	private final int vncPort;
	private HttpsServer server;
	private WebSocketServer mks;

	public VSphereServer(String user, String password, boolean vCenter, String vncHost, int vncPort) {
		this.user = user;
		this.password = password;
		this.vCenter = vCenter;
		this.vncHost = vncHost;
		this.vncPort = vncPort;
		root = add("Folder", "group-d1", "Datacenters", null);
		datacenter = add("Datacenter", "datacenter-" + nextId++, "Datacenter", root);
		hostFolder = add("Folder", "group-h" + nextId++, "host", datacenter);
		vmFolder = add("Folder", "group-v" + nextId++, "vm", datacenter);
		// a vCenter keeps its hosts in a cluster, an ESXi host in its own compute resource
		computeResource = vCenter ? add("ClusterComputeResource", "domain-c" + nextId++, "cluster", hostFolder) : add("ComputeResource", "domain-s" + nextId++, "esx", hostFolder);
		pool = add("ResourcePool", "resgroup-" + nextId++, "Resources", computeResource);
		add("TaskManager", "TaskManager", "TaskManager", null);
		add("OptionManager", "VpxSettings", "VpxSettings", null);
	}

	private Obj add(String type, String id, String name, Obj parent) {
		Obj o = new Obj(type, id);
		o.name = name;
		o.parent = parent;
		if (parent != null) parent.children.add(o);
		objects.put(id, o);
		return o;
	}

	/** A host with its hardware, and a temperature sensor and a fan for each CPU package, and a power supply. */
	public synchronized Obj addHost(String name, String vendor, String model, String cpuModel, int numCpuPkgs, int numCpuCores, int cpuMhz, long memorySize) {
		Obj h = add("HostSystem", "host-" + nextId++, name, computeResource);
		h.vendor = vendor;
		h.model = model;
		h.cpuModel = cpuModel;
		h.numCpuPkgs = numCpuPkgs;
		h.numCpuCores = numCpuCores;
		h.cpuMhz = cpuMhz;
		h.memorySize = memorySize;
		for (int i = 1; i <= numCpuPkgs; i++) {
			h.sensors.put("CPU" + i + " Temp", new String[]{"4500", "-2", "Degrees C", "temperature", "green"});
			h.sensors.put("Fan " + i, new String[]{"540000", "-2", "RPM", "fan", "green"});
		}
		h.sensors.put("Power Supply 1", new String[]{"1", "0", "", "power", "green"});
		return h;
	}

	public synchronized Obj addDatastore(String name, Obj... hosts) {
		Obj d = add("Datastore", "datastore-" + nextId++, name, datacenter);
		d.files.put("ISO/", 0L);
		d.files.put("ISO/debian.iso", 650L << 20);
		return d;
	}

	public synchronized Obj addVm(String name, Obj host, Obj datastore, String powerState) {
		Obj vm = add("VirtualMachine", "vm-" + nextId++, name, vmFolder);
		vm.host = host;
		vm.datastore = datastore;
		vm.powerState = powerState;
		datastore.files.put(name + "/", 0L);
		datastore.files.put(name + "/" + name + ".vmx", 3000L);
		datastore.files.put(name + "/" + name + ".vmdk", vm.diskKB * 1024);
		return vm;
	}

	public synchronized Obj addAlarm(String name, String description) {
		Obj a = add("Alarm", "alarm-" + nextId++, name, null);
		a.description = description;
		return a;
	}

	public synchronized AlarmState trigger(Obj alarm, Obj entity, String status) {
		AlarmState s = new AlarmState();
		s.alarm = alarm;
		s.entity = entity;
		s.status = status;
		s.time = now();
		alarmStates.add(s);
		return s;
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date());
	}

	public void start() throws Exception {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(SelfSignedTls.serverContext()));
		server.createContext("/sdk", this::sdk);
		server.createContext("/screen", this::screen);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "vsphere-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		mks = new MksRelay(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		mks.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(SelfSignedTls.serverContext()));
		mks.setReuseAddr(true);
		mks.start();
		// the relay binds in its own thread
		for (int i = 0; i < 100 && mks.getPort() <= 0; i++) Thread.sleep(20);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() throws Exception {
		server.stop(0);
		mks.stop();
	}

	private String session(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null) return null;
		for (String c : cookie.split(";")) {
			c = c.trim();
			if (c.startsWith("vmware_soap_session=")) return c.substring(20).replace("\"", "");
		}
		return null;
	}

	private void sdk(HttpExchange ex) throws IOException {
		String status;
		byte[] reply;
		try {
			String cookie;
			synchronized (this) {
				cookie = session(ex);
				if (cookie == null || !sessions.containsKey(cookie)) {
					cookie = UUID.randomUUID().toString();
					sessions.put(cookie, "");
				}
			}
			ex.getResponseHeaders().add("Set-Cookie", "vmware_soap_session=\"" + cookie + "\"; Path=/; HttpOnly; Secure;");
			Document request = new SAXBuilder().build(new StringReader(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			Element method = request.getRootElement().getChild("Body", SOAP).getChildren().get(0);
			Element result;
			try {
				result = call(cookie, method);
				status = "200";
			} catch (Fault f) {
				result = f.element();
				status = "500";
			}
			Element envelope = new Element("Envelope", SOAP);
			envelope.addNamespaceDeclaration(XSI);
			Element body = new Element("Body", SOAP);
			envelope.addContent(body);
			body.addContent(result);
			reply = new XMLOutputter().outputString(new Document(envelope)).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			reply = ("<error>" + e + "</error>").getBytes(StandardCharsets.UTF_8);
			status = "500";
		}
		ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(Integer.parseInt(status), reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply);
		}
	}

	/** A SOAP fault: the faultstring the client shows, and the fault type in its detail. */
	static class Fault extends Exception {
		final String type;

		Fault(String type, String message) {
			super(message);
			this.type = type;
		}

		Element element() {
			Element fault = new Element("Fault", SOAP);
			fault.addContent(new Element("faultcode").setText("ServerFaultCode"));
			fault.addContent(new Element("faultstring").setText(getMessage()));
			Element detail = new Element("detail");
			Element f = new Element(type + "Fault", VIM);
			f.setAttribute("type", type, XSI);
			detail.addContent(f);
			fault.addContent(detail);
			return fault;
		}
	}

	private static Element el(String name, String text) {
		return new Element(name, VIM).setText(text);
	}

	private static Element ref(String name, Obj o) {
		return new Element(name, VIM).setAttribute("type", o.type).setText(o.id);
	}

	private static Element typed(String name, String xsiType) {
		return new Element(name, VIM).setAttribute("type", xsiType, XSI);
	}

	private Obj obj(Element reference) throws Fault {
		Obj o = reference == null ? null : objects.get(reference.getTextTrim());
		// a datastore's HostDatastoreBrowser (its "browser" property) stands for the datastore
		if (o == null && reference != null && reference.getTextTrim().startsWith("datastoreBrowser-")) o = objects.get(reference.getTextTrim().substring("datastoreBrowser-".length()));
		if (o == null) throw new Fault("ManagedObjectNotFound", "The object '" + (reference == null ? "" : reference.getTextTrim()) + "' has already been deleted or has not been completely created");
		return o;
	}

	private static String text(Element parent, String name) {
		String t = parent.getChildTextTrim(name, VIM);
		return t == null ? "" : t;
	}

	synchronized Element call(String cookie, Element m) throws Fault, IOException {
		String name = m.getName();
		calls.add(name);
		Element response = new Element(name + "Response", VIM);
		if (name.equals("RetrieveServiceContent")) return response.addContent(serviceContent());
		if (name.equals("Login")) {
			if (!text(m, "userName").equals(user) || !text(m, "password").equals(password))
				throw new Fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
			sessions.put(cookie, user);
			Element session = typed("returnval", "UserSession");
			session.addContent(el("key", cookie)).addContent(el("userName", user)).addContent(el("fullName", user));
			return response.addContent(session);
		}
		if (sessions.get(cookie).isEmpty()) throw new Fault("NotAuthenticated", "The session is not authenticated.");
		String login = sessions.get(cookie);
		Element thisRef = m.getChild("_this", VIM);

		switch (name) {
			case "RetrieveProperties":
				for (Element content : retrieve(m)) response.addContent(content.setName("returnval"));
				return response;
			case "RetrievePropertiesEx": {
				List<Element> found = retrieve(m);
				if (found.isEmpty()) return response;
				Element options = m.getChild("options", VIM);
				String max = options == null ? "" : text(options, "maxObjects");
				return response.addContent(page(found, max.isEmpty() ? pageSize : Integer.parseInt(max)));
			}
			case "ContinueRetrievePropertiesEx": {
				String token = text(m, "token");
				List<Element> rest = pages.remove(token);
				if (rest == null) throw new Fault("InvalidArgument", "A specified parameter was not correct: token");
				return response.addContent(page(rest, pageSizes.remove(token)));
			}
			case "CreateContainerView": {
				Obj container = obj(m.getChild("container", VIM));
				Set<String> types = new HashSet<>();
				for (Element t : m.getChildren("type", VIM)) types.add(t.getTextTrim());
				List<Obj> found = new ArrayList<>();
				collect(container, types, text(m, "recursive").equals("true"), found, new HashSet<>());
				String id = "session[" + cookie.substring(0, 8) + "]view-" + nextId++;
				views.put(id, found);
				add("ContainerView", id, "view", null);
				return response.addContent(new Element("returnval", VIM).setAttribute("type", "ContainerView").setText(id));
			}
			case "DestroyView":
				views.remove(thisRef.getTextTrim());
				objects.remove(thisRef.getTextTrim());
				return response;
			case "CreateFilter": {
				Element spec = m.getChild("spec", VIM);
				Obj task = obj(spec.getChild("objectSet", VIM).getChild("obj", VIM));
				String id = "session[" + cookie.substring(0, 8) + "]filter-" + nextId++;
				filters.put(id, task);
				return response.addContent(new Element("returnval", VIM).setAttribute("type", "PropertyFilter").setText(id));
			}
			case "DestroyPropertyFilter":
				filters.remove(thisRef.getTextTrim());
				return response;
			case "WaitForUpdates": {
				Element rv = typed("returnval", "UpdateSet");
				rv.addContent(el("version", "1"));
				for (Map.Entry<String, Obj> f : filters.entrySet()) {
					Element info = f.getValue().info;
					Element objectSet = new Element("objectSet", VIM).addContent(el("kind", "enter")).addContent(ref("obj", f.getValue()));
					for (String field : new String[]{"state", "result", "error"}) {
						Element v = info.getChild(field, VIM);
						if (v == null) continue;
						Element val = v.clone().setName("val");
						objectSet.addContent(new Element("changeSet", VIM).addContent(el("name", "info." + field)).addContent(el("op", "assign")).addContent(val));
					}
					rv.addContent(new Element("filterSet", VIM).addContent(el("filter", f.getKey())).addContent(objectSet));
				}
				return response.addContent(rv);
			}
			case "AcquireTicket": {
				Obj vm = obj(thisRef);
				String type = text(m, "ticketType");
				if (!type.equals("webmks")) throw new Fault("InvalidArgument", "A specified parameter was not correct: ticketType");
				if (!vm.powerState.equals("poweredOn")) throw new Fault("InvalidState", "The operation is not allowed in the current state.");
				String ticket = UUID.randomUUID().toString().replace("-", "");
				tickets.put(ticket, vm);
				Element rv = typed("returnval", "VirtualMachineTicket");
				rv.addContent(el("ticket", ticket)).addContent(el("cfgFile", "[" + vm.datastore.name + "] " + vm.name + "/" + vm.name + ".vmx"))
						.addContent(el("host", "127.0.0.1")).addContent(el("port", "" + mks.getPort()));
				return response.addContent(rv);
			}
			case "SetAlarmStatus":
			case "AcknowledgeAlarm": {
				Obj alarm = obj(m.getChild("alarm", VIM));
				Obj entity = obj(m.getChild("entity", VIM));
				AlarmState found = null;
				for (AlarmState s : alarmStates) if (s.alarm == alarm && s.entity == entity) found = s;
				if (found == null) throw new Fault("InvalidArgument", "A specified parameter was not correct: alarm");
				if (name.equals("AcknowledgeAlarm")) {
					found.acknowledged = true;
					found.acknowledgedBy = login;
					found.acknowledgedTime = now();
				} else if (text(m, "status").equals("green")) {
					alarmStates.remove(found);
				} else {
					found.status = text(m, "status");
				}
				return response;
			}
			case "ShutdownGuest":
			case "RebootGuest": {
				Obj vm = obj(thisRef);
				if (!vm.powerState.equals("poweredOn") || !vm.toolsStatus.equals("toolsOk"))
					throw new Fault("ToolsUnavailable", "Cannot complete operation because VMware Tools is not running in this virtual machine.");
				if (name.equals("ShutdownGuest")) vm.powerState = "poweredOff";
				return response;
			}
			case "RefreshDatastore":
				obj(thisRef);
				return response;
			case "RenameDatastore": {
				Obj ds = obj(thisRef);
				String newName = text(m, "newName");
				for (Obj o : objects.values())
					if (o != ds && o.type.equals("Datastore") && o.name.equals(newName))
						throw new Fault("DuplicateName", "The name '" + newName + "' already exists.");
				ds.name = newName;
				return response;
			}
			default:
				if (name.endsWith("_Task")) return response.addContent(ref("returnval", task(name, obj(thisRef), m, login)));
				throw new Fault("MethodNotFound", "The method " + name + " is not supported by this stand-in.");
		}
	}

	/** A RetrieveResult with the first max objects, and a token for the rest when some are left. */
	private Element page(List<Element> found, int max) {
		Element rv = new Element("returnval", VIM);
		if (found.size() > max) {
			String token = UUID.randomUUID().toString();
			pages.put(token, new ArrayList<>(found.subList(max, found.size())));
			pageSizes.put(token, max);
			rv.addContent(el("token", token));
			found = found.subList(0, max);
		}
		for (Element content : found) rv.addContent(content.setName("objects"));
		return rv;
	}

	private Element serviceContent() {
		Element rv = typed("returnval", "ServiceContent");
		rv.addContent(new Element("rootFolder", VIM).setAttribute("type", "Folder").setText(root.id));
		rv.addContent(new Element("propertyCollector", VIM).setAttribute("type", "PropertyCollector").setText("propertyCollector"));
		rv.addContent(new Element("viewManager", VIM).setAttribute("type", "ViewManager").setText("ViewManager"));
		Element about = new Element("about", VIM);
		about.addContent(el("name", vCenter ? "VMware vCenter Server" : "VMware ESXi"));
		about.addContent(el("fullName", vCenter ? "VMware vCenter Server 6.7.0 build-0" : "VMware ESXi 6.7.0 build-0"));
		about.addContent(el("version", "6.7.0")).addContent(el("apiVersion", "6.7.3"));
		rv.addContent(about);
		rv.addContent(new Element("setting", VIM).setAttribute("type", "OptionManager").setText("VpxSettings"));
		rv.addContent(new Element("sessionManager", VIM).setAttribute("type", "SessionManager").setText("SessionManager"));
		rv.addContent(new Element("alarmManager", VIM).setAttribute("type", "AlarmManager").setText("AlarmManager"));
		rv.addContent(new Element("taskManager", VIM).setAttribute("type", "TaskManager").setText("TaskManager"));
		return rv;
	}

	// ---- tasks

	private Obj task(String method, Obj target, Element m, String login) throws Fault {
		Obj task = add("Task", "task-" + nextId++, method, null);
		Element info = typed("info", "TaskInfo");
		info.addContent(el("key", task.id)).addContent(ref("task", task)).addContent(el("name", method.replace("_Task", "")))
				.addContent(el("descriptionId", target.type + "." + method.replace("_Task", "")))
				.addContent(ref("entity", target)).addContent(el("entityName", target.name))
				.addContent(el("queueTime", now())).addContent(el("startTime", now()));
		task.info = info;
		tasks.add(task);
		String error = null;
		Element result = null;
		try {
			result = run(method, target, m);
		} catch (Fault f) {
			error = f.getMessage();
		}
		if (error == null) {
			info.addContent(el("state", "success"));
			if (result != null) info.addContent(result.setName("result"));
		} else {
			info.addContent(el("state", "error"));
			Element fault = typed("error", "LocalizedMethodFault");
			fault.addContent(typed("fault", "InvalidState")).addContent(el("localizedMessage", error));
			info.addContent(fault);
		}
		info.addContent(el("completeTime", now()));
		return task;
	}

	/** Does what the task method asks; a Fault ends the task in error. */
	private Element run(String method, Obj o, Element m) throws Fault {
		switch (method) {
			case "PowerOnVM_Task":
				if (o.powerState.equals("poweredOn")) throw new Fault("InvalidPowerState", "The attempted operation cannot be performed in the current state (Powered on).");
				if (o.host.inMaintenanceMode) throw new Fault("InvalidState", "The operation is not allowed in the current state of the host.");
				o.powerState = "poweredOn";
				return null;
			case "PowerOffVM_Task":
			case "SuspendVM_Task":
				// a suspended VM can be powered off, not suspended again
				if (o.powerState.equals("poweredOff") || (o.powerState.equals("suspended") && method.startsWith("Suspend")))
					throw new Fault("InvalidPowerState", "The attempted operation cannot be performed in the current state (" + (o.powerState.equals("suspended") ? "Suspended" : "Powered off") + ").");
				o.powerState = method.startsWith("Power") ? "poweredOff" : "suspended";
				return null;
			case "ResetVM_Task":
				if (!o.powerState.equals("poweredOn")) throw new Fault("InvalidPowerState", "The attempted operation cannot be performed in the current state (Powered off).");
				o.reboots++;
				return null;
			case "CreateSnapshot_Task":
				o.snapshots++;
				o.currentSnapshot = text(m, "name");
				return null;
			case "RevertToCurrentSnapshot_Task":
				if (o.snapshots == 0) throw new Fault("NotFound", "The object or item referred to could not be found.");
				o.powerState = "poweredOff";
				return null;
			case "ReconfigVM_Task": {
				Element spec = m.getChild("spec", VIM);
				if (o.powerState.equals("poweredOn") && !text(spec, "memoryMB").isEmpty() && Integer.parseInt(text(spec, "memoryMB")) != o.memoryMB)
					throw new Fault("InvalidPowerState", "The attempted operation cannot be performed in the current state (Powered on).");
				if (!text(spec, "name").isEmpty()) o.name = text(spec, "name");
				if (!text(spec, "numCPUs").isEmpty()) o.numCPU = Integer.parseInt(text(spec, "numCPUs"));
				if (!text(spec, "memoryMB").isEmpty()) o.memoryMB = Integer.parseInt(text(spec, "memoryMB"));
				for (Element change : spec.getChildren("deviceChange", VIM)) {
					Element device = change.getChild("device", VIM);
					if (device != null && !text(device, "capacityInKB").isEmpty()) o.diskKB = Long.parseLong(text(device, "capacityInKB"));
				}
				return null;
			}
			case "RelocateVM_Task": {
				Element spec = m.getChild("spec", VIM);
				Obj ds = obj(spec.getChild("datastore", VIM));
				if (spec.getChild("host", VIM) != null) o.host = obj(spec.getChild("host", VIM));
				o.datastore = ds;
				return null;
			}
			case "EnterMaintenanceMode_Task":
				for (Obj vm : objects.values())
					if (vm.type.equals("VirtualMachine") && vm.host == o && vm.powerState.equals("poweredOn"))
						throw new Fault("InvalidState", "The operation is not allowed in the current state: powered on virtual machines.");
				o.inMaintenanceMode = true;
				return null;
			case "ExitMaintenanceMode_Task":
				o.inMaintenanceMode = false;
				return null;
			case "DisconnectHost_Task":
				o.connectionState = "disconnected";
				return null;
			case "ReconnectHost_Task":
				o.connectionState = "connected";
				return null;
			case "RebootHost_Task":
			case "ShutdownHost_Task":
				if (!o.inMaintenanceMode && !text(m, "force").equals("true"))
					throw new Fault("InvalidState", "The operation is not allowed in the current state: not in maintenance mode.");
				for (Obj vm : objects.values())
					if (vm.type.equals("VirtualMachine") && vm.host == o) vm.powerState = "poweredOff";
				if (method.startsWith("Reboot")) o.reboots++;
				else o.connectionState = "notResponding";
				return null;
			case "SearchDatastore_Task": {
				String path = text(m, "datastorePath");
				Obj ds = null;
				for (Obj d : objects.values())
					if (d.type.equals("Datastore") && path.startsWith("[" + d.name + "]")) ds = d;
				if (ds == null) throw new Fault("FileNotFound", "File " + path + " was not found");
				String folder = path.substring(path.indexOf(']') + 1).trim();
				folder = folder.replaceAll("^/+", "");
				if (!folder.isEmpty() && !folder.endsWith("/")) folder += "/";
				if (!folder.isEmpty() && !ds.files.containsKey(folder)) throw new Fault("FileNotFound", "File " + path + " was not found");
				Element results = typed("result", "HostDatastoreBrowserSearchResults");
				results.addContent(ref("datastore", ds)).addContent(el("folderPath", path));
				for (Map.Entry<String, Long> f : ds.files.entrySet()) {
					String rest = f.getKey().substring(Math.min(folder.length(), f.getKey().length()));
					if (!f.getKey().startsWith(folder) || rest.isEmpty()) continue;
					boolean dir = rest.endsWith("/");
					if (rest.substring(0, rest.length() - (dir ? 1 : 0)).contains("/")) continue;
					String fileName = dir ? rest.substring(0, rest.length() - 1) : rest;
					Element file = typed("file", dir ? "FolderFileInfo" : fileName.endsWith(".vmdk") ? "VmDiskFileInfo" : fileName.endsWith(".iso") ? "IsoImageFileInfo" : "FileInfo");
					file.addContent(el("path", fileName)).addContent(el("fileSize", "" + f.getValue())).addContent(el("owner", "root"));
					results.addContent(file);
				}
				return results;
			}
			default:
				throw new Fault("MethodNotFound", "The method " + method + " is not supported by this stand-in.");
		}
	}

	// ---- PropertyCollector

	/** The ObjectContent of every object the specSets reach, with the properties asked for. */
	private List<Element> retrieve(Element m) throws Fault {
		List<Element> out = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (Element specSet : m.getChildren("specSet", VIM)) {
			Map<String, Element> named = new HashMap<>();
			for (Element s : specSet.getDescendants(new org.jdom2.filter.ElementFilter("selectSet", VIM)))
				if (s.getChild("type", VIM) != null && s.getChild("name", VIM) != null) named.put(text(s, "name"), s);
			List<Obj> reached = new ArrayList<>();
			for (Element objectSet : specSet.getChildren("objectSet", VIM)) {
				Obj start = obj(objectSet.getChild("obj", VIM));
				if (!text(objectSet, "skip").equals("true")) reached.add(start);
				for (Element select : objectSet.getChildren("selectSet", VIM)) walk(start, select, named, reached, new HashSet<>());
			}
			for (Obj o : reached) {
				if (!seen.add(specSet.hashCode() + o.id)) continue;
				Element content = null;
				for (Element propSet : specSet.getChildren("propSet", VIM)) {
					if (!isA(o.type, text(propSet, "type"))) continue;
					if (content == null) content = new Element("returnval", VIM).addContent(ref("obj", o));
					List<String> paths = new ArrayList<>();
					if (text(propSet, "all").equals("true")) paths.addAll(allProperties(o));
					else for (Element p : propSet.getChildren("pathSet", VIM)) paths.add(p.getTextTrim());
					for (String path : paths) {
						Element val = property(o, path);
						if (val != null) content.addContent(new Element("propSet", VIM).addContent(el("name", path)).addContent(val));
					}
				}
				if (content != null) out.add(content);
			}
		}
		return out;
	}

	private void walk(Obj from, Element select, Map<String, Element> named, List<Obj> reached, Set<String> visited) throws Fault {
		Element spec = select.getChild("type", VIM) != null ? select : named.get(text(select, "name"));
		if (spec == null || !isA(from.type, text(spec, "type"))) return;
		if (!visited.add(from.id + "/" + System.identityHashCode(spec))) return;
		for (Obj next : follow(from, text(spec, "path"))) {
			if (!text(spec, "skip").equals("true") && !reached.contains(next)) reached.add(next);
			for (Element inner : spec.getChildren("selectSet", VIM)) walk(next, inner, named, reached, visited);
		}
	}

	private static boolean within(Obj entity, Obj ancestor) {
		for (Obj o = entity; o != null; o = o.parent) if (o == ancestor) return true;
		return false;
	}

	/** The type whose properties an object has: a cluster has those of a compute resource. */
	private static String kind(Obj o) {
		return o.type.equals("ClusterComputeResource") ? "ComputeResource" : o.type;
	}

	private static boolean isA(String type, String wanted) {
		return type.equals(wanted) || (wanted.equals("ComputeResource") && type.equals("ClusterComputeResource")) || wanted.equals("ManagedEntity");
	}

	/** The objects a reference-valued property leads to. */
	private List<Obj> follow(Obj o, String path) {
		List<Obj> out = new ArrayList<>();
		switch (kind(o) + "." + path) {
			case "Folder.childEntity":
				out.addAll(o.children);
				break;
			case "Datacenter.hostFolder":
				out.add(hostFolder);
				break;
			case "Datacenter.vmFolder":
				out.add(vmFolder);
				break;
			case "Datacenter.datastore":
			case "ComputeResource.datastore":
				out.addAll(ofType("Datastore"));
				break;
			case "ComputeResource.host":
				out.addAll(ofType("HostSystem"));
				break;
			case "ComputeResource.resourcePool":
				out.add(pool);
				break;
			case "ContainerView.view":
				out.addAll(views.getOrDefault(o.id, new ArrayList<>()));
				break;
			default:
				break;
		}
		return out;
	}

	private List<Obj> ofType(String type) {
		List<Obj> out = new ArrayList<>();
		for (Obj o : objects.values()) if (o.type.equals(type)) out.add(o);
		return out;
	}

	private void collect(Obj container, Set<String> types, boolean recursive, List<Obj> found, Set<Obj> seen) {
		List<Obj> next = new ArrayList<>();
		if (container.type.equals("Folder")) next.addAll(container.children);
		else if (container.type.equals("Datacenter")) {
			next.add(hostFolder);
			next.add(vmFolder);
		} else if (isA(container.type, "ComputeResource")) next.addAll(ofType("HostSystem"));
		for (Obj o : next) {
			if (!seen.add(o)) continue;
			boolean wanted = false;
			for (String t : types) wanted |= isA(o.type, t);
			if (wanted) found.add(o);
			if (recursive) collect(o, types, true, found, seen);
		}
	}

	private List<String> allProperties(Obj o) {
		List<String> out = new ArrayList<>();
		out.add("name");
		switch (o.type) {
			case "VirtualMachine":
				out.add("runtime");
				out.add("summary");
				out.add("config");
				out.add("guest");
				out.add("storage");
				out.add("triggeredAlarmState");
				out.add("recentTask");
				break;
			case "Alarm":
				out.add("info");
				break;
			case "Task":
				out.add("info");
				break;
			case "Folder":
				out.add("childEntity");
				break;
			case "TaskManager":
				out.set(0, "recentTask");
				break;
			case "OptionManager":
				out.set(0, "setting");
				break;
			default:
				break;
		}
		return out;
	}

	/** The val of one property path, or null when the object has no such property. */
	private Element property(Obj o, String path) {
		String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
		Element val = topProperty(o, head);
		if (val == null) return null;
		for (String part : path.contains(".") ? path.substring(head.length() + 1).split("\\.") : new String[0]) {
			val = val.getChild(part, VIM);
			if (val == null) return null;
		}
		return val.clone().setName("val");
	}

	private Element refs(String arrayType, List<Obj> list) {
		Element val = typed("val", "ArrayOf" + arrayType);
		for (Obj o : list) val.addContent(ref(arrayType, o));
		return val;
	}

	private List<Obj> vmsOn(Obj host) {
		List<Obj> out = new ArrayList<>();
		for (Obj vm : ofType("VirtualMachine")) if (vm.host == host || vm.datastore == host) out.add(vm);
		return out;
	}

	private Element topProperty(Obj o, String name) {
		if (name.equals("name") && !o.type.equals("Task") && !o.type.endsWith("Manager")) return el("val", o.name).setAttribute("type", "xsd:string", XSI);
		if (name.equals("triggeredAlarmState")) {
			Element val = typed("val", "ArrayOfAlarmState");
			for (AlarmState s : alarmStates) {
				// an entity's alarms and those of the entities under it
				if (!within(s.entity, o)) continue;
				Element a = new Element("AlarmState", VIM);
				a.addContent(el("key", s.alarm.id + "." + s.entity.id)).addContent(ref("entity", s.entity)).addContent(ref("alarm", s.alarm))
						.addContent(el("overallStatus", s.status)).addContent(el("time", s.time)).addContent(el("acknowledged", "" + s.acknowledged));
				if (s.acknowledged) a.addContent(el("acknowledgedByUser", s.acknowledgedBy)).addContent(el("acknowledgedTime", s.acknowledgedTime));
				val.addContent(a);
			}
			return val;
		}
		if (name.equals("recentTask")) {
			List<Obj> list = new ArrayList<>();
			for (Obj t : tasks) {
				Element entity = t.info.getChild("entity", VIM);
				if (o.id.equals("TaskManager") || o.type.equals("Datacenter") || entity.getText().equals(o.id)) list.add(t);
			}
			return refs("ManagedObjectReference", list).setAttribute("type", "ArrayOfManagedObjectReference", XSI);
		}
		switch (kind(o) + "." + name) {
			case "OptionManager.setting": {
				Element val = typed("val", "ArrayOfOptionValue");
				Element option = typed("OptionValue", "OptionValue");
				option.addContent(el("key", "VirtualCenter.InstanceName")).addContent(el("value", "vcsa.example.test"));
				return val.addContent(option);
			}
			case "Folder.childEntity":
				return manyRefs(o.children);
			case "Datacenter.hostFolder":
				return ref("val", hostFolder);
			case "Datacenter.vmFolder":
				return ref("val", vmFolder);
			case "Datacenter.datastore":
			case "ComputeResource.datastore":
			case "HostSystem.datastore":
				return manyRefs(ofType("Datastore"));
			case "ComputeResource.host":
				return manyRefs(ofType("HostSystem"));
			case "ComputeResource.resourcePool":
				return ref("val", pool);
			case "ComputeResource.summary": {
				Element val = typed("val", "ComputeResourceSummary");
				return val.addContent(el("numHosts", "" + ofType("HostSystem").size())).addContent(el("numEffectiveHosts", "" + ofType("HostSystem").size()));
			}
			case "HostSystem.vm":
				return manyRefs(vmsOn(o));
			case "HostSystem.summary":
				return hostSummary(o);
			case "HostSystem.runtime":
				return hostRuntime(o);
			case "Datastore.summary": {
				Element val = typed("val", "DatastoreSummary");
				val.addContent(ref("datastore", o)).addContent(el("name", o.name)).addContent(el("url", "ds:///vmfs/volumes/" + o.id + "/"))
						.addContent(el("capacity", "" + o.capacity)).addContent(el("freeSpace", "" + o.freeSpace))
						.addContent(el("accessible", "true")).addContent(el("type", "VMFS"));
				return val;
			}
			case "Datastore.browser":
				return new Element("val", VIM).setAttribute("type", "HostDatastoreBrowser").setText("datastoreBrowser-" + o.id);
			case "Datastore.vm":
				return manyRefs(vmsOn(o));
			case "Datastore.host": {
				Element val = typed("val", "ArrayOfDatastoreHostMount");
				for (Obj h : ofType("HostSystem")) val.addContent(new Element("DatastoreHostMount", VIM).addContent(ref("key", h)));
				return val;
			}
			case "VirtualMachine.parent":
				return ref("val", o.parent);
			case "VirtualMachine.runtime":
				return vmRuntime(o);
			case "VirtualMachine.summary": {
				Element val = typed("val", "VirtualMachineSummary");
				val.addContent(ref("vm", o)).addContent(vmRuntime(o).setName("runtime"));
				Element config = new Element("config", VIM).addContent(el("name", o.name)).addContent(el("memorySizeMB", "" + o.memoryMB)).addContent(el("numCpu", "" + o.numCPU))
						.addContent(el("guestFullName", "Debian GNU/Linux 12 (64-bit)"));
				val.addContent(config);
				Element quick = new Element("quickStats", VIM);
				boolean on = o.powerState.equals("poweredOn");
				quick.addContent(el("overallCpuUsage", on ? "" + 150 * o.numCPU : "0")).addContent(el("guestMemoryUsage", on ? "" + o.memoryMB / 4 : "0"))
						.addContent(el("hostMemoryUsage", on ? "" + o.memoryMB / 2 : "0")).addContent(el("uptimeSeconds", on ? "3600" : "0"));
				val.addContent(quick);
				val.addContent(new Element("storage", VIM).addContent(el("committed", "" + o.diskKB * 512)).addContent(el("uncommitted", "" + o.diskKB * 512)));
				return val;
			}
			case "VirtualMachine.storage": {
				Element val = typed("val", "VirtualMachineStorageInfo");
				Element usage = new Element("perDatastoreUsage", VIM).addContent(ref("datastore", o.datastore))
						.addContent(el("committed", "" + o.diskKB * 512)).addContent(el("uncommitted", "" + o.diskKB * 512)).addContent(el("unshared", "" + o.diskKB * 512));
				return val.addContent(usage);
			}
			case "VirtualMachine.config":
				return vmConfig(o);
			case "VirtualMachine.guest": {
				Element val = typed("val", "GuestInfo");
				boolean on = o.powerState.equals("poweredOn");
				val.addContent(el("toolsStatus", on ? o.toolsStatus : "toolsNotRunning"));
				if (on) val.addContent(el("hostName", o.name + ".example.test")).addContent(el("ipAddress", o.ipAddress));
				return val;
			}
			case "Alarm.info": {
				Element val = typed("val", "AlarmInfo");
				val.addContent(el("name", o.name)).addContent(el("description", o.description)).addContent(el("enabled", "true"))
						.addContent(el("key", o.id)).addContent(ref("alarm", o)).addContent(ref("entity", root));
				return val;
			}
			case "Task.info":
				return o.info.clone().setName("val");
			default:
				return null;
		}
	}

	private Element manyRefs(List<Obj> list) {
		Element val = typed("val", "ArrayOfManagedObjectReference");
		for (Obj o : list) val.addContent(ref("ManagedObjectReference", o));
		return val;
	}

	private Element vmRuntime(Obj o) {
		Element val = typed("val", "VirtualMachineRuntimeInfo");
		val.addContent(ref("host", o.host)).addContent(el("connectionState", "connected")).addContent(el("powerState", o.powerState))
				.addContent(el("maxCpuUsage", "" + 2400 * o.numCPU)).addContent(el("maxMemoryUsage", "" + o.memoryMB));
		return val;
	}

	private Element vmConfig(Obj o) {
		Element val = typed("val", "VirtualMachineConfigInfo");
		val.addContent(el("name", o.name)).addContent(el("guestFullName", "Debian GNU/Linux 12 (64-bit)")).addContent(el("version", "vmx-09"));
		Element hw = new Element("hardware", VIM).addContent(el("numCPU", "" + o.numCPU)).addContent(el("memoryMB", "" + o.memoryMB));
		Element disk = typed("device", "VirtualDisk");
		disk.addContent(el("key", "2000")).addContent(new Element("deviceInfo", VIM).addContent(el("label", "Hard disk 1")).addContent(el("summary", o.diskKB + " KB")))
				.addContent(el("controllerKey", "1000")).addContent(el("unitNumber", "0")).addContent(el("capacityInKB", "" + o.diskKB));
		Element nic = typed("device", "VirtualPCNet32");
		nic.addContent(el("key", "4000")).addContent(new Element("deviceInfo", VIM).addContent(el("label", "Network adapter 1")).addContent(el("summary", "VM Network")))
				.addContent(new Element("connectable", VIM).addContent(el("connected", "" + o.powerState.equals("poweredOn"))));
		Element video = typed("device", "VirtualMachineVideoCard");
		video.addContent(el("key", "500")).addContent(new Element("deviceInfo", VIM).addContent(el("label", "Video card")).addContent(el("summary", "Video card")))
				.addContent(el("videoRamSizeInKB", "4096"));
		hw.addContent(video).addContent(disk).addContent(nic);
		return val.addContent(hw);
	}

	private Element hostRuntime(Obj o) {
		Element runtime = typed("val", "HostRuntimeInfo");
		runtime.addContent(el("connectionState", o.connectionState)).addContent(el("inMaintenanceMode", "" + o.inMaintenanceMode));
		Element health = new Element("healthSystemRuntime", VIM);
		Element info = new Element("systemHealthInfo", VIM);
		Element sensors = new Element("numericSensorInfo", VIM);
		for (Map.Entry<String, String[]> e : o.sensors.entrySet()) {
			String[] s = e.getValue();
			String label = s[4].substring(0, 1).toUpperCase() + s[4].substring(1);
			Element sensor = typed("HostNumericSensorInfo", "HostNumericSensorInfo");
			sensor.addContent(el("name", e.getKey())).addContent(new Element("healthState", VIM).addContent(el("label", label)).addContent(el("summary", "Sensor is " + label.toLowerCase())).addContent(el("key", s[4])))
					.addContent(el("currentReading", s[0])).addContent(el("unitModifier", s[1])).addContent(el("baseUnits", s[2])).addContent(el("sensorType", s[3]));
			sensors.addContent(sensor);
		}
		return runtime.addContent(health.addContent(info.addContent(sensors)));
	}

	private Element hostSummary(Obj o) {
		Element val = typed("val", "HostListSummary");
		val.addContent(ref("host", o));
		Element hw = new Element("hardware", VIM);
		hw.addContent(el("vendor", o.vendor)).addContent(el("model", o.model)).addContent(el("memorySize", "" + o.memorySize))
				.addContent(el("cpuModel", o.cpuModel)).addContent(el("cpuMhz", "" + o.cpuMhz)).addContent(el("numCpuPkgs", "" + o.numCpuPkgs))
				.addContent(el("numCpuCores", "" + o.numCpuCores)).addContent(el("numCpuThreads", "" + 2 * o.numCpuCores)).addContent(el("numNics", "" + o.numNics));
		val.addContent(hw);
		Element runtime = hostRuntime(o).setName("runtime");
		runtime.removeChild("healthSystemRuntime", VIM);
		val.addContent(runtime);
		Element config = new Element("config", VIM).addContent(el("name", o.name)).addContent(el("port", "443"));
		config.addContent(new Element("product", VIM).addContent(el("name", "VMware ESXi")).addContent(el("fullName", "VMware ESXi 6.7.0 build-0")).addContent(el("version", "6.7.0")));
		val.addContent(config);
		int cpu = 0, mem = 0;
		for (Obj vm : vmsOn(o))
			if (vm.powerState.equals("poweredOn")) {
				cpu += 150 * vm.numCPU;
				mem += vm.memoryMB;
			}
		boolean up = o.connectionState.equals("connected");
		val.addContent(new Element("quickStats", VIM).addContent(el("overallCpuUsage", "" + cpu)).addContent(el("overallMemoryUsage", "" + (mem + 2048)))
				.addContent(el("uptime", up ? "" + 86400 : "0")));
		val.addContent(el("overallStatus", "green"));
		return val;
	}

	// ---- /screen and the console

	private void screen(HttpExchange ex) throws IOException {
		Obj vm;
		synchronized (this) {
			String cookie = session(ex);
			String query = ex.getRequestURI().getQuery();
			String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
			vm = cookie != null && sessions.containsKey(cookie) && !sessions.get(cookie).isEmpty() ? objects.get(id) : null;
			calls.add("screen " + id);
		}
		if (vm == null || !vm.type.equals("VirtualMachine") || !vm.powerState.equals("poweredOn")) {
			ex.sendResponseHeaders(vm == null ? 403 : 404, -1);
			ex.close();
			return;
		}
		// the console of a powered-on VM: a desktop coloured by the VM's name with a task bar
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		int desktop = 0x204060 + (vm.name.hashCode() & 0x3f3f3f);
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++) image.setRGB(x, y, y >= 456 ? 0x303030 : desktop);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		ex.getResponseHeaders().add("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.size());
		try (OutputStream out = ex.getResponseBody()) {
			png.writeTo(out);
		}
	}

	/** wss://host:port/ticket/&lt;ticket&gt;: binary frames both ways, relayed to the VNC server. */
	private class MksRelay extends WebSocketServer {
		MksRelay(InetSocketAddress address) {
			super(address);
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			String path = handshake.getResourceDescriptor();
			Obj vm;
			synchronized (VSphereServer.this) {
				vm = path.startsWith("/ticket/") ? tickets.remove(path.substring(8)) : null;
				calls.add("mks " + (vm == null ? "refused" : vm.id));
			}
			if (vm == null) {
				conn.close(1008, "invalid ticket");
				return;
			}
			try {
				Socket vnc = new Socket(vncHost, vncPort);
				conn.setAttachment(vnc);
				Thread down = new Thread(() -> {
					byte[] buf = new byte[65536];
					try (InputStream in = vnc.getInputStream()) {
						int n;
						while ((n = in.read(buf)) > 0) {
							byte[] frame = new byte[n];
							System.arraycopy(buf, 0, frame, 0, n);
							conn.send(frame);
						}
					} catch (Exception ignored) {
					}
					conn.close();
				}, "vsphere-mks-relay");
				down.setDaemon(true);
				down.start();
			} catch (IOException e) {
				conn.close(1011, e.toString());
			}
		}

		@Override
		public void onMessage(WebSocket conn, ByteBuffer message) {
			Socket vnc = conn.getAttachment();
			try {
				byte[] data = new byte[message.remaining()];
				message.get(data);
				vnc.getOutputStream().write(data);
			} catch (Exception e) {
				conn.close();
			}
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			Socket vnc = conn.getAttachment();
			try {
				if (vnc != null) vnc.close();
			} catch (IOException ignored) {
			}
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
		}

		@Override
		public void onStart() {
		}
	}
}
