/*
 * Shows one user element from the intent and lets the operator edit that user's groups, software
 * configurations, email profile and IT policy, and run account actions from the menu. The load
 * methods start runnables on background threads. The update methods return early until the arrays
 * they combine are non-null, so the views fill in whichever order the loads complete. While their
 * data is still null, the edit methods show a progress message instead of a dialog; otherwise they
 * build multi-choice dialogs whose checked arrays are handed to the select and OK listeners.
 * Result codes 98 and 99 from child activities trigger reloads.
 */
package com.lorlara.garnelia.bes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;

import java.util.Vector;

import org.jdom2.Element;

public class BESUserActivity extends BaseActivity {
	BesServer bes;
	Element user;
	Element[] devices;
	Element userDetails;
	Element[] policies;
	Element[] groups;
	Element[] userGroups;
	/**
	 * Parallel to groups: entry i tells whether groups[i] is checked. It is rebuilt each time
	 * editGroups opens its dialog.
	 */
	boolean[] groupChecked;
	Element[] emailProfiles;
	Element[] swConfigs;
	int selectedPosition;
	private Spinner policySpinner;
	class DeviceAdapter extends BaseAdapter {
		private Context context;
		public DeviceAdapter(Context context){
			this.context = context;	
		}
		@Override
		public int getCount() {
			// A null or empty devices array still yields one row, which serves as a "Loading..."
			// or "None" placeholder.
			return devices==null || devices.length==0 ? 1 : devices.length;
		}

		@Override
		public Object getItem(int position) {
			// For a placeholder row the item is a String, not an Element.
			return devices == null ? "Loading..." : devices.length==0 ? "None" : devices[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup vg) {
			if(v == null){
				LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.row_two_lines, null);
			}
			
			// A placeholder row also clears the second line, since a recycled view may still show
			// a model from an earlier row.
			if(devices == null){
				((TextView)v.findViewById(R.id.textView)).setText("Loading...");
				((TextView)v.findViewById(R.id.textView2)).setText("");
				return v;
			}
			if(devices.length == 0){
				((TextView)v.findViewById(R.id.textView)).setText("None");
				((TextView)v.findViewById(R.id.textView2)).setText("");
				return v;
			}
			Element device = devices[position];
			
			TextView text1 = (TextView)v.findViewById(R.id.textView);
			text1.setText(BesServer.getChildText(device,"pin"));
			TextView text2 = (TextView)v.findViewById(R.id.textView2);
			text2.setText(BesServer.getChildText(device,"model"));
			return v;
		}
	}
	private DeviceAdapter deviceAdapter;
	private ListView deviceList;
	public void loadDevices(){
		AppUtils.runInBackground(new DevicesLoader(this));
	}
	public void loadGroups(){
		AppUtils.runInBackground(new GroupsLoader(this));
	}
	public void showEmailProfile(Element userEmailProfile){
		// This is a linear search in which the first profile with a matching uid wins. If nothing
		// matches, the text stays as it was, and emailProfiles must be non-null.
		String emailProfileUid = BesServer.getChildText(userEmailProfile, "emailProfileUid");
		for(int i=0;i<emailProfiles.length;i++){
			if(BesServer.getChildText(emailProfiles[i], "uid").equals(emailProfileUid)){
				setViewText(R.id.textEmailProfile, BesServer.getChildText(emailProfiles[i],"name"));
				return;
			}
		}
	}
	/**
	 * Matches on the text of the uid child, so two distinct elements with the same uid count as
	 * the same item. The list must be non-null.
	 */
	public boolean containsUid(Element[] list,Element a){
		String uid = BesServer.getChildText(a, "uid");
		for(int i=0;i<list.length;i++){
			if(BesServer.getChildText(list[i], "uid").equals(uid))return true;
		}
		return false;
	}
	boolean[] swConfigChecked;
	public void editConfigs(View v){
		if(swConfigs==null || userDetails==null){
			showProgress("Loading...");
			return;
		}
		// without direct configurations the group ones are used for the check marks
		Element[] userSWConfigs = BesServer.getChildren(userDetails, "directSWConfigs");
		// When no direct configs exist but indirect ones do, the dialog is refused, because only
		// directly assigned configs can be edited.
		if(userSWConfigs == null || userSWConfigs.length == 0){
			userSWConfigs = BesServer.getChildren(userDetails, "indirectSWConfigs");
			if(userSWConfigs != null && userSWConfigs.length > 0){
				showMessage((Object)"The software configurations were applied through a group, you can only edit software configurations that were assigned directly.");
				return;
			}
		}
		
		
		final AlertDialog.Builder groupDialogBuilder = new AlertDialog.Builder(this);
		groupDialogBuilder.setTitle("Select Software Configurations");
		String[] swConfigNames = new String[swConfigs.length];
		// Reallocated on every open, so its length always equals the length of swConfigs at that
		// moment.
		swConfigChecked = new boolean[swConfigs.length];
		for(int i=0;i<swConfigNames.length;i++){
			Element swConfig = swConfigs[i];
			Element localedata = BesServer.getChild(swConfig, "localeNameAndDescription");
			swConfigNames[i] = BesServer.getChildText(localedata, "name");
			swConfigChecked[i] = containsUid(userSWConfigs,swConfig);
		}
		groupDialogBuilder.setMultiChoiceItems(swConfigNames, swConfigChecked, new SwConfigSelectListener(this));
		groupDialogBuilder.setPositiveButton("OK", new SwConfigOkListener(this));
		final AlertDialog alert = groupDialogBuilder.show();
	    // The button can be recoloured only after show(), because the dialog's buttons exist only
	    // once it is displayed.
	    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.garnelia_green));
	}
	
	
	public void loadSwConfigs(){
		new Thread(new SwConfigsLoader(this)).start();
	}
	public void loadEmailProfile(){
		new Thread(new EmailProfileLoader(this)).start();
	}
	public void loadUserEmailProfiles(){
		new Thread(new UserEmailProfilesLoader(this)).start();
	}
	public void updateEmailProfile(){
		// The profile name depends on both the user's assignment and the profile list, so both
		// must have loaded.
		if(userDetails==null || emailProfiles==null)return;
		// The text defaults to "None" and is overwritten only if showEmailProfile finds a matching
		// profile.
		setViewText(R.id.textEmailProfile, "None");
		Element directUserEmailProfiles = BesServer.getChild(userDetails, "directUserEmailProfiles");
		if(directUserEmailProfiles == null){
			setViewText(R.id.textEmailProfile, "None");
			// look for indirect
			Element[] indirectUserEmailProfiless = BesServer.getChildren(userDetails, "indirectUserEmailProfiles");
			Element indirectUserEmailProfiles = null;
			// When several indirect profiles exist, the last one in document order is the one
			// displayed.
			if(indirectUserEmailProfiless.length > 0){
				indirectUserEmailProfiles = indirectUserEmailProfiless[indirectUserEmailProfiless.length-1];
			}
			if(indirectUserEmailProfiles != null){
				showEmailProfile(BesServer.getChild(indirectUserEmailProfiles, "userEmailProfile"));
			}
			return;
		}else{
			// A direct entry is passed to showEmailProfile itself, while an indirect one is first
			// unwrapped through its userEmailProfile child.
			showEmailProfile(directUserEmailProfiles);	
		}
	
	}
	
	public void editGroups(View v){
		if(groups==null || userGroups==null){
			showProgress("Loading...");
			return;
		}
		final AlertDialog.Builder groupDialogBuilder = new AlertDialog.Builder(this);
		groupDialogBuilder.setTitle("Select Groups");
		String[] groupNames = new String[groups.length];
		groupChecked = new boolean[groups.length];
		for(int i=0;i<groupNames.length;i++){
			Element group = groups[i];
			Element localedata = BesServer.getChild(group, "localeNameAndDescription");
			groupNames[i] = BesServer.getChildText(localedata, "name");
			groupChecked[i] = containsUid(userGroups,group);
		}
		groupDialogBuilder.setMultiChoiceItems(groupNames, groupChecked, new GroupSelectListener(this));
		groupDialogBuilder.setPositiveButton("OK", new GroupDialogOkListener(this));
		final AlertDialog alert = groupDialogBuilder.show();
	    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.garnelia_green));
	}
	public void editEmailProfile(View v){
		if(userDetails==null || emailProfiles == null){
			showProgress("Loading...");
			return;
		}
		Element directUserEmailProfiles = BesServer.getChild(userDetails, "directUserEmailProfiles");
		// Indirect assignment blocks editing. A user with neither kind continues, and a null
		// directUserEmailProfiles is then put into the intent.
		if(directUserEmailProfiles == null){
			Element[] indirectUserEmailProfilesArr = BesServer.getChildren(userDetails, "indirectUserEmailProfiles");
			if(indirectUserEmailProfilesArr != null && indirectUserEmailProfilesArr.length > 0){
				showMessage((Object)"The email profiles for this user are assigned indirectly using a group, you cannot edit the email profiles for this user.");
				return;
			}
		}
		Intent intent = new Intent(this, BESUserEmailProfileActivity.class);
		intent.putExtra("bes", bes);
		intent.putExtra("user", user);
		intent.putExtra("directUserEmailProfiles", directUserEmailProfiles);
		intent.putExtra("emailProfiles", emailProfiles);
		// Request code 99. The child answers with result codes that onActivityResult handles as 98
		// or 99.
		startActivityForResult(intent,99);
	}
	public void loadPolicies(){
		new Thread(new PoliciesLoader(this)).start();
	}
	public void updatePolicySpinner(){
		if(policies == null || userDetails == null)return;
		Element directPolicy = BesServer.getChild(userDetails, "directITPolicy");
		String currentPolicyName = null;
		Element indirectPolicies = BesServer.getChild(userDetails, "indirectITPolicies");
		Element[] indirectPolicyList = null;
		// Precedence: the itPolicyName on the user element wins, then the direct policy, then the
		// highest-priority indirect policy.
		String effectivePolicyName = BesServer.getChildText(user,"itPolicyName");
		if(effectivePolicyName != null){
			currentPolicyName = effectivePolicyName;
			System.out.println("effectivePolicy: "+currentPolicyName);
		}else if(directPolicy != null){
			currentPolicyName = BesServer.getChildText(BesServer.getChild(directPolicy, "policy"), "name");	
			System.out.println("direct policy: "+currentPolicyName);
		}else{
			if(indirectPolicies != null){
				indirectPolicyList = BesServer.getChildren(indirectPolicies, "itPolicy");
				String effPol = null;
				int effPolPri = 0;	
				for(int i=0;i<indirectPolicyList.length;i++){
					Element policy = BesServer.getChild(indirectPolicyList[i],"policy");
					if(policy == null)continue;
					String n = BesServer.getChildText(policy, "name");
					int pri = AppUtils.parseInt(BesServer.getChildText(policy, "priority"));
					System.out.println("indirect:"+i+" priority:"+pri+" policyName: "+n);
					// The first entry with a policy is always taken because effPol is still null;
					// after that only a strictly higher priority replaces it. For example,
					// priorities 2, 5, 5 select the first entry with priority 5.
					if(pri > effPolPri || effPol==null){
						effPolPri = pri;
						effPol = n;
					}
				}
				currentPolicyName = effPol;
			}
		}
		// "None" takes position 0, so spinner position i corresponds to policies[i-1].
		String[] items = {"None"};
		String[] allItems = new String[policies.length+1]; 
		System.arraycopy(items, 0, allItems, 0, 1);
		int currentPolicySelectedPosition = 0;
		for(int i=1;i<allItems.length;i++){
			Element policy = BesServer.getChild(policies[i-1], "policy");
			allItems[i] = BesServer.getChildText(policy, "name");
			// If no name equals currentPolicyName, the selection stays at 0, which is "None".
			if(allItems[i].equals(currentPolicyName))currentPolicySelectedPosition = i;
		}
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, allItems);
	    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    policySpinner.setAdapter(spinnerArrayAdapter);
	    policySpinner.setSelection(currentPolicySelectedPosition);
	}
	public void updateSwConfigsText(){
		if(userDetails == null)return;
		// Direct configs are preferred; the indirect ones are used only when there are no direct
		// ones.
		Element[] configs = BesServer.getChildren(userDetails, "directSWConfigs");
		if(configs == null || configs.length==0){
			configs = BesServer.getChildren(userDetails, "indirectSWConfigs");
		}
		
		StringBuffer buffer = new StringBuffer();
		
		if(configs != null){
			for(int i=0;i<configs.length;i++){
				Element localData = BesServer.getChild(configs[i], "localeNameAndDescription");
				// When an entry has no locale data of its own, the name is read from the config
				// nested under its swConfig child.
				if(localData == null){
					Element swConfig = BesServer.getChild(configs[i], "swConfig");
					localData = BesServer.getChild(swConfig, "localeNameAndDescription");
				}
				// Names are joined with a bare comma, for example "Mail,Browser", and an empty
				// result becomes "None".
				buffer.append((i>0?",":"")+BesServer.getChildText(localData, "name"));
			}
		}
		if(buffer.length()==0){
			buffer.append("None");
		}
		setViewText(R.id.textConfigs, buffer.toString());
	}
	public void updateGroupsText(){
		if(userGroups == null)return;
		StringBuffer buffer = new StringBuffer();
		for(int i=0;i<userGroups.length;i++){
			// The separator depends on the buffer's length, so an empty first name does not
			// produce a leading comma.
			buffer.append((buffer.length()>0?",":"")+BesServer.getChildText(BesServer.getChild(userGroups[i], "localeNameAndDescription"), "name"));
		}
		if(buffer.length()==0){
			buffer.append("None");
		}
		setViewText(R.id.textGroups, buffer.toString());
	}
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 98 refreshes only the email profile text.
        if(resultCode == 98){
        	setViewText(R.id.textEmailProfile, "Loading...");
        	loadUserEmailProfiles();	
        }
        // Result code 99 is passed on to this activity's caller, and devices is reset to null so
        // the list shows its "Loading..." row.
        if(resultCode == 99){
        	setResult(99);
        	devices = null;
        	deviceAdapter.notifyDataSetChanged();
        	
        	loadEmailProfile();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bes_user);
		setupActionBar();
		Intent intent = getIntent();
	    bes = (BesServer) intent.getSerializableExtra("bes");
	    user = (Element) intent.getSerializableExtra("user");
	    policySpinner = (Spinner) findViewById(R.id.spinnerPolicy);
	    // The spinner shows a "Loading..." placeholder until updatePolicySpinner replaces its
	    // adapter.
	    policySpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{"Loading..."}));
	    // The local variable and the field both look up R.id.listDevices, so the click listener
	    // and the adapter end up on the same list.
	    ListView deviceList = (ListView)findViewById(R.id.listDevices);
		deviceList.setOnItemClickListener(new DeviceClickListener(this));
		deviceAdapter = new DeviceAdapter(getBaseContext());
		this.deviceList = (ListView)findViewById(R.id.listDevices);
		this.deviceList.setAdapter(deviceAdapter);
		// showUserDetails uses deviceAdapter and this.deviceList, so it must run after both have
		// been assigned.
		showUserDetails();
		loadDevices();
		loadUserEmailProfiles();
	    policySpinner.setOnItemSelectedListener(new PolicySelectedListener(this));
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bes_user, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if(id == android.R.id.home){
			this.finish();
			return true;
		}else if(id == R.id.action_delete){
			new AlertDialog.Builder(this).setMessage("Are you sure you want to delete this user?")
			.setPositiveButton("DELETE", new DeleteUserListener(this)) 
		    .setCancelable(false)
		    .setNegativeButton("CANCEL", null)
		    .show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
			return true;
		}else if(id == R.id.action_reset_password){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Set Activation Password");
			builder.setCancelable(false);
			LinearLayout ll = new LinearLayout(this);  
			ll.setOrientation(LinearLayout.VERTICAL);
			TextView l = new TextView(this);
			l.setTextSize(18);
			l.setText("Password:");
			ll.addView(l);
			EditText input = new EditText(this);
			input.setSingleLine(true);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);  
			input.setHint("Required");
			// Each password field accepts at most 31 characters.
			InputFilter filter = new InputFilter.LengthFilter(31);
			input.setFilters(new InputFilter[]{filter});
			ll.addView(input);
			TextView l2 = new TextView(this);
			l2.setTextSize(18);
			l2.setText("Confirm password:");
			ll.addView(l2);
			EditText input2 = new EditText(this);
			
			input2.setSingleLine(true);
			input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);  
			input2.setHint("Required");
			InputFilter filter2 = new InputFilter.LengthFilter(31);
			input2.setFilters(new InputFilter[]{filter2});
			ll.addView(input2);
			
			TextView l3 = new TextView(this);
			l3.setText("Expiry(hours):");
			l3.setTextSize(18);
			ll.addView(l3);
			
			EditText input3 = new EditText(this);
			input3.setSingleLine(true);
			// Expiry accepts up to three digits, for example up to 999 hours. The hint shows the
			// default of 48.
			InputFilter filter3 = new InputFilter.LengthFilter(3);
			input3.setFilters(new InputFilter[]{filter3});
			input3.setInputType(InputType.TYPE_CLASS_NUMBER);
			input3.setHint("Default: 48");
			ll.addView(input3);
			
			
			builder.setView(ll);
			
			// The null listener is replaced through getButton below, so tapping RESET does not
			// close the dialog on its own. ResetConfirmListener receives the alert so that it can
			// close it.
			builder.setPositiveButton("RESET", null); 
			builder.setNegativeButton("CANCEL", new ResetCancelListener(this));
			AlertDialog alert = builder.show();
			Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			button.setTextColor(Color.RED);
			button.setOnClickListener(new ResetConfirmListener(this, input, input2, input3, alert));
			

		} else if(id == R.id.action_send_activation){
			// The activation task runs only when AppUtils.checkAccess returns true; otherwise the
			// menu item does nothing.
			if(AppUtils.checkAccess()){
				showProgress("Generating & emailing password...");
				AppUtils.runInBackground(new SendActivationTask(this));
			}
		}else if(id == R.id.action_clear_password){
			new AlertDialog.Builder(this).setMessage("Are you sure you want to clear the password?")
			.setPositiveButton("CLEAR", new ClearPasswordListener(this)) 
		    .setCancelable(false)
		    .setNegativeButton("CANCEL", null)
		    .show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
			
		}

		// Only the home and delete items return true directly; the other handled items still reach
		// this superclass call.
		return super.onOptionsItemSelected(menuItem);
	}
	public void showUserDetails(){
		setTitle(BesServer.getChildText(user, "displayName"));	
		((TextView)findViewById(R.id.textName)).setText(BesServer.getChildText(user, "displayName"));
		((TextView)findViewById(R.id.textEmail)).setText(BesServer.getChildText(user, "emailAddresses"));
		
		Element[] devicesArr = BesServer.getChildren(user, "devices");
		Vector<Element> devicesList = new Vector<Element>();
		for(int i=0;i<devicesArr.length;i++){
			// Devices whose pin is "0" are left out of the list.
			if(!BesServer.getChildText(devicesArr[i], "pin").equals("0")){
				devicesList.addElement(devicesArr[i]);
			}
		}
		devices = new Element[devicesList.size()];
		devicesList.copyInto(devices);
		deviceAdapter.notifyDataSetChanged();
		ViewGroup.LayoutParams params = deviceList.getLayoutParams();
		// Each device row is given 48dp, plus 20dp overall. For example, 3 devices give 3 × 48 +
		// 20 = 164dp, which is then converted to pixels.
		int height = devices.length * 48 + 20;
		params.height = (int)AppUtils.dpToPx(height, getBaseContext());  
		deviceList.setLayoutParams(params);
	}

	
}
