// Stands for an Active Directory domain controller's LDAP service: UnboundID's InMemoryDirectoryServer with AD's root DSE, attributes and a small domain.
package net.garnelia.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyDNResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ReadOnlyModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.schema.Schema;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A domain "corp.example.com" (NetBIOS CORP) with users, groups, a computer holding a BitLocker
 * recovery entry, and the Partitions container. As AD does, it takes a simple bind by
 * "DOMAIN\sAMAccountName", sets passwords written to unicodePwd, and reports memberOf and
 * allowedAttributes computed from the directory and its schema.
 */
public class ActiveDirectoryServer {
    public static final String BASE = "DC=corp,DC=example,DC=com";
    public static final String CONFIG = "CN=Configuration," + BASE;
    /** The domain's Administrator is the Windows stand-in's administrator, with the same password. */
    public static final String ADMIN = WindowsServerModel.ADMIN, ADMIN_PASSWORD = WindowsServerModel.ADMIN_PASSWORD;
    /** 30 minutes in 100-ns ticks, negative as AD stores it. */
    public static final long LOCKOUT_DURATION = -18000000000L;

    /** AD attributes beyond the standard schema: name, syntax OID, single-valued. */
    private static final String[][] AD_ATTRIBUTES = {
            {"sAMAccountName", "1.3.6.1.4.1.1466.115.121.1.15", "S"},
            {"userAccountControl", "1.3.6.1.4.1.1466.115.121.1.27", "S"},
            {"userPrincipalName", "1.3.6.1.4.1.1466.115.121.1.15", "S"},
            {"pwdLastSet", "1.2.840.113556.1.4.906", "S"},
            {"lockoutTime", "1.2.840.113556.1.4.906", "S"},
            {"lockoutDuration", "1.2.840.113556.1.4.906", "S"},
            {"groupType", "1.3.6.1.4.1.1466.115.121.1.27", "S"},
            {"primaryGroupID", "1.3.6.1.4.1.1466.115.121.1.27", "S"},
            {"objectSid", "1.3.6.1.4.1.1466.115.121.1.40", "S"},
            {"logonHours", "1.3.6.1.4.1.1466.115.121.1.40", "S"},
            {"unicodePwd", "1.3.6.1.4.1.1466.115.121.1.40", "S"},
            {"memberOf", "1.3.6.1.4.1.1466.115.121.1.12", ""},
            {"allowedAttributes", "1.3.6.1.4.1.1466.115.121.1.15", ""},
            {"distinguishedName", "1.3.6.1.4.1.1466.115.121.1.12", "S"},
            {"whenCreated", "1.3.6.1.4.1.1466.115.121.1.24", "S"},
            {"dNSHostName", "1.3.6.1.4.1.1466.115.121.1.15", "S"},
            {"operatingSystem", "1.3.6.1.4.1.1466.115.121.1.15", "S"},
            {"wWWHomePage", "1.3.6.1.4.1.1466.115.121.1.15", "S"},
            {"info", "1.3.6.1.4.1.1466.115.121.1.15", "S"},
            {"employeeID", "1.3.6.1.4.1.1466.115.121.1.15", "S"},
            {"proxyAddresses", "1.3.6.1.4.1.1466.115.121.1.15", ""},
            {"nETBIOSName", "1.3.6.1.4.1.1466.115.121.1.15", "S"},
            {"dnsRoot", "1.3.6.1.4.1.1466.115.121.1.15", ""},
            {"uPNSuffixes", "1.3.6.1.4.1.1466.115.121.1.15", ""},
            {"msFVE-RecoveryPassword", "1.3.6.1.4.1.1466.115.121.1.15", "S"},
            {"msFVE-RecoveryGuid", "1.3.6.1.4.1.1466.115.121.1.40", "S"},
            {"objectCategory", "1.3.6.1.4.1.1466.115.121.1.15", "S"},
            {"adminCount", "1.3.6.1.4.1.1466.115.121.1.7", "S"},
    };
    private static final String[] AD_CLASSES = {"user", "group", "computer", "container", "builtinDomain",
            "msFVE-RecoveryInformation", "crossRef", "domainDNS", "configuration", "crossRefContainer", "contact"};

    private InMemoryDirectoryServer server;
    private int nextRid = 1200;
    private final List<String> allowed = new ArrayList<>();

    public void start(int port) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE, CONFIG);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", InetAddress.getByName("127.0.0.1"), port, null));
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), adSchema()));
        config.setEnforceAttributeSyntaxCompliance(false);
        config.setEnforceSingleStructuralObjectClass(false);
        Entry rootDSE = new Entry("");
        rootDSE.addAttribute("objectClass", "top");
        rootDSE.addAttribute("defaultNamingContext", BASE);
        rootDSE.addAttribute("configurationNamingContext", CONFIG);
        rootDSE.addAttribute("namingContexts", BASE, CONFIG);
        rootDSE.addAttribute("subschemaSubentry", "cn=schema");
        config.setRootDSEEntry(rootDSE);
        config.addInMemoryOperationInterceptor(new AdBehaviour());
        // As AD does, a deleted or renamed entry's DN is changed in the groups that list it.
        config.setReferentialIntegrityAttributes("member");
        server = new InMemoryDirectoryServer(config);
        for (String[] a : AD_ATTRIBUTES) allowed.add(a[0]);
        for (String a : new String[]{"cn", "name", "description", "displayName", "givenName", "sn", "initials", "mail",
                "telephoneNumber", "physicalDeliveryOfficeName", "member"}) allowed.add(a);
        loadDomain();
        server.startListening();
    }

    public int getPort() {
        return server.getListenPort();
    }

    public void stop() {
        server.shutDown(true);
    }

    public InMemoryDirectoryServer directory() {
        return server;
    }

    private Schema adSchema() throws Exception {
        List<String> lines = new ArrayList<>();
        lines.add("dn: cn=schema");
        lines.add("objectClass: top");
        lines.add("objectClass: ldapSubentry");
        lines.add("objectClass: subschema");
        int n = 1;
        StringBuilder may = new StringBuilder();
        for (String[] a : AD_ATTRIBUTES) {
            lines.add("attributeTypes: ( 1.2.840.113556.1.4.9000." + (n++) + " NAME '" + a[0] + "' SYNTAX " + a[1]
                    + ("S".equals(a[2]) ? " SINGLE-VALUE" : "") + ("allowedAttributes".equals(a[0]) || "memberOf".equals(a[0]) ? " NO-USER-MODIFICATION USAGE directoryOperation" : "") + " )");
            if (!"allowedAttributes".equals(a[0]) && !"memberOf".equals(a[0]))
                may.append(may.length() == 0 ? "" : " $ ").append(a[0]);
        }
        may.append(" $ name $ cn $ description $ displayName $ givenName $ sn $ initials $ mail $ telephoneNumber $ physicalDeliveryOfficeName $ member $ userPassword $ ou $ dc");
        // As in AD, telephoneNumber is a Unicode string, not LDAP's Telephone Number syntax.
        lines.add("attributeTypes: ( 2.5.4.20 NAME 'telephoneNumber' SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )");
        // AD's top class allows these on every entry.
        lines.add("objectClasses: ( 2.5.6.0 NAME 'top' ABSTRACT MUST objectClass MAY ( " + may + " ) )");
        // AD's person needs no sn or cn.
        lines.add("objectClasses: ( 2.5.6.6 NAME 'person' SUP top STRUCTURAL MAY ( sn $ cn $ userPassword $ telephoneNumber $ seeAlso $ description ) )");
        int c = 1;
        for (String cls : AD_CLASSES)
            lines.add("objectClasses: ( 1.2.840.113556.1.5.9000." + (c++) + " NAME '" + cls + "' SUP top STRUCTURAL MAY ( " + may + " ) )");
        return new Schema(new Entry(lines.toArray(new String[0])));
    }

    private void add(String dn, String... attrs) throws Exception {
        Entry entry = new Entry(dn);
        for (String line : attrs) {
            int i = line.indexOf(": ");
            entry.addAttribute(line.substring(0, i), line.substring(i + 2));
        }
        entry.setAttribute("distinguishedName", dn);
        if (!entry.hasAttribute("name"))
            entry.setAttribute("name", dn.substring(dn.indexOf('=') + 1, dn.indexOf(',') < 0 ? dn.length() : dn.indexOf(',')));
        entry.setAttribute("whenCreated", "20240105093000.0Z");
        server.add(entry);
    }

    private static byte[] sid(int rid) {
        byte[] sid = {1, 5, 0, 0, 0, 0, 0, 5, 21, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0};
        for (int k = 0; k < 4; k++) sid[24 + k] = (byte) (rid >> (8 * k));
        return sid;
    }

    /** AD's time unit: 100-ns ticks since 1601-01-01 UTC. */
    public static long fileTime(long millis) {
        return (millis + 11644473600000L) * 10000L;
    }

    private void loadDomain() throws Exception {
        add(BASE, "objectClass: top", "objectClass: domainDNS", "dc: corp", "lockoutDuration: " + LOCKOUT_DURATION);
        add("CN=Users," + BASE, "objectClass: top", "objectClass: container", "cn: Users");
        add("CN=Builtin," + BASE, "objectClass: top", "objectClass: builtinDomain", "cn: Builtin");
        add("OU=Sales," + BASE, "objectClass: top", "objectClass: organizationalUnit", "ou: Sales");
        add("OU=Computers," + BASE, "objectClass: top", "objectClass: organizationalUnit", "ou: Computers");
        user("CN=" + ADMIN + ",CN=Users," + BASE, ADMIN, "Administrator", ADMIN_PASSWORD, 500, 66048, null);
        user("CN=John Doe,OU=Sales," + BASE, "jdoe", "John Doe", "J0hn!pass", 1105, 512, null);
        user("CN=Mary Major,OU=Sales," + BASE, "mmajor", "Mary Major", "M4ry!pass", 1106, 512, fileTime(System.currentTimeMillis() - 60000));
        // As in AD, a primary group (primaryGroupID) lists none of its members in member.
        group("CN=Domain Users,CN=Users," + BASE, "Domain Users", 513, 0x80000002);
        group("CN=Domain Admins,CN=Users," + BASE, "Domain Admins", 512, 0x80000002, "CN=" + ADMIN + ",CN=Users," + BASE);
        group("CN=Sales Team,OU=Sales," + BASE, "Sales Team", 1107, 0x80000008, "CN=John Doe,OU=Sales," + BASE);
        add("CN=Pat Vendor,OU=Sales," + BASE, "objectClass: top", "objectClass: person", "objectClass: organizationalPerson", "objectClass: contact",
                "cn: Pat Vendor", "description: Supplier");
        String pc = "CN=PC01,OU=Computers," + BASE;
        add(pc, "objectClass: top", "objectClass: person", "objectClass: organizationalPerson", "objectClass: user", "objectClass: computer",
                "cn: PC01", "sAMAccountName: PC01$", "userAccountControl: 4096", "dNSHostName: pc01.corp.example.com", "operatingSystem: Windows 11 Pro");
        Entry key = new Entry("CN=2024-01-05T09:30:00-00:00{A1B2C3D4-E5F6-0718-293A-4B5C6D7E8F90}," + pc);
        key.addAttribute("objectClass", "top", "msFVE-RecoveryInformation");
        key.addAttribute("cn", "2024-01-05T09:30:00-00:00{A1B2C3D4-E5F6-0718-293A-4B5C6D7E8F90}");
        key.addAttribute("msFVE-RecoveryPassword", "123456-234567-345678-456789-567890-678901-789012-890123");
        key.addAttribute(new Attribute("msFVE-RecoveryGuid", new byte[]{(byte) 0xD4, (byte) 0xC3, (byte) 0xB2, (byte) 0xA1, (byte) 0xF6, (byte) 0xE5, 0x18, 0x07, 0x29, 0x3A, 0x4B, 0x5C, 0x6D, 0x7E, (byte) 0x8F, (byte) 0x90}));
        key.addAttribute("distinguishedName", key.getDN());
        key.addAttribute("whenCreated", "20240105093000.0Z");
        key.addAttribute("name", key.getAttributeValue("cn"));
        server.add(key);
        add(CONFIG, "objectClass: top", "objectClass: configuration", "cn: Configuration");
        add("CN=Partitions," + CONFIG, "objectClass: top", "objectClass: crossRefContainer", "cn: Partitions", "uPNSuffixes: example.org");
        add("CN=CORP,CN=Partitions," + CONFIG, "objectClass: top", "objectClass: crossRef", "cn: CORP", "nETBIOSName: CORP", "dnsRoot: corp.example.com");
    }

    private void user(String dn, String sam, String name, String password, int rid, int uac, Long lockoutTime) throws Exception {
        Entry e = new Entry(dn);
        e.addAttribute("objectClass", "top", "person", "organizationalPerson", "user");
        e.addAttribute("cn", name);
        e.addAttribute("name", name);
        e.addAttribute("displayName", name);
        e.addAttribute("sAMAccountName", sam);
        e.addAttribute("userPrincipalName", sam + "@corp.example.com");
        e.addAttribute("userAccountControl", String.valueOf(uac));
        e.addAttribute("userPassword", password);
        e.addAttribute("pwdLastSet", "133490000000000000");
        e.addAttribute("primaryGroupID", "513");
        e.addAttribute("objectCategory", "Person");
        e.addAttribute(new Attribute("objectSid", sid(rid)));
        e.addAttribute(new Attribute("logonHours", new byte[21]));
        if (lockoutTime != null)
            e.addAttribute("lockoutTime", String.valueOf(lockoutTime));
        e.addAttribute("distinguishedName", dn);
        e.addAttribute("whenCreated", "20240105093000.0Z");
        server.add(e);
    }

    private void group(String dn, String name, int rid, int type, String... members) throws Exception {
        Entry e = new Entry(dn);
        e.addAttribute("objectClass", "top", "group");
        e.addAttribute("cn", name);
        e.addAttribute("name", name);
        e.addAttribute("sAMAccountName", name);
        e.addAttribute("groupType", String.valueOf(type));
        e.addAttribute(new Attribute("objectSid", sid(rid)));
        if (members.length > 0)
            e.addAttribute("member", members);
        e.addAttribute("distinguishedName", dn);
        e.addAttribute("whenCreated", "20240105093000.0Z");
        server.add(e);
    }

    private class AdBehaviour extends InMemoryOperationInterceptor {
        /** "CORP\jdoe" and "jdoe@corp.example.com" bind as the entry with that account name. */
        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
            SimpleBindRequest bind = request.getRequest();
            String name = bind.getBindDN();
            if (name.contains("=") || name.isEmpty())
                return;
            String account = name.contains("\\") ? name.substring(name.indexOf('\\') + 1) : name.contains("@") ? name.substring(0, name.indexOf('@')) : name;
            SearchResultEntry entry = server.searchForEntry(BASE, SearchScope.SUB, Filter.createEqualityFilter("sAMAccountName", account));
            if (entry == null)
                throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "80090308: LdapErr: DSID-0C09042A, data 52e");
            request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue(), bind.getControls()));
        }

        /**
         * As AD does on an add, sets name, distinguishedName and whenCreated; a new user gets
         * userAccountControl 546 (disabled, no password required) and a new SID unless given.
         */
        @Override
        public void processAddRequest(InMemoryInterceptedAddRequest request) throws LDAPException {
            Entry entry = request.getRequest().toEntry();
            entry.setAttribute("distinguishedName", entry.getDN());
            entry.setAttribute("name", entry.getRDN().getAttributeValues()[0]);
            entry.setAttribute("whenCreated", new java.text.SimpleDateFormat("yyyyMMddHHmmss'.0Z'").format(new java.util.Date()));
            if (entry.hasObjectClass("user") || entry.hasObjectClass("group")) {
                if (!entry.hasAttribute("objectSid"))
                    entry.addAttribute(new Attribute("objectSid", sid(nextRid++)));
                if (entry.hasObjectClass("user") && !entry.hasAttribute("userAccountControl"))
                    entry.setAttribute("userAccountControl", "546");
            }
            request.setRequest(new com.unboundid.ldap.sdk.AddRequest(entry, request.getRequest().getControls()));
        }

        /** As AD does, a filter may name an objectSid in its string form (S-1-5-21-...). */
        @Override
        public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
            Filter filter = request.getRequest().getFilter();
            Filter binary = binarySids(filter);
            if (binary != filter) {
                SearchRequest search = request.getRequest().duplicate();
                search.setFilter(binary);
                request.setRequest(search);
            }
        }

        private Filter binarySids(Filter f) {
            switch (f.getFilterType()) {
                case Filter.FILTER_TYPE_AND:
                case Filter.FILTER_TYPE_OR: {
                    Filter[] parts = f.getComponents().clone();
                    boolean changed = false;
                    for (int i = 0; i < parts.length; i++) {
                        Filter p = binarySids(parts[i]);
                        changed |= p != parts[i];
                        parts[i] = p;
                    }
                    if (!changed) return f;
                    return f.getFilterType() == Filter.FILTER_TYPE_AND ? Filter.createANDFilter(parts) : Filter.createORFilter(parts);
                }
                case Filter.FILTER_TYPE_EQUALITY: {
                    String value = f.getAssertionValue();
                    if (!f.getAttributeName().equalsIgnoreCase("objectSid") || !value.startsWith("S-")) return f;
                    String[] parts = value.split("-");
                    // S-1-5-21-a-b-c-rid: revision, sub-authority count, 48-bit authority, then each sub-authority little-endian.
                    byte[] sid = new byte[8 + 4 * (parts.length - 3)];
                    sid[0] = (byte) Integer.parseInt(parts[1]);
                    sid[1] = (byte) (parts.length - 3);
                    long authority = Long.parseLong(parts[2]);
                    for (int k = 0; k < 6; k++) sid[2 + k] = (byte) (authority >> (8 * (5 - k)));
                    for (int i = 3; i < parts.length; i++) {
                        long sub = Long.parseLong(parts[i]);
                        for (int k = 0; k < 4; k++) sid[8 + 4 * (i - 3) + k] = (byte) (sub >> (8 * k));
                    }
                    return Filter.createEqualityFilter("objectSid", sid);
                }
                default:
                    return f;
            }
        }

        /** A quoted UTF-16LE unicodePwd becomes the password the next bind checks. */
        @Override
        public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException {
            ReadOnlyModifyRequest modify = request.getRequest();
            List<Modification> mods = new ArrayList<>();
            boolean changed = false;
            for (Modification m : modify.getModifications()) {
                if (m.getAttributeName().equalsIgnoreCase("unicodePwd") && m.getModificationType() == ModificationType.REPLACE) {
                    String quoted = new String(m.getValueByteArrays()[0], StandardCharsets.UTF_16LE);
                    if (!quoted.startsWith("\"") || !quoted.endsWith("\"") || quoted.length() < 9)
                        throw new LDAPException(ResultCode.UNWILLING_TO_PERFORM, "0000052D: unwilling to perform, password does not meet the complexity rules");
                    mods.add(new Modification(ModificationType.REPLACE, "userPassword", quoted.substring(1, quoted.length() - 1)));
                    changed = true;
                } else if (m.getAttributeName().equalsIgnoreCase("name")) {
                    throw new LDAPException(ResultCode.NOT_ALLOWED_ON_RDN, "00002016: SvcErr: DSID-031522C9, problem 5003 (WILL_NOT_PERFORM)");
                } else {
                    mods.add(m);
                }
            }
            if (changed)
                request.setRequest(new ModifyRequest(modify.getDN(), mods, modify.getControls()));
        }

        /** As AD does, a renamed entry's name is set from its new RDN. */
        @Override
        public void processModifyDNResult(InMemoryInterceptedModifyDNResult result) {
            if (result.getResult().getResultCode() != ResultCode.SUCCESS) return;
            try {
                DN dn = result.getRequest().toLDIFChangeRecord().getNewDN();
                server.modify(dn.toString(), new Modification(ModificationType.REPLACE, "name", dn.getRDN().getAttributeValues()[0]));
            } catch (LDAPException e) {
                result.setResult(e.toLDAPResult());
            }
        }

        /** memberOf is read off the groups' member values; allowedAttributes off the schema. */
        @Override
        public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
            SearchResultEntry entry = result.getSearchEntry();
            Entry copy = entry.duplicate();
            try {
                List<String> groups = new ArrayList<>();
                for (SearchResultEntry g : server.search(BASE, SearchScope.SUB, Filter.createEqualityFilter("member", entry.getDN())).getSearchEntries())
                    groups.add(g.getDN());
                if (!groups.isEmpty())
                    copy.setAttribute("memberOf", groups);
            } catch (LDAPException e) {
                return;
            }
            List<String> wanted = result.getRequest().getAttributeList();
            for (String w : wanted)
                if (w.equalsIgnoreCase("allowedAttributes"))
                    copy.setAttribute("allowedAttributes", allowed);
            copy.removeAttribute("userPassword");
            result.setSearchEntry(copy);
        }
    }

    /** Start command: serves the domain on 127.0.0.1 at the given port (389 by default) until killed. */
    public static void main(String[] args) throws Exception {
        ActiveDirectoryServer ad = new ActiveDirectoryServer();
        ad.start(args.length > 0 ? Integer.parseInt(args[0]) : 389);
        System.out.println("Active Directory stand-in on 127.0.0.1:" + ad.getPort() + " base " + BASE);
        Thread.currentThread().join();
    }
}
