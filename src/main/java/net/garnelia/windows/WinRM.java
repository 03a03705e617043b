/*
 * Runs PowerShell commands on a remote Windows host over WinRM (WS-Management SOAP over HTTP,
 * sealed with NTLM) and turns the serialized object XML that comes back into Gson JSON. On first
 * use, run or runForXML calls do_login for the NTLM handshake, then get_config, whose request
 * carries the final authentication header, then open_shell, which creates a runspace pool and
 * polls until it is open. Each command then goes through run_command, get_full_command_output
 * (repeated Receive calls) and cleanup_command. Every envelope is built by createSoapDoc, sealed
 * and sent by send_http, and unsealed by send_http_raw_body. Instances are pooled in the static
 * sessions map, and a background loop closes and drops idle ones.
 */
package net.garnelia.windows;

import android.util.Base64;
import android.util.Xml;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import lombok.SneakyThrows;

import net.garnelia.GarneLiaApp;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.NTLM;
import net.garnelia.utils.ReadBuffer;
import net.garnelia.utils.WriteBuffer;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Instance fields carry protocol state from one call to the next without any locking; only the
 * static sessions map is synchronized.
 */
public class WinRM implements Serializable {
	/**
	 * Prefixes are fixed here so every envelope declares the same set at its root and child
	 * elements can reuse them.
	 */
	private final static Namespace NS_ENV = Namespace.getNamespace("env", "http://www.w3.org/2003/05/soap-envelope");
	private final static Namespace NS_XSD = Namespace.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
	private final static Namespace NS_A = Namespace.getNamespace("a", "http://schemas.xmlsoap.org/ws/2004/08/addressing");
	private final static Namespace NS_P = Namespace.getNamespace("p", "http://schemas.microsoft.com/wbem/wsman/1/wsman.xsd");
	private final static Namespace NS_XML = Namespace.getNamespace("xml", "http://www.w3.org/XML/1998/namespace");
	private final static Namespace NS_W = Namespace.getNamespace("w", "http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd");
	private final static Namespace NS_RSP = Namespace.getNamespace("rsp", "http://schemas.microsoft.com/wbem/wsman/1/windows/shell");
	private final static Namespace NS_X = Namespace.getNamespace("x", "http://schemas.xmlsoap.org/ws/2004/09/transfer");

	/**
	 * Written between each message header and its XML, which is part of why a single-fragment
	 * message's XML starts at byte 64 when read back.
	 */
	private final static byte[] BYTE_ORDER_MARK = new byte[] { (byte)0xEF, (byte)0xBB, (byte)0xBF };

	/**
	 * Message type codes written by createMessage and compared with the uint32 at offset 25 of
	 * received fragments in get_command_output.
	 */
	private final static int SESSION_CAPABILITY = 0x00010002;
	private final static int INIT_RUNSPACEPOOL  = 0x00010004;
	private final static int RUNSPACEPOOL_STATE = 0x00021005;
	private final static int CREATE_PIPELINE    = 0x00021006;
    private final static int APPLICATION_PRIVATE_DATA = 0x00021009;
    private final static int PIPELINE_OUTPUT = 0x00041004;
    private final static int ERROR_RECORD = 0x00041005;
    private final static int PIPELINE_STATE = 0x00041006;
    private final static int PROGRESS_RECORD = 0x00041010;
    private final static int PIPELINE_HOST_CALL = 0x00041100;
    /**
     * Used as the request Content-Type and also to decide whether a response body must be
     * unsealed; its boundary text must match the one written in send_http.
     */
    private static final String SPNEGO_CONTENT_TYPE = "multipart/encrypted;protocol=\"application/HTTP-SPNEGO-session-encrypted\";boundary=\"Encrypted Boundary\"";

	/**
	 * Pool of instances keyed by caller-chosen id; every access synchronizes on the map itself.
	 */
	public static Map<String,WinRM> sessions = new TreeMap<String,WinRM>();

    public String login = "";
    public String password = "";
	public String domain = "";
	/**
	 * HTTP connections go to host, while the SOAP To address, the Host header and the NTLM Type 3
	 * message use originalHost, so the two may differ.
	 */
	public String host = "10.1.62.202:5985";
	public String originalHost = "10.1.62.202:5985";
    /**
     * Set by do_login and sent with the next request only, because send_http clears it after every
     * call.
     */
    private String httpAuthorizationHeader = null;
	/**
	 * Zero means the 80 by 25 default in open_shell.
	 */
	public int shellWidth = 0;
	public int shellHeight = 0;
	/**
	 * Server-assigned shell id, added as a selector to every later envelope; null makes run and
	 * runForXML log in and open a shell again.
	 */
	private String shell_id = null;
	/**
	 * Created only by do_login; createSoapDoc calls toString on it, so building an envelope before
	 * do_login throws NullPointerException.
	 */
	private UUID session_id = null;
    private UUID runspacepool_id = null;
	/**
	 * Stays true while an error or output message spans fragments and no end flag has been seen
	 * yet; it survives between Receive calls, so the next fragment is treated as a continuation.
	 */
	private boolean continueError = false;
	private boolean continueOutput = false;
	/**
	 * Last state read from a RUNSPACEPOOL_STATE message; open_shell polls it until it becomes 2.
	 */
	private int runspacepool_state = 0;
	private final WinRMHTTP httpConnection = new WinRMHTTP();
    public NTLM ntlm = null;
    /**
     * Refreshed before and after each HTTP request; the background loop evicts sessions whose
     * value is more than 20 seconds old.
     */
    public long lastUsedTime = System.currentTimeMillis();
	/**
	 * Seconds, written as OperationTimeout, so 60 becomes PT60S.
	 */
	public int timeout = 60;

	static {
		// Loops for the life of the process, waking every second to close and remove at most one
		// pooled session.
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				while (true) {
					ITmanUtils.sleep(1000);

					synchronized (sessions) {
						for (Map.Entry<String, WinRM> session : sessions.entrySet()) {
							WinRM winRM = session.getValue();
							// Errors from closing are ignored, so an idle session is dropped
							// either way.
							if (winRM.lastUsedTime < System.currentTimeMillis()-20000 ){
								try {
									winRM.close_shell();
								} catch (Exception e) {}
								sessions.remove(session.getKey());
								// The loop must stop right after a direct map removal, because
								// advancing the for-each iterator afterwards would throw
								// ConcurrentModificationException; other idle sessions wait for
								// the next pass.
								break;
							}
						}
					}
				}
			}
		});
	}

    /**
     * Builds an envelope with the header every request needs and returns its root. Callers add the
     * Body and, where needed, an OptionSet to the returned Header. Each call draws a fresh
     * MessageID, while SessionId stays the same for the whole login.
     */
    private Element createSoapDoc(String resourceUri, String action){
        UUID messageId = UUID.randomUUID();
		Element root = new Element("Envelope", NS_ENV);
		root.addNamespaceDeclaration(NS_XSD);
		root.addNamespaceDeclaration(Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
		root.addNamespaceDeclaration(NS_A);
		root.addNamespaceDeclaration(Namespace.getNamespace("b", "http://schemas.dmtf.org/wbem/wsman/1/cimbinding.xsd"));
		root.addNamespaceDeclaration(Namespace.getNamespace("n", "http://schemas.xmlsoap.org/ws/2004/09/enumeration"));
		root.addNamespaceDeclaration(NS_X);
		root.addNamespaceDeclaration(NS_W);
		root.addNamespaceDeclaration(NS_P);
		root.addNamespaceDeclaration(NS_RSP);
		root.addNamespaceDeclaration(Namespace.getNamespace("cfg", "http://schemas.microsoft.com/wbem/wsman/1/config"));
		Element header = addChild(root, "Header", NS_ENV, null);
		addChild(header, "To", NS_A, "http://" + originalHost + "/wsman");
		Element replyToAddress = addChild(addChild(header, "ReplyTo", NS_A, null), "Address", NS_A, "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
		replyToAddress.setAttribute("mustUnderstand", "true");
		addChild(header, "MaxEnvelopeSize", NS_W, "153600").setAttribute("mustUnderstand", "true");
		addChild(header, "MessageID", NS_A, "uuid:" + messageId.toString().toUpperCase());
		Element locale = addChild(header, "Locale", NS_W, "");
		locale.setAttribute("mustUnderstand", "false");
		locale.setAttribute("lang", "en-US", NS_XML);
		Element datalocale = addChild(header, "DataLocale", NS_P, "");
		datalocale.setAttribute("mustUnderstand", "false");
		datalocale.setAttribute("lang", "en-US", NS_XML);
		addChild(header, "SessionId", NS_P, "uuid:" + session_id.toString().toUpperCase()).setAttribute("mustUnderstand", "false");
		addChild(header, "OperationTimeout", NS_W, "PT" + timeout + "S");
		addChild(header, "ResourceURI", NS_W, resourceUri).setAttribute("mustUnderstand", "true");
		addChild(header, "Action", NS_A, action).setAttribute("mustUnderstand", "true");
		// The selector is only added once open_shell has stored the shell id, so the Create
		// request itself goes out without one.
		if (shell_id != null) {
			addChild(addChild(header, "SelectorSet", NS_W, null), "Selector", NS_W, shell_id).setAttribute("Name", "ShellId");
		}
        return root;
    }

    private WinRMHTTPResponse send_http(Element xml) {
        return send_http(xml, false);
    }

	/**
	 * Sends one POST. With an envelope, the UTF-8 bytes are sealed and signed with the NTLM
	 * context and sent as a two-part multipart body; with null, an empty body is sent, which
	 * do_login uses for the Type 1 step.
	 */
	@SneakyThrows
	private WinRMHTTPResponse send_http(Element xml, boolean forceClose) {
        lastUsedTime = System.currentTimeMillis();
		String url = "http://" + host + "/wsman";
		WinRMHTTPRequest request = new WinRMHTTPRequest();
		request.url = new URL(url);

		request.method = "POST";
		request.headers.put("Content-Type", SPNEGO_CONTENT_TYPE);
		request.headers.put("Connection", forceClose ? "Close" : "Keep-Alive");
		request.headers.put("Host", originalHost);
		request.headers.put("Accept-Encoding", "identity");

		if (httpAuthorizationHeader != null)
			request.headers.put("Authorization", httpAuthorizationHeader);

		if (xml != null) {
			Document doc = new Document(xml);
			byte[] bytes = new XMLOutputter().outputString(doc).getBytes("UTF-8");

			// Sealing and signing both take the plaintext; the binary part is a little-endian 16,
			// then the signature, then the sealed bytes, the same layout send_http_raw_body reads
			// back.
			byte[] enc = ntlm.seal_message(bytes);
			byte[] sig = ntlm.sign_message(bytes);
			byte[] enc2 = new byte[4 + sig.length + enc.length];
			WriteBuffer.enc_uint32le(16, enc2, 0);
			System.arraycopy(sig, 0, enc2, 4, sig.length);
			System.arraycopy(enc, 0, enc2, 4 + sig.length, enc.length);

			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// The first part announces the plaintext length, e.g. Length=512 for a 512-byte
			// envelope; the binary data follows the octet-stream header line directly, and the
			// closing boundary line is 24 bytes long.
			buf.write(("--Encrypted Boundary\r\n" +
					"Content-Type: "+
					"application/HTTP-SPNEGO-session-encrypted"+
					"\r\n" +
					"OriginalContent: "+
					"type=application/soap+xml;charset=UTF-8;Length=" + bytes.length +
					"\r\n--Encrypted Boundary\r\n" +
					"Content-Type: application/octet-stream\r\n").getBytes("UTF-8"));
			buf.write(enc2);
			buf.write("--Encrypted Boundary--\r\n".getBytes("UTF-8"));

			request.headers.put("Content-Length", "" + buf.size());
			request.body = buf.toByteArray();
		} else {
			request.headers.put("Content-Length", "0");
		}

		WinRMHTTPResponse response = httpConnection.sendRequest(request);
		ITmanUtils.log("WinRM: " + response.getResponseCode());
		ITmanUtils.log(response.getResponseMessage());
		ITmanUtils.log(response.getHeaderFields());


		ITmanUtils.log("Returning WinRM Response");

		// Reset the header in case it was set during NTLM auth
		httpAuthorizationHeader = null;
		// Refreshed again so a slow request does not leave the session looking idle to the
		// background loop.
		lastUsedTime = System.currentTimeMillis();
		return response;
    }

    /**
     * Returns the new child so calls can be nested to build deeper elements in one expression.
     */
    private Element addChild(Element parent, String name, Namespace ns, String text) {
        Element child = new Element(name, ns);
        if (text != null)
            child.addContent(text);
        parent.addContent(child);
        return child;
    }

	/**
	 * Closes every pooled shell and empties the map. Iterator removal lets one pass remove every
	 * entry, and a failing close is printed without stopping the rest.
	 */
	public static void cleanAllSessions(){
		synchronized (sessions) {
			Iterator<Map.Entry<String, WinRM>> iter = sessions.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, WinRM> entry = iter.next();
				WinRM session = entry.getValue();
				try {
					session.close_shell();
				} catch (Exception e) {
					e.printStackTrace();
				}
				iter.remove();
			}
		}
	}

	/**
	 * Converts serialized PowerShell objects into a JSON array, one element per top-level tag.
	 * Wrapping the text in <Doc> lets several top-level elements parse as one document. Parser
	 * exceptions are printed and rethrown.
	 */
	@SneakyThrows
	public static JsonArray convertXmlToJson(String xml) {
		ITmanUtils.log("Converting XML to JSON");
		JsonArray json = new JsonArray();
		try {
			XmlPullParser parser;
			parser = Xml.newPullParser();
			// With namespace processing off, getName returns tag names such as Obj or S exactly as
			// written.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader("<Doc>"+xml+"</Doc>"));
			parser.nextTag();

			// The first END_TAG reached here is the closing Doc, because parseProp consumes each
			// child through its own end tag.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;

				json.add(parseProp(parser));
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw e;
		}
		ITmanUtils.log("Done Converting XML to JSON");
		return json;
	}

	/**
	 * Wraps a message in a single fragment that is both the first and the last one.
	 * @param contadorSeq is an increasing number used to determine the order messages are received
	 * @param msg is the bytes of the message
	 * @return the fragment bytes
	 */
	@SneakyThrows
	private byte[] createFragment(long contadorSeq, byte[] msg) {
		// The header is 21 bytes: an 8-byte id, an 8-byte offset, one flag byte and a 4-byte
		// length, all big-endian. get_command_output reads the flags at byte 16 (end bit 0x2) and
		// the length at byte 17.
		WriteBuffer buf = new WriteBuffer();
		buf.writeUInt64BE(contadorSeq); // Fragment identifier $contador_seq
		buf.writeUInt64BE(0);           // Fragment start offset 0
		buf.writeUInt8(0x03);           // Fragment flags
		buf.writeUInt32BE(msg.length);  // message size
		buf.write(msg);
		return buf.toByteArray();
	}

	@SneakyThrows
	private byte[] createMessage(int messageType, UUID runspacepool_id, UUID pipeline_id, String xml) {
		WriteBuffer buf = new WriteBuffer();
		buf.writeUInt32LE(0x00000002);
		buf.writeUInt32LE(messageType);
		buf.write(uuid_to_msguid(runspacepool_id));
		if (pipeline_id != null)
			buf.write(uuid_to_msguid(pipeline_id));
		else
			buf.write(new byte[16]); // Pipeline ID $null
		buf.write(BYTE_ORDER_MARK);
		buf.write(xml.getBytes(StandardCharsets.UTF_8));
		return buf.toByteArray();
	}

	/**
	 * The ampersand is replaced first so the & of entities added afterwards is not escaped twice;
	 * a<b&c becomes a&lt;b&amp;c.
	 */
	private String escapeXML(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&apos;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Reads an Obj element up to its own end tag. ToString, Props and MS children go into one JSON
	 * object. If an IE or LST list is present, the last such list is returned instead and the
	 * collected properties are dropped. Any other child is skipped whole.
	 */
	private static JsonElement flattenPSObject(XmlPullParser parser) throws IOException, XmlPullParserException {
		JsonObject json = new JsonObject();
		JsonArray jsonArray = null;
		String ps_name = parser.getName();

		while (true) {
			// Nested Obj elements cannot end this loop early, because each child handler has
			// already consumed its own end tag.
			if (parser.next() == XmlPullParser.END_TAG && parser.getName().equals(ps_name))
				break;

			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			String name = parser.getName();

			if (name.equals("ToString")) {
				json.addProperty("ToString", readText(parser));
			} else if (name.equals("IE") || name.equals("LST")) {
				jsonArray = parseLST(parser);
			} else if (name.equals("Props") || name.equals("MS")) {
				parseProps(parser, json);
			} else {
				skip(parser);
			}
		}
		if (jsonArray!=null){
			return jsonArray;
		}
		return json;
	}

	/**
	 * Takes a session out of the pool by removing it, so the background loop no longer sees it;
	 * returns null for an unknown id.
	 */
	public static WinRM getSession(String tempId) {
		synchronized (sessions) {
			WinRM session = sessions.get(tempId);
			if (session != null)
				sessions.remove(tempId);
			return session;
		}
	}

	@SneakyThrows
	private String get_command_output(String command_id) {
		ITmanUtils.log("get_command_output");
        Element root = createSoapDoc("http://schemas.microsoft.com/powershell/Microsoft.PowerShell",
                "http://schemas.microsoft.com/wbem/wsman/1/windows/shell/Receive");
        Element header = root.getChild("Header", NS_ENV);
		Element optionSet = addChild(header, "OptionSet", NS_W, "");
		Element option = addChild(optionSet, "Option", NS_W, "TRUE");
		option.setAttribute("Name", "WSMAN_CMDSHELL_OPTION_KEEPALIVE");
        Element body = addChild(root, "Body", NS_ENV, null);
		Element elem = addChild(body, "Receive", NS_RSP,"");
		Element desiredStream = addChild(elem, "DesiredStream",NS_RSP, "stdout");
		if (command_id != null)
		{
			desiredStream.setAttribute("CommandId",command_id.toUpperCase());
		}


		Element outputElement = send_http_xml(root, false);

		Element bodyElement = outputElement.getChild("Body", NS_ENV);


		Element receiveResponseElement = bodyElement.getChild("ReceiveResponse", NS_RSP);
		if (receiveResponseElement != null) {
			StringBuffer commandOutput = new StringBuffer();

			// Stays false while no stream carried output, errors or progress
			boolean received = false;
			// Null until an error record or error continuation arrives; once set, the whole call
			// throws after all streams are read.
			String errorOutput = null;


			List<Element> streamElements = receiveResponseElement.getChildren("Stream", NS_RSP);
			for (int i = 0; i < streamElements.size(); i++) {
				Element streamElement = streamElements.get(i);
				String value = streamElement.getValue();

				if (value == null || value.length() <= 0) {
					continue;
				}

				// Each stream value is one base64 fragment, which must hold at least the 21-byte
				// header.
				byte[] data = Base64.decode(value, Base64.NO_WRAP);
				if (data.length < 21) {
					throw new IOException("Invalid WinRM fragment");
				}

				// End fragment flag
				boolean done = (data[16] & 0x2) == 0x2;

				/* The number of bytes in the stream. This should be enough to account for [MS-PSRP] messages and WSMV Data Blocks. */
				int num_bytes = ReadBuffer.dec_uint32be(data, 17);
				// The declared length must fit in the bytes after the header; a 121-byte fragment
				// may declare at most 100.
				if (num_bytes < 0 || num_bytes > data.length - 21) {
					throw new IOException("Invalid WinRM fragment length");
				}

				// A continuation fragment has no message header, so its payload from byte 21 is
				// appended as-is to whichever message is still open.
				if (continueError) {
					String decoded_string = new String(data, 21, num_bytes, StandardCharsets.UTF_8);
					if (errorOutput == null) {
						errorOutput = "";
					}
					errorOutput += decoded_string;
					continueError = !done;
				} else if (continueOutput) {
					String decoded_string = new String(data, 21, num_bytes, StandardCharsets.UTF_8);
					commandOutput.append(decoded_string);
					continueOutput = !done;
				} else {
					/* 16 bytes fragment header, 1 byte fragmentFlags, 4 byte fragmentLength, 4 byte destination, 4 byte MsgMessageType */
					/* 16 bytes runspacePoolId, 16 byte pipelineId, then the 3 byte byte order mark */
					if (data.length < 29) {
						throw new IOException("Invalid WinRM message");
					}
					int message_type = ReadBuffer.dec_uint32le(data, 25);

					// Within this switch, continue jumps to the next stream and skips received =
					// true, while break reaches it; so capability, pool-state and pipeline-state
					// messages alone leave the response counted as empty.
					switch (message_type) {
						case SESSION_CAPABILITY:
							continue;

						case RUNSPACEPOOL_STATE: {
							if (data.length < 64) {
								throw new IOException("Invalid WinRM message");
							}
							// The state XML starts at 64; its MS/I32 value becomes
							// runspacepool_state.
							Element reponseElement = parseXML(ReadBuffer.readBytes(data, 64, data.length - 64));
							Element msElement = reponseElement.getChild("MS");
							Element i32Element = msElement.getChild("I32");
							runspacepool_state = ITmanUtils.parseInt(i32Element.getValue());
						} continue;

						case PIPELINE_STATE:
							// Powershell Pipeline final state
							continue;

						case ERROR_RECORD:
							if (data.length < 64) {
								throw new IOException("Invalid WinRM message");
							}
							if (errorOutput == null) {
								errorOutput = "";
							}
							// Everything from byte 64 is taken as error XML; when the end flag is
							// clear, later fragments extend it.
							String error_msg = new String(data, 64, data.length - 64, StandardCharsets.UTF_8);
							errorOutput += error_msg;
							continueError = !done;
							break;

						case PIPELINE_OUTPUT:
							// A fragment too short to hold a full header adds no text but still
							// counts as received.
							if (data.length >= 64) {
								String decoded_string = new String(data, 64, data.length - 64, StandardCharsets.UTF_8);
								commandOutput.append(decoded_string);
							}
							continueOutput = !done;
							break;

						case PROGRESS_RECORD:
							break;

						default:
							continue;
					}
				}
				received = true;
			}

			if (errorOutput != null) {
				ITmanUtils.log("errorOutput"+errorOutput);
				WinRMException error = new WinRMException(errorOutput);
				ITmanUtils.log(error.errorObject);
				// The collected error XML is passed to WinRMException, and the ToString entry of
				// its errorObject becomes the message of the thrown IOException.
				throw new IOException(error.errorObject.get("ToString").getAsString());
			}
			if (!received) {
			    return null;
			}
			ITmanUtils.log("Done processing output");
			return commandOutput.toString();
		}
		return null;
	}

	/**
	 * Converts each child of a list element with parseProp until the end tag that carries the
	 * list's own name.
	 */
	private static JsonArray parseLST(XmlPullParser parser) throws IOException, XmlPullParserException {
		JsonArray jsonArray = new JsonArray();
		String ps_name = parser.getName();
		while (true) {
			if (parser.next() == XmlPullParser.END_TAG && parser.getName().equals(ps_name))
				break;

			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			jsonArray.add(parseProp(parser));
		}
		return jsonArray;
	}

	/**
	 * Converts the element at the current START_TAG by its tag name and leaves the parser on that
	 * element's END_TAG, which the loops in its callers rely on. B is true only for the exact text
	 * true. DT becomes epoch seconds, TS milliseconds, Obj a nested object or list, and unknown
	 * tags their text.
	 */
	private static JsonElement parseProp(XmlPullParser parser) throws IOException, XmlPullParserException {
		String name = parser.getName();
		if (name.equals("I32") || name.equals("U32")) {
			return new JsonPrimitive(ITmanUtils.parseInt(readText(parser)));
        } else if (name.equals("I16") || name.equals("U16")) {
            return new JsonPrimitive(ITmanUtils.parseShort(readText(parser)));
		} else if (name.equals("I64") || name.equals("U64")) {
			return new JsonPrimitive(ITmanUtils.parseLong(readText(parser)));
		} else if (name.equals("By")) {
			return new JsonPrimitive(ITmanUtils.parseByte(readText(parser)));
		} else if (name.equals("B")) {
			return new JsonPrimitive(readText(parser).equals("true"));
		} else if (name.equals("S")) {
			return new JsonPrimitive(readText(parser));
		} else if (name.equals("Nil")) {
			// Nil has no text, so the next tag is its own end tag.
			parser.nextTag();
			return JsonNull.INSTANCE;
		} else if (name.equals("BA")) {
			return new JsonPrimitive(readText(parser));
		} else if (name.equals("DT")) {
			// The formats are tried in order; dividing by 1000 makes DT values whole seconds.
			Date date = ITmanUtils.parseDate(readText(parser), new String[] {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss'.'SSSX", "yyyy-MM-dd'T'HH:mm:ss'.'SSSSSSX", "yyyy-MM-dd'T'HH:mm:ss'.'SSSSSSSX"});
			return new JsonPrimitive(new Long(date.getTime()/1000));
		} else if (name.equals("TS")) {
			// Trace for P1DT2H30M5S: splitting on T gives P1D and 2H30M5S; P1D holds D, so its
			// first character is dropped, leaving 1D. Days add 86400000, then hours 7200000,
			// minutes 1800000 and seconds 5000, for a total of 95405000 ms. A leading minus is
			// stripped before parsing.
			String timeSpan = readText(parser);
			boolean negative = timeSpan.charAt(0) == '-';
			if (negative){
				timeSpan = timeSpan.substring(1);
			}
			String time = "";
			if (timeSpan.contains("T")){
				String datePart = timeSpan.split("T")[0];
				if (timeSpan.split("T").length > 1)
					time = timeSpan.split("T")[1];

				timeSpan = datePart;
			}
			if (timeSpan.contains("D")) {
				timeSpan = timeSpan.substring(1);
			}
			Long duration = 0L;
			if (timeSpan.contains("Y")){
				duration += ITmanUtils.parseLong(timeSpan.split("Y")[0])*365*24*60*60*1000;
				timeSpan = timeSpan.split("Y")[1];
			}

			if (timeSpan.contains("M")){
				duration += ITmanUtils.parseLong(timeSpan.split("M")[0])*365*24*60*60*1000;
				if (timeSpan.split("M").length > 1)
					timeSpan = timeSpan.split("M")[1];
				else
					timeSpan = "";
			}
			if (timeSpan.contains("D")){
				duration += ITmanUtils.parseLong(timeSpan.split("D")[0])*24*60*60*1000;
			}
			if (time.contains("H")){
				duration += ITmanUtils.parseLong(time.split("H")[0])*60*60*1000;
				if (time.split("H").length > 1)
					time = time.split("H")[1];
				else
					time = "";
			}
			// Minutes come from the time part only, after the hours have been cut off.
			if (time.contains("M")){
				ITmanUtils.log(time);
				duration += ITmanUtils.parseLong(time.split("M")[0])*60*1000;
				if (time.split("M").length > 1)
					time = time.split("M")[1];
				else
					time = "";
			}
			if (time.contains("S")){
				duration += ITmanUtils.parseLong(time.split("S")[0])*1000;
			}

			return new JsonPrimitive(new Long(duration));
		} else if (name.equals("Obj")) {
			return flattenPSObject(parser);
		}

		return new JsonPrimitive(readText(parser));
	}

	/**
	 * Fills json from the children of a Props or MS element, keyed by each child's N attribute,
	 * until the parent's end tag; a __CLASS entry is also copied under ObjectClass.
	 */
	private static void parseProps(XmlPullParser parser, JsonObject json) throws IOException, XmlPullParserException {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			String key = parser.getAttributeValue(null, "N");
			JsonElement value = parseProp(parser);
			json.add(key, value);

			if (key.equals("__CLASS")) {
				json.add("ObjectClass", value);
			}
		}
	}

	/**
	 * Returns the root of the parsed document, or null after printing the error and logging the
	 * raw text when parsing fails.
	 */
	public static Element parseXML(byte[] xml) {
		ITmanUtils.log("Parsing xml");
		Element resultElement = null;
		final SAXBuilder saxb = new SAXBuilder();
		// Entities are not expanded
		saxb.setExpandEntities(false);
		// Whitespace-only text between elements is dropped, so lookups and values see only
		// content.
		saxb.setIgnoringBoundaryWhitespace(true);

		try {
			final Document doc = saxb.build(new ByteArrayInputStream(xml));
			ITmanUtils.log("Done parsing xml");
			resultElement = doc.getRootElement();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ITmanUtils.log(new String(xml, StandardCharsets.UTF_8));
			} catch (Exception ignored){
			}
        }

		return resultElement;
	}

	@SneakyThrows
	private String readFile(String fileName) {
		InputStream is = GarneLiaApp.getAppContext().getAssets().open(fileName);
		try {
			byte[] data = new byte[is.available()];
			is.read(data);
			return new String(data);
		} finally {
			is.close();
		}
	}

	/**
	 * Returns the element's text and leaves the parser on its END_TAG; for <S></S> the first
	 * next() already lands on the end tag, so "" is returned.
	 */
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	@SneakyThrows
	private String run_command_output(String command) {
        String command_id = null;
		String output = null;
		try {
			command_id = run_command(command);
		} catch (WinRMException e) {
        	ITmanUtils.log(e.httpStatusCode);
            if (e.httpStatusCode == 401) {
                do_login();
                get_config();
                open_shell();
				command_id = run_command(command);
            } else {
                throw e;
            }
        }

		output = get_full_command_output(command_id);
		cleanup_command(command_id);
        return output;
	}

	@SneakyThrows
	private byte[] send_http_raw_body(Element xml, boolean forceClose) {
        byte[] body;
        try {
            WinRMHTTPResponse response;
            response = send_http(xml, forceClose);
            if (response.getResponseCode() == 401) {
                throw new WinRMException(response.getResponseCode());
            }
            int length = (int) response.getHeaderFieldInt("Content-Length");
            if (length > 0) {
				if(!response.getHeaderField("Content-Type").equals(SPNEGO_CONTENT_TYPE)){
					body = response.body;
				}
				else{
					// The ciphertext starts after "stream\r\n" (8 bytes) and ends 24 bytes before
					// the end, the closing boundary line. An offset under 8 means the marker was
					// absent (-1 + 8 = 7). A 1000-byte body whose marker ends at 200 gives a
					// 776-byte region.
					int multipart_offset = ITmanUtils.indexOf(response.body, "stream\r\n".getBytes(StandardCharsets.UTF_8)) + 8;
					int multipart_length = response.body.length - 24 - multipart_offset;
					if (multipart_offset < 8 || multipart_length < 20) {
						throw new IOException("Invalid WinRM encrypted response");
					}
					byte [] encrypted_resp = new byte[multipart_length];
					System.arraycopy(response.body, multipart_offset, encrypted_resp, 0, multipart_length);
					ReadBuffer encrypted = new ReadBuffer(encrypted_resp);
					// The region opens with the 4-byte length field and the 16-byte signature.
					// Sixteen bytes are skipped, the signature's last four are read as
					// signature_version, and multipart_length - 20 bytes of ciphertext remain: 756
					// in the example above.
					encrypted.read(8);
					encrypted.read(8);
					int signature_version = encrypted.readUInt32LE();
					byte[] encrypted_data = encrypted.read(multipart_length-20);
					byte[] decrypted_resp = ntlm.unseal_message(encrypted_data);
					ntlm.verify_signature(decrypted_resp, signature_version);
					body = decrypted_resp;
				}
            }
			else
			   body = null;
        } catch (WinRMException e){
            throw e;
        } catch(IOException e) {
            e.printStackTrace();
            throw new WinRMException(e);
        }
        return body;
    }

    @SneakyThrows
    private Element send_http_xml(Element xml, boolean forceClose){
		byte[] body = send_http_raw_body(xml, forceClose);
        Element response = parseXML(body);
        if (response.getChild("Body", NS_ENV).getChild("Fault", NS_ENV) != null) {
			String errormsg = response.getChild("Body", NS_ENV).getChild("Fault", NS_ENV).getChild("Reason", NS_ENV).getChild("Text", NS_ENV).getValue();
			throw new WinRMException(errormsg);
        }
        return response;
    }

	/**
	 * Skips the next XML structure
     */
	private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Depth counts open elements, starting with the current one, so the loop stops on the
		// matching END_TAG and leaves the parser there.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	/**
	 * Big-endian: 0x0102030405060708 becomes 01 02 03 04 05 06 07 08.
	 */
	private byte[] toBytes(long i)
	{
		byte[] result = new byte[8];
		result[0] = (byte) (i >> 56);
		result[1] = (byte) (i >> 48);
		result[2] = (byte) (i >> 40);
		result[3] = (byte) (i >> 32);
		result[4] = (byte) (i >> 24);
		result[5] = (byte) (i >> 16);
		result[6] = (byte) (i >> 8);
		result[7] = (byte) i;
		return result;
	}

	/**
	 * Reorders Java's big-endian UUID bytes: the first 4-byte group is reversed, the next two
	 * 2-byte groups are each swapped, and the last 8 bytes stay as they are. A UUID starting
	 * 00112233-4455-6677 is written 33 22 11 00 55 44 77 66.
	 */
	private byte[] uuid_to_msguid(UUID uuid) {
		byte[] g1 = toBytes(uuid.getMostSignificantBits());
		byte[] g2 = toBytes(uuid.getLeastSignificantBits());
		byte[] uguid = new byte[] {
			g1[3], g1[2], g1[1], g1[0], g1[5], g1[4], g1[7], g1[6],
			g2[0], g2[1], g2[2], g2[3], g2[4], g2[5], g2[6], g2[7]
		};
		return uguid;
	}

	/**
	 * Sends a terminate signal for the command; any failure, including a SOAP fault, is swallowed,
	 * so the output already collected is still returned.
	 */
	public void cleanup_command(String command_id) throws IOException {
		ITmanUtils.log("cleanup_command");
        Element root = createSoapDoc("http://schemas.microsoft.com/powershell/Microsoft.PowerShell",
                "http://schemas.microsoft.com/wbem/wsman/1/windows/shell/Signal");
        Element body = addChild(root, "Body", NS_ENV, null);
		Element signal = addChild(body, "Signal", NS_RSP, "");
		signal.setAttribute("CommandId", command_id);
		addChild(signal, "Code", NS_RSP, "http://schemas.microsoft.com/wbem/wsman/1/windows/shell/signal/terminate");
		try {
			send_http_xml(root, false);
		} catch (Exception e) {
        }
	}

	/**
	 * Deletes the remote shell with Connection: Close and closes the HTTP connection whatever
	 * happens; shell_id is cleared only when the delete succeeds, and nothing is sent when no
	 * shell is open.
	 */
	public void close_shell() throws IOException {
		if (shell_id != null) {
			Element root = createSoapDoc("http://schemas.microsoft.com/powershell/Microsoft.PowerShell",
                    "http://schemas.xmlsoap.org/ws/2004/09/transfer/Delete");
			Element body = addChild(root, "Body", NS_ENV, null);
			try {
				send_http_xml(root, true);
			} finally {
				httpConnection.close();
			}
			shell_id = null;
		}
	}

	/**
	 * Starts every connection or reconnection: replaces the NTLM context and session id and resets
	 * all shell and stream state. The Type 1 message goes out with an empty POST, and the
	 * challenge is read from the second space-separated word of Www-Authenticate. The Type 3
	 * message is only stored, so the next request is the one that authenticates.
	 */
	public void do_login() {
        ntlm = new NTLM();
        session_id = UUID.randomUUID();
        shell_id = null;
        runspacepool_id = null;
		continueError = false;
		continueOutput = false;
        runspacepool_state = 0;

		httpAuthorizationHeader = "Negotiate "+
				Base64.encodeToString(ntlm.createType1Message(null, null), Base64.NO_WRAP);
		WinRMHTTPResponse response;
        response = send_http(null);

        String auth_protocol = response.getHeaderField("Www-Authenticate");
        ntlm.decodeType2Message(Base64.decode(auth_protocol.split(" ")[1], Base64.NO_WRAP));

		httpAuthorizationHeader = "Negotiate "+
				Base64.encodeToString(ntlm.createType3Message(login, password, originalHost, domain), Base64.NO_WRAP);
	}

	/**
	 * The configuration in the response is ignored; the call matters as the first request after
	 * do_login, and a fault here still throws.
	 */
	public void get_config() throws WinRMException {
        Element root = createSoapDoc("http://schemas.microsoft.com/wbem/wsman/1/config",
                                 "http://schemas.xmlsoap.org/ws/2004/09/transfer/Get");
        Element body = addChild(root, "Body", NS_ENV, null);
        send_http_xml(root, false);
	}

    /**
     * Repeats Receive until a call returns null, i.e. until a response carries no output, error or
     * progress, and joins the texts in arrival order.
     */
    public String get_full_command_output(String command_id) {
        StringBuilder out = new StringBuilder();
        while (true) {
            String result = get_command_output(command_id);
			if (result == null)
				break;
            out.append(result);
        }
        return out.toString();
    }

	@SneakyThrows
	public void open_shell() {
        Element root;
        Element body;

        ITmanUtils.log("open_shell");
        root = createSoapDoc("http://schemas.microsoft.com/powershell/Microsoft.PowerShell",
                                 "http://schemas.xmlsoap.org/ws/2004/09/transfer/Create");
        runspacepool_id = UUID.randomUUID();
        runspacepool_state = 0;
		String session_capability = readFile("session_capability.xml");
        // Line endings are normalized to LF before the XML goes into the message.
        session_capability = session_capability.replace("\r\n", "\n");
        byte[] session_capability_msg = createMessage(SESSION_CAPABILITY, runspacepool_id, null, session_capability);
		String init_runspace_pool = readFile("init_runspace_pool.xml");
        init_runspace_pool = init_runspace_pool.replace("\r\n", "\n");
		// Zero sizes fall back to 80 columns by 25 rows, which replace %WIDTH% and %HEIGHT%.
		int width = shellWidth == 0 ? 80 : shellWidth;
		int height = shellHeight == 0 ? 25 : shellHeight;
		init_runspace_pool = init_runspace_pool.replace("%WIDTH%", ""+width);
		init_runspace_pool = init_runspace_pool.replace("%HEIGHT%", ""+height);
        byte[] init_runspace_pool_msg = createMessage(INIT_RUNSPACEPOOL, runspacepool_id, null, init_runspace_pool);
        WriteBuffer shell = new WriteBuffer();
        shell.write(createFragment(1, session_capability_msg));
        shell.write(createFragment(2, init_runspace_pool_msg));

        String shell_env = Base64.encodeToString(shell.toByteArray(), Base64.NO_WRAP);
        body = addChild(root, "Body", NS_ENV, null);


		String input_streams = "stdin pr";
		String output_streams = "stdout";

        Element shellE = addChild(body, "Shell", NS_RSP, "");
		// The requested ShellId is the pool id in uppercase, so both name the same value.
		shellE.setAttribute("ShellId", runspacepool_id.toString().toUpperCase());
        addChild(shellE, "InputStreams", NS_RSP, input_streams);
        addChild(shellE, "OutputStreams", NS_RSP, output_streams);
		addChild(shellE, "creationXml", Namespace.getNamespace("http://schemas.microsoft.com/powershell"), shell_env);
        Element header = root.getChild("Header", NS_ENV);
        Element optionset = addChild(header, "OptionSet", NS_W, "");
        optionset.setAttribute("mustUnderstand", "true", NS_ENV);
        Element opt = addChild(optionset, "Option", NS_W, "2.1");
        opt.setAttribute("Name", "protocolversion");
        opt.setAttribute("MustComply", "true");

        Element bodyElement = send_http_xml(root, false).getChild("Body", NS_ENV);
        Element resourceCreatedElement = bodyElement.getChild("ResourceCreated", NS_X);
		Element referenceParameters;
		referenceParameters = resourceCreatedElement.getChild("ReferenceParameters", NS_A);

        Element selectorSetElement = referenceParameters.getChild("SelectorSet", NS_W);
        Element selectorElement = selectorSetElement.getChild("Selector", NS_W);
        shell_id = selectorElement.getValue();

		// Poll until the runspace pool reports the opened state
		while (runspacepool_state != 0x00000002) {
			// Each pass reads pending messages without a command id, which updates
			// runspacepool_state; states 3 and 5 end the wait with an IOException instead of
			// looping forever.
			ITmanUtils.sleep(10);
			get_command_output(null);
			if (runspacepool_state == 0x00000003 || runspacepool_state == 0x00000005) {
				throw new IOException("Runspace pool did not open, state " + runspacepool_state);
			}
		}
    }

	@SneakyThrows
	public JsonArray run(String psCommand) {
		ITmanUtils.log("PSCommand: "+psCommand);
        if (shell_id == null) {
            do_login();
            get_config();
            open_shell();
        }

        return run_command_output_json(psCommand);
	}

	@SneakyThrows
	public String runForXML(String psCommand) {
		ITmanUtils.log("PSCommand: "+psCommand);
		if (shell_id == null) {
			do_login();
			get_config();
			open_shell();
		}

		return run_command_output(psCommand);
	}

	/**
	 * The command text is XML-escaped into create_pipeline.xml and wrapped as a CREATE_PIPELINE
	 * message with a fresh UUID as pipeline id. It is sent as the single fragment 1 in the
	 * Arguments of an Invoke-Expression command line, and the server's command id is returned. It
	 * needs the pool id and shell id from open_shell.
	 */
	public String run_command(String command) throws IOException {
		ITmanUtils.log("run_command "+command);
        Element root = createSoapDoc("http://schemas.microsoft.com/powershell/Microsoft.PowerShell",
                                 "http://schemas.microsoft.com/wbem/wsman/1/windows/shell/Command");
      	Element body = addChild(root, "Body", NS_ENV, null);

        UUID command_id = UUID.randomUUID();
        String create_pipeline = readFile("create_pipeline.xml");
		create_pipeline = create_pipeline.replace("\r\n", "\n");
		create_pipeline = create_pipeline.replace("%COMMAND%", escapeXML(command));
        byte[] pipeline_msg = createMessage(CREATE_PIPELINE, runspacepool_id, command_id, create_pipeline);
        byte[] pipeline_env = createFragment(1, pipeline_msg);
		Element commandline = addChild(body, "CommandLine", NS_RSP, "");
		commandline.setAttribute("CommandId", command_id.toString().toUpperCase());
        addChild(commandline, "Command", NS_RSP, "Invoke-Expression");
        String arguments = Base64.encodeToString(pipeline_env, Base64.NO_WRAP);
		addChild(commandline, "Arguments", NS_RSP, arguments);
		Element commandresponse = send_http_xml(root, false);
		return commandresponse.getChild("Body", NS_ENV).getChild("CommandResponse", NS_RSP).getChild("CommandId", NS_RSP).getValue();
	}

	/**
	 * Fetches all output of the command as raw XML and converts it with convertXmlToJson.
	 */
	public JsonArray run_command_output_json(String command) {
		String xmlDoc = run_command_output(command);
		JsonArray jsonArray = new JsonArray();
		ITmanUtils.log(jsonArray);
		jsonArray = convertXmlToJson(xmlDoc);



		return jsonArray;
	}
}
