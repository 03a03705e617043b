/*
 * Creates a folder entry, or edits one when the launching intent carries a "serverInfo" Service.
 * In edit mode onCreate prefills the name field and the shared switch and changes the title. The
 * save menu item rejects an empty name, writes name, type "Folder" and shared onto the edited
 * Service or onto a new one built from the parent folder, and persists it through ServiceStore. It
 * then records an audit entry and returns RESULT_OK.
 */
package net.garnelia.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Switch;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.services.Service;
import net.garnelia.services.ServiceStore;

public class AddFolderActivity extends BaseActivity {

	private Service folder;

	/**
	 * Non-null only in edit mode. Save writes into this same object, so an edit updates the
	 * existing entry instead of adding a second one.
	 */
	private Service serverInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addfolder);

		Intent intent = getIntent();
		folder = (Service)intent.getSerializableExtra("folder");
		serverInfo = (Service)intent.getSerializableExtra("serverInfo");
		if( serverInfo != null )
		{
			((EditText)findViewById(R.id.editFolderName)).setText(serverInfo.getStringProperty("name"));
			((Switch)findViewById(R.id.switchShared)).setChecked(serverInfo.getBooleanProperty("shared", false));
			setTitle("Edit Folder");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.add_server_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_save) {
			// Only a zero-length name fails; a name made of spaces passes. The error is shown on
			// the field, focus moves there, and returning true keeps the screen open.
			if( ((EditText)findViewById(R.id.editFolderName)).getText().toString().length() == 0 ) {
				((EditText) findViewById(R.id.editFolderName)).setError("Name is required");
				((EditText) findViewById(R.id.editFolderName)).requestFocus();
				return true;
			}

			// A new folder is created on each save when not editing an existing one
			Service serverInfo = this.serverInfo;
			if( serverInfo == null ) {
				// The parent folder given to the launcher becomes the new entry's container;
				// without a "folder" extra this passes null.
				serverInfo = new Service(folder);
			}
			serverInfo.setProperty("name", ((EditText)findViewById(R.id.editFolderName)).getText().toString());
			serverInfo.setProperty("type", "Folder");
			serverInfo.setProperty("shared", ((Switch) findViewById(R.id.switchShared)).isChecked());
			ServiceStore.save(serverInfo);
			// The name is read from the field again, so it matches the value stored a few lines
			// above.
			AuditLog.logAction("Saved", ((EditText) findViewById(R.id.editFolderName)).getText().toString(), "Folder", serverInfo);

			setResult(Activity.RESULT_OK);
			finish();
			return true;
		}
		else if (id == android.R.id.home) {
			// Leaving through home sets no result, so the caller gets Android's default canceled
			// result.
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
