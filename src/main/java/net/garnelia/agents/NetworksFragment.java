/*
 * Shows a list of network agents, loaded in the background, with an extra first row for the local
 * WIFI network once a WIFI transport is seen, and lets the user open, rename, delete, uninstall or
 * activate networks. onCreateView wires the list to AgentListAdapter and requests a WIFI network
 * callback, which onDestroyView unregisters. onStart and pull-to-refresh call refresh, which loads
 * the agent array off the UI thread, then assigns the agents field and redraws on the UI thread.
 * The adapter reads the shared agents array and hasWifi flag on each call and shifts every agent
 * index by one while hasWifi is true. Activation, rename, delete and uninstall each send an HTTP
 * request on a background thread only when a stored login token exists.
 */
package net.garnelia.agents;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.Date;

import androidx.core.text.HtmlCompat;
import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.signup.SignupScanActivity;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;

public class NetworksFragment extends Fragment {
    private AgentListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView textView;
    private ProgressBar progressBar;
    /**
     * Set only on the main thread by onWifiDetected and never cleared in this class; while true
     * the adapter adds a leading WIFI row, so list position p maps to agents index p - 1.
     */
    private boolean hasWifi = false;
    /**
     * Null until the first load completes, and whenever a load returns null; replaced as a whole
     * on the UI thread by refresh and read by the adapter for the count and each row.
     */
    private JsonArray agents = null;
    /**
     * Kept so onDestroyView can unregister the callback requested in detectWifi; it stays null
     * when registration threw, and is reset to null after unregistering.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Network callbacks arrive off the main thread, so the flag change and list update are posted
     * to the main looper; the inner check means that several callbacks passing the outer hasWifi
     * test before the post runs still cause only one change and one refresh.
     */
    private void onWifiDetected() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!hasWifi) {
                hasWifi = true;
                adapter.notifyDataSetChanged();
                // The adapter already shows the new WIFI row; this reload is not forced, so
                // TunnelManager.getAgents decides whether to fetch again.
                refresh(false);
            }
        });
    }

    /**
     * Builds the box activation dialog from fragment_activatebox, with a box ID field and a
     * network name field, and replaces the positive button's listener after show so that invalid
     * input can keep the dialog open.
     */
    private void activateBox() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View activateBoxView = getActivity().getLayoutInflater().inflate(R.layout.fragment_activatebox, null);

        builder.setView(activateBoxView);
        builder.setTitle("Add Network");
        builder.setMessage("Please enter the box ID and a name for the network:");

        // Set up the buttons
        builder.setPositiveButton("Activate", new DialogInterface.OnClickListener() {
            // A listener is still passed so the button is created; the dialog's own handling of it
            // would always dismiss the dialog, which is why the listener set on the button after
            // show takes over.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // We set this later to override the button click
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // getButton only returns the button once the dialog has been created by show, so the
        // override has to follow this call.
        final AlertDialog activateDialog = builder.show();

        // Override the button click
        activateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String boxID = ((EditText) activateBoxView.findViewById(R.id.editBoxID)).getText().toString();
                String name = ((EditText) activateBoxView.findViewById(R.id.editNetworkName)).getText().toString();

                boolean shouldClose = false;

                // An empty box ID keeps the dialog open with an error on that field; an empty name
                // falls back to the box ID, so box ID A1 with no name creates a network named A1.
                if (boxID.length() > 0) {
                    if (name.length() == 0)
                        name = boxID;

                    // createNetwork returns at once and sends its request in the background, so
                    // the message below appears before the server has answered.
                    createNetwork(boxID, name);

                    shouldClose = true;
                    ((BaseActivity) getActivity()).showMessage("The activation message has been sent to the network, please connect your corvid.example Box to the network and it will appear under this tab shortly.");
                } else if (boxID.length() == 0) {
                    ((EditText) activateBoxView.findViewById(R.id.editBoxID)).setError("Box ID is required");
                    ((EditText) activateBoxView.findViewById(R.id.editBoxID)).requestFocus();
                }

                if (shouldClose) {
                    activateDialog.dismiss();
                }
            }
        });
    }

    /**
     * Click handler taking a View; it explains the ways to add a network and offers box activation
     * through activateIfSubscribed. It does nothing when the fragment has no activity.
     */
    public void clickAddNetwork(View view) {
        if (getActivity() == null)
            return;

        new AlertDialog.Builder(getActivity())
                .setTitle("Add Network")
                .setMessage("You can add a network by downloading the corvid.example Enterprise Server from www.corvid.example/download or by activating a corvid.example Box.")
                .setPositiveButton("Activate Box", this::activateIfSubscribed)
                .setNegativeButton("OK", NetworksFragment::cancelDialog)
                .create()
                .show();
    }

    /**
     * POSTs a JSON body with AgentName set to the chosen name and HostName set to the box ID to
     * the activation endpoint on a background thread, authorized by the stored login token; with
     * no token nothing is sent. The list is not refreshed here.
     */
    private void createNetwork(final String boxID, final String name) {
        String login_token = LocalSettings.getString("login_token", null);

        if (login_token != null) {
            ITmanUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection connection = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/agents/activation", false);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Authorization", "Bearer " + login_token);
                        connection.setRequestProperty("Content-Type", "application/json");

                        JsonObject bodyObject = new JsonObject();
                        bodyObject.addProperty("AgentName", name);
                        bodyObject.addProperty("HostName", boxID);

                        // The body has to be written before getResponseMessage, because reading
                        // the response completes the request and the output stream cannot be
                        // written after that.
                        connection.getOutputStream().write(bodyObject.toString().getBytes());

                        // The response body is never read; the audit entry below is written
                        // whatever status came back, but not when an exception is thrown.
                        System.out.println(connection.getResponseMessage());
                        AuditLog.logAction("Activated Network", name);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sends a DELETE for the agent's numeric id as a query parameter, then forces a refresh so the
     * list reflects the server; the refresh also runs when the request throws. It is called from a
     * dialog on the UI thread and from uninstallAgent's background thread.
     */
    private void deleteAgent(final JsonObject agentObj) {
        String login_token = LocalSettings.getString("login_token", null);

        if (login_token != null) {
            ITmanUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        String agentName = agentObj.get("AgentName").getAsString();

                        // The id must be readable by getAsInt, either a JSON number or a numeric
                        // string; otherwise the exception is caught and only the refresh follows.
                        HttpURLConnection connection = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/agents?id=" + agentObj.get("id").getAsInt(), false);
                        connection.setRequestMethod("DELETE");
                        connection.setRequestProperty("Authorization", "Bearer " + login_token);
                        connection.setRequestProperty("Content-Type", "application/json");

                        // getResponseMessage is what sends the request and waits for the status
                        // line.
                        System.out.println(connection.getResponseMessage());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    refresh(true);
                }
            });
        } else {
            // Without a login token nothing is sent, so the list reloads at once.
            refresh(true);
        }
    }

    /**
     * Dialog button callback; the activation dialog opens only when ITmanUtils.ensureSubscribed
     * returns true.
     */
    public void activateIfSubscribed(DialogInterface dialogInterface, int i) {
        if (ITmanUtils.ensureSubscribed())
            activateBox();
    }

    /**
     * Used as a method reference for the OK button; cancel also triggers any cancel listener
     * before dismissing.
     */
    private static void cancelDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    /**
     * Turns an elapsed time in milliseconds into a phrase in the largest unit fully reached, using
     * integer division so remainders are dropped; months count as 30 days and years as 365. For
     * example 90000 is at least a minute but under an hour, giving 90000 / 60000 = 1 minute(s)
     * ago, and 40 days gives 40 / 30 = 1 month(s) ago. Zero gives 0 second(s) ago, and a negative
     * value also takes the first branch, giving a negative count.
     */
    public String formatContacted(long milliseconds) {
        String modified = "";
        if (milliseconds < (1000 * 60)) {
            modified = (milliseconds / 1000) + " second(s) ago";
        } else if (milliseconds < (1000 * 60 * 60)) { // 1 hour
            modified = (milliseconds / (1000 * 60)) + " minute(s) ago";
        } else if (milliseconds < (1000 * 60 * 60 * 24)) { // 1 day
            modified = (milliseconds / (1000 * 60 * 60)) + " hour(s) ago";
        } else if (milliseconds < (1000L * 60 * 60 * 24 * 30)) { // 1 month
            modified = (milliseconds / (1000 * 60 * 60 * 24)) + " day(s) ago";
        } else if (milliseconds < (1000l * 60 * 60 * 24 * 365)) { // 1 year
            modified = (milliseconds / (1000l * 60 * 60 * 24 * 30)) + " month(s) ago";
        } else {
            modified = (milliseconds / (1000l * 60 * 60 * 24 * 365)) + " year(s) ago";
        }

        return modified;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_networks, container, false);

        swipeRefreshLayout = rootView.findViewById(R.id.swipeLayout);

        ListView agentList = rootView.findViewById(R.id.listView);
        this.textView = rootView.findViewById(R.id.textView);
        // The empty-state text stays hidden until a load finishes with no list or with an empty
        // one.
        textView.setVisibility(View.GONE);
        // The adapter is created before detectWifi runs, so a WIFI callback that calls
        // notifyDataSetChanged finds it in place.
        adapter = new AgentListAdapter();
        progressBar = rootView.findViewById(R.id.progressBar);

        agentList.setAdapter(adapter);

        // A pull gesture forces a reload; refresh stops the spinner once the load completes and
        // the fragment still has an activity.
        swipeRefreshLayout.setOnRefreshListener(() -> refresh(true));

        detectWifi();

        return rootView;
    }

    /**
     * Requests a WIFI network from ConnectivityManager and listens for it; both callbacks check
     * the WIFI transport and the flag before calling onWifiDetected, which checks again on the
     * main thread. An exception while building or registering, such as a null context, is printed
     * and leaves networkCallback null, so no WIFI row will appear.
     */
    public void detectWifi() {
        try {
            NetworkRequest currentNetworkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();

            final ConnectivityManager connectivityManager = getContext().getSystemService(ConnectivityManager.class);
            ConnectivityManager.NetworkCallback connectivityManagerCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    // onAvailable carries no capabilities, so they are looked up, and the lookup
                    // can return null if the network has already gone.
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

                    if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !hasWifi) {
                        onWifiDetected();
                    }
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    // Capabilities can change after onAvailable, so a network that gains the WIFI
                    // transport later is still detected here.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !hasWifi) {
                        onWifiDetected();
                    }
                }
            };

            connectivityManager.requestNetwork(currentNetworkRequest, connectivityManagerCallback);
            // The callback is stored only after requestNetwork returns, so onDestroyView
            // unregisters only a callback that was registered.
            networkCallback = connectivityManagerCallback;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start hides any old empty-state message and reloads without forcing, so returning
        // to the screen shows current data.
        textView.setVisibility(View.GONE);
        refresh(false);
    }

    @Override
    public void onDestroyView() {
        // The request is released with the view because its callbacks update the adapter; clearing
        // the field keeps a second call from unregistering again.
        if (networkCallback != null) {
            getContext().getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        super.onDestroyView();
    }

    /**
     * Loads the agent list on a background thread and updates the views on the UI thread. force is
     * passed through to TunnelManager.getAgents. If the fragment has no activity, the loaded list
     * is dropped and the views are left as they were.
     */
    public void refresh(final boolean force) {
        // The spinner is shown on the UI thread before the background load starts; with no
        // activity no spinner is shown, but the load still runs.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });

        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The blocking load runs off the UI thread; a null result is treated as a failed
                // load and an empty array as no networks.
                final JsonArray loaded = TunnelManager.getAgents(force);

                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The field is assigned on the UI thread, the thread the adapter reads
                            // it on, so reassignment and adapter reads do not overlap.
                            agents = loaded;
                            swipeRefreshLayout.setRefreshing(false);

                            if (agents == null) {
                                textView.setVisibility(View.VISIBLE);
                                textView.setText("Could not load networks, please verify you are connected to the internet.");
                            } else if (agents.size() == 0) {
                                textView.setVisibility(View.VISIBLE);
                                textView.setText(HtmlCompat.fromHtml("<b>No Networks Installed</b><br/>To connect to your private network securely, please download the Private Network Connector from a computer on your network from corvid.example/download", HtmlCompat.FROM_HTML_MODE_LEGACY));
                            } else
                                textView.setVisibility(View.GONE);

                            // notifyDataSetChanged runs in every case, including null, where
                            // getCount then counts only the WIFI row if present.
                            adapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
            }
        });
    }

    /**
     * POSTs the whole edited agent object as JSON to the activation endpoint on a background
     * thread and records previousName in the audit log; without a login token nothing is sent and
     * only the refresh below runs.
     */
    private void saveAgent(final JsonObject agentObj, final String previousName) {
        String login_token = LocalSettings.getString("login_token", null);

        if (login_token != null) {
            ITmanUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection connection = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/agents/activation", false);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Authorization", "Bearer " + login_token);
                        connection.setRequestProperty("Content-Type", "application/json");

                        // The body is the copied agent from renameAgent, so it carries every field
                        // the server sent plus the new AgentName.
                        connection.getOutputStream().write(agentObj.toString().getBytes());

                        System.out.println(connection.getResponseMessage());
                        AuditLog.logAction("Saved Network", previousName);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        // This refresh does not wait for the POST to finish.
        refresh(true);
    }

    /**
     * Shows a dialog with one text field filled with the current name; Save passes a copy with the
     * field's text as AgentName to saveAgent, an empty text included.
     */
    private void renameAgent(final JsonObject agentObj) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Rename Network");

        final EditText newName = new EditText(getActivity());
        newName.setText(agentObj.get("AgentName").getAsString());
        newName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(newName);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = newName.getText().toString();
                // A deep copy leaves agentObj untouched, so the audit entry still sees the old
                // name. The copy keeps the agent's id, so the server renames that agent.
                JsonObject newObj = ITmanUtils.deepCopyJSON(agentObj, JsonObject.class);
                newObj.addProperty("AgentName", name);
                saveAgent(newObj, agentObj.get("AgentName").getAsString());
            }
        });
        builder.show();
    }

    /**
     * Presents the optional WIFI row followed by one row per agent, reading agents and hasWifi
     * from the fragment at call time, so notifyDataSetChanged is needed after either one changes.
     */
    public class AgentListAdapter extends BaseAdapter {
        public int getCount() {
            // With hasWifi true and 3 agents the count is 4; with no loaded list it is 1, or 0
            // without WIFI.
            return (agents != null ? agents.size() : 0) + (hasWifi ? 1 : 0);
        }

        /**
         * Returns the string WIFI for the leading row, otherwise the agent element; with WIFI,
         * position 2 maps to agents index 1.
         */
        public Object getItem(int position) {
            if (hasWifi) {
                if (position == 0)
                    return "WIFI";

                position--;
            }

            return agents.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is offered, otherwise inflates row_two_lines; the click
         * listener is set before the WIFI row returns early, so the WIFI row can be tapped too.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) NetworksFragment.this.getView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row_two_lines, parent, false);
            }

            TextView textView = (TextView) rowView.findViewById(R.id.textView);
            TextView textView2 = (TextView) rowView.findViewById(R.id.textView2);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);

            // Opens SignupScanActivity in manage mode: the WIFI row adds localScan, an agent row
            // passes its AgentName, with the index shifted as in getItem.
            rowView.setOnClickListener(v -> {
                int index = position;
                Intent intent = new Intent(getActivity(), SignupScanActivity.class);
                JsonObject agent = null;

                if (hasWifi) {
                    if (index == 0) {
                        intent.putExtra("localScan", true);
                    } else {
                        agent = agents.get(index - 1).getAsJsonObject();
                        intent.putExtra("AgentName", agent.get("AgentName").getAsString());
                    }
                } else {
                    agent = agents.get(index).getAsJsonObject();
                    intent.putExtra("AgentName", agent.get("AgentName").getAsString());
                }

                intent.putExtra("manage", true);

                // The WIFI row always opens the activity; an agent row opens it only while
                // TunnelManager reports the agent connected, otherwise the tap does nothing.
                if (agent == null || TunnelManager.isConnected(agent)) {
                    startActivity(intent);
                }
            });

            int agentIndex = position;

            if (hasWifi) {
                if (position == 0) {
                    imageView.setImageResource(R.drawable.network_connected);
                    textView.setText("WIFI");
                    textView2.setText("Local WIFI Network");

                    return rowView;
                }

                // The first row is the local WIFI network
                agentIndex = position - 1;
            }

            final JsonObject agentObj = (JsonObject) agents.get(agentIndex);

            textView.setText(agentObj.get("AgentName").getAsString());
            // Stays 0 when ModifiedDate cannot be parsed, which a disconnected agent then shows as
            // 0 second(s) ago.
            long lastContactMilliseconds = 0;

            Date date;
            try {
                date = ITmanUtils.syncParseDate(TunnelManager.AGENT_DATE_FORMAT, agentObj.get("ModifiedDate").getAsString());
                // The age is agentLoadTime minus the parsed date; a ModifiedDate 300000 ms before
                // agentLoadTime gives 300000 / 60000 = 5 minute(s) ago.
                lastContactMilliseconds = TunnelManager.agentLoadTime - date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String formattedContacted;

            // Check if tunnel exists/connected
            if (TunnelManager.isConnected(agentObj)) {
                imageView.setImageResource(R.drawable.network_connected);
                formattedContacted = "Connected";
            } else {
                imageView.setImageResource(R.drawable.network_notconnected);
                // Only disconnected agents show the contact age; connected ones show the word
                // Connected instead.
                formattedContacted = "Last Contacted: " + formatContacted(lastContactMilliseconds);
            }

            textView2.setText(formattedContacted);

            // A long press offers Rename and Delete; the connection state is read once when the
            // menu opens and decides which actions are allowed.
            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Recomputes the agents index from position in the same way as the click
                    // listener; the inner agentObj shadows the outer one but names the same
                    // element.
                    int index = position;

                    if (hasWifi) {
                        index--;
                    }

                    final JsonObject agentObj = (JsonObject) agents.get(index);
                    final Boolean isConnected = TunnelManager.isConnected(agentObj);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(new String[]{"Rename", "Delete"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String agentName = agentObj.get("AgentName").getAsString();
                            if (which == 0) {
                                // Rename
                                if (isConnected) {
                                    renameAgent(agentObj);
                                } else {
                                    dialog.dismiss();
                                    ((BaseActivity) getActivity()).showMessage("The Private Network must be connected to rename. Please connect and try again.");
                                }
                            } else if (which == 1) {
                                AlertDialog.Builder innerBuilder = new AlertDialog.Builder(getActivity());
                                innerBuilder.setTitle("Are you sure you want to delete the " + agentName + " network?");
                                innerBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                                // A connected agent is uninstalled through its tunnel, which then
                                // deletes it; a disconnected one is only deleted from the server's
                                // list.
                                if (isConnected) {
                                    // Connected
                                    innerBuilder.setPositiveButton("Uninstall", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            uninstallAgent(agentObj);
                                            // The audit entry is written as soon as the user
                                            // confirms, before the background request has
                                            // finished.
                                            AuditLog.logAction("Deleted Network", agentName);
                                        }
                                    });

                                    innerBuilder.setMessage("This will permanently uninstall and remove access to this Private Network Connector (" + agentName + "), you will no longer be able to remotely manage this network.");
                                } else {
                                    // Disconnected
                                    innerBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteAgent(agentObj);
                                            AuditLog.logAction("Deleted Network", agentName);
                                        }
                                    });

                                    innerBuilder.setMessage("This will permanently uninstall and remove access to this Private Network Connector (" + agentName + "), you will no longer be able to remotely manage this network.\nNote: Offline PNCs cannot be uninstalled remotely.");
                                }

                                innerBuilder.show();
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();

                    return true;
                }
            });

            return rowView;

        }
    }

    /**
     * Opens a tunnel to port 4153 on the agent's host through TunnelManager.createTunnel, uses its
     * result as the local port, and POSTs the agent JSON to /uninstall over HTTPS on localhost.
     * After the response it logs the action and calls deleteAgent, which removes the server entry
     * and refreshes. Any exception, a failed tunnel included, skips both the log and the deletion;
     * with no login token nothing happens.
     */
    private void uninstallAgent(final JsonObject agentObj) {
        String login_token = LocalSettings.getString("login_token", null);

        if (login_token != null) {
            ITmanUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        String agentName = agentObj.get("AgentName").getAsString();

                        HttpURLConnection connection = ITmanUtils.createHTTPConnection("https://localhost:" + TunnelManager.createTunnel(agentName, "localhost", 4153, "tcp") + "/uninstall", false);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Authorization", "Bearer " + login_token);
                        connection.setRequestProperty("Content-Type", "application/json");

                        connection.getOutputStream().write(agentObj.toString().getBytes());

                        // getResponseMessage sends the request; the log and deletion below follow
                        // whatever status came back.
                        System.out.println(connection.getResponseMessage());

                        AuditLog.logAction("Uninstalled Network", agentName);
                        deleteAgent(agentObj);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }
}
