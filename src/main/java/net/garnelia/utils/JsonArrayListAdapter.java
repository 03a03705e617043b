/*
 * Binds a Gson JsonArray to a ListView; subclasses fill each row in updateView and may react to
 * taps in onClick. The constructor attaches the adapter to the list. Later, setItems swaps in data
 * on the UI thread and ends the loading state. While loading is true, one extra trailing row shows
 * loadingMessage.
 */
package net.garnelia.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.garnelia.R;
import net.garnelia.custom.AdapterItemClickListener;

abstract public class JsonArrayListAdapter extends BaseAdapter
{
    /**
     * Used to find the list, inflate rows and post work to the UI thread.
     */
    private final Activity activity;
    /**
     * Null until setItems runs; getCount, getItem and getView all treat null as having no data
     * rows.
     */
    private JsonArray items = null;
    /**
     * Subclasses may swap the row layout, but only the two built-in row layouts get a per-row
     * click listener in getView.
     */
    protected int rowId = R.layout.row_two_lines;
    /**
     * Starts true, so before setItems the list shows only the loading row. It is public, so
     * callers can set it again to append a loading row after the data.
     */
    public boolean loading = true;
    public String loadingMessage = "Loading...";

    public JsonArrayListAdapter(Activity activity, int listViewId)
    {
        this.activity = activity;
        var listView = (ListView)activity.findViewById(listViewId);
        listView.setAdapter(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null for the loading row and for non-object elements, so taps on
                // those are ignored.
                var jsonObject = getItem(position);
                if(jsonObject != null) {
                    onClick(position, jsonObject);
                }
            }
        });
    }

    /**
     * Gives row-level listeners the same null-filtered dispatch as the list's item click listener.
     */
    public static void handleRowClick(JsonArrayListAdapter adapter, int position, View convertView) {
        var jsonObject = adapter.getItem(position);
        if(jsonObject != null) {
            adapter.onClick(position, jsonObject);
        }
    }

    @Override
    public int getCount()
    {
        if(items == null) {
            if(loading) return 1;
            return 0;
        }
        // For example, 3 items while loading gives a count of 4, and index 3 is the loading row.
        return items.size() + (loading ? 1 : 0);
    }

    @Override
    public JsonObject getItem(int i)
    {
        if(items == null || i >= items.size() || !items.get(i).isJsonObject()) return null;
        return items.get(i).getAsJsonObject();
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    public JsonArray getItems() {
        return items;
    }

    public JsonObject[] getItemsArray() { return ITmanUtils.toObjectArray(items); }

    public void onClick(int i, JsonObject jsonObject) { }

    abstract public void updateView(int i, JsonObject jsonObject, View rowView);

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A new row is inflated on every call; convertView is never reused.
        if(items != null && i < items.size()) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            var rowView = inflater.inflate(rowId, null);
            JsonElement item = items.get(i);
            if(item.isJsonObject()) {
                var jsonObject = item.getAsJsonObject();
                // Shows the raw JSON text by default; updateView runs afterwards, so it can
                // overwrite this text.
                TextView textView = rowView.findViewById(R.id.textView);
                textView.setText(jsonObject.toString());
                updateView(i, jsonObject, rowView);
            } else {
                TextView textView = rowView.findViewById(R.id.textView);
                textView.setText(item.toString());
            }
            // Layouts set through rowId other than these two get no row listener and rely only on
            // the list's item click listener.
            if(rowId == R.layout.row_two_lines || rowId == R.layout.row_one_line) {
                rowView.setOnClickListener(new AdapterItemClickListener(i, 4, this));
            }
            return rowView;
        }
        // Reached for any index at or past items.size(), which is the loading row, including the
        // single row shown while items is null.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_loading, viewGroup, false);
        TextView textView = rowView.findViewById(R.id.textView);
        textView.setText(loadingMessage);
        return rowView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Posting lets background threads trigger a refresh; when called on the UI thread,
        // runOnUiThread runs it at once.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                JsonArrayListAdapter.super.notifyDataSetChanged();
            }
        });
    }

    public void setItems(JsonArray items) {
        // Both fields change together on the UI thread, so getCount and getView never see loading
        // cleared while the old items are still in place.
        activity.runOnUiThread(() -> {
            loading = false;
            this.items = items;
            notifyDataSetChanged();
        });
    }
}
