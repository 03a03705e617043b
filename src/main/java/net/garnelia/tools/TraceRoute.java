/*
 * Holds the settings and collected results of one traceroute run. Subclasses supply start and
 * stop, and pass each probe reply to processResponse. processResponse runs on the UI thread of
 * GarneLiaApp.currentActivity: it files the reply under its hop by TTL, then under its responding
 * IP within that hop, then calls listener.notifyUpdate. pause and resume only toggle a flag.
 */
package net.garnelia.tools;

import java.util.ArrayList;
import java.util.List;

import net.garnelia.GarneLiaApp;

public abstract class TraceRoute {
    public String hostname;
    public int maxHops;
    public int bytes;
    public int timeout;
    public int count;
    public String ipAddress;
    public boolean resolve;
    public int maxTTL;
    public int pausedTTL = -1;
    public List<Hop> hops = new ArrayList<Hop>();
    protected TraceRouteListener listener;
    public boolean isPaused = false;
    public boolean isPaused() {
        // The run counts as paused only once pausedTTL has been set above its -1 default.
        return isPaused && pausedTTL > 0;
    }
    public boolean started = false;
    public boolean isStarted() {
        return started;
    }
    public boolean stopped = false;

    public TraceRoute(String hostname,
                      int maxTTL,
                      int count,
                      int waitTime,
                      boolean resolve,
                      TraceRouteListener listener) {
        this.hostname = hostname;
        this.maxTTL = maxTTL;
        this.count = count;
        this.timeout = waitTime;
        this.resolve = resolve;
        this.listener = listener;
    }

    public abstract void start();

    public abstract void stop();

    public void pause() {
        isPaused = true;
    }

    public void resume() {
        isPaused = false;
    }

    public void processResponse(PingResponse pingResponse) {
        GarneLiaApp.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hop n is kept at index n - 1, and a Hop is appended when the list holds fewer
                // than ttl entries.
                int hop = pingResponse.ttl;
                if (hops.size() < hop) hops.add(new Hop());
                Hop currentHop = hops.get(hop - 1);
                if (pingResponse.responseIP != null) {
                    // hosts and hostResponses are parallel lists: the IP's index in hosts picks
                    // its HostResponse, and a new IP is added to both together. Replies with no
                    // responding IP add nothing, but they still notify the listener.
                    int idx = currentHop.hosts.indexOf(pingResponse.responseIP);
                    if (idx < 0) {
                        HostResponse hostResponse = new HostResponse();
                        currentHop.hosts.add(pingResponse.responseIP);
                        hostResponse.pingResponses.add(pingResponse);
                        currentHop.hostResponses.add(hostResponse);
                    } else {
                        currentHop.hostResponses.get(idx).pingResponses.add(pingResponse);
                    }
                }
                listener.notifyUpdate();
            }
        });
    }
}
