package net.garnelia.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.garnelia.R;

/**
 * Adapter that pairs each string with the icon at the same index, so a non-null icons array needs
 * at least as many entries as choices.
 */
public class StringIconAdapter extends BaseAdapter
{
	private final Context context;
	private final String[] choices;
    private final int[] icons;
	
	public StringIconAdapter(Context context, String[] choices, int[] icons) {
	  this.context = context;
	  this.choices = choices;
	  this.icons = icons;
	}

	// How many items are in the data set represented by this Adapter.
	@Override
	public int getCount() {
	  return choices.length;
	}

	// Get the data item associated with the specified position in the data set.
	@Override
	public Object getItem(int position) {
	  return choices[position];
	}

	// Get the row id associated with the specified position in the list.
	@Override
	public long getItemId(int position) {
	  // The position doubles as the row id, so ids stay stable only while the array order is
	  // unchanged.
	  return position;
	}

	// Get a View that displays the data at the specified position in the data set.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // if this is a new row inflate the layout
	    if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // The parent is passed so the row's layout params resolve, but attachToRoot is false
	        // because the list attaches the row itself.
	        convertView = inflater.inflate(R.layout.row_one_line, parent, false);
	    }
    	if (choices != null)
    		((TextView) convertView.findViewById(R.id.textView)).setText(choices[position]);
    	else
    		((TextView) convertView.findViewById(R.id.textView)).setText("");
    	if (icons != null)
    		((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(icons[position]);
	    return convertView;
	}
}
