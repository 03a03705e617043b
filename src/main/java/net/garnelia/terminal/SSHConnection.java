/*
 * Opens an interactive SSH shell on a background thread with JSch, optionally through a tunnel
 * from TunnelManager, and passes its output to the listener through the base class's reader
 * threads. Host keys are checked against one hex fingerprint per configured host and port, kept in
 * LocalSettings. Passwords, key passphrases and confirmations are asked of the user through the
 * listener while the connection is made. Failures and drops reach the listener through notifyError
 * and notifyDisconnected, which share the ended flag. Keystrokes go out through write, which moves
 * work off the main thread onto the single writer thread.
 */
package net.garnelia.terminal;

import android.os.Looper;
import android.util.Base64;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.garnelia.agents.TunnelManager;
import net.garnelia.services.Service;
import net.garnelia.utils.LocalSettings;

public class SSHConnection extends TerminalConnection {
    private final String hostname;
    private int port;
    private final String username;
    /**
     * Holds the login password or, when a private key is given, the key's passphrase; a dialog
     * fills it when it is null and needed.
     */
    private String password;
    /**
     * Set only by promptPassphrase and returned to JSch by getPassphrase.
     */
    private String passphrase;
    private final String privateKey;
    private final JSch jsch;
    private Session session;
    private InputStream in, err;
    private OutputStream out;
    private ChannelShell channelShell;

    public SSHConnection(String hostName, int port, String username, String password, String privateKey) {
        jsch = new JSch();
        this.hostname = hostName;
        this.port = port;
        // Zero means no port was given, so the SSH default 22 is used; that adjusted port is also
        // part of the known-host setting key.
        if(this.port == 0) this.port = 22;
        this.username = username;
        this.password = password;
        this.privateKey = privateKey;
    }

    @Override
    public void close() {
        super.close();
        if(session != null && session.isConnected()) session.disconnect();
    }

    @Override
    public void connect() {
        // Runs on its own thread because the session and channel connects each block for up to 30
        // seconds, plus any time the user spends in a dialog.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Local copies let a tunnel redirect the connection to localhost while the
                    // fields still name the real host for the host-key store and the prompts.
                    int port = SSHConnection.this.port;
                    String hostname = SSHConnection.this.hostname;
                    if(serverInfo != null && serverInfo.hasProperty("Agent")) {
                        // The tunnel's local port replaces the remote port, and the socket then
                        // goes to localhost.
                        port = TunnelManager.createTunnel(serverInfo.getStringProperty("Agent"), SSHConnection.this.hostname, SSHConnection.this.port, "tcp");
                        hostname = "localhost";
                    }

                    if(privateKey != null) {
                        // A key whose text contains ENCRYPTED needs a passphrase; cancelling the
                        // dialog sets ended and stops the thread before any session exists, with
                        // no error reported.
                        if(privateKey.contains("ENCRYPTED") && password == null) {
                            password = listener.inputDialog("Enter SSH Key password:", false);
                            if (password == null) {
                                ended = true;
                                return;
                            }
                        }
                        // The username also serves as the identity's name in JSch; a null password
                        // loads the key with no passphrase.
                        jsch.addIdentity(username, privateKey.getBytes(), null, password == null ? null : password.getBytes());
                    }

                    session = jsch.getSession(username, hostname, port);
                    // Every JSch message, at every level, is printed to standard output.
                    session.setLogger(new com.jcraft.jsch.Logger() {
                        @Override
                        public boolean isEnabled(int i) {
                            return true;
                        }

                        @Override
                        public void log(int i, String s) {
                            System.out.println("" + s);
                        }
                    });
                    // Older algorithm names are appended after JSch's current defaults rather than
                    // replacing them, so the defaults keep their place ahead in the list and older
                    // servers can still be reached.
                    session.setConfig("kex", session.getConfig("kex") + ",diffie-hellman-group1-sha1,diffie-hellman-group-exchange-sha1,diffie-hellman-group14-sha1");
                    session.setConfig("server_host_key", session.getConfig("server_host_key") + ",ssh-rsa,ssh-dss");
                    session.setConfig("PubkeyAcceptedAlgorithms", session.getConfig("PubkeyAcceptedAlgorithms") + ",ssh-rsa,ssh-dss");
                    // With ask, an unknown host is put to the user through promptYesNo and is
                    // saved through add() when accepted.
                    session.setConfig("StrictHostKeyChecking", "ask");
                    session.setHostKeyRepository(new HostKeyRepository() {
                        @Override
                        public int check(String host, byte[] key) {
                            String storedKey = LocalSettings.getString("knownhost_"+SSHConnection.this.hostname+":"+SSHConnection.this.port, null);
                            if(storedKey == null) return HostKeyRepository.NOT_INCLUDED;

                            // Every byte is written in hex, so this string is the whole key in
                            // readable form rather than a hash.
                            String fingerprint = keyFingerprint(key, key.length);
                            if(storedKey.equals(fingerprint)) {
                                return HostKeyRepository.OK;
                            }

                            // entries stored earlier hold only the first 16 bytes, which nearly every key of the type shares:
                            // the user is asked as for an unknown host, and add() keeps the whole key
                            if(storedKey.equals(keyFingerprint(key, 16))) {
                                return HostKeyRepository.NOT_INCLUDED;
                            }

                            // Neither the full form nor the 16-byte form matches, so the server's
                            // key differs from the saved one.
                            return HostKeyRepository.CHANGED;
                        }

                        @Override
                        public void add(HostKey hostKey, UserInfo userInfo) {
                            // HostKey gives the key in Base64; decoding it yields the raw bytes
                            // that check() receives, so the stored string matches the full-length
                            // fingerprint on the next connect.
                            byte[] keyBytes = Base64.decode(hostKey.getKey(), Base64.NO_WRAP);
                            String fingerprint = keyFingerprint(keyBytes, keyBytes.length);

                            // There is one entry per host and port, so accepting a new key
                            // overwrites the old fingerprint.
                            LocalSettings.setString("knownhost_"+SSHConnection.this.hostname+":"+SSHConnection.this.port, fingerprint);
                        }

                        @Override
                        public void remove(String host, String key) {
                            // Clears the entry for this connection whatever host or key is passed.
                            LocalSettings.setString("knownhost_"+SSHConnection.this.hostname+":"+SSHConnection.this.port, null);
                        }

                        @Override
                        public void remove(String host, String key, byte[] b) {
                            LocalSettings.setString("knownhost_"+SSHConnection.this.hostname+":"+SSHConnection.this.port, null);
                        }

                        @Override
                        public String getKnownHostsRepositoryID() {
                            // With no ID and empty key lists, the repository can only check and
                            // store keys, not list them.
                            return null;
                        }

                        @Override
                        public HostKey[] getHostKey(String s, String s1) {
                            return new HostKey[0];
                        }

                        @Override
                        public HostKey[] getHostKey() {
                            return new HostKey[0];
                        }

                    });
                    session.setUserInfo(new UserInfo() {
                        @Override
                        public String getPassword() {
                            // Returns the field as it stands at that moment, including a value
                            // typed in promptPassword.
                            return password;
                        }

                        @Override
                        public boolean promptYesNo(String message) {
                            // Through a tunnel, JSch's prompt names localhost; the real hostname
                            // is put back so the user confirms the right server.
                            if (serverInfo != null && serverInfo.hasProperty("Agent"))
                                message = message.replace("localhost", SSHConnection.this.hostname);
                            return listener.inputDialogConfirm(message);
                        }

                        @Override
                        public String getPassphrase() {
                            return passphrase;
                        }

                        @Override
                        public boolean promptPassphrase(String message) {
                            passphrase = listener.inputDialog("Enter passphrease:", false);
                            // Cancelling sets ended and returns false, which stops JSch from
                            // continuing with the key.
                            if (passphrase == null) {
                                ended = true;
                                return false;
                            }
                            return true;
                        }

                        @Override
                        public boolean promptPassword(String s) {
                            // A password given at construction or typed earlier is reused; only a
                            // null password opens the dialog.
                            if (password == null) {
                                password = listener.inputDialog("Enter password:", false);
                                if (password == null) {
                                    ended = true;
                                    return false;
                                }
                            }
                            return true;
                        }

                        @Override
                        public void showMessage(String message) {
                            listener.error(message);
                        }
                    });
                    // Blocks for at most 30000 ms; failed authentication and refused host keys
                    // surface as the exceptions caught below.
                    session.connect(30000);
                    // Signalled once the session is authenticated, before the shell channel is
                    // opened.
                    listener.connected();

                    channelShell = (ChannelShell) session.openChannel("shell");
                    // The pty starts at the base class's current width and height, which setSize
                    // may have changed before this point.
                    channelShell.setPtyType(SSHConnection.this.termType, width, height, 0, 0);
                    // the streams are taken before connect, or the shell's first output is lost
                    in = channelShell.getInputStream();
                    out = channelShell.getOutputStream();
                    err = channelShell.getExtInputStream();
                    channelShell.connect(30000);

                    // Standard output and stderr each get their own reader thread from the base
                    // class, and both feed the same listener.
                    pipeStream(in);
                    pipeStream(err);

                    // Polls every 500 ms until ended; a dropped session is reported once, because
                    // notifyDisconnected sets ended and the loop then stops.
                    new Thread() {
                        @Override
                        public void run() {
                            while (!ended) {
                                try {
                                    Thread.sleep(500);
                                    if (!session.isConnected()) {
                                        notifyDisconnected();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }.start();
                } catch (IllegalStateException e) {
                    // Only messages mentioning authenticated are reported; any other
                    // IllegalStateException ends the thread without notice.
                    if(e.toString().contains("authenticated"))
                        notifyError("Invalid username or password!");
                } catch (IOException e) {
                    // Network failures such as an unreachable host pass their message straight to
                    // the listener.
                    notifyError(e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(e.toString());
                }
            }
        }.start();
    }

    /**
     * Joins the first length bytes as lowercase hex with no leading zeros, separated by colons;
     * for example, bytes 0x0a and 0xff give a:ff. A length above key.length is clamped, so passing
     * key.length covers the whole key.
     */
    private static String keyFingerprint(byte[] key, int length) {
        StringBuffer fingerprint = new StringBuffer();
        int n = Math.min(length, key.length);
        for (int i = 0; i < n; i++) {
            fingerprint.append(i > 0 ? ":" : "");
            int b = key[i];
            // Java bytes are signed; adding 256 maps -1 to 255, so it prints as ff rather than -1.
            if (b < 0) b += 256;
            fingerprint.append(Integer.toString(b, 16));
        }
        return fingerprint.toString();
    }

    @Override
    public void setSize(int width, int height) {
        // The base class keeps the size so that a shell opened later starts with it; a shell that
        // is already open is resized at once.
        super.setSize(width, height);
        if(channelShell != null) {
            channelShell.setPtySize(width, height, 0, 0);
        }
    }

    @Override
    public synchronized void write(byte[] bytes) {
        // Input typed before the shell channel's streams exist is dropped.
        if(out != null) {
            // On the main thread the blocking write is queued to the single writer thread, because
            // Android forbids network I/O there; on other threads it runs inline before write
            // returns.
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                writer.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            out.write(bytes);
                            out.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                try {
                    out.write(bytes);
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
