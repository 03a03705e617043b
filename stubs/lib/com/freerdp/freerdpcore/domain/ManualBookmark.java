// Stands for FreeRDP's Java API (com.freerdp.freerdpcore.domain.ManualBookmark, a bookmark to one host and port, optionally through an RD gateway; no registry serves FreeRDP).
package com.freerdp.freerdpcore.domain;

import java.util.Map;

public class ManualBookmark extends BookmarkBase {
    private String hostname = "";
    private int port = 3389;
    private boolean enableGatewaySettings;
    private GatewaySettings gatewaySettings = new GatewaySettings();
    /** The Hyper-V VM id sent as the pre-connection blob (xfreerdp's /vmconnect option). */
    private String vmConnect;

    public static class GatewaySettings {
        private String hostname = "", username = "", password = "", domain = "";
        private int port = 443;

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setEnableGatewaySettings(boolean enableGatewaySettings) {
        this.enableGatewaySettings = enableGatewaySettings;
    }

    public void setGatewaySettings(GatewaySettings gatewaySettings) {
        this.gatewaySettings = gatewaySettings;
    }

    public void setVmConnect(String vmConnect) {
        this.vmConnect = vmConnect;
    }

    @Override
    public Map<String, String> settings() {
        Map<String, String> s = super.settings();
        s.put("ServerHostname", hostname);
        s.put("ServerPort", "" + port);
        if (enableGatewaySettings) {
            GatewaySettings g = gatewaySettings;
            s.put("GatewayEnabled", "true");
            s.put("GatewayHostname", g.hostname);
            s.put("GatewayPort", "" + g.port);
            s.put("GatewayUsername", g.username);
            s.put("GatewayPassword", g.password);
            s.put("GatewayDomain", g.domain);
        }
        if (vmConnect != null) {
            s.put("SendPreconnectionPdu", "true");
            s.put("PreconnectionBlob", vmConnect);
            s.put("VmConnectMode", "true");
        }
        return s;
    }
}
