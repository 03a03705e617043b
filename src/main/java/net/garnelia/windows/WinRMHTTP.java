package net.garnelia.windows;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP/1.1 over one kept-alive socket, as NTLM needs: the authentication holds for the connection
 * it was made on. Bodies are sent and read by Content-Length.
 */
public class WinRMHTTP implements Serializable {
	private transient Socket socket;
	private transient InputStream in;
	private transient OutputStream out;

	public synchronized WinRMHTTPResponse sendRequest(WinRMHTTPRequest request) throws IOException {
		try {
			if (socket == null || socket.isClosed()) {
				int port = request.url.getPort() == -1 ? request.url.getDefaultPort() : request.url.getPort();
				// kept only once connected: a failed connect must not leave a socket without streams
				Socket connected = new Socket();
				connected.connect(new InetSocketAddress(request.url.getHost(), port), 30000);
				socket = connected;
				in = socket.getInputStream();
				out = socket.getOutputStream();
			}

			StringBuilder head = new StringBuilder();
			String path = request.url.getFile().isEmpty() ? "/" : request.url.getFile();
			head.append(request.method).append(' ').append(path).append(" HTTP/1.1\r\n");
			for (Map.Entry<String, String> header : request.headers.entrySet())
				head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			head.append("\r\n");
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (request.body != null)
				out.write(request.body);
			out.flush();

			WinRMHTTPResponse response = new WinRMHTTPResponse();
			String statusLine = readLine();
			String[] status = statusLine.split(" ", 3);
			response.responseCode = Integer.parseInt(status[1]);
			response.responseMessage = status.length > 2 ? status[2] : "";
			String line;
			while (!(line = readLine()).isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0)
					response.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}

			long length = response.getHeaderFieldInt("Content-Length");
			byte[] body = new byte[length > 0 ? (int) length : 0];
			int read = 0;
			while (read < body.length) {
				int n = in.read(body, read, body.length - read);
				if (n < 0)
					throw new EOFException("Connection closed in response body");
				read += n;
			}
			response.body = body;

			String connection = response.getHeaderField("Connection");
			if (connection != null && connection.equalsIgnoreCase("close"))
				close();
			return response;
		} catch (IOException | RuntimeException e) {
			close();
			throw e;
		}
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				throw new EOFException("Connection closed");
			if (c != '\r')
				line.write(c);
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	public synchronized void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException ignored) {
		}
		socket = null;
	}
}
