/*
 * Spinner that reports a selection to its listener even when setSelection is called with the
 * position that is already selected, which the stock spinner would not report.
 */
package net.garnelia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public class NoDefaultSpinner extends AppCompatSpinner {
    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    AdapterView.OnItemSelectedListener listener;

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        // The listener is kept here and not handed to the superclass, so it is called only from
        // setSelection below.
        this.listener = listener;
    }

    // Reports the selection even when the same position is selected again
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (position == getSelectedItemPosition())  {
            if (listener != null)
                listener.onItemSelected(null, null, position, 0);
        }
    }
}
