/*
 * Lists the subdomain folders and resource records inside a DNS zone, or inside one domain of it,
 * and lets records be deleted. onCreate parses the "zone" extra and the optional "domain" extra
 * from JSON text, attaches RecordItemAdapter and a RecordClickListener, sets the title and calls
 * loadRecords. loadRecords and deleteRecord each show a progress message and hand this activity to
 * a background task. The adapter reads the shared folders and records arrays, which nothing in
 * this class assigns.
 */
package com.lorlara.garnelia.windows.dns;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

/**
 * Displays all domains and records within the target domain
 */
public class DNSRecordsActivity extends BaseActivity {

    WindowsApi windowsApi;

    /**
     * Folders take positions 0 to folders.size()-1 and records the positions after them; getItem
     * and getView both rely on this order.
     */
    JsonArray folders, records;
    RecordItemAdapter adapter;
    JsonObject zone;
    /**
     * Null when the activity was opened without a "domain" extra, in which case the zone itself is
     * the folder being shown.
     */
    JsonObject domain;

    public void deleteRecord(JsonObject record) {
        showProgress("Deleting...", true);
        AppUtils.execute(new RecordDeleteTask(this, record));
    }

    public void loadRecords() {
        showProgress("Loading...", true);
        AppUtils.execute(new RecordLoadTask(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dns_records);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent i = getIntent();
        windowsApi = (WindowsApi) i.getSerializableExtra("windowsAPI");
        JsonParser parser = new JsonParser();
        zone = (JsonObject) parser.parse(i.getStringExtra("zone"));

        if (i.hasExtra("domain")) {
            domain = (JsonObject) parser.parse(i.getStringExtra("domain"));
        }

        adapter = new RecordItemAdapter(getBaseContext());
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
        ((ListView) findViewById(R.id.listView)).setOnItemClickListener(new RecordClickListener(this));

        String zoneName = zone.get("Name").getAsString();
        setTitle("Records - " + (domain != null ? domain.get("Name").getAsString() : zoneName));
        loadRecords();
    }

    class RecordItemAdapter extends BaseAdapter {

        private Context context;

        public RecordItemAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Rows appear only once records is set, and the count then adds folders.size(), so
            // folders must be set by that time as well.
            if (records == null) {
                return 0;
            } else {
                return folders.size() + records.size();
            }
        }

        @Override
        public Object getItem(int arg0) {
            JsonArray a = null;
            int index = arg0;
            // Example: with 2 folders, position 1 returns folders[1], and position 3 returns
            // records[1] because 2 is subtracted.
            if (arg0 < folders.size()) {
                a = folders;
            } else {
                a = records;
                index -= folders.size();
            }

            return a.get(index);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup arg2) {
            String text = "";
            View item = null;
            TextView t;
            if (index < folders.size()) { // draw domains
                // A new row is inflated on every call and convertView is never reused, because
                // folder rows use row_one_line while record rows use row_two_lines, so a recycled
                // view could have the other layout.
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                item = inflater.inflate(R.layout.row_one_line, null);
                text = folders.get(index).getAsJsonObject().get("Name").getAsString();
                ((ImageView) item.findViewById(R.id.imageView))
                        .setImageResource(R.drawable.win_old_folder);
                t = (TextView) item.findViewById(R.id.textView);
            } else { // Draw records
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                item = inflater.inflate(R.layout.row_two_lines, null);
                JsonObject record = records.get(index - folders.size()).getAsJsonObject();

                String zoneName = zone.get("Name").getAsString();
                // Each owner name is compared with the name of the folder being shown, which is
                // the domain when one was given and the zone otherwise.
                String folderName = domain != null ? domain.get("Name").getAsString() : zoneName;

                String ownerName = record.get("OwnerName").getAsString();
                // display same as parent folder if both folder and owner
                if (ownerName.equals(folderName)) {
                    ownerName = "(same as parent folder)";
                } else if (ownerName.contains(".")) {
                    ownerName = ownerName.substring(0, ownerName.indexOf("."));
                }

                String recordClass = record.get("ObjectClass").getAsString();
                // The type is taken from ObjectClass between the first underscore and the first
                // "Type". For "X_AType" this gives "AType", then "A", which is shown as "A -
                // Host". Types not listed below keep only the bare abbreviation.
                String recordType = recordClass.substring(recordClass.indexOf("_") + 1);
                recordType = recordType.substring(0, recordType.indexOf("Type"));
                if (recordType.equals("A")) {
                    recordType += " - Host";
                }
                if (recordType.equals("AAAA")) {
                    recordType += " - IPv6 Host";
                }
                if (recordType.equals("NS")) {
                    recordType += " - Name Server";
                }
                if (recordType.equals("SOA")) {
                    recordType += " - Start of Authority";
                }
                if (recordType.equals("CNAME")) {
                    recordType += " - Alias";
                }
                if (recordType.equals("MX")) {
                    recordType += " - Mail Exchanger";
                }
                if (recordType.equals("TXT")) {
                    recordType += " - Text";
                }

                ((ImageView) item.findViewById(R.id.imageView))
                        .setImageResource(R.drawable.dns_record);
                ((TextView) item.findViewById(R.id.textView)).setText(ownerName + " " + recordType);
                // Record rows put RecordData on the second line, while folder rows point t at
                // their single text view; the shared setText below fills whichever one was chosen.
                t = (TextView) item.findViewById(R.id.textView2);
                text = record.get("RecordData").getAsString();
            }

            t.setText(text);

            return item;
        }
    }
}
