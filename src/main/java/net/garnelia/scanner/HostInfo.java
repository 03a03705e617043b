/*
 * Holds what a network scan learned about one host: its address, names, vendor data and a
 * case-insensitive list of discovered service names. A host is usually built from a ping response,
 * which supplies the IP and, when present, the resolved name; services are then added one at a
 * time. compareTo orders hosts numerically by address so results can be sorted. The per-service
 * lookups delegate to static HostScanner methods.
 */
package net.garnelia.scanner;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import net.garnelia.tools.PingResponse;
import net.garnelia.utils.ITmanUtils;

public class HostInfo implements Serializable, Comparable<HostInfo> {
    public String displayName;
    ArrayList<String> foundServices;
    public String hostname;
    public String ipAddress;
    public String mac;
    public String manufacturer;
    public String netBiosDomain;
    public String netBiosName;

    public HostInfo() {
        this.ipAddress = null;
        this.hostname = null;
        this.netBiosDomain = null;
        this.netBiosName = null;
        this.displayName = null;
        this.manufacturer = null;
        this.mac = null;
        this.foundServices = new ArrayList<>();
    }

    public HostInfo(PingResponse pingResponse) {
        this.ipAddress = pingResponse.responseIP;
        // When the ping gave no name, a reverse lookup through InetAddress is tried. getHostName
        // returns the address text itself when no name is found, and the check below then turns
        // that into null.
        if (pingResponse.resolvedHostname == null) {
            try {
                this.hostname = InetAddress.getByName(this.ipAddress).getHostName();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        } else {
            this.hostname = pingResponse.resolvedHostname;
        }
        // A hostname equal to the IP adds nothing, so it is cleared, and getName moves on to the
        // NetBIOS or display name.
        if (this.hostname.equals(this.ipAddress)) {
            this.hostname = null;
        }
        this.netBiosDomain = null;
        this.netBiosName = null;
        this.displayName = null;
        this.foundServices = new ArrayList<>();
    }

    /**
     * Keeps one entry per service name regardless of case, with one extra rule: ARD covers VNC.
     * With ["vnc"], adding "ARD" removes "vnc" and appends "ARD"; with ["ard"], adding "VNC"
     * leaves the list unchanged; adding "ssh" twice keeps the first spelling.
     */
    public void addService(String service) {
        boolean alreadyFound = false;
        for (int i = 0; i < this.foundServices.size(); i++) {
            // A null entry stops the scan and the new service is not added.
            if (this.foundServices.get(i) == null) {
                return;
            }
            // VNC is not added when ARD is already known
            if (this.foundServices.get(i).equalsIgnoreCase(service)
                    || service.equalsIgnoreCase("vnc") && this.foundServices.get(i).equalsIgnoreCase("ard")) {
                alreadyFound = true;
                break;
            }
            // ARD replaces a plain VNC entry
            if (service.equalsIgnoreCase("ard") && this.foundServices.get(i).equalsIgnoreCase("vnc")) {
                this.foundServices.remove(i);
            }
        }
        // The service is appended only after the whole list has been checked, so list order
        // follows first discovery.
        if (!alreadyFound) {
            this.foundServices.add(service);
        }
    }

    @Override // java.lang.Comparable
    public int compareTo(HostInfo hostInfo) {
        int first;
        int second;
        // The octet path runs only when both addresses are IPv4. Two IPv6 addresses are compared
        // group by group, a mixed pair puts the IPv6 host first, and any other pair gives -1.
        if (!ITmanUtils.isIPv4Address(hostInfo.ipAddress) || !ITmanUtils.isIPv4Address(this.ipAddress)) {
            if (ITmanUtils.isIPv6Address(hostInfo.ipAddress) && ITmanUtils.isIPv6Address(this.ipAddress)) {
                // number of groups before the "::" shorthand
                int length = this.ipAddress.startsWith("::") ? 0 : this.ipAddress.split("::")[0].split(":").length;
                int otherLength = hostInfo.ipAddress.startsWith("::") ? 0 : hostInfo.ipAddress.split("::")[0].split(":").length;
                String[] groups = this.ipAddress.split(":");
                String[] otherGroups = hostInfo.ipAddress.split(":");
                int i = 0;
                do {
                    // When all shared leading groups match, the address with more leading groups
                    // sorts later.
                    if (i >= Math.min(length, otherLength)) {
                        return length - otherLength;
                    }
                    if (Integer.parseInt(groups[i], 16) != Integer.parseInt(otherGroups[i], 16)) {
                        first = Integer.parseInt(groups[i], 16);
                        second = Integer.parseInt(otherGroups[i], 16);
                        return first - second;
                    }
                    i++;
                } while (i != Math.min(length, otherLength));
                return length - otherLength;
            }
            if (ITmanUtils.isIPv6Address(hostInfo.ipAddress) && ITmanUtils.isIPv4Address(this.ipAddress)) {
                return 1;
            }
            return -1;
        }
        String[] octets = this.ipAddress.split("\\.");
        String[] otherOctets = hostInfo.ipAddress.split("\\.");
        String otherOctet;
        if (Integer.parseInt(octets[0]) != Integer.parseInt(otherOctets[0])) {
            first = Integer.parseInt(octets[0]);
            otherOctet = otherOctets[0];
        } else if (Integer.parseInt(octets[1]) != Integer.parseInt(otherOctets[1])) {
            first = Integer.parseInt(octets[1]);
            otherOctet = otherOctets[1];
        } else if (Integer.parseInt(octets[2]) != Integer.parseInt(otherOctets[2])) {
            first = Integer.parseInt(octets[2]);
            otherOctet = otherOctets[2];
        } else {
            first = Integer.parseInt(octets[3]);
            otherOctet = otherOctets[3];
        }
        second = Integer.parseInt(otherOctet);
        return first - second;
    }

    public Class getConnectActivityforService(String service) {
        return HostScanner.connectActivityForService(service);
    }

    public int getDrawableForService(String service) {
        return HostScanner.drawableForService(service);
    }

    public Class getEditActivityforService(String service) {
        return HostScanner.editActivityForService(service);
    }

    /**
     * Falls back in this order: hostname, NetBIOS name, display name, IP address, NetBIOS domain,
     * then an empty string, so the result is never null.
     */
    public String getName() {
        if (this.hostname != null) {
            return this.hostname;
        }
        if (this.netBiosName != null) {
            return this.netBiosName;
        }
        if (this.displayName != null) {
            return this.displayName;
        }
        return this.ipAddress != null ? this.ipAddress : this.netBiosDomain != null ? this.netBiosDomain : "";
    }

    public int getNumServices() {
        // Returns 0 when the list is null.
        return this.foundServices != null ? this.foundServices.size() : 0;
    }

    /**
     * Returns the live list, not a copy, so changes made through it skip addService's duplicate
     * and ARD/VNC rules.
     */
    public ArrayList<String> getServices() {
        return this.foundServices;
    }

    public String getShortNameForService(String service) {
        return HostScanner.shortNameForService(service);
    }

    public boolean hasServices() {
        return this.foundServices.size() > 0;
    }
}
