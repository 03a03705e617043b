package net.garnelia.windows.wsus;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.util.Date;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

/**
 * The WSUS server's synchronization history, newest first as the server gives it: when each ran
 * and how it ended.
 */
public class WSUSSynchronizationsActivity extends BaseActivity {
	private WindowsAPI windowsAPI;
	private JsonArray synchronizations;
	private SynchronizationsAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		setTitle("Synchronizations");

		windowsAPI = (WindowsAPI) getIntent().getSerializableExtra("windowsAPI");
		adapter = new SynchronizationsAdapter();
		((ListView) findViewById(R.id.listView)).setAdapter(adapter);

		showStatus(getString(R.string.loading), true);
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				try {
					final JsonArray result = windowsAPI.sendPowershellCommand("$s = Get-WsusServer; $s.GetSubscription().GetSynchronizationHistory()");
					hideStatus();
					runOnUiThread(new Runnable() {
						public void run() {
							synchronizations = result;
							adapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					showMessageAndFinish(e);
				}
			}
		});
	}

	public class SynchronizationsAdapter extends BaseAdapter {
		public int getCount() {
			return synchronizations == null ? 0 : synchronizations.size();
		}

		public Object getItem(int position) {
			return synchronizations.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			if (view == null)
				view = getLayoutInflater().inflate(R.layout.row_two_lines, parent, false);
			JsonObject sync = synchronizations.get(position).getAsJsonObject();
			DateFormat format = DateFormat.getDateTimeInstance();
			// Start and end times arrive as seconds since the epoch.
			((TextView) view.findViewById(R.id.textView)).setText(format.format(new Date(sync.get("StartTime").getAsLong() * 1000)));
			String result = sync.get("Result").getAsJsonObject().get("ToString").getAsString();
			((TextView) view.findViewById(R.id.textView2)).setText(result + " - " + format.format(new Date(sync.get("EndTime").getAsLong() * 1000)));
			((ImageView) view.findViewById(R.id.imageView)).setImageResource(result.equals("Succeeded") ? R.drawable.green_check : R.drawable.cancel);
			return view;
		}
	}
}
