/*
 * Lists XenApp broker applications with their enabled state and icon, and lets the user enable,
 * disable or delete one from a dialog. refresh runs Get-BrokerApplication in the background,
 * filtered to one group when hosted by XenAppDeliveryGroupActivity. It swaps the applications
 * array on the UI thread and then starts loadIcons, which decodes Base64 icon data into bitmaps
 * keyed by icon Uid. The inner adapter reads applications and mapIcons directly and shows a
 * default drawable until icons arrive. Each action sends one PowerShell command, writes an audit
 * entry and calls refresh so the list shows the server's new state.
 */
package net.garnelia.windows.xenapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.TreeMap;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class XenAppApplicationsFragment extends Fragment {

    private WindowsAPI windowsAPI;
    private XenAppApplicationsAdapter adapter;
    /**
     * Null until the first refresh completes. It is only ever replaced as a whole on the UI thread
     * and is never edited in place.
     */
    private JsonArray applications;

    /**
     * Maps icon Uid to decoded bitmap. It is null until loadIcons finishes, then replaced in one
     * assignment on the UI thread.
     */
    private Map<Integer, Bitmap> mapIcons;

    /**
     * Builds a dialog whose positive button offers the opposite of the application's current
     * state. For example, Enabled true gives a "Disable" button wired to disableApplication.
     * Delete is the neutral button, and Cancel has no listener, so it only closes the dialog.
     */
    public void clickedApplication(final JsonObject application) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(application.get("Name").getAsString());

        DialogInterface.OnClickListener disableEnable;
        String title;

        if (!application.get("Enabled").getAsBoolean()) {

            title = "Enable";
            disableEnable = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    enableApplication(application);
                }
            };
        } else {

            title = "Disable";
            disableEnable = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    disableApplication(application);
                }
            };
        }

        builder.setPositiveButton(title, disableEnable);

        builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteApplication(application);
            }
        });

        builder.setNegativeButton("Cancel", null);

        builder.show();

    }

    /**
     * Runs only when ensureSubscribed returns true, and otherwise does nothing. The command, audit
     * entry and refresh happen in that order on a background thread. A failure shows the error but
     * keeps the screen open.
     */
    public void deleteApplication(final JsonObject application) {
        if (ITmanUtils.ensureSubscribed()) {
            ((BaseActivity) getActivity()).showStatus(getString(R.string.deleting));
            ITmanUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The application's Uid text is appended as the -InputObject argument of
                        // the command string.
                        windowsAPI.sendPowershellCommandRaw("Remove-BrokerApplication -InputObject " + application.get("Uid").getAsString(), "Citrix.Broker.Admin.V2", null);
                        // The audit entry is written only after the command returned without
                        // throwing, so a failed delete leaves no log record.
                        AuditLog.logAction("Deleted Application", application.get("Name").getAsString(), "XenApp", windowsAPI.serverInfo);
                        // Refreshing fetches the whole list again, and that fetch also hides the
                        // status shown above.
                        refresh();
                    } catch (Exception ex) { System.out.println(ex); ((BaseActivity) getActivity()).showMessage(ex); }
                }
            });
        }
    }

    /**
     * Same flow as deleteApplication, but runs Set-BrokerApplication with -Enabled $false for the
     * application's Uid.
     */
    public void disableApplication(final JsonObject application) {
        if (ITmanUtils.ensureSubscribed()) {
            ((BaseActivity) getActivity()).showStatus("Disabling...");
            ITmanUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        windowsAPI.sendPowershellCommandRaw("Set-BrokerApplication -InputObject " + application.get("Uid").getAsString() + " -Enabled $false", "Citrix.Broker.Admin.V2", null);
                        AuditLog.logAction("Disabled Application", application.get("Name").getAsString(), "XenApp", windowsAPI.serverInfo);
                        refresh();
                    } catch (Exception ex) { System.out.println(ex); ((BaseActivity) getActivity()).showMessage(ex); }
                }
            });
        }
    }

    /**
     * Mirror of disableApplication that passes -Enabled $true instead.
     */
    public void enableApplication(final JsonObject application) {
        if (ITmanUtils.ensureSubscribed()) {
            ((BaseActivity) getActivity()).showStatus("Enabling...");
            ITmanUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        windowsAPI.sendPowershellCommandRaw("Set-BrokerApplication -InputObject " + application.get("Uid").getAsString() + " -Enabled $true", "Citrix.Broker.Admin.V2", null);
                        AuditLog.logAction("Enabled Application", application.get("Name").getAsString(), "XenApp", windowsAPI.serverInfo);
                        refresh();
                    } catch (Exception ex) { System.out.println(ex); ((BaseActivity) getActivity()).showMessage(ex); }
                }
            });
        }
    }

    /**
     * Fetches every broker icon, not just those of the listed applications, and decodes each one
     * off the UI thread.
     */
    public void loadIcons() {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonArray icons = windowsAPI.sendPowershellCommandRaw("Get-BrokerIcon", "Citrix.Broker.Admin.V2", null);

                    // A fresh map is filled here so the adapter never sees a half-built one. It
                    // becomes visible in a single assignment on the UI thread.
                    final Map<Integer, Bitmap> newIcons = new TreeMap<>();

                    for (int i = 0; i < icons.size(); i++) {

                        JsonObject app = icons.get(i).getAsJsonObject();

                        String icon = app.get("EncodedIconData").getAsString();
                        int uid = app.get("Uid").getAsInt();

                        // Decodes the Base64 data without expecting line breaks. inScaled false
                        // keeps the bitmap at its encoded pixel size instead of scaling it to
                        // screen density.
                        byte[] decodedString = Base64.decode(icon, Base64.NO_WRAP);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inScaled = false;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);

                        // When two icons share a Uid, the later one in the result overwrites the
                        // earlier.
                        newIcons.put(new Integer(uid), bitmap);

                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mapIcons = newIcons;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    // Icon failures are only printed, so the list keeps showing the default
                    // drawable.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_xen_app_applications, container, false);

        // Reads the WindowsAPI from the host activity's intent, so whichever activity hosts this
        // fragment must have been started with a "windowsAPI" extra.
        windowsAPI = (WindowsAPI) getActivity().getIntent().getSerializableExtra("windowsAPI");

        adapter = new XenAppApplicationsAdapter(getActivity());
        ((ListView) rootView.findViewById(R.id.listView)).setAdapter(adapter);
        ((ListView) rootView.findViewById(R.id.listView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                clickedApplication(applications.get(position).getAsJsonObject());
            }
        });

        ((BaseActivity) getActivity()).showStatus(getString(R.string.loading), true);
        // The first load runs under the loading status, which refresh hides once the command
        // returns.
        refresh();

        return rootView;
    }

    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Replaces the whole array. The adapter reads this field directly on each
                    // redraw.
                    // Inside a delivery group only that group's applications are listed.
                    String cmd = "Get-BrokerApplication";
                    if (getActivity() instanceof XenAppDeliveryGroupActivity)
                        cmd += " -AssociatedDesktopGroupUid " + ((XenAppDeliveryGroupActivity) getActivity()).deliveryGroup.get("Uid").getAsInt();
                    final JsonArray result = windowsAPI.sendPowershellCommandRaw(cmd, "Citrix.Broker.Admin.V2", null);

                    ((BaseActivity) getActivity()).hideStatus();

                    // The swap and notifyDataSetChanged happen together on the UI thread, so the
                    // list never counts rows from one array while drawing another.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            applications = result;
                            adapter.notifyDataSetChanged();
                        }
                    });

                    // Icons load only after a successful list fetch. Each refresh therefore starts
                    // a new icon load, whose map replaces the previous one.
                    loadIcons();

                } catch (Exception e) {
                    e.printStackTrace();
                    // The fragment may have been detached while the command ran. In that case the
                    // error is only printed, because there is no activity left to finish.
                    if (getActivity() != null)
                        ((BaseActivity) getActivity()).showMessageAndFinish(e);
                }
            }
        });
    }

    /**
     * Draws rows from the fragment's applications and mapIcons fields, so it reflects new data
     * only after notifyDataSetChanged.
     */
    public class XenAppApplicationsAdapter extends BaseAdapter {

        private final Context context;

        public XenAppApplicationsAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reports zero rows before the first refresh, so the list can be attached before any
            // data exists.
            return applications == null ? 0 : applications.size();
        }

        @Override
        public Object getItem(int position) {
            return applications.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, because applications have no separate id here.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view;

            // Recycled rows are reused as they are, so every field below is set on every bind to
            // overwrite the old row's content.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_two_lines, parent, false);
            } else {
                view = convertView;
            }

            JsonObject application = applications.get(position).getAsJsonObject();

            ((TextView) view.findViewById(R.id.textView)).setText(application.get("Name").getAsString());


            if (application.get("Enabled").getAsBoolean())
                ((TextView) view.findViewById(R.id.textView2)).setText("Enabled");
            else
                ((TextView) view.findViewById(R.id.textView2)).setText("Disabled");

            // IconUid links an application to a key in mapIcons. For example, IconUid 7 shows the
            // bitmap that loadIcons stored under Uid 7.
            int uid = application.get("IconUid").getAsInt();

            // The default drawable is used when icons have not loaded yet or this Uid is not in
            // the map. It also replaces a recycled row's previous icon.
            if (mapIcons != null && mapIcons.containsKey(new Integer(uid))) {
                ((ImageView) view.findViewById(R.id.imageView)).setImageBitmap(mapIcons.get(new Integer(uid)));
            } else {
                ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.citrix_applications);
            }

            return view;
        }
    }

}
