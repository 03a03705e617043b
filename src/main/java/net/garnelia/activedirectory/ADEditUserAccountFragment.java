/*
 * Fills the account page of the user editor from the parent activity's entry. It shows the logon
 * name cut from userPrincipalName and the sAMAccountName, and sets three checkboxes from
 * pwdLastSet and bits of userAccountControl. The domain label and the UPN-suffix spinner are
 * filled later by loadDomains, which runs in the background, reads the partitions container and
 * posts its results to the UI thread. showLogonHours draws the logonHours bitmap as a week-by-hour
 * grid inside a dialog. The activity field must be set before onCreateView, which reads
 * activity.entry and activity.serverInfo without checks.
 */
package net.garnelia.activedirectory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;

import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;

public class ADEditUserAccountFragment extends Fragment {
    public ADEditUserActivity activity;

    public EditText editLogonName;
    public EditText editLogonNamePre2000;
    public TextView textDomain;
    public Spinner spinnerDomain;
    public CheckBox checkMustChangePassword;
    public CheckBox checkNeverExpires;
    public CheckBox checkDisabled;

    public View view;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ad_edit_user_account, container, false);

        String upn = activity.entry.getAttributeValue("userPrincipalName");

        editLogonName = view.findViewById(R.id.editLogonName);
        if (upn != null) {
            if (upn.contains("@"))
                editLogonName.setText(upn.substring(0, upn.indexOf("@")));
            else
                editLogonName.setText(upn);
        }
        editLogonNamePre2000 = view.findViewById(R.id.editLogonNamePre2000);
        editLogonNamePre2000.setText(activity.entry.getAttributeValue("sAMAccountName"));

        textDomain = view.findViewById(R.id.textDomain);
        spinnerDomain = view.findViewById(R.id.spinnerDomain);

        // Example: flags of 66050 (0x10202) have both the 0x10000 bit and the 2 bit set, so the
        // never-expires and disabled boxes both start checked.
        int flags = activity.entry.getAttributeValueAsInteger("userAccountControl");
        System.out.println("User account:" + Integer.toBinaryString(flags));
        System.out.println("User account:" + (flags & 0x40));

        checkMustChangePassword = view.findViewById(R.id.checkMustChangePassword);
        String passwordLastSet = activity.entry.getAttributeValue("pwdLastSet");
        // Only a pwdLastSet of exactly "0" checks the box. An absent attribute leaves it
        // unchecked, because "0".equals(null) is false.
        checkMustChangePassword.setChecked("0".equals(passwordLastSet));

        checkNeverExpires = (CheckBox)view.findViewById(R.id.checkNeverExpires);
        checkNeverExpires.setChecked((flags & 0x10000) == 0x10000);

        checkDisabled = (CheckBox)view.findViewById(R.id.checkDisabled);
        checkDisabled.setChecked((flags & 2) == 2);

        // The lookup opens an LDAP connection, so it runs off the UI thread, and loadDomains posts
        // its own view updates back.
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
                loadDomains();
            }
        });

        return view;
    }

    /**
     * Scans every entry under CN=Partitions in the configuration naming context to choose the
     * NetBIOS domain label and to build the list of UPN suffixes for the spinner.
     */
    public void loadDomains() {
        try {
            LDAPConnection connection = ADUtils.getConnection(activity.serverInfo);
            Entry rootDSE = connection.getRootDSE();

            // domainDN holds the default naming context as converted by
            // ITmanUtils.convertToCanonicalName. It is compared against each partition's dnsRoot
            // below.
            String domainDN = ITmanUtils.convertToCanonicalName(rootDSE.getAttributeValue("defaultNamingContext"));

            String configurationNamingContext = rootDSE.getAttribute("configurationNamingContext").getValue();
            String partitionsDN = "CN=Partitions," + configurationNamingContext;
            SearchRequest searchRequest = new SearchRequest(partitionsDN, SearchScope.SUB, Filter.create("(objectClass=*)"));
            searchRequest.addControl(new SimplePagedResultsControl(100));

            SearchResult searchResults = null;

            try {
                searchResults = connection.search(searchRequest);
            }
            catch (LDAPSearchException searchException) {
                // result code 10 is a referral, which still carries the results found so far
                if (searchException.getResultCode().intValue() != 10) {
                    throw searchException;
                }
                searchResults = searchException.getSearchResult();
            }
            System.out.println("Found: " + searchResults.getEntryCount());

            final ArrayList<String> upnSuffixes = new ArrayList<>();

            String netbiosDomain = null;
            List<SearchResultEntry> entries = searchResults.getSearchEntries();
            // An entry with nETBIOSName adds "@" plus its dnsRoot as a suffix. Otherwise an entry
            // carrying uPNSuffixes adds each of them with "@" in front, and an entry with neither
            // is skipped.
            for (int i = 0; i < entries.size(); i++) {
                Entry secondaryEntry = entries.get(i);
                if (secondaryEntry.hasAttribute("nETBIOSName")) {
                    String netbiosName = secondaryEntry.getAttributeValue("nETBIOSName");
                    String dnsRoot = secondaryEntry.getAttributeValue("dnsRoot");
                    // The first NetBIOS name found is kept unless a later partition's dnsRoot
                    // equals domainDN, in which case that one wins. Example: CHILD
                    // (child.corp.local) followed by CORP (corp.local), with domainDN corp.local,
                    // ends with CORP.
                    if (dnsRoot.equals(domainDN) || netbiosDomain == null) {
                        netbiosDomain = netbiosName;
                    }

                    upnSuffixes.add("@" + dnsRoot);
                }
                else
                if (secondaryEntry.hasAttribute("uPNSuffixes")) {
                    String[] moreSuffixes = secondaryEntry.getAttributeValues("uPNSuffixes");
                    for (int j = 0; j < moreSuffixes.length; j++)
                        upnSuffixes.add("@" + moreSuffixes[j]);
                }
            }

            // Copied into a final local so the UI-thread runnable can capture it.
            final String netbios = netbiosDomain;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Shows the prefix as, for example, "CORP\" in front of the pre-2000 logon
                    // name field.
                    textDomain.setText(netbios + "\\");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, upnSuffixes);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerDomain.setAdapter(adapter);

                    // The lookup key keeps the "@" from the current UPN, because every spinner
                    // item was built with that prefix.
                    String upn = activity.entry.getAttributeValue("userPrincipalName");
                    if (upn != null && upn.contains("@")) {
                        String domainFromUPN = upn.substring(upn.indexOf("@"));
                        spinnerDomain.setSelection(upnSuffixes.indexOf(domainFromUPN));
                    }
                }
            });
        }

        catch (Exception ex) {
            // Failures only print a stack trace, so the domain label and spinner keep their layout
            // defaults.
            ex.printStackTrace();
        }
    }

    /**
     * Builds an 8 by 25 grid of TextViews. Row 0 holds hour labels and column 0 holds day letters
     * starting with Sunday. Every other cell is blue when its logonHours bit is set and white when
     * it is clear.
     */
    public void showLogonHours() {
        final String[] rowFirst = {"", "12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"};
        final String[] columnFirst = {"", "S", "M", "T", "W", "T", "F", "S"};
        byte[] logonHours = activity.entry.getAttributeValueBytes("logonHours");

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        for (int y = 0; y < 8; y++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            layout.addView(rowLayout);
            for (int x = 0; x < 25; x++) {
                TextView view = new TextView(activity);
                view.setGravity(Gravity.CENTER_HORIZONTAL);

                if (x == 0) {
                    view.setText(columnFirst[y]);
                } else if (y == 0) {
                    view.setText(rowFirst[x]);
                    view.setTextSize(ITmanUtils.convertDpToPixel(5, activity));
                } else {
                    // logon hours are stored in UTC, shift by the local offset
                    int hour = (x - 1) +
                            ((y - 1) * 24) -
                            (TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000));

                    // Wrapping by 168 hours keeps the index inside one week, so -2 becomes 166.
                    if (hour < 0)
                        hour += 24 * 7;

                    if (hour >= (24 * 7))
                        hour -= (24 * 7);

                    // Each byte covers eight hours, read least significant bit first. Hour 166 is
                    // byte 20, bit 6.
                    int logonHourIndex = hour / 8;
                    int logonHourBit = (hour % 8);

                    view.setText(" ");
                    // A missing attribute paints every cell blue, the same as a set bit. A bitmap
                    // shorter than the needed index paints the cell white.
                    if (logonHours == null) {
                        view.setBackgroundColor(0xff0000ff);
                    } else if (logonHours.length <= logonHourIndex)
                        view.setBackgroundColor(0xffffffff);
                    else {
                        // The byte is sign-extended to int, but shifting by at most 7 and masking
                        // with 1 still reads the intended bit.
                        int value = logonHours[logonHourIndex];
                        boolean enabled = ((value >> logonHourBit) & 1) == 1;
                        view.setBackgroundColor(enabled ? 0xff0000ff : 0xffffffff);
                    }
                }
                view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                rowLayout.addView(view);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setView(layout);

        builder.show();
    }
}
