/*
 * Displays the details of one high-availability pool element passed in the intent. These are its
 * names, description, service status, availability role, SRP id, status, key, host routing and
 * default port. The haConfigType value ACTIVE is shown as Primary and PASSIVE as Standby, and any
 * other value is shown unchanged. selectSRP takes a View so it can act as a click handler, and it
 * copies the pool's srpKey to the clipboard.
 */
package com.lorlara.garnelia.bes;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;

import org.jdom2.Element;

public class BESServerHAPoolActivity extends BaseActivity {
	private BesServer bes;
	private Element haPool;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bes_server_hapool);
		setupActionBar();
		Intent intent = getIntent();
	    bes = (BesServer) intent.getSerializableExtra("bes");
		// The pool element is read for every field below, so this extra must be present.
		haPool = (Element) intent.getSerializableExtra("haPool");
		setTitle(BesServer.getChildText(haPool, "name"));
		setViewText(R.id.textName,  BesServer.getChildText(haPool, "name"));
		setViewText(R.id.textFriendlyName,  BesServer.getChildText(BesServer.getChild(haPool, "localeNameAndDescription"), "name"));
		setViewText(R.id.textDescription,  BesServer.getChildText(BesServer.getChild(haPool, "localeNameAndDescription"), "description"));
		
		// The service status and the HA role are both read from the pool's besServices child.
		Element besServices = BesServer.getChild(haPool, "besServices");
		setViewText(R.id.textStatus, BesServer.getChildText(BesServer.getChild(besServices, "serviceStatus"), "value"));
		
		String ha = BesServer.getChildText(BesServer.getChild(besServices, "haConfigType"), "value");
		// For example, a value of "PASSIVE" becomes "Standby", while "UNKNOWN" would be displayed
		// as it is.
		if(ha.equals("ACTIVE"))ha="Primary";
		else if(ha.equals("PASSIVE"))ha="Standby";
		setViewText(R.id.textAvailabilityState, ha );
		
		setViewText(R.id.textSRPID, BesServer.getChildText(haPool, "srpId"));
		setViewText(R.id.textSRPStatus, BesServer.getChildText(BesServer.getChild(haPool, "srpStatus"), "value"));
		setViewText(R.id.textSRPKey, BesServer.getChildText(haPool, "srpKey"));
		// Host routing is written only when it is non-empty; otherwise the view keeps the text
		// defined in the layout.
		if(BesServer.getChildText(haPool, "hostRoutingInfo").length()>0){
			setViewText(R.id.textHostRouting, BesServer.getChildText(haPool, "hostRoutingInfo"));
		}
		
		setViewText(R.id.textSRPPort, BesServer.getChildText(BesServer.getChild(haPool, "srpAddressInformation"), "srpDefaultPort"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bes_server_hapool, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if(id == android.R.id.home){
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}
	public void selectSRP(View v){
		ClipboardManager clipboard = (ClipboardManager) 
		        getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip carries the raw srpKey text under the label "SRPKey:"; the key is read again
		// from haPool rather than from the screen.
		ClipData clip = ClipData.newPlainText("SRPKey:", BesServer.getChildText(haPool, "srpKey"));
		clipboard.setPrimaryClip(clip);
		Toast.makeText(this, "SRP Key has been copied to clipboard.", 2000).show();
		
	}
	
}
