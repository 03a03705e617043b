/*
 * Lists DHCP options, either for one scope when a "scope" extra is present or for the whole server
 * when it is not; scope stays null in the server case. Each row shows the option id padded to
 * three digits with its name. Below that it shows the value, or all values joined by commas when
 * Value is an array. Values whose Type is DWord are shown in hex through formatOptionValue; other
 * types appear as given. Loading runs LoadOptionsTask through AppUtils.execute after progress is
 * shown.
 */
package com.lorlara.garnelia.windows.dhcp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

public class DHCPOptionsActivity extends BaseActivity {

    WindowsApi windowsApi;

    int ipVersion = 4;
    /**
     * Null when the screen shows server options.
     */
    JsonObject scope;
    JsonArray options;
    OptionAdapter adapter;

    class OptionAdapter extends BaseAdapter {

        private Context context;
        public OptionAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return options == null ? 0 : options.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_two_lines, null);
            }

            JsonObject option = options.get(position).getAsJsonObject();

            int optionId = option.get("OptionId").getAsInt();
            String name = option.get("Name").getAsString();

            ((TextView)convertView.findViewById(R.id.textView)).setText(String.format("%03d", optionId) + " " + name);

            String type = option.get("Type").getAsString();

            // Value must be present, because a missing key gives null and isJsonArray would then
            // throw. Each array element must be a primitive that getAsString accepts.
            JsonElement value = option.get("Value");

            if (value.isJsonArray())
            {
                JsonArray values = value.getAsJsonArray();
                String[] valuesList = new String[values.size()];

                for (int i=0; i<values.size(); i++)
                {
                    String valueJ = values.get(i).getAsString();
                    valueJ = formatOptionValue(type, valueJ);
                    valuesList[i] = valueJ;
                }

                ((TextView)convertView.findViewById(R.id.textView2)).setText(TextUtils.join(", ", valuesList));
            }
            else
            {
                String valueS = value.getAsString();
                valueS = formatOptionValue(type, valueS);
                ((TextView)convertView.findViewById(R.id.textView2)).setText(valueS);
            }

            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dhcp_options);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent i = getIntent();
        windowsApi = (WindowsApi) i.getSerializableExtra("windowsAPI");
        ipVersion = i.getIntExtra("ipv", 4);

        if(i.hasExtra("scope")) {
            String scopeJSON = i.getStringExtra("scope");
            scope = (JsonObject) new JsonParser().parse(scopeJSON);
            setTitle("Scope Options - " +  scope.get("Name").getAsString());
        } else {
            setTitle("Server Options");
        }

        adapter = new OptionAdapter(getBaseContext());
        ((ListView)findViewById(R.id.listView)).setAdapter(adapter);
        loadOptions();
    }

    public void loadOptions() {
        showProgress("Loading...", true);
        AppUtils.execute(new LoadOptionsTask(this));
    }

    private String formatOptionValue(String type, String value) {
        // The type match ignores case, so "DWORD" and "dword" are both shown in hex.
        if (type.equalsIgnoreCase("DWord"))
        {
            long valueL = AppUtils.parseLong(value);
            // Long.toHexString prints lowercase without padding: if AppUtils.parseLong yields
            // 3600, the text is "0xe10". A negative long prints as 16 hex digits of its two's
            // complement.
            String valueHex = "0x" + Long.toHexString(valueL);
            return valueHex;
        }
        else
        {
            return value;
        }
    }
}
