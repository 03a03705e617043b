/*
 * List adapter that binds an Object array to a ListView found in the given activity and shows an
 * extra loading row while the loading flag is set. The constructor attaches the adapter and a
 * click listener to the list, and row clicks go to the overridable onClick. Subclasses supply
 * updateView to fill each row after its first text view gets the item's toString. setItems ends
 * loading and refreshes the list on the UI thread, so it may be called from a background thread.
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

import net.garnelia.R;
import net.garnelia.custom.AdapterItemClickListener;
import net.garnelia.custom.ServiceItemClickListener;

public abstract class ObjectArrayListAdapter extends BaseAdapter {
	private final Activity activity;
	private Object[] items = null;
	/**
	 * Row layout for item rows; getView attaches its own click listeners only for the one-line and
	 * two-line layouts.
	 */
	protected int rowId = R.layout.row_two_lines;
	/**
	 * While true, one loading row is appended after the items; for example 3 items give a count of
	 * 4, and position 3 shows loadingMessage.
	 */
	public boolean loading = true;
	public String loadingMessage = "Loading...";
	public ObjectArrayListAdapter(Activity activity) {
		this(activity, R.id.listView);
	}
	/**
	 * The activity must already contain a ListView with this id, or findViewById returns null and
	 * setAdapter fails.
	 */
	public ObjectArrayListAdapter(Activity activity, int listViewId) {
		this.activity = activity;

		final ListView listView = activity.findViewById(listViewId);
		listView.setAdapter(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = ObjectArrayListAdapter.this.getItem(position);
				// the loading row has no item
				if (item != null) ObjectArrayListAdapter.this.onClick(position, item);
			}
		});
	}

    /**
     * Static entry points delegate to the private click handlers; unlike the list's own click
     * listener, they pass getItem(pos) to onClick even when it is null.
     */
    public static void onRowOneLineClick(ObjectArrayListAdapter adapter, int pos, View v) {
        adapter.rowOneLineClick(pos, v);
    }

    public static void onRowTwoLinesClick(ObjectArrayListAdapter adapter, final int pos, View v) {
        adapter.rowTwoLinesClick(pos, v);
    }

	private void rowTwoLinesClick(int pos, View v) {
		onClick(pos, getItem(pos));
	}

	private void rowOneLineClick(int pos, View v) {
		onClick(pos, getItem(pos));
	}

	@Override
	public int getCount() {
		if (items == null)
			return loading ? 1 : 0;
		else
			return items.length + (loading ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		// Positions past the items, including the loading row, have no item.
		if (items == null || position >= items.length)
			return null;
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public Object[] getItems() {
		return items;
	}

	/**
	 * A new row is inflated on every call; convertView is not reused.
	 */
	@Override
	public View getView(final int position, final View convertView,
						final ViewGroup parent) {

		if (items == null || position >= items.length) {
			final LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View rowView = inflater.inflate(R.layout.row_loading, parent, false);

			final TextView textView = rowView.findViewById(R.id.textView);
			textView.setText(loadingMessage);

			return rowView;
		} else {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(rowId, parent, false);

			Object item = items[position];
			final TextView textView = rowView.findViewById(R.id.textView);
			textView.setText(item.toString());
			updateView(position, item, rowView);
			// The click listeners are created with the row position and this adapter; the second
			// arguments 1 and 5 are passed as they stand.
			if (rowId == R.layout.row_one_line) {
				rowView.setOnClickListener(new ServiceItemClickListener(position, 1, this));
			} else if (rowId == R.layout.row_two_lines) {
				rowView.setOnClickListener(new AdapterItemClickListener(position, 5, this));
			}
			return rowView;
		}
	}

	/**
	 * Posting to the UI thread lets callers on any thread refresh the list; the super call is
	 * needed because a plain call would post again.
	 */
	@Override
	public void notifyDataSetChanged() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ObjectArrayListAdapter.super.notifyDataSetChanged();
			}
		});
	}

	public abstract void updateView(int pos, Object item, View convertView);

	public void onClick(int pos, Object item) {

	}

	public void setItems(Object[] items) {
		// Loading is cleared before the array is set, so the next count no longer includes the
		// loading row.
		loading = false;
		this.items = items;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ObjectArrayListAdapter.this.notifyDataSetChanged();
			}
		});
	}
}
