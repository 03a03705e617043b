/*
 * Edits one Exchange distribution group that arrives as JSON. onCreate fills the name, alias and
 * address list from the "group" extra and starts loadMembers. Address edits (add, edit, set
 * primary, remove) only change the local emails array and set emailsChanged; none of them reaches
 * the server until saveGroup sends its Set-DistributionGroup commands. Member additions and
 * removals, group removal and disabling instead run their command at once on a background thread.
 * Each change that reaches the server sets result 99, and the group list reacts to that code by
 * reloading.
 */
package com.lorlara.garnelia.windows.exchange;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

import java.util.Arrays;

public class ExchangeGroupActivity extends BaseActivity {

	/**
	 * Command runner taken from the intent; every server call on this screen goes through it.
	 */
	WindowsApi windowsApi;
	/**
	 * The group as parsed from the intent. Its Alias names the group in every command, and
	 * saveGroup compares the edited display name and alias against it.
	 */
	JsonObject group;
	/**
	 * Raw address entries with their prefix, e.g. "SMTP:a@x" or "smtp:b@x". The array is replaced
	 * when an entry is added, removed or reloaded, and edited in place by edit and set-primary.
	 */
	String[] emails;
	EmailAdapter emailAdapter;
	MemberAdapter memberAdapter;
	JsonArray unusedEmails;
	/**
	 * Result of Get-DistributionGroupMember; null until the first loadMembers finishes. Each item
	 * must carry DisplayName and PrimarySmtpAddress as strings.
	 */
	JsonArray members;
	
	/**
	 * Set by every add, edit, set-primary or removal on the address list; saveGroup sends -EmailAddresses
	 * only when it is true.
	 */
	boolean emailsChanged = false;
	
	/**
	 * Shows each member as display name over primary address, reading the activity's members field
	 * directly.
	 */
	class MemberAdapter extends BaseAdapter {

        private Context context;

        public MemberAdapter(Context context) {
            this.context = context;
        }
		
        @Override
        public int getCount() {
            // Reports zero while members is still null, so the list can be bound in onCreate
            // before the first load returns.
            return members == null ? 0 : members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the ListView offers no recycled view to reuse.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_two_lines, null);
            }

            JsonObject item = members.get(position).getAsJsonObject();

            TextView t = (TextView) convertView.findViewById(R.id.textView);
            t.setText(item.get("DisplayName").getAsString());
            t = (TextView) convertView.findViewById(R.id.textView2);
            t.setText(item.get("PrimarySmtpAddress").getAsString());

            return convertView;
        }
    }
	
	
	
	/**
	 * Shows each address without its prefix, plus a PRIMARY tag. getCount reads emails.length
	 * directly, so emails must be set before this adapter is bound.
	 */
	class EmailAdapter extends BaseAdapter {

        private Context context;

        public EmailAdapter(Context context) {
            this.context = context;
        }
		
        @Override
        public int getCount() {
            return emails.length;
        }

        @Override
        public Object getItem(int position) {
            return emails[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_one_line, null);
            }

            // Addresses look like "SMTP:name@domain"; upper-case SMTP marks the primary one
            String email = emails[position];
            boolean primary = false;
            if (email.indexOf(":") >= 0) {
            	String[] parts = email.split(":");
            	// Only an entry with exactly one colon is split. "SMTP:a:b" gives three parts, so
            	// it is shown whole and not tagged as primary.
            	if (parts.length == 2) {
            		primary = parts[0].equals("SMTP");
            		email = parts[1];
            	}
            }

            TextView t = (TextView) convertView.findViewById(R.id.textView);
            t.setText(email);
            t = (TextView) convertView.findViewById(R.id.textView2);
            t.setText(primary ? "PRIMARY" : "");

            return convertView;
        }
    }
	
	/**
	 * Lists the candidates by primary address. Picking one adds that address to the group on a
	 * background thread; loadMembers then refreshes the list and hides the progress message shown
	 * here. A failure is passed to postError.
	 */
	public void showMemberPicker(final JsonArray members) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select new member");
		
		String[] items = new String[members.size()];
		for (int i=0; i<members.size(); i++) {
			items[i] = members.get(i).getAsJsonObject().get("PrimarySmtpAddress").getAsString();
		}
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				JsonObject user = members.get(pos).getAsJsonObject();
				final String email = user.get("PrimarySmtpAddress").getAsString();
				
				showProgress("Adding member...");
				AppUtils.runInBackground(new Runnable() { public void run() {
					try {
						windowsApi.execute("Add-DistributionGroupMember -Identity "+WindowsApi.quote(group.get("Alias").getAsString())
								+" -Member "+WindowsApi.quote(email)+" -BypassSecurityGroupManagerCheck");
						// Result 99 is set only after the command succeeds, so the group list
						// reloads only when the server accepted a change.
						setResult(99);
						loadMembers();
						
					} catch (Exception e) {
						postError(e);
					}
				} });
				
			}
		});
		
		builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		builder.show();
	}
	
	/**
	 * Offers removal of one member. The member is named to the server by DisplayName, not by
	 * address, and confirmation is suppressed with -Confirm:$false.
	 */
	public void showMemberOptions(final JsonObject user) {
		final String displayName = user.get("DisplayName").getAsString();
		
		new AlertDialog.Builder(this)
	    	.setMessage(displayName)
	    	.setNeutralButton("Remove", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		showProgress("Removing member...");
	        		AppUtils.runInBackground(new Runnable() { public void run() {
						
	        			try {
	        				windowsApi.execute("Remove-DistributionGroupMember -Identity "+WindowsApi.quote(group.get("Alias").getAsString())
	        						+" -Member "+WindowsApi.quote(displayName)+" -Confirm:$false -BypassSecurityGroupManagerCheck");
							setResult(99);
							loadMembers();
						} catch (Exception e) {
							postError(e);
						}
	        			
	        		} });
	        		
	        	}
	    	})
	    	.setNegativeButton("Cancel", null)
	    	.show();
	}
	
	public void showMemberActions(final String email) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(email);
		
		final String[] actions = {"Edit", "Set Primary", "Remove"};
		builder.setItems(actions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				// The handler matches on the tapped label rather than the index, so reordering the
				// actions array keeps each label tied to its handler.
				if (actions[position].equals("Remove")) {
					removeEmailAddress(email);
					
				} else if (actions[position].equals("Set Primary")) {
					setPrimaryEmail(email);
					
				} else if (actions[position].equals("Edit")) {
					editEmailAddress(email);
					
				}
				
			}
		});
		
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}
	
	/**
	 * Replaces the first entry equal to email with the typed text exactly as typed, prefix
	 * included; e.g. deleting the "smtp:" part stores a bare address. If no entry matches any
	 * more, nothing changes. The background hop only defers the dialog, which is still built on
	 * the main thread.
	 */
	public void editEmailAddress(final String email) {
		AppUtils.runInBackground(new Runnable() { public void run() {
			AppUtils.runOnMainThread(new Runnable() { public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(ExchangeGroupActivity.this);
	        	alert.setTitle("Edit Email Address");
	        	
	        	final EditText editText = new EditText(ExchangeGroupActivity.this);
	        	editText.setText(email);
			    alert.setView(editText);
			    
			    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						int i = -1;
						for (int k=0; k<emails.length; k++) {
							if (emails[k].equals(email)) {
								i = k;
								break;
							}
						}
						
						if (i >= 0) {
							emails[i] = editText.getEditableText().toString();
							emailAdapter.notifyDataSetInvalidated();
							AppUtils.resizeListView((ListView) findViewById(R.id.listView));
							emailsChanged = true;
						}
					} });
			    
			    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) {
			    		dialog.cancel();
			    	} });
			    
			    alert.show();
			} });
		} });

	}
	
	/**
	 * Exactly one entry becomes upper-case "SMTP:" and every other entry is lower-cased, e.g.
	 * "SMTP:old@x" becomes "smtp:old@x". A chosen email without a colon is taken whole.
	 */
	public void setPrimaryEmail(String email) {
		for (int i=0; i<emails.length; i++) {
			if (emails[i].equals(email)) {
				emails[i] = "SMTP:"+(email.indexOf(":") >= 0 ? email.split(":")[1] : email);
			} else {
				// toLowerCase lowers the whole entry, the address included; e.g. "SMTP:Old@X"
				// becomes "smtp:old@x".
				emails[i] = emails[i].toLowerCase();
			}
			
			// These three steps run once per entry inside the loop; repeating them has no further
			// effect.
			emailsChanged = true;
			emailAdapter.notifyDataSetChanged();
			AppUtils.resizeListView((ListView) findViewById(R.id.listView));
		}
	}
	
	/**
	 * Only an entry starting with upper-case "SMTP:" is refused. A lower-case "smtp:" entry, or
	 * one with no prefix, is removed.
	 */
	public void removeEmailAddress(String email) {
		if (email.startsWith("SMTP:")) {
			showMessage("You cannot remove the Primary Address!");
		} else {
			emails = (String[]) AppUtils.removeElement(emails, email);
			emailsChanged = true;
			emailAdapter.notifyDataSetChanged();
			AppUtils.resizeListView((ListView) findViewById(R.id.listView));
		}
	}
	
	public void clickAddEmail(View v) {
		AppUtils.runInBackground(new Runnable() { public void run() {
			AppUtils.runOnMainThread(new Runnable() { public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(ExchangeGroupActivity.this);
		    	alert.setTitle("New Email Address");
		
		    	final EditText editText = new EditText(ExchangeGroupActivity.this);
			    alert.setView(editText);
			    
			    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String emailStr = editText.getEditableText().toString();
						// Input without a colon gets "smtp:" prepended, so it is added as a
						// secondary address.
						if (emailStr.indexOf(":") < 0) {
							emailStr = "smtp:"+emailStr;
						}
						
						// The array grows by one copy with the new entry last. The adapter reads
						// emails directly, so the notify below makes the new entry appear.
						String[] added = Arrays.copyOf(emails, emails.length + 1);
						added[emails.length] = emailStr;
						emails = added;
						
						emailAdapter.notifyDataSetChanged();
						emailsChanged = true;
						AppUtils.resizeListView((ListView) findViewById(R.id.listView));
					} });
			    
			    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
			    	public void onClick(DialogInterface dialog, int whichButton) { dialog.cancel(); } });
			    
			    alert.show();
			} });
		} });
	}
	
	/**
	 * Builds the member picker on a background thread. It fetches user mailboxes, then adds shared
	 * mailboxes if that second query succeeds; a failure there is only printed. It drops anyone
	 * already in members, matching by primary address, and shows the picker on the main thread.
	 * members must already be loaded, because the filter reads it directly.
	 */
	public void clickAddMember(View v) {
		AppUtils.runInBackground(new Runnable() { public void run() {
			try {
				JsonArray users = windowsApi.execute("Get-User | Where {$_.RecipientType -eq \"UserMailbox\" "
						+"-and $_.RecipientTypeDetails -eq \"UserMailbox\"} | Select DisplayName,PrimarySmtpAddress");
				
				try {
    				JsonArray shared = windowsApi.execute("Get-User | Where {$_.RecipientType -eq \"UserMailbox\" "
    						+"-and $_.RecipientTypeDetails -eq \"SharedMailbox\"} | Select DisplayName,PrimarySmtpAddress");
    				users.addAll(shared);
    			} catch (Exception ex) { ex.printStackTrace(); }
				
				// Offer only users that are not members yet
				for (int i=members.size()-1; i>=0; i--) {
					JsonObject item = members.get(i).getAsJsonObject();
					String primarySmtp = item.get("PrimarySmtpAddress").getAsString();
					
					// Walking j backwards keeps the remaining indices in range while matching
					// users are removed.
					for (int j=users.size()-1; j>=0; j--) {
						JsonObject user = users.get(j).getAsJsonObject();
						if (user.get("PrimarySmtpAddress").getAsString().equals(primarySmtp)) {
							users.remove(user);
						}
					}
				}
				
				final JsonArray candidates = users;
				AppUtils.runOnMainThread(new Runnable() { public void run() {
					showMemberPicker(candidates);
				} });
				
			} catch (Exception ex) {
				postError(ex);
			}
		} });
	}
	
	/**
	 * After confirmation, disables the group by its stored alias and closes the screen with result
	 * 99. If the command fails, postError reports it and the screen stays open.
	 */
	public void disableGroup() {
		confirm("Are you sure you want to disable this group?", new Runnable() { public void run() {
			showProgress("Saving...");
			AppUtils.runInBackground(new Runnable() { public void run() {
				try {
					windowsApi.execute("Disable-DistributionGroup -Identity "+WindowsApi.quote(group.get("Alias").getAsString())+" -Confirm:$false");
    				setResult(99);
    				finish();
					
				} catch (Exception e) { postError(e); }
				
			} });
			
		} });
	}
	
	/**
	 * Fetches the members in the background. The list is swapped and progress hidden on the main
	 * thread, so members is only reassigned on the thread the adapter reads it from. Called from
	 * onCreate and after each member addition or removal.
	 */
	public void loadMembers() {
		AppUtils.runInBackground(new Runnable() { public void run() {
			try {
				final JsonArray loaded = windowsApi.execute("Get-DistributionGroupMember -Identity "+WindowsApi.quote(group.get("Alias").getAsString()));
				
				AppUtils.runOnMainThread(new Runnable() { public void run() {
					members = loaded;
					hideProgress();
					AppUtils.resizeListView((ListView) findViewById(R.id.listView2));
					memberAdapter.notifyDataSetChanged();
				} });
				
			} catch (Exception ex) { postError(ex); }
		} });
	}
	
	/**
	 * After confirmation, deletes the group by its stored alias with confirmation suppressed, then
	 * finishes with result 99. On failure the screen stays open.
	 */
	public void confirmRemoveGroup() {
		confirm("Are you sure you want to remove this group?", new Runnable() { public void run() {
			showProgress("Removing...");
			AppUtils.runInBackground(new Runnable() { public void run() {
				try {
					windowsApi.execute("Remove-DistributionGroup -Identity "+WindowsApi.quote(group.get("Alias").getAsString())+" -Confirm:$false -BypassSecurityGroupManagerCheck");
    				setResult(99);
    				finish();
					
				} catch (Exception ex) { postError(ex); }
			} });
			
		} });
	}
	
	/**
	 * Sends up to three Set-DistributionGroup commands, in this order: display name, alias, then
	 * the address list. Name and alias are each sent only when they differ from the values loaded
	 * with the group. The address list is sent only when emailsChanged is set. An exception at any
	 * step skips the remaining steps: earlier commands stay applied and the screen remains open.
	 */
	public void saveGroup() {
		showProgress("Saving...");
    	AppUtils.runInBackground(new Runnable() { public void run() {
    		try {
    			String displayName = ((EditText) findViewById(R.id.editDisplayName)).getText().toString();
    			String alias = ((EditText) findViewById(R.id.editAlias)).getText().toString();
    			
    			if (!group.get("DisplayName").getAsString().equals(displayName)) {
    				windowsApi.execute("Set-DistributionGroup -Identity "+WindowsApi.quote(group.get("Alias").getAsString())
    						+" -BypassSecurityGroupManagerCheck"
    						+" -DisplayName "+WindowsApi.quote(displayName)
    						);
    			}
    			
    			if (!group.get("Alias").getAsString().equals(alias)) {
    				windowsApi.execute("Set-DistributionGroup -Identity "+WindowsApi.quote(group.get("Alias").getAsString())
    						+" -BypassSecurityGroupManagerCheck"
    						+" -Alias "+WindowsApi.quote(alias)
    						);
    			}
    			
    			if (emailsChanged) {
    				// Addresses are passed as a comma-separated PowerShell list
    				StringBuilder emailsStr = new StringBuilder();
    				// Each entry is quoted and joined with commas, with no trailing comma; e.g.
    				// two entries give quote("SMTP:a@x") + "," + quote("smtp:b@x").
    				for (String email : emails) {
    					if (emailsStr.length() > 0) emailsStr.append(",");
    					emailsStr.append(WindowsApi.quote(email));
    				}
    				// Names the group by the edited alias, because the alias command above may
    				// already have renamed it. When the alias is unchanged, both values are the
    				// same.
    				windowsApi.execute("Set-DistributionGroup -Identity "+WindowsApi.quote(alias)
	            			+" -BypassSecurityGroupManagerCheck"
	            			+" -EmailAddresses "+emailsStr
	            	);
    			}
    			
    			setResult(99);
    			finish();
    			
			} catch (Exception ex) { postError(ex); }
    	} });
	}
	
	
	/**
	 * Re-reads the group's addresses from the server and resets emailsChanged, which discards
	 * unsaved address edits. It uses the first result of the lookup, held in a local that shadows
	 * the group field, so the field itself is not replaced.
	 */
	public void reloadGroup() {
		AppUtils.runInBackground(new Runnable() { public void run() {
			try {
				String alias = group.get("Alias").getAsString();
    			JsonArray groups = windowsApi.execute("Get-DistributionGroup -Identity "+WindowsApi.quote(alias));
        		final JsonObject group = groups.get(0).getAsJsonObject();
        		
        		JsonArray addresses = group.get("EmailAddresses").getAsJsonArray();
        		final String[] emailsFinal = new String[addresses.size()];
    			for (int i=0; i<addresses.size(); i++) {
    				emailsFinal[i] = addresses.get(i).getAsString();
    			}
    			
    			AppUtils.runOnMainThread(new Runnable() { public void run() {
    				hideProgress();
    				emails = emailsFinal;
            		emailAdapter.notifyDataSetChanged();
                	emailsChanged = false;
                	AppUtils.resizeListView((ListView) findViewById(R.id.listView));
    			} });
    			
        		
	        } catch (Exception ex) { postError(ex); }
		} });
	}
	
	/**
	 * Order matters here. emails is filled before EmailAdapter is bound, because its getCount
	 * reads emails.length. The member list starts empty and fills once loadMembers returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_group);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		this.windowsApi = (WindowsApi) intent.getSerializableExtra("windowsAPI");
		// The group arrives as a JSON string and must contain DisplayName, Alias and
		// EmailAddresses, which are read right below.
		this.group = (JsonObject) new JsonParser().parse(intent.getStringExtra("group"));
		
		setTitle(group.get("DisplayName").getAsString());
		setViewText(R.id.editDisplayName, group.get("DisplayName").getAsString());
		setViewText(R.id.editAlias, group.get("Alias").getAsString());
		
		JsonArray emails = group.get("EmailAddresses").getAsJsonArray();
		this.emails = new String[emails.size()];
		for (int i=0; i<emails.size(); i++) {
			this.emails[i] = emails.get(i).getAsString();
		}
		
		emailAdapter = new EmailAdapter(this);
		((ListView) findViewById(R.id.listView)).setAdapter(emailAdapter);
		AppUtils.resizeListView((ListView) findViewById(R.id.listView));
		
		((ListView) findViewById(R.id.listView)).setOnItemClickListener(new OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	showMemberActions((String) emailAdapter.getItem(position));
		    } });
		
		
		memberAdapter = new MemberAdapter(this);
        ((ListView) findViewById(R.id.listView2)).setAdapter(memberAdapter);
        
        
        // This progress message is hidden by loadMembers on the main thread once the members
        // arrive.
        showProgress("Loading members...");
		loadMembers();
		
		AppUtils.resizeListView((ListView) findViewById(R.id.listView2));
		((ListView) findViewById(R.id.listView2)).setOnItemClickListener(new OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	JsonObject user = (JsonObject) memberAdapter.getItem(position);
		    	showMemberOptions(user);
		    } });
		
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_exchange_group, menu);
		return true;
	}

	/**
	 * Each action runs only when AppUtils.canEdit() allows it, but the item is reported as handled
	 * either way, so a blocked tap does nothing else.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			if (AppUtils.canEdit()) saveGroup();
	        return true;
	        
		} else if (item.getItemId() == R.id.action_remove) {
			if (AppUtils.canEdit()) confirmRemoveGroup();
	        return true;
	        
		} else if (item.getItemId() == R.id.action_disable) {
			if (AppUtils.canEdit()) disableGroup();
	        return true;
	        
		} else return super.onOptionsItemSelected(item);
	}
	
}
