// Stand-in for a whois server (RFC 3912, TCP port 43): a registry that refers to a registrar's server, or a registrar that holds the records.
package net.garnelia.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers one query line per connection and closes, as whois does. A registry entry names the
 * registrar's whois server; a registrar entry holds the contact and date fields. Queries are kept
 * for the tests to read.
 */
public class WhoisServer {
    public static class Domain {
        public String registrar = "Example Registrar, LLC";
        public String registrarWhois;
        public String created = "1995-08-14T04:00:00Z";
        public String expires = "2030-08-13T04:00:00Z";
        public String registrant = "Garnelia Test Org";
        public String email = "hostmaster@example.test";
        public List<String> nameServers = new ArrayList<>();
    }

    public final Map<String, Domain> domains = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> queries = Collections.synchronizedList(new ArrayList<>());
    /** True for a registry (thin) server, which answers with the registrar's whois server. */
    public final boolean registry;
    private ServerSocket socket;

    public WhoisServer(boolean registry) {
        this.registry = registry;
    }

    public void start(String address, int port) throws IOException {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    answer(client);
                } catch (IOException e) {
                    // closed
                }
            }
        }, "whois-" + address);
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        if (socket != null) socket.close();
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String line = in.readLine();
        if (line == null) return;
        queries.add(line);
        String query = line.trim();
        // A registry query may start with "=" to ask for the exact domain only.
        if (query.startsWith("=")) query = query.substring(1);
        Domain d = domains.get(query.toLowerCase(Locale.ROOT));
        StringBuilder out = new StringBuilder();
        if (d == null) {
            out.append("No match for \"").append(query.toUpperCase(Locale.ROOT)).append("\".\r\n");
        } else if (registry) {
            out.append("   Domain Name: ").append(query.toUpperCase(Locale.ROOT)).append("\r\n");
            out.append("   Registrar WHOIS Server: ").append(d.registrarWhois).append("\r\n");
            out.append("   Registrar: ").append(d.registrar).append("\r\n");
            out.append("   Creation Date: ").append(d.created).append("\r\n");
            out.append("   Registry Expiry Date: ").append(d.expires).append("\r\n");
            for (String ns : d.nameServers) out.append("   Name Server: ").append(ns.toUpperCase(Locale.ROOT)).append("\r\n");
        } else {
            out.append("Domain Name: ").append(query.toLowerCase(Locale.ROOT)).append("\r\n");
            out.append("Registrar: ").append(d.registrar).append("\r\n");
            out.append("Creation Date: ").append(d.created).append("\r\n");
            out.append("Registrar Registration Expiration Date: ").append(d.expires).append("\r\n");
            out.append("Registrant Organization: ").append(d.registrant).append("\r\n");
            out.append("Registrant Email: ").append(d.email).append("\r\n");
            out.append("Admin Email: ").append(d.email).append("\r\n");
            for (String ns : d.nameServers) out.append("Name Server: ").append(ns).append("\r\n");
        }
        OutputStream o = client.getOutputStream();
        o.write(out.toString().getBytes(StandardCharsets.UTF_8));
        o.flush();
    }
}
