/*
 * Form for creating a user under the parent entry from the intent. onCreate wires the name
 * watchers and starts LoadDomainsTask. loadDomains reads the entries under the Partitions
 * container, gathers DNS names and UPN suffixes, picks a default NETBIOS domain and hands them to
 * PopulateDomainsTask on the main thread. validateAndSave checks the required fields and the
 * password confirmation before CreateUserTask runs.
 */
package com.lorlara.garnelia.activedirectory;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.ServerInfo;
import com.lorlara.garnelia.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ADNewUserActivity extends BaseActivity {

	b.c.b.c.z parent;
	ServerInfo serverInfo;
	
	/**
	 * Sets the mask bits when the checkbox is checked and clears them otherwise, leaving other
	 * bits alone: in 0x200 with mask 0x2 gives 0x202 when checked and 0x200 when unchecked.
	 */
	public int applyFlag(int id, int in, int mask) {
		if (((CheckBox) findViewById(id)).isChecked()) {
			return in | mask;
		} else {
			return in & ~mask;
		}
	}
	
	public void loadDomains() {
		// Blocks on the directory connection and posts results to the main thread, so it belongs
		// on a background thread.
		try {
			b.c.b.c.G c = LdapHelper.getConnection(serverInfo);
			
			b.c.b.c.z rootDSE = c.p();
			// Converted with dnToDomain so it can be compared with the dnsRoot values below.
			final String defaultNamingContext = AppUtils.dnToDomain(rootDSE.b("defaultNamingContext"));
			String configurationNamingContext = rootDSE.a("configurationNamingContext").c();
			// Searches under the Partitions container of the configuration naming context, with a
			// filter that matches every entry.
			final b.c.b.c.qa searchRequest = new b.c.b.c.qa(
					"CN=Partitions," + configurationNamingContext,
				    b.c.b.c.va.c,
				    b.c.b.c.C.a("(objectClass=*)")
				);
			searchRequest.a(new b.c.b.c.a.c_2(100));
			b.c.b.c.ra searchResults;
			try {
				searchResults = c.a(searchRequest);
			} catch (b.c.b.c.U e) {
				// An exception carrying code 10 still yields results, taken from the exception;
				// any other exception is rethrown to the outer catch.
				if (e.f().c() == 10) {
					searchResults = e.h();
				} else {
					throw e;
				}
		    }
		
		    System.out.println("Found: " + searchResults.h());
		    
		    final ArrayList<String> domainsDnsList = new ArrayList<String>();
		    ArrayList<String> domainsNetbios = new ArrayList<String>();
		    List<b.c.b.c.sa> entries = searchResults.j();
		    String defaultDomain = null;
		    for (int i = 0; i < entries.size(); i++) {
		    	b.c.b.c.z entry = entries.get(i);
		    	// Entries passing the nETBIOSName check give a name pair; the rest fall to the
		    	// uPNSuffixes check, and entries failing both add nothing.
		    	if (entry.g("nETBIOSName")) {
		    		//Get NETBIOS and DNS names
		    		String netbiosName = entry.b("nETBIOSName");
		    		// The first NETBIOS name becomes the default and is replaced by one whose
		    		// dnsRoot equals the default naming context. With A (dnsRoot "a") then B ("b")
		    		// and context "b", B wins; with no match, A stays.
		    		String dnsName = entry.b("dnsRoot");
		    		
		    		//Default domain
		    		if (dnsName.equals(defaultNamingContext) || defaultDomain == null)
		    			defaultDomain = netbiosName;
		    		
		    		//Add to our lists
		    		domainsNetbios.add(netbiosName);
		    		domainsDnsList.add(dnsName);
		    	} else if (entry.g("uPNSuffixes")) {
		    		//Get alternate UPN suffixes
		    		String[] upnSuffixes = entry.f("uPNSuffixes");
		    		for (int j = 0; j < upnSuffixes.length; j++) {
		    			domainsDnsList.add(upnSuffixes[j]);
		    		}
		    	}
		    }
		    
		    // defaultDomain is still null here when no entry passed the nETBIOSName check.
		    AppUtils.runOnMainThread(new PopulateDomainsTask(this, defaultDomain, domainsDnsList, defaultNamingContext));
			
		} catch (Exception e) {
			// Any failure is only printed, and nothing is posted to the main thread.
			e.printStackTrace();
		}
	}
	
	public void validateAndSave() {
		// Checks run in order. An empty password skips the confirmation test, and a mismatch
		// returns early with its own message instead of "Required".
		int view = 0;
		
		if (getFieldText(R.id.editFullName).length() == 0)
			view = R.id.editFullName;
		else if (getFieldText(R.id.editLogonName).length() == 0)
			view = R.id.editLogonName;
		else if (getFieldText(R.id.editLogonNamePre2000).length() == 0)
			view = R.id.editLogonNamePre2000;
		else if (getFieldText(R.id.editPassword).length() > 0 && !getFieldText(R.id.editPassword).equals(getFieldText(R.id.editPasswordConfirm))) {
			view = R.id.editPasswordConfirm;
			((EditText) findViewById(view)).setError("Does not match password");
			((EditText) findViewById(view)).requestFocus();
			return;
		} else {
			if (AppUtils.isEditAllowed()) {
				showProgressDialog("Saving...");
				AppUtils.runInBackground(new CreateUserTask(this));
			}
			return;
		}
		
		((EditText) findViewById(view)).setError("Required");
		((EditText) findViewById(view)).requestFocus();
		return;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_new_user);
		
		setupActionBar();
		
		//Load the entry contents
		Intent intent = getIntent();
		parent = (b.c.b.c.z) intent.getSerializableExtra("parent");
		serverInfo = (ServerInfo) intent.getSerializableExtra("serverInfo");
		
		// One watcher instance serves all three name fields.
		NameWatcher nameWatcher = new NameWatcher(this);
		
		((EditText) findViewById(R.id.editFirstName)).addTextChangedListener(nameWatcher);
		((EditText) findViewById(R.id.editInitials)).addTextChangedListener(nameWatcher);
		((EditText) findViewById(R.id.editLastName)).addTextChangedListener(nameWatcher);
		((EditText) findViewById(R.id.editLogonName)).addTextChangedListener(new LogonNameWatcher(this));
		
		AppUtils.runInBackground(new LoadDomainsTask(this));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ad_new_user, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        	case R.id.action_save:
        		validateAndSave();
        		return true;
    		case android.R.id.home:
    			// This is called when the Home (Up) button is pressed
    			// in the action bar.
    			finish();
    			return true;
    			
				default:
					return super.onOptionsItemSelected(item);
        }
	}

}
