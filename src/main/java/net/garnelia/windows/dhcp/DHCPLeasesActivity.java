/*
 * Lists the leases of one DHCP scope on a Windows server and lets the user act on each lease by
 * sending PowerShell commands through WindowsAPI. onCreate reads the server connection, the IP
 * version and the scope JSON from the launching intent. refresh then fetches the leases on a
 * background thread, plus the allow and deny MAC filter lists for IPv4 only, and hands the results
 * to fields that the list adapter reads on the UI thread. Tapping a row opens a dialog whose
 * choices depend on whether the lease is a reservation and whether its ClientId is in a filter
 * list. Each action runs one command in the background, writes an audit entry and calls refresh;
 * any failure logs the stack trace and closes the screen with an error message.
 */
package net.garnelia.windows.dhcp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.Format;
import java.text.SimpleDateFormat;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.StringIconAdapter;
import net.garnelia.windows.WindowsAPI;

public class DHCPLeasesActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    /**
     * IP version, 4 or 6, spliced into every cmdlet name, so 4 yields "Get-DhcpServerv4Lease" and
     * 6 yields "Get-DhcpServerv6Lease". It also decides whether the scope is addressed by ScopeId
     * or by Prefix. onCreate overwrites it from the intent, defaulting to 4.
     */
    private int ipv = 4;
    private DHCPLeasesListAdapter adapter;
    /**
     * Written only inside refresh's UI-thread callback. filterAllow and filterDeny stay null for
     * IPv6, because refresh never fetches filters there.
     */
    private JsonArray leases;
    /**
     * Parsed from the intent's "scope" JSON; it must provide Name plus ScopeId.ToString for IPv4
     * or Prefix.ToString for IPv6.
     */
    private JsonObject scope;
    private JsonArray filterAllow, filterDeny;

    /**
     * Label used in audit entries: HostName when notJsonNull accepts it, otherwise ClientId.
     */
    private String getName(JsonObject lease)
    {
        return lease.get(notJsonNull(lease, "HostName") ? "HostName" : "ClientId").getAsString();
    }

    /**
     * Adds the lease's ClientId to the server's Allow filter list, with the HostName as an escaped
     * description when one is present. For example, with ipv 4 the command becomes
     * "Add-DhcpServerv4Filter -List Allow -MacAddress " followed by the ClientId and, if known, "
     * -Description " plus the escaped HostName. Only the HostName goes through escapePSArg; the
     * ClientId is inserted as received.
     */
    public void addAllowFilter(final JsonObject lease)
    {
        // When the subscription check fails, nothing is shown and no command is sent.
        if (!ITmanUtils.ensureSubscribed()) return;
        showStatus("Adding to Allow Filter...");
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String command = "Add-DhcpServerv"+ipv+"Filter -List Allow -MacAddress " + lease.get("ClientId").getAsString();
                    if(notJsonNull(lease, "HostName")) {
                        command += " -Description " + WindowsAPI.escapePSArg(lease.get("HostName").getAsString());
                    }
                    windowsAPI.sendPowershellCommand(command);
                    AuditLog.logAction("Added to Allow Filter", getName(lease), "Windows DHCP", windowsAPI.serverInfo);
                    // refresh is called from this background thread and starts its own background
                    // job, so its loading status replaces the one shown above.
                    refresh();
                } catch (Exception e) {
                    Log.w("dhcp", Log.getStackTraceString(e));
                    showMessageAndFinish(getString(R.string.error, e.getMessage()));
                }
            }
        });
    }

    /**
     * Same as addAllowFilter but targets the Deny list; the dialog only calls it when the lease is
     * not already in the Allow list.
     */
    public void addDenyFilter(final JsonObject lease)
    {
        if (!ITmanUtils.ensureSubscribed()) return;
        showStatus("Adding to Deny Filter...");
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String command = "Add-DhcpServerv"+ipv+"Filter -List Deny -MacAddress " + lease.get("ClientId").getAsString();
                    if(notJsonNull(lease, "HostName")) {
                        command += " -Description " + WindowsAPI.escapePSArg(lease.get("HostName").getAsString());
                    }
                    windowsAPI.sendPowershellCommand(command);
                    AuditLog.logAction("Added to Deny Filter", getName(lease), "Windows DHCP", windowsAPI.serverInfo);
                    refresh();
                } catch (Exception e) {
                    Log.w("dhcp", Log.getStackTraceString(e));
                    showMessageAndFinish(getString(R.string.error, e.getMessage()));
                }
            }
        });
    }

    /**
     * Turns a lease into a reservation for the same address. IPv6 addresses the scope by Prefix
     * and identifies the client by ClientDuid and Iaid, while IPv4 uses ScopeId and ClientId.
     */
    public void addReservation(final JsonObject lease)
    {
        if (!ITmanUtils.ensureSubscribed()) return;
        showStatus("Adding Reservation...");
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String command = "Add-DhcpServerv"+ipv+"Reservation ";
                    String addr = lease.get("IPAddress").getAsJsonObject().get("ToString").getAsString();
                    if (ipv == 6) {
                        String duid = lease.get("ClientDuid").getAsString();
                        String iaid = lease.get("Iaid").getAsString();
                        command += "-Prefix " + scope.get("Prefix").getAsJsonObject().get("ToString").getAsString() +
                            " -IPAddress " + addr + " -ClientDuid " + duid + " -Iaid " + iaid;
                    } else {
                        String mac = lease.get("ClientId").getAsString();
                        command += "-ScopeId " + scope.get("ScopeId").getAsJsonObject().get("ToString").getAsString() +
                            " -IPAddress " + addr + " -ClientId " + mac;
                    }
                    // Unlike the filter methods, an empty HostName also falls back here: the
                    // reservation is then named after its IP address, so -Name always gets a
                    // value.
                    if (notJsonNull(lease, "HostName") && !lease.get("HostName").getAsString().isEmpty())
                        command += " -Name " + WindowsAPI.escapePSArg(lease.get("HostName").getAsString());
                    else
                        command += " -Name " + WindowsAPI.escapePSArg(addr);
                    windowsAPI.sendPowershellCommand(command);
                    AuditLog.logAction("Added Reservation", addr, "Windows DHCP", windowsAPI.serverInfo);
                    refresh();
                } catch (Exception e) {
                    Log.w("dhcp", Log.getStackTraceString(e));
                    showMessageAndFinish(getString(R.string.error, e.getMessage()));
                }
            }
        });
    }

    /**
     * Removes the lease by IP address alone. The dialog's DELETE button calls this for every row,
     * including rows shown as reservations.
     */
    public void delete(final JsonObject lease)
    {
        if (!ITmanUtils.ensureSubscribed()) return;
        showStatus("Deleting Lease...");
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String addr = lease.get("IPAddress").getAsJsonObject().get("ToString").getAsString();
                    windowsAPI.sendPowershellCommand("Remove-DhcpServerv"+ipv+"Lease -IPAddress " + addr);
                    AuditLog.logAction("Deleted Lease", addr, "Windows DHCP", windowsAPI.serverInfo);
                    refresh();
                } catch (Exception e) {
                    Log.w("dhcp", Log.getStackTraceString(e));
                    showMessageAndFinish(getString(R.string.error, e.getMessage()));
                }
            }
        });
    }

    /**
     * The remove command carries only -MacAddress and no -List, so it is the same command
     * deleteDenyFilter sends; only the status text differs. The audit entry is keyed by the MAC
     * rather than by getName.
     */
    public void deleteAllowFilter(final JsonObject lease)
    {
        if (!ITmanUtils.ensureSubscribed()) return;
        showStatus("Deleting from Allow Filter...");
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String mac = lease.get("ClientId").getAsString();
                    windowsAPI.sendPowershellCommand("Remove-DhcpServerv"+ipv+"Filter -MacAddress " + mac);
                    AuditLog.logAction("Deleted Filter", mac, "Windows DHCP", windowsAPI.serverInfo);
                    refresh();
                } catch (Exception e) {
                    Log.w("dhcp", Log.getStackTraceString(e));
                    showMessageAndFinish(getString(R.string.error, e.getMessage()));
                }
            }
        });
    }

    /**
     * Sends the same filter-removal command as deleteAllowFilter; the dialog offers it only when
     * the ClientId matched the Deny list.
     */
    public void deleteDenyFilter(final JsonObject lease)
    {
        if (!ITmanUtils.ensureSubscribed()) return;
        showStatus("Deleting from Deny Filter...");
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String mac = lease.get("ClientId").getAsString();
                    windowsAPI.sendPowershellCommand("Remove-DhcpServerv"+ipv+"Filter -MacAddress " + mac);
                    AuditLog.logAction("Deleted Filter", mac, "Windows DHCP", windowsAPI.serverInfo);
                    refresh();
                } catch (Exception e) {
                    Log.w("dhcp", Log.getStackTraceString(e));
                    showMessageAndFinish(getString(R.string.error, e.getMessage()));
                }
            }
        });
    }

    /**
     * Removes a reservation by its IP address and audits the address.
     */
    public void deleteReservation(final JsonObject reservation)
    {
        if (!ITmanUtils.ensureSubscribed()) return;
        showStatus("Deleting reservation...", true);
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String addr = reservation.get("IPAddress").getAsJsonObject().get("ToString").getAsString();
                    windowsAPI.sendPowershellCommand("Remove-DhcpServerv"+ipv+"Reservation -IPAddress " + addr);
                    AuditLog.logAction("Deleted Reservation", addr, "Windows DHCP", windowsAPI.serverInfo);
                    refresh();
                } catch (Exception e) {
                    Log.w("dhcp", Log.getStackTraceString(e));
                    showMessageAndFinish(getString(R.string.error, e.getMessage()));
                }
            }
        });
    }

    /**
     * Order matters here: windowsAPI, ipv and scope must be set before refresh, because its
     * background job reads them. The adapter must be attached first, because refresh's UI callback
     * notifies it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_listview);
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
        ipv = intent.getIntExtra("ipv", 4);

        scope = (JsonObject) JsonParser.parseString(intent.getStringExtra("scope"));
        adapter = new DHCPLeasesListAdapter();
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);

        refresh();

        // Setting the title after refresh is harmless because refresh only starts asynchronous
        // work.
        setTitle("Leases - " + scope.get("Name").getAsString());
    }

    /**
     * For IPv4, three commands run in sequence: leases for the ScopeId, then the Allow and Deny
     * filter lists. For IPv6, only the leases for the Prefix are fetched and both filter lists end
     * up null. If any command throws, none of the fields change and the screen closes.
     */
    public void refresh()
    {
        showStatus(getString(R.string.loading), true);
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final JsonArray newLeases;
                    JsonArray newAllow = null, newDeny = null;
                    if (ipv == 6) {
                        String prefix = scope.get("Prefix").getAsJsonObject().get("ToString").getAsString();
                        newLeases = windowsAPI.sendPowershellCommand("Get-DhcpServerv" + ipv + "Lease -Prefix " + prefix);
                    } else {
                        String scopeID = scope.get("ScopeId").getAsJsonObject().get("ToString").getAsString();
                        newLeases = windowsAPI.sendPowershellCommand("Get-DhcpServerv" + ipv + "Lease -ScopeId " + scopeID);

                        newAllow = windowsAPI.sendPowershellCommand("Get-DhcpServerv" + ipv + "Filter -List Allow");
                        newDeny = windowsAPI.sendPowershellCommand("Get-DhcpServerv" + ipv + "Filter -List Deny");
                    }
                    // Copies the results into final locals so the UI Runnable can capture them.
                    final JsonArray allow = newAllow, deny = newDeny;
                    // The data is fetched on the background thread, but the fields are assigned
                    // and the adapter notified on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            leases = newLeases;
                            filterAllow = allow;
                            filterDeny = deny;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    Log.w("dhcp", Log.getStackTraceString(e));
                    showMessageAndFinish(getString(R.string.error, e.getMessage()));
                }
                // Runs after both the success path and the catch, because the catch does not
                // return.
                hideStatus();
            }
        });
    }

    /**
     * Reads the activity's leases and filter fields directly; getCount stays 0 until the first
     * refresh result arrives.
     */
    public class DHCPLeasesListAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return leases == null ? 0 : leases.size();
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
        public View getView(final int position, View view, ViewGroup parent) {
            if(view == null)
                view = getLayoutInflater().inflate(R.layout.row_two_lines, parent, false);

            final JsonObject lease = leases.get(position).getAsJsonObject();

            // Filter Allow
            boolean isAllow = false;
            // A lease is in a list when a filter's MacAddress equals its ClientId, ignoring case.
            // The check is skipped when the list is null, as it is for IPv6.
            if (filterAllow != null) {
                for (int i = 0; i < filterAllow.size(); i++) {
                    JsonObject filter = filterAllow.get(i).getAsJsonObject();
                    if (filter.get("MacAddress").getAsString().equalsIgnoreCase(lease.get("ClientId").getAsString())) {
                        isAllow = true;
                        break;
                    }
                }
            }

            // Filter Deny
            boolean isDeny = false;
            if (filterDeny != null) {
                for (int i = 0; i < filterDeny.size(); i++) {
                    JsonObject filter = filterDeny.get(i).getAsJsonObject();
                    if (filter.get("MacAddress").getAsString().equalsIgnoreCase(lease.get("ClientId").getAsString())) {
                        isDeny = true;
                        break;
                    }
                }
            }

            // If the ClientId appears in both lists, the Deny suffix wins because it overwrites
            // the Allow one.
            String status = isAllow ? " - Filter Allow" : "";
            if (isDeny)
                status = " - Filter Deny";

            String addr = lease.get("IPAddress").getAsJsonObject().get("ToString").getAsString();
            if (lease.has("HostName") && !lease.get("HostName").isJsonNull()) {
                String name = lease.get("HostName").getAsString();
                ((TextView) view.findViewById(R.id.textView)).setText(addr + " - " + name);
            } else {
                ((TextView) view.findViewById(R.id.textView)).setText(addr);
            }

            // A lease with no LeaseExpiryTime, or a JSON null one, is shown as a reservation with
            // its own icon and text.
            if (lease.has("LeaseExpiryTime") && !lease.get("LeaseExpiryTime").isJsonNull()) {
                long exp = lease.get("LeaseExpiryTime").getAsLong();
                ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.dhcp_lease);

                // The expiry is treated as seconds and scaled to milliseconds, so 60 becomes
                // 60000. It is printed as month/day/year with a 12-hour clock and AM/PM marker, in
                // the device's default time zone.
                Format formatter = new SimpleDateFormat("M/d/yyyy h:mm aaa");
                ((TextView) view.findViewById(R.id.textView2)).setText("Expiry: " + formatter.format(exp * 1000) + status);
            } else {
                ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.dhcp_leaseres);
                ((TextView) view.findViewById(R.id.textView2)).setText("Reservation" + status);
            }

            // The listener reads the lease again from leases at click time, so after a refresh it
            // acts on whatever entry is now at that position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final JsonObject lease = leases.get(position).getAsJsonObject();
                    String addr = lease.get("IPAddress").getAsJsonObject().get("ToString").getAsString();
                    AlertDialog.Builder builder = new AlertDialog.Builder(DHCPLeasesActivity.this);
                    builder.setTitle(addr);

                    // Same reservation rule as the icon choice above.
                    final boolean isReservation = !lease.has("LeaseExpiryTime") || lease.get("LeaseExpiryTime").isJsonNull();

                    boolean isAllow = false;
                    boolean isDeny = false;
                    // For IPv4 these loops read filterAllow and filterDeny without a null check;
                    // they rely on refresh having loaded both lists.
                    if (ipv == 4) {
                        for (int i = 0; i < filterAllow.size(); i++) {
                            JsonObject filter = filterAllow.get(i).getAsJsonObject();
                            if (filter.get("MacAddress").getAsString().equalsIgnoreCase(lease.get("ClientId").getAsString())) {
                                isAllow = true;
                                builder.setTitle(addr + " - Filter: Allow");
                                break;
                            }
                        }
                        for (int i = 0; i < filterDeny.size(); i++) {
                            JsonObject filter = filterDeny.get(i).getAsJsonObject();
                            if (filter.get("MacAddress").getAsString().equalsIgnoreCase(lease.get("ClientId").getAsString())) {
                                isDeny = true;
                                // If the ClientId is in both lists, the title ends with the Deny
                                // text because it is set last.
                                builder.setTitle(addr + " - Filter: Deny");
                                break;
                            }
                        }

                        final boolean isAllow2 = isAllow;
                        final boolean isDeny2 = isDeny;
                        // Each entry toggles one state. The click handler dispatches on the label
                        // text, so these strings must match the comparisons below exactly.
                        final String[] choices = {
                            isAllow ? "Delete from Allow Filter" : "Add to Allow Filter",
                            isDeny ? "Delete from Deny Filter" : "Add to Deny Filter",
                            isReservation ? "Delete Reservation" : "Add Reservation"
                        };
                        // This local ListAdapter shadows the activity's list adapter field inside
                        // this block.
                        ListAdapter adapter = new StringIconAdapter(getBaseContext(), choices, null);
                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Adding to one filter list is refused while the lease sits in the
                                // other list, so a client is never put in both lists from this
                                // dialog.
                                if (choices[which].equals("Add to Allow Filter")) {
                                    if (!isDeny2)
                                        addAllowFilter(lease);
                                    else
                                        showMessage("You must remove the deny filter first");
                                } else if (choices[which].equals("Add to Deny Filter")) {
                                    if (!isAllow2)
                                        addDenyFilter(lease);
                                    else
                                        showMessage("You must remove the allow filter first");
                                } else if (choices[which].equals("Delete from Allow Filter"))
                                    deleteAllowFilter(lease);
                                else if (choices[which].equals("Delete from Deny Filter"))
                                    deleteDenyFilter(lease);
                                else if (choices[which].equals("Delete Reservation"))
                                    deleteReservation(lease);
                                else if (choices[which].equals("Add Reservation"))
                                    addReservation(lease);
                            }
                        });
                    } else {
                        // IPv6 has no filter data, so the only choice toggles the reservation;
                        // index 0 is the only possible selection.
                        final String[] choices = {
                            isReservation ? "Delete Reservation" : "Add Reservation"
                        };
                        ListAdapter adapter = new StringIconAdapter(getBaseContext(), choices, null);
                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    if (isReservation)
                                        deleteReservation(lease);
                                    else
                                        addReservation(lease);
                                }
                            }
                        });
                    }

                    // The DELETE button is added for both IP versions and always removes the lease
                    // by address.
                    builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            delete(lease);
                        }
                    });
                    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            });

            return view;
        }
    }
}
