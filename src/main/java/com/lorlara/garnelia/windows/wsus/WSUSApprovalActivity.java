/*
 * Lets the user choose WSUS approval actions, per computer target group, for the update IDs passed
 * in the intent. loadChildGroups walks the group tree through PowerShell and flattens it into
 * childGroups in pre-order, tagging each group with its depth. ApprovalAdapter draws those rows
 * indented by depth. A row without its own Action shows the action inherited from its nearest
 * ancestor, grayed out. applyApprovals counts the chosen actions and starts a background task that
 * receives their total across all update IDs.
 */
package com.lorlara.garnelia.windows.wsus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.utils.BaseListAdapter;
import com.lorlara.garnelia.windows.WindowsApi;

import java.io.IOException;

public class WSUSApprovalActivity extends BaseActivity {

	WindowsApi windowsApi;
	ApprovalAdapter approvalAdapter;
	/**
	 * Flat pre-order list of groups, each with an added "depth" property. Inherited actions are
	 * found by walking it backwards, so its order must match the adapter rows.
	 */
	JsonArray childGroups;
	String updateIds[];


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wsusapproval);
		getActionBar().setDisplayHomeAsUpEnabled(true); // Up Button
		Intent myIntent = getIntent();

		windowsApi = (WindowsApi) myIntent.getSerializableExtra("windowsAPI");
		approvalAdapter = new ApprovalAdapter(this, R.id.listView);
		updateIds = myIntent.getStringArrayExtra("updateIds");
		loadTargetGroups();
	}


	public void loadTargetGroups() {
		AppUtils.runInBackground(new LoadTargetGroupsTask(this));
	}


	/**
	 * Depth-first and recursive: each child is added, then its own children, before the next
	 * sibling. For example, a parent with children A and B, where A has child A1, yields A, A1, B
	 * at depths level, level+1 and level. childGroups must be non-null before the first call. Each
	 * level costs one remote call.
	 */
	public void loadChildGroups(String group, int level) throws IOException {
		JsonArray targets = windowsApi.runPowerShell("$s = Get-WsusServer; $s.GetComputerTargetGroup(" + WindowsApi.quote(group) + ").GetChildTargetGroups()");

		for(int i = 0; i < targets.size(); i++) {
			JsonObject current = targets.get(i).getAsJsonObject();
			current.addProperty("depth", level);
			childGroups.add(current);
			loadChildGroups(current.get("Id").getAsString(), level + 1);
		}
	}


	public void applyApprovals() {		
		int actionCount = 0;

		// Count how many actions there are -- have to check if blank too
		for(int i = 0;i < approvalAdapter.getItems().size(); i++) {
			JsonObject current = approvalAdapter.getItem(i);

			// A present but empty Action counts as no action, the same as a missing one.
			if(current.has("Action") && !current.get("Action").getAsString().equals(""))
				actionCount++;
		}

		if(actionCount == 0) {
			showMessage("You must perform at least one Approval action!");
			return;
		}

		// Counts one operation per action per update. For example, 2 groups with actions and 3
		// update IDs gives 6.
		final int actionCountFinal = actionCount * updateIds.length;

		if(AppUtils.isActionAllowed("Approving WSUS Updates"))
			AppUtils.runInBackground(new ApplyApprovalsTask(this, actionCountFinal));
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wsus_approval, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch(id) {
		case android.R.id.home:
			finish();
			return true;

		case R.id.action_approve:
			applyApprovals();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	class ApprovalAdapter extends BaseListAdapter {

		public ApprovalAdapter(Activity activity, int viewId) {
			super(activity, viewId);
			rowLayout = R.layout.row_one_line;
		}


		@Override
		public void bindRow(int id, JsonObject object, View convertView) {

			// Four spaces per depth level. For example, depth 2 adds 8 leading spaces.
			int level = object.get("depth").getAsInt();
			String name = object.get("Name").getAsString();

			for(int k = 0; k < level; k++)
				name = "    " + name;

			((TextView) convertView.findViewById(R.id.textView)).setText(name);

			// Rows are reused, so setStatusIcon clears any grayscale filter left from an earlier
			// inherited-row bind.
			if(object.has("Action"))
				setStatusIcon(convertView, object.get("Action").getAsString());
			else {
				if(level != 0) {
					// It inherits action from parent, figure out what that action is
					((TextView) convertView.findViewById(R.id.textView2)).setText("Inherited");
					String inherited = "Not Approved";

					// This walks back through the row's ancestors (earlier rows of smaller depth) to
					// the nearest one with an Action and falls back to Not Approved. The adapter
					// index must line up with childGroups.
					int depth = level;
					// For example, with rows R (depth 0, Install), A (depth 1, no Action) and A1
					// (depth 2), binding A1 at id 2 moves to A and lowers depth to 1 with no
					// Action. It then moves to R at depth 0 and takes Install.
					for(int i = id - 1; i >= 0; i--) {
						if(childGroups.get(i).getAsJsonObject().get("depth").getAsInt() >= depth)
							continue;
						depth = childGroups.get(i).getAsJsonObject().get("depth").getAsInt();
						if(childGroups.get(i).getAsJsonObject().has("Action")) {
							inherited = childGroups.get(i).getAsJsonObject().get("Action").getAsString();
							break;
						}
					}

					// Set the icon
					setGrayedIcon(convertView, inherited);
				}
				else {
					((TextView) convertView.findViewById(R.id.textView2)).setText("Not Approved");
					((ImageView) convertView.findViewById(R.id.imageView)).setColorFilter(null);
					((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.drawable.cancel);
				}
			}
		}


		@Override
		public void showActionDialog(int position, JsonObject item) {
			AlertDialog.Builder builder = new AlertDialog.Builder(WSUSApprovalActivity.this);
			builder.setTitle("Action - " + item.get("Name").getAsString());
			// The order of these five labels is what ApprovalActionListener receives as the chosen
			// index.
			builder.setItems(new String[] { "Approve for Install", "Approve for Removal", "Not Approved", "Same as Parent", "Apply to Children" }, new ApprovalActionListener(this, item));
			builder.show();
		}


		public void setStatusIcon(View v, String action) {
			((ImageView) v.findViewById(R.id.imageView)).setColorFilter(null);
			
			if(action.equals("Install")) {
				((TextView) v.findViewById(R.id.textView2)).setText("Install");
				((ImageView) v.findViewById(R.id.imageView)).setImageResource(R.drawable.green_check);
			}
			else if(action.equals("Uninstall")) {
				((TextView) v.findViewById(R.id.textView2)).setText("Uninstall");
				((ImageView) v.findViewById(R.id.imageView)).setImageResource(R.drawable.wsus_uninstall);
			}
			else { // Not Approved
				((TextView) v.findViewById(R.id.textView2)).setText("Not Approved");
				((ImageView) v.findViewById(R.id.imageView)).setImageResource(R.drawable.cancel);
			}
		}


		public void setGrayedIcon(View v, String action) {
			ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
			ColorMatrix matrix = new ColorMatrix();
			// Zero saturation renders the icon in grayscale, which marks the action as inherited
			// rather than set on this group.
			matrix.setSaturation(0);
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			imageView.setColorFilter(filter);

			if(action.equals("Install"))
				imageView.setImageResource(R.drawable.green_check);
			else if(action.equals("Uninstall"))
				imageView.setImageResource(R.drawable.wsus_uninstall);
			else // Not Approved
				imageView.setImageResource(R.drawable.cancel);
		}

	}

}
