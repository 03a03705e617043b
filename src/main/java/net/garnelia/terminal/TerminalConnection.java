/*
 * Base for terminal connections, holding the listener, the shared ended flag, the terminal size
 * and type, and one writer thread for writes made from the main thread. notifyDisconnected and
 * notifyError are synchronized and check ended first, so at most one of them reaches the listener
 * per connection. pipeStream copies an input stream to the listener on its own thread until ended
 * is set.
 */
package net.garnelia.terminal;

import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.garnelia.services.Service;

public abstract class TerminalConnection {
    protected TerminalConnectionListener listener;
    /**
     * Set by close, by both notify methods and by subclasses; every reader and polling loop stops
     * on it.
     */
    protected boolean ended = false;
    protected int width = 80, height=40;
    public String termType = "XTERM";
    public Service serverInfo;
    /** One thread at a time writes what the main thread hands on, so keys go out in the order typed. */
    protected final ThreadPoolExecutor writer = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public void close() {
        this.ended = true;
    }
    public abstract void connect();

    public synchronized void notifyDisconnected() {
        if(!ended) {
            ended = true;
            listener.disconnected();
        }
    }

    public synchronized void notifyError(String error) {
        if(!ended) {
            ended = true;
            listener.error(error);
        }
    }

    public abstract void write(byte[] bytes);

    /**
     * A read of -1 reports the disconnect, and the ended flag that this sets then stops the loop.
     */
    public void pipeStream(final InputStream in) {
        new Thread() {
            public void run() {
                try {
                    byte[] buf = new byte[1024];
                    while(!ended) {
                        int count = in.read(buf, 0, 1024);
                        if(count > 0) {
                            listener.received(buf, 0, count);
                        } else if(count < 0) {
                            notifyDisconnected();
                        } else {
                            Thread.sleep(100);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(e.toString());
                }
            }
        }.start();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setListener(TerminalConnectionListener listener) {
        this.listener = listener;
    }
}
