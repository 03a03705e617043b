/*
 * Callbacks through which ping runs report their start, each reply or failure, timeouts, errors
 * and end.
 */
package net.garnelia.tools;

public interface PingListener {
	public void started(String host, String ip);
	public void success(PingResponse reply);
	public void failed(String reason);
	public void timeout();
	public void error(String error);
	public void ended();
}
