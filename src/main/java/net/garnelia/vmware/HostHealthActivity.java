/*
 * Shows the health sensors of one host. refresh asks the VMware connection for the sensor elements
 * of the host passed in the intent and hands them to SensorInfoListAdapter. The adapter fills each
 * row with the sensor's name, its formatted reading and a health icon, and opens a detail dialog
 * when a row is tapped. formatValue is shared by the row and the dialog, so both show the same
 * reading.
 */
package net.garnelia.vmware;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.ObjectArrayListAdapter;

import org.jdom2.Element;

public class HostHealthActivity extends BaseVMwareActivity {
	SensorInfoListAdapter adapter;

	/**
	 * Scales the raw reading by its unit. A Celsius reading of "2350" becomes "23 °C" through
	 * integer division, which drops the fraction. "Percentage" uses float division, so "4550"
	 * becomes "45.5 %". Other units return the reading unchanged and without a unit.
	 */
	public String formatValue(Element element) {
		String unitName = VMwareAPI.valueForName(element, "baseUnits");
		String value = VMwareAPI.valueForName(element, "currentReading");

		switch (unitName) {
			case "Degrees C":
				int tcInt = ITmanUtils.parseInt(value);
				value   = (tcInt / 100) + " °C";
				break;

			case "Degrees F":
				tcInt = ITmanUtils.parseInt(value);
				value = (tcInt / 100) + " °F";
				break;

			case "Percentage":
				float tfInt = ITmanUtils.parseFloat(value);
				value  = (tfInt / 100) + " %";
				break;

			default:
				break;
		}

		return value;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_refresh_listview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get the VMware connection from the intent
		vmware = (VMwareAPI)getIntent().getSerializableExtra("vmware");

		// Now, setup the view
		adapter = new SensorInfoListAdapter(this);
	}


	public class SensorInfoListAdapter extends ObjectArrayListAdapter {
		public SensorInfoListAdapter(Activity context) {
			super(context);
		}
		
		@Override
		public void updateView(int position, Object object, View view) {
			Element element = (Element)object;
			// Set the name
			((TextView)view.findViewById(R.id.textView)).setText(VMwareAPI.valueForName(element, "name"));

			((TextView)view.findViewById(R.id.textView2)).setText(formatValue(element));

			((ImageView)view.findViewById(R.id.imageView)).setImageResource(
					VMwareAPI.valueForName(VMwareAPI.elementForName(element, "healthState"), "key").equals("green") ? R.drawable.vmware_ok :
							VMwareAPI.valueForName(VMwareAPI.elementForName(element, "healthState"), "key").equals("red") ? R.drawable.vmware_alert :
									R.drawable.vmware_warning);
		}
		
		@Override
		public void onClick(int position, Object object) {
			Element element    = (Element)object;
			Element healthInfo = VMwareAPI.elementForName(element, "healthState");
			AlertDialog alertDialog = new AlertDialog.Builder(HostHealthActivity.this)
				.setTitle(VMwareAPI.valueForName(element, "name"))
				.setMessage(
						"\nCategory: " + VMwareAPI.valueForName(element,"sensorType")
						+ "\nHealth: " + VMwareAPI.valueForName(healthInfo,"label")
						+ "\nCurrent reading: " + formatValue(element)
						+ "\nType/Unit: " + VMwareAPI.valueForName(element,"baseUnits")
				)
				.setPositiveButton("OK", (DialogInterface dialog, int which) -> dialog.dismiss())
				.create();

			// Showing goes through runOnUiThread, so the dialog appears on the UI thread whichever
			// thread delivered the click.
			runOnUiThread(alertDialog::show);
		}
	}

	
	@Override
	public void refresh() {
		try {
			// The sensors of the host this screen was opened for
			Element host = (Element)getIntent().getSerializableExtra("host");
			Element[] sensors = vmware.retrieveHostHealth(VMwareAPI.valueForName(host, "obj"));
			// A missing sensor list closes the screen rather than leaving it empty; a
			// VMwareException does the same with its message.
			if(sensors == null) {
				showMessageAndFinish("No Health Sensors were found!");
				return;
			}

			// Stick the sensor information into the adapter
			adapter.setItems(sensors);

		} catch (VMwareException e) {
			showMessageAndFinish(e.getMessage());
		}
	}
}
