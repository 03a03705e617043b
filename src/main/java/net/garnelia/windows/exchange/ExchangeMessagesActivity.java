/*
 * Shows up to 100 messages held by Exchange, either across all queues or within one queue passed
 * as JSON in the Intent, and lets the user remove a message with or without an NDR. refresh builds
 * a Get-Message pipeline, runs it on a background thread and swaps the result into messages on the
 * UI thread for MessagesAdapter to draw. Tapping a row opens a dialog whose buttons call
 * removeMessage. It runs Remove-Message, writes an audit entry and then calls refresh again.
 */
package net.garnelia.windows.exchange;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class ExchangeMessagesActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    private MessagesAdapter adapter;
    /**
     * Null means no queue extra was given, and messages are then listed without a -Queue filter.
     */
    private JsonObject queue = null;
    private JsonArray messages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_messages);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
        if (intent.hasExtra("queue")) {
            // The queue extra is JSON text. Its NextHopDomain becomes the title, and its Identity
            // later narrows the query.
            queue = (JsonObject) JsonParser.parseString(intent.getStringExtra("queue"));
            setTitle(queue.get("NextHopDomain").getAsString());
        }

        adapter = new MessagesAdapter(this);
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);

        showStatus(getString(R.string.loading));
        refresh();
    }

    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String cmd = "Get-Message";
                    // Example: a queue whose Identity is Q gives Get-Message -Queue followed by
                    // the escaped Q, then the Select-Object pipe.
                    if (queue != null) cmd += " -Queue " + WindowsAPI.escapePSArg(queue.get("Identity").getAsString());
                    // Keeps at most the first 100 messages and only the three properties that the
                    // adapter and removeMessage read.
                    cmd += " | Select-Object -First 100 -Property FromAddress,Subject,Identity";
                    final JsonArray result = windowsAPI.sendExchangeCommand(cmd);
                    hideStatus();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Replaces the whole list in one step. The adapter reads only this
                            // field.
                            messages = result;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessageAndFinish(e);
                }
            }
        });
    }

    public void removeMessage(final JsonObject message, final boolean ndr) {
        // Nothing happens, not even the status, unless ensureSubscribed returns true.
        if (ITmanUtils.ensureSubscribed()) {
            showStatus("Removing message...");
            ITmanUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Java turns the boolean into true or false, so ndr becomes PowerShell's
                        // $true or $false, and -Confirm:$false suppresses the confirmation prompt.
                        windowsAPI.sendExchangeCommand(
                                "Remove-Message -Confirm:$false -WithNDR $" + ndr + " -Identity " +
                                        WindowsAPI.escapePSArg(message.get("Identity").getAsString()));
                        // The audit entry records the escaped form of the identity, not the raw
                        // value.
                        AuditLog.logAction("Removed Message",
                                WindowsAPI.escapePSArg(message.get("Identity").getAsString()),
                                "Windows Exchange",
                                windowsAPI.serverInfo);
                        // The reload is started only after Remove-Message has returned without
                        // throwing, and its hideStatus clears the removing status.
                        refresh();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed removal leaves the screen open with an error, while a failed
                        // refresh finishes it.
                        showMessage(e);
                    }
                }
            });
        }
    }

    public class MessagesAdapter extends BaseAdapter {
        private final Context context;

        public MessagesAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return messages == null ? 0 : messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row_two_lines, parent, false);
            } else rowView = convertView;

            // Held final so the click listener and the dialog act on the message bound here.
            final JsonObject message = messages.get(position).getAsJsonObject();
            TextView line1View = rowView.findViewById(R.id.textView);
            // FromAddress and Subject must be strings. They are among the properties picked by
            // Select-Object in refresh.
            line1View.setText("From: " + message.get("FromAddress").getAsString());
            TextView line2View = rowView.findViewById(R.id.textView2);
            line2View.setText("Subject: " + message.get("Subject").getAsString());

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog repeats the sender and subject. Positive removes with an NDR,
                    // negative removes without one, and neutral only dismisses.
                    new AlertDialog.Builder(ExchangeMessagesActivity.this)
                            .setMessage("From: " + message.get("FromAddress").getAsString() +
                                        "\nSubject: " + message.get("Subject").getAsString())
                            .setPositiveButton("Remove with NDR", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    removeMessage(message, true);
                                }
                            })
                            .setNegativeButton("Remove no NDR", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    removeMessage(message, false);
                                }
                            })
                            .setNeutralButton("Cancel", null)
                            .show();
                }
            });
            return rowView;
        }
    }
}
