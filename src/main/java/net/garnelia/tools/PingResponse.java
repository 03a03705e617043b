/*
 * Holds one ping reply or failure: address, name, size, sequence, ttl, time and status flags.
 */
package net.garnelia.tools;

public class PingResponse {
    public String responseIP, resolvedHostname, failed;
    public int bytes, seq, ttl;
    public long date;
    public float time;
    public boolean isFailed = false, success, exceeded;

    @Override
    public String toString() {
        return bytes + " bytes from " + responseIP + " at " + time;
    }
}
