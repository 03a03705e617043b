/*
 * Traces the route to a host from the device itself. start() hands work to
 * ITmanUtils.runInBackground, which resolves the hostname to its first IPv4 address, sends a
 * one-off probe whose reply fills maxHops and bytes, then calls sendPing(1). Each sendPing starts
 * a PingDirect for one TTL, and that probe's callback picks the next step: TTL + 1 after an
 * exceeded reply, timeout or failure below maxTTL; otherwise the round ends, then restarts at TTL
 * 1 or finishes once count reaches zero. Callbacks read the shared stopped and isPaused flags
 * before each step, and a paused chain parks its next TTL in pausedTTL for resume().
 */
package net.garnelia.tools;

import java.net.InetAddress;
import java.net.UnknownHostException;

import net.garnelia.utils.ITmanUtils;

public class TraceRouteDirect extends TraceRoute {
    /**
     * Holds the newest probe only: each sendPing replaces it, so stop() reaches just the probe in
     * flight.
     */
    private PingDirect ping;

    public TraceRouteDirect(String hostname, int maxTTL, int count, int timeout, boolean resolve, TraceRouteListener listener) {
        super(hostname, maxTTL, count, timeout, resolve, listener);
    }

    @Override
    public void resume() {
        // The parked TTL is read and cleared under the same monitor sendPing uses to park it, so a
        // second resume() reads -1 and one stored TTL is sent at most once.
        int ttl;
        synchronized (this) {
            super.resume();
            ttl = pausedTTL;
            pausedTTL = -1;
        }
        // Sends the TTL that sendPing stored in pausedTTL when it found the trace paused, if one
        // has been stored yet. Otherwise the running probe chain continues by itself.
        if (ttl > 0) {
            sendPing(ttl);
        }
    }

    @Override
    public void start() {
        ITmanUtils.runInBackground(500, new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress[] addresses = InetAddress.getAllByName(hostname);
                    // Takes the first address that passes the IPv4 check and ignores the rest; a
                    // host with only IPv6 addresses leaves ipAddress unassigned by this loop,
                    // which the null check reports.
                    for (int i=0; i<addresses.length; i++) {
                        if (ITmanUtils.isIPv4Address(addresses[i].getHostAddress())) {
                            ipAddress = addresses[i].getHostAddress();
                            break;
                        }
                    }
                    if (ipAddress == null) {
                        listener.error("Hostname could not be resolved");
                        return;
                    }

                    // Its success callback only records maxHops from the reply's ttl and bytes for
                    // the header row; its failed, ended and timeout callbacks do nothing.
                    ping = new PingDirect(ipAddress, 1, 1, -1, true);
                    ping.setListener(new PingListener() {
                        String destIP;
                        @Override
                        public void started(String message, String _destIP) {
                            destIP = _destIP;
                            listener.notifyStateChanged();
                        }

                        @Override
                        public void error(String message) {
                            listener.error("Error connecting to hostname: " + message);
                        }

                        @Override
                        public void success(PingResponse pingResponse) {
                            maxHops = pingResponse.ttl;
                            bytes = pingResponse.bytes;
                            listener.notifyStateChanged();
                        }

                        @Override
                        public void failed(String message) {

                        }

                        @Override
                        public void ended() {

                        }

                        @Override
                        public void timeout() {

                        }
                    });
                    ping.startPing();
                    // The chain starts right after the one-off probe is launched, without waiting
                    // for its reply.
                    sendPing(1);
                }
                catch(UnknownHostException e) {
                    listener.error("Hostname could not be resolved");
                }
            }
        });
    }

    /**
     * The probe's callbacks call sendPing again, for the next TTL or for TTL 1 of the next round,
     * so the whole trace is a chain driven from those callbacks. started is set before the pause
     * check.
     */
    private void sendPing(int ttl) {
        started = true;
        // If paused, the TTL is parked instead of sent and the chain halts until resume() sends
        // it.
        synchronized (this) {
            if (isPaused) {
                pausedTTL = ttl;
                return;
            }
        }
        ping = new PingDirect(ipAddress, count, timeout, ttl);
        ping.setListener(new PingListener() {
            String destIP;

            @Override
            public void started(String message, String _destIP) {
                destIP = _destIP;
                listener.notifyStateChanged();
            }

            @Override
            public void error(String message) {
                System.out.println("ERROR ERROR " + message);
            }

            @Override
            public void ended() {
                System.out.println("TRACEROUTE ENDED");
            }

            @Override
            public void success(final PingResponse pingResponse) {
                // Stamps the reply with the TTL this probe was sent with, so processResponse gets
                // the hop number.
                pingResponse.ttl = ttl;
                processResponse(pingResponse);

                try{
                    Thread.sleep(700);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Parsed as (exceeded && ttl != maxTTL) || stopped. Exceeded at ttl 5 with maxTTL
                // 64 sends ttl 6; a stop ends the chain; any other reply, such as the destination
                // answering, ends the round.
                if (pingResponse.exceeded && ttl != maxTTL || stopped) {
                    if (!stopped) {
                        sendPing(ttl + 1);
                    }
                    return;
                }

                // Only a positive count is decremented, so a negative count never reaches 0 and
                // rounds repeat until stop(). With count 2, the first round leaves 1 and restarts
                // at TTL 1; the second leaves 0 and only notifies.
                if (count > 0) {
                    count--;
                }
                if (count != 0) {
                    sendPing(1);
                }
                else {
                    listener.notifyStateChanged();
                }
            }

            @Override
            public void timeout() {
                // Adds a placeholder Hop only while the list is shorter than this TTL, so a silent
                // hop gets a row in the first round and later rounds append none.
                if (hops.size() < ttl) {
                    hops.add(new Hop());
                }
                listener.notifyUpdate();
                try{
                    Thread.sleep(400);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // At maxTTL an unanswered probe ends the round with the same count handling as
                // success; below it the chain moves to ttl + 1 unless stopped.
                if (ttl == maxTTL || stopped) {
                    if (!stopped) {
                        if (count > 0) {
                            count--;
                        }
                        if (count != 0) {
                            sendPing(1);
                        }
                        else {
                            listener.notifyStateChanged();
                        }
                    }
                }
                else if (!stopped) {
                    sendPing(ttl + 1);
                }
            }

            @Override
            public void failed(String message) {
                if (hops.size() < ttl) {
                    hops.add(new Hop());
                }
                listener.notifyUpdate();
                try{
                    Thread.sleep(400);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (ttl == maxTTL || stopped) {
                    if (!stopped) {
                        if (count > 0) {
                            count--;
                        }
                        if (count != 0) {
                            sendPing(1);
                        }
                        else {
                            listener.notifyStateChanged();
                        }
                    }
                }
                else if (!stopped) {
                    sendPing(ttl + 1);
                }

            }
        });
        ping.startTrace();
    }

    @Override
    public void stop() {
        // Set first because every callback checks it before scheduling another probe.
        stopped = true;
        if (ping != null) {
            ping.stop();
        }
    }
}
