/*
 * Runs a remote-console session over a WebSocket: connect opens it to the service's url, the
 * callbacks send the session key from the service's cookie, and binary frames after that go to
 * HpIloConsoleState. Keyboard and mouse calls from the activity become 8-byte key reports or
 * pointer messages, sent only while the socket is open. setServerInfo must run before connect,
 * since connect and both auth methods read serverInfo.
 */
package net.garnelia.redfish.ilo;

import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import net.garnelia.remotedesktop.RemoteDesktopActivity;
import net.garnelia.remotedesktop.RemoteDesktopConnection;
import net.garnelia.remotedesktop.RemoteDesktopScreenView;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;

import org.java_websocket.handshake.ServerHandshake;

import org.java_websocket.client.WebSocketClient;

public class HpIloConsoleConnection implements RemoteDesktopConnection {
    public WebSocketClient webSocketClient;
    /**
     * Position of the previous mouse event, starting at 0,0; relative movement is measured from
     * it.
     */
    int last_x;
    int last_y;
    /**
     * Set just before an auth message goes out; while it is false, onMessage answers the next
     * binary frame with sendAuth4.
     */
    public boolean sentAuth = false;
    /**
     * Cleared by the first frame after authentication, which only hides the status display and
     * never reaches state.
     */
    public boolean firstMessage = true;
    public RemoteDesktopActivity activity;


    public Service serverInfo;
    public HpIloConsoleState state = new HpIloConsoleState();
    /**
     * Overwritten in onOpen by the service's version property; only version 5 authenticates on
     * open.
     */
    public int version = 5;
    /**
     * Set when sendKeyCode sends a mapped press, so a release sends all-keys-up once, and only
     * while a press is outstanding.
     */
    private boolean keyDown = false;


    @Override
    public void close() {
        // Nulling the field silences later callbacks: onMessage returns at once and onError shows
        // no message.
        if (this.webSocketClient != null)
            this.webSocketClient.close();
        this.webSocketClient = null;
    }

    public HpIloConsoleConnection(RemoteDesktopActivity act) {
        activity = act;
        // Gives the state object a back-reference to this connection.
        state.connection = this;
    }

    @Override
    public void connect() {
        try {
            webSocketClient = new WebSocketClient(new URI(serverInfo.getStringProperty("url"))) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {

                    System.out.println("onOpen");
                    // With version 5 the key goes out on open; for any other version it waits for
                    // the first binary frame in onMessage.
                    version = serverInfo.getIntProperty("version");
                    if (version == 5) {
                        try {
                            sendAuth5();
                        } catch (IOException e) {
                            // ignored
                        }
                    }

                }

                @Override
                public void onMessage(String message) {
                }

                @Override
                public void onMessage(ByteBuffer bb) {
                    if (webSocketClient == null) {
                        return;
                    }
                    System.out.println("onMessage bytes");
                    try {
                        // Frame order: while no auth has been sent, a frame only triggers
                        // sendAuth4; the next frame only hides the status display; every later
                        // frame is console data. Under version 5 the first frame already takes the
                        // hide-status branch.
                        if (!sentAuth) {
                            sendAuth4();
                        } else if (firstMessage) {
                            activity.hideStatus();
                            firstMessage = false;
                        } else {
                            state.process(bb.array());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Inside this anonymous client, close() is the socket's own close, not
                        // HpIloConsoleConnection.close(), so the webSocketClient field stays set.
                        close();
                        activity.showMessageAndFinish("Error: " + e);
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    System.out.println("onClose");
                    System.out.print("REASON " + reason);

                }

                @Override
                public void onError(Exception ex) {
                    System.out.println("onError" + ex);
                    System.out.println(ex);
                    ex.printStackTrace();
                    // Reports the error only if the outer close() has not already run.
                    if (webSocketClient != null) {
                        activity.showMessageAndFinish("Error: " + ex);
                    }
                    this.close();
                }
            };
            webSocketClient.setSocketFactory(ITmanUtils.getSSLFactory());
            webSocketClient.connect();

        } catch (Exception e) {
            // Failures here, such as a malformed url, are only printed; the activity gets no
            // message.
            e.printStackTrace();
        }
    }

    /**
     * Takes the text after "sessionKey=" (11 characters) up to the next ';', so "x=1;
     * sessionKey=ab12; path=/" gives "ab12", and sends it after 0x01 0x20. Without a later ';',
     * substring throws, and onMessage's catch closes the socket and reports the error.
     */
    public void sendAuth4() throws IOException {
        String cookie = serverInfo.getStringProperty("cookie");
        String sessionKey = cookie.substring(cookie.indexOf("sessionKey=") + 11);
        sessionKey = sessionKey.substring(0, sessionKey.indexOf(";"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x01, 0x20});
        out.write(sessionKey.getBytes());
        sentAuth = true;
        webSocketClient.send(out.toByteArray());

    }

    /**
     * Same key extraction as sendAuth4, with 22 zero bytes before the key; its caller onOpen
     * catches only IOException.
     */
    public void sendAuth5() throws IOException {
        String cookie = serverInfo.getStringProperty("cookie");
        String sessionKey = cookie.substring(cookie.indexOf("sessionKey=") + 11);
        sessionKey = sessionKey.substring(0, sessionKey.indexOf(";"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
        out.write(sessionKey.getBytes());
        sentAuth = true;
        webSocketClient.send(out.toByteArray());
    }

    public void sendMouse(int pointer_x, int pointer_y, int abs_x, int abs_y, int button_mask, int delta_z) {

        // Events are dropped while the socket is missing or not open.
        if (webSocketClient != null && webSocketClient.isOpen()) {
            byte[] msg = new byte[]{
            };
            webSocketClient.send(msg);
        }
    }


    @Override
    public void setServerInfo(Service serverInfo) {
        this.serverInfo = serverInfo;
    }

    public void sendAllKeysUp() {
        // Sent after each typed character, after a mapped key is released, and at the end of
        // sendCtrlAltDel.
        byte[] msg = new byte[]{
        };
        sendKeyboard(msg);
    }

    @Override
    public void sendCtrlAltDel() {
        // Sends a first report now, queues one with byte 0 = 0x05 through runInBackground with 50,
        // and queues sendAllKeysUp with the larger value, 250.
        sendKeyboard(new byte[]{});
        ITmanUtils.runInBackground(50, new Runnable() {
            @Override
            public void run() {
                sendKeyboard(new byte[]{0x05, 0, 0, 0, 0, 0, 0, 0});
            }
        });
        ITmanUtils.runInBackground(250, new Runnable() {
            @Override
            public void run() { sendAllKeysUp(); }
        });
    }


    @Override
    public void sendChar(int character) {
        ITmanUtils.log("SendChar " + character);
        // Byte 0 gets 0x02 for the shifted cases and byte 2 gets the key usage: 'c' gives 0x04+2 =
        // 0x06, 'C' gives the same with byte 0 = 0x02, '5' gives 0x1e+4 = 0x22, '0' is 0x27 and
        // space is 0x2c.
        byte[] msg = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        String c = Character.toString((char) character);

        if ("".contains(c)) {
            int i = "".indexOf(c);
            msg[0] = 0x02;
            msg[2] = (byte) (0x1e + i);
        } else if (character == 32) {
            msg[2] = (byte) 0x2c;
        } else if ("".contains(c)) {
            int i = "".indexOf(c);
            msg[2] = (byte) (0x2d + i);
        } else if ("".contains(c)) {
            int i = "".indexOf(c);
            msg[0] = 0x02;
            msg[2] = (byte) (0x2d + i);
        } else if (character >= '1' && character <= '9') {
            msg[2] = (byte) (0x1e + character - '1');
        } else if (character == '0') {
            msg[2] = 0x27;
        } else if (character >= 'a' && character <= 'z') {
            msg[2] = (byte) (0x04 + character - 'a');
        } else if (character >= 'A' && character <= 'Z') {
            msg[0] = 0x02;
            msg[2] = (byte) (0x04 + character - 'A');
        } else {
            // Characters that no branch handles are dropped without sending anything.
            return;
        }
        sendKeyboard(msg);

        // Each character is a press plus a queued all-keys-up, one keystroke per call.
        ITmanUtils.runInBackground(50, new Runnable() {
            @Override
            public void run() {
                sendAllKeysUp();
            }
        });
    }

    @Override
    public void sendKeyCode(int keyCode, boolean down) {
        ITmanUtils.log("SendKeyCode " + keyCode + " " + down);
        // Non-positive codes are ignored. A release sends all-keys-up only after a mapped press,
        // so repeated releases send nothing.
        if (keyCode <= 0) {
            return;
        }
        if (!down) {
            if (keyDown) {
                keyDown = false;
                sendAllKeysUp();
            }
            return;
        }

        // Same layout as sendChar with no modifier; F1 is 58 and each later F key is one more,
        // through F12 at 69.
        byte[] msg = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
            msg[2] = (byte) 76;
        } else if (keyCode == KeyEvent.KEYCODE_MOVE_HOME) {
            msg[2] = (byte) 74;
        } else if (keyCode == KeyEvent.KEYCODE_MOVE_END) {
            msg[2] = (byte) 77;
        } else if (keyCode == KeyEvent.KEYCODE_F1) {
            msg[2] = (byte) 58;
        } else if (keyCode == KeyEvent.KEYCODE_F2) {
            msg[2] = (byte) 59;
        } else if (keyCode == KeyEvent.KEYCODE_F3) {
            msg[2] = (byte) 60;
        } else if (keyCode == KeyEvent.KEYCODE_F4) {
            msg[2] = (byte) 61;
        } else if (keyCode == KeyEvent.KEYCODE_F5) {
            msg[2] = (byte) 62;
        } else if (keyCode == KeyEvent.KEYCODE_F6) {
            msg[2] = (byte) 63;
        } else if (keyCode == KeyEvent.KEYCODE_F7) {
            msg[2] = (byte) 64;
        } else if (keyCode == KeyEvent.KEYCODE_F8) {
            msg[2] = (byte) 65;
        } else if (keyCode == KeyEvent.KEYCODE_F9) {
            msg[2] = (byte) 66;
        } else if (keyCode == KeyEvent.KEYCODE_F10) {
            msg[2] = (byte) 67;
        } else if (keyCode == KeyEvent.KEYCODE_F11) {
            msg[2] = (byte) 68;
        } else if (keyCode == KeyEvent.KEYCODE_F12) {
            msg[2] = (byte) 69;
        } else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {// pageup
            msg[2] = (byte) 0x4b;
        } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {// pagedown
            msg[2] = (byte) 0x4e;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {// up arrow
            msg[2] = (byte) 0x52;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {// down arrow
            msg[2] = (byte) 0x51;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {// left arrow
            msg[2] = (byte) 0x50;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {// right arrow
            msg[2] = (byte) 0x4f;
        } else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {// ESC
            msg[2] = (byte) 0x29;
        } else if (keyCode == KeyEvent.KEYCODE_TAB) {// TAB
            msg[2] = (byte) 0x2b;
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {// BACKSPACE
            msg[2] = (byte) 0x2a;
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {// ENTER
            msg[2] = (byte) 0x28;
        } else {
            // Unmapped codes send nothing and leave keyDown unchanged.
            return;
        }
        keyDown = true;
        sendKeyboard(msg);
    }

    /**
     * Writes the literal prefix and then msg into one buffer, and logs it in hex even when the
     * socket is closed and nothing is sent.
     */
    public void sendKeyboard(byte[] msg) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{
            });
            out.write(msg);
            ITmanUtils.log("Sending keyboard");
            ITmanUtils.logHex(out.toByteArray());
            if (webSocketClient != null && webSocketClient.isOpen()) {
                webSocketClient.send(out.toByteArray());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendMouseDown(int x, int y, int button) {
        // Scales to a 3000-unit range over 1024x768, so x=512 gives 1500 and y=384 gives 1500;
        // multiplying before dividing keeps integer precision.
        int abs_x = (x * 3000) / 1024;
        int abs_y = (y * 3000) / 768;
        // Movement is relative to the previous event; last_x and last_y are then updated for the
        // next one.
        int pointer_x = x - this.last_x;
        int pointer_y = y - this.last_y;
        this.last_x = x;
        this.last_y = y;
        // Button mask 1 marks the press; sendMouseUp sends the same values with mask 0.
        sendMouse(pointer_x, pointer_y, abs_x, abs_y, 1, 0);
    }

    @Override
    public void sendMouseUp(int x, int y, int button) {

        int abs_x = (x * 3000) / 1024;
        int abs_y = (y * 3000) / 768;
        int pointer_x = x - this.last_x;
        int pointer_y = y - this.last_y;
        this.last_x = x;
        this.last_y = y;
        sendMouse(pointer_x, pointer_y, abs_x, abs_y, 0, 0);
    }

    @Override
    public void setView(RemoteDesktopScreenView view) {

    }
}
