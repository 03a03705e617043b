/*
 * Screen that creates an Active Directory user below a parent container passed in its intent,
 * using the service's cached LDAP connection from ADUtils. On creation it reads the parent entry
 * and the service, wires text watchers that fill in the full name and the pre-Windows 2000 name,
 * and fills the UPN suffix spinner in the background through loadDomains. Saving first validates
 * the form. Then, off the UI thread, it adds the entry, reads it back, sets the password, adjusts
 * the userAccountControl bits, writes an audit record and finishes with RESULT_OK. Any failure in
 * either background step is shown to the user.
 */
package net.garnelia.activedirectory;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;

public class ADNewUserActivity extends BaseActivity
{
    /**
     * Container entry taken from the "parent" intent extra; its DN ends every new user's DN, so
     * the user is created directly below it.
     */
    private Entry parent;
    /**
     * Service taken from the "serverInfo" intent extra; ADUtils caches one connection per service
     * id, so loadDomains and save share the same connection.
     */
    private Service serverInfo;

    /**
     * Does network I/O, so it is called off the UI thread. Any failure is shown to the user, and
     * the domain spinner stays unfilled.
     */
    public void loadDomains()
    {
        try {
            LDAPConnection conn = ADUtils.getConnection(serverInfo);

            Entry rootDse = conn.getRootDSE();
            // Canonical form of the default naming context. It is compared with each partition's
            // dnsRoot below, and with "@" prefixed it preselects the matching UPN suffix.
            String domain = ITmanUtils.convertToCanonicalName(rootDse.getAttributeValue("defaultNamingContext"));
            String configuration = rootDse.getAttribute("configurationNamingContext").getValue();

            // Partitions sits in the configuration naming context, so a subtree search there
            // returns the partition objects and any entry carrying extra UPN suffixes.
            SearchRequest searchRequest = new SearchRequest("CN=Partitions," + configuration, SearchScope.SUB, Filter.create("(objectClass=*)"));
            searchRequest.addControl(new SimplePagedResultsControl(100));
            SearchResult searchResult;
            try {
                searchResult = conn.search(searchRequest);
            }catch (LDAPSearchException je)
            {
                // result code 10 still carries a usable search result
                if(je.getResultCode().intValue() == 10)
                    searchResult = je.getSearchResult();
                else
                    throw je;
            }

            System.out.println("Found: "+searchResult.getEntryCount());

            final ArrayList<String> upnSuffixes = new ArrayList<String>();
            String netbios = null;
            // NetBIOS choice: the first partition found is kept unless a partition whose dnsRoot
            // equals the default domain turns up. Example with domain corp.local: CHILD
            // (child.corp.local) then CORP (corp.local) sets CHILD and then CORP on the match; in
            // the other order CORP is kept.
            for(Entry result : searchResult.getSearchEntries())
            {
                if(result.hasAttribute("nETBIOSName"))
                {
                    String name = result.getAttributeValue("nETBIOSName");
                    String dnsRoot = result.getAttributeValue("dnsRoot");
                    upnSuffixes.add("@" + dnsRoot);
                    if(dnsRoot.equals(domain) || netbios == null)
                        netbios = name;
                }else if(result.hasAttribute("uPNSuffixes"))
                {
                    // Entries without a NetBIOS name add each uPNSuffixes value as an extra
                    // choice, so the spinner can hold more suffixes than there are partitions.
                    for (String suffix : result.getAttributeValues("uPNSuffixes"))
                        upnSuffixes.add("@" + suffix);
                }
            }

            // Final copies let the anonymous Runnable capture these values; view changes are
            // posted to the UI thread because this method runs in the background.
            final String finalDomain = domain;
            final String finalNetbios = netbios;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setText(R.id.textDomain, finalNetbios +"\\");
                    String[] upnSuffixList = new String[upnSuffixes.size()];
                    upnSuffixes.toArray(upnSuffixList);
                    // Preselects the suffix for the default domain, e.g. "@corp.local".
                    int selected = ITmanUtils.indexOf(upnSuffixList, "@" + finalDomain);
                    addSpinnerItems(R.id.spinnerDomain, upnSuffixList, selected);
                }
            });
        }catch(Exception e)
        {
            e.printStackTrace();
            showMessage(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_new_user);
        setupActionBar();

        Intent intent = getIntent();
        // Both extras must be supplied by the launching screen; save builds the new DN from parent
        // and connects through serverInfo.
        parent = (Entry) intent.getSerializableExtra("parent");
        serverInfo = (Service) intent.getSerializableExtra("serverInfo");

        // One watcher is shared by first name, initials and last name and rebuilds the full name
        // after any edit: Ann, B, Cole gives "Ann B. Cole", and without initials "Ann Cole". Hand
        // edits to the full name are overwritten on the next change.
        TextWatcher users = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String initials = getViewText(R.id.editInitials);
                if(initials != null && initials.length() > 0)
                    setText(R.id.editFullName, getViewText(R.id.editFirstName)+" "+initials+". "+getViewText(R.id.editLastName));
                else
                    setText(R.id.editFullName, getViewText(R.id.editFirstName)+" "+getViewText(R.id.editLastName));
            }
        };

        ((EditText)findViewById(R.id.editFirstName)).addTextChangedListener(users);
        ((EditText)findViewById(R.id.editInitials)).addTextChangedListener(users);
        ((EditText)findViewById(R.id.editLastName)).addTextChangedListener(users);
        ((EditText)findViewById(R.id.editLogonName)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change to the logon name is copied into the pre-Windows 2000 name,
                // replacing whatever was typed there.
                setText(R.id.editLogonNamePre2000, getViewText(R.id.editLogonName));
            }
        });

        // Domain lookup does network I/O, so it runs off the UI thread; loadDomains posts its own
        // view updates back.
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                loadDomains();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the screen without setting a result, whereas a successful save returns
                // RESULT_OK.
                finish();
                return true;
            case R.id.action_save:
                save();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void save()
    {
        // Checks run in screen order and stop at the first failure, which marks that field and
        // focuses it; nothing is sent until all checks pass.
        int focusId = R.id.editFullName;
        if(getViewText(R.id.editFullName).length() == 0)
        {
            ((EditText)findViewById(focusId)).setError("Required");
            findViewById(focusId).requestFocus();
            return;
        }
        focusId = R.id.editLogonName;
        if(getViewText(R.id.editLogonName).length() == 0)
        {
            ((EditText)findViewById(focusId)).setError("Required");
            findViewById(focusId).requestFocus();
            return;
        }
        focusId = R.id.editLogonNamePre2000;
        if(getViewText(R.id.editLogonNamePre2000).length() == 0)
        {
            ((EditText)findViewById(focusId)).setError("Required");
            findViewById(focusId).requestFocus();
            return;
        }
        // The confirm field is compared only when a password was entered; an empty password also
        // skips the password step after the add.
        if(getViewText(R.id.editPassword).length() > 0 && !getViewText(R.id.editPassword).equals(getViewText(R.id.editPasswordConfirm)))
        {
            ((EditText)findViewById(R.id.editPasswordConfirm)).setError("Does not match password");
            findViewById(R.id.editPasswordConfirm).requestFocus();
            return;
        }
        // Returns without saving when this check reports false.
        if(!ITmanUtils.ensureSubscribed())
            return;
        showStatus(getString(R.string.saving));
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The trimmed full name serves as both the CN and the displayName.
                    String name = getViewText(R.id.editFullName).trim();
                    Spinner dom = (Spinner)findViewById(R.id.spinnerDomain);
                    String domain = dom.getSelectedItem().toString();

                    boolean changePassword = ((CheckBox)findViewById(R.id.checkMustChangePassword)).isChecked();

                    // RDN builds the CN component so that a comma or other special character in
                    // the name is escaped instead of splitting the DN; the parent DN follows it.
                    String dn = new RDN("CN", name).toString()+","+parent.getDN();

                    // pwdLastSet is 0 when the must-change box is ticked and -1 otherwise. The UPN
                    // joins the logon name to the chosen suffix, which already starts with "@",
                    // e.g. "user1" + "@corp.local".
                    AddRequest request = new AddRequest(dn, new Attribute[] {
                            new Attribute("objectClass", new String[] {"top", "person",
                                    "organizationalPerson", "user" }),
                            new Attribute("displayName", name),
                            new Attribute("pwdLastSet", changePassword ? "0" : "-1"),
                            new Attribute("userPrincipalName", getViewText(R.id.editLogonName)+domain),
                            new Attribute("sAMAccountName", getViewText(R.id.editLogonNamePre2000))});
                    // Optional name parts are sent only when filled, so blank fields create no
                    // attribute.
                    if(getViewText(R.id.editFirstName).length() > 0)
                    {
                        request.addAttribute(new Attribute("givenName", getViewText(R.id.editFirstName)));
                    }
                    if(getViewText(R.id.editInitials).length() > 0)
                    {
                        request.addAttribute(new Attribute("initials", getViewText(R.id.editInitials)));
                    }
                    if(getViewText(R.id.editLastName).length() > 0)
                    {
                        request.addAttribute(new Attribute("sn", getViewText(R.id.editLastName)));
                    }
                    LDAPConnection conn = ADUtils.getConnection(serverInfo);
                    LDAPResult response = conn.add(request);
                    // Result code 0 or 16654 lets the save continue; any other code is thrown and
                    // ends up in the message shown to the user.
                    if(response.getResultCode().intValue() != 0 && response.getResultCode().intValue() != 16654)
                        throw new LDAPException(response);
                    // Reads the new entry back with its user attributes, because the
                    // userAccountControl value used below is the one the server assigned at
                    // creation.
                    Entry entry = conn.getEntry(dn, (String[]) null);

                    if(getViewText(R.id.editPassword).length() > 0)
                    {
                        // AD expects the quoted password encoded as UTF-16LE
                        byte[] newPassword = ("\""+getViewText(R.id.editPassword)+"\"").getBytes(StandardCharsets.UTF_16LE);

                        // Sent as a separate modify after the add, replacing the value on the
                        // entry that now exists.
                        Modification replace = new Modification(ModificationType.REPLACE, "unicodePwd", newPassword);
                        ADUtils.getConnection(serverInfo).modify(entry.getDN(), replace);
                    }

                    // Each checkbox sets or clears one bit: 0x10000 follows never-expires and 2
                    // follows disabled. E.g. 0x202 with never-expires ticked and disabled clear
                    // becomes 0x10202, then 0x10200.
                    int originalControl = entry.getAttributeValueAsInteger("userAccountControl");
                    int accountControl = updateUserAccountControl(R.id.checkNeverExpires, originalControl, 0x10000);
                    accountControl = updateUserAccountControl(R.id.checkDisabled, accountControl, 2);
                    System.out.println("User account "+accountControl);

                    // The modify is sent only when some bit actually changed.
                    if(accountControl != originalControl)
                    {
                        Modification changeAccount = new Modification(ModificationType.REPLACE, "userAccountControl", accountControl+"");
                        ADUtils.getConnection(serverInfo).modify(entry.getDN(), changeAccount);
                    }

                    AuditLog.logAction("Created User", dn, "Active Directory", serverInfo);

                    // RESULT_OK tells the launching screen that a user was created.
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    // Any failure, including a rejected add, is shown to the user and the screen
                    // stays open.
                    showMessage(e);
                }
            }
        });
    }

    /**
     * Returns accountControl with control set if the checkbox viewId is ticked and cleared
     * otherwise; all other bits are left as they are. E.g. 0x10202 with control 2 and the box
     * unticked gives 0x10200.
     */
    public int updateUserAccountControl(int viewId, int accountControl, int control)
    {
        if(((CheckBox)findViewById(viewId)).isChecked())
        {
            accountControl |= control;
        }else{
            accountControl &= ~control;
        }
        return accountControl;
    }
}
