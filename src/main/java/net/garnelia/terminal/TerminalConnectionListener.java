/*
 * Callbacks a connection uses to deliver output, report connect, disconnect and errors, and ask
 * the user for text or confirmation.
 */
package net.garnelia.terminal;

public interface TerminalConnectionListener {
    void received(byte[] buffer, int offset, int len);
    void disconnected();
    void error(String error);
    void connected();
    boolean inputDialogConfirm(String message);
    String inputDialog(String message, boolean user);
    boolean acceptKey(String host, int port, String algo, byte[] hostKey);
}
