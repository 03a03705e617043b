/*
 * Connects a remote desktop screen to the FreeRDP native library. Input goes out through the
 * RemoteDesktopConnection methods, and the library's callbacks come back through its listener
 * interfaces. setView and setServerInfo must run before connect, because connect reads both the
 * screen and the server properties. connect either builds a bookmark and starts the session on a
 * new thread, or, when credentials are missing, opens a keychain login and calls itself again
 * after a choice. Callbacks draw frames into the screen's bitmapBuffer and drive the activity's
 * status and messages. Every send method and close use the shared sessionID.
 */
package net.garnelia.remotedesktop;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.freerdp.freerdpcore.services.LibFreeRDP;
import com.google.gson.JsonObject;

import com.freerdp.freerdpcore.domain.ManualBookmark;

import net.garnelia.agents.TunnelManager;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.keychain.Keychain;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;

public class RDPConnection implements RemoteDesktopConnection, LibFreeRDP.UIEventListener, LibFreeRDP.EventListener {
	/**
	 * Flags for sendCursorEvent. A press ORs MOUSE_FLAG_DOWN with a button flag, and a release
	 * sends the same button flag without DOWN.
	 */
	protected static final int MOUSE_FLAG_BUTTON1 = 0x1000;
	protected static final int MOUSE_FLAG_BUTTON2 = 0x2000;
	protected static final int MOUSE_FLAG_DOWN = 0x8000;
	protected static final int MOUSE_FLAG_MOVE = 0x0800;
	
	public static final int KEY_FLAG_UNICODE = 0x80000000;

	ClipboardManager clipboard;

	/**
	 * True from a sendMouseDown that pressed a button until the next sendMouseUp releases it.
	 * While it is true, further downs become moves.
	 */
	private boolean mouseDown;

	/**
	 * Stays 0 until connect receives a handle from LibFreeRDP.newInstance. close polls for it to
	 * become non-zero, and send methods pass it along unchanged.
	 */
	private long sessionID = 0;

	/**
	 * Set by OnConnectionSuccess and cleared by OnDisconnected. It gates first-update handling and
	 * chooses the failure message.
	 */
	private boolean connected = false;

	private Service serverInfo;

	private String username;

	private String password;

	private String domain;

	private RemoteDesktopScreenView screen;

	/**
	 * Cleared by the first graphics update after connection, so the status is hidden and zoomFit
	 * is scheduled only once.
	 */
	public boolean firstUpdate = true;

	/**
	 * SHIFTED_CHARS and SHIFTED_KEYS are parallel: the index of a symbol picks the digit key sent
	 * with shift held, e.g. '@' at index 1 sends '2'.
	 */
	private static final char[] SHIFTED_CHARS = new char[] { '!', '@', '#', '$', '%', '^', '&', '*', '(', ')' };
	private static final char[] SHIFTED_KEYS = new char[] { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
	/**
	 * Looked up against SCANCODE_KEYS by the same index, so each shifted symbol reuses its
	 * unshifted key. For example '_' at index 0 sends 189, the same key as '-'.
	 */
	private static final char[] SCANCODE_CHARS_SHIFT = new char[] { '_', '+', '{', '}', '|', ':', '"', '<', '>', '?', '~' };
	/**
	 * Parallel to SCANCODE_KEYS, entry for entry; space and newline are sent as 32 and 13.
	 */
	private static final char[] SCANCODE_CHARS = new char[] { '-', '=', '[', ']', '\\', ';', '\'', ',', '.', '/', '`', ' ', '\n' };
	private static final int[] SCANCODE_KEYS = new int[] { 189, 187, 219, 221, 220, 186, 222, 188, 190, 191, 192, 32, 13 };

	/**
	 * Registers this instance with the library's event listener through a static call.
	 */
	public RDPConnection() {
		LibFreeRDP.setEventListener(this);
	}
	
	public RDPConnection(Context context) {
		LibFreeRDP.setEventListener(this);
	}

	@Override
	public void setView(RemoteDesktopScreenView screen) {
		this.screen = screen;
	}

	/**
	 * Overwrites the library's builders in place, clearing each one first. A null domain leaves
	 * the domain empty. Returning true lets authentication go on.
	 */
	public boolean OnAuthenticate(StringBuilder username, StringBuilder domain, StringBuilder password) {
		System.out.println("Authenticate");
		username.setLength(0);
		username.append(this.username);
		password.setLength(0);
		password.append(this.password);
		domain.setLength(0);
		if (this.domain != null) {
			domain.append(this.domain);
		}

		return true;
	}

	/**
	 * Blocks the calling thread on a yes/no dialog showing the common name, the fingerprint and
	 * any host mismatch; it returns 1 if the user accepts and 0 otherwise.
	 */
	public int OnVerifiyCertificate(final String commonName, final String subject, final String issuer, final String fingerprint, boolean hostNameMismatch) {
		return screen.activity.confirmBlocking("The certificate of '" + commonName + "' is not trusted" + (hostNameMismatch ? " and does not match the host" : "") + ".\n" + fingerprint + "\nDo you want to trust the certificate?") ? 1 : 0;
	}

	/**
	 * Same blocking confirm as above; the message shows only the new fingerprint.
	 */
	public int OnVerifyChangedCertificate(final String commonName, final String subject, final String issuer, final String fingerprint, final String oldSubject, final String oldIssuer, final String oldFingerprint) {
		return screen.activity.confirmBlocking("WARNING: the certificate of '" + commonName + "' has changed!\n" + fingerprint + "\nDo you want to trust the new certificate?") ? 1 : 0;
	}

	public void OnGraphicsUpdate(int x, int y, int width, int height) {
		System.out.println("update");
		// Copies the changed region from the native session into the screen's bitmap before the
		// view is invalidated.
		LibFreeRDP.updateGraphics(sessionID, screen.bitmapBuffer, x, y, width, height);
		float s = screen.scaleFactor;
		// Scales the region into view coordinates and adds 1 to the right and bottom edges to
		// cover the truncation of the int cast. For example, x=10, width=20 and s=1.5 give left 15
		// and right 46.
		screen.postInvalidate((int)(x * s), (int)(y * s), (int)((x + width) * s) + 1, (int)((y + height) * s) + 1);
		// Runs only on the first update after a successful connection: it hides the status, then
		// zooms to fit on the UI thread 500 ms later.
		if (firstUpdate && connected) {
			firstUpdate = false;
			screen.activity.hideStatus();
			screen.activity.runOnUiThreadAfterDelay(500, new Runnable() {
				@Override
				public void run() {
					screen.zoomFit();
				}
			});
		}
	}

	/**
	 * Replaces the frame buffer at the new size. A bpp above 16 uses ARGB_8888 (for example 24),
	 * and 16 or less uses RGB_565. requestLayout is posted to the view so it runs on the UI
	 * thread.
	 */
	public void OnGraphicsResize(int width, int height, int bpp) {
		Bitmap.Config config;
		if (bpp > 16) {
			config = Bitmap.Config.ARGB_8888;
		} else {
			config = Bitmap.Config.RGB_565;
		}
		screen.bitmapBuffer = Bitmap.createBitmap(width, height, config);
		screen.width = width;
		screen.height = height;
		screen.bitmapBuffer.setHasAlpha(false);
		screen.post(new Runnable() {
			@Override
			public void run() {
				screen.requestLayout();
			}
		});
	}

	/**
	 * Performs the same buffer replacement and posted relayout as OnGraphicsResize.
	 */
	public void OnSettingsChanged(int width, int height, int bpp) {
		Bitmap.Config config;
		if (bpp > 16) {
			config = Bitmap.Config.ARGB_8888;
		} else {
			config = Bitmap.Config.RGB_565;
		}
		screen.bitmapBuffer = Bitmap.createBitmap(width, height, config);
		System.out.println("OnSettingsChanged:"+width+" "+height);
		screen.width = width;
		screen.height = height;
		screen.bitmapBuffer.setHasAlpha(false);
		screen.post(new Runnable() {
			@Override
			public void run() {
				screen.requestLayout();
			}
		});
	}

	public void OnConnectionSuccess(long instance) {
		System.out.println("OnConnectionSuccess");
		connected = true;
		// Centres the cursor on the remote screen. Since mouseDown is false here, the sendMouseUp
		// below only sends a MOVE to that point.
		screen.cursor_x = screen.width / 2;
		screen.cursor_y = screen.height / 2;
		this.sendMouseUp(screen.cursor_x, screen.cursor_y, 1);
	}

	public void OnRemoteClipboardChanged(String data) {
	}

	public void OnConnectionFailure(long instance) {
		// A failure before OnConnectionSuccess is reported as an authentication failure, and one
		// after it as a disconnect.
		screen.activity.showMessageAndFinish(connected ? "Disconnected!" : "Authentication failed!");
	}

	public void OnPreConnect(long instance) {
	}

	public void connect() {
		// Both the username and the password must be present to connect directly; otherwise the
		// keychain login is shown.
		if (username != null && password != null) {
			ManualBookmark bookmark = new ManualBookmark();

			boolean gateway = serverInfo.getBooleanProperty("useGateway", false);

			int port = 3389;
			// Keeps 3389 whenever the port property reads as 0.
			if (serverInfo.getIntProperty("port") != 0) {
				port = serverInfo.getIntProperty("port");
			}

			int gateway_port = 443;
			String gateway_hostname = null;
			if (gateway) {
				// Expects "host" or "host:port". Only an exact two-part split replaces the default
				// 443, e.g. "gw:8443" gives port 8443 and "gw" keeps 443.
				String[] bits = serverInfo.getStringProperty("gatewayHostname", "").split(":");
				gateway_hostname = bits[0];
				if (bits.length == 2) {
					gateway_port = ITmanUtils.parseInt(bits[1]);
				}
			}

			String hostname;
			// With an Agent, traffic goes through a local tunnel whose local port comes from
			// createTunnel. With a gateway, the tunnel reaches the gateway and the bookmark still
			// targets the real host. Without one, the tunnel reaches the RDP host and the session
			// targets localhost.
			if (serverInfo.hasProperty("Agent")) {
				hostname = "localhost";
				String agent_domain = serverInfo.getStringProperty("Agent");
				if (gateway) {
					gateway_port = TunnelManager.createTunnel(agent_domain, gateway_hostname, gateway_port, "tcp");
					bookmark.setHostname(serverInfo.getStringProperty("hostname"));
					gateway_hostname = "localhost";
				} else {
					port = TunnelManager.createTunnel(agent_domain, serverInfo.getStringProperty("hostname"), port, "tcp");
					bookmark.setHostname(hostname);
				}
			} else {
				hostname = serverInfo.getStringProperty("hostname");
				bookmark.setHostname(hostname);
			}
			bookmark.setPort(port);
			if (serverInfo.hasProperty("vmconnect")) {
				bookmark.setVmConnect(serverInfo.getStringProperty("vmconnect"));
			}
			bookmark.setUsername(this.username);
			bookmark.setPassword(this.password);
			if (this.domain != null) {
				bookmark.setDomain(this.domain);
			}

			if (gateway) {
				bookmark.setEnableGatewaySettings(true);
				ManualBookmark.GatewaySettings gatewaySettings = new ManualBookmark.GatewaySettings();
				gatewaySettings.setHostname(gateway_hostname);
				gatewaySettings.setPort(gateway_port);
				// Each gateway credential falls back to the session's own login, password or
				// domain.
				gatewaySettings.setUsername(serverInfo.getStringProperty("gatewayUsername", this.username));
				gatewaySettings.setPassword(serverInfo.getStringProperty("gatewayPassword", this.password));
				gatewaySettings.setDomain(serverInfo.getStringProperty("gatewayDomain", this.domain));
				bookmark.setGatewaySettings(gatewaySettings);
			} else {
				bookmark.setEnableGatewaySettings(false);
			}

			try {
				// If the native library cannot load, the activity shows the error and finishes,
				// and no connection starts.
				sessionID = LibFreeRDP.newInstance(screen.getContext());
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
				screen.activity.showMessageAndFinish("Error: Could not load RDP library.\n\n" + e);
				return;
			}

			// Fixed session settings: 24-bit colour, with GFX, RemoteFX and the visual extras
			// below turned off.
			bookmark.getScreenSettings().setColors(24);
			bookmark.getPerformanceFlags().setGfx(false);
			bookmark.getPerformanceFlags().setRemoteFX(false);
			bookmark.getAdvancedSettings().setSecurity(0); // Automatic: negotiate NLA/TLS when the server supports them
			bookmark.getPerformanceFlags().setWallpaper(false);
			bookmark.getPerformanceFlags().setFontSmoothing(false);
			bookmark.getPerformanceFlags().setFullWindowDrag(false);
			bookmark.getPerformanceFlags().setMenuAnimations(false);

			// Any termWidth outside 1 to 3 takes the scroll view's current size, just as 0 does.
			if (serverInfo.getIntProperty("termWidth") == 0) { // Use screen res
				bookmark.getScreenSettings().setWidth(screen.scrollView.getWidth());
				bookmark.getScreenSettings().setHeight(screen.scrollView.getHeight());
			}else if (serverInfo.getIntProperty("termWidth") == 1) { // Use 800x600
				bookmark.getScreenSettings().setWidth(800);
				bookmark.getScreenSettings().setHeight(600);
			}else if (serverInfo.getIntProperty("termWidth") == 2) { // Use 1024x768
				bookmark.getScreenSettings().setWidth(1024);
				bookmark.getScreenSettings().setHeight(768);
			}else if (serverInfo.getIntProperty("termWidth") == 3) { // Use 1920x1080
				bookmark.getScreenSettings().setWidth(1920);
				bookmark.getScreenSettings().setHeight(1080);
			}else { // Default : screen res
				bookmark.getScreenSettings().setWidth(screen.scrollView.getWidth());
				bookmark.getScreenSettings().setHeight(screen.scrollView.getHeight());
			}
			AuditLog.logAction("Connected", serverInfo.getStringProperty("hostname"), "Windows RDP", serverInfo);
			(new Thread(new Runnable() {
				public void run() {
					// Applies the bookmark to the session before connecting. Both calls run on a
					// new thread, not the caller's.
					LibFreeRDP.setConnectionInfo(screen.getContext(), sessionID, bookmark);
					LibFreeRDP.connect(sessionID);
				}
			})).start();
		}else {
			// On a choice, stores whatever login, password and domain the item has, then calls
			// connect again through runInBackground with 700. If a credential is still missing,
			// that call opens the login again. Cancelling does nothing, so no connection is made.
			Keychain.showLogin(screen.activity, serverInfo, new String[]{"password"}, new String[]{"login","password","domain"}, new Keychain.KeychainListener() {
				@Override
				public void onCancel() {

				}

				@Override
				public void onSelected(JsonObject item, boolean is_username) {
					if (item == null) {
						return;
					}
					if (item.get("login") != null) {
						username = item.get("login").getAsString();
					}
					if (item.get("password") != null) {
						password = item.get("password").getAsString();
					}
					if (item.get("domain")!=null) {
						domain = item.get("domain").getAsString();
					}

					ITmanUtils.runInBackground(700, new Runnable() {
						public void run() {
							connect();
						}
					});
				}
			});
		}
	}

	public void setServerInfo(Service serverInfo) {
		this.serverInfo = serverInfo;
		// Each credential may be null. A missing login or password sends connect down the keychain
		// path.
		this.username = this.serverInfo.getSessionProperty("login",null);
		this.password = this.serverInfo.getSessionProperty("password",null);
		this.domain = this.serverInfo.getSessionProperty("domain",null);
	}

	public void close() {
		try {
			// Waits through up to 20 one-second sleeps for connect to set sessionID, then
			// disconnects whatever value it holds. An interrupt or any other exception is caught
			// and printed.
			for (int i = 0; sessionID == 0 && i < 20; i++) {
				Thread.sleep(1000);
			}
			System.out.println("Disconnecting LibFreeRDP:"+sessionID);
			LibFreeRDP.disconnect(sessionID);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a character to key events, checked in this order. Lowercase sends its uppercase code
	 * without shift ('a' gives 65). Uppercase is wrapped in 160, the value sendKeyCode sends for
	 * left Shift. Digits are sent as they are. Table symbols use their index, e.g. ';' gives 186
	 * and ':' gives 186 with shift. Anything else goes out as a Unicode event.
	 */
	public void sendChar(int c) {
		System.out.println("Send char: " + c);

		if ((c >= 'a') && (c <= 'z')) {
			LibFreeRDP.sendKeyEvent(sessionID, c - (int) 'a' + (int) 'A', true);
			LibFreeRDP.sendKeyEvent(sessionID, c - (int) 'a' + (int) 'A', false);
			return;
		}
		if ((c >= 'A') && (c <= 'Z')) {
			LibFreeRDP.sendKeyEvent(sessionID, 160, true);
			LibFreeRDP.sendKeyEvent(sessionID, c, true);
			LibFreeRDP.sendKeyEvent(sessionID, c, false);
			LibFreeRDP.sendKeyEvent(sessionID, 160, false);
			return;
		}
		if ((c >= '0') && (c <= '9')) {
			LibFreeRDP.sendKeyEvent(sessionID, c, true);
			LibFreeRDP.sendKeyEvent(sessionID, c, false);
			return;
		}
		if (ITmanUtils.indexOf(SHIFTED_CHARS, (char) c) >= 0) {
			LibFreeRDP.sendKeyEvent(sessionID, 160, true);
			LibFreeRDP.sendKeyEvent(sessionID, SHIFTED_KEYS[ITmanUtils.indexOf(SHIFTED_CHARS, (char) c)], true);
			LibFreeRDP.sendKeyEvent(sessionID, SHIFTED_KEYS[ITmanUtils.indexOf(SHIFTED_CHARS, (char) c)], false);
			LibFreeRDP.sendKeyEvent(sessionID, 160, false);
			return;
		}
		if (ITmanUtils.indexOf(SCANCODE_CHARS, (char) c) >= 0) {
			LibFreeRDP.sendKeyEvent(sessionID, SCANCODE_KEYS[ITmanUtils.indexOf(SCANCODE_CHARS, (char) c)], true);
			LibFreeRDP.sendKeyEvent(sessionID, SCANCODE_KEYS[ITmanUtils.indexOf(SCANCODE_CHARS, (char) c)], false);
			return;
		}

		if (ITmanUtils.indexOf(SCANCODE_CHARS_SHIFT, (char) c) >= 0) {
			LibFreeRDP.sendKeyEvent(sessionID, 160, true);
			LibFreeRDP.sendKeyEvent(sessionID, SCANCODE_KEYS[ITmanUtils.indexOf(SCANCODE_CHARS_SHIFT, (char) c)], true);
			LibFreeRDP.sendKeyEvent(sessionID, SCANCODE_KEYS[ITmanUtils.indexOf(SCANCODE_CHARS_SHIFT, (char) c)], false);
			LibFreeRDP.sendKeyEvent(sessionID, 160, false);
			return;
		}

		LibFreeRDP.sendUnicodeKeyEvent(sessionID, c);
	}

	/**
	 * Presses Ctrl, Alt and Delete in that order and releases them in reverse, so the remote side
	 * sees all three held together.
	 */
	public void sendCtrlAltDel() {
		sendKeyCode(KeyEvent.KEYCODE_CTRL_LEFT, true);
		sendKeyCode(KeyEvent.KEYCODE_ALT_LEFT, true);
		sendKeyCode(KeyEvent.KEYCODE_FORWARD_DEL, true);
		sendKeyCode(KeyEvent.KEYCODE_FORWARD_DEL, false);
		sendKeyCode(KeyEvent.KEYCODE_ALT_LEFT, false);
		sendKeyCode(KeyEvent.KEYCODE_CTRL_LEFT, false);
	}

	/**
	 * Translates Android key codes into the values sendKeyEvent expects. Codes not listed are
	 * dropped silently. Android codes 4 and 111 both map to 27.
	 */
	public void sendKeyCode(int key_code, boolean down) {
		System.out.println("sendKeyCode:"+key_code);

		if (key_code == KeyEvent.KEYCODE_SHIFT_LEFT) {
			System.out.println("LibFREERDP send shift: " + down);
			LibFreeRDP.sendKeyEvent(sessionID, 160, down);
			return;
		}
		if (key_code == KeyEvent.KEYCODE_CTRL_LEFT) {
			LibFreeRDP.sendKeyEvent(sessionID, 162, down);
			return;
		}
		if (key_code == KeyEvent.KEYCODE_ALT_LEFT) {
			LibFreeRDP.sendKeyEvent(sessionID, 164, down);
			return;
		}
		if (key_code == KeyEvent.KEYCODE_FORWARD_DEL) {
			LibFreeRDP.sendKeyEvent(sessionID, 302, down);
			return;
		}
		if (key_code == KeyEvent.KEYCODE_ENTER) {
			LibFreeRDP.sendKeyEvent(sessionID, 13, down);
			return;
		}
		if (key_code == 67) {
			LibFreeRDP.sendKeyEvent(sessionID, 8, down);
			return;
		}
		if (key_code == 61) {
			LibFreeRDP.sendKeyEvent(sessionID, 9, down);
			return;
		}
		if (key_code == 133) {
			LibFreeRDP.sendKeyEvent(sessionID, 114, down);
			return;
		}
		if (key_code == 134) {
			LibFreeRDP.sendKeyEvent(sessionID, 115, down);
			return;
		}
		if (key_code == 135) {
			LibFreeRDP.sendKeyEvent(sessionID, 116, down);
			return;
		}
		if (key_code == 136) {
			LibFreeRDP.sendKeyEvent(sessionID, 117, down);
			return;
		}
		if (key_code == 137) {
			LibFreeRDP.sendKeyEvent(sessionID, 118, down);
			return;
		}
		if (key_code == 138) {
			LibFreeRDP.sendKeyEvent(sessionID, 119, down);
			return;
		}
		if (key_code == 139) {
			LibFreeRDP.sendKeyEvent(sessionID, 120, down);
			return;
		}
		if (key_code == 140) {
			LibFreeRDP.sendKeyEvent(sessionID, 121, down);
			return;
		}
		if (key_code == 141) {
			LibFreeRDP.sendKeyEvent(sessionID, 122, down);
			return;
		}
		if (key_code == 142) {
			LibFreeRDP.sendKeyEvent(sessionID, 123, down);
			return;
		}
		if (key_code == 22) {
			LibFreeRDP.sendKeyEvent(sessionID, 295, down);
			return;
		}
		if (key_code == 21) {
			LibFreeRDP.sendKeyEvent(sessionID, 293, down);
			return;
		}
		if (key_code == 20) {
			LibFreeRDP.sendKeyEvent(sessionID, 296, down);
			return;
		}
		if (key_code == 19) {
			LibFreeRDP.sendKeyEvent(sessionID, 294, down);
			return;
		}
		if (key_code == 92) {
			LibFreeRDP.sendKeyEvent(sessionID, 289, down);
			return;
		}
		if (key_code == 93) {
			LibFreeRDP.sendKeyEvent(sessionID, 290, down);
			return;
		}
		if (key_code == 4) {
			LibFreeRDP.sendKeyEvent(sessionID, 27, down);
			return;
		}
		if (key_code == 124) {
			LibFreeRDP.sendKeyEvent(sessionID, 301, down);
			return;
		}
		if (key_code == 122) {
			LibFreeRDP.sendKeyEvent(sessionID, 292, down);
			return;
		}
		if (key_code == 123) {
			LibFreeRDP.sendKeyEvent(sessionID, 291, down);
			return;
		}
		if (key_code == 131) {
			LibFreeRDP.sendKeyEvent(sessionID, 112, down);
			return;
		}
		if (key_code == 132) {
			LibFreeRDP.sendKeyEvent(sessionID, 113, down);
			return;
		}
		if (key_code == 111) {
			LibFreeRDP.sendKeyEvent(sessionID, 27, down);
			return;
		}
		if (key_code == 117) {
			LibFreeRDP.sendKeyEvent(sessionID, 347, down);
			return;
		}
	}

	/**
	 * If a button is down, this sends its flag without DOWN as the release and clears the state;
	 * otherwise it only moves. buttonNumber 1 selects BUTTON1, and any other value selects
	 * BUTTON2.
	 */
	public void sendMouseUp(int x, int y, int buttonNumber) {
		if (mouseDown) {
			int button;
			if (buttonNumber == 1) {
				button = RDPConnection.MOUSE_FLAG_BUTTON1;
			} else {
				button = RDPConnection.MOUSE_FLAG_BUTTON2;
			}
			LibFreeRDP.sendCursorEvent(sessionID, x, y, 0 | button);
			mouseDown = false;
		} else {
			LibFreeRDP.sendCursorEvent(sessionID, x, y, RDPConnection.MOUSE_FLAG_MOVE);
		}
	}

	/**
	 * A second down while pressed becomes a move, which makes dragging work; otherwise this
	 * presses the button chosen as in sendMouseUp.
	 */
	public void sendMouseDown(int x, int y, int buttonNumber) {
		if (mouseDown) {
			LibFreeRDP.sendCursorEvent(sessionID, x, y, RDPConnection.MOUSE_FLAG_MOVE);
		} else {
			int button;
			if (buttonNumber == 1) {
				button = RDPConnection.MOUSE_FLAG_BUTTON1;
			} else {
				button = RDPConnection.MOUSE_FLAG_BUTTON2;
			}
			LibFreeRDP.sendCursorEvent(sessionID, x, y, RDPConnection.MOUSE_FLAG_DOWN | button);
			mouseDown = true;
		}
	}

	@Override
	public boolean OnGatewayAuthenticate(StringBuilder gatewayUsername, StringBuilder gatewayDomain, StringBuilder gatewayPassword) {
		return true;
	}

	@Override
	public void OnDisconnected(long instance) {
		System.out.println("OnDisconnected");
		// Clears connected before finishing the activity.
		connected = false;
		screen.activity.showMessageAndFinish("Disconnected!");
	}

	@Override
	public void OnDisconnecting(long instance) {
		System.out.println("disconnected");
	}

}
