/*
 * Edits one notification rule: the user to notify, the delivery method, and optional start and
 * repeat values. onCreate parses the "notification" extra, if any, into notify, picks the matching
 * method and user spinner positions, and parses the "users" extra into users, which save later
 * indexes by the user spinner position. save checks tier limits, phone presence and ranges, writes
 * loginId, method, start and repeat into notify, and returns it as the result.
 */
package net.garnelia.monitoring.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.scale.thrift.ThriftUtilsKt;
import net.garnelia.utils.ITmanUtils;

/**
 * Edits one notification entry and hands it back as JSON under "notification" with RESULT_OK.
 */
public class MonitorAddNotifyActivity extends BaseActivity
{
    /**
     * Null for a new entry until save; when editing it is the parsed incoming JSON, and save
     * updates that object, so properties not shown on this screen are kept.
     */
    public JsonObject notify;
    /**
     * Its order must match the user spinner items, since save picks a user by spinner position.
     */
    public JsonArray users;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_add_notify);

        String[] userList = { "Loading..." };
        addSpinnerItems(R.id.spinnerUser, userList, 0);

        Intent intent = getIntent();

        // Spinner position of the method; an unknown or missing method string leaves it on 0,
        // Email.
        int method = 0;
        if (intent.hasExtra("notification"))
        {
            notify = (JsonObject) JsonParser.parseString(intent.getStringExtra("notification"));
            // These indexes must stay in step with methodList below and the switch in save, e.g.
            // "pagerduty" is 5 in all three.
            if (ThriftUtilsKt.jsonStringEquals(notify, "method", "email")) method = 0;
            else if (ThriftUtilsKt.jsonStringEquals(notify, "method", "sms")) method = 1;
            else if (ThriftUtilsKt.jsonStringEquals(notify, "method", "phone")) method = 2;
            else if (ThriftUtilsKt.jsonStringEquals(notify, "method", "ios")) method = 3;
            else if (ThriftUtilsKt.jsonStringEquals(notify, "method", "android")) method = 4;
            else if (ThriftUtilsKt.jsonStringEquals(notify, "method", "pagerduty")) method = 5;

            if (notify.has("start")) setText(R.id.editStart, "" + notify.get("start").getAsInt());
            if (notify.has("repeat")) setText(R.id.editRepeat, "" + notify.get("repeat").getAsInt());
        }

        String[] methodList = { "Email", "SMS", "PHONE", "iOS Push", "Android", "PagerDuty" };
        addSpinnerItems(R.id.spinnerMethod, methodList, method);

        final Spinner spinnerMethod = (Spinner) findViewById(R.id.spinnerMethod);
        spinnerMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // SMS notifications are not repeated
                boolean isSMS = (spinnerMethod.getSelectedItemPosition() == 1);
                // Only visibility changes; any repeat text already typed is still read and saved
                // by save.
                findViewById(R.id.textRepeat).setVisibility(isSMS ? View.GONE : View.VISIBLE);
                findViewById(R.id.editRepeat).setVisibility(isSMS ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        // The "users" extra is required, and each user needs "username" and "loginId" for the loop
        // below.
        users = (JsonArray) JsonParser.parseString(intent.getStringExtra("users"));
        String[] usernames = new String[users.size()];
        int userIndex = 0;
        for (int i = 0; i < users.size(); i++)
        {
            JsonObject user = users.get(i).getAsJsonObject();
            usernames[i] = user.get("username").getAsString();
            // When editing, the user whose loginId matches the notification is preselected; with
            // no match the first user stays selected.
            if (notify != null && user.get("loginId").getAsInt() == notify.get("loginId").getAsInt()) userIndex = i;
        }
        addSpinnerItems(R.id.spinnerUser, usernames, userIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_save)
        {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void save()
    {
        Spinner spinnerMethod = (Spinner) findViewById(R.id.spinnerMethod);
        Spinner spinnerUser = (Spinner) findViewById(R.id.spinnerUser);
        // The spinner position indexes straight into users, which holds because the spinner items
        // were built from users in onCreate.
        JsonObject user = users.get(spinnerUser.getSelectedItemPosition()).getAsJsonObject();
        // PagerDuty, position 5, needs a tier of at least 40.
        if (spinnerMethod.getSelectedItemPosition() == 5 && ITmanUtils.getTier() < 40)
        {
            showMessage("You must be subscribed to the Enterprise tier to use PagerDuty.");
            return;
        }
        // SMS is checked by position and phone by item id 2; either one needs a non-empty "SMS"
        // value on the user.
        if ((spinnerMethod.getSelectedItemPosition() == 1 || spinnerMethod.getSelectedItemId() == 2) && (!user.has("SMS") || user.get("SMS").isJsonNull() || user.get("SMS").getAsString().length() == 0))
        {
            showMessage("The selected user does not have a cell phone number configured!");
            return;
        }
        // Start is optional, but a value must parse to 1 through 999, e.g. "0" or "1000" is
        // rejected.
        if (getViewText(R.id.editStart).length() > 0)
        {
            int time = ITmanUtils.parseInt(getViewText(R.id.editStart));
            if (time < 1 || time > 999)
            {
                ((EditText) findViewById(R.id.editStart)).setError("Start must be between 1 and 999");
                ((EditText) findViewById(R.id.editStart)).requestFocus();
                return;
            }
        }
        if (getViewText(R.id.editRepeat).length() > 0)
        {
            int time = ITmanUtils.parseInt(getViewText(R.id.editRepeat));
            if (time < 1 || time > 9999)
            {
                ((EditText) findViewById(R.id.editRepeat)).setError("Repeat must be between 1 and 9999");
                ((EditText) findViewById(R.id.editRepeat)).requestFocus();
                return;
            }
        }

        // Checked after the range checks, so field errors show first; SMS needs tier 20 or above.
        if (ITmanUtils.getTier() < 20 && spinnerMethod.getSelectedItemPosition() == 1)
        {
            showMessage("The GarneLia.net Lite plan does not allow sending SMS notifications, please upgrade your plan.");
            return;
        }

        if (notify == null) notify = new JsonObject();
        notify.addProperty("loginId", user.get("loginId").getAsInt());

        // Maps the spinner position back to the method string, the reverse of the lookup in
        // onCreate.
        switch (spinnerMethod.getSelectedItemPosition())
        {
            case 0:
                notify.addProperty("method", "email");
                break;
            case 1:
                notify.addProperty("method", "sms");
                break;
            case 2:
                notify.addProperty("method", "phone");
                break;
            case 3:
                notify.addProperty("method", "ios");
                break;
            case 4:
                notify.addProperty("method", "android");
                break;
            case 5:
                notify.addProperty("method", "pagerduty");
                break;
        }

        // An empty field removes start from an edited notification instead of keeping the old
        // value.
        if (getViewText(R.id.editStart).length() > 0)
        {
            notify.addProperty("start", ITmanUtils.parseInt(getViewText(R.id.editStart)));
        }
        else notify.remove("start");

        if (getViewText(R.id.editRepeat).length() > 0)
        {
            notify.addProperty("repeat", ITmanUtils.parseInt(getViewText(R.id.editRepeat)));
        }
        else notify.remove("repeat");

        // The caller reads the JSON back from the "notification" extra.
        Intent intent = new Intent();
        intent.putExtra("notification", notify.toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}
