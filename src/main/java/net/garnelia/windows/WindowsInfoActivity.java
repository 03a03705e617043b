/*
 * Shows system details of a Windows host fetched over WMI. onCreate reads a serialized WindowsAPI
 * from the intent, attaches the RecyclerView and calls refresh, which runs BaseActivityTask kind 2
 * on a background thread. That thread runs queryInfo, which makes four WMI queries and then, on
 * the UI thread, appends the processor and disk results and calls finishRefresh to fill the fixed
 * text views and redraw the list. The adapter reads the processors and diskDrives arrays, which
 * only that UI-thread step appends to. A failing query logs its stack trace and is reported
 * through showMessageAndFinish.
 */
package net.garnelia.windows;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.vmware.BaseActivityTask;

public class WindowsInfoActivity extends BaseActivity {
    /**
     * Taken from the intent extra "windowsAPI". A missing extra leaves it null, so the first query
     * throws and the error path in queryInfo runs.
     */
    private WindowsAPI windowsAPI;
    /**
     * Holds the first row of Win32_OperatingSystem, and the next field holds the first row of
     * Win32_ComputerSystem. Both are set on the background thread and read later by updateUI on
     * the UI thread.
     */
    private JsonObject operatingSystem;
    private JsonObject computerSystem;
    /**
     * queryInfo appends to these arrays with addAll, and nothing in this class clears them.
     */
    private JsonArray processors;
    private JsonArray diskDrives;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_windows_info);
        // The loading status stays visible until queryInfo calls hideStatus, which happens only
        // after all four queries succeed.
        showStatus(getString(R.string.loading));

        windowsAPI = (WindowsAPI) getIntent().getSerializableExtra("windowsAPI");

        setTitle("System Information");

        // These arrays must exist before the adapter is attached, because getItemCount reads their
        // sizes as soon as the RecyclerView lays out.
        processors = new JsonArray();
        diskDrives = new JsonArray();

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setAdapter(new Adapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        refresh();
    }

    /**
     * Kind 2 makes BaseActivityTask call loadInfo with this activity, so queryInfo runs on the
     * background thread.
     */
    public void refresh() {
        // Spawn a thread to do the blocking operation.

        ITmanUtils.runInBackground(new BaseActivityTask(this, 2));
    }

    /**
     * Lets BaseActivityTask, which is in another package, reach the private queryInfo.
     */
    public static void loadInfo(WindowsInfoActivity activity) {
        activity.queryInfo();
    }

    private void queryInfo() {
        // Spawned thread to do the blocking operation.

        try {
            // get(0) keeps only the first instance. An empty result throws
            // IndexOutOfBoundsException, which the catch below reports.
            operatingSystem = windowsAPI.wmiQuery("select * from Win32_OperatingSystem", "root\\cimv2").get(0).getAsJsonObject();
            computerSystem = windowsAPI.wmiQuery("select * from Win32_ComputerSystem", "root\\cimv2").get(0).getAsJsonObject();
            // The processor and disk results stay in locals here and reach the shared arrays only
            // inside runOnUiThread, the same thread on which the adapter reads them.
            JsonArray newProcessors = windowsAPI.wmiQuery("select * from Win32_Processor", "root\\cimv2");
            JsonArray newDiskDrives = windowsAPI.wmiQuery("select * from Win32_DiskDrive", "root\\cimv2");

            hideStatus();
            runOnUiThread(() -> {
                // The appends must come before finishRefresh, because its notifyDataSetChanged
                // makes the list re-read the new sizes.
                processors.addAll(newProcessors);
                diskDrives.addAll(newDiskDrives);
                finishRefresh(this);
            });
        } catch (Exception e) {
            // Only errors from the queries and get(0) land here. updateUI runs later on the UI
            // thread, outside this try, so its exceptions are not caught by this block.
            Log.e("Windows", Log.getStackTraceString(e));
            showMessageAndFinish(getString(R.string.error, e.toString()));
        }
    }

    /**
     * Called from the runOnUiThread lambda in queryInfo, because showLoadedInfo changes views.
     */
    public static void finishRefresh(WindowsInfoActivity activity) {
        activity.showLoadedInfo();
    }

    private void showLoadedInfo() {
        // Runs on the UI thread once the data is loaded.

        updateUI();
        hideProgressBar();

        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Each field is read with get(key).getAsString(). A key absent from the WMI result makes get
     * return null, and a JSON null makes getAsString throw. CSDVersion is the exception, since it
     * is read through getValue with an empty default.
     */
    public void updateUI() {
        // Fetch necessary values
        String lastBootUpTimeStr = operatingSystem.get("LastBootUpTime").getAsString();

        // Removes every character that is not a digit or a dot before calling Integer.valueOf. For
        // example, "4" stays 4, but a value that keeps a dot, such as "4.0", throws
        // NumberFormatException.
        String processorsStr = Integer.valueOf(computerSystem.get("NumberOfProcessors").getAsString().replaceAll("[^\\d.]", "")).toString();
        String logicalProcessorsStr = Integer.valueOf(computerSystem.get("NumberOfLogicalProcessors").getAsString().replaceAll("[^\\d.]", "")).toString();

        // Parse the LastBootUpTime string into a Date object
        try {
            // parse reads the leading yyyyMMddHHmmss digits and ignores trailing text such as a
            // fraction or offset. The time is read as UTC and then corrected by the host's offset.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date lastBootUpDate = inputFormat.parse(lastBootUpTimeStr);
            // Finds the sign of the UTC offset after the first 14 digits. For a string of 14
            // digits, a dot, six fraction digits and "+060", signIndex is 21. Requiring signIndex
            // > 13 keeps the offset out of the 14 date and time digits.
            int signIndex = Math.max(lastBootUpTimeStr.lastIndexOf('+'), lastBootUpTimeStr.lastIndexOf('-'));
            // parseInt accepts the leading sign, so "+060" gives 60 minutes, which is 3,600,000
            // ms, and "-300" gives -18,000,000 ms. When no sign is found the offset is 0.
            long offsetMillis = signIndex > 13 ? Integer.parseInt(lastBootUpTimeStr.substring(signIndex).trim()) * 60000L : 0L;

            // Calculate uptime in milliseconds
            long uptimeMilliseconds = System.currentTimeMillis() - (lastBootUpDate.getTime() - offsetMillis);

            setText(R.id.textUptime, ITmanUtils.formatUptime(uptimeMilliseconds));
        } catch (Exception e) {

            // Display the original string if parsing fails
            setText(R.id.textUptime, lastBootUpTimeStr);
        }

        setText(R.id.textName, operatingSystem.get("CSName").getAsString());
        setText(R.id.textFullName, operatingSystem.get("CSName").getAsString() + "." + computerSystem.get("Domain").getAsString());
        setText(R.id.textDescription, computerSystem.get("Description").getAsString());
        setText(R.id.textManufacturer, computerSystem.get("Manufacturer").getAsString());
        setText(R.id.textModel, computerSystem.get("Model").getAsString());
        setText(R.id.textDomain, computerSystem.get("Domain").getAsString());
        setText(R.id.textDnsHostName, computerSystem.get("DNSHostName").getAsString());
        setText(R.id.textProcessors, processorsStr + " (" + logicalProcessorsStr + " Logical)");
        setText(R.id.textSystemType, computerSystem.get("SystemType").getAsString());
        setText(R.id.textOperatingSystem, operatingSystem.get("Caption").getAsString());
        // Only CSDVersion goes through getValue, so a missing or JSON null value shows as an empty
        // string instead of throwing as the other fields would.
        setText(R.id.textOsUpdates, getValue(operatingSystem, "CSDVersion", ""));
        setText(R.id.textOsType, operatingSystem.get("OSArchitecture").getAsString());
        setText(R.id.textSystemDir, operatingSystem.get("SystemDirectory").getAsString());
        setText(R.id.textOsVersion, operatingSystem.get("Version").getAsString());
        setText(R.id.textProductId, operatingSystem.get("SerialNumber").getAsString());

        // Fetch memory information
        String freePhysicalMemoryStr = operatingSystem.get("FreePhysicalMemory").getAsString();
        String freeVirtualMemoryStr = operatingSystem.get("FreeVirtualMemory").getAsString();
        String totalVisibleMemoryStr = operatingSystem.get("TotalVisibleMemorySize").getAsString();
        String totalVirtualMemoryStr = operatingSystem.get("TotalVirtualMemorySize").getAsString();

        // Parse the memory values, which are given in KB
        float freePhysicalMemoryKB = Float.parseFloat(freePhysicalMemoryStr.replaceAll("[^\\d.]", ""));
        float freeVirtualMemoryKB = Float.parseFloat(freeVirtualMemoryStr.replaceAll("[^\\d.]", ""));
        float totalVisibleMemoryKB = Float.parseFloat(totalVisibleMemoryStr.replaceAll("[^\\d.]", ""));
        float totalVirtualMemoryKB = Float.parseFloat(totalVirtualMemoryStr.replaceAll("[^\\d.]", ""));

        // Convert KB to bytes and format for display
        String freePhysicalMem = ITmanUtils.formatMemLong(freePhysicalMemoryKB * 1024);
        String freeVirtualMem = ITmanUtils.formatMemLong(freeVirtualMemoryKB * 1024);
        String totalPhysicalMem = ITmanUtils.formatMemLong(totalVisibleMemoryKB * 1024);
        String totalVirtualMem = ITmanUtils.formatMemLong(totalVirtualMemoryKB * 1024);

        setText(R.id.textTotalPhysMemory, totalPhysicalMem);
        setText(R.id.textFreePhysMemory, freePhysicalMem);
        setText(R.id.textTotalVirtMemory, totalVirtualMem);
        setText(R.id.textFreeVirtMemory, freeVirtualMem);
    }

    /**
     * Masks the value to its low 32 bits, so a negative int reads as its unsigned value. For
     * example, -1 becomes 4,294,967,295.
     */
    public static long getUnsignedInt(int x) {
        return x & 0x00000000ffffffffL;
    }

    public String getValue(JsonObject object, String key, String defaultValue) {
        // Ensure the key exists and is not null, then return its value or the default value.

        if (object.has(key) && !object.get(key).isJsonNull()) {
            return object.get(key).getAsString();
        } else {
            return defaultValue;
        }
    }

    /**
     * Presents one flat list with processor rows first and disk rows after them. With 2 processors
     * and 3 disks, positions 0 to 1 are CPUs and positions 2 to 4 are disks 0 to 2.
     */
    public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 inflates the CPU row and every other type inflates the disk row,
            // matching the 0 and 1 that getItemViewType returns.
            if (viewType == 0) {
                return new ViewHolder(getLayoutInflater().inflate(R.layout.row_cpu_info, parent, false));
            } else {
                return new ViewHolder(getLayoutInflater().inflate(R.layout.row_disk_info, parent, false));
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position < processors.size()) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                int viewType = getItemViewType(position);

                if (viewType == 0) {
                    JsonObject processor = processors.get(position).getAsJsonObject();

                    // Update views
                    ((TextView) holder.itemView.findViewById(R.id.headerCpu)).setText("CPU " + (position + 1));
                    ((TextView) holder.itemView.findViewById(R.id.textDevice)).setText(processor.get("DeviceID").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textName)).setText(processor.get("Name").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textDescription)).setText(processor.get("Description").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textStatus)).setText(processor.get("Status").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textSpeed)).setText(processor.get("MaxClockSpeed").getAsInt() / 1000.0f + " GHz");
                } else {
                    // Subtracting the processor count turns the list position into a disk index.
                    // For example, position 3 with 2 processors is disk index 1, which is labelled
                    // "Disk 2".
                    int diskIndex = position - processors.size();
                    JsonObject disk = diskDrives.get(diskIndex).getAsJsonObject();

                    // Update views
                    ((TextView) holder.itemView.findViewById(R.id.headerDisk)).setText("Disk " + (diskIndex + 1));
                    ((TextView) holder.itemView.findViewById(R.id.textDevice)).setText(disk.get("DeviceID").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textName)).setText(disk.get("Name").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textModel)).setText(disk.get("Model").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textManufacturer)).setText(disk.get("Manufacturer").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textPnpDevice)).setText(disk.get("PNPDeviceID").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textStatus)).setText(disk.get("Status").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textInterface)).setText(disk.get("InterfaceType").getAsString());

                    // A JSON null Size clears textSize, which a reused row may still hold. A missing
                    // Size key gives a Java null, so getAsString throws and is caught below.
                    String sizeStr = disk.get("Size") != JsonNull.INSTANCE ? disk.get("Size").getAsString() : null;
                    if (sizeStr != null) {
                        // Size is in bytes, and integer division by 1024³ rounds down, so
                        // 500,107,862,016 bytes shows as 465 GB.
                        long sizeBytes = Long.parseLong(sizeStr);
                        ((TextView) holder.itemView.findViewById(R.id.textSize)).setText(sizeBytes / (1024 * 1024 * 1024) + " GB");
                    } else {
                        ((TextView) holder.itemView.findViewById(R.id.textSize)).setText("");
                    }
                }
            } catch (Exception e) {
                // A bad field stops filling only the current row. The setText calls already made
                // in that row remain, and each failing row shows its own message.
                e.printStackTrace();
                showMessage("Error loading some of the information: " + e);
            }
        }

        @Override
        public int getItemCount() {
            // Both arrays start empty, so the list stays blank until queryInfo appends the results
            // on the UI thread.
            return processors.size() + diskDrives.size();
        }
    }
}
