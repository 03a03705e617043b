/*
 * Shows the details of one network host and lets the user save it, refresh its status, open its
 * found services or wake it over LAN. onCreate takes a HostInfo from the launching intent or, when
 * none is passed, rebuilds one from a saved Service, then looks up the vendor from the MAC prefix
 * and pings the host. A successful ping starts a HostScanner probe, whose service descriptions are
 * added to the shared info object on the UI thread and listed through FoundServicesListAdapter.
 * displayInfo reads info, isUP, isSaved and date, so each change to them is followed by a call to
 * it.
 */
package net.garnelia.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.TreeMap;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.services.Service;
import net.garnelia.services.ServiceStore;
import net.garnelia.tools.PingDirect;
import net.garnelia.tools.PingListener;
import net.garnelia.tools.PingResponse;
import net.garnelia.utils.ITmanUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HostInfoActivity extends BaseActivity {

	/**
	 * Taken from the "folder" extra and used as the parent of every Service this screen creates,
	 * whether saved here or passed to a service activity.
	 */
	Service folder;
	HostInfo info;
	/**
	 * Filled by readOui with lowercased keys from oui.xml mapped to vendor names; getManufacturer
	 * reads it from a background thread once readOui has returned.
	 */
	TreeMap<String, String> ouiNames = new TreeMap<String, String>();
	FoundServicesListAdapter serviceAdapter;
	/**
	 * isUP is set only by the ping callbacks. isSaved is true when the screen was opened from a
	 * saved Service, which turns the save action into a refresh and shows the date and status
	 * rows.
	 */
	boolean isUP, isSaved = false;
	Date date = null;

	/**
	 * Returns the first non-null broadcast address found on any interface, or null if none has
	 * one; IPv6 interface addresses always report a null broadcast, so only IPv4 ones can match.
	 */
	private InetAddress getBroadcastIP() {
		Enumeration<NetworkInterface> interfaces = null;
		try {
			interfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e1) {
			e1.printStackTrace();
		}

		InetAddress addr = null;
		// The label lets the inner break leave both loops at once, so the first match wins.
		loop:
		for (NetworkInterface netint : Collections.list(interfaces)) {
			for (InterfaceAddress inIpAddr : netint.getInterfaceAddresses()) {
				if (inIpAddr.getBroadcast() != null) {
					addr = inIpAddr.getBroadcast();
					break loop;
				}
			}
		}
		return addr;
	}

	/**
	 * Pings info.ipAddress once. Failure or success records isUP, stops the ping and redraws;
	 * success also starts a probe of the address that answered.
	 */
	private void getStatus() {
		PingDirect ping = new PingDirect(info.ipAddress, 0, 0, 0, true);
		ping.setListener(new PingListener() {

			@Override
			public void started(String startMessage, String sendingAddress) {
			}

			@Override
			public void error(String error) {
			}

			@Override
			public void failed(String failMessage) {
				isUP = false;
				ping.stop();
				displayInfo();
			}

			@Override
			public void success(PingResponse result) {
				isUP = true;
				ping.stop();
				displayInfo();
				HostScanner scanner = new HostScanner(new HostScannerListener() {

					@Override
					public void hostUpdated(String description, HostScanner callingScanner) {
						// The new description is added on the UI thread, so info's list and the
						// adapter reading it are changed from one thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								info.addService(description);
								// The first service creates the list and its adapter; later ones
								// only tell the existing adapter to redraw.
								if (info.getNumServices() == 1) displayServices();
								if (serviceAdapter != null) serviceAdapter.notifyDataSetChanged();
							}
						});
					}
				}, result.responseIP, null);

				scanner.startNetworkProbe();
			}

			@Override
			public void timeout() {
			}

			@Override
			public void ended() {
			}

		});
		ping.startPing();
	}

	/**
	 * readOui runs on the calling thread, which is the UI thread from onCreate, before the lookup
	 * is moved to the background.
	 */
	private void getManufacturer(HostInfo info) {
		readOui();
		Runnable r = new Runnable() {

			@Override
			public void run() {
				String[] macParts = info.mac.split(":");
				// Joins the first three MAC parts without colons, e.g. "a4:5e:60:01:02:03" gives
				// "a45e60"; a MAC with fewer than three parts throws here.
				String macStart = macParts[0] + macParts[1] + macParts[2];
				info.manufacturer = ouiNames.get(macStart);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						displayInfo();
					}
				});
			}
		};

		ITmanUtils.runInBackground(r);
	}

	/**
	 * Pull-parses the oui.xml asset, pairing each key element's text with the next string
	 * element's text.
	 */
	private void readOui() {
		XmlPullParser parser = Xml.newPullParser();
		InputStream in = null;
		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, true);
			try {
				in = getApplicationContext().getAssets().open("oui.xml");
				parser.setInput(in, null);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			int eventType = parser.getEventType();
			String currentKey = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						name = parser.getName();
						// nextText moves the parser to the key's end tag, so the next() below
						// steps past it.
						if (name.equals("key")) {
							try {
								currentKey = parser.nextText().toLowerCase();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else if (name.equals("string") && currentKey != null) {
							try {
								String val = parser.nextText();
								ouiNames.put(currentKey, val);
								// Clearing the key means a string element with no key before it is
								// skipped rather than stored under the previous key.
								currentKey = null;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						break;
					case XmlPullParser.END_TAG:
						break;
				}
				try {
					eventType = parser.next();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed whether parsing finished or stopped on an
			// XmlPullParserException.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_host_info);
		setupActionBar();

		Intent launchingIntent = getIntent();
		info = (HostInfo) launchingIntent.getSerializableExtra("Info");
		folder = (Service) launchingIntent.getSerializableExtra("folder");
		String name;
		if (info == null) {
			isSaved = true;
			// Rebuilds the menu so onCreateOptionsMenu sees isSaved and swaps the save icon for
			// refresh.
			invalidateOptionsMenu();
			Service service = (Service) launchingIntent.getSerializableExtra("serverInfo");
			info = new HostInfo();

			info.hostname = service.getStringProperty("hostname");
			info.ipAddress = service.getStringProperty("ip");
			info.mac = service.getStringProperty("mac");
			info.netBiosName = service.getStringProperty("netbiosName");
			info.netBiosDomain = service.getStringProperty("netbiosDomain");
			date = service.getDateProperty("dateFound");
			if (info.mac != null) getManufacturer(info);
			getStatus();
			name = info.getName();
		} else name = info.getName();

		setTitle(name);
		Button bWOL = (Button) findViewById(R.id.buttonWakeOnLAN);
		bWOL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendWakeOnLan(null);
			}
		});

		displayInfo();
		// Services already found during a scan are listed at once; in saved mode they arrive later
		// from the probe.
		if (info.hasServices()) displayServices();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_save, menu);
		if (isSaved) {
			MenuItem mi = menu.findItem(R.id.action_save);
			mi.setIcon(R.drawable.scan_refresh);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Both branches need ensureSubscribed. In saved mode the button only reruns getStatus;
		// otherwise the host is stored and the screen closes with RESULT_OK.
		if (id == R.id.action_save) {
			if (ITmanUtils.ensureSubscribed()) {
				if (isSaved) {
					getStatus();
				} else {
					Service service = new Service(folder);
					service.setProperty("type", "HOST");
					if (info.hostname != null) {
						service.setProperty("name", info.hostname);
						service.setProperty("hostname", info.hostname);
					}
					if (info.ipAddress != null) {
						// The IP is the display name only when there is no hostname.
						if (info.hostname == null) service.setProperty("name", info.ipAddress);
						service.setProperty("ip", info.ipAddress);
					}
					if (info.mac != null) service.setProperty("mac", info.mac);
					if (info.netBiosName != null) service.setProperty("netbiosName", info.netBiosName);
					if (info.netBiosDomain != null) service.setProperty("netbiosDomain", info.netBiosDomain);
					// The date is stored as text formatted with ServiceStore.DATEFORMAT.
					service.setProperty("dateFound", ServiceStore.DATEFORMAT.format(new Date()));
					ServiceStore.save(service);
					setResult(RESULT_OK);
					finish();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hides each label and value pair whose field is null. Manufacturer is also set back to
	 * VISIBLE because its value can arrive after an earlier call hid it; the other rows are only
	 * ever hidden.
	 */
	private void displayInfo() {
		((TextView) findViewById(R.id.textIP)).setText(info.ipAddress);
		if (info.hostname != null) {
			((TextView) findViewById(R.id.textHostname)).setText(info.hostname);
		} else {
			findViewById(R.id.textHostname).setVisibility(View.GONE);
			findViewById(R.id.labelHostname).setVisibility(View.GONE);
		}
		if (info.netBiosName != null) {
			((TextView) findViewById(R.id.textNetBiosName)).setText(info.netBiosName);
		} else {
			findViewById(R.id.textNetBiosName).setVisibility(View.GONE);
			findViewById(R.id.labelNetBiosName).setVisibility(View.GONE);
		}
		if (info.netBiosDomain != null) {
			((TextView) findViewById(R.id.textNetBiosDomain)).setText(info.netBiosDomain);
		} else {
			findViewById(R.id.textNetBiosDomain).setVisibility(View.GONE);
			findViewById(R.id.labelNetBiosDomain).setVisibility(View.GONE);
		}
		if (info.mac != null) {
			((TextView) findViewById(R.id.textMac)).setText(info.mac);
		} else {
			findViewById(R.id.textMac).setVisibility(View.GONE);
			findViewById(R.id.labelMac).setVisibility(View.GONE);
		}
		if (info.manufacturer != null) {
			((TextView) findViewById(R.id.textManufacturer)).setText(info.manufacturer);
			findViewById(R.id.textManufacturer).setVisibility(View.VISIBLE);
			findViewById(R.id.labelManufacturer).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.textManufacturer).setVisibility(View.GONE);
			findViewById(R.id.labelManufacturer).setVisibility(View.GONE);
		}
		// Date and status rows exist only for saved hosts; a live scan result shows neither.
		if (isSaved) {
			if (date != null) ((TextView) findViewById(R.id.textDate)).setText(date.toString());
			if (isUP) ((TextView) findViewById(R.id.textStatus)).setText("UP");
			else ((TextView) findViewById(R.id.textStatus)).setText("DOWN");
		} else {
			findViewById(R.id.textDate).setVisibility(View.GONE);
			findViewById(R.id.textStatus).setVisibility(View.GONE);
			findViewById(R.id.labelDate).setVisibility(View.GONE);
			findViewById(R.id.labelStatus).setVisibility(View.GONE);
		}
	}

	/**
	 * Posted to the UI thread so it can be called from onCreate or from the scanner callback; each
	 * call builds a new adapter.
	 */
	private void displayServices() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.textServices).setVisibility(View.VISIBLE);
				findViewById(R.id.listServices).setVisibility(View.VISIBLE);
				ListView listView = (ListView) findViewById(R.id.listServices);
				serviceAdapter = new FoundServicesListAdapter(getBaseContext());
				listView.setAdapter(serviceAdapter);
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						String descriptor = info.getServices().get(position);
						Intent intent = new Intent(view.getContext(), info.getEditActivityforService(descriptor));

						Service service = new Service(folder);
						String name = null;
						if (info.hostname != null) {
							service.setProperty("name", info.hostname);
							name = info.hostname;
						} else {
							if (info.netBiosName != null) service.setProperty("name", info.netBiosName);
							name = info.ipAddress;
						}
						service.setProperty("hostname", name);
						if (info.netBiosDomain != null) service.setProperty("domain", info.netBiosDomain);
						service.setProperty("type", info.getShortNameForService(descriptor));
						intent.putExtra("serverInfo", service);
						intent.putExtra("folder", folder);
						launchActivity(intent, RESULT_OK);

						return true;
					}
				});
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String descriptor = info.getServices().get(position);
						Intent intent = new Intent(view.getContext(), info.getConnectActivityforService(descriptor));

						Service service = new Service(folder);
						String name = null;
						if (info.hostname != null) {
							service.setProperty("name", info.hostname);
							name = info.hostname;
						} else {
							if (info.netBiosName != null) service.setProperty("name", info.netBiosName);
							name = info.ipAddress;
						}
						service.setProperty("hostname", name);
						if (info.netBiosDomain != null) service.setProperty("domain", info.netBiosDomain);
						// The connect path stores the full descriptor as the type, where the
						// long-press path stores its short name.
						service.setProperty("type", descriptor);
						intent.putExtra("serverInfo", service);
						intent.putExtra("folder", folder);
						launchActivity(intent, RESULT_OK);
					}
				});
			}
		});
	}

	/**
	 * Called from the button with a null view. The packet is built and sent on a new thread so the
	 * socket work stays off the UI thread.
	 */
	public void sendWakeOnLan(View view) {
		if (ITmanUtils.ensureSubscribed()) {
			Runnable runnable = new Runnable() {
				public void run() {
					DatagramSocket socket = null;
					try {
						if (info.mac != null) {
							socket = new DatagramSocket();
							String[] macParts = info.mac.split(":");

							// (byte) 255 is 0xFF. The magic packet is six 0xFF bytes followed by the
							// six MAC bytes 16 times, 102 bytes in all. For example, part "0a"
							// becomes byte 10.
							byte[] macBytes = { (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) Integer.parseInt(macParts[0], 16),
									(byte) Integer.parseInt(macParts[1], 16), (byte) Integer.parseInt(macParts[2], 16), (byte) Integer.parseInt(macParts[3], 16),
									(byte) Integer.parseInt(macParts[4], 16), (byte) Integer.parseInt(macParts[5], 16) };
							// copyOf pads to 102 bytes with zeros. The loop then copies each byte
							// from six places back, so index 12 gets index 6 and so on, repeating
							// the MAC at offsets 6 through 101, which is 16 copies.
							macBytes = Arrays.copyOf(macBytes, 102);
							for (int i = 12; i < macBytes.length; i++) macBytes[i] = macBytes[i - 6];
							InetAddress address = getBroadcastIP();

							if (address != null) {
								// UDP port 9 is the port commonly used for Wake-on-LAN.
								DatagramPacket packet = new DatagramPacket(macBytes, macBytes.length, address, 9);
								socket.send(packet);
								socket.close();
							}

							System.out.println("Wake-on-LAN packet sent.");
							showMessage("Wake-on-LAN packet sent");
						} else showMessage("Cannot send Wake-On-LAN because no MAC address was detected for this address.");
					} catch (SocketException e) {
						e.printStackTrace();
						showMessage("Cannot send Wake-on-LAN packet.");
					} catch (IOException e) {
						e.printStackTrace();
						showMessage("Cannot send Wake-on-LAN packet.");
					} finally {
						// Closes the socket when sending failed or no broadcast address was found.
						if (socket != null) socket.close();
					}
				}
			};

			Thread thread = new Thread(runnable);
			thread.start();
		}
	}

	/**
	 * getCount reads the live count from info, so notifyDataSetChanged after addService is enough
	 * to show new rows. Clicks read info.getServices() by position and do not go through getItem.
	 */
	public class FoundServicesListAdapter extends BaseAdapter {
		private final Context context;

		public FoundServicesListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return info.getNumServices();

		}

		@Override
		public Object getItem(int position) {
			return null;

		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ArrayList<String> serviceArray = info.getServices();
			View rowView = inflater.inflate(R.layout.row_host_service, parent, false);
			String desc = serviceArray.get(position);
			TextView tv = (TextView) rowView.findViewById(R.id.serviceName);
			tv.setText(info.getShortNameForService(desc));
			ImageView iv = (ImageView) rowView.findViewById(R.id.serviceImage);
			iv.setImageResource(info.getDrawableForService(desc));
			return rowView;
		}
	}
}
