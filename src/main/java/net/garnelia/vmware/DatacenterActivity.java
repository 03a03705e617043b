/*
 * Shows one datacenter element received through the launching intent: its name, its red or yellow
 * triggered alarms as rows in a LinearLayout, and its recent tasks in a RecyclerView. updateUI
 * builds the alarm rows, and getAlarmRow fetches alarm and entity details on a worker thread the
 * first time an alarm ID has nothing cached, then repaints the row. Tapping a row opens a dialog
 * whose reset and acknowledge actions run on worker threads and then call refresh. refresh reloads
 * recent tasks only while this activity is the app's current one. alarmDetails and alarmEntities
 * are written only inside runOnUiThread blocks.
 */
package net.garnelia.vmware;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import net.garnelia.GarneLiaApp;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;

import org.jdom2.Element;

public class DatacenterActivity extends BaseVMwareActivity {
	
	/**
	 * Holds the task "info" elements that checkRecentTasks fetches; its list is rebuilt on every
	 * task reload.
	 */
	private VmwareTaskAdapter taskAdapter;
	
	/**
	 * Supplies the name, recentTask, triggeredAlarmState, hostFolder and vmFolder propSets that
	 * this screen reads.
	 */
	private Element datacenter;
	private String treeMode;
	
	/**
	 * Index i matches the i-th row added to alarmList, because getAlarmRow receives the position
	 * right after each add.
	 */
	private ArrayList<Element> alarms = null;
	/**
	 * Keyed by alarm ID and holding the "returnval" element of retrieveAlarm; updateUI swaps in a
	 * new empty map when no red or yellow alarm remains.
	 */
	private HashMap<String, Element> alarmDetails = null;
	/**
	 * Entity details are keyed by alarm ID and entity ID, so one alarm triggered on several
	 * entities keeps each entity. This map is never cleared, unlike alarmDetails.
	 */
	private final HashMap<String, Element> alarmEntities = new HashMap<>();
	
	private TextView alarmTitle = null;
	private LinearLayout alarmList = null;
	
	/**
	 * The title is the alarm name and the message joins the entity name and description, e.g.
	 * entity "esx01" and description "CPU high" give "esx01 - CPU high", while an empty entity
	 * name gives just "CPU high". The Acknowledge button is added only when "acknowledged" is not
	 * "true".
	 */
	public void openAlarmDialog(Element alarm){
		String alarmID = VMwareAPI.valueForName(alarm, "alarm");
		String ack = VMwareAPI.valueForName(alarm,  "acknowledged");
		boolean isAck = ack.equalsIgnoreCase("true");
		String entityID = VMwareAPI.valueForName(alarm, "entity");
		
		Element alarmDetail = alarmDetails.get(alarmID);
		// Uses the same "alarmID|entityID" key that getAlarmRow stores under.
		Element entityDetail = alarmEntities.get(alarmID + "|" + entityID);
		
		Element alarmInfo = VMwareAPI.propSetValue("info", alarmDetail);
		String alarmName = VMwareAPI.valueForName(alarmInfo, "name");
		String alarmDescription = VMwareAPI.valueForName(alarmInfo,  "description");
		
		Element entityNameElement = VMwareAPI.propSetValue("name", entityDetail);
		String entityName = entityNameElement == null ? null : entityNameElement.getValue();
		if(entityName == null){
			entityName = "";
		}
		String details = entityName;
		if(alarmDescription != null && alarmDescription.length() > 0){
			details = entityName + (entityName.length() > 0 ? " - " : "") + alarmDescription;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(alarmName);
		builder.setMessage(details);
		builder.setPositiveButton("RESET TO GREEN", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface theDialog, int id) {
				// The version check comes before the subscription check, so older servers get the
				// message without any subscription prompt.
				if(!vmware.isPost5dot0API()){
					theDialog.cancel();
					showMessage("Resetting an alarm status to Green is only supported in VMware 5.0 and later.");
					return;
				}
				if(!ITmanUtils.ensureSubscribed()) return;
				// setAlarmStatus and refresh both do network calls, so they run off the UI thread;
				// the status overlay is hidden and the dialog cancelled on success and on failure.
				new Thread(new Runnable(){
		 			@Override
		 			public void run(){
		 				try{
		 					showStatus("Resetting alarm...");
		 					vmware.setAlarmStatus(alarm, "green");
		 					refresh();
		 					runOnUiThread(new Runnable(){
			 					public void run(){
			 						hideStatus();
			 						theDialog.cancel();
			 					}
		 					});
		 				}catch (Exception e) {
		 					showMessage("Alarm Error: "+e.getMessage());
		 					runOnUiThread(new Runnable(){
			 					public void run(){
			 						hideStatus();
			 						theDialog.cancel();
			 					}
		 					});
	 					}
		 			}
	 			}).start(); 
			}
		});
		if(!isAck){
			builder.setNeutralButton("ACKNOWLEDGE", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface theDialog, int id) {
					if (!ITmanUtils.ensureSubscribed()) return;
					new Thread(new Runnable(){
						@Override
						public void run(){
							try{
								showStatus("Acknowledging alarm...");
								vmware.ackAlarm(alarm);
								refresh();
								runOnUiThread(new Runnable(){
									public void run(){
										hideStatus();
										theDialog.cancel();
									}
								});
							} catch (Exception e){
								showMessage("Alarm Error: "+e.getMessage());
								runOnUiThread(new Runnable(){
									public void run(){
										hideStatus();
										theDialog.cancel();
									}
								});
							}
						}
					}).start();
				}
			});
		}
		builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int id) {
		               dialog.cancel();
		          }
		});
		// Buttons exist only once the dialog is shown, so the positive button is recoloured after
		// show().
		final AlertDialog alert = builder.show();

		TextView d = (TextView)alert.getButton(DialogInterface.BUTTON_POSITIVE); d.setTextColor(ContextCompat.getColor(this,R.color.garnelia_green));
	}
	
	/**
	 * The task references come from the datacenter element passed in, and each one is fetched
	 * again with retrieveObject to get its current info. If one fetch throws, the loop stops and
	 * only the tasks fetched before it are shown. With no references, the adapter keeps its
	 * previous list and only the second block runs.
	 */
	private void checkRecentTasks(){
		Element tasks = VMwareAPI.propSetValue("recentTask", datacenter);
		if(tasks != null){
			List<Element> taskList = tasks.getChildren();
			if(!taskList.isEmpty()){
				final ArrayList<Element> newTasks = new ArrayList<Element>();
		        try {
		        	for(Element task: taskList){
		        		Element taskVal = vmware.retrieveObject(task.getValue(), "Task");
		        		Element taskDetails = VMwareAPI.elementForName(taskVal, "returnval");
		        		newTasks.add(VMwareAPI.propSetValue("info", taskDetails));
		        	}
				} catch (Exception e) {
					Log.e("Vmware", Log.getStackTraceString(e));
				}
		        runOnUiThread(() -> {
		        	taskAdapter.setList(new ArrayList<Element>());
		        	for(Element info: newTasks){
		        		taskAdapter.addTask(info);
		        	}
		        	showRecentTaskViews();
		        });
			}
		}
		// Posted after the list replacement above, so the UI thread sees the new list and either
		// sorts it or hides the task views when it is empty.
		runOnUiThread(() -> {
			List<Element> currentTasks = taskAdapter.getList();
	        if(currentTasks == null || currentTasks.isEmpty()){
	        	hideRecentTaskViews();
	        }else{
	        	taskAdapter.sort();
	        	taskAdapter.notifyDataSetChanged();
	        }
		});
	}
	
	private void showRecentTaskViews(){
		taskAdapter.notifyDataSetChanged();
		findViewById(R.id.textTasks).setVisibility(View.VISIBLE);
		findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
	}
	
	private void hideRecentTaskViews(){
		findViewById(R.id.textTasks).setVisibility(View.GONE);
		findViewById(R.id.recyclerView).setVisibility(View.GONE);
	}
	
	/**
	 * A new row is inflated on every call, with no view reuse. If the position is out of range or
	 * null, the bare layout is returned without a click handler.
	 */
	public View getAlarmRow(int position, ViewGroup parent) {
    	View rowView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_alarm, parent, false);
    	
    	if ((alarms != null) && (alarms.size() > position) && (alarms.get(position) != null)) {
    		
    		Element alarm = alarms.get(position);
    		final String alarmID = VMwareAPI.valueForName(alarm, "alarm");
    		Element alarmDetail = alarmDetails.get(alarmID);
    		
    		final String entityID = VMwareAPI.valueForName(alarm, "entity");
    		final Element entityRef = VMwareAPI.elementForName(alarm, "entity");
    		final String entityType = entityRef.getAttributeValue("type");
    		
    		rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openAlarmDialog(alarm);
				}
			});
    		
    		// Painted once right away from whatever is cached, so until the details arrive the
    		// title shows the raw alarm ID.
    		populateAlarmRow(rowView, alarm, alarmID);
    		
    		if(alarmDetail == null){

				// The alarm detail is posted before the entity fetch starts. The repaint is posted
				// after it, so the repaint sees both maps filled. If the entity fetch throws, the
				// alarm detail stays cached but the row is not repainted.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							final Element alarmDetail = VMwareAPI.elementForName(vmware.retrieveAlarm(alarmID),"returnval");
							runOnUiThread(() -> alarmDetails.put(alarmID, alarmDetail));
	
							final Element entityDetail = VMwareAPI.elementForName(vmware.retrieveEntity(entityType, entityID),"returnval");
							runOnUiThread(new Runnable() {
								public void run() {
									alarmEntities.put(alarmID + "|" + entityID, entityDetail);
									populateAlarmRow(rowView, alarm, alarmID);
								}
							});
						}catch(Exception e){
							Log.e("Vmware", "GULP!"+e.getMessage(), e);
						}
					}
				}).start();
    		}   
    	}
    	return rowView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datacenter);
		setupActionBar();
		Intent intent = getIntent();
		// The API object and the datacenter element both arrive as serializable intent extras;
		// this screen does not fetch the datacenter itself.
		vmware = (VMwareAPI)intent.getSerializableExtra("vmware");
		
		datacenter = (Element)intent.getSerializableExtra("datacenter");
		TextView name = (TextView)findViewById(R.id.textDatacenterName);
		name.setText(VMwareAPI.propSetValue("name", datacenter).getText());
		
		// The alarm title and list start hidden; updateUI shows them only when it finds a red or
		// yellow alarm.
		alarmTitle = (TextView)findViewById(R.id.alarmTitle);
		alarmTitle.setVisibility(View.GONE);
		
		alarmList = (LinearLayout)findViewById(R.id.alarmList);
		alarmList.setVisibility(View.GONE);
		alarmList.setScrollContainer(false);
		
		alarms = new ArrayList<>();
		alarmDetails = new HashMap<>();
		
		taskAdapter = new VmwareTaskAdapter(getLayoutInflater());
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setAdapter(taskAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Set to 20000 here, against -1 in DatacentersActivity.
        refreshTimeInMS = 20000;
        // The alarms are those of the datacenter element passed in.
        updateUI();
	}
	
	/**
	 * The title falls back to the alarm ID until alarm details are cached. It then becomes the
	 * alarm name, or "name - entity" when the entity name is non-empty.
	 */
	public void populateAlarmRow(View rowView, Element alarm, String alarmID){
		String ack = VMwareAPI.valueForName(alarm,  "acknowledged");
		boolean isAck = ack.equalsIgnoreCase("true");
		String status = VMwareAPI.valueForName(alarm,  "overallStatus");
		
		Element alarmDetail = alarmDetails.get(alarmID);
		Element entityDetail = alarmEntities.get(alarmID + "|" + VMwareAPI.valueForName(alarm, "entity"));
		
		if(alarmDetail != null){
			Element alarmInfo = VMwareAPI.propSetValue("info", alarmDetail);
			String alarmName = VMwareAPI.valueForName(alarmInfo, "name");
			alarmID = alarmName;
			
			String entityName = VMwareAPI.propSetValue("name", entityDetail).getValue();
			if(entityName != null && entityName.length() > 0){
				alarmID = alarmName + " - " + entityName;
			}
		}
		TextView textName = (TextView) rowView.findViewById(R.id.textRowTitle);
		if(textName != null) textName.setText(alarmID);

		// Acknowledged alarms show the acknowledging user and the acknowledgement time; the others
		// show the trigger time with "Triggered".
		String time = VMwareAPI.valueForName(alarm, "time");
		String ackBy = "Triggered";
		if (isAck) {
			ackBy = VMwareAPI.valueForName(alarm, "acknowledgedByUser");
			time = VMwareAPI.valueForName(alarm, "acknowledgedTime");
		}
		TextView textDetails = (TextView) rowView.findViewById(R.id.textRowDetails);
		if(textDetails != null){
			try{
				// Parses the server's millisecond timestamp ending in Z as GMT. The second
				// formatter has no zone set, so it prints in the device's default time zone. On a
				// parse failure the raw string is kept.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				Date dt = sdf.parse(time);
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				time = sdf.format(dt);
			}catch (ParseException e) {
				Log.e("Vmware", Log.getStackTraceString(e));
			}
			String details = time+" - "+ackBy;
			
			textDetails.setText(details);
		}

		ImageView imageview = (ImageView) rowView.findViewById(R.id.imageView);
		if(imageview != null){
			int resourceID = 0;
			// Red picks the alert icon and every other status picks the warning icon, each in an
			// acknowledged or unacknowledged variant.
			if(status.equalsIgnoreCase("red")){
				resourceID = (isAck) ? R.drawable.vmware_alert_ack : R.drawable.vmware_alert ;
			}else{
				resourceID = (isAck) ? R.drawable.vmware_warning_ack : R.drawable.vmware_warning ;
			}
			imageview.setImageResource(resourceID);
		}
	}
	
	@Override
	public void refresh(){
		// Skips the task reload unless GarneLiaApp.currentActivity is this instance.
		if(GarneLiaApp.currentActivity == this){
			checkRecentTasks();
		}
	}
    
    public void showHosts(View v){
    	Intent showHosts = new Intent(this, HostsActivity.class);
    	showHosts.putExtra("vmware", vmware);
    	Element hostFolder = VMwareAPI.propSetValue("hostFolder", datacenter);
    	// The hostFolder propSet text is passed as the parent folder, so HostsActivity starts from
    	// this datacenter's host folder.
    	showHosts.putExtra("parentFolder", hostFolder.getText());
    	startActivity(showHosts);
    }
    
    public void showVirtualMachines(View v){
    	Intent showVMs = new Intent(this, VirtualMachinesActivity.class);
    	showVMs.putExtra("vmware", vmware);
    	Element vmFolder = VMwareAPI.propSetValue("vmFolder", datacenter);
    	showVMs.putExtra("parentFolder", vmFolder.getText());
    	startActivity(showVMs);
    }
    
    /**
     * Rebuilds all alarm rows from scratch on each call, keeping only red or yellow alarms from
     * the triggeredAlarmState propSet. When the element has no propSets it returns early, and the
     * previous rows stay on screen.
     */
    public synchronized void updateUI(){

		Element[] propSets = VMwareAPI.elementsForName(datacenter, "propSet");
		if(propSets == null) return;

		boolean hasAlarms = false;
		alarms = new ArrayList<>();
		alarmList.removeAllViews();
		for(int b = 0; b < propSets.length; b++){
			String name = VMwareAPI.valueForName(propSets[b], "name");
			if(name.equals("triggeredAlarmState")){
				Element alarmState = VMwareAPI.elementForName(propSets[b], "val");
				Element[] alarmStateArray = VMwareAPI.elementsForName(alarmState, "AlarmState");
				for(int c = 0; c < alarmStateArray.length; c++){
					Element alarm = alarmStateArray[c];
					String status = VMwareAPI.valueForName(alarm, "overallStatus");
					if(status != null && (status.equalsIgnoreCase("red") || status.equalsIgnoreCase("yellow"))){
						hasAlarms = true;
						alarms.add(alarm);
						// The alarm is added to alarms before the row is built, so size() - 1 is
						// its index and passes getAlarmRow's bounds check.
						View alarmRow = getAlarmRow(alarms.size() - 1, alarmList);
						alarmList.addView(alarmRow);
					}
				}
			}
		}
		if(hasAlarms){
			alarmTitle.setVisibility(View.VISIBLE);
			alarmList.setVisibility(View.VISIBLE);

			if(alarms.size() <= 0) return;

			View lastChild = alarmList.getChildAt(alarmList.getChildCount() - 1);
			if (lastChild == null) return;
			// hide the divider below the last alarm row
			View divider = lastChild.findViewById(R.id.view0);
			divider.setVisibility(View.GONE);
		}else{
			alarms = new ArrayList<>();
			alarmDetails = new HashMap<>();
			alarmTitle.setVisibility(View.GONE);
			alarmList.setVisibility(View.GONE);
		}
    }
}
