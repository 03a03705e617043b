package net.garnelia.redfish.ilo;

import java.io.ByteArrayOutputStream;

/**
 * State of one iLO console stream: the connection it belongs to, the colour cache of the video
 * decoder and the video bytes received since the stream started.
 */
public class HpIloConsoleState {
    public HpIloConsoleConnection connection;
    public HpIloConsoleColorCache colorCache = new HpIloConsoleColorCache();
    public final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    public int messages = 0;

    /**
     * Takes one binary message of the video stream after the authentication reply.
     */
    public void process(byte[] data) {
        if (messages == 0)
            colorCache.reset();
        messages++;
        stream.write(data, 0, data.length);
    }
}
