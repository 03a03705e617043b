/*
 * Creates a text note, or edits one passed in under "serverInfo". It mirrors the folder screen:
 * edit mode prefills the text and the shared switch and retitles the screen. Save rejects empty
 * text, writes the properties onto the edited or new Service, stamps ModifiedDate, persists it and
 * logs an audit entry. It then returns the saved Service to the caller inside the RESULT_OK
 * intent.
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

import java.util.Date;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.services.Service;
import net.garnelia.services.ServiceStore;

public class AddNoteActivity extends BaseActivity {

	private Service folder;

	private Service serverInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_note);

		Intent intent = getIntent();
		folder = (Service)intent.getSerializableExtra("folder");
		serverInfo = (Service)intent.getSerializableExtra("serverInfo");
		if( serverInfo != null )
		{
			((EditText)findViewById(R.id.editNote)).setText(serverInfo.getStringProperty("name"));
			((Switch)findViewById(R.id.switchShared)).setChecked(serverInfo.getBooleanProperty("shared", false));
			setTitle("Edit Note");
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
			// As with folders, only an empty string is rejected. Returning true keeps the screen
			// open with the error shown on the field.
			if( ((EditText)findViewById(R.id.editNote)).getText().toString().length() == 0 ) {
				((EditText)findViewById(R.id.editNote)).setError("Note is required");
				((EditText)findViewById(R.id.editNote)).requestFocus();
				return true;
			}

			// A new note is created on each save when not editing an existing one
			Service serverInfo = this.serverInfo;
			if( serverInfo == null ) {
				// A new note is placed in the parent folder taken from the intent; that parent is
				// null if no "folder" extra was sent.
				serverInfo = new Service(folder);
			}
			serverInfo.setProperty("name", ((EditText)findViewById(R.id.editNote)).getText().toString());
			serverInfo.setProperty("type", "note");
			serverInfo.setProperty("shared", ((Switch) findViewById(R.id.switchShared)).isChecked());
			// Set to the current time on every save, whether the note is new or edited.
			serverInfo.setDateProperty("ModifiedDate", new Date());
			ServiceStore.save(serverInfo);
			AuditLog.logAction("Saved", ((EditText) findViewById(R.id.editNote)).getText().toString(), "Note", serverInfo);

			Intent intent = new Intent();
			// The folder screen returns only a result code; here the saved Service itself is also
			// put in the result under "serverInfo".
			intent.putExtra("serverInfo", serverInfo);
			setResult(Activity.RESULT_OK, intent);
			finish();
			return true;
		}
		else if (id == android.R.id.home) {
			// Home closes the screen without a result intent, so no "serverInfo" comes back.
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
