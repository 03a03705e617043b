/*
 * Shows the address pool of one DHCP scope. The connection and the scope JSON come from the
 * launching intent; the header gets the scope's start and end addresses, and each entry of the
 * ranges array becomes one "start -> end" row. Loading, adding and deleting each show progress
 * first, then hand a task to AppUtils.execute. The adapter reads the ranges field on every call,
 * so the list changes only after that field holds a new array and the adapter is notified.
 */
package com.lorlara.garnelia.windows.dhcp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

public class DHCPAddressPoolActivity extends BaseActivity  {
    WindowsApi windowsApi;

    /**
     * Address family taken from the "ipv" extra, 4 when the caller passes none.
     */
    int ipVersion = 4;
    JsonObject scope;
    /**
     * Null until loaded; getCount treats null as zero rows, so the list starts empty instead of
     * failing.
     */
    JsonArray ranges;
    AddressPoolAdapter adapter;

    class AddressPoolAdapter extends BaseAdapter {

        private Context context;
        public AddressPoolAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
           return ranges == null ? 0 : ranges.size();
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed; rows are found by their position in ranges.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so a new view is inflated only when none is offered, and the text
            // below is rewritten for every position.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_one_line, null);
            }

            JsonObject range = ranges.get(position).getAsJsonObject();

            String startIP = range.get("StartRange").getAsJsonObject().get("ToString").getAsString();
            String endIP = range.get("EndRange").getAsJsonObject().get("ToString").getAsString();

            String rangeText = startIP + " -> " + endIP;

            ((TextView)convertView.findViewById(R.id.textView)).setText(rangeText);
            return convertView;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dhcp_address_pool);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent i = getIntent();
        windowsApi = (WindowsApi) i.getSerializableExtra("windowsAPI");
        ipVersion = i.getIntExtra("ipv", 4);
        String scopeJSON = i.getStringExtra("scope");
        // The scope extra must be the text of a JSON object holding Name, StartRange and EndRange;
        // any other JSON kind fails this cast.
        scope = (JsonObject) new JsonParser().parse(scopeJSON);

        setTitle("Address Pool - " + scope.get("Name").getAsString());

        setTextById(R.id.textStartRange, scope.get("StartRange").getAsJsonObject().get("ToString").getAsString());
        setTextById(R.id.textViewEndRange, scope.get("EndRange").getAsJsonObject().get("ToString").getAsString());

        // The adapter and click listener are attached before loadRanges, so the list is already
        // bound when the task starts.
        adapter = new AddressPoolAdapter(getBaseContext());
        ((ListView)findViewById(R.id.listView)).setAdapter(adapter);
        ((ListView)findViewById(R.id.listView)).setOnItemClickListener(new RangeClickListener(this));

        loadRanges();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dhcp_addresspoll, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only action_add is handled here; every other item goes to the base class.
        if (id == R.id.action_add) {
            showAddRangeDialog();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    public void showAddRangeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Exclusion Range");

        LinearLayout lila1= new LinearLayout(this);
        lila1.setOrientation(LinearLayout.VERTICAL); //1 is for vertical orientation

        // AppUtils.dpToPx converts 8 dp, and the int cast drops any fraction before it is used as
        // padding on all four sides.
        int paddingPx = (int)AppUtils.dpToPx(8.0F, this);
        lila1.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

        final EditText startRange = new EditText(this);
        startRange.setSingleLine(true);
        startRange.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        startRange.setHint("Start Range");
        lila1.addView(startRange);

        final EditText endRange = new EditText(this);
        endRange.setSingleLine(true);
        endRange.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        endRange.setHint("End Range");
        lila1.addView(endRange);

        builder.setView(lila1);
        // With cancel turned off, back presses and outside taps do not close the dialog; only ADD
        // or CANCEL do.
        builder.setCancelable(false);

        // The listener gets the end field first and the start field second; keep that order if
        // either side changes.
        builder.setPositiveButton(
                "ADD",
                new AddRangeTask(this, endRange, startRange));
        builder.setNegativeButton(
                "CANCEL",
                new CancelClickListener(this));
        builder.show();

        // Focus is requested after show so typing starts in the start field.
        startRange.requestFocus();
    }

    public void loadRanges() {
        // Progress is shown before the task starts, and the same happens for deleteRange.
        showProgress("Loading...", true);
        AppUtils.execute(new LoadRangesTask(this));
    }

    public void deleteRange(JsonObject range) {
        showProgress("Deleting...", true);
        AppUtils.execute(new DeleteRangeTask(this, range));
    }
}
