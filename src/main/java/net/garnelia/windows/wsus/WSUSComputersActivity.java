package net.garnelia.windows.wsus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

/**
 * The computers that report to the WSUS server. A tap opens the computer, and the list reloads
 * when that screen deletes it (result 99).
 */
public class WSUSComputersActivity extends BaseActivity {
	private WindowsAPI windowsAPI;
	private JsonArray computers;
	private ComputersAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		setTitle("Computers");

		windowsAPI = (WindowsAPI) getIntent().getSerializableExtra("windowsAPI");
		adapter = new ComputersAdapter();
		((ListView) findViewById(R.id.listView)).setAdapter(adapter);

		showStatus(getString(R.string.loading), true);
		refresh();
	}

	public void refresh() {
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				try {
					final JsonArray result = windowsAPI.sendPowershellCommand("$s = Get-WsusServer; $s.GetComputerTargets()");
					ITmanUtils.sort(result, "FullDomainName");
					hideStatus();
					runOnUiThread(new Runnable() {
						public void run() {
							computers = result;
							adapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					showMessageAndFinish(e);
				}
			}
		});
	}

	public class ComputersAdapter extends BaseAdapter {
		public int getCount() {
			return computers == null ? 0 : computers.size();
		}

		public Object getItem(int position) {
			return computers.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			if (view == null)
				view = getLayoutInflater().inflate(R.layout.row_two_lines, parent, false);
			final JsonObject computer = computers.get(position).getAsJsonObject();
			((TextView) view.findViewById(R.id.textView)).setText(computer.get("FullDomainName").getAsString());
			((TextView) view.findViewById(R.id.textView2)).setText(computer.get("IPAddress").getAsJsonObject().get("ToString").getAsString() + " - " + ITmanUtils.getStringValue(computer, "OSDescription"));
			((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.ad_computer);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(WSUSComputersActivity.this, WSUSComputerActivity.class);
					intent.putExtra("windowsAPI", windowsAPI);
					intent.putExtra("computer", computer.toString());
					launchActivity(intent, 99, new Runnable() {
						public void run() {
							refresh();
						}
					});
				}
			});
			return view;
		}
	}
}
