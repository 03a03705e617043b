/*
 * Shows one Windows event log entry at a time from a JSON array passed in the launching Intent,
 * with menu actions to step to the previous or next entry and to copy the entry as formatted text.
 * onCreate parses the array and the starting index, then updateUI fills the views for the entry at
 * index. The previous and next actions change index and call updateUI again. updateUI ends by
 * invalidating the options menu, so onCreateOptionsMenu runs again and hides the arrows at either
 * end of the array.
 */
package net.garnelia.windows.eventlogs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.Format;
import java.text.SimpleDateFormat;

import net.garnelia.BaseActivity;
import net.garnelia.R;

public class WindowsEventLogActivity extends BaseActivity {
    private JsonArray eventLogEntries;
    /**
     * Position in eventLogEntries of the entry on screen; the previous and next actions keep it
     * between 0 and size-1.
     */
    private int index;
    /**
     * Original layout params of the computer label, saved the first time the user row is hidden so
     * they can be put back when a later entry has a user name; null until then.
     */
    private ViewGroup.LayoutParams computerLayoutParams;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_windows_event_log);

        Intent intent = getIntent();
        // Defaults to the first entry when no index extra is given.
        index = intent.getIntExtra("index", 0);
        eventLogEntries = (JsonArray)JsonParser.parseString(intent.getStringExtra("eventLogEntries"));

        updateUI();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.windows_event_log, menu);

        // Items are addressed by their position in the inflated menu: position 1 is hidden on the
        // first entry and position 2 on the last; with 5 entries and index 4, only position 2 is
        // hidden.
        menu.getItem(1).setVisible(index != 0);
        menu.getItem(2).setVisible(index != eventLogEntries.size()-1);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_copy_log) {
            JsonObject eventLogEntry = eventLogEntries.get(index).getAsJsonObject();

            // TimeGenerated is multiplied by 1000 to turn seconds into the milliseconds that
            // SimpleDateFormat formats, e.g. 1700 becomes 1700000.
            long timeGenerated = eventLogEntry.get("TimeGenerated").getAsLong() * 1000;
            Format formatter = new SimpleDateFormat("M/d/yyyy h:mm:ss aaa");
            String eventType = eventLogEntry.get("EntryType").getAsString();

            String text = "";
            text += "Log Name:        "+getIntent().getStringExtra("LogDisplayName");
            text += "\nSource:        "+eventLogEntry.get("Source").getAsString();
            text += "\nDate:          "+formatter.format(timeGenerated);
            // Only the low 20 bits of EventID are shown, the same value that updateUI puts in the
            // title.
            text += "\nEvent ID:      "+(eventLogEntry.get("EventID").getAsInt() & 0xFFFFF);
            text += "\nTask Category: "+eventLogEntry.get("Category").getAsString();
            text += "\nLevel:         "+eventType;
            // A JSON null user becomes an empty string, because calling getAsString on JsonNull
            // would throw.
            text += "\nUser:          "+(eventLogEntry.get("UserName").isJsonNull()?"":eventLogEntry.get("UserName").getAsString());
            text += "\nComputer:      "+eventLogEntry.get("MachineName").getAsString();
            text += "\nDescription: \n"+eventLogEntry.get("Message").getAsString();

            // Puts the assembled text on the system clipboard as plain text, replacing its
            // previous content.
            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Description", text);
            clipboard.setPrimaryClip(clip);
            return true;
        }
        else if (id == R.id.action_previous_log) {
            // Does nothing at the first entry but still reports the item as handled.
            if (index != 0) {
                index--;
                updateUI();
            }
            return true;
        }
        else if (id == R.id.action_next_log) {
            // Does nothing at the last entry but still reports the item as handled.
            if (index != eventLogEntries.size()-1) {
                index++;
                updateUI();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void updateUI() {
        JsonObject eventLogEntry = eventLogEntries.get(index).getAsJsonObject();

        setTitle("Event ID "+(eventLogEntry.get("EventID").getAsInt() & 0xFFFFF));

        setText(R.id.textEventLogName, eventLogEntry.get("Source").getAsString());

        long timeGenerated = eventLogEntry.get("TimeGenerated").getAsLong() * 1000;
        Format formatter = new SimpleDateFormat("M/d/yyyy h:mm:ss aaa");
        setText(R.id.textTimeGenerated, formatter.format(timeGenerated));

        setText(R.id.textComputerOutput, eventLogEntry.get("MachineName").getAsString());
        if (!eventLogEntry.get("UserName").isJsonNull()) {
            setText(R.id.textUserOutput, eventLogEntry.get("UserName").getAsString());
            findViewById(R.id.textUserOutput).setVisibility(View.VISIBLE);
            findViewById(R.id.textUser).setVisibility(View.VISIBLE);
            // Restores the computer label's original position if an earlier entry without a user
            // had moved it.
            if (computerLayoutParams != null)
                findViewById(R.id.textComputer).setLayoutParams(computerLayoutParams);
        }
        else {
            findViewById(R.id.textUserOutput).setVisibility(View.GONE);
            findViewById(R.id.textUser).setVisibility(View.GONE);

            // Move the computer row up into the place of the hidden user row
            TextView textView = findViewById(R.id.textComputer);
            // The replacement params place the computer label directly below the type row, with a
            // top margin of 10 pixels.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.textType);
            layoutParams.topMargin = 10;
            // Captured only once, before the first replacement, so later calls don't save the
            // replacement params as the original.
            if (computerLayoutParams == null)
                computerLayoutParams = textView.getLayoutParams();
            textView.setLayoutParams(layoutParams);
        }

        String eventType = eventLogEntry.get("EntryType").getAsString();
        ImageView imageView = findViewById(R.id.imageEventTypeIcon);
        setText(R.id.textTypeOutput, eventType);
        // Maps the entry type to its icon; any type other than Error, Warning, SuccessAudit or
        // FailureAudit gets the info icon.
        imageView.setImageResource(eventType.equals("Error") ? R.drawable.eventviewer_error : eventType.equals("Warning") ? R.drawable.eventviewer_warning : eventType.equals("SuccessAudit") ? R.drawable.eventviewer_auditsuccess : eventType.equals("FailureAudit") ? R.drawable.eventviewer_auditfail : R.drawable.eventviewer_info);

        setText(R.id.textDescriptionOutput, eventLogEntry.get("Message").getAsString());

        String category = eventLogEntry.get("Category").getAsString();
        // A category of "0" is shown as None; the copy action keeps the raw value.
        setText(R.id.textCategoryOutput, category.equals("0") ? "None" : category);

        // Rebuilds the menu so that the previous and next items follow the new index.
        invalidateOptionsMenu();
    }
}
