/*
 * Shows the Exchange queues of a Windows server in a list and opens a queue's messages when a row
 * is tapped. onCreate takes the WindowsAPI from the launching intent, attaches the adapter and
 * calls refresh. refresh runs the "Get-Queue" command on a background thread and hands the
 * resulting JSON array to the UI thread. The adapter reads the shared queues field and shows each
 * queue's NextHopDomain. A row tap starts ExchangeMessagesActivity with the WindowsAPI and that
 * queue's JSON, while clickAllMessages starts it with no queue.
 */
package net.garnelia.windows.exchange;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class ExchangeQueuesActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    private QueuesAdapter adapter;
    private JsonArray queues;

    /**
     * Unlike onRowClick, no "queue" extra is added; only the WindowsAPI is forwarded.
     */
    public void clickAllMessages(View view) {
        Intent intent = new Intent(this, ExchangeMessagesActivity.class);
        intent.putExtra("windowsAPI", windowsAPI);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_queues);

        // The WindowsAPI must arrive as a Serializable extra named "windowsAPI". It is used for
        // the command and forwarded to each activity started from here.
        windowsAPI = (WindowsAPI)getIntent().getSerializableExtra("windowsAPI");

        // The adapter is attached before any data exists. getCount reports 0 while queues is null,
        // so the list starts empty.
        adapter = new QueuesAdapter(this);
        ((ListView)findViewById(R.id.listView)).setAdapter(adapter);

        showStatus(getString(R.string.loading));

        refresh();
    }

    /**
     * Each call issues a new command and replaces the whole array rather than merging into it.
     */
    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a background thread. The adapter reads queues on the UI thread, so
                    // the new array is assigned there, just before notifyDataSetChanged below.
                    final JsonArray result = windowsAPI.sendExchangeCommand("Get-Queue");

                    // Reached only when the command returned; on an exception the status is not
                    // hidden and the exception goes to showMessageAndFinish instead.
                    hideStatus();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            queues = result;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                    showMessageAndFinish(e);
                }
            }
        });
    }

    public class QueuesAdapter extends BaseAdapter {
        private final Context context;
        public QueuesAdapter(Context context) {
            this.context = context;
        }

        /**
         * The queue object is sent as a JSON string under "queue", so the receiving activity has
         * to parse it back.
         */
        void onRowClick(int position, View v) {
            Intent intent = new Intent(ExchangeQueuesActivity.this, ExchangeMessagesActivity.class);
            intent.putExtra("windowsAPI", windowsAPI);
            intent.putExtra("queue", queues.get(position).getAsJsonObject().toString());
            startActivity(intent);
        }

        @Override
        public int getCount() {
            return queues == null ? 0 : queues.size();
        }

        @Override
        public Object getItem(int i) {
            // Unlike getCount, this has no null check and expects queues to be loaded.
            return queues.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so an id refers to a different queue once the array
            // is replaced.
            return i;
        }

        @Override
        public View getView(final int position, View row, ViewGroup viewGroup) {
            // A recycled row is reused as is; only a missing row is inflated.
            if(row == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.row_one_line, viewGroup, false);
            }

            // Each queue must carry NextHopDomain: a missing key makes get return null, and the
            // call below then fails.
            final JsonObject queue = queues.get(position).getAsJsonObject();

            TextView textView = row.findViewById(R.id.textView);
            textView.setText(queue.get("NextHopDomain").getAsString());

            // The listener is set on every bind because recycled rows move between positions.
            // Capturing the final position ties the click to the item currently shown.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRowClick(position, view);
                }
            });

            return row;
        }
    }
}
