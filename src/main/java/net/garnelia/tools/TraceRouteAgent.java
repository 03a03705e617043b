/*
 * Runs a traceroute through a remote agent. start works in a background task: it opens a tunnel to
 * the agent, then connects a TLS WebSocket to the returned local port, passing the target and
 * options as query parameters. Each JSON message without a "success" field carries the resolved
 * target IP and name; each message with one becomes a PingResponse handed to processResponse. stop
 * sets the stopped flag, which is checked before connecting and again on open, so a stop that
 * arrives during setup still ends the connection.
 */
package net.garnelia.tools;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

import net.garnelia.agents.TunnelManager;
import net.garnelia.utils.ITmanUtils;

public class TraceRouteAgent extends TraceRoute {
    final private String agent;
    private WebSocketClient webSocketClient;

    public TraceRouteAgent(String hostname, int maxTTL, int count, int waitTime, boolean resolve, String agent, TraceRouteListener listener) {
        super(hostname, maxTTL, count, waitTime, resolve, listener);
        this.agent = agent;
    }

    @Override
    public void start() {
        // Tunnel setup and connect run off the UI thread. Failures are printed and reported to the
        // listener.
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The returned port becomes the port of the WebSocket URL on localhost.
                    int port = TunnelManager.createTunnel(agent, "localhost", 4153, "tcp" );
                    if (count < 0) count = 1000;
                    String url = "wss://localhost:"+port+"/traceroute?host="+hostname+"&maxttl="+maxTTL+"&wait="+timeout+"&resolve="+resolve;
                    webSocketClient = new WebSocketClient(new URI(url)) {
                        @Override
                        public void onOpen(ServerHandshake handshakedata) {
                            System.out.println("onOpen");
                            // stop may have run while the connection was being made; the socket is
                            // then closed as soon as it opens.
                            if (stopped) {
                                close();
                                return;
                            }
                            started = true;
                            listener.notifyStateChanged();
                        }

                        @Override
                        public void onMessage(String message) {
                            System.out.println(message);
                            // The message is read as a JSON object. One without "success" names
                            // the resolved target.
                            JsonObject jsonObject = (JsonObject) JsonParser.parseString(message);
                            if (!jsonObject.has("success")) {
                                ipAddress = jsonObject.get("ip").getAsString();
                                hostname = jsonObject.get("host").getAsString();
                                listener.notifyStateChanged();
                            } else {
                                PingResponse pingResponse = new PingResponse();
                                pingResponse.success = jsonObject.get("success").getAsBoolean();
                                pingResponse.ttl = jsonObject.get("ttl").getAsInt();
                                // Replies that did not succeed keep only ttl and success. A JSON
                                // null in ip, host or time leaves that field unset.
                                if (pingResponse.success) {
                                    if (!jsonObject.get("ip").isJsonNull()) pingResponse.responseIP = jsonObject.get("ip").getAsString();
                                    if (!jsonObject.get("host").isJsonNull()) pingResponse.resolvedHostname = jsonObject.get("host").getAsString();
                                    if (!jsonObject.get("time").isJsonNull()) pingResponse.time = jsonObject.get("time").getAsFloat();
                                }
                                processResponse(pingResponse);
                            }
                        }

                        @Override
                        public void onClose(int code, String reason, boolean remote){
                            System.out.print(reason);
                            // A close that arrives before any target message, and that stop did
                            // not cause, is reported as an unreachable destination.
                            if (ipAddress == null && !stopped) {
                                listener.error("Traceroute destination does not appear to be reachable.");
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                        }
                    };
                    // The socket factory comes from ITmanUtils.getSSLFactory and must be set
                    // before connect.
                    webSocketClient.setSocketFactory(ITmanUtils.getSSLFactory());
                    // A stop that arrives during setup skips connecting.
                    if (stopped) {
                        return;
                    }
                    webSocketClient.connect();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Setup failures, including tunnel creation, go to the listener as the
                    // exception text.
                    listener.error(e.toString());
                }
            }
        });
    }

    @Override
    public void stop() {
        // Sends "stop" and closes only while the socket is open. In any other state the connection
        // is closed as soon as it opens.
        stopped = true;
        if (webSocketClient != null && webSocketClient.getReadyState() == ReadyState.OPEN) {
            webSocketClient.send("stop");
            webSocketClient.close();
        }
    }
}
