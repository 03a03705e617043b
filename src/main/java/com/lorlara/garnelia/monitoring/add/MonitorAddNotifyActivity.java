/*
 * Lets the user choose a recipient, a delivery method and optional start and repeat counts for one
 * notification entry, and returns the entry as JSON to the activity that opened it. onCreate reads
 * an optional "notification" JSON extra when editing and a "users" JSON array, and sets the method
 * and user spinners to match. save validates the choices against the selected user and the plan
 * level, then writes them into the same JsonObject, so keys it never touches pass back unchanged.
 * The result carries the serialized object under "notification" with result code 99.
 */
package com.lorlara.garnelia.monitoring.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;

public class MonitorAddNotifyActivity extends BaseActivity {
    /**
     * Parsed from the extra when editing and created in save when adding; save mutates this object
     * rather than building a new one.
     */
    public JsonObject notification;
    /**
     * Each element needs "username" and "loginId"; spinnerUser positions are indexes into this
     * array, which save relies on.
     */
    public JsonArray users;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_monitor_add_notify);

        // Placeholder only; it is replaced at the end of onCreate once the users extra has been
        // parsed.
        setSpinnerItems(R.id.spinnerUser, new String[]{"Loading..."}, 0);

        int methodSelection = 0;
        Intent intent = this.getIntent();
        if(intent.hasExtra("notification")){
            notification = (JsonObject)new JsonParser().parse(intent.getStringExtra("notification"));

            if(!notification.get("method").getAsString().equals("email")){
                if(notification.get("method").getAsString().equals("sms")){
                    methodSelection = 1;
                }else if(notification.get("method").getAsString().equals("phone")){
                    methodSelection = 2;
                }else if(notification.get("method").getAsString().equals("ios")){
                    methodSelection = 3;
                }else if(notification.get("method").getAsString().equals("android")){
                    methodSelection = 4;
                }else if(notification.get("method").getAsString().equals("pagerduty")){
                    methodSelection = 5;
                }
            }
            // Absent keys leave the fields empty, and save treats an empty field as "remove the
            // key".
            if(notification.has("start"))
                setFieldText(R.id.editStart, ""+notification.get("start").getAsInt());
            if(notification.has("repeat"))
                setFieldText(R.id.editRepeat, ""+notification.get("repeat").getAsInt());
        }


        setSpinnerItems(R.id.spinnerMethod, new String[]{"Email", "SMS", "PHONE", "iOS Push", "Android", "PagerDuty"}, methodSelection);
        Spinner spinnerMethod = (Spinner)this.findViewById(R.id.spinnerMethod);
        spinnerMethod.setOnItemSelectedListener(new MethodSelectedListener(this, spinnerMethod));

        users = (JsonArray)new JsonParser().parse(intent.getStringExtra("users"));
        String[] userOptions = new String[users.size()];
        int selectedUser = 0;
        for(int i=0;i<users.size();i++){
            JsonObject user = users.get(i).getAsJsonObject();

            userOptions[i] = user.get("username").getAsString();
            // When editing, this preselects the user whose loginId matches; with no match the
            // first user stays selected.
            if(notification != null && user.get("loginId").getAsInt() == notification.get("loginId").getAsInt()){
                selectedUser = i;
            }
        }

        setSpinnerItems(R.id.spinnerUser, userOptions, selectedUser);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_monitor_add_notify, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_save){
            this.save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void save(){
        Spinner spinnerMethod = (Spinner)findViewById(R.id.spinnerMethod);
        Spinner spinnerUser = (Spinner)findViewById(R.id.spinnerUser);

        // The labels were built in users order, so the spinner position indexes the array
        // directly.
        JsonObject user = users.get(spinnerUser.getSelectedItemPosition()).getAsJsonObject();

        // Position 5 is PagerDuty, which is blocked below plan level 40.
        if(spinnerMethod.getSelectedItemPosition() == 5 && AppUtils.getPlanLevel() < 40){
            showMessage("You must be subscribed to the Enterprise tier to use PagerDuty.");
            return;
        }else if((spinnerMethod.getSelectedItemPosition() == 1 || spinnerMethod.getSelectedItemId() == 2) && (!user.has("SMS") || user.get("SMS").isJsonNull() || user.get("SMS").getAsString().length() == 0)){
            showMessage("The selected user does not have a cell phone number configured!");
            return;
        }

        // A blank start is allowed and means no start key; otherwise it must be 1 to 999
        // inclusive, so 0 or 1000 puts the error on the field.
        if(getFieldText(R.id.editStart).length() > 0){
            int start = AppUtils.toInt(getFieldText(R.id.editStart));

            if(start < 1 || start > 999){
                ((EditText)findViewById(R.id.editStart)).setError("Start must be between 1 and 999");
                ((EditText)findViewById(R.id.editStart)).requestFocus();
                return;
            }
        }
        if(getFieldText(R.id.editRepeat).length() > 0){
            int repeat = AppUtils.toInt(getFieldText(R.id.editRepeat));

            if(repeat < 1 || repeat > 9999){
                ((EditText)findViewById(R.id.editRepeat)).setError("Repeat must be between 1 and 9999");
                ((EditText)findViewById(R.id.editRepeat)).requestFocus();
                return;
            }
        }

        // This plan check runs after the range checks, so a form with both problems shows the
        // field error first.
        if(AppUtils.getPlanLevel() < 20 && spinnerMethod.getSelectedItemPosition() == 1){
            AppUtils.showAlert("The GarneLia.net Lite plan does not allow sending SMS notifications, please upgrade your plan.");
            return;
        }

        if(notification == null){
            notification = new JsonObject();
        }
        notification.addProperty("loginId", user.get("loginId").getAsInt());
        // Reverses the mapping in onCreate; the positions follow the labels.
        switch(spinnerMethod.getSelectedItemPosition()){
            case 0:
                notification.addProperty("method", "email");
                break;
            case 1:
                notification.addProperty("method", "sms");
                break;
            case 2:
                notification.addProperty("method", "phone");
                break;
            case 3:
                notification.addProperty("method", "ios");
                break;
            case 4:
                notification.addProperty("method", "android");
                break;
            case 5:
                notification.addProperty("method", "pagerduty");
                break;
        }

        // Removing the key on a blank field lets an edit clear an earlier start or repeat.
        if(getFieldText(R.id.editStart).length() > 0){
            notification.addProperty("start", AppUtils.toInt(getFieldText(R.id.editStart)));
        }else
            notification.remove("start");
        if(getFieldText(R.id.editRepeat).length() > 0){
            notification.addProperty("repeat", AppUtils.toInt(getFieldText(R.id.editRepeat)));
        }else
            notification.remove("repeat");

        Intent intent = new Intent();
        intent.putExtra("notification", notification.toString());
        // Result code 99 with the JSON string under "notification"; no other result is set on this
        // path.
        MonitorAddNotifyActivity.this.setResult(99, intent);

        finish();
    }
}
