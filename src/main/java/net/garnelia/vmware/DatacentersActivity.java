/*
 * Lists the datacenters from retrieveDatacenters, sorted by name ignoring case, and opens a
 * follow-up screen on tap. The "treeMode" extra picks the target: "vm" opens
 * VirtualMachinesActivity on the datacenter's vmFolder, "host" opens HostsActivity on its
 * hostFolder, and any other value opens DatacenterActivity with the whole element. refresh runs
 * once in the background from onCreate and hands the sorted array to the adapter on the UI thread.
 * Alarm icons appear only when treeMode is null.
 */
package net.garnelia.vmware;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;

import org.jdom2.Element;

public class DatacentersActivity extends BaseVMwareActivity{
	/**
	 * Cached child views stored as the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	public static class VMViewHolder{
		TextView name;
		ImageView alarmImage;
	}

	/**
	 * Null until the first refresh publishes its array; it is replaced only on the UI thread, and
	 * getCount reports 0 while it is null.
	 */
	private Element[] datacenters = null;
	private DatacentersListAdapter adapter;
	private String treeMode = null;

	/**
	 * At most one of these flags is set. Both stay false when treeMode is null or any value other
	 * than "vm" or "host".
	 */
	private boolean vmTreeMode = false;
	private boolean hostTreeMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		refreshTimeInMS = -1;
		setContentView(R.layout.activity_listview);
		setupActionBar();

		Intent intent = getIntent();
		vmware = (VMwareAPI)intent.getSerializableExtra("vmware");
		treeMode = (String)intent.getSerializableExtra("treeMode");
		if("vm".equals(treeMode)){
			vmTreeMode = true;
			setTitle("Virtual Machines");
		}else if("host".equals(treeMode)){
			hostTreeMode = true;
			setTitle("Hosts and Clusters");
		}

		ListView listView = (ListView) findViewById(R.id.listView);
		// The click position indexes datacenters directly, matching the adapter, whose item ID is
		// the position.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				Intent intent;
				if(vmTreeMode){
					intent = new Intent(DatacentersActivity.this, VirtualMachinesActivity.class);
					intent.putExtra("vmware", vmware);
					intent.putExtra("isTreeMode", true);
					intent.putExtra("parentFolder", VMwareAPI.propSetValue("vmFolder", datacenters[position]).getText());
					intent.putExtra("parentFolderName", VMwareAPI.propSetValue("name", datacenters[position]).getText());
				} else if(hostTreeMode){
					intent = new Intent(DatacentersActivity.this, HostsActivity.class);
					intent.putExtra("vmware", vmware);
					intent.putExtra("isTreeMode", true);
					intent.putExtra("parentFolder", VMwareAPI.propSetValue("hostFolder", datacenters[position]).getText());
					intent.putExtra("parentFolderName", VMwareAPI.propSetValue("name", datacenters[position]).getText());
				}else{
					intent = new Intent(DatacentersActivity.this, DatacenterActivity.class);
					intent.putExtra("vmware", vmware);
					intent.putExtra("treeMode", treeMode);
					intent.putExtra("datacenter", datacenters[position]);
				}
            	startActivity(intent);
			}
		});

		listView.setAdapter(adapter = new DatacentersListAdapter(this));
		// retrieveDatacenters does network I/O, so refresh runs off the UI thread.
		ITmanUtils.runInBackground(this::refresh);
	}

	@Override
	public void refresh(){
		try{
			final Element[] result = vmware.retrieveDatacenters(false);
			// Sorting happens on the worker thread before publishing; the comparison ignores case,
			// so "lab" sorts before "Prod".
			Arrays.sort(result, new Comparator<Element>(){
				public int compare(Element one, Element two){
					String name1 = VMwareAPI.propSetValue("name", one).getText();
					String name2 = VMwareAPI.propSetValue("name", two).getText();
					return name1.compareToIgnoreCase(name2);
				}
			});
			runOnUiThread(new Runnable(){
				public void run(){
					datacenters = result;
					adapter.notifyDataSetChanged();
				}
			});
		}catch(VMwareException e){
			// A VMwareException skips the list update and passes its message to
			// showMessageAndFinish.
			showMessageAndFinish(e.getMessage());
		}
	}

    public class DatacentersListAdapter extends BaseAdapter{
        private final Context context;

        public DatacentersListAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getCount(){
            return (datacenters == null) ? 0 : datacenters.length;
        }

        @Override
        public Object getItem(int position){
            return datacenters[position];
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
        	VMViewHolder holder;
            if (convertView == null){
            	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_datacenter, parent, false);
                holder = new VMViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.label);
    			holder.alarmImage = (ImageView)convertView.findViewById(R.id.imageAlarms);
                convertView.setTag(holder);
            }else{
            	holder = (VMViewHolder)convertView.getTag();
            }
        	
            if((datacenters != null) && (datacenters.length > position) && (datacenters[position] != null)){
                Element datacenter = datacenters[position];
            	VMwareAPI.valueForName(datacenter, "obj");

        		if(holder.name != null){
        			holder.name.setText(VMwareAPI.propSetValue("name", datacenter).getText());
        		}

    			Element triggeredAlarms = VMwareAPI.propSetValue("triggeredAlarmState", datacenter);

    			// hasOnlyAckAlerts stays true only while every red or yellow alarm is
    			// acknowledged; alarms with other statuses do not change it. With treeMode set, no
    			// status is read, so the icon stays hidden.
    			boolean hasRed = false;
    			boolean hasYellow = false;
    			boolean hasOnlyAckAlerts = true;
    			if((triggeredAlarms != null)){
    				Element[] alarms = VMwareAPI.elementsForName(triggeredAlarms, "AlarmState");
    				if(alarms != null){
    					for(int c = 0; c < alarms.length; c++){
    						Element alarm = alarms[c];
    						VMwareAPI.elementForName(alarm, "entity").getAttributeValue("type");
    						if(treeMode == null){
    							String status = VMwareAPI.valueForName(alarm, "overallStatus");
    							String ack = VMwareAPI.valueForName(alarm, "acknowledged");
    							boolean isAck = "true".equalsIgnoreCase(ack);
    							
    							if(status != null){
        							if(status.equalsIgnoreCase("red")){
        								hasRed = true;
        								hasOnlyAckAlerts = hasOnlyAckAlerts && isAck;
        							} else if(status.equalsIgnoreCase("yellow")){
        								hasYellow = true;
        								hasOnlyAckAlerts = hasOnlyAckAlerts && isAck;
        							}
        						}
    						}
                    	}
    				}
    			}
    			if(holder.alarmImage != null){
    				// Red wins over yellow. For example, one acknowledged red alarm plus one
    				// unacknowledged yellow alarm gives the unacknowledged alert icon, because the
    				// yellow alarm clears hasOnlyAckAlerts.
    				if(hasRed){
    					int resourceID = (hasOnlyAckAlerts) ? R.drawable.vmware_alert_ack : R.drawable.vmware_alert ;
    					holder.alarmImage.setImageResource(resourceID);
    					holder.alarmImage.setVisibility(View.VISIBLE);
    				}else if(hasYellow){
    					int resourceID = (hasOnlyAckAlerts) ? R.drawable.vmware_warning_ack : R.drawable.vmware_warning ;
    					holder.alarmImage.setImageResource(resourceID);
    					holder.alarmImage.setVisibility(View.VISIBLE);
					}else{
						holder.alarmImage.setVisibility(View.GONE);
					}
    			}
        	}
            return convertView;
        }
    }
}
