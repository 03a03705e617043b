// Stands for a Windows server's WinRM service: WS-Management over HTTP with NTLM (sealed bodies) and PowerShell remoting (MS-PSRP), running each pipeline against WindowsServerModel.
package net.garnelia.stubs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * A WinRM endpoint on 127.0.0.1: POST /wsman authenticated by NTLMv2 (checked against the model's
 * accounts) on each kept-alive connection, request bodies sealed per MS-WSMV and answered sealed.
 * Shells are PowerShell runspace pools; each pipeline's script goes to the model, whose objects
 * come back as PIPELINE_OUTPUT messages and whose errors as ERROR_RECORD messages.
 */
public class WindowsServer {
	private static final String SPNEGO = "multipart/encrypted;protocol=\"application/HTTP-SPNEGO-session-encrypted\";boundary=\"Encrypted Boundary\"";
	private static final String NS_ENV = "http://www.w3.org/2003/05/soap-envelope";
	private static final String NS_A = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
	private static final String NS_W = "http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd";
	private static final String NS_RSP = "http://schemas.microsoft.com/wbem/wsman/1/windows/shell";
	private static final String NS_X = "http://schemas.xmlsoap.org/ws/2004/09/transfer";
	private static final int SESSION_CAPABILITY = 0x00010002;
	private static final int INIT_RUNSPACEPOOL = 0x00010004;
	private static final int RUNSPACEPOOL_STATE = 0x00021005;
	private static final int CREATE_PIPELINE = 0x00021006;
	private static final int APPLICATION_PRIVATE_DATA = 0x00021009;
	private static final int PIPELINE_OUTPUT = 0x00041004;
	private static final int ERROR_RECORD = 0x00041005;
	private static final int PIPELINE_STATE = 0x00041006;
	private static final SecureRandom RANDOM = new SecureRandom();

	public final WindowsServerModel model;
	private ServerSocket serverSocket;
	private final Map<String, Shell> shells = new ConcurrentHashMap<>();
	/** Every script the shells ran, in order, for tests that check what a job sent. */
	public final List<String> scripts = new ArrayList<>();

	public WindowsServer(WindowsServerModel model) {
		this.model = model;
	}

	public WindowsServer() {
		this(new WindowsServerModel());
	}

	public WindowsServer start(int port) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		Thread acceptor = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					connections.add(socket);
					Thread t = new Thread(() -> serve(socket), "winrm-conn");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "winrm-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Also ends the kept-alive connections, so no client goes on talking to a stopped server. */
	public void stop() throws IOException {
		serverSocket.close();
		for (Socket socket : connections) socket.close();
	}

	private final java.util.Set<Socket> connections = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5985;
		new WindowsServer().start(port);
		System.out.println("Windows server stand-in on 127.0.0.1:" + port + " (login " + WindowsServerModel.ADMIN + " / " + WindowsServerModel.ADMIN_PASSWORD + ")");
		Thread.currentThread().join();
	}

	/** NTLM state of one connection: the challenge, then the keys of both directions. */
	private static class Ntlm {
		byte[] challenge;
		byte[] targetInfo;
		String user;
		byte[] clientSignKey, serverSignKey;
		Cipher clientSeal, serverSeal;
		int serverSeq;
	}

	private void serve(Socket socket) {
		Ntlm ntlm = null;
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			while (true) {
				String requestLine = readLine(in);
				if (requestLine == null || requestLine.isEmpty()) return;
				Map<String, String> headers = new LinkedHashMap<>();
				String line;
				while (!(line = readLine(in)).isEmpty()) {
					int colon = line.indexOf(':');
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
				}
				int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
				byte[] body = in.readNBytes(length);
				boolean close = "close".equalsIgnoreCase(headers.get("connection"));

				String auth = headers.get("authorization");
				if (auth != null && auth.startsWith("Negotiate ")) {
					byte[] token = Base64.getDecoder().decode(auth.substring(10).trim());
					int type = ByteBuffer.wrap(token, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
					if (type == 1) {
						ntlm = new Ntlm();
						byte[] type2 = challenge(ntlm);
						respond(out, 401, "Unauthorized", "Negotiate " + Base64.getEncoder().encodeToString(type2), null, null, false);
						continue;
					}
					if (type == 3 && ntlm != null && ntlm.challenge != null && authenticate(ntlm, token)) {
						// authenticated: the sealed body below is read with the new keys
					} else {
						ntlm = null;
						respond(out, 401, "Unauthorized", "Negotiate", null, null, close);
						if (close) return;
						continue;
					}
				}
				if (ntlm == null || ntlm.clientSeal == null) {
					respond(out, 401, "Unauthorized", "Negotiate", null, null, close);
					if (close) return;
					continue;
				}
				byte[] soap = unseal(ntlm, body);
				byte[] reply;
				try {
					reply = handle(soap);
				} catch (Exception e) {
					e.printStackTrace();
					reply = fault(String.valueOf(e.getMessage()));
				}
				respond(out, 200, "OK", null, SPNEGO, seal(ntlm, reply), close);
				if (close) return;
			}
		} catch (EOFException e) {
			// client went away
		} catch (Exception e) {
			if (!serverSocket.isClosed()) e.printStackTrace();
		} finally {
			connections.remove(socket);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				if (b.size() == 0) return null;
				throw new EOFException();
			}
			if (c != '\r') b.write(c);
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	private static void respond(OutputStream out, int code, String message, String authenticate, String contentType, byte[] body, boolean close) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(message).append("\r\n");
		head.append("Server: Microsoft-HTTPAPI/2.0\r\n");
		if (authenticate != null) head.append("WWW-Authenticate: ").append(authenticate).append("\r\n");
		if (contentType != null) head.append("Content-Type: ").append(contentType).append("\r\n");
		head.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n");
		head.append("Connection: ").append(close ? "close" : "Keep-Alive").append("\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (body != null) out.write(body);
		out.flush();
	}

	// ---- NTLM (MS-NLMP), server side ----

	private byte[] challenge(Ntlm ntlm) {
		ntlm.challenge = new byte[8];
		RANDOM.nextBytes(ntlm.challenge);
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		av(info, 2, model.netbiosDomain.getBytes(StandardCharsets.UTF_16LE));
		av(info, 1, model.computerName.getBytes(StandardCharsets.UTF_16LE));
		av(info, 4, model.dnsDomain.getBytes(StandardCharsets.UTF_16LE));
		av(info, 3, (model.computerName.toLowerCase(Locale.ROOT) + "." + model.dnsDomain).getBytes(StandardCharsets.UTF_16LE));
		long filetime = (System.currentTimeMillis() + 11644473600000L) * 10000L;
		av(info, 7, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(filetime).array());
		av(info, 0, new byte[0]);
		ntlm.targetInfo = info.toByteArray();
		byte[] target = model.netbiosDomain.getBytes(StandardCharsets.UTF_16LE);
		int flags = 0xE2898235; // unicode, request target, sign, seal, NTLM, always sign, target type domain, ESS, target info, version, 128, key exchange, 56
		ByteBuffer msg = ByteBuffer.allocate(56 + target.length + ntlm.targetInfo.length).order(ByteOrder.LITTLE_ENDIAN);
		msg.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
		msg.putShort((short) target.length).putShort((short) target.length).putInt(56);
		msg.putInt(flags).put(ntlm.challenge).put(new byte[8]);
		msg.putShort((short) ntlm.targetInfo.length).putShort((short) ntlm.targetInfo.length).putInt(56 + target.length);
		msg.put(new byte[] { 10, 0, 0x63, 0x45, 0, 0, 0, 15 });
		msg.put(target).put(ntlm.targetInfo);
		return msg.array();
	}

	private static void av(ByteArrayOutputStream out, int id, byte[] value) {
		out.write(id & 0xff);
		out.write(id >> 8);
		out.write(value.length & 0xff);
		out.write(value.length >> 8);
		out.writeBytes(value);
	}

	private static byte[] field(byte[] msg, int at) {
		ByteBuffer b = ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN);
		int len = b.getShort(at) & 0xffff;
		int off = b.getInt(at + 4);
		return Arrays.copyOfRange(msg, off, off + len);
	}

	/** Checks the NTLMv2 response against the account's password and derives the session keys. */
	private boolean authenticate(Ntlm ntlm, byte[] msg) throws Exception {
		byte[] nt = field(msg, 20);
		String domain = new String(field(msg, 28), StandardCharsets.UTF_16LE);
		String user = new String(field(msg, 36), StandardCharsets.UTF_16LE);
		byte[] encryptedKey = field(msg, 52);
		String password = model.passwordOf(user);
		if (password == null || nt.length < 48) return false;
		byte[] responseKey = hmac(md4(password.getBytes(StandardCharsets.UTF_16LE)), (user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));
		byte[] temp = Arrays.copyOfRange(nt, 16, nt.length);
		byte[] proof = hmac(responseKey, concat(ntlm.challenge, temp));
		if (!Arrays.equals(proof, Arrays.copyOf(nt, 16))) return false;
		byte[] keyExchangeKey = hmac(responseKey, proof);
		byte[] sessionKey = encryptedKey.length == 16 ? rc4(keyExchangeKey).update(encryptedKey) : keyExchangeKey;
		ntlm.clientSignKey = md5(concat(sessionKey, "session key to client-to-server signing key magic constant\0".getBytes(StandardCharsets.US_ASCII)));
		ntlm.serverSignKey = md5(concat(sessionKey, "session key to server-to-client signing key magic constant\0".getBytes(StandardCharsets.US_ASCII)));
		ntlm.clientSeal = rc4(md5(concat(sessionKey, "session key to client-to-server sealing key magic constant\0".getBytes(StandardCharsets.US_ASCII))));
		ntlm.serverSeal = rc4(md5(concat(sessionKey, "session key to server-to-client sealing key magic constant\0".getBytes(StandardCharsets.US_ASCII))));
		ntlm.user = user;
		return true;
	}

	/** Reads the sealed part of the multipart body and checks its signature. */
	private static byte[] unseal(Ntlm ntlm, byte[] body) throws Exception {
		int start = indexOf(body, "application/octet-stream\r\n".getBytes(StandardCharsets.US_ASCII)) + 26;
		int end = indexOf(body, "--Encrypted Boundary--".getBytes(StandardCharsets.US_ASCII));
		if (start < 26 || end < start + 20) throw new IOException("Bad encrypted body");
		byte[] sig = Arrays.copyOfRange(body, start + 4, start + 20);
		byte[] plain = ntlm.clientSeal.update(Arrays.copyOfRange(body, start + 20, end));
		byte[] checksum = ntlm.clientSeal.update(Arrays.copyOfRange(sig, 4, 12));
		byte[] expected = Arrays.copyOf(hmac(ntlm.clientSignKey, concat(Arrays.copyOfRange(sig, 12, 16), plain)), 8);
		if (!Arrays.equals(checksum, expected)) throw new IOException("Bad signature");
		return plain;
	}

	private static byte[] seal(Ntlm ntlm, byte[] reply) throws Exception {
		byte[] sealed = ntlm.serverSeal.update(reply);
		byte[] seq = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ntlm.serverSeq++).array();
		byte[] checksum = ntlm.serverSeal.update(Arrays.copyOf(hmac(ntlm.serverSignKey, concat(seq, reply)), 8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(("--Encrypted Boundary\r\nContent-Type: application/HTTP-SPNEGO-session-encrypted\r\nOriginalContent: type=application/soap+xml;charset=UTF-8;Length="
				+ reply.length + "\r\n--Encrypted Boundary\r\nContent-Type: application/octet-stream\r\n").getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(new byte[] { 16, 0, 0, 0, 1, 0, 0, 0 });
		out.writeBytes(checksum);
		out.writeBytes(seq);
		out.writeBytes(sealed);
		out.writeBytes("--Encrypted Boundary--\r\n".getBytes(StandardCharsets.US_ASCII));
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] pattern) {
		outer:
		for (int i = 0; i + pattern.length <= data.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] md4(byte[] data) {
		MD4Digest d = new MD4Digest();
		d.update(data, 0, data.length);
		byte[] out = new byte[16];
		d.doFinal(out, 0);
		return out;
	}

	private static byte[] md5(byte[] data) throws Exception {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	private static byte[] hmac(byte[] key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		return mac.doFinal(data);
	}

	private static Cipher rc4(byte[] key) throws Exception {
		Cipher c = Cipher.getInstance("ARCFOUR");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return c;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	// ---- WS-Management and PSRP ----

	/** One runspace pool: its id, and the pipelines whose output is still to be received. */
	private static class Shell {
		String id;
		byte[] runspacePoolId = new byte[16];
		boolean stateSent;
		final Map<String, Pipeline> pipelines = new ConcurrentHashMap<>();
		final WindowsServerModel.Session session;

		Shell(WindowsServerModel.Session session) {
			this.session = session;
		}
	}

	private static class Pipeline {
		byte[] id;
		WindowsServerModel.Result result;
		boolean delivered;
	}

	private byte[] handle(byte[] soap) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(soap));
		String action = text(doc, NS_A, "Action");
		String resource = text(doc, NS_W, "ResourceURI");
		String shellId = null;
		NodeList selectors = doc.getElementsByTagNameNS(NS_W, "Selector");
		for (int i = 0; i < selectors.getLength(); i++)
			if ("ShellId".equals(((Element) selectors.item(i)).getAttribute("Name"))) shellId = selectors.item(i).getTextContent();

		if (action.endsWith("transfer/Get"))
			return envelope(action + "Response", "<cfg:Config xmlns:cfg=\"http://schemas.microsoft.com/wbem/wsman/1/config\"><cfg:MaxEnvelopeSizekb>500</cfg:MaxEnvelopeSizekb><cfg:MaxTimeoutms>60000</cfg:MaxTimeoutms></cfg:Config>");

		if (action.endsWith("transfer/Create")) {
			Element shellElement = (Element) doc.getElementsByTagNameNS(NS_RSP, "Shell").item(0);
			Shell shell = new Shell(model.newSession());
			shell.id = shellElement.getAttribute("ShellId").toUpperCase(Locale.ROOT);
			for (byte[] message : messages(Base64.getDecoder().decode(shellElement.getElementsByTagNameNS("*", "creationXml").item(0).getTextContent().trim()))) {
				int type = ByteBuffer.wrap(message, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
				if (type == SESSION_CAPABILITY || type == INIT_RUNSPACEPOOL)
					shell.runspacePoolId = Arrays.copyOfRange(message, 8, 24);
			}
			shells.put(shell.id, shell);
			return envelope(action + "Response", "<x:ResourceCreated><a:Address>http://" + model.computerName + ":5985/wsman</a:Address><a:ReferenceParameters><w:ResourceURI>" + resource
					+ "</w:ResourceURI><w:SelectorSet><w:Selector Name=\"ShellId\">" + shell.id + "</w:Selector></w:SelectorSet></a:ReferenceParameters></x:ResourceCreated>"
					+ "<rsp:Shell><rsp:ShellId>" + shell.id + "</rsp:ShellId><rsp:ResourceUri>" + resource + "</rsp:ResourceUri><rsp:State>Connected</rsp:State></rsp:Shell>");
		}

		Shell shell = shellId == null ? null : shells.get(shellId.toUpperCase(Locale.ROOT));
		if (shell == null)
			return fault("The request for the Windows Remote Shell with ShellId " + shellId + " failed because the shell was not found on the server.");

		if (action.endsWith("transfer/Delete")) {
			shells.remove(shell.id);
			return envelope(action + "Response", "");
		}

		if (action.endsWith("shell/Command")) {
			Element commandLine = (Element) doc.getElementsByTagNameNS(NS_RSP, "CommandLine").item(0);
			String commandId = commandLine.getAttribute("CommandId").toUpperCase(Locale.ROOT);
			String arguments = commandLine.getElementsByTagNameNS(NS_RSP, "Arguments").item(0).getTextContent().trim();
			Pipeline pipeline = new Pipeline();
			String script = null;
			for (byte[] message : messages(Base64.getDecoder().decode(arguments))) {
				int type = ByteBuffer.wrap(message, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
				if (type != CREATE_PIPELINE) continue;
				pipeline.id = Arrays.copyOfRange(message, 24, 40);
				Document pipelineXml = f.newDocumentBuilder().parse(new ByteArrayInputStream(message, 43, message.length - 43));
				NodeList strings = pipelineXml.getElementsByTagName("S");
				for (int i = 0; i < strings.getLength(); i++)
					if ("Cmd".equals(((Element) strings.item(i)).getAttribute("N"))) script = strings.item(i).getTextContent();
			}
			synchronized (scripts) {
				scripts.add(script);
			}
			pipeline.result = model.run(script, shell.session);
			shell.pipelines.put(commandId, pipeline);
			return envelope(action + "Response", "<rsp:CommandResponse><rsp:CommandId>" + commandId + "</rsp:CommandId></rsp:CommandResponse>");
		}

		if (action.endsWith("shell/Receive")) {
			Element desired = (Element) doc.getElementsByTagNameNS(NS_RSP, "DesiredStream").item(0);
			String commandId = desired.getAttribute("CommandId");
			StringBuilder streams = new StringBuilder();
			if (commandId == null || commandId.isEmpty()) {
				if (!shell.stateSent) {
					shell.stateSent = true;
					streams.append(stream(null, message(SESSION_CAPABILITY, shell.runspacePoolId, new byte[16],
							"<Obj RefId=\"0\"><MS><Version N=\"protocolversion\">2.3</Version><Version N=\"PSVersion\">2.0</Version><Version N=\"SerializationVersion\">1.1.0.1</Version></MS></Obj>")));
					streams.append(stream(null, message(APPLICATION_PRIVATE_DATA, shell.runspacePoolId, new byte[16], "<Obj RefId=\"0\"><MS><Nil N=\"ApplicationPrivateData\" /></MS></Obj>")));
					streams.append(stream(null, message(RUNSPACEPOOL_STATE, shell.runspacePoolId, new byte[16], "<Obj RefId=\"0\"><MS><I32 N=\"RunspaceState\">2</I32></MS></Obj>")));
				}
				return envelope(action + "Response", "<rsp:ReceiveResponse>" + streams + "</rsp:ReceiveResponse>");
			}
			commandId = commandId.toUpperCase(Locale.ROOT);
			Pipeline pipeline = shell.pipelines.get(commandId);
			if (pipeline == null)
				return fault("The request for the Windows Remote Shell with ShellId " + shell.id + " failed because the command " + commandId + " was not found.");
			boolean failed = pipeline.result.error != null;
			if (!pipeline.delivered) {
				pipeline.delivered = true;
				for (String object : pipeline.result.objects)
					streams.append(stream(commandId, message(PIPELINE_OUTPUT, shell.runspacePoolId, pipeline.id, object)));
				if (failed)
					streams.append(stream(commandId, message(ERROR_RECORD, shell.runspacePoolId, pipeline.id, WindowsServerModel.errorRecord(pipeline.result.error))));
			}
			streams.append(stream(commandId, message(PIPELINE_STATE, shell.runspacePoolId, pipeline.id,
					"<Obj RefId=\"0\"><MS><I32 N=\"PipelineState\">" + (failed ? 5 : 4) + "</I32></MS></Obj>")));
			return envelope(action + "Response", "<rsp:ReceiveResponse>" + streams + "<rsp:CommandState CommandId=\"" + commandId
					+ "\" State=\"http://schemas.microsoft.com/wbem/wsman/1/windows/shell/CommandState/Done\"><rsp:ExitCode>0</rsp:ExitCode></rsp:CommandState></rsp:ReceiveResponse>");
		}

		if (action.endsWith("shell/Signal")) {
			Element signal = (Element) doc.getElementsByTagNameNS(NS_RSP, "Signal").item(0);
			shell.pipelines.remove(signal.getAttribute("CommandId").toUpperCase(Locale.ROOT));
			return envelope(action + "Response", "<rsp:SignalResponse />");
		}

		return fault("The WS-Management service cannot process the request. The action " + action + " is not supported.");
	}

	private static String text(Document doc, String ns, String name) {
		Node n = doc.getElementsByTagNameNS(ns, name).item(0);
		return n == null ? "" : n.getTextContent().trim();
	}

	/** The messages of a run of fragments, each fragment here holding a whole message. */
	private static List<byte[]> messages(byte[] data) {
		List<byte[]> result = new ArrayList<>();
		ByteBuffer b = ByteBuffer.wrap(data);
		while (b.remaining() >= 21) {
			b.getLong();
			b.getLong();
			b.get();
			int len = b.getInt();
			byte[] message = new byte[len];
			b.get(message);
			result.add(message);
		}
		return result;
	}

	private static long objectId = 1;

	private static synchronized byte[] message(int type, byte[] runspacePoolId, byte[] pipelineId, String xml) {
		byte[] payload = xml.getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = ByteBuffer.allocate(21 + 43 + payload.length);
		b.putLong(objectId++).putLong(0).put((byte) 3).putInt(43 + payload.length);
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(type);
		b.put(runspacePoolId).put(pipelineId);
		b.put(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }).put(payload);
		return b.array();
	}

	private static String stream(String commandId, byte[] fragment) {
		return "<rsp:Stream Name=\"stdout\"" + (commandId == null ? "" : " CommandId=\"" + commandId + "\"") + ">" + Base64.getEncoder().encodeToString(fragment) + "</rsp:Stream>";
	}

	private static byte[] envelope(String action, String body) {
		return ("<s:Envelope xmlns:s=\"" + NS_ENV + "\" xmlns:a=\"" + NS_A + "\" xmlns:x=\"" + NS_X + "\" xmlns:w=\"" + NS_W + "\" xmlns:rsp=\"" + NS_RSP + "\">"
				+ "<s:Header><a:Action>" + action + "</a:Action><a:MessageID>uuid:" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + "</a:MessageID>"
				+ "<a:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:To></s:Header><s:Body>" + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] fault(String reason) {
		return ("<s:Envelope xmlns:s=\"" + NS_ENV + "\" xmlns:a=\"" + NS_A + "\"><s:Header><a:Action>http://schemas.dmtf.org/wbem/wsman/1/wsman/fault</a:Action></s:Header><s:Body><s:Fault>"
				+ "<s:Code><s:Value>s:Receiver</s:Value></s:Code><s:Reason><s:Text xml:lang=\"en-US\">" + WindowsServerModel.xml(reason) + "</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
	}
}
