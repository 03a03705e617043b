/*
 * Lists the users included in a delivery group's access policy rule and lets the user remove one.
 * onCreateView reads the WindowsAPI and the group JSON from the hosting activity's intent,
 * attaches the adapter and calls refresh. refresh runs a PowerShell query in the background and
 * hands the resulting array to the UI thread. The adapter reads the shared users field on every
 * call. Tapping a row opens a dialog whose Remove button runs deleteUser, which edits the group's
 * rules in the background and then calls refresh again.
 */
package net.garnelia.windows.xenapp;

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

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class XenAppUsersFragment extends Fragment {
    /**
     * Parsed from the intent's "deliveryGroup" string; its "Name" member names the policy rule
     * that is queried and edited.
     */
    private JsonObject deliveryGroup;
    private WindowsAPI windowsAPI;
    /**
     * Stays null until the first refresh completes, so getCount reports 0 before then.
     */
    private JsonArray users;
    private XenAppUsersAdapter adapter;

    public class XenAppUsersAdapter extends BaseAdapter {
        private final Context context;
        public XenAppUsersAdapter(Context context) {
            this.context = context;
        }

        public int getCount() { return users == null ? 0 : users.size(); }
        public Object getItem(int position) { return users.get(position); }
        public long getItemId(int position) { return position; }
        /**
         * A recycled row is reused without inflating again. The click listener is set again on
         * every call, so a recycled row acts on the user at its current position.
         */
        public View getView(int position, View view, ViewGroup parent) {
            if(view == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_two_lines, parent, false);
            }
            JsonObject user = users.get(position).getAsJsonObject();

            TextView textView = (TextView)view.findViewById(R.id.textView);
            textView.setText(user.get("FullName").getAsString());
            ((TextView) view.findViewById(R.id.textView2)).setText(user.get("Name").getAsString());
            view.setOnClickListener(new View.OnClickListener() {
                // The position is looked up in users when the row is tapped, so a refresh between
                // drawing and tapping can select a different entry.
                @Override public void onClick(View view) { clickedUser(users.get(position).getAsJsonObject()); }
            });
            return view;
        }
    }

    public void clickedUser(final JsonObject user) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(user.get("Name").getAsString());

        builder.setNeutralButton("Remove", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { deleteUser(user); }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    public void deleteUser(final JsonObject user) {
        // Nothing is removed, and no status is shown, unless the subscription check passes.
        if(!ITmanUtils.ensureSubscribed()) return;
        ((BaseActivity)getActivity()).showStatus("Removing user...");
        ITmanUtils.runInBackground(new Runnable() { public void run() {
            try {
                // Removes the user from every access policy rule of the group, whereas refresh
                // reads only the rule named with the "_Direct" suffix. Both names are escaped for
                // PowerShell.
                windowsAPI.sendPowershellCommandRaw("Get-BrokerAccessPolicyRule -DesktopGroupName " + WindowsAPI.escapePSArg(deliveryGroup.get("Name").getAsString()) + " | Set-BrokerAccessPolicyRule -RemoveIncludedUsers " + WindowsAPI.escapePSArg(user.get("Name").getAsString()), "Citrix.Broker.Admin.V2", null);
                AuditLog.logAction("Removed User from Delivery Group", WindowsAPI.escapePSArg(deliveryGroup.get("Name").getAsString()), "XenApp", windowsAPI.serverInfo);
                // Runs on the background thread and starts another background query, so the list
                // shows the rule after the removal.
                refresh();
            } catch(Exception e) {
                System.out.println(e);
                // The fragment may already be detached when the call fails, in which case
                // getActivity() is null and the error is only printed.
                if(getActivity() != null) {
                    ((BaseActivity)getActivity()).showMessage(e);
                }
            }
        }});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xen_app_users, container, false);
        Intent serverIntent = getActivity().getIntent();
        windowsAPI = (WindowsAPI)serverIntent.getSerializableExtra("windowsAPI");
        deliveryGroup = (JsonObject) JsonParser.parseString(serverIntent.getStringExtra("deliveryGroup"));

        adapter = new XenAppUsersAdapter(view.getContext());
        ((ListView)view.findViewById(R.id.listView)).setAdapter(adapter);
        // Starts the first load; the list stays empty until the background query posts its result.
        refresh();
        return view;
    }

    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() { public void run() {
            try {
                // The suffix is appended before escaping, so a group named Sales queries the rule
                // Sales_Direct. Without a group, every broker user is listed instead.
                String cmd = deliveryGroup != null ? "Get-BrokerAccessPolicyRule -Name " + WindowsAPI.escapePSArg(deliveryGroup.get("Name").getAsString() + "_Direct") + "  | Select -ExpandProperty \"IncludedUsers\"" : "Get-BrokerUser";
                final JsonArray result = windowsAPI.sendPowershellCommandRaw(cmd, "Citrix.Broker.Admin.V2", null);
                ((BaseActivity)getActivity()).hideStatus();
                // users is replaced on the UI thread, where the adapter is notified.
                getActivity().runOnUiThread(new Runnable() { public void run() {
                    users = result;
                    adapter.notifyDataSetChanged();
                } });
            } catch (final Exception e) {
                // Unlike a failed removal, a failed load shows the error and then closes the
                // screen.
                e.printStackTrace();
                if(getActivity() != null) {
                    ((BaseActivity)getActivity()).showMessageAndFinish(e);
                }
            }
        }});
    }
}
