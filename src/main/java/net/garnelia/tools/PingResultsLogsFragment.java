/*
 * Shows the ping log as a numbered list drawn from the results activity's responses list. Failed
 * entries appear in red with their failure text. Successful ones show round-trip time, size and
 * source address.
 */
package net.garnelia.tools;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.garnelia.R;

public class PingResultsLogsFragment extends Fragment {
	PingResultsActivity         resultsActivity;
    ArrayAdapter<PingResponse> adapter;
    
    public PingResultsLogsFragment() {
    
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View           view = inflater.inflate(R.layout.fragment_ping_logs, container, false);
        ListView pingLogs = view.findViewById(R.id.pingLogsView);
        
        // resultsActivity falls back to the host activity when not set (a fragment restored after the
        // screen was rebuilt), which then notifies this fragment; the adapter wraps its responses
        // list itself, so changes show after a notify.
        if (resultsActivity == null) {
            resultsActivity = (PingResultsActivity) getActivity();
            resultsActivity.logsFragment = this;
        }
        // simple_list_item_2 supplies two text views; text1 is named as the field the default
        // binding fills from toString, and getView then overwrites both.
        adapter = new ArrayAdapter<PingResponse>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, resultsActivity.responses) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view =  super.getView(position, convertView, parent);
                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                TextView text2 = (TextView) view.findViewById(android.R.id.text2);

                // The row's entry is read by position from the same list the adapter wraps.
                if(resultsActivity.responses.get(position).isFailed) {
                    // Numbering is 1-based, e.g. position 0 shows "1. ".
                    text1.setText((position + 1) + ". " + resultsActivity.responses.get(position).failed);
                    text2.setText(null);
                    text1.setTextColor(Color.RED);
                } else {
                    // Rows are recycled, so a view last used for a failed entry still has red text
                    // and is set back to black here.
                    if(text1.getCurrentTextColor() == Color.RED) {
                        text1.setTextColor(Color.BLACK);
                    }
                    text1.setText((position + 1) + ". Success in " + resultsActivity.responses.get(position).time + " ms");
                    text2.setText(resultsActivity.responses.get(position).bytes + " bytes from " + resultsActivity.responses.get(position).responseIP);
                }

                return view;
            }
        };
        pingLogs.setAdapter(adapter);
        
        return view;
    }
}
