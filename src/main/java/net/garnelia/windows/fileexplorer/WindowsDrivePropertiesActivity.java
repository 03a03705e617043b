/*
 * Shows one drive's properties. onCreate parses the drive JSON passed under "drive", fills the
 * location, capacity, free-space and used-space fields, and sizes two pie segments from Size and
 * FreeSpace. The chart is drawn first with placeholder values and redrawn at the end with the real
 * ones. When Size is missing or null, every size field is blanked and both segments are zeroed.
 * When only FreeSpace is missing, the texts are blanked but the segments keep their placeholders.
 */
package net.garnelia.windows.fileexplorer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.PieRenderer;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentFormatter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class WindowsDrivePropertiesActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_windows_drive_properties);
        setTitle("Drive Properties");

        Intent intent = getIntent();
        WindowsAPI windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");

        // The extra must hold a JSON object; any other JSON value fails this cast.
        JsonObject drive = (JsonObject) JsonParser.parseString(intent.getStringExtra("drive"));

        PieChart pie = ((PieChart)findViewById(R.id.piePlot));

        pie.clear();

        pie.getPie().setPadding(0,0,0,0);
        pie.setPadding(0,0,0,0);

        Segment freeSegment = new Segment("", new Long(0));
        Segment usedSegment = new Segment("", new Long(100));
        // These 99 and 1 values are what the chart shows unless both Size and FreeSpace are
        // present.
        freeSegment.setValue(99);
        usedSegment.setValue(1);

        SegmentFormatter freeFmt = new SegmentFormatter(Color.BLUE);
        SegmentFormatter usedFmt = new SegmentFormatter(Color.MAGENTA);

        pie.addSegment(freeSegment, usedFmt);
        pie.addSegment(usedSegment, freeFmt);

        PieRenderer r = pie.getRenderer(PieRenderer.class);
        r.setDonutSize(0, PieRenderer.DonutMode.PERCENT);

        // Mirror the chart horizontally
        pie.setScaleX(-1);

        pie.redraw();

        setTitle("Drive " + drive.get("Name").getAsString() + " - Properties");

        // Appends a backslash to the drive name, so a Name of "C:" is shown as "C:\".
        setText(R.id.textLocation, drive.get("Name").getAsString() + "\\");

        if(drive.has("Size") && !drive.get("Size").isJsonNull()) {
            long capacity = drive.get("Size").getAsLong();
            setText(R.id.textCapacity, ITmanUtils.formatBytes(capacity));
            // Each value is shown twice: once through formatBytes and once through formatMem with
            // 3 as the second argument.
            setText(R.id.textCapacity2, ITmanUtils.formatMem(capacity, 3));

            if(drive.has("FreeSpace") && !drive.get("FreeSpace").isJsonNull()) {
                long freeSpace = drive.get("FreeSpace").getAsLong();
                setText(R.id.textFreeSpace, ITmanUtils.formatBytes(freeSpace));
                setText(R.id.textFreeSpace2, ITmanUtils.formatMem(freeSpace, 3));

                // Used space is derived, not read: a Size of 500 with a FreeSpace of 200 gives
                // 300.
                long usedSpace = capacity - freeSpace;
                setText(R.id.textUsedSpace, ITmanUtils.formatBytes(usedSpace));
                setText(R.id.textUsedSpace2, ITmanUtils.formatMem(usedSpace, 3));


                // The segments receive raw byte counts, and the pie divides its area by their
                // ratio.
                freeSegment.setValue(freeSpace);
                usedSegment.setValue(usedSpace);
            } else {
                // Without FreeSpace, the segments keep the 99 and 1 placeholders.
                setText(R.id.textFreeSpace, "");
                setText(R.id.textFreeSpace2, "");
                setText(R.id.textUsedSpace, "");
                setText(R.id.textUsedSpace2, "");
            }


        } else {
            setText(R.id.textCapacity, "");
            setText(R.id.textCapacity2, "");
            setText(R.id.textFreeSpace, "");
            setText(R.id.textFreeSpace2, "");
            setText(R.id.textUsedSpace, "");
            setText(R.id.textUsedSpace2, "");

            // Unlike the FreeSpace-only branch, both segments are set to 0 here.
            freeSegment.setValue(0);
            usedSegment.setValue(0);
        }

        setText(R.id.textName, "Drive " + drive.get("Name").getAsString());
        setText(R.id.textView, "Local Disk " + drive.get("Name").getAsString());


        // This second redraw shows the segment values set above; the earlier one drew the
        // placeholders.
        pie.redraw();
    }
}
