/*
 * Runs a ping from a remote agent instead of from this device. startPing opens a tunnel to the
 * agent's port 4153 through TunnelManager, then connects a secure WebSocket to the local end of
 * that tunnel, with the target and settings in the query string. Each JSON message from the agent
 * drives the listener: a message with a success key reports one reply or failure, and a message
 * without it reports the resolved address and the start.
 */
package net.garnelia.tools;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;

import net.garnelia.agents.TunnelManager;
import net.garnelia.utils.ITmanUtils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

public class PingAgent extends Ping
{
	private final String agent;
	private WebSocketClient webSocketClient;

	public PingAgent(String address, int count, int timeout, int size, boolean fragment, String agent)
	{
		super(address, count, timeout, size, fragment);
		this.agent = agent;
	}

	@Override
	public void startPing()
	{
		ITmanUtils.runInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// createTunnel returns the local port that forwards to the agent's port 4153,
					// and the socket URI below uses that port.
					int localPort = TunnelManager.createTunnel(agent, "localhost", 4153, "tcp");
					// A negative count is sent as 1000 pings.
					if (count < 0)
						count = 1000;
					// The timeout is sent multiplied by 1000, so 2 becomes 2000.
					webSocketClient = new WebSocketClient(new URI("wss://localhost:" + localPort + "/ping?host=" + address + "&count=" + count + "&timeout=" + (timeout * 1000) + "&bytes=" + size + "&fragment=" + fragment))
					{
						@Override
						public void onClose(int code, String reason, boolean remote)
						{
							listener.ended();
						}

						@Override
						public void onError(Exception ex)
						{
							listener.failed(ex.toString());
							PingAgent.this.stop();
						}

						@Override
						public void onMessage(String message)
						{
							System.out.println(message);
							JsonObject obj = (JsonObject) JsonParser.parseString(message);
							if(obj.has("success"))
							{
								PingResponse resp = new PingResponse();
								resp.success = obj.get("success").getAsBoolean();
								if(resp.success)
								{
									resp.responseIP = obj.get("ip").getAsString();
									// host may be JSON null, which leaves resolvedHostname unset.
									if(!obj.get("host").isJsonNull())
										resp.resolvedHostname = obj.get("host").getAsString();
									resp.time = obj.get("time").getAsInt();
									resp.bytes = obj.get("size").getAsInt();
									listener.success(resp);
								}
								else
								{
									listener.failed(obj.get("reason").getAsString());
								}
							}
							else
							{
								// Stores the resolved address in the field that getAddress reads.
								ip = obj.get("ip").getAsString();

								listener.started(obj.has("host") ? obj.get("host").getAsString() : null, ip);
							}
						}

						@Override
						public void onOpen(ServerHandshake handshakedata)
						{
							System.out.println("onOpen");
						}
					};
					webSocketClient.setSocketFactory(ITmanUtils.getSSLFactory());
					webSocketClient.connect();
					
					// connect() returns without waiting for the handshake, so started means only
					// that a connection was begun; results arrive through the callbacks.
					started = true;
				}
				catch(Exception e)
				{
					// Failures are printed, reported to the listener and end the run.
					e.printStackTrace();
					listener.failed(e.toString());
					stop();
				}
			}
		});
	}

	@Override
	public void stop()
	{
		super.stop();
		// The agent is told to stop only while the socket is open; the socket is closed in any state.
		if(webSocketClient != null)
		{
			if(webSocketClient.getReadyState() == ReadyState.OPEN)
				webSocketClient.send("stop");
			webSocketClient.close();
		}
	}
}
