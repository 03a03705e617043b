/*
 * Runs a telnet session over a plain socket, optionally through a TunnelManager tunnel, on one
 * background thread that reads the socket and passes each chunk to parseData. parseData answers
 * option negotiation itself, accepting only terminal type, speed, environment, window size and
 * echo. It forwards the text between commands to the listener. It also sends the login and
 * password fields once each when the text ends in a login: or password: prompt. Size changes are
 * pushed to the server as NAWS sub-negotiations, and writes made from the main thread go through
 * the base class's writer thread.
 */
package net.garnelia.terminal;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.garnelia.agents.TunnelManager;
import net.garnelia.services.Service;

public class TelnetConnection extends TerminalConnection {

    private final String hostname;
    /**
     * These are this class's own copies of the terminal size, used in every NAWS message; they
     * default to 80 by 40 until setSize is called.
     */
    private int port, width = 80, height = 40;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    /**
     * Set by the caller before connect to log in automatically; when null, the prompts are left to
     * the user.
     */
    public String login, password;
    /**
     * Ensure each credential is sent at most once per connection.
     */
    private boolean sentLogin, sentPassword;

    /**
     * Telnet protocol bytes, with commands stored as signed Java bytes so they compare directly
     * with buf[i]: IAC 255 becomes -1 and SE 240 becomes -16.
     */
    private static final int
        YES = 1,
        NO = 0,
        // sub-negotiation qualifiers
        IS = 0,
        SEND = 1,
        NEGOTIATE = 1,
        SERVER = 2,
        CLIENT = 4,

        // commands, as signed bytes
        IAC = -1,
        DONT = -2,
        DO = -3,
        WONT = -4,
        WILL = -5,
        SB = -6,
        GA = -7,
        EL = -8,
        EC = -9,
        AYT = -10,
        AO = -11,
        IP = -12,
        BRK = -13,
        DM = -14,
        NOP = -15,
        SE = -16,

        // options
        BINARY = 0,
        ECHO = 1,
        RCP = 2,
        SGA = 3,
        NAMS = 4,
        STATUS = 5,
        TM = 6,
        RCTE = 7,
        NAOL = 8,
        NAOP = 9,
        NAOCRD = 10,
        NAOHTS = 11,
        NAOHTD = 12,
        NAOFFD = 13,
        NAOVTS = 14,
        NAOVTD = 15,
        NAOLFD = 16,
        XASCII = 17,
        LOGOUT = 18,
        BM = 19,
        DET = 20,
        SUPDUP = 21,
        SUPDUPOUTPUT = 22,
        SNDLOC = 23,
        TTYPE = 24,
        EOR = 25,
        TUID = 26,
        OUTMRK = 27,
        TTYLOC = 28,
        T_3270REGIME = 29,
        X3PAD = 30,
        NAWS = 31,
        TSPEED = 32,
        LFLOW = 33,
        LINEMODE = 34,
        XDISPLOC = 35,
        OLD_ENVIRON = 36,
        AUTHENTICATION = 37,
        ENCRYPT = 38,
        NEW_ENVIRON = 39,
        EXOPL = -1,

        OPTIONS = 256;

    public TelnetConnection(String hostName, int port) {
        this.hostname = hostName;
        this.port = port;
        // Zero means no port was given, so the telnet default 23 is used.
        if(this.port == 0) this.port = 23;
    }

    /**
     * Runs on the connect thread until ended; a read of -1 means the server closed, which sets
     * ended and tells the listener it disconnected. Any exception, including the one a blocked
     * read throws when close() shuts the socket, goes to listener.error.
     */
    private void readInput() {
        try {
            byte[] buf = new byte[4000];
            while(!ended) {
                int count = in.read(buf);
                if(count > 0) {
                    parseData(buf, count);
                } else if(count < 0) {
                    ended = true;
                } else {
                    // A zero-byte read waits 100 ms before trying again.
                    Thread.sleep(100);
                }
            }
            listener.disconnected();
        } catch (Exception e) {
            e.printStackTrace();
            listener.error(e.toString());
        }
    }

    @Override
    public void close() {
        super.close();
        if(socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void connect() {
        new Thread() {
            @Override
            public void run() {
                try {
                    int port = TelnetConnection.this.port;
                    String hostname = TelnetConnection.this.hostname;
                    if(serverInfo != null && serverInfo.hasProperty("Agent")) {
                        // The tunnel's local port replaces the remote port, and the socket then
                        // goes to localhost.
                        port = TunnelManager.createTunnel(serverInfo.getStringProperty("Agent"), TelnetConnection.this.hostname, TelnetConnection.this.port, "tcp");
                        hostname = "localhost";
                    }
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(hostname, port), 30000);
                    in = socket.getInputStream();
                    out = socket.getOutputStream();

                    listener.connected();
                    byte[] empty = new byte[]{};
                    // The empty array carries no bytes; it only flushes the new stream.
                    write(empty);
                    // From here the connect thread is the reader and stays in readInput until the
                    // connection ends.
                    readInput();
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.error(e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Walks the count bytes once: zero bytes are skipped, IAC starts a command that is consumed
     * here, and any other byte starts a run of text that lasts until the next IAC or zero byte.
     * Bytes ahead of i are read without a check against count, so each command must arrive whole
     * within one read.
     */
    public void parseData(byte[] buf, int count) {
        // Prints every raw chunk to standard output.
        System.out.println("Parsing:"+new String(buf, 0, count));
        for (int i = 0; i < count; i++) {
            switch (buf[i]) {
                case 0:
                    break;
                case IAC:
                    int cmd = buf[++i];
                    switch (cmd) {
                        case DO:
                        case DONT:
                        case WILL:
                        case WONT:
                            int opt = buf[++i];
                            int verb = (cmd == DO || cmd == DONT) ? DO : WILL; // are we acknowledging or responding
                            boolean accept = (cmd == DO || cmd == WILL);  // are we accepting or rejecting option

                            // Any other option is refused whatever the server asked; for example,
                            // IAC DO BINARY is answered with IAC WONT BINARY.
                            if(!(opt == TTYPE || opt == TSPEED || opt == NEW_ENVIRON || opt == NAWS || opt == ECHO))
                                accept = false;

                            // DO or DONT is answered with WILL or WONT, and WILL or WONT with DO
                            // or DONT; for example, IAC DO NAWS (FF FD 1F) gets IAC WILL NAWS (FF
                            // FB 1F).
                            if (verb == DO) {
                                write(new byte[]{(byte) IAC, (byte) (accept ? WILL : WONT), (byte) opt});
                            } else {
                                write(new byte[]{(byte) IAC, (byte) (accept ? DO : DONT), (byte) opt});
                            }

                            // Every NAWS negotiation, even a refusal, is followed by the current
                            // size.
                            if(opt == NAWS) setSize(width, height);
                            break;
                        // A sub-negotiation carries the option and then a qualifier byte; a SEND
                        // request followed directly by IAC SE gets a reply, while IS blocks are
                        // skipped.
                        case SB:
                            opt = buf[++i];
                            int whichWay = buf[++i];
                            if(whichWay == IS) {
                                while(buf[i+1] != IAC && buf[i+2] == SE) {
                                    i++;
                                }
                                if(buf[i+1] == IAC) i += 2;
                            } else if(whichWay == SEND) {
                                if(buf[i+1] == IAC && buf[i+2] == SE) {
                                    i += 2;
                                    if(opt == TTYPE) {
                                        // The terminal type goes out as IAC SB TTYPE IS, then the
                                        // text of termType, then IAC SE, in three writes.
                                        write(new byte[]{IAC, SB, TTYPE, IS});
                                        write(termType.getBytes());
                                        write(new byte[]{IAC, SE});
                                    }
                                    if(opt == TSPEED) {
                                        // Reports 38400 as both the transmit and receive speed, in
                                        // the transmit,receive text form.
                                        write(new byte[]{IAC, SB, TSPEED, IS, '3', '8', '4', '0', '0', ',', '3', '8', '4', '0', '0', IAC, SE});
                                    }
                                    if(opt == NEW_ENVIRON) {
                                        // Answers with an empty IS list, so no variables are sent.
                                        write(new byte[]{IAC, SB, NEW_ENVIRON, IS});
                                        write(new byte[]{IAC, SE});
                                    }
                                    if(opt == NAWS) {
                                        // Each dimension goes as two bytes, high byte first; for
                                        // example, width 80 becomes 0, 80 and height 300 becomes
                                        // 1, 44.
                                        byte[] buf3 = new byte[] { IAC, SB, NAWS, (byte)(width >> 8), (byte)(width & 0xff), (byte)(height >> 8), (byte)(height & 0xff), IAC, SE};
                                        write(buf3);
                                    }
                                }
                            }
                            break;
                        default:
                            // the byte following any other command is skipped as well
                            i++;
                            break;
                    }
                    break;
                default:
                    // length scans forward to the byte that ends this run of text, or to count.
                    int length = i;
                    while(length < count && (buf[length] != IAC && buf[length] != 0)) {
                        length++;
                    }
                    String data = new String(buf, i, length-i);
                    // The text is passed on as raw bytes; data is decoded only for the prompt
                    // checks below.
                    listener.received(buf, i, length-i);

                    // The run of text is trimmed and lowercased, so a chunk such as "myhost Login:
                    // " matches and sends the login followed by a newline.
                    if(data.toLowerCase().trim().endsWith("login:") && !sentLogin && login != null) {
                        sentLogin = true;
                        write((login+"\n").getBytes());
                    }

                    // The password is sent the same way, once, after a run of text that ends in
                    // password:.
                    if(data.toLowerCase().trim().endsWith("password:") && !sentPassword && password != null) {
                        sentPassword = true;
                        write((password+"\n").getBytes());
                    }

                    // continue with the byte that ended the text
                    i = length - 1;
                    break;
            }
        }
    }

    @Override
    public void setSize(int width, int height) {
        // These fields are updated without calling the base class's setSize, so the base width and
        // height keep their old values.
        this.width = width;
        this.height = height;
        // Sent at once whether or not NAWS was negotiated; before the socket opens, out is null
        // and write drops it.
        write(new byte[]{IAC, SB, NAWS, (byte)(width >> 8), (byte)(width & 0xff), (byte)(height >> 8), (byte)(height & 0xff), IAC, SE});
    }

    @Override
    public void write(byte[] bytes) {
        // Before the socket is open, out is null and the bytes are dropped.
        if(out != null) {
            // As in the SSH connection, a write from the main thread is queued to the writer
            // thread, and a write from any other thread runs inline.
            if(Looper.getMainLooper().equals(Looper.myLooper())) {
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
