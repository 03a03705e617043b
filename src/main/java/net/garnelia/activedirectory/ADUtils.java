/*
 * Active Directory helpers built on the UnboundID LDAP SDK: binding connections, caching one
 * connection per service id, and decoding and formatting AD values. connect(Service) gathers the
 * host, credentials and an optional agent tunnel, binds through the host-level connect and stores
 * the result. getConnection reuses the stored connection after probing it and otherwise
 * reconnects, while disconnect closes the connection and drops it. These and the host-level
 * connect are synchronized on the class, so the cache changes under one thread at a time. The
 * other methods only format or test the values passed to them: BitLocker key display, GUID and SID
 * decoding, DN name extraction and lockout checks.
 */
package net.garnelia.activedirectory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.LDAPBindException;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResultEntry;

import com.unboundid.util.Debug;
import com.unboundid.util.DebugType;

import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.logging.Level;

import com.unboundid.asn1.ASN1OctetString;

import net.garnelia.agents.TunnelManager;
import net.garnelia.services.Service;

public class ADUtils {
    /**
     * Maps a service's "id" property to its bound connection; it is read and written only inside
     * synchronized static methods.
     */
    private static final SparseArray<LDAPConnection> connections = new SparseArray<>();

	public synchronized static LDAPConnection connect(String host, int port, String user, String pass, String domain) throws LDAPException {
        // A DNS-style domain is cut to its first label and upper-cased, e.g. "corp.local" becomes
        // "CORP". A domain without a dot is used as given, and null becomes empty so that the bare
        // user name is bound.
        if(domain != null && domain.contains("."))
            domain = domain.substring(0, domain.indexOf(".")).toUpperCase();
        else if(domain == null)
            domain = "";
        // SDK debug output is switched off for every debug type.
        Debug.setEnabled(false, EnumSet.allOf(DebugType.class));
        Debug.getLogger().setLevel(Level.ALL);

        LDAPConnection conn = new LDAPConnection();

        // Auto-reconnect is set before connecting so that it applies to this connection.
        conn.getConnectionOptions().setAutoReconnect(true);
        conn.connect(host, port);
        // A NetBIOS domain binds as DOMAIN\\user, the form AD takes for a simple bind.
        SimpleBindRequest bindRequest = new SimpleBindRequest(domain.length() == 0 ? user : domain + "\\" + user, pass);
        // Bind failures surface as LDAPBindException before the connection is returned.
        try {
            conn.bind(bindRequest);
        } catch (LDAPException e) {
            // Closing before rethrowing leaves no unbound socket open.
            conn.close();
            throw e;
        }

        System.out.println("Connected!");

        return conn;
	}

    public static void showBitLockerKey(SearchResultEntry result, final Activity activity)
    {
        StringBuilder message = new StringBuilder("Recovery Password:\n");
        String recoveryPassword = result.getAttributeValue("msFVE-RecoveryPassword");
        // The recovery password is shown on two lines, split after 28 characters, so it must be at
        // least that long.
        message.append(recoveryPassword.substring(0, 28)+"\n");
        message.append(recoveryPassword.substring(28));

        String dn = result.getAttributeValue("distinguishedName");
        // Takes the text after the first ",CN=" up to the next comma, e.g.
        // "CN=abc,CN=PC01,OU=Computers,..." gives "PC01".
        String computerName = dn.substring(dn.indexOf(",CN=")+4);
        computerName = computerName.substring(0, computerName.indexOf(","));
        message.append("\n\nComputer: "+computerName);

        try {
            String dateStr = result.getAttributeValue("whenCreated");
            // Only the leading 14 digits are parsed and any trailing text is ignored; a parse
            // failure just leaves out the Date line.
            java.util.Date date=new SimpleDateFormat("yyyyMMddHHmmss").parse(dateStr);
            message.append("\nDate: "+new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date));
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        ASN1OctetString[] recoveryGuid = result.getAttribute("msFVE-RecoveryGuid").getRawValues();
        // The first raw value of the recovery GUID is decoded as bytes.
        message.append("\nPassword ID: "+ADUtils.decodeGUID(recoveryGuid.length == 0 ? null : recoveryGuid[0].getValue()));

        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("BitLocker Recovery Key");
        alert.setMessage(message.toString());
        // Copy puts the whole displayed message on the clipboard, not just the password.
        final StringBuilder finalMessage = message;
        alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        alert.setPositiveButton("Copy", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Bitlocker Key", finalMessage.toString());
                clipboard.setPrimaryClip(clip);
                dialog.dismiss();
            }
        });
        // The dialog is built on the calling thread but shown on the UI thread, so callers may run
        // in the background.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert.show();
            }
        });
    }

    public static synchronized LDAPConnection connect(Service serverInfo)
    {
        try {
            String host = serverInfo.getStringProperty("hostname");
            String user = serverInfo.getSessionProperty("login", null);
            String pass = serverInfo.getSessionProperty("password", null);
            String domain = serverInfo.getSessionProperty("domain", null);
            if(user.contains("\\")) {
                if (domain == null || domain.length() == 0)
                    domain = user.substring(0, user.indexOf("\\"));
                user = user.substring(user.indexOf("\\") + 1);
            }

            int port = 389;
            // With an agent, a tunnel to host port 389 is opened, and LDAP then connects to
            // localhost on the port the tunnel returns. A tunnel failure becomes an LDAPException
            // with CONNECT_ERROR.
            if(serverInfo.hasProperty("Agent"))
            {
                try {
                    port = TunnelManager.createTunnel(serverInfo.getStringProperty("Agent"), host, port, "tcp");
                    host = "localhost";
                }catch(Exception e)
                {
                    throw new LDAPException(ResultCode.CONNECT_ERROR, e.getMessage());
                }
            }

            LDAPConnection conn = connect(host, port, user, pass, domain);
            // Replaces any connection stored earlier for this service id.
            connections.put(serverInfo.getIntProperty("id"), conn);
            return conn;
        } catch (Throwable t) {
            // rethrow checked exceptions without declaring them
            throw sneakyThrow(t);
        }
    }

    /**
     * Formats a binary GUID as text: the first three groups are byte-reversed, the last two keep
     * their order, and all hex is upper-case. E.g. 00 11 22 33 44 55 66 77 88 99 AA BB CC DD EE FF
     * gives 33221100-5544-7766-8899-AABBCCDDEEFF. At least ten bytes are read.
     */
    public static String decodeGUID(byte[] guid) {
        StringBuffer pszGUID= new StringBuffer();

        //first 4 bytes reversed
        for (int i=3;i>=0;i--)
        {
            int x=guid[i];
            if (x<0)
                x=256 + x; // make a positive unsigned;
            String h=Integer.toString(x,16);
            if (h.length()==1)
                h = "0"+h;
            pszGUID.append(h);
        }
        pszGUID.append("-");
        //bytes 4-5 reversed
        for (int i=5;i>3;i--)
        {
            int x=guid[i];
            if (x<0)
                x=256 + x; // make a positive unsigned;
            String h=Integer.toString(x,16);
            if (h.length()==1)
                h = "0"+h;
            pszGUID.append(h);
        }
        pszGUID.append("-");
        //bytes 6-7 reversed
        for (int i=7;i>5;i--)
        {
            int x=guid[i];
            if (x<0)
                x=256 + x; // make a positive unsigned;
            String h=Integer.toString(x,16);
            if (h.length()==1)
                h = "0"+h;
            pszGUID.append(h);
        }
        pszGUID.append("-");
        //bytes 8-9 as is
        for (int i=8;i<10;i++)
        {
            int x=guid[i];
            if (x<0)
                x=256 + x; // make a positive unsigned;
            String h=Integer.toString(x,16);
            if (h.length()==1)
                h = "0"+h;
            pszGUID.append(h);
        }
        pszGUID.append("-");
        //remaining bytes as is
        for (int i=10;i<guid.length;i++)
        {
            int x=guid[i];
            if (x<0)
                x=256 + x; // make a positive unsigned;
            String h=Integer.toString(x,16);
            if (h.length()==1)
                h = "0"+h;
            pszGUID.append(h);
        }
        return pszGUID.toString().toUpperCase();
    }

    /**
     * Formats a binary SID as S-revision-authority-subauthorities. E.g. 01 01 00 00 00 00 00 05 12
     * 00 00 00 gives revision 1, one sub-authority, authority 5 and sub-authority 0x12, so the
     * result is S-1-5-18.
     */
    public static String decodeSID(byte[] sid) {

        final StringBuilder strSid = new StringBuilder("S-");

        // get version
        final int revision = sid[0];
        strSid.append(Integer.toString(revision));

        //next byte is the count of sub-authorities
        final int countSubAuths = sid[1] & 0xFF;

        //get the authority
        long authority = 0;
        // Bytes 2 to 7 form a big-endian authority: byte 2 is shifted 40 bits and byte 7 not at
        // all. The result is printed in hex.
        for(int i = 2; i <= 7; i++) {
            authority |= ((long)sid[i]) << (8 * (5 - (i - 2)));
        }
        strSid.append("-");
        strSid.append(Long.toHexString(authority));

        //iterate all the sub-auths
        int offset = 8;
        int size = 4; //4 bytes for each sub auth
        for(int j = 0; j < countSubAuths; j++) {
            long subAuthority = 0;
            for(int k = 0; k < size; k++) {
                // Each sub-authority is four little-endian bytes, masked to unsigned and printed
                // in decimal.
                subAuthority |= (long)(sid[offset + k] & 0xFF) << (8 * k);
            }

            strSid.append("-");
            strSid.append(subAuthority);

            offset += size;
        }

        return strSid.toString();
    }

    public synchronized static void disconnect(Service serverInfo)
    {
        try {
            LDAPConnection conn = connections.get(serverInfo.getIntProperty("id"));
            // The connection is closed only on API levels above 28, but the cache entry is removed
            // on every level.
            if (conn != null && android.os.Build.VERSION.SDK_INT > 28)
                conn.close();
            connections.remove(serverInfo.getIntProperty("id"));
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public synchronized static LDAPConnection getConnection(Service service) {
        LDAPConnection conn = connections.get(service.getIntProperty("id"));
        // A stored connection is reused only if it reports itself connected and a root DSE read
        // succeeds; a failed probe drops it and binds a new one.
        if(conn != null && conn.isConnected())
        {
            try {
                conn.getRootDSE();
                return conn;
            }catch(Exception e)
            {
                connections.remove(service.getIntProperty("id"));
                return connect(service);
            }
        }
        // With no stored connection, or one that reports itself disconnected, a new one is bound
        // and cached.
        return connect(service);
    }

    /**
     * Returns the trimmed text between the first '=' and the first ',', e.g. "CN=Sales,DC=corp"
     * gives "Sales"; the DN must contain a comma.
     */
    public static String getNameFromDN(String dn) {
		return dn.substring(dn.indexOf("=")+1, dn.indexOf(",")).trim();
	}

    /**
     * propertyValue is a lockout duration in 100-nanosecond units, and only its magnitude counts:
     * -18000000000 gives 1800000 ms, so the account stays locked for 30 minutes past lockoutTime.
     */
    public static boolean isLocked(Entry entry, long propertyValue)
    {
        if(!entry.hasAttribute("lockoutTime"))
            return false;
        long lockoutTime = entry.getAttributeValueAsLong("lockoutTime");

        // Number of 100-nanosecond intervals, negative, made milliseconds; the smallest long
        // ("until unlocked") stays some 29,000 years.
        long lockoutDuration = Math.abs(propertyValue/10000);
        // lockoutTime counts 100-nanosecond intervals since 1601; converted to Unix milliseconds.
        long unlockTime = lockoutTime/10000 - 11644473600000L + lockoutDuration;
        // A zero lockoutTime is not locked; a zero duration stays locked until an administrator unlocks.
        if(lockoutTime == 0)
            return false;
        if(lockoutDuration == 0 || System.currentTimeMillis() < unlockTime)
            return true;
        return false;
    }

    /**
     * The cast to the type parameter is erased at run time, so the original Throwable is thrown
     * unchanged; the RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
