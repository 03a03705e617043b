/*
 * Shows a Windows host's system details on one screen: operating-system and computer-system fields
 * go into fixed text views, and per-CPU and per-disk rows go into a RecyclerView. onCreate takes
 * the WindowsApi from the launching intent, attaches an adapter over the cpuInfo and diskInfo
 * arrays (empty at first), and starts InfoLoader through AppUtils. showInfo reads osInfo and
 * computerSystem, so both must be assigned before it runs. The adapter reads the activity's array
 * fields on every call, so assigning new arrays to those fields changes what later binds show.
 */
package com.lorlara.garnelia.windows;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WindowsInfoActivity extends BaseActivity {

    WindowsApi windowsApi;

    /**
     * Operating-system fields read by showInfo, among them CSName, Caption, LastBootUpTime and the
     * memory counters.
     */
    JsonObject osInfo;
    /**
     * CPU rows come first in the list, then disk rows; each element is read as a JSON object with
     * fixed keys.
     */
    JsonArray cpuInfo;
    /**
     * Hardware and domain fields read by showInfo; the processor counts have non-digit characters
     * stripped before parsing.
     */
    JsonObject computerSystem;
    JsonArray diskInfo;
    RecyclerView recyclerView;

    /**
     * Returns the member as a string only when it exists and is not JSON null, otherwise the
     * fallback. showInfo uses it for CSDVersion, so a host without that field shows empty text
     * instead of throwing, as the direct get(...).getAsString() calls would.
     */
    public String optString(JsonObject json, String name, String fallback) {
        if (json.has(name) && !json.get(name).isJsonNull())
            return json.get(name).getAsString();
        else
            return fallback;
    }

    public void loadData() {
        // Only starts InfoLoader through AppUtils and passes it this activity; no field is set
        // here.
        AppUtils.executeTask(new InfoLoader(this));
    }

    public void showInfo() {
        // Each get(...).getAsString() in this method throws if the key is absent or JSON null, so
        // one missing field stops the method before the views after it are set.
        String uptime = osInfo.get("LastBootUpTime").getAsString();

        // Characters other than digits and dots are removed before parsing, so surrounding text is
        // dropped: "4 " gives 4.
        Integer processors = Integer.parseInt(computerSystem.get("NumberOfProcessors").getAsString().replaceAll("[^\\d.]", ""));
        String strProcessors = processors.toString();
        Integer logicalProcessors = Integer.parseInt(computerSystem.get("NumberOfLogicalProcessors").getAsString().replaceAll("[^\\d.]", ""));
        String strLogicalProcessors = logicalProcessors.toString();

        // Only the leading yyyyMMddHHmmss digits of LastBootUpTime are parsed, and parse() ignores
        // any text after them. The result is read as UTC and then corrected by the host's offset.
        // Uptime is the current time minus the boot time. If parsing fails, the raw string is shown
        // instead.
        try {
            DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = format.parse(uptime);
            // sign is the position of the last '+' or '-'. It counts as a zone suffix in minutes
            // only if it comes after index 13, that is, after the 14 date digits.
            int sign = Math.max(uptime.lastIndexOf('+'), uptime.lastIndexOf('-'));
            // A suffix "+060" gives an offset of 60 * 60000 = 3,600,000 ms. Subtracting it from
            // the time read as UTC gives the real boot instant. With no suffix the offset stays 0.
            long offset = sign > 13 ? Integer.parseInt(uptime.substring(sign).trim()) * 60000L : 0L;
            // The uptime passed to formatUptime is in milliseconds: now minus the corrected boot
            // instant.
            setViewText(R.id.textUptime, AppUtils.formatUptime(System.currentTimeMillis() - (d.getTime() - offset)));
        } catch (Exception e) {
            setViewText(R.id.textUptime, uptime);
        }

        setViewText(R.id.textName, osInfo.get("CSName").getAsString());
        // Joins the host name and domain with a dot, so "host" and "corp.local" give
        // "host.corp.local".
        setViewText(R.id.textFullName, osInfo.get("CSName").getAsString() + "." + computerSystem.get("Domain").getAsString());
        setViewText(R.id.textDescription, computerSystem.get("Description").getAsString());
        setViewText(R.id.textManufacturer, computerSystem.get("Manufacturer").getAsString());
        setViewText(R.id.textModel, computerSystem.get("Model").getAsString());
        setViewText(R.id.textDomain, computerSystem.get("Domain").getAsString());
        setViewText(R.id.textDnsHostName, computerSystem.get("DNSHostName").getAsString());
        // Shows the physical count first, then the logical count: 2 and 8 give "2 (8 Logical)".
        setViewText(R.id.textProcessors, strProcessors + " (" + strLogicalProcessors + " Logical)");
        setViewText(R.id.textSystemType, computerSystem.get("SystemType").getAsString());

        setViewText(R.id.textOperatingSystem, osInfo.get("Caption").getAsString());
        setViewText(R.id.textOsUpdates, optString(osInfo, "CSDVersion", ""));
        setViewText(R.id.textOsType, osInfo.get("OSArchitecture").getAsString());
        setViewText(R.id.textSystemDir, osInfo.get("SystemDirectory").getAsString());
        setViewText(R.id.textOsVersion, osInfo.get("Version").getAsString());
        setViewText(R.id.textProductId, osInfo.get("SerialNumber").getAsString());

        String freePhysicalMemory = osInfo.get("FreePhysicalMemory").getAsString();
        String freeVirtualMemory = osInfo.get("FreeVirtualMemory").getAsString();
        String totalVisibleMemory = osInfo.get("TotalVisibleMemorySize").getAsString();

        // Stripping leaves digits and dots, so Float.parseFloat accepts both whole and fractional
        // text.
        Float floatFreePhysicalMemory = Float.parseFloat(freePhysicalMemory.replaceAll("[^\\d.]", ""));
        Float floatFreeVirtualMemory = Float.parseFloat(freeVirtualMemory.replaceAll("[^\\d.]", ""));
        Float floatTotalVisibleMemory = Float.parseFloat(totalVisibleMemory.replaceAll("[^\\d.]", ""));

        // Memory values are reported in kilobytes
        String freePhysicalMemoryString = AppUtils.formatBytes(floatFreePhysicalMemory * 1024);
        // A value of 2048 becomes 2,097,152 bytes before it is passed to formatBytes.
        String freeVirtualMemoryString = AppUtils.formatBytes(floatFreeVirtualMemory * 1024);
        Float pctPhysicalMemoryAvailable = floatFreePhysicalMemory / floatTotalVisibleMemory * 100f;

        setViewText(R.id.textFreePhysMemory, freePhysicalMemoryString);
        setViewText(R.id.textFreeVirtMemory, freeVirtualMemoryString);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which return null without
        // it.
        setContentView(R.layout.activity_windows_info);
        showProgress(getString(R.string.loading));

        Intent intent = getIntent();
        // Reads the API object passed as a Serializable extra under "windowsAPI"; if the extra is
        // missing, the field is null.
        windowsApi = (WindowsApi) intent.getSerializableExtra("windowsAPI");

        setTitle("System Information");

        // Empty arrays make getItemCount return 0 until data arrives, so the adapter can be
        // attached at once without null checks.
        cpuInfo = new JsonArray();
        diskInfo = new JsonArray();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // relaying itself out on updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new InfoAdapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Loading starts last, once the adapter and views exist.
        loadData();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.windows_info, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }


    /**
     * Presents one flat list. Positions 0 to cpuInfo.size()-1 are CPU rows (view type 0) and the
     * rest are disk rows (view type 1). With 2 CPUs and 3 disks there are 5 items, and position 3
     * is disk index 1.
     */
    class InfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return cpuInfo.size() + diskInfo.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position < cpuInfo.size() ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Each view type inflates its own row layout, but both use the same plain holder, so
            // binding looks up views by id every time.
            if (viewType == 0)
                return new InfoViewHolder(getLayoutInflater().inflate(R.layout.row_cpu_info, viewGroup, false));
            else
                return new InfoViewHolder(getLayoutInflater().inflate(R.layout.row_disk_info, viewGroup, false));

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int i;

            switch (getItemViewType(position)) {
                case 0:
                    // The header count is 1-based, so index 0 shows "CPU 1". MaxClockSpeed is
                    // divided by 1000f and labelled GHz, so 3400 shows as "3.4 GHz".
                    i = position;

                    ((TextView) holder.itemView.findViewById(R.id.headerCpu)).setText("CPU " + (i + 1));

                    ((TextView) holder.itemView.findViewById(R.id.textDevice)).setText(cpuInfo.get(i).getAsJsonObject().get("DeviceID").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textName)).setText(cpuInfo.get(i).getAsJsonObject().get("Name").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textDescription)).setText(cpuInfo.get(i).getAsJsonObject().get("Description").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textStatus)).setText(cpuInfo.get(i).getAsJsonObject().get("Status").getAsString());

                    ((TextView) holder.itemView.findViewById(R.id.textSpeed)).setText(
                            cpuInfo.get(i).getAsJsonObject().get("MaxClockSpeed").getAsInt() / 1000f
                                    + " GHz");
                    break;

                case 1:
                    // Turns the list position into a disk index by subtracting the CPU rows that
                    // come before it.
                    i = position - cpuInfo.size();

                    ((TextView) holder.itemView.findViewById(R.id.headerDisk)).setText("Disk " + (i + 1));

                    ((TextView) holder.itemView.findViewById(R.id.textDevice)).setText(diskInfo.get(i).getAsJsonObject().get("DeviceID").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textName)).setText(diskInfo.get(i).getAsJsonObject().get("Name").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textModel)).setText(diskInfo.get(i).getAsJsonObject().get("Model").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textManufacturer)).setText(diskInfo.get(i).getAsJsonObject().get("Manufacturer").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textPnpDevice)).setText(diskInfo.get(i).getAsJsonObject().get("PNPDeviceID").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textStatus)).setText(diskInfo.get(i).getAsJsonObject().get("Status").getAsString());
                    ((TextView) holder.itemView.findViewById(R.id.textInterface)).setText(diskInfo.get(i).getAsJsonObject().get("InterfaceType").getAsString());

                    // When Size is missing the row's size field is cleared. Otherwise bytes
                    // are divided by 1024 three times using integer division, so 500107862016
                    // shows as "465 GBytes".
                    JsonElement size = diskInfo.get(i).getAsJsonObject().get("Size");
                    // The break leaves the switch, so the size parse below is skipped for this
                    // row.
                    if (size == null || size == JsonNull.INSTANCE || diskInfo.get(i).getAsJsonObject().get("Size").getAsString() == null) {
                        ((TextView) holder.itemView.findViewById(R.id.textSize)).setText("");
                        break;
                    }

                    ((TextView) holder.itemView.findViewById(R.id.textSize)).setText(
                            Long.parseLong(diskInfo.get(i).getAsJsonObject().get("Size").getAsString()) / 1024 / 1024 / 1024
                                    + " GBytes");
                    break;

            }
        }
        /**
         * The holder adds nothing to the base class; the views are found by id on each bind.
         */
        class InfoViewHolder extends RecyclerView.ViewHolder {

            public InfoViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
