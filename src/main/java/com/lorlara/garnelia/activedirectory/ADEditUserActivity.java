/*
 * Edits a user entry on five pages: General, Account, Member Of, Attribute Editor and Emails, with
 * one action-bar tab per page. onCreate reads the entry, server info and lockout duration from the
 * launching intent. It builds the title from the lock and disable state and takes the starting
 * group list from the entry's memberOf values. The memberOf array is the shared group state:
 * additions, removals and refreshGroupList keep it sorted so its indices match the list rows, and
 * groupsChanged records any edit. Save, password reset, enable, disable and unlock run only when
 * online, showing a progress message and then going through AppUtils.runInBackground.
 */
package com.lorlara.garnelia.activedirectory;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlara.garnelia.R;
import com.lorlara.garnelia.ServerInfo;
import com.lorlara.garnelia.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class ADEditUserActivity extends ObjectEditActivity implements ActionBar.TabListener {
	public b.c.b.c.z entry;
	UserTabAdapter pagerAdapter;
	ViewPager pager;
	UserGeneralFragment generalFragment;
	AccountFragment accountFragment;
	MemberOfFragment memberOfFragment;
	/**
	 * Set to true by onMemberOfLoaded and removeGroup whenever the group array is edited. Nothing
	 * in this class sets it back to false.
	 */
	public boolean groupsChanged = false;
	/**
	 * Read from the intent in onCreate, defaulting to 0. It is passed to LdapHelper.isLocked when
	 * the title is built.
	 */
	private long lockoutDuration = 0;
	
	public class UserTabAdapter extends android.support.v4.app.E {

		public UserTabAdapter(FragmentManager fm) {
			super(fm);
		}

		// General
		// Account
		// Member Of
		// Attribute Editor
		// Emails
		@Override
		public Fragment b(int position) {

			// Pages 0 to 3 give General, Account, Member Of and Attribute Editor, and every other
			// position gives the Emails page. The attribute editor gets the activity through
			// setActivity, while the other fragments get it through their activity field.
			if (position == 0) {
				generalFragment = new UserGeneralFragment();
				generalFragment.activity = ADEditUserActivity.this;
				return generalFragment;
			} else if (position == 1) {
				accountFragment = new AccountFragment();
				accountFragment.activity = ADEditUserActivity.this;
				return accountFragment;
			} else if (position == 2) {
				memberOfFragment = new MemberOfFragment();
				memberOfFragment.activity = ADEditUserActivity.this;
				return memberOfFragment;
			} else if (position == 3) {
				attributeEditorFragment = new AttributeEditorFragment();
				attributeEditorFragment.setActivity(ADEditUserActivity.this);
				return attributeEditorFragment;
			} else {
				emailsFragment = new EmailsFragment();
				emailsFragment.activity = ADEditUserActivity.this;
				return emailsFragment;
			}
		}

		@Override
		public int a() {
			return 5;
		}
		
		/**
		 * Titles follow the page order of b, and any index past 4 gives null.
		 */
		public CharSequence d(int position) {
			switch (position) {
			case 0:
				return "General";
			case 1:
				return "Account";
			case 2:
				return "Member Of";
			case 3:
				return "Attribute Editor";
			case 4:
				return "Emails";
			default:
				return null;
			}
		}

	}

	/**
	 * Like the other fragment fields, this is null until the pager asks for that page.
	 */
	private EmailsFragment emailsFragment;
	/**
	 * Group values from the entry's memberOf. refreshGroupList keeps them sorted so an index
	 * matches a row of the Member Of list. onMemberOfLoaded and refreshGroupList both allow the
	 * array to be null.
	 */
	String[] memberOf;

	/**
	 * Sets or clears flag in uac according to one Account-tab checkbox and leaves all other bits
	 * untouched. With uac 5 and flag 2, a checked box gives 7 and an unchecked one gives 5; uac 7
	 * unchecked also gives 5. accountFragment's view must exist.
	 */
	public int applyCheckboxFlag(int checkboxId, int uac, int flag) {
		if (((CheckBox) accountFragment.rootView.findViewById(checkboxId)).isChecked()) {
			uac |= flag;
		} else {
			uac &= ~flag;
		}
		
		return uac;
	}
	
	public void onMemberOfLoaded(b.c.b.c.z groupEntry) {
		// A null list is replaced with an empty array first, so appendToArray has an array to
		// extend even for a user with no memberOf values.
		if (memberOf == null)
			memberOf = new String[] {};
		
		memberOf = (String[]) AppUtils.appendToArray(memberOf, groupEntry.c());
		
		refreshGroupList();
		
		groupsChanged = true;
	}
	
	/**
	 * Only prepares the dialog. Showing it is left to ShowSearchResultsTask2, run through
	 * AppUtils.runOnMainThread.
	 */
	public void showAddGroupDialog(List<b.c.b.c.sa> results) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Select group to add:");
		
		ListView listView = new ListView(this);
		
		listView.setAdapter(new ADListAdapter(this, results));
		
		alert.setView(listView);
		alert.setNegativeButton("CANCEL", new CancelSearchResultsListener2(this));
		
		AppUtils.runOnMainThread(new ShowSearchResultsTask2(this, alert, listView, results));
	}
	
	public void addGroup(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Select Groups");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		EditText searchEditText = new EditText(this);
		searchEditText.setHint("Enter search names");
		searchEditText.setSingleLine(true);
		layout.addView(searchEditText);                            
		
	    alert.setView(layout);
	    // Not cancelable, so only OK or CANCEL close the dialog. The positive button is recolored
	    // after show because the buttons exist only then.
	    alert.setCancelable(false);

	    alert.setPositiveButton("OK", new AddGroupClickListener(this, searchEditText));
	    alert.setNegativeButton("CANCEL", new CancelAddGroupListener(this));

	    AlertDialog d = alert.show();
	    Button button = d.getButton(AlertDialog.BUTTON_POSITIVE);
	    button.setTextColor(getResources().getColor(R.color.garnelia_green));	
	}

	public void resetPassword(String password) {
		// When offline, nothing happens and the password is not sent.
		if (AppUtils.isOnline()) {
			showProgress("Resetting password...");
			AppUtils.runInBackground(new ResetPasswordTask(this, password));
		}
	}
	
	public void clickLogonHours(View v) {
		// Builds a read-only 8 by 25 grid. Row 0 holds hour labels, column 0 holds day letters,
		// and every other cell is one hour of the week. Nothing here writes logonHours back.
		byte[] logonHoursArray = ldapEntry.e("logonHours");
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		
		// 25 columns
		String[] times = {"", "12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11" };
		String[] rows = {"", "S", "M", "T", "W", "T", "F", "S", };
		
		// rows
		for (int row = 0; row < 8; row++) {
			LinearLayout rowLayout = new LinearLayout(this);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(rowLayout);
			
			for (int col = 0; col < 25; col++) {
				TextView t = new TextView(this);
				
				t.setGravity(Gravity.CENTER_HORIZONTAL);
				
				if (col == 0) {
					t.setText(rows[row]);
				} else {
					if (row == 0) {
						t.setText(times[col]);
						t.setTextSize(AppUtils.dpToPx(5, this));
					}
					else {
						// The hour of the week in local time, counting from 0 at Sunday midnight.
						// For example, Monday (row 2) in the 3am column (col 4) gives 3 + 24 = 27.
						int index = col - 1 + ((row - 1) * 24);

						// take timezone offset into account
						index -= (TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000));
						// Before the shift the index is 0 to 167, and the offset is far below 168
						// hours, so one add or subtract of 168 brings it back into range. At
						// UTC+2, Sunday midnight gives -2 and then 166.
						if (index < 0)
							index += 168;
						else if (index >= 168)
							index -= 168;
						
						// The logon hours array is going to need to be 21 bytes (168 bits) for hours
						// each day is represented by 24 bits starting at SUN 12am to SAT 11pm
						int byteIndex = index / 8; // each byte contains 8 hours
						// Bits are read low bit first within each byte, so index 25 is byte 3, bit
						// 1.
						int bitIndex = index % 8;
						
						t.setText(" ");
						
						// With no logonHours value every cell is blue. When the array is too short
						// to reach byteIndex, the cell is white.
						if (logonHoursArray == null) {
							t.setBackgroundColor(Color.BLUE);
						} else if (logonHoursArray != null && logonHoursArray.length > byteIndex) {
							// Shifting a negative byte sign-extends it, but bitIndex is at most 7
							// and & 1 keeps only the lowest bit, so the result is still the wanted
							// bit.
							int b = (logonHoursArray[byteIndex] >> bitIndex) & 1;
							if (b == 1)
								t.setBackgroundColor(Color.BLUE);
							else
								t.setBackgroundColor(Color.WHITE);
						} else {
							t.setBackgroundColor(Color.WHITE);
						}
					}
				}
				t.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
				rowLayout.addView(t);
			}
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		// OK is set as the negative button and is handled by LogonHoursCloseListener.
		alert.setNegativeButton("OK", new LogonHoursCloseListener(this));
		
		alert.setView(layout);
		
		alert.show();
	}
	
	@Override
	public void save() {
		// Checks the full name on the General tab first, then the pre-2000 logon name on the
		// Account tab. Only the first empty field gets the error and focus. Both fragments' views
		// must exist.
		if (((EditText)generalFragment.rootView.findViewById(R.id.editFullName)).getText().length() == 0) {
			((EditText)generalFragment.rootView.findViewById(R.id.editFullName)).setError("Required");
			((EditText)generalFragment.rootView.findViewById(R.id.editFullName)).requestFocus();
		} else if (((EditText)accountFragment.rootView.findViewById(R.id.editLogonNamePre2000)).getText().length() == 0) {
			((EditText)accountFragment.rootView.findViewById(R.id.editLogonNamePre2000)).setError("Required");
			((EditText)accountFragment.rootView.findViewById(R.id.editLogonNamePre2000)).requestFocus();
		} else {
			if (AppUtils.isOnline()) {
				showProgress("Saving...");
				AppUtils.runInBackground(new SaveUserTask(this));
			}
		}
	}
	
	public void confirmDelete() {
		// NO has a null listener and only dismisses the dialog. DELETE goes to
		// ConfirmDeleteUserListener.
		AlertDialog d = new AlertDialog.Builder(this)
		.setMessage("Are you sure you want to delete the user " + ldapEntry.b("name") + " ?")
		.setPositiveButton("DELETE", new ConfirmDeleteUserListener(this))
		.setNegativeButton("NO", null)
		.show();
		
		d.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	}
	
	public void disableAccount() {
		// Enable, disable and unlock share this shape: offline does nothing, otherwise a progress
		// message is shown and a background task runs.
		if (AppUtils.isOnline()) {
			showProgress("Disabling account...");
			AppUtils.runInBackground(new DisableAccountTask(this));
		}
	}
	
	public void enableAccount() {
		if (AppUtils.isOnline()) {
			showProgress("Enabling account...");
			AppUtils.runInBackground(new EnableAccountTask(this));
		}
	}
	
	public void loadDomains() {
		// Runs the directory search on the calling thread and passes only the result to the main
		// thread through LoadDomainsTask2. Any exception is printed and no update is posted.
		try {
			b.c.b.c.G conn = LdapHelper.getConnection(this.serverInfo);
			
			b.c.b.c.z rootDse = conn.p();
			
			// defaultNc is the default naming context after AppUtils.dnToDomain, so it can be
			// compared with each partition's dnsRoot below.
			String defaultNc = AppUtils.dnToDomain(rootDse.b("defaultNamingContext"));
			String configurationNc = rootDse.a("configurationNamingContext").c();
			
			// Searches the Partitions container of the configuration naming context with the
			// filter (objectClass=*), which matches any entry.
			b.c.b.c.qa searchRequest = new b.c.b.c.qa("CN=Partitions," + configurationNc, b.c.b.c.va.c, b.c.b.c.C.a("(objectClass=*)"));
			
			// Page search results
			searchRequest.a(new b.c.b.c.a.c_2(100));
			
			b.c.b.c.ra searchResults = null;
			
			// A U exception whose f().c() code is 10 still carries results in h(), and those are
			// used. Any other code is rethrown to the outer catch.
			try {
				searchResults = conn.a(searchRequest);
			} catch (b.c.b.c.U ex) {
				if (ex.f().c() == 10)
					searchResults = ex.h();
				else
					throw ex;
			}
			
			System.out.println("Found: " + searchResults.h());
			
			String currentDomain = null;
			ArrayList<String> domains = new ArrayList<String>();
			ArrayList<String> domains2 = new ArrayList<String>();
			
			for (int i = 0; i < searchResults.j().size(); i++) {
				b.c.b.c.z partition = searchResults.j().get(i);
				
				// Entries for which g("nETBIOSName") is true add their NetBIOS name plus "@" and
				// dnsRoot. Otherwise, entries for which g("uPNSuffixes") is true add "@" plus each
				// suffix. domains2 therefore lists suffixes in search-result order.
				if (partition.g("nETBIOSName")) {
					// netbios name
					String netBiosName = partition.b("nETBIOSName");
					String dnsRoot = partition.b("dnsRoot");
					
					// currentDomain takes the first NetBIOS name seen and is replaced by one whose
					// dnsRoot equals defaultNc. With partitions A then B where only B matches, it
					// becomes A and then B; if none matches, it stays A.
					if (dnsRoot.equals(defaultNc) || currentDomain == null) {
						currentDomain = netBiosName;
					}
					
					domains.add(netBiosName);
					domains2.add("@" + dnsRoot);
				} else if (partition.g("uPNSuffixes")) {
					// upn suffix
					for (String upn : partition.f("uPNSuffixes")) {
						domains2.add("@" + upn);
					}
				}
			}
			
			// currentDomain is null when no entry had a NetBIOS name.
			AppUtils.runOnMainThread(new LoadDomainsTask2(this, currentDomain, domains2));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void loadAccountDetails() {	
		AppUtils.runInBackground(new LoadAccountDetailsTask(this));
	}
	
	public void refreshGroupList() {
		// Returns early when there is no group list or the Member Of page view does not exist yet,
		// so calling this before that tab is built does nothing.
		if (memberOf == null)
			return;
		
		if (memberOfFragment.rootView == null)
			return;
		
		// Sorting in place keeps memberOf in the order of the displayed rows, which removeGroup
		// relies on. The list view is looked up here and passed to RefreshGroupListTask along with
		// the names.
		Arrays.sort(memberOf, new GroupSortComparator(this));

		ListView list = (ListView) memberOfFragment.rootView.findViewById(R.id.listView);

		String[] groupNames = new String[memberOf.length];

		for (int i = 0; i < groupNames.length; i++) {
			groupNames[i] = LdapHelper.dnToName(memberOf[i]);
		}
		
		AppUtils.runOnMainThread(new RefreshGroupListTask(this, groupNames, list));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_ad_edit_object);

		// Assigned, like the content view, before super.onCreate so both are already in place
		// while the superclass's onCreate runs.
		mode = 3;
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        Intent i = getIntent();
        
        ldapEntry = (b.c.b.c.z) i.getSerializableExtra("entry");
        serverInfo = (ServerInfo) i.getSerializableExtra("serverInfo");
        this.lockoutDuration = i.getLongExtra("lockoutDuration", 0);
        
        System.out.println(ldapEntry);
        
        int userAccountControl = ldapEntry.c("userAccountControl");
		// Bit 0x2 of userAccountControl is read as the disabled flag, here and again in
		// onCreateOptionsMenu.
		boolean isDisabled = (userAccountControl & 0x2) == 2;
        
		memberOf = ldapEntry.f("memberOf");
		
		// The prefixes stack, so a locked and disabled entry named N gets the title "LOCKED
		// DISABLED N".
		setTitle((LdapHelper.isLocked(ldapEntry, lockoutDuration) ? "LOCKED " : "") + (isDisabled ? "DISABLED " : "") + ldapEntry.b("name"));
		
		pagerAdapter = new UserTabAdapter(getSupportFragmentManager());
			
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new UserPageChangeListener(this, actionBar));
		    
		// Tabs are added in page order, so a tab's position equals its page index, and
		// onTabSelected passes it straight to the pager.
		for (int i1 = 0; i1 < pagerAdapter.a(); i1++) {
			actionBar.addTab(actionBar.newTab()
				.setText(pagerAdapter.d(i1))
				.setTabListener(this));
		}
	    
	    for (b.c.b.c.k attribute : ldapEntry.a())
	    	System.out.println(attribute.b() + " - " + attribute.c());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ad_edit_user, menu);

		int userAccountControl = ldapEntry.c("userAccountControl");
		boolean isDisabled = (userAccountControl & 0x2) == 2;
		
		// Only one of Disable and Enable stays: a disabled account loses Disable and keeps Enable.
		// The state is read from ldapEntry each time the menu is built.
		menu.removeItem(isDisabled ? R.id.action_disable : R.id.action_enable);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_move:
				moveObject();
				return true;
			case R.id.action_delete:
				confirmDelete();
				return true;
			case R.id.action_disable:
				disableAccount();
				return true;
			case R.id.action_enable:
				enableAccount();
				return true;
			case R.id.action_reset_password:
				showResetPasswordDialog();
				return true;
			case R.id.action_save:
				save();
				return true;
			case R.id.action_unlock:
				unlockAccount();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	public void showResetPasswordDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Reset Password");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		EditText passwordField = new EditText(this);
		passwordField.setSingleLine(true);
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordField.setHint("New Password");
		layout.addView(passwordField);                            
		
		EditText confirmPasswordField = new EditText(this);
		confirmPasswordField.setSingleLine(true);
		confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		confirmPasswordField.setHint("Confirm Password");
		layout.addView(confirmPasswordField);  
		
	    alert.setView(layout);
	    alert.setCancelable(false);

	    // Both masked fields go to ResetPasswordClickListener. This method checks neither value
	    // itself.
	    alert.setPositiveButton("RESET", new ResetPasswordClickListener(this, passwordField, confirmPasswordField));
	    alert.setNegativeButton("CANCEL", new CancelResetPasswordListener(this));

	    AlertDialog d = alert.show();
	    Button button = d.getButton(AlertDialog.BUTTON_POSITIVE);
	    button.setTextColor(Color.RED);
	}
	
	public void unlockAccount() {
		if (AppUtils.isOnline()) {
			showProgress("Unlocking account...");
			AppUtils.runInBackground(new UnlockAccountTask(this));
		}
	}
	
	public void removeGroup(View v) {
		ListView list = (ListView) memberOfFragment.rootView.findViewById(R.id.listView);

		int position = list.getCheckedItemPosition();

		// The checked row position indexes memberOf directly. This holds because refreshGroupList
		// sorted the array into the list's row order.
		memberOf = (String[]) AppUtils.removeFromArray(memberOf, position);

		groupsChanged = true;
		
		refreshGroupList();
	}

}
