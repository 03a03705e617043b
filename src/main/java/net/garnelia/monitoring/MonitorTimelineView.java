/*
 * Draws monitor check history as a horizontal bar: a gray background, a green or red span per
 * event placed by time between startDate and endDate, and a row of date labels beneath. Events
 * come from setEvents as JSON objects, and the bar is laid out in onDraw, which maps milliseconds
 * linearly onto the view width and picks a label format from the length of the shown range.
 */
package net.garnelia.monitoring;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;

import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import androidx.core.content.ContextCompat;

public class MonitorTimelineView extends View {

    /**
     * Colors are set again on every draw; grayPaint also holds the 10dp text size used for the
     * labels.
     */
    Paint grayPaint = new Paint();
    Paint greenPaint = new Paint();
    Paint redPaint = new Paint();

    private JsonArray data;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat();
    public long startDate;
    public long endDate;
    private long nowEndDate;
    /**
     * Height in pixels of the bottom label strip: the bounds of "T" at the label size plus 6.
     */
    private final int textHeight;

    public MonitorTimelineView(Context context) {
        super(context);
        if(!isInEditMode()) setLayerType(LAYER_TYPE_HARDWARE, null);

        grayPaint.setTextSize(ITmanUtils.convertDpToPixel(10, getContext()));
        Rect textBounds = new Rect();
        grayPaint.getTextBounds("T", 0, 1, textBounds);
        textHeight = textBounds.height() + 6;
    }

    public MonitorTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) setLayerType(LAYER_TYPE_HARDWARE, null);

        grayPaint.setTextSize(ITmanUtils.convertDpToPixel(10, getContext()));
        Rect textBounds = new Rect();
        grayPaint.getTextBounds("T", 0, 1, textBounds);
        textHeight = textBounds.height() + 6;
    }

    public MonitorTimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if(!isInEditMode()) setLayerType(LAYER_TYPE_HARDWARE, null);

        grayPaint.setTextSize(ITmanUtils.convertDpToPixel(10, getContext()));
        Rect textBounds = new Rect();
        grayPaint.getTextBounds("T", 0, 1, textBounds);
        textHeight = textBounds.height() + 6;
    }

    /**
     * Stores the array only; each entry needs startDate and success, and endDate is optional.
     */
    public void setEvents(JsonArray data) {
        this.data = data;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i("Monitor", "Start draw timeline");

        grayPaint.setColor(ContextCompat.getColor(getContext(), R.color.monitor_gray));
        greenPaint.setColor(ContextCompat.getColor(getContext(), R.color.monitor_green));
        redPaint.setColor(ContextCompat.getColor(getContext(), R.color.monitor_red));

        // Bars fill everything above the label strip, and the gray fill first leaves any time
        // without an event gray.
        int dataEnd = getHeight() - textHeight;
        canvas.drawRect(0, 0, getWidth(), dataEnd, grayPaint);
        if(data == null || data.isJsonNull())
        {
            Log.i("Monitor", "End draw timeline");
            return;
        }
        data.toString();
        // A zero end date means up to now: it is filled with the current time and copied to
        // nowEndDate, and endDate keeps that value afterwards, so later draws use the same range.
        if(endDate == 0) endDate = nowEndDate = System.currentTimeMillis();
        long dateRange = endDate - startDate;

        // Each event is drawn from its own start to the start of the event drawn before it
        long lastEnd = 0;
        long currentStart = 0;
        long currentEnd = 0;
        for(int i = 0, max = data.size(); i < max; ++i)
        {
            JsonObject event = data.get(i).getAsJsonObject();
            currentStart = event.get("startDate").getAsLong();
            // An event without endDate is treated as still running up to the current time.
            if(event.has("endDate"))  currentEnd = event.get("endDate").getAsLong();
            else currentEnd = System.currentTimeMillis();

            Log.d("Monitor", currentStart + "-" + currentEnd);
            // Only the first entry ends at its own end time; every later span ends where the entry
            // before it started, so entries tile without gaps when listed from latest to earliest.
            if(lastEnd == 0) lastEnd = currentEnd;

            // Linear time-to-pixel mapping, e.g. startDate 0, range 1000 ms and width 500: a start
            // at 200 ms gives x = 200 * 500 / 1000 = 100.
            long startX = (currentStart - startDate) * getWidth() / dateRange;
            long endX = (lastEnd - startDate) * getWidth() / dateRange;
            Math.floor(startX);
            Math.floor(endX);

            // Times outside the range are pinned to the view edges, so earlier or later events
            // shrink to zero width there.
            startX = Math.max(Math.min(startX, getWidth()), 0);
            endX = Math.max(Math.min(endX, getWidth()), 0);
            Log.d("Monitor", startX + "->" + endX);

            canvas.drawRect(startX, 0, endX, dataEnd, event.get("success").getAsBoolean() ? greenPaint : redPaint);
            lastEnd = currentStart;
        }

        int labelCount = 6;
        // Up to 61 minutes shows clock times, up to 24.4 hours shows hours, up to 614880000 ms
        // (about 7.1 days) shows weekdays only when the range ends now, and anything else shows
        // month/day.
        if(dateRange <= (1000 * 60 * 61)) dateFormat.applyPattern("h:mm");
        else if(dateRange <= (1000 * 60 * 60 * 24.4))
            dateFormat.applyPattern("ha");
        else if(dateRange <= 614880000L && endDate == nowEndDate)
            dateFormat.applyPattern("E");
        else
        {
            dateFormat.applyPattern("M/d");
            // One label per whole day in the range, e.g. a range of 10 days gives 10 labels.
            labelCount = (int) (dateRange / (1000 * 60 * 60 * 24));
        }
        grayPaint.setColor(Color.GRAY);
        // Each label sits centered in its slot, e.g. width 600 with 6 labels gives centers at 50,
        // 150 and on to 550, each showing the time at the middle of its slice.
        int separation = getWidth() / labelCount;
        long msDiff = dateRange / labelCount;
        for(int i = 0; i < labelCount; ++i)
        {
            String text = dateFormat.format(startDate + (long) (msDiff * (i + 0.5)));
            float width = grayPaint.measureText(text);
            // The text baseline is the view's bottom edge, inside the strip reserved by
            // textHeight.
            canvas.drawText(text, (float) (separation * (i + 0.5) - width / 2), getHeight(), grayPaint);
        }

        Log.i("Monitor", "End draw timeline");
    }
}
