/*
 * Collects a new group's name, pre-2000 name, scope and type, then adds a group entry under the
 * parent entry passed in the intent. Typing in the name field copies the name into the pre-2000
 * field, which can still be edited. save validates the fields and checks the subscription. It then
 * runs the add on a background thread, writes an audit log entry and finishes with RESULT_OK. Any
 * failure shows the error and finishes the activity.
 */
package net.garnelia.activedirectory;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioButton;

import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;

public class ADNewGroupActivity extends BaseActivity {
	private Entry parent;
	private Service serverInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_new_group);
		setupActionBar();
		Intent intent = getIntent();
		parent = (Entry)intent.getSerializableExtra("parent");
		serverInfo = (Service)intent.getSerializableExtra("serverInfo");
		
		EditText editName = findViewById(R.id.editGroupName);
		editName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit of the name overwrites the pre-2000 field, so changes typed there are
				// lost when the name changes again.
				setText(R.id.editGroupNamePre2000, getViewText(R.id.editGroupName));
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ad_new_group, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_save:
			save();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Escapes DN special characters in a relative name value
	private static String escapeRdnValue(String value) {
		// Example: "Sales, EU" becomes Sales\, EU. A leading # or space and a trailing space are
		// also escaped.
		StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (",+\"\\<>;=".indexOf(c) >= 0
					|| (i == 0 && (c == '#' || c == ' '))
					|| (i == value.length() - 1 && c == ' '))
				escaped.append('\\');
			escaped.append(c);
		}
		return escaped.toString();
	}

	public void save() {
		// Picks which field to flag as missing. An empty name flags the name field. Otherwise only
		// the pre-2000 field is checked.
		int editID = R.id.editGroupName;
		if (getViewText(R.id.editGroupName).length() != 0)
			editID = R.id.editGroupNamePre2000;
		if (getViewText(editID).length() == 0) {
			((EditText)findViewById(editID)).setError("Required");
			((EditText)findViewById(editID)).requestFocus();
			return;
		}
		if (!ITmanUtils.ensureSubscribed())
			return;
		showStatus(getString(R.string.saving));
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					String groupName = getViewText(R.id.editGroupName);
					String groupDN = "CN=" + escapeRdnValue(groupName) + "," + parent.getDN();
					
					// Each checked scope button overwrites the value, so the last checked one
					// wins. Security then ORs in the top bit. For example, Global with Security
					// gives 2 | 0x80000000, which is -2147483646 as an int and is sent as that
					// decimal string.
					int groupType = 0;
					if (((RadioButton)findViewById(R.id.radioGlobal)).isChecked())
						groupType = 2;
					if (((RadioButton)findViewById(R.id.radioDomainLocal)).isChecked())
						groupType = 4;
					if (((RadioButton)findViewById(R.id.radioUniversal)).isChecked())
						groupType = 8;
					if (((RadioButton)findViewById(R.id.radioSecurity)).isChecked())
						groupType |= 0x80000000;
					// The CN uses the escaped name, displayName uses the raw name, and
					// sAMAccountName takes the pre-2000 field.
					AddRequest addGroup = new AddRequest(groupDN, new Attribute("objectClass", new String[] {"top", "group"}),
							new Attribute("displayName", groupName),
							new Attribute("groupType", groupType + ""),
							new Attribute("sAMAccountName", getViewText(R.id.editGroupNamePre2000)));
					
					LDAPConnection connection = ADUtils.getConnection(serverInfo);
					LDAPResult result = connection.add(addGroup);
					// Result codes 0 and 16654 count as success
					int resultCode = result.getResultCode().intValue();
					// Any other result code is thrown, so it reaches showMessageAndFinish and no
					// audit entry is written.
					if (resultCode != 0 && resultCode != 16654)
						throw new LDAPException(result);
					
					AuditLog.logAction("Created Group", groupDN, "Active Directory", serverInfo);

					// RESULT_OK tells the launching list to refresh.
					setResult(RESULT_OK);
					finish();
				} catch (Exception e) {
					showMessageAndFinish(e);
				}
			}
		};
		ITmanUtils.runInBackground(runnable);
	}

}
