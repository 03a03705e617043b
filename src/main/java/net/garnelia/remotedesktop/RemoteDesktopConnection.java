/*
 * Defines the contract between the screen and a protocol session: set the view and server info,
 * connect, send keyboard and mouse input, then close.
 */
package net.garnelia.remotedesktop;

import net.garnelia.services.Service;

public interface RemoteDesktopConnection {
	void setServerInfo(Service serverInfo);
	void connect();
	void close();
	void sendChar(int c);
	void sendKeyCode(int key_code, boolean down);
	void sendMouseDown(int x, int y, int buttonNumber);
	void sendMouseUp(int x, int y, int buttonNumber);
	void sendCtrlAltDel();

	void setView(RemoteDesktopScreenView screen);
}
