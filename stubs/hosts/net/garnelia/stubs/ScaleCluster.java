// Stands for a Scale HC3 cluster: Thrift (binary protocol) over HTTPS on 127.0.0.1:443 at /api/, answering from an in-memory cluster (nodes, VMs, snapshots, schedules, media, users, settings, remote clusters, updates, tasks) that the calls change, and the VM console's WebSocket relayed to a VNC server.
package net.garnelia.stubs;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.MessageMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.service.TMessageType;
import com.microsoft.thrifty.transport.Transport;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLServerSocket;

import net.garnelia.scale.thrift.*;

/**
 * Every call but SessionCreate needs the session id it returned. A call's arguments are the fields
 * 1, 2, 3 of its argument struct in the order of ScaleServiceClient's parameters; the reply holds
 * the value in field 0 or an exception in fields 1 to 5 (EInvalidSession, EPermissionDenied,
 * EServiceFailure, EValidationError, EInvalidCredentials). Changes start a task whose status reads
 * RUNNING once and then COMPLETE. A GET of /node/{node}/console?sessionID=..&vm=.. with a WebSocket
 * upgrade is relayed to the VNC server given to the constructor, the RFB bytes as Base64 text frames.
 */
public class ScaleCluster {
	public static final int PORT = 443;

	public final String login, password;
	public final Map<String, Node> nodes = new LinkedHashMap<>();
	public final Map<String, VirDomain> vms = new LinkedHashMap<>();
	public final Map<String, VirDomainSnapshot> snapshots = new LinkedHashMap<>();
	public final List<VirDomainSnapshotSchedule> schedules = new ArrayList<>();
	public final List<ISO> isos = new ArrayList<>();
	public final Map<String, User> users = new LinkedHashMap<>();
	public final List<Role> roles = new ArrayList<>();
	/** The cluster itself, its registration and settings, its connections to remote clusters, and the updates offered to it. */
	public Cluster cluster;
	public ClusterRegistrationData registration;
	public DNSConfig dns;
	public TimeSource timeSource;
	public TimeZone timeZone;
	public final List<RemoteClusterConnection> remoteClusters = new ArrayList<>();
	public final List<IcosUpdate> updates = new ArrayList<>();
	/** Every method called, in order, for the tests to read. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	/** Every VM action done, in order, for the tests to read. */
	public final List<VirDomainActionDescription> actions = Collections.synchronizedList(new ArrayList<>());
	/** The console connections relayed so far. */
	public int consoles;
	private final Map<String, Integer> tasks = new HashMap<>();
	private final List<String> sessions = new ArrayList<>();
	private final String vncHost;
	private final int vncPort;
	private SSLServerSocket server;

	public ScaleCluster(String login, String password, String vncHost, int vncPort) {
		this.login = login;
		this.password = password;
		this.vncHost = vncHost;
		this.vncPort = vncPort;
		String n1 = addNode("10.0.0.11"), n2 = addNode("10.0.0.12");
		addVm("web01", "Web server", "prod", n1, true);
		addVm("db01", "Database", "prod,db", n2, true);
		addVm("test01", "Scratch VM", "", n1, false);
		schedules.add(new VirDomainSnapshotSchedule.Builder().uuid("sched-daily").name("Daily")
				.rrules(List.of(new VirDomainSnapshotRecurrenceRule.Builder().uuid("rule-1").name("Nightly").dtstart("2024-01-01 01:00:00")
						.rrule("FREQ=DAILY;INTERVAL=1").localRetentionDurationSeconds(7L * 24 * 3600).remoteRetentionDurationSeconds(0L).build()))
				.build());
		isos.add(new ISO.Builder().uuid("iso-debian").name("debian-12.iso").size(650L << 20).path("scribe/iso-debian").readyForInsert(true).build());
		isos.add(new ISO.Builder().uuid("iso-tools").name("virtio-tools.iso").size(120L << 20).path("scribe/iso-tools").readyForInsert(true).build());
		roles.add(new Role.Builder().uuid("role-admin").name("Admin").description("Full access").build());
		roles.add(new Role.Builder().uuid("role-read").name("Read Only").description("Can look").build());
		addUser(login, password, "Cluster Admin", List.of("role-admin"));
		cluster = new Cluster.Builder().uuid(UUID.randomUUID().toString()).clusterName("Lab Cluster").icosVersion("9.1.14.208456").brand("HC3").isRESTAPIEnabled(true).build();
		registration = new ClusterRegistrationData.Builder().clusterID(cluster.uuid).xmlToSubmit("<registration><companyName>Example Ltd</companyName><contactList><item>"
				+ "<name>Ada Admin</name><phone>+1 555 0100</phone><email>ada@example.com</email></item></contactList></registration>").build();
		dns = new DNSConfig.Builder().uuid(UUID.randomUUID().toString()).serverIPs(List.of("10.0.0.2", "10.0.0.3")).searchDomains(List.of("lab.example")).build();
		timeSource = new TimeSource.Builder().uuid(UUID.randomUUID().toString()).host("pool.ntp.example").build();
		timeZone = new TimeZone.Builder().uuid(UUID.randomUUID().toString()).timeZone("Europe/Berlin").build();
		remoteClusters.add(new RemoteClusterConnection.Builder().uuid(UUID.randomUUID().toString()).label("DR Site").connectionStatus(RemoteClusterConnectionStatus.ESTABLISHED)
				.remoteClusterInfo(new Cluster.Builder().uuid(UUID.randomUUID().toString()).clusterName("DR Cluster").build()).remoteNodeIPs(List.of("10.1.0.11")).build());
		updates.add(new IcosUpdate.Builder().uuid("9.1.14.208456").description("Installed release").changeLog("Base").buildID(208456L)
				.majorVersion(9).minorVersion(1).revision(14L).timestamp(1_690_000_000L).build());
		updates.add(new IcosUpdate.Builder().uuid("9.2.1.210000").description("Feature release").changeLog("Fixes").buildID(210000L)
				.majorVersion(9).minorVersion(2).revision(1L).timestamp(1_700_000_000L).build());
	}

	public synchronized String addNode(String lanIP) {
		String uuid = UUID.randomUUID().toString();
		Map<String, FileSystemDisk> disks = new LinkedHashMap<>();
		disks.put("scribe", new FileSystemDisk.Builder().fsName("scribe").driveUUID(uuid + "-d0").capacityBytes(2_000_000_000_000L).usedBytes(500_000_000_000L).isReachable(true).build());
		Drive drive = new Drive.Builder().uuid(uuid + "-d0").slot(0).nodeUUID(uuid).capacityBytes(2_000_000_000_000L).usedBytes(500_000_000_000L).disks(disks).isHealthy(true).build();
		nodes.put(uuid, new Node.Builder().uuid(uuid).lanIP(lanIP).backplaneIP("169.254.1." + nodes.size()).memSize(64L << 30).systemMemUsageBytes(8L << 30)
				.numCPUs(16).numCores(8).numThreads(16).numSockets(1).capacity(2_000_000_000_000L).drives(List.of(drive)).vips(List.of())
				.networkStatus(NodeNetworkStatus.ONLINE).supportsVirtualization(true).virtualizationOnline(true).build());
		return uuid;
	}

	public synchronized VirDomain addVm(String name, String description, String tags, String nodeUUID, boolean running) {
		String uuid = UUID.randomUUID().toString();
		List<VirDomainBlockDevice> blockDevs = List.of(
				new VirDomainBlockDevice.Builder().uuid(uuid + "-cd").virDomainUUID(uuid).type(VirDomainBlockDeviceType.IDE_CDROM).name("").path("").capacity(0L).build(),
				new VirDomainBlockDevice.Builder().uuid(uuid + "-disk").virDomainUUID(uuid).type(VirDomainBlockDeviceType.VIRTIO_DISK).name("").path("").capacity(50_000_000_000L).allocation(10_000_000_000L).build());
		VirDomain vm = new VirDomain.Builder().uuid(uuid).nodeUUID(nodeUUID).name(name).description(description).tags(tags)
				.operatingSystem("os_other").mem(4L << 30).numVCPU(2).blockDevs(blockDevs).netDevs(List.of())
				.bootDevices(List.of(uuid + "-disk")).snapUUIDs(List.of()).snapshotScheduleUUID("").sourceVirDomainUUID("")
				.state(running ? VirDomainState.RUNNING : VirDomainState.SHUTOFF).uiState(running ? VirDomainUIState.RUNNING : VirDomainUIState.SHUTOFF).build();
		vms.put(uuid, vm);
		return vm;
	}

	public synchronized void addUser(String username, String password, String fullName, List<String> roleUUIDs) {
		String uuid = UUID.randomUUID().toString();
		users.put(uuid, new User.Builder().uuid(uuid).username(username).password(password).fullName(fullName).roleUUIDs(roleUUIDs).build());
	}

	/** Takes a snapshot of the VM at the given time (seconds); gives its uuid. */
	public synchronized String addSnapshot(String vmUuid, String label, long timestamp) {
		VirDomain vm = vms.get(vmUuid);
		String uuid = UUID.randomUUID().toString();
		snapshots.put(uuid, new VirDomainSnapshot.Builder().uuid(uuid).domainUUID(vmUuid).label(label).timestamp(timestamp)
				.type(VirDomainSnapshotType.USER).state(VirDomainSnapshotState.CREATED).build());
		List<String> snaps = new ArrayList<>(vm.snapUUIDs == null ? List.of() : vm.snapUUIDs);
		snaps.add(uuid);
		vms.put(vm.uuid, new VirDomain.Builder(vm).snapUUIDs(snaps).build());
		return uuid;
	}

	public synchronized VirDomain vm(String name) {
		for (VirDomain vm : vms.values()) if (name.equals(vm.name)) return vm;
		return null;
	}

	public void start() throws Exception {
		server = (SSLServerSocket) SelfSignedTls.serverContext().getServerSocketFactory()
				.createServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread t = new Thread(() -> serve(socket), "scale-connection");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "scale-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() throws IOException {
		if (server != null) server.close();
	}

	// ------------------------------------------------------------------------------------------
	// HTTP

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				String requestLine = line(in);
				if (requestLine == null || requestLine.isEmpty()) return;
				Map<String, String> headers = new HashMap<>();
				for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
					int colon = h.indexOf(':');
					if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
				}
				String[] parts = requestLine.split(" ");
				if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
					console(parts[1], headers, in, out);
					return;
				}
				byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
				in.readFully(body);
				if (!"POST".equals(parts[0]) || !parts[1].startsWith("/api")) {
					respond(out, 404, "Not Found", "text/plain", new byte[0]);
				} else {
					respond(out, 200, "OK", "application/x-thrift", thrift(body));
				}
				if ("close".equalsIgnoreCase(headers.get("connection"))) return;
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') return sb.toString();
			if (c != '\r') sb.append((char) c);
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	private static void respond(OutputStream out, int code, String reason, String type, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	// ------------------------------------------------------------------------------------------
	// Thrift

	/** A transport over one request body and one reply. */
	private static final class MemoryTransport extends Transport {
		final ByteArrayInputStream in;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		MemoryTransport(byte[] request) {
			in = new ByteArrayInputStream(request);
		}

		@Override
		public int read(byte[] buffer, int offset, int count) {
			return in.read(buffer, offset, count);
		}

		@Override
		public void write(byte[] buffer, int offset, int count) {
			out.write(buffer, offset, count);
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	}

	/** The adapter of each struct argument, by method and field id. */
	private static final Map<String, Adapter<?, ?>[]> STRUCT_ARGS = new HashMap<>();

	static {
		STRUCT_ARGS.put("SessionCreate", new Adapter[] {null, Session.ADAPTER});
		STRUCT_ARGS.put("ClusterRead", new Adapter[] {null, null, null, ClusterFilter.ADAPTER});
		STRUCT_ARGS.put("ClusterRegistrationDataRead", new Adapter[] {null, null, null, ClusterRegistrationDataFilter.ADAPTER});
		STRUCT_ARGS.put("DNSConfigRead", new Adapter[] {null, null, null, DNSConfigFilter.ADAPTER});
		STRUCT_ARGS.put("ISORead", new Adapter[] {null, null, ISOFilter.ADAPTER});
		STRUCT_ARGS.put("IcosUpdateRead", new Adapter[] {null, null, IcosUpdateFilter.ADAPTER});
		STRUCT_ARGS.put("NodeRead", new Adapter[] {null, null, null, NodeFilter.ADAPTER});
		STRUCT_ARGS.put("RemoteClusterConnectionRead", new Adapter[] {null, null, null, RemoteClusterConnectionFilter.ADAPTER});
		STRUCT_ARGS.put("RoleRead", new Adapter[] {null, null, RoleFilter.ADAPTER});
		STRUCT_ARGS.put("TaskTagStatusRead", new Adapter[] {null, null, TaskTagFilter.ADAPTER});
		STRUCT_ARGS.put("TimeSourceRead", new Adapter[] {null, null, null, TimeSourceFilter.ADAPTER});
		STRUCT_ARGS.put("TimeZoneRead", new Adapter[] {null, null, null, TimeZoneFilter.ADAPTER});
		STRUCT_ARGS.put("UserCreate", new Adapter[] {null, null, User.ADAPTER});
		STRUCT_ARGS.put("UserDelete", new Adapter[] {null, null, null});
		STRUCT_ARGS.put("UserRead", new Adapter[] {null, null, UserFilter.ADAPTER});
		STRUCT_ARGS.put("UserUpdate", new Adapter[] {null, null, User.ADAPTER});
		STRUCT_ARGS.put("VirDomainAction", new Adapter[] {null, null, VirDomainActionDescription.ADAPTER});
		STRUCT_ARGS.put("VirDomainBlockDeviceUpdate", new Adapter[] {null, null, VirDomainBlockDevice.ADAPTER});
		STRUCT_ARGS.put("VirDomainClone", new Adapter[] {null, null, null, VirDomain.ADAPTER});
		STRUCT_ARGS.put("VirDomainCreate", new Adapter[] {null, null, VirDomain.ADAPTER, VirDomainCreateOptions.ADAPTER});
		STRUCT_ARGS.put("VirDomainDelete", new Adapter[] {null, null, null});
		STRUCT_ARGS.put("VirDomainRead", new Adapter[] {null, null, null, VirDomainFilter.ADAPTER});
		STRUCT_ARGS.put("VirDomainSnapshotCreate2", new Adapter[] {null, null, VirDomainSnapshot.ADAPTER});
		STRUCT_ARGS.put("VirDomainSnapshotRead", new Adapter[] {null, null, null, VirDomainSnapshotFilter.ADAPTER});
		STRUCT_ARGS.put("VirDomainSnapshotScheduleRead", new Adapter[] {null, null, null, VirDomainSnapshotScheduleFilter.ADAPTER});
		STRUCT_ARGS.put("VirDomainStatsRead", new Adapter[] {null, null, null, VirDomainStatsFilter.ADAPTER});
		STRUCT_ARGS.put("VirDomainUpdate", new Adapter[] {null, null, VirDomain.ADAPTER});
	}

	private byte[] thrift(byte[] request) throws IOException {
		MemoryTransport transport = new MemoryTransport(request);
		Protocol protocol = new BinaryProtocol(transport);
		MessageMetadata message = protocol.readMessageBegin();
		Adapter<?, ?>[] adapters = STRUCT_ARGS.get(message.name);
		Map<Integer, Object> args = new HashMap<>();
		protocol.readStructBegin();
		while (true) {
			FieldMetadata field = protocol.readFieldBegin();
			if (field.typeId == TType.STOP) break;
			int id = field.fieldId;
			Adapter<?, ?> adapter = adapters != null && id < adapters.length ? adapters[id] : null;
			if (field.typeId == TType.STRING) {
				args.put(id, protocol.readString());
			} else if (field.typeId == TType.I64) {
				args.put(id, protocol.readI64());
			} else if (field.typeId == TType.STRUCT && adapter != null) {
				args.put(id, adapter.read(protocol));
			} else if (field.typeId == TType.LIST && adapter != null) {
				ListMetadata list = protocol.readListBegin();
				List<Object> items = new ArrayList<>();
				for (int i = 0; i < list.size; i++) items.add(adapter.read(protocol));
				protocol.readListEnd();
				args.put(id, items);
			} else {
				ProtocolUtil.skip(protocol, field.typeId);
			}
			protocol.readFieldEnd();
		}
		protocol.readStructEnd();
		protocol.readMessageEnd();
		calls.add(message.name);

		Object value;
		int errorField = 0;
		try {
			if (adapters == null) throw new IllegalArgumentException("Unknown method " + message.name);
			value = call(message.name, args);
		} catch (EInvalidSession e) {
			value = e;
			errorField = 1;
		} catch (EValidationError e) {
			value = e;
			errorField = 4;
		} catch (EInvalidCredentials e) {
			value = e;
			errorField = 5;
		} catch (Exception e) {
			value = new EServiceFailure("Exception", e.getMessage(), List.of());
			errorField = 3;
		}

		protocol.writeMessageBegin(message.name, TMessageType.REPLY, message.seqId);
		protocol.writeStructBegin("result");
		if (value instanceof List) {
			List<?> list = (List<?>) value;
			protocol.writeFieldBegin("success", 0, TType.LIST);
			protocol.writeListBegin(TType.STRUCT, list.size());
			for (Object item : list) ((Struct) item).write(protocol);
			protocol.writeListEnd();
		} else {
			protocol.writeFieldBegin(errorField == 0 ? "success" : "error", errorField, TType.STRUCT);
			((Struct) value).write(protocol);
		}
		protocol.writeFieldEnd();
		protocol.writeFieldStop();
		protocol.writeStructEnd();
		protocol.writeMessageEnd();
		return transport.out.toByteArray();
	}

	private static boolean any(String filter) {
		return filter == null || filter.isEmpty();
	}

	private String task() {
		String tag = "task-" + UUID.randomUUID();
		tasks.put(tag, 0);
		return tag;
	}

	private static EValidationError invalid(String message, String field) {
		return new EValidationError.Builder().exceptionType("EValidationError").formattedMsg(message).msgParameters(List.of()).errorInField(field).build();
	}

	@SuppressWarnings("unchecked")
	private synchronized Object call(String method, Map<Integer, Object> args) throws Exception {
		if (method.equals("SessionCreate")) {
			Session session = (Session) args.get(1);
			if (session == null || !login.equals(session.username) || !password.equals(session.password)) {
				throw new EInvalidCredentials.Builder().formattedMsg("Invalid username or password").build();
			}
			String id = UUID.randomUUID().toString();
			sessions.add(id);
			return new Result(null, id);
		}
		if (!sessions.contains((String) args.get(1))) throw new EInvalidSession();

		switch (method) {
			case "NodeRead":
				return new ArrayList<>(nodes.values());
			case "VirDomainRead": {
				VirDomainFilter f = (VirDomainFilter) args.get(3);
				List<VirDomain> result = new ArrayList<>();
				for (VirDomain vm : vms.values()) {
					if (f != null && !any(f.getVirDomainUUID()) && !f.getVirDomainUUID().equals(vm.uuid)) continue;
					if (f != null && !any(f.getSourceVirDomainUUID()) && !f.getSourceVirDomainUUID().equals(vm.sourceVirDomainUUID)) continue;
					result.add(vm);
				}
				return result;
			}
			case "VirDomainStatsRead": {
				List<VirDomainStats> result = new ArrayList<>();
				for (VirDomain vm : vms.values()) {
					boolean running = vm.state == VirDomainState.RUNNING;
					IOPerformanceRate rate = new IOPerformanceRate.Builder().decaySeconds(1L).millireadsPerSecond(running ? 1500L : 0L)
							.milliwritesPerSecond(running ? 500L : 0L).meanReadLatencyMicroseconds(running ? 800 : 0).meanWriteLatencyMicroseconds(running ? 400 : 0).build();
					VSDStats vsd = new VSDStats.Builder().uuid(vm.uuid + "-disk").rates(List.of(rate)).build();
					result.add(new VirDomainStats.Builder().uuid(vm.uuid).vsdStats(List.of(vsd)).cpuUsage(running ? 12.5 : 0.0)
							.rxBitRate(running ? 8000L : 0L).txBitRate(running ? 4000L : 0L).build());
				}
				return result;
			}
			case "ClusterRead":
				return List.of(cluster);
			case "ClusterRegistrationDataRead":
				return List.of(registration);
			case "DNSConfigRead":
				return List.of(dns);
			case "TimeSourceRead":
				return List.of(timeSource);
			case "TimeZoneRead":
				return List.of(timeZone);
			case "RemoteClusterConnectionRead": {
				RemoteClusterConnectionFilter f = (RemoteClusterConnectionFilter) args.get(3);
				List<RemoteClusterConnection> result = new ArrayList<>();
				for (RemoteClusterConnection c : remoteClusters) if (f == null || any(f.getUuid()) || f.getUuid().equals(c.getUuid())) result.add(c);
				return result;
			}
			case "ISORead":
				return new ArrayList<>(isos);
			case "IcosUpdateRead": {
				// the updates newer than the installed build (the last part of the cluster's version), or the one build asked for
				IcosUpdateFilter f = (IcosUpdateFilter) args.get(2);
				long installed = Long.parseLong(cluster.icosVersion.substring(cluster.icosVersion.lastIndexOf('.') + 1));
				List<IcosUpdate> result = new ArrayList<>();
				for (IcosUpdate u : updates)
					if (f != null && f.getBuildID() != null && f.getBuildID() != 0 ? f.getBuildID().equals(u.getBuildID()) : u.getBuildID() > installed) result.add(u);
				return result;
			}
			case "RoleRead":
				return new ArrayList<>(roles);
			case "UserRead":
				return new ArrayList<>(users.values());
			case "UserCreate": {
				User user = (User) args.get(2);
				for (User u : users.values()) if (u.username != null && u.username.equals(user.username)) throw invalid("User already exists", "username");
				String uuid = UUID.randomUUID().toString();
				users.put(uuid, new User.Builder(user).uuid(uuid).build());
				return new Result(task(), uuid);
			}
			case "UserUpdate": {
				User user = (User) args.get(2);
				if (!users.containsKey(user.uuid)) throw invalid("No such user", "uuid");
				users.put(user.uuid, user);
				return new Result(task(), user.uuid);
			}
			case "UserDelete": {
				if (users.remove((String) args.get(2)) == null) throw invalid("No such user", "uuid");
				return new Result(task(), null);
			}
			case "VirDomainSnapshotScheduleRead":
				return new ArrayList<>(schedules);
			case "VirDomainSnapshotRead": {
				VirDomainSnapshotFilter f = (VirDomainSnapshotFilter) args.get(3);
				List<VirDomainSnapshot> result = new ArrayList<>();
				for (VirDomainSnapshot s : snapshots.values()) {
					if (f != null && !any(f.getUuid()) && !f.getUuid().equals(s.getUuid())) continue;
					if (f != null && !any(f.getVirDomainUUID()) && !f.getVirDomainUUID().equals(s.getDomainUUID())) continue;
					result.add(s);
				}
				return result;
			}
			case "VirDomainSnapshotCreate2": {
				VirDomainSnapshot s = (VirDomainSnapshot) args.get(2);
				if (vms.get(s.getDomainUUID()) == null) throw invalid("No such VM", "domainUUID");
				return new Result(task(), addSnapshot(s.getDomainUUID(), s.getLabel(), System.currentTimeMillis() / 1000));
			}
			case "VirDomainAction": {
				for (Object o : (List<Object>) args.get(2)) {
					VirDomainActionDescription a = (VirDomainActionDescription) o;
					VirDomain vm = vms.get(a.virDomainUUID);
					if (vm == null) throw invalid("No such VM", "virDomainUUID");
					VirDomain.Builder b = new VirDomain.Builder(vm);
					switch (a.actionType) {
						case REBOOT:
							if (vm.state != VirDomainState.RUNNING) throw invalid("Only a running VM can be rebooted", "actionType");
							break;
						case START:
							b.state(VirDomainState.RUNNING).uiState(VirDomainUIState.RUNNING);
							break;
						case SHUTDOWN:
						case STOP:
							b.state(VirDomainState.SHUTOFF).uiState(VirDomainUIState.SHUTOFF);
							break;
						case LIVEMIGRATE:
							if (vm.state != VirDomainState.RUNNING) throw invalid("Only a running VM can be migrated", "actionType");
							if (!nodes.containsKey(a.nodeUUID)) throw invalid("No such node", "nodeUUID");
							b.nodeUUID(a.nodeUUID);
							break;
						default:
							break;
					}
					vms.put(vm.uuid, b.build());
					actions.add(a);
				}
				return new Result(task(), null);
			}
			case "VirDomainDelete": {
				VirDomain vm = vms.get((String) args.get(2));
				if (vm == null) throw invalid("No such VM", "uuid");
				if (vm.state == VirDomainState.RUNNING) throw invalid("A running VM cannot be deleted", "state");
				vms.remove(vm.uuid);
				return new Result(task(), null);
			}
			case "VirDomainUpdate": {
				VirDomain vm = (VirDomain) args.get(2);
				VirDomain old = vms.get(vm.uuid);
				if (old == null) throw invalid("No such VM", "uuid");
				vms.put(vm.uuid, new VirDomain.Builder(vm).state(old.state).uiState(old.uiState).nodeUUID(old.nodeUUID).snapUUIDs(old.snapUUIDs).build());
				return new Result(task(), vm.uuid);
			}
			case "VirDomainBlockDeviceUpdate": {
				VirDomainBlockDevice device = (VirDomainBlockDevice) args.get(2);
				// a drive whose media path is cleared holds no media, so it has no media name either
				if (device.getType() == VirDomainBlockDeviceType.IDE_CDROM && any(device.getPath())) device.setName("");
				VirDomain vm = vms.get(device.getVirDomainUUID());
				if (vm == null) throw invalid("No such VM", "virDomainUUID");
				List<VirDomainBlockDevice> devices = new ArrayList<>();
				for (VirDomainBlockDevice d : vm.blockDevs) devices.add(d.getUuid().equals(device.getUuid()) ? device : d);
				vms.put(vm.uuid, new VirDomain.Builder(vm).blockDevs(devices).build());
				return new Result(task(), device.getUuid());
			}
			case "VirDomainCreate": {
				VirDomain vm = (VirDomain) args.get(2);
				String uuid = UUID.randomUUID().toString();
				List<VirDomainBlockDevice> devices = new ArrayList<>();
				int i = 0;
				for (VirDomainBlockDevice d : vm.blockDevs == null ? List.<VirDomainBlockDevice>of() : vm.blockDevs) {
					devices.add(new VirDomainBlockDevice.Builder(d).uuid(uuid + "-" + i++).virDomainUUID(uuid).build());
				}
				vms.put(uuid, new VirDomain.Builder(vm).uuid(uuid).nodeUUID(nodes.keySet().iterator().next()).blockDevs(devices)
						.snapUUIDs(List.of()).state(VirDomainState.SHUTOFF).uiState(VirDomainUIState.SHUTOFF).build());
				return new Result(task(), uuid);
			}
			case "VirDomainClone": {
				VirDomain source = vms.get((String) args.get(2));
				VirDomain template = (VirDomain) args.get(3);
				if (source == null) throw invalid("No such VM", "sourceId");
				String uuid = UUID.randomUUID().toString();
				vms.put(uuid, new VirDomain.Builder(source).uuid(uuid).name(template.name).description(template.description).tags(template.tags)
						.snapUUIDs(List.of()).state(VirDomainState.SHUTOFF).uiState(VirDomainUIState.SHUTOFF).build());
				return new Result(task(), uuid);
			}
			case "TaskTagStatusRead": {
				TaskTagFilter f = (TaskTagFilter) args.get(2);
				Integer polls = tasks.get(f.taskTag);
				if (polls == null) return List.of();
				tasks.put(f.taskTag, polls + 1);
				TaskState state = polls == 0 ? TaskState.RUNNING : TaskState.COMPLETE;
				return List.of(new TaskTagStatus.Builder().taskTag(f.taskTag).state(state).progressPercent(polls == 0 ? 50 : 100).formattedMessage("").build());
			}
			default:
				throw new IllegalArgumentException("Unknown method " + method);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Console

	private void console(String path, Map<String, String> headers, DataInputStream in, OutputStream out) throws Exception {
		String session = null;
		int q = path.indexOf('?');
		if (q >= 0) {
			for (String p : path.substring(q + 1).split("&")) if (p.startsWith("sessionID=")) session = p.substring("sessionID=".length());
		}
		String cookie = headers.getOrDefault("cookie", "");
		synchronized (this) {
			if (!path.startsWith("/node/") || !path.contains("/console") || !sessions.contains(session) || !cookie.contains("sessionID=" + session)) {
				respond(out, 403, "Forbidden", "text/plain", new byte[0]);
				return;
			}
			consoles++;
		}
		String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
				.digest((headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
		out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept
				+ "\r\nSec-WebSocket-Protocol: binary\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();

		try (Socket vnc = new Socket()) {
			vnc.connect(new InetSocketAddress(vncHost, vncPort), 5000);
			InputStream vncIn = vnc.getInputStream();
			OutputStream vncOut = vnc.getOutputStream();
			Thread down = new Thread(() -> {
				byte[] buffer = new byte[0x8000];
				try {
					for (int n; (n = vncIn.read(buffer)) > 0; ) {
						byte[] text = Base64.getEncoder().encode(java.util.Arrays.copyOf(buffer, n));
						synchronized (out) {
							frame(out, 1, text);
						}
					}
				} catch (IOException e) {
					// either side closed
				}
			}, "scale-console-down");
			down.setDaemon(true);
			down.start();
			while (true) {
				int b0 = in.read(), b1 = in.read();
				if (b0 < 0 || b1 < 0) return;
				int opcode = b0 & 0x0f;
				long length = b1 & 0x7f;
				if (length == 126) length = in.readUnsignedShort();
				else if (length == 127) length = in.readLong();
				byte[] mask = new byte[4];
				if ((b1 & 0x80) != 0) in.readFully(mask);
				byte[] payload = new byte[(int) length];
				in.readFully(payload);
				for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
				if (opcode == 8) {
					synchronized (out) {
						frame(out, 8, new byte[0]);
					}
					return;
				} else if (opcode == 9) {
					synchronized (out) {
						frame(out, 10, payload);
					}
				} else if (opcode == 1 || opcode == 2 || opcode == 0) {
					byte[] data = opcode == 2 ? payload : Base64.getMimeDecoder().decode(payload);
					vncOut.write(data);
					vncOut.flush();
				}
			}
		}
	}

	private static void frame(OutputStream out, int opcode, byte[] payload) throws IOException {
		out.write(0x80 | opcode);
		if (payload.length < 126) {
			out.write(payload.length);
		} else if (payload.length < 65536) {
			out.write(126);
			out.write(payload.length >> 8);
			out.write(payload.length & 0xff);
		} else {
			out.write(127);
			for (int i = 7; i >= 0; i--) out.write((int) ((long) payload.length >> (8 * i)) & 0xff);
		}
		out.write(payload);
		out.flush();
	}
}
