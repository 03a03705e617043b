package net.garnelia.terminal;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The real servers of the terminal and remote desktop tests (OpenSSH, telnetd, x11vnc on Xvfb, xrdp),
 * started on loopback by stubs/servers/vm-servers.sh when .ci/run has not started them already.
 */
public final class VmServers {
	public static final String HOST = "127.0.0.1";
	public static final int SSH_PORT = 2222, TELNET_PORT = 2323, VNC_PORT = 5999, OPEN_VNC_PORT = 5998, RDP_PORT = 3390;
	public static final String USER = "garneliatest", PASSWORD = "garnelia-pw", VNC_PASSWORD = "garnelia";
	/** Where vm-servers.sh keeps the key: $VM_SERVERS_DIR when the servers were started elsewhere. */
	public static final File DIR = new File(System.getenv().getOrDefault("VM_SERVERS_DIR", "/tmp/garnelia-vm-servers"));

	private VmServers() {
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(HOST, port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static synchronized void ensure() throws Exception {
		if (listening(SSH_PORT) && listening(TELNET_PORT) && listening(VNC_PORT) && listening(OPEN_VNC_PORT) && listening(RDP_PORT)) return;
		Process p = new ProcessBuilder("bash", "stubs/servers/vm-servers.sh", "start", DIR.getPath()).inheritIO().start();
		if (p.waitFor() != 0) throw new IllegalStateException("vm-servers.sh failed");
	}
}
