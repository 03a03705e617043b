/*
 * Terminal connection to a local /system/bin/sh login shell started on a background thread.
 * connect starts the process, publishes its streams, signals the listener and pipes output through
 * the inherited pipeStream. write echoes each chunk to the listener before sending it to the
 * shell's input. The closed flag and p are guarded by the object lock, so a close that arrives
 * before the process exists still destroys it once started.
 */
package net.garnelia.terminal;

import java.io.InputStream;
import java.io.OutputStream;

public class ConsoleConnection extends TerminalConnection {
	public Process p;
	public InputStream in;
	public OutputStream out;
	private boolean closed;

	@Override
	public void write(byte data[]) {
		try {
			listener.received(data, 0, data.length);
			this.out.write(data);
			this.out.flush();
		}
		catch (Exception e) {
			notifyError(e.toString());
		}
	}

	@Override
	public void close() {
		super.close();
		synchronized (this) {
			closed = true;
			if (p != null) {
				p.destroy();
			}
		}
	}

	@Override
	public void connect() {
		new Thread() {
			public void run() {
				try {
					// -li starts an interactive login shell, and stderr is merged into stdout so
					// pipeStream reads both.
					ProcessBuilder pb = new ProcessBuilder().command("/system/bin/sh", "-li").redirectErrorStream(true);

					pb.environment().put("PS1", "${PWD:-?} # ");
					pb.environment().put("SHELL", "/system/bin/sh");
					pb.environment().put("TERM", termType);
					pb.environment().put("_", "set");
					pb.environment().put("PATH", "/sbin:/vendor/bin:/system/sbin:/system/bin:/system/xbin");

					Process started = pb.start();
					synchronized (ConsoleConnection.this) {
						p = started;
						if (closed) {
							p.destroy();
							return;
						}
					}

					in = p.getInputStream();
					out = p.getOutputStream();
					listener.connected();

					pipeStream(in);
				}
				catch (Exception e) {
					notifyError(e.toString());
				}
			};
		}.start();
	}

	@Override
	public void setSize(int screenColumns, int screenRows) {
		// The local shell is not resized.
	}
}
