package net.garnelia.monitoring;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The SNMP agent the SNMP monitors are tested against: Debian's snmpd on udp 127.0.0.1:161 (the port
 * the app's code names), with a v2c community and two v3 users (SHA/AES and MD5/DES). An agent that
 * already answers the community (started by .ci/run) is used as it is; else one is started with its
 * own configuration in a temporary folder.
 */
public final class Snmpd {
	public static final String HOST = "127.0.0.1";
	public static final String COMMUNITY = "garnelia-ro";
	public static final String SHA_USER = "garneliasha", SHA_AUTH = "auth-pass-1", AES_PRIV = "priv-pass-1";
	public static final String MD5_USER = "garneliamd5", MD5_AUTH = "auth-pass-2", DES_PRIV = "priv-pass-2";
	public static final String SYS_DESCR = "GarneLia test agent";

	private Snmpd() {
	}

	public static synchronized void ensureRunning() throws Exception {
		if (answers()) return;
		File dir = new File(System.getProperty("java.io.tmpdir"), "garnelia-snmpd");
		File persist = new File(dir, "persist");
		persist.mkdirs();
		File conf = new File(dir, "snmpd.conf");
		Files.write(conf.toPath(), String.join("\n",
				"agentAddress udp:" + HOST + ":161",
				"rocommunity " + COMMUNITY + " " + HOST,
				"createUser " + SHA_USER + " SHA \"" + SHA_AUTH + "\" AES \"" + AES_PRIV + "\"",
				"createUser " + MD5_USER + " MD5 \"" + MD5_AUTH + "\" DES \"" + DES_PRIV + "\"",
				"rouser " + SHA_USER + " priv",
				"rouser " + MD5_USER + " priv",
				"sysDescr " + SYS_DESCR, "").getBytes(StandardCharsets.UTF_8));
		ProcessBuilder pb = new ProcessBuilder("snmpd", "-f", "-C", "-c", conf.getPath(), "-p", new File(dir, "snmpd.pid").getPath(),
				"-Lf", new File(dir, "snmpd.log").getPath());
		pb.environment().put("SNMP_PERSISTENT_DIR", persist.getPath());
		pb.environment().put("MIBS", "");
		pb.redirectErrorStream(true).redirectOutput(new File(dir, "snmpd.out")).start();
		long end = System.currentTimeMillis() + 20000;
		while (!answers()) {
			if (System.currentTimeMillis() > end) throw new IOException("snmpd did not start; see " + dir);
			Thread.sleep(200);
		}
	}

	/** True when a v2c GET of sysDescr with the community is answered. */
	private static boolean answers() throws IOException {
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping();
		Snmp snmp = new Snmp(transport);
		try {
			transport.listen();
			CommunityTarget<Address> target = new CommunityTarget<>();
			target.setCommunity(new OctetString(COMMUNITY));
			target.setAddress(GenericAddress.parse(HOST + "/161"));
			target.setVersion(SnmpConstants.version2c);
			target.setTimeout(500);
			target.setRetries(0);
			PDU pdu = new PDU();
			pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.1.1.0")));
			ResponseEvent<Address> event = snmp.get(pdu, target);
			return event.getResponse() != null;
		} finally {
			snmp.close();
		}
	}
}
