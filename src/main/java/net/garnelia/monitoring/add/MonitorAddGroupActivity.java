/*
 * Edits a monitor group, whose only field on this screen is its name; save requires a name,
 * creates a "group" JSON when none exists, and leaves the rest to MonitorAddActivity.save before
 * logging it.
 */
package net.garnelia.monitoring.add;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.google.gson.JsonObject;

import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;

public class MonitorAddGroupActivity extends MonitorAddActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Unlike the other monitor screens, the layout is set after super.onCreate.
        setContentView(R.layout.activity_monitor_add_group);
        Intent intent = getIntent();
        setTitle("Add Monitor Group");
        if (intent.getStringExtra("monitor") != null)
        {
            setTitle("Edit Monitor Group");
        }
        if (notJsonNull(monitor, "name")) ((EditText) findViewById(R.id.editName)).setText(monitor.get("name").getAsString());
    }

    @Override
    public void save()
    {
        if (getViewText(R.id.editName).length() == 0)
        {
            ((EditText) findViewById(R.id.editName)).setError("Name is required");
            ((EditText) findViewById(R.id.editName)).requestFocus();
            return;
        }

        if (monitor == null)
        {
            monitor = new JsonObject();
            monitor.addProperty("type", "group");
        }

        super.save();

        // monitor.get("name") is read without a null check, so a name must be in the JSON once
        // super.save returns.
        AuditLog.logAction("Saved Group", monitor.get("name").getAsString(), "Monitoring", null, null);
    }
}
