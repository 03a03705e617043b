/*
 * Shows one note, a Service passed in the intent, as its modified date and the text of its name
 * property, and offers an Edit action. Edit opens AddNoteActivity with the note and its folder. An
 * OK result carries the edited note back, which replaces the shown note and redraws the screen.
 */
package net.garnelia.services;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.add.AddNoteActivity;

public class NoteActivity extends BaseActivity {
	private Service serverInfo;
	
	public static void onAddNoteResult(NoteActivity object, int resultCode, Intent data) {
		object.applyAddNoteResult(resultCode, data);
	}		
	
	private void applyAddNoteResult(int resultCode, Intent data) {
		// Any other result code keeps the current note unchanged.
		if (resultCode == RESULT_OK) {
			serverInfo = (Service) data.getSerializableExtra("serverInfo");
			updateUI();
		}				
	}
	
	private void updateUI() {
		// Stored dates are GMT text; a missing or unreadable value comes back null, and the
		// current time is shown instead.
		Date modifiedDate = serverInfo.getDateProperty("ModifiedDate");
		DateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy, h:mm a");
		// Formats in the device time zone, so a stored GMT value is shown as local time.
		dateFormat.setTimeZone(TimeZone.getDefault());
		if (modifiedDate != null) {
			((TextView) findViewById(R.id.labelDate)).setText(dateFormat.format(modifiedDate));
		} else {
			((TextView) findViewById(R.id.labelDate)).setText(dateFormat.format(new Date()));
		}
		((TextView) findViewById(R.id.textNote)).setText(serverInfo.getStringProperty("name"));		
	}
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        
        serverInfo = (Service) getIntent().getSerializableExtra("serverInfo");
        updateUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.add(2, R.id.action_edit, 1, "Edit");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.action_edit);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
        	Intent intent = new Intent(this, AddNoteActivity.class);
        	intent.putExtra("folder", ServiceStore.getFolder(serverInfo));                	
        	intent.putExtra("serverInfo", serverInfo);
        	// launchActivity hands the edit's result code and data to this callback, which routes
        	// them through onAddNoteResult.
        	launchActivity(intent, (resultCode, data) -> onAddNoteResult(this, resultCode, data));
        }        	
        return super.onOptionsItemSelected(item);
    }    
    
    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the menu each time the screen becomes visible again.
        invalidateOptionsMenu();
	}    	
}
