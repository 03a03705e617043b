/*
 * Form for creating a group under the parent entry from the intent. onCreate wires
 * GroupNameWatcher to the name field. The save action runs validateAndSave, which starts
 * SaveGroupTask2 in the background once both name fields are filled.
 */
package com.lorlara.garnelia.activedirectory;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.ServerInfo;
import com.lorlara.garnelia.utils.AppUtils;

public class ADNewGroupActivity extends BaseActivity {

	b.c.b.c.z parent;
	ServerInfo serverInfo;
	
	public void validateAndSave() {
		int view;
		
		// Fields are checked in order, and only the first empty one gets the error and focus.
		if (getFieldText(R.id.editGroupName).length() == 0)
			view = R.id.editGroupName;
		else if (getFieldText(R.id.editGroupNamePre2000).length() == 0)
			view = R.id.editGroupNamePre2000;
		else {
			// When editing is not allowed, the save is skipped without any dialog or message.
			if (AppUtils.isEditAllowed()) {
				showProgressDialog("Saving...");
				AppUtils.runInBackground(new SaveGroupTask2(this));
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
		setContentView(R.layout.activity_ad_new_group);
		
		setupActionBar();
		
		//Load the entry contents
		Intent intent = getIntent();
		// parent is null when this screen was opened from the root list in create mode.
		parent = (b.c.b.c.z) intent.getSerializableExtra("parent");
		serverInfo = (ServerInfo) intent.getSerializableExtra("serverInfo");
		
		((EditText) findViewById(R.id.editGroupName)).addTextChangedListener(new GroupNameWatcher(this));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ad_new_group, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        	// Save goes through validation, and nothing is sent until it passes.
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
