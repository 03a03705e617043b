/*
 * Runs a VNC session through a native library: connect() chooses a direct, agent-tunneled or
 * SSH-forwarded route, then waits in the native connectHost call and turns its return code into a
 * message and cleanup. Credentials come from stored keychain items or login dialogs, and a chosen
 * item is saved only after the first frame arrives, and only if the user asked for it.
 * resizeBuffer sizes a shared byte buffer and the view's bitmap, and updateBuffer copies that
 * buffer into the bitmap, swapping bytes when needed, then redraws the changed area. Key input is
 * translated to key values and passed to the native send calls. close() ends the native session
 * before the port forwarder and the SSH connection.
 */
package com.lorlara.garnelia.remotedesktop;

import android.graphics.Bitmap;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.LocalPortForwarder;
import ch.ethz.ssh2.ServerHostKeyVerifier;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;

import net.garnelia.BaseActivity;
import net.garnelia.GarneLiaApp;
import net.garnelia.agents.TunnelManager;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.keychain.Keychain;
import net.garnelia.remotedesktop.RemoteDesktopConnection;
import net.garnelia.remotedesktop.RemoteDesktopScreenView;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;

public class VNCConnection implements RemoteDesktopConnection {
    /**
     * The login item from the latest dialog; it is saved to the keychain on the first frame when
     * saveKeychain is set.
     */
    private JsonObject keychainItem;
    private boolean saveKeychain = false;
    private String[] creds;
    private Service serverInfo;
    public Connection sshConnection;
    public String sshHostname, sshUsername, sshPassword, sshKey;
    public int sshPort;
    public LocalPortForwarder portForwarder;
    public String username, password;
    public RemoteDesktopScreenView screen;

    static {
        // Loads the "vnc" library when the class is initialized, so the native methods below
        // resolve.
        System.loadLibrary("vnc");
    }

    public int bigEndian = 0;
    /**
     * Raw pixel bytes for the whole screen, sized by resizeBuffer and read in full by
     * updateBuffer.
     */
    public byte[] buffer;
    /**
     * Non-null only for 24 or more bits per pixel with bigEndian 0; it then holds the byte-swapped
     * copy that goes to the bitmap.
     */
    public byte[] bigEndianBuffer = null;
    public boolean firstUpdate = true;
    /**
     * Set only around the native connectHost calls, so close() calls disconnect() only while a
     * session is running.
     */
    public boolean connected = false;

    /**
     * Both item types take the user name from "login" and the password only when it is present;
     * only "sshprivatekey" also sets sshKey. A null item changes nothing, but "type" and "login"
     * must exist or getAsString fails.
     */
    private void setSSHKeychainItem(JsonObject item) {
        if (item == null) return;
        if (item.get("type").getAsString().equals("sshprivatekey")) {
            sshUsername = item.get("login").getAsString();
            sshKey = item.get("privatekey").getAsString();
            if (item.get("password") == null) return;
            else sshPassword = item.get("password").getAsString();
        } else {
            sshUsername = item.get("login").getAsString();
            if (item.get("password") == null) return;
            else sshPassword = item.get("password").getAsString();
        }
    }

    @Override
    public void close() {
        // The native session is ended first, then the forwarder and the SSH link it runs over.
        if (connected) {
            disconnect();
            connected = false;
        }
        if (portForwarder != null) {
            // Close errors are ignored, and the field is cleared only when close succeeds, so a
            // repeat call tries again.
            try {
                portForwarder.close();
                portForwarder = null;
            } catch (Exception ex) {
            }
        }
        if (sshConnection != null) {
            try {
                sshConnection.close();
                sshConnection = null;
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void connect() {
        // A termWidth of 1 selects the SSH route, which runs the whole session inside connectSSH.
        if (serverInfo.getIntProperty("termWidth") == 1) {  // Start tunnel via SSH
            connectSSH();
            if (!serverInfo.getStringProperty("hostname").equals("localhost")) {
                AuditLog.logAction("Connected to VNC", serverInfo.getStringProperty("hostname"), serverInfo.getStringProperty("type"), serverInfo);
            }
            return;
        }
        String host = serverInfo.getStringProperty("hostname");
        int port = 5900;
        // The port defaults to 5900 unless a non-zero port is stored.
        if (serverInfo.getIntProperty("port") != 0) port = serverInfo.getIntProperty("port");

        if (serverInfo.hasProperty("Agent")) {
            // With an agent, the session goes to the local port the tunnel returns; for example, a
            // stored host and 5900 become localhost and the tunnel's port.
            port = TunnelManager.createTunnel(serverInfo.getStringProperty("Agent"), host, port, "tcp");
            host = "localhost";
        }
        // The audit entry uses the stored hostname, not the tunnel's, and is skipped when that
        // name is localhost.
        if (!serverInfo.getStringProperty("hostname").equals("localhost")) {
            AuditLog.logAction("Connected to VNC", serverInfo.getStringProperty("hostname"), serverInfo.getStringProperty("type"), serverInfo);
        }
        connected = true;
        // The code treats the return of this call as the end of the session; type "ard" passes 1
        // and any other type passes 0.
        int rtn = connectHost(host, port, serverInfo.getStringProperty("type").equalsIgnoreCase("ard") ? 1 : 0);
        connected = false;
        System.out.println("Connect returned: " + rtn);
        // Codes other than -1, -2 and 0 lead to no message and no close().
        if (rtn == -1) {
            // With "retry" set, connect() runs again a second after each -1, as a new background
            // task rather than by recursion, until the screen is closing.
            if (serverInfo.getBooleanProperty("retry")) {
                ITmanUtils.log("Retrying VNC...");
                if (!screen.activity.isFinishing()) ITmanUtils.runInBackground(1000, new Runnable() {
                    public void run() {
                        connect();
                    }
                });
            } else {
                screen.activity.showMessageAndFinish("Error: Could not connect to host");
                close();
            }
        } else if (rtn == -2) {
            screen.activity.showMessageAndFinish("Error: Authentication failed");
            close();
        } else if (rtn == 0) {
            screen.activity.showMessageAndFinish("Connection has ended.");
            close();
        }
    }

    public void connectSSH() {
        try {
            // The SSH host and port are read from the "token" and "termBackgroundColor"
            // properties; a port of 0 falls back to 22.
            sshHostname = serverInfo.getStringProperty("token");
            sshPort = serverInfo.getIntProperty("termBackgroundColor");
            if (serverInfo.getStringProperty("sshAuthID") != null) setSSHKeychainItem(Keychain.getItem(serverInfo.getStringProperty("sshAuthID")));

            sshConnection = new Connection(sshHostname, sshPort == 0 ? 22 : sshPort);
            // The host key is accepted or refused by the activity, and connect and key exchange
            // each get a 30000 ms timeout.
            sshConnection.connect(new ServerHostKeyVerifier() {
                public boolean verifyServerHostKey(String hostname, int port, String algorithm, byte[] hexFingerprint) {
                    return screen.activity.acceptKey(hostname, port, algorithm, hexFingerprint);
                }
            }, 30000, 30000);
            // Without a stored SSH login, a dialog asks for one; cancelling returns here with no
            // message and no VNC attempt.
            if (sshUsername == null) {
                Object[] result2 = Keychain.showLoginAsync(screen.activity, "Enter SSH username:", new String[]{"password", "sshprivatekey"}, new String[]{"login", "password"}, serverInfo);
                keychainItem = (JsonObject) result2[0];
                if (keychainItem == null) return;
                saveKeychain = (boolean)result2[1];
                setSSHKeychainItem(keychainItem);
            }
            String[] availableAuthMethods = sshConnection.getRemainingAuthMethods(sshUsername);
            // Public key auth is tried only if the server offers it and the SSH login is a key.
            if (ITmanUtils.contains(availableAuthMethods, "publickey") && sshKey != null) {
                sshConnection.authenticateWithPublicKey(sshUsername, sshKey.toCharArray(), sshPassword);
            } else if (ITmanUtils.contains(availableAuthMethods, "password")) {
                // A password is asked for only when the login item gave none, and cancelling again
                // just returns.
                if (sshPassword == null) {
                    final Object[] result2 = Keychain.showLoginAsync(screen.activity, "Enter SSH Password:", new String[]{"password"}, new String[]{"password"}, serverInfo);
                    keychainItem = (JsonObject) result2[0];
                    if (keychainItem == null) return;
                    saveKeychain = (boolean) result2[1];
                    setSSHKeychainItem(keychainItem);
                }
                sshConnection.authenticateWithPassword(sshUsername, sshPassword);
            } else if (ITmanUtils.contains(availableAuthMethods, "keyboard-interactive")) {
                sshConnection.authenticateWithKeyboardInteractive(sshUsername, new InteractiveCallback() {
                    public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) {
                        final String[] passwords;
                        // A single prompt containing "assword" is answered with the known password
                        // without a dialog; otherwise each prompt gets its own dialog, reading
                        // "input" for echoed prompts and "password" for hidden ones.
                        if (prompt.length == 1 && prompt[0].contains("assword") && sshPassword != null) return new String[]{sshPassword};
                        passwords = new String[prompt.length];
                        for (int i = 0; i < prompt.length; i++) {
                            Object[] result2 = Keychain.showLoginAsync(screen.activity, "SSH " + prompt[i], new String[]{"password"}, new String[]{echo[i] ? "input" : "password"}, serverInfo);
                            keychainItem = (JsonObject) result2[0];
                            // Returning null when a dialog is cancelled ends the answers for this
                            // challenge.
                            if (keychainItem == null) return null;
                            saveKeychain = (boolean) result2[1];
                            passwords[i] = keychainItem.get(echo[i] ? "input" : "password").getAsString();
                        }
                        return passwords;
                    }
                });
            }
            // Local port 5901 is forwarded to the stored hostname and port (default 5900), as
            // reached from the SSH server, and the VNC session then connects to localhost:5901.
            portForwarder = sshConnection.createLocalPortForwarder(5901, serverInfo.getStringProperty("hostname"), serverInfo.getIntProperty("port") == 0 ? 5900 : serverInfo.getIntProperty("port"));

            connected = true;
            int rtn = connectHost("localhost", 5901, serverInfo.getStringProperty("type").equalsIgnoreCase("ard") ? 1 : 0);
            connected = false;
            // Unlike the direct route, there is no retry here, and a return of 0 shows no message.
            if (rtn == -1) {
                screen.activity.showMessageAndFinish("Error: Could not connect to host");
                close();
            } else if (rtn == -2) {
                screen.activity.showMessageAndFinish("Error: Authentication failed");
                close();
            }
        } catch (Exception ex) {
            System.out.println(ex);
            screen.activity.showMessageAndFinish("SSH Error: " + ex.getMessage());
            close();
        }
    }

    public native int connectHost(String host, int port, int isARD);

    public native void disconnect();

    /**
     * A cancelled dialog yields two empty strings; otherwise the login and password are returned,
     * and the item is kept for saving on the first frame.
     */
    public String[] getCredentials() {
        System.out.println("java:getCredentials");
        Object[] result = Keychain.showLoginAsync((BaseActivity) screen.getContext(), serverInfo, new String[]{"password"}, new String[]{"login", "password"});
        if (result[0] == null) return new String[]{"", ""};
        keychainItem = (JsonObject) result[0];
        saveKeychain = (boolean) result[1];
        return new String[]{keychainItem.get("login").getAsString(), keychainItem.get("password").getAsString()};
    }

    public String getPassword() {
        System.out.println("java:getPassword");
        // With "skipauth", the stored password is returned without a dialog.
        if (serverInfo.getBooleanProperty("skipauth")) return serverInfo.getStringProperty("password");

        Object[] result = Keychain.showLoginAsync((BaseActivity) screen.getContext(), serverInfo, new String[]{"password"}, new String[]{"password"});
        // A cancelled dialog returns an empty password.
        if (result[0] == null) return "";
        keychainItem = (JsonObject) result[0];
        saveKeychain = (boolean) result[1];
        return keychainItem.get("password").getAsString();
    }

    public void resizeBuffer(int width, int height, int bitsPerPixel, int bigEndian) {
        System.out.println("java:resizeBuffer " + width + " " + height + " " + bitsPerPixel + " " + bigEndian);
        screen.width = width;
        screen.height = height;
        // 16 bits per pixel uses a 2-byte RGB_565 bitmap; any other depth uses 4-byte ARGB_8888.
        screen.bitmapBuffer = Bitmap.createBitmap(width, height, bitsPerPixel == 16 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        this.bigEndian = bigEndian;
        screen.bitmapBuffer.setHasAlpha(false);
        // The cursor is centred and a mouse-up is sent there with modifiers 1, so the server knows
        // the pointer position after each resize.
        screen.cursor_x = screen.width / 2;
        screen.cursor_y = screen.height / 2;
        sendMouseUp(screen.cursor_x, screen.cursor_y, 1);
        // For example, 1024x768 at 32 bits gives 3145728 bytes with a swap buffer of the same
        // size, while at 16 bits it gives 1572864 bytes and no swap buffer.
        buffer = new byte[width * height * bitsPerPixel / 8];
        bigEndianBuffer = (bitsPerPixel >= 24 && bigEndian == 0) ? new byte[buffer.length] : null;
        // The layout request goes through post so it runs on the view's thread.
        screen.post(new Runnable() {
            public void run() {
                screen.requestLayout();
            }
        });
    }

    @Override
    public void sendChar(int keyCode) {
        // A newline (10) becomes 65293, the value sendKeyCode uses for Enter.
        if (keyCode == 10) keyCode = 65293;
        // Upper-case letters and the listed symbols are sent inside a press and release of 65505.
        // For example 'A' (65) sends 65505 down, 65 down, 65 up, 65505 up, while 'a' (97) sends
        // only 97 down and up.
        if(keyCode >= 65 && keyCode <= 90
                || keyCode < 256 && "~!@#$%^&*()_+{}|:\"<>?".contains(Character.toString((char)keyCode))) {
            sendKey(65505, true);
            sendKey(keyCode, true);
            sendKey(keyCode, false);
            sendKey(65505, false);
        } else {
            sendKey(keyCode, true);
            sendKey(keyCode, false);
        }
    }

    @Override
    public void sendCtrlAltDel() {
        // These codes go through sendKeyCode, so the server gets 65507, 65513 and 65535, pressed
        // in that order and released in reverse.
        sendKeyCode(113, true); //should be ctrl
        sendKeyCode(57, true); //should be alt
        sendKeyCode(112, true); //should be del
        sendKeyCode(112, false); //should be del
        sendKeyCode(57, false); //should be alt
        sendKeyCode(113, false); //should be ctrl
    }

    public native void sendKey(int keyCode, boolean down);

    @Override
    public void sendKeyCode(int keyCode, boolean down) {
        int key;
        if (keyCode == 113) key = 65507; // Left Ctrl
        else if (keyCode == 57) key = 65513; // Left Alt
        else if (keyCode == 117) key = 65515; // Left Windows
        else if (keyCode == 4) key = 27; // Escape
        else if (keyCode == 66) key = 65293; // Enter
        else if (keyCode == 67) key = 65288; // Backspace
        else if (keyCode == 112) key = 65535; // Forward Delete
        else if (keyCode == 124) key = 65379; // Insert
        else if (keyCode == 122) key = 65360; // Home
        else if (keyCode == 123) key = 65367; // End
        else if (keyCode == 92) key = 65365; // Page Up
        else if (keyCode == 93) key = 65366; // Page Down
        else if (keyCode == 131) key = 65470; // F1
        else if (keyCode == 132) key = 65471; // F2
        else if (keyCode == 133) key = 65472; // F3
        else if (keyCode == 134) key = 65473; // F4
        else if (keyCode == 135) key = 65474; // F5
        else if (keyCode == 136) key = 65475; // F6
        else if (keyCode == 137) key = 65476; // F7
        else if (keyCode == 138) key = 65477; // F8
        else if (keyCode == 139) key = 65478; // F9
        else if (keyCode == 140) key = 65479; // F10
        else if (keyCode == 141) key = 65480; // F11
        else if (keyCode == 142) key = 65481; // F12
        else if (keyCode == 19) key = 65362; // Up
        else if (keyCode == 20) key = 65364; // Down
        else if (keyCode == 21) key = 65361; // Left
        else if (keyCode == 22) key = 65363; // Right
        else if (keyCode == 111) key = 65307; // Esc
        else if (keyCode == 61) key = 65289; // Tab
        else {
            // Key codes missing from the table are dropped without sending anything.
            return;
        }
        sendKey(key, down);
    }

    @Override
    public native void sendMouseDown(int x, int y, int modifiers);

    @Override
    public native void sendMouseUp(int x, int y, int modifiers);

    @Override
    public void setServerInfo(Service info) {
        this.serverInfo = info;
    }

    @Override
    public void setView(RemoteDesktopScreenView screen) {
        this.screen = screen;
    }

    /**
     * The whole buffer is copied into the bitmap on every call; only the redraw is limited to the
     * given rectangle.
     */
    public void updateBuffer(int x, int y, int width, int height) {
        try {
            System.out.println("java:updateBuffer x:" + x + " y:" + y + " w:" + width + " h:" + height);
            Bitmap bitmap;
            ByteBuffer byteBuffer;

            // Swap red and blue channels for each 4-byte pixel
            if (bigEndianBuffer != null) {
                // The loop swaps bytes 0 and 2 of each 4-byte group and keeps bytes 1 and 3; for
                // example 10,20,30,40 becomes 30,20,10,40.
                for (int i = 0; i < bigEndianBuffer.length; i += 4) {
                    bigEndianBuffer[i + 0] = buffer[i + 2];
                    bigEndianBuffer[i + 1] = buffer[i + 1];
                    bigEndianBuffer[i + 2] = buffer[i + 0];
                    bigEndianBuffer[i + 3] = buffer[i + 3];
                }
                bitmap = screen.bitmapBuffer;
                byteBuffer = ByteBuffer.wrap(bigEndianBuffer);
            } else {
                bitmap = screen.bitmapBuffer;
                byteBuffer = ByteBuffer.wrap(buffer);
            }
            bitmap.copyPixelsFromBuffer(byteBuffer);
            // The rectangle is scaled to view pixels, and the +1 covers what the int cast cuts
            // off. For example x=10, y=20, w=100, h=50 at scale 0.5 gives 5, 10, 56, 36.
            screen.postInvalidate((int) (x * screen.scaleFactor), (int) (y * screen.scaleFactor), (int) ((x + width) * screen.scaleFactor) + 1, (int) ((y + height) * screen.scaleFactor) + 1);

            // The first frame hides the status, saves a pending keychain item, and fits the zoom
            // 500 ms later.
            if (firstUpdate) {
                firstUpdate = false;
                screen.activity.hideStatus();
                if (saveKeychain) Keychain.saveToKeychain(keychainItem, serverInfo);
                screen.activity.runOnUiThreadAfterDelay(500, new Runnable() {
                    @Override
                    public void run() {
                        screen.zoomFit();
                    }
                });
            }
        } catch (Throwable ex) {
            close();
            GarneLiaApp.currentActivity.showMessageAndFinish("Error: " + ex.getMessage());
        }
    }
}
