/*
 * Runs a ping through a remote service over a secure WebSocket instead of a local process, feeding
 * the same listener callbacks. startPing connects on a background thread and passes address,
 * count, timeout, size and fragment as query parameters. The first message, the one without a
 * success field, announces the resolved address; each later message is one reply or failure. stop
 * asks the service to stop and closes the socket, which leads to onClose reporting ended or an
 * error.
 */
package net.garnelia.tools;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;

import org.java_websocket.enums.ReadyState;

import net.garnelia.utils.ITmanUtils;

import org.java_websocket.handshake.ServerHandshake;

import org.java_websocket.client.WebSocketClient;

public class PingPublic extends Ping {
    private WebSocketClient webSocketClient;

    public PingPublic(String address, int count, int timeout, int size, boolean fragment) {
        super(address, count, timeout, size, fragment);
    }

    @Override
    public void startPing() {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // A negative count is replaced by 1000 pings before it is sent.
                    if(count < 0) {
                        count = 1000;
                    }

                    // The address is URL-encoded, and timeout is sent multiplied by 1000, e.g. 2
                    // becomes 2000.
                    webSocketClient = new WebSocketClient(new URI("wss://monitor.example/ping?host=" + URLEncoder.encode(address, "UTF-8") + "&count=" + count + "&timeout=" + (timeout * 1000) + "&size=" + size + "&fragment=" + fragment)) {
                        @Override
                        public void onOpen(ServerHandshake handshakedata) {
                            System.out.println("onOpen");
                        }

                        @Override
                        public void onMessage(String message) {
                            System.out.println(message);

                            JsonObject result = (JsonObject)JsonParser.parseString(message);

                            // A start message may lack a host, which then reaches started as null;
                            // the ip stored here is what onClose later checks.
                            if(!result.has("success")) {
                                ip = result.get("ip").getAsString();
                                listener.started(result.has("host") ? result.get("host").getAsString() : null, ip);
                            } else {
                                PingResponse pingResponse = new PingResponse();

                                pingResponse.success = result.get("success").getAsBoolean();
                                if(pingResponse.success) {
                                    pingResponse.responseIP = result.get("ip").getAsString();
                                    // On success host may be JSON null when no name is known, and
                                    // resolvedHostname then stays unset; time is read as a whole
                                    // number.
                                    if(!result.get("host").isJsonNull()) {
                                        pingResponse.resolvedHostname = result.get("host").getAsString();
                                    }
                                    pingResponse.time = result.get("time").getAsInt();
                                    pingResponse.bytes = result.get("size").getAsInt();

                                    listener.success(pingResponse);
                                } else {
                                    listener.failed(result.get("reason").getAsString());
                                }
                            }
                        }

                        @Override
                        public void onClose(int code, String reason, boolean remote) {
                            System.out.print(reason);
                            // ip is set only by a start message here, so a close with ip still
                            // null is reported as an unreachable destination instead of ended.
                            if(ip == null) {
                                listener.error("Ping destination does not appear to be reachable.");
                            } else {
                                listener.ended();
                            }
                        }

                        @Override
                        public void onError(Exception ex) {
                            ex.printStackTrace();
                        }
                    };

                    // The socket factory is set before connect so the TLS connection uses it.
                    webSocketClient.setSocketFactory(ITmanUtils.getSSLFactory());
                    webSocketClient.connect();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void stop() {
        super.stop();

        if(webSocketClient != null) {
            // Sending is limited to an open socket; close runs either way and ends in onClose.
            if(webSocketClient.getReadyState() == ReadyState.OPEN) {
                webSocketClient.send("stop");
            }
            webSocketClient.close();
        }
    }
}
