/*
 * Runs the traceroute on a remote service over a TLS WebSocket instead of probing from the device.
 * start() builds the request URL from hostname, maxTTL, timeout and resolve and connects from a
 * background task; each incoming JSON message is an error, a hop result passed to processResponse,
 * or the destination's ip and host. The shared stopped flag is checked before connecting and again
 * in onOpen.
 */
package net.garnelia.tools;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.enums.ReadyState;

import net.garnelia.utils.ITmanUtils;

import org.java_websocket.handshake.ServerHandshake;

import org.java_websocket.client.WebSocketClient;

public class TraceRoutePublic extends TraceRoute {
    /**
     * Built anew by each start(); stop() reads it to send "stop" while the socket is open.
     */
    public WebSocketClient webSocketClient;

    public TraceRoutePublic(String hostname, int maxTTL, int count, int timeout, boolean resolve, TraceRouteListener listener) {
        super(hostname, maxTTL, count, timeout, resolve, listener);
    }

    @Override
    public void start() {
        stopped = false;
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // A negative count becomes 1000; count is not part of the request URL.
                    if (count < 0) {
                        count = 1000;
                    }
                    webSocketClient = new WebSocketClient(new URI("wss://monitor.example/traceroute?host=" + hostname + "&maxttl=" + maxTTL + "&wait=" + timeout + "&resolve=" + resolve)) {
                        @Override
                        public void onOpen(ServerHandshake handshakedata) {
                            System.out.println("onOpen");
                            // started is set only after this check, so a trace stopped while
                            // connecting never reports as started.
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
                            // Messages are JSON objects of three kinds, told apart by their keys:
                            // "error", "success", or neither.
                            JsonObject jsonObject = (JsonObject) JsonParser.parseString(message);
                            PingResponse pingResponse = new PingResponse();
                            if (jsonObject.has("error")) {
                                listener.error(jsonObject.get("error").getAsString());
                            } else if (jsonObject.has("success")) {
                                // For success false only ttl is read, so an unanswered hop still
                                // reaches processResponse with its TTL; "ip" and "host" may be
                                // JSON null and are then left unset.
                                pingResponse.success = jsonObject.get("success").getAsBoolean();
                                pingResponse.ttl = jsonObject.get("ttl").getAsInt();
                                if (pingResponse.success) {
                                    if (!jsonObject.get("ip").isJsonNull()) {
                                        pingResponse.responseIP = jsonObject.get("ip").getAsString();
                                    }
                                    if (!jsonObject.get("host").isJsonNull()) {
                                        pingResponse.resolvedHostname = jsonObject.get("host").getAsString();
                                    }
                                    pingResponse.time = jsonObject.get("time").getAsFloat();
                                }
                                processResponse(pingResponse);
                            } else {
                                // A message with neither key names the destination: its ip becomes
                                // ipAddress and its host replaces hostname, both shown in the
                                // list's header row.
                                ipAddress = jsonObject.get("ip").getAsString();
                                hostname = jsonObject.get("host").getAsString();
                                listener.notifyStateChanged();
                            }

                        }

                        @Override
                        public void onClose(int code, String reason, boolean remote) {
                            System.out.print(reason);
                            // ipAddress is set only by the destination message, so a close before
                            // one arrives, without stop(), is reported as unreachable.
                            if (ipAddress == null && !stopped) {
                                listener.error("Traceroute destination does not appear to be reachable.");
                            }
                        }

                        @Override
                        public void onError(Exception ex) {
                            ex.printStackTrace();
                        }
                    };
                    SSLContext sslContext = null;
                    try {
                        // init with null managers uses the default key and trust managers. If TLS
                        // is unavailable, sslContext stays null and getSocketFactory throws, which
                        // the outer catch reports through listener.error.
                        sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, null, null);
                    } catch (NoSuchAlgorithmException | KeyManagementException e) {
                        e.printStackTrace();
                    }
                    SSLSocketFactory factory = sslContext.getSocketFactory();

                    webSocketClient.setSocketFactory(factory);
                    // Re-checked after the client is built, so a stop() during setup skips
                    // connecting.
                    if (stopped) {
                        return;
                    }
                    webSocketClient.connect();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    listener.error(e1.toString());
                }
            }
        });
    }

    @Override
    public void stop() {
        // "stop" and close are sent only on an open socket. In any other state the connection is
        // closed as soon as it opens.
        stopped = true;
        if (webSocketClient != null && webSocketClient.getReadyState() == ReadyState.OPEN) {
            webSocketClient.send("stop");
            webSocketClient.close();
        }
    }
}
