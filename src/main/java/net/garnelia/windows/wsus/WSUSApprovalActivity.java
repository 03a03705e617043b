/*
 * Lets the user pick an approval action per computer target group for a set of updates, then
 * submits them to WSUS. onCreate reads the connection and the "updateIds" extra, and loadGroups
 * fetches the group tree into the flat list array with a "depth" on each entry.
 * ApprovalListAdapter draws that list with indentation and shows either an explicit or an
 * inherited action. Tapping a row changes its "Action" property. The approve menu item sends one
 * Approve-WsusUpdate command for every pair of update and group that has an action.
 */
package net.garnelia.windows.wsus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.JsonArrayListAdapter;
import net.garnelia.windows.WindowsAPI;

public class WSUSApprovalActivity extends BaseActivity{
	private ApprovalListAdapter adapter;
	private WindowsAPI windowsAPI;
	/**
	 * Every ID here is paired with each group that has an action when approving.
	 */
	private String[] updateIds;
	/**
	 * Groups in depth-first order: each group is followed by all of its descendants, and each
	 * carries "depth" (0 for the AllComputers root). Row drawing and both inheritance walks depend
	 * on this order.
	 */
	private JsonArray array;

	public class ApprovalListAdapter extends JsonArrayListAdapter{

		public ApprovalListAdapter(Activity context, int listViewId) {
			super(context, listViewId);
			rowId = R.layout.row_one_line;
		}

		@Override
		public void onClick(int position, final JsonObject item) {
			AlertDialog.Builder builder = new AlertDialog.Builder(WSUSApprovalActivity.this);
			builder.setTitle("Action - "+item.get("Name").getAsString());
			final String[]  choices={"Approve for Install","Approve for Removal","Not Approved","Same as Parent","Apply to Children"};
			builder.setItems(choices, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which==0){
						item.addProperty("Action", "Install");
					}else if(which==1){
						item.addProperty("Action", "Uninstall");
					}else if(which==2){
						item.addProperty("Action", "NotApproved");
					}else if(which==3){
						item.remove("Action");
					}else{//Apply to Children
						// Finds the tapped row in array by reference, then walks the following
						// rows until one has depth <= the row's depth, which ends the subtree.
						// Example: depths [0,1,2,2,1], tapping index 1 updates indices 2 and 3 and
						// stops at index 4.
						for(int i=0;i<array.size();i++){
							JsonObject child=array.get(i).getAsJsonObject();
							if(child!=item){
								continue;
							}
							int depth=item.get("depth").getAsInt();
							for(int j=i+1;j<array.size();j++){
								child=array.get(j).getAsJsonObject();
								if(child.get("depth").getAsInt()<=depth){
									break;
								}
								// A row without its own action passes on inheriting, so its children inherit too.
								if(item.has("Action")) child.addProperty("Action",item.get("Action").getAsString());
								else child.remove("Action");
							}
							// Stops the outer search once the tapped row has been handled.
							break;
						}
					}
					// Redraws every row, because a change can alter the inherited icons of other
					// rows.
					adapter.notifyDataSetChanged();
					
				}
			});
			builder.show();
		}

		/**
		 * Shows an explicit action in colour. It clears the grey filter that updateActionIcon may
		 * have left on a reused row view. Any value other than Install or Uninstall, such as
		 * NotApproved, is shown as Not Approved.
		 */
		public void updateAction(View view,String action){
			ImageView imageView=((ImageView) view.findViewById(R.id.imageView));
			imageView.setColorFilter(null);
			if(action.equals("Install")){
				((TextView) view.findViewById(R.id.textView2)).setText("Install");
				imageView.setImageResource(R.drawable.green_check);
			}else if(action.equals("Uninstall")){
				((TextView) view.findViewById(R.id.textView2)).setText("Uninstall");
				imageView.setImageResource(R.drawable.wsus_uninstall);
			}else{
				((TextView) view.findViewById(R.id.textView2)).setText("Not Approved");
				imageView.setImageResource(R.drawable.cancel);
			}
		}

		/**
		 * A saturation of 0 draws the icon in greyscale to mark an inherited action. The caller
		 * sets the text.
		 */
		public void updateActionIcon(View view,String action){
			ImageView imageView=((ImageView) view.findViewById(R.id.imageView));
			ColorMatrix cm=new ColorMatrix();
			cm.setSaturation(0);
			ColorMatrixColorFilter filter=new ColorMatrixColorFilter(cm);
			imageView.setColorFilter(filter);
			if(action.equals("Install")){
				imageView.setImageResource(R.drawable.green_check);
			}else if(action.equals("Uninstall")){
				imageView.setImageResource(R.drawable.wsus_uninstall);
			}else{
				imageView.setImageResource(R.drawable.cancel);
			}
		}

		@Override
		public void updateView(int position, JsonObject item, View view) {
			// Indents by four spaces per level, so depth 2 puts 8 spaces before the name.
			StringBuilder description=new StringBuilder(item.get("Name").getAsString());
			int depth=item.get("depth").getAsInt();
			for(int i=0;i<depth;i++){
				description.insert(0, "    ");
			}
			((TextView) view.findViewById(R.id.textView)).setText(description.toString());
			if(item.has("Action")){
				updateAction(view, item.get("Action").getAsString());
			}else{
				// The root has no ancestor to inherit from, so a root row without an action shows
				// Not Approved in colour.
				if(depth==0){
					((TextView) view.findViewById(R.id.textView2)).setText("Not Approved");
					((ImageView) view.findViewById(R.id.imageView)).setColorFilter(null);
					((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.cancel);
				}else{
					((TextView) view.findViewById(R.id.textView2)).setText("Inherited");
					updateActionIcon(view,"Not Approved");
					// Uses the action of the nearest ancestor (an earlier row of smaller depth) that
					// has one, shown greyed. If none has one, the greyed Not Approved icon stays.
					int parentDepth=depth;
					for(int i=position-1;i>=0;--i){
						JsonObject parent=array.get(i).getAsJsonObject();
						// Rows that are not shallower than the last ancestor found are skipped, so
						// only ancestors are checked. Example: depths [0 with Install, 1 with
						// none, 2]: row 2 checks row 1, then row 0, and shows a grey Install icon.
						if(parent.get("depth").getAsInt()>=parentDepth){
							continue;
						}
						parentDepth=parent.get("depth").getAsInt();
						if(parent.has("Action")){
							updateActionIcon(view, parent.get("Action").getAsString());
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Counts the groups with a non-empty Action and refuses to continue if there are none. It then
	 * multiplies by the number of updates to get the progress total, for example 2 groups and 3
	 * updates gives 6.
	 */
	public void approve(){
		int totalCount=0;
		for(int i=0;i<adapter.getItems().size();i++){
			JsonObject item=adapter.getItem(i);
			if(!item.has("Action") || item.get("Action").getAsString().equals("")){
				continue;
			}
			totalCount++;
		}
		if(totalCount==0){
			showMessage("You must perform at least one Approval action!");
			return;
		}
		
		totalCount*=updateIds.length;
		
		// Nothing is sent if ensureSubscribed returns false.
		if(!ITmanUtils.ensureSubscribed("Approving WSUS Updates")){
			return;
		}
		final int finalTotalCount=totalCount;
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try{
					// Starts at 1 so the status shows the number of the command about to be sent.
					// After the loops, successCount-1 is the number of commands that returned.
					int successCount=1;
					String action,groupName;
					for(String updateId:updateIds){
						for(JsonObject item:adapter.getItemsArray()){
							if(!item.has("Action") || item.get("Action").getAsString().equals("")){
								continue;
							}
							action=item.get("Action").getAsString();
							groupName=item.get("Name").getAsString();
							showStatus("Approving "+successCount+"/"+ finalTotalCount+"...");
							// Commands are sent one at a time, for each update in turn and then
							// for each group that has an action.
							windowsAPI.sendPowershellCommand("$u = Get-WsusUpdate -UpdateId "+updateId+";Approve-WsusUpdate -Update $u -Action "+WindowsAPI.escapePSArg(action)+" -TargetGroupName "+WindowsAPI.escapePSArg(groupName));
							successCount++;
						}
					}
					// RESULT_OK is set only when every command returns. On an exception the screen
					// stays open, and approvals sent before the failure remain on the server.
					setResult(RESULT_OK);
					showMessageAndFinish((successCount-1)+" approvals have been submitted.");
				}catch(Exception e){
					showMessage(e);
				}
			
			}
		});
	}

	/**
	 * Recursively load child groups.
	 * @param computerTargetGroupId
	 * @param depth
	 */
	public void loadChildGroups(String computerTargetGroupId, final int depth) {
		// Builds a pre-order list: each child is appended, then its own children are appended
		// recursively before the next sibling, which gives array its depth-first order. Runs on
		// the calling thread, which here is the background task from loadGroups.
		final JsonArray children = windowsAPI.sendPowershellCommand("$s = Get-WsusServer; $s.GetComputerTargetGroup(" + WindowsAPI.escapePSArg(computerTargetGroupId) + ").GetChildTargetGroups()");
		for (int i = 0; i < children.size(); i++) {
			JsonObject child = children.get(i).getAsJsonObject();
			child.addProperty("depth", depth);
			array.add(child);
			loadChildGroups(child.get("Id").getAsString(),depth+1);
		}
	}

	public void loadGroups() {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					array=new JsonArray();
					// The AllComputers group is the root at depth 0, so its children start at
					// depth 1.
					JsonObject defaultComputerTargetGroup = windowsAPI.sendPowershellCommand("$s = Get-WsusServer; $s.GetComputerTargetGroup([Microsoft.UpdateServices.Administration.ComputerTargetGroupId]::AllComputers)").get(0).getAsJsonObject();
					defaultComputerTargetGroup.addProperty("depth", 0);
					array.add(defaultComputerTargetGroup);
					loadChildGroups(defaultComputerTargetGroup.get("Id").getAsString(),1);
					// The adapter receives the list only after the whole tree has loaded.
					adapter.setItems(array);
				}catch(Exception e){
					showMessageAndFinish(e);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wsusapproval);
		Intent intent=getIntent();
		windowsAPI=(WindowsAPI)intent.getSerializableExtra("windowsAPI");
		adapter=new ApprovalListAdapter(this, R.id.listView);
		updateIds=intent.getStringArrayExtra("updateIds");
		loadGroups();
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

		switch(id){
		case R.id.action_approve:
			approve();
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
