/*
 * Edits one Exchange mailbox that arrives as JSON: display name, alias, office, three storage
 * quotas in MB, forwarding, the out-of-office reply and the email address list. onCreate fills the
 * form from the intent's copy, then loadMailbox re-reads the mailbox and its auto-reply settings
 * in the background. Forwarding and out-of-office are staged through dialogs and switches, and
 * addresses in the emails array. saveMailbox re-reads the server state and sends name, alias,
 * quotas, office and forwarding only where they differ; it always sends the address list. It then
 * hands off to saveAutoReply, which sets result 99 and closes the screen.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

import java.util.Arrays;

public class ExchangeMailboxActivity extends BaseActivity {

	WindowsApi windowsApi;
	/**
	 * Current mailbox record, replaced by the Get-Mailbox calls in loadMailbox, saveMailbox and
	 * reloadSettings. Its Alias names the mailbox in every command.
	 */
	JsonObject mailbox;
	JsonObject mailboxSettings;
	String[] emails;
	EmailAdapter emailAdapter;
	/**
	 * Forwarding target as loaded in onCreate, with any prefix removed; null when forwarding was
	 * off. Both forwarding triggers prefill the dialog from it, and the dialog's buttons change
	 * the form field, not this value.
	 */
	String forwardingAddress = null;
	/**
	 * Staged auto-reply text. When it is null or empty, saveAutoReply disables the reply.
	 */
	String outOfOfficeMessage = null;
	/**
	 * Last Get-MailboxAutoReplyConfiguration result; applyAutoReplyState reads it.
	 */
	private JsonObject autoReplyConfig;

	boolean emailsChanged = false;
	
	/**
	 * Unlike the group screen's adapter, this one shows each entry with its prefix and only adds
	 * the PRIMARY tag. getCount reads emails.length, so emails must be set before binding.
	 */
	class EmailAdapter extends BaseAdapter {

        private Context context;

        EmailAdapter(Context context) {
            this.context = context;
        }
		
        public int getCount() {
            return emails.length;
        }

        public Object getItem(int position) {
            return emails[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_one_line, null);
            }

            // Upper-case SMTP prefix marks the primary address
            String email = emails[position];
            boolean primary = false;
            if (email.contains(":")) {
            	String[] parts = email.split(":");
            	if (parts.length == 2) {
            		primary = parts[0].equals("SMTP");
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
	 * Fills one quota field from the mailbox's quota text. An empty or "unlimited" value leaves
	 * the field text unchanged; in that case the field gets the "Database Quota Default" hint only
	 * when UseDatabaseQuotaDefaults is true and the value is "unlimited".
	 */
	public void populateQuota(String key, int id) {
		String quotaStr = mailbox.get(key).getAsString();
		Boolean useDefaults = mailbox.get("UseDatabaseQuotaDefaults").getAsBoolean();
		
		if (quotaStr == null || quotaStr.length() <= 0 || quotaStr.toLowerCase().equals("unlimited")) {
			if (useDefaults && quotaStr.toLowerCase().equals("unlimited")) {
				((TextView) findViewById(id)).setHint("Database Quota Default");
			}
			
			return;
		}
		
		System.out.println(quotaStr);
		
		// Quotas look like "2 GB (2,147,483,648 bytes)"; show the byte count in MB
		int i = quotaStr.indexOf("(");
		int j = quotaStr.indexOf(" bytes");
		long quota = Long.parseLong(quotaStr.substring(i+1, j).replace(",", ""));
		// Integer division truncates: 1,500,000 bytes shows as 1, and 2,147,483,648 bytes as 2048.
		quota = quota / (1024*1024);
		setViewText(id, quota+"");
	}

	/**
	 * Returns the quota in whole MB as populateQuota shows it, or the raw text when it has no byte count.
	 */
	private String quotaMb(String key) {
		String quotaStr = mailbox.get(key).getAsString();
		int i = quotaStr.indexOf("(");
		int j = quotaStr.indexOf(" bytes");
		// For example, "Unlimited" has no "(", so it is returned unchanged and never equals a
		// typed number.
		if (i < 0 || j <= i) return quotaStr;
		return (Long.parseLong(quotaStr.substring(i+1, j).replace(",", "")) / (1024*1024)) + "";
	}
	
	/**
	 * Only stages forwarding in the form. Enable copies the typed address into the field, checks
	 * the switch and shows the address row; Disable clears the field, unchecks the switch and
	 * hides the row. saveMailbox later reads the switch and the field.
	 */
	public void showForwardingDialog(final String forwardingAddress) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Forwarding");
		
		final EditText edit = new EditText(this);
		if (forwardingAddress != null) edit.setText(forwardingAddress);
		builder.setView(edit);
		
		builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setViewText(R.id.editForwardingAddress, edit.getText().toString());
				((Switch) findViewById(R.id.switchForwarding)).setChecked(true);
				findViewById(R.id.editForwardingAddress).setVisibility(View.VISIBLE);
				findViewById(R.id.textForwardingAddress).setVisibility(View.VISIBLE);
			}
		});
		
		builder.setNegativeButton("Disable", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setViewText(R.id.editForwardingAddress, "");
				((Switch) findViewById(R.id.switchForwarding)).setChecked(false);
				findViewById(R.id.editForwardingAddress).setVisibility(View.GONE);
				findViewById(R.id.textForwardingAddress).setVisibility(View.GONE);
			}
		});
		
		builder.show();
	}
	
	public void showEmailOptions(final String email) {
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
	 * Input without a colon gets upper-case "SMTP:" prepended, which EmailAdapter then tags as
	 * PRIMARY; e.g. "a@x" becomes "SMTP:a@x". The dialog itself is built on the main thread.
	 */
	public void clickAddEmail(View v) {
		AppUtils.runInBackground(new Runnable() { public void run() {
			AppUtils.runOnMainThread(new Runnable() { public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(ExchangeMailboxActivity.this);
		    	alert.setTitle("New Email Address");
		
		    	final EditText editText = new EditText(ExchangeMailboxActivity.this);
			    alert.setView(editText);
			    
			    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String emailStr = editText.getEditableText().toString();
						if (!emailStr.contains(":")) {
							emailStr = "SMTP:"+emailStr;
						}
						
						String[] added = Arrays.copyOf(emails, emails.length + 1);
						added[emails.length] = emailStr;
						emails = added;
						
						emailAdapter.notifyDataSetChanged();
						emailsChanged = true;
						AppUtils.resizeListView((ListView) findViewById(R.id.listView3));
					} });
			    
			    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
			    	public void onClick(DialogInterface dialog, int whichButton) { dialog.cancel(); } });
			    
			    alert.show();
			} });
		} });
	}
	
	/**
	 * Replaces the first entry equal to email with the typed text exactly as typed, prefix
	 * included. If no entry matches any more, nothing changes.
	 */
	public void editEmailAddress(final String email) {
		AppUtils.runInBackground(new Runnable() { public void run() {
			AppUtils.runOnMainThread(new Runnable() { public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(ExchangeMailboxActivity.this);
	        	alert.setTitle("Edit Email Address");
	        	
	        	final EditText editText = new EditText(ExchangeMailboxActivity.this);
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
							emailAdapter.notifyDataSetChanged();
							AppUtils.resizeListView((ListView) findViewById(R.id.listView3));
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
	 * Refuses only entries that start with upper-case "SMTP:". Any other entry is removed from the
	 * array, which saveMailbox sends as the complete address list.
	 */
	public void removeEmailAddress(String email) {
		if (email.startsWith("SMTP:")) {
			showMessage("You cannot remove the Primary Address!");
		} else {
			emails = (String[]) AppUtils.removeElement(emails, email);
			emailAdapter.notifyDataSetChanged();
			AppUtils.resizeListView((ListView) findViewById(R.id.listView3));
		}
	}
	
	/**
	 * Stages the reply text. Enable stores the typed text and checks the switch; Disable sets it
	 * to null and unchecks the switch. Nothing is sent until saveMailbox calls saveAutoReply.
	 */
	public void showOutOfOfficeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Out of Office");
		
		final EditText edit = new EditText(this);
		edit.setText(outOfOfficeMessage);
		builder.setView(edit);
		
		builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				outOfOfficeMessage = edit.getText().toString();
				((Switch) findViewById(R.id.switchOutOfOffice)).setChecked(true);
			}
		});
		
		builder.setNegativeButton("Disable", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				outOfOfficeMessage = null;
				((Switch) findViewById(R.id.switchOutOfOffice)).setChecked(false);
			}
		});
		
		builder.show();
	}
	
	/**
	 * One entry becomes upper-case "SMTP:" and other "SMTP:" entries become "smtp:". The chosen email must
	 * contain a colon, or index 1 of the split is missing.
	 */
	public void setPrimaryEmail(String email) {
		for (int i=0; i<this.emails.length; i++) {
			if (emails[i].equals(email)) {
				emails[i] = "SMTP:"+email.split(":")[1];
			} else if (emails[i].startsWith("SMTP:")) {
				// substring(5) drops the five characters of "SMTP:", e.g. "SMTP:a@x" becomes
				// "smtp:a@x". The address keeps its case, unlike the group screen, which lowers
				// the whole entry.
				emails[i] = "smtp:" + emails[i].substring(5);
			}
			
			emailsChanged = true;
			emailAdapter.notifyDataSetChanged();
			AppUtils.resizeListView((ListView) findViewById(R.id.listView3));
		}
	}
	
	/**
	 * After confirmation, disables the mailbox by its stored alias and finishes with result 99. On
	 * failure the screen stays open.
	 */
	public void confirmDisableMailbox() {
		confirm("Are you sure you want to disable this mailbox?", new Runnable() { public void run() {
			showProgress("Saving...");
			AppUtils.runInBackground(new Runnable() { public void run() {
				try {
					
					windowsApi.execute("Disable-Mailbox -Identity "+WindowsApi.quote(mailbox.get("Alias").getAsString())+" -Confirm:$false");
					setResult(99);
					finish();
				} catch (Exception e) { postError(e); }
			} });
			
		} });
	}
	
	public void delayedRefresh() {
		AppUtils.postDelayed(300, new Runnable() { public void run() {
			reloadSettings();
		} });
	}
	
	/**
	 * Runs the query on the caller's thread; loadMailbox and reloadSettings both call it from
	 * their background runnable. Only applyAutoReplyState is posted to the main thread. The first
	 * result is kept in autoReplyConfig.
	 */
	public void loadAutoReply() {
		try {
        	String alias = mailbox.get("Alias").getAsString();
			JsonArray response = windowsApi.execute("Get-MailboxAutoReplyConfiguration -Identity "+WindowsApi.quote(alias));
			autoReplyConfig = response.get(0).getAsJsonObject();
            
            hideProgress();
            AppUtils.runOnMainThread(new Runnable() { public void run() {
    			applyAutoReplyState();
    		} });
            
        } catch (Exception ex) {
        	ex.printStackTrace();
        	postError(ex);
        }
	}
	
	/**
	 * Re-reads the mailbox so that the address list and quotas show the server's values rather
	 * than the intent's copy. The views are updated on the main thread, while loadAutoReply
	 * continues on this background thread.
	 */
	public void loadMailbox() {
		AppUtils.runInBackground(new Runnable() { public void run() {
			try {
	    		String alias = mailbox.get("Alias").getAsString();
				JsonArray response = windowsApi.execute("Get-Mailbox -Identity "+WindowsApi.quote(alias));
				// mailbox is replaced here before the main-thread runnable below reads it.
				mailbox = response.get(0).getAsJsonObject();
	            
	            AppUtils.runOnMainThread(new Runnable() { public void run() {
	            	int i = 0;
					JsonArray arr = mailbox.get("EmailAddresses").getAsJsonArray();
	    			emails = new String[arr.size()];
	    			for (i=0;i<arr.size();i++) {
	    				emails[i] = arr.get(i).getAsString();
	    			}
	    			emailAdapter.notifyDataSetChanged();
	            	AppUtils.resizeListView((ListView) findViewById(R.id.listView3));
	            	populateQuota("IssueWarningQuota", R.id.editWarnQuota);
	            	populateQuota("ProhibitSendQuota", R.id.editSendQuota);
	            	populateQuota("ProhibitSendReceiveQuota", R.id.editSendRecvQuota);
	            }});
				
				loadAutoReply();
	            
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        	postError(ex);
	        }
    	} });
	}
	
	/**
	 * After confirmation, deletes the mailbox by its stored alias with confirmation suppressed,
	 * then finishes with result 99.
	 */
	public void confirmRemoveMailbox() {
		confirm("Are you sure you want to remove this mailbox?", new Runnable() { public void run() {
			showProgress("Removing...");
			AppUtils.runInBackground(new Runnable() { public void run() {
				try {
					windowsApi.execute("Remove-Mailbox -Identity "+WindowsApi.quote(mailbox.get("Alias").getAsString())+" -Confirm:$false");
					setResult(99);
					finish();
					
				} catch (Exception e) { postError(e); }
			} });
			
		} });
	}
	
	/**
	 * Re-reads the mailbox first, so every comparison is against the server's current values
	 * rather than the copy loaded when the screen opened. Commands then run in order: name and
	 * alias, the three quotas, office, the full address list, forwarding, and finally
	 * saveAutoReply, which closes the screen. An exception at any step skips the rest; earlier
	 * commands stay applied and the screen remains open.
	 */
	public void saveMailbox() {
		showProgress("Saving...");
    	AppUtils.runInBackground(new Runnable() { public void run() {
    		try {
    			String alias = mailbox.get("Alias").getAsString();
    			JsonArray response = windowsApi.execute("Get-Mailbox -Identity "+WindowsApi.quote(alias));
        		mailbox = response.get(0).getAsJsonObject();
        		
        		response = windowsApi.execute("Get-MailboxStatistics -Identity "+WindowsApi.quote(alias));
        		mailboxSettings = response.get(0).getAsJsonObject();
            	
            	String aliasNew = ((EditText) findViewById(R.id.editAlias)).getText().toString();
            	String displayName = ((EditText) findViewById(R.id.editDisplayName)).getText().toString();
    			// Name and alias are sent together when either one differs, so the unchanged one
    			// is sent again with its current value.
    			if (!mailbox.get("DisplayName").getAsString().equals(displayName) || !alias.equals(aliasNew)) {
    				windowsApi.execute("Set-Mailbox -Identity "+WindowsApi.quote(alias)
    						+" -DisplayName "+WindowsApi.quote(displayName)
    						+" -BypassMandatoryModerationCheck"
    						+" -Alias "+WindowsApi.quote(aliasNew));
    				// The later commands and the auto-reply must name the mailbox by its new alias.
    				alias = aliasNew;
    				mailbox.addProperty("Alias", aliasNew);
    			}
            	
            	String warnMsg = ((EditText) findViewById(R.id.editWarnQuota)).getText().toString();
            	// A quota is sent only when the field has non-space text that differs from the
            	// server value in MB. For example, typing "2048" against "2 GB (2,147,483,648
            	// bytes)" sends nothing, while "3000" sends "3000MB" and turns database quota
            	// defaults off.
            	if ((warnMsg != null && !warnMsg.replace(" ", "").equals("")) 
            			&& !quotaMb("IssueWarningQuota").equals(warnMsg)) {
            		windowsApi.execute("Set-Mailbox -Identity "+WindowsApi.quote(alias)
            				+" -UseDatabaseQuotaDefaults $false"
                			+" -IssueWarningQuota "+WindowsApi.quote(warnMsg+"MB")
                			+" -BypassMandatoryModerationCheck"
                			);
            	}

            	String sendMsg = ((EditText) findViewById(R.id.editSendQuota)).getText().toString();
            	if ((sendMsg != null && !sendMsg.replace(" ", "").equals("")) 
            			&& !quotaMb("ProhibitSendQuota").equals(sendMsg)) {
            		windowsApi.execute("Set-Mailbox -Identity "+WindowsApi.quote(alias)
            				+" -UseDatabaseQuotaDefaults $false"
                			+" -ProhibitSendQuota "+WindowsApi.quote(sendMsg+"MB")
                			+" -BypassMandatoryModerationCheck"
                			);
            	}

            	String sendRecvMsg = ((EditText) findViewById(R.id.editSendRecvQuota)).getText().toString();
            	if ((sendRecvMsg != null && !sendRecvMsg.replace(" ", "").equals("")) 
            			&& !quotaMb("ProhibitSendReceiveQuota").equals(sendRecvMsg)) {
            		windowsApi.execute("Set-Mailbox -Identity "+WindowsApi.quote(alias)
            				+" -UseDatabaseQuotaDefaults $false"
                			+" -ProhibitSendReceiveQuota "+WindowsApi.quote(sendRecvMsg+"MB")
                			+" -BypassMandatoryModerationCheck"
                			);
            	}
            	
            	String officeStr = ((EditText) findViewById(R.id.editOffice)).getText().toString();
            	// Unlike the quotas, an empty office field is also sent whenever the stored office
            	// differs from it.
            	if (officeStr != null && !mailbox.get("Office").getAsString().equals(officeStr)) {
            		windowsApi.execute("Set-Mailbox -Identity "+WindowsApi.quote(alias)
                			+" -Office "+WindowsApi.quote(officeStr)
                			+" -BypassMandatoryModerationCheck"
                			);
            	}
            	
            	// The address list is always sent, as a parameter object through executeCommand
            	// rather than as a command string.
            	JsonArray addresses = new JsonArray();
            	for (String email : emails) {
            		addresses.add(new JsonPrimitive(email));
            	}
            	JsonObject params = new JsonObject();
            	params.addProperty("Identity", alias);
            	params.add("EmailAddresses", addresses);
            	params.addProperty("BypassMandatoryModerationCheck", true);
				windowsApi.executeCommand("Set-Mailbox", params);
            	
				Switch switchForwarding = (Switch) findViewById(R.id.switchForwarding);
            	boolean forwardingEnabled = switchForwarding.isChecked();
            	String forwardingAddress = ((EditText) findViewById(R.id.editForwardingAddress)).getText().toString();
            	// ForwardingSmtpAddress is compared without its prefix; when it is JSON null the
            	// shown fallback ForwardingAddress is used, as on screen.
            	String currentForwarding = mailbox.get("ForwardingSmtpAddress").isJsonNull()
            			? "" : mailbox.get("ForwardingSmtpAddress").getAsString();
            	if (currentForwarding.indexOf(":") >= 0 && currentForwarding.split(":").length == 2) {
            		currentForwarding = currentForwarding.split(":")[1];
            	}
            	if (mailbox.get("ForwardingSmtpAddress").isJsonNull() && mailbox.get("DeliverToMailboxAndForward").getAsBoolean()
            			&& !mailbox.get("ForwardingAddress").isJsonNull()) {
            		currentForwarding = mailbox.get("ForwardingAddress").getAsString();
            	}
            	boolean forwardingChange = false;
            	// A change is either the switch differing from DeliverToMailboxAndForward or the
            	// field text differing from the current target. For example, unchecking the switch
            	// while the address stays the same still counts as a change.
            	if (forwardingChange == false && !mailbox.get("DeliverToMailboxAndForward").getAsBoolean() == forwardingEnabled) forwardingChange = true;
            	if (forwardingChange == false && !currentForwarding.equals(forwardingAddress)) forwardingChange = true;
            	if (forwardingChange) {
            		// Disabling sends an empty forwarding address together with $false.
            		if (!forwardingEnabled) forwardingAddress = "";
            		windowsApi.execute("Set-Mailbox -Identity "+WindowsApi.quote(alias)
                			+" -ForwardingSmtpAddress "+WindowsApi.quote(forwardingAddress)
                			+" -DeliverToMailboxAndForward $"+(forwardingEnabled?"true":"false")
                			+" -BypassMandatoryModerationCheck"
                			);
            	}
            	
            	saveAutoReply();
			} catch (final Exception ex) { postError(ex); }
    	} });
	}

	/**
	 * Last save step, run on the caller's thread. A non-empty staged message enables the reply
	 * with the same text for internal and external senders, sent as a parameter object; otherwise
	 * the reply is disabled. Result 99 is set and the screen finished only after this succeeds; a
	 * failure goes to showError and the screen stays open.
	 */
	public void saveAutoReply() {
		try {
        	if (outOfOfficeMessage != null && outOfOfficeMessage.length() > 0) {
        		JsonObject message = new JsonObject();
        		// mailbox's Alias was updated by saveMailbox after a rename, so the reply is set
        		// on the new alias.
        		message.addProperty("Identity", mailbox.get("Alias").getAsString());
        		message.addProperty("AutoReplyState", "enabled");
        		message.addProperty("InternalMessage", outOfOfficeMessage);
        		message.addProperty("ExternalMessage", outOfOfficeMessage);
        		windowsApi.executeCommand("Set-MailboxAutoReplyConfiguration", message);
        		
        	} else {
        		windowsApi.execute("Set-MailboxAutoReplyConfiguration -Identity "
        				+WindowsApi.quote(mailbox.get("Alias").getAsString())+" -AutoReplyState disabled");
        	}
        	
        	this.setResult(99);
        	this.finish();
            
        } catch (Exception ex) {
        	ex.printStackTrace();
        	showError(ex);
        }
	}

	/**
	 * Copies autoReplyConfig into the switch and outOfOfficeMessage. Only the exact state
	 * "Disabled" counts as off; any other state shows as on. Setting the switch from code does not
	 * open the dialog, because its listener checks isPressed.
	 */
	public void applyAutoReplyState() {
		Switch switchWidget = (Switch) findViewById(R.id.switchOutOfOffice);
    	if (autoReplyConfig.get("AutoReplyState").getAsString().equals("Disabled")) {
    		outOfOfficeMessage = null;
    		switchWidget.setChecked(false);
    	} else {
    		outOfOfficeMessage = autoReplyConfig.get("ExternalMessage").getAsString();
    		switchWidget.setChecked(true);
    		
    		// The message comes back as HTML; keep only the body text
    		if (outOfOfficeMessage.indexOf("<body>") > 0) {
    			// For example, "<html><body> Away </body></html>" yields "Away"; 6 is the length
    			// of "<body>". The branch runs only when "<body>" occurs after position 0, and it
    			// expects a closing "</body>".
    			outOfOfficeMessage = outOfOfficeMessage.substring(
    					outOfOfficeMessage.indexOf("<body>") + 6, outOfOfficeMessage.indexOf("</body>")).trim();
    		}
    	}
	}

	/**
	 * Re-reads the mailbox on a background thread and loads the auto-reply settings on that same
	 * thread. It then refreshes the quotas, the forwarding switch and the address list on the main
	 * thread, which discards staged address edits.
	 */
	public void reloadSettings() {
		AppUtils.runOnMainThread(new Runnable() { public void run() {
			AppUtils.runInBackground(new Runnable() { public void run() {
        		try {
        			String alias = mailbox.get("Alias").getAsString();
        			JsonArray response = windowsApi.execute("Get-Mailbox -Identity "+WindowsApi.quote(alias));
            		mailbox = response.get(0).getAsJsonObject();

            		loadAutoReply();
            		
            		AppUtils.runOnMainThread(new Runnable() { public void run() {
            			populateQuota("IssueWarningQuota", R.id.editWarnQuota);
            			populateQuota("ProhibitSendQuota", R.id.editSendQuota);
            			populateQuota("ProhibitSendReceiveQuota", R.id.editSendRecvQuota);
                        
                        Switch foo = (Switch) findViewById(R.id.switchForwarding);
                        foo.setChecked(mailbox.get("DeliverToMailboxAndForward").getAsBoolean());
                        
                    	JsonArray arr = mailbox.get("EmailAddresses").getAsJsonArray();
            			emails = new String[arr.size()];
            			for (int i=0; i<arr.size(); i++) {
            				emails[i] = arr.get(i).getAsString();
            			}
            			emailAdapter.notifyDataSetChanged();
                    	AppUtils.resizeListView((ListView) findViewById(R.id.listView3));
                        
                        hideProgress();
                    }});
                    
                } catch (final Exception ex) {
                	postError(ex);
                }
        	} });
		} });
	}
	
	/**
	 * Fills the form from the intent's copy; loadMailbox then refreshes it from the server. The
	 * switches are set from code after their listeners are attached, which does not open the
	 * dialogs because each listener checks isPressed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_mailbox);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		this.windowsApi = (WindowsApi) intent.getSerializableExtra("windowsAPI");
		// The mailbox arrives as a JSON string and must contain DisplayName, Alias, Office, the
		// quota keys, the forwarding keys and EmailAddresses, which this method reads.
		this.mailbox = (JsonObject) new JsonParser().parse(intent.getStringExtra("mailbox"));

		setTitle(mailbox.get("DisplayName").getAsString());
		setViewText(R.id.editDisplayName, mailbox.get("DisplayName").getAsString());
		setViewText(R.id.editAlias, mailbox.get("Alias").getAsString());
		setViewText(R.id.editOffice, mailbox.get("Office").getAsString());
		
        populateQuota("IssueWarningQuota", R.id.editWarnQuota);
        populateQuota("ProhibitSendQuota", R.id.editSendQuota);
        populateQuota("ProhibitSendReceiveQuota", R.id.editSendRecvQuota);
        
    	Switch switchForwarding = (Switch) findViewById(R.id.switchForwarding);
        switchForwarding.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		// Only the user's own toggling opens the dialog
        		if (buttonView.isPressed()) {
        			showForwardingDialog(forwardingAddress);
        		}
        	}
        });
        
    	((TextView) findViewById(R.id.editForwardingAddress)).setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			showForwardingDialog(forwardingAddress);
			}
		});
    	
    	// Forwarding is shown only when DeliverToMailboxAndForward is true. The SMTP target has
    	// its prefix removed, e.g. "smtp:a@x" becomes "a@x"; when the SMTP target is JSON null,
    	// ForwardingAddress is shown instead.
    	if (mailbox.get("DeliverToMailboxAndForward").getAsBoolean()) {
			System.out.println(this.mailbox);
    		if (!mailbox.get("ForwardingSmtpAddress").isJsonNull()) {
    			System.out.println(this.mailbox.get("ForwardingSmtpAddress"));
    			forwardingAddress = mailbox.get("ForwardingSmtpAddress").getAsString();
    			if (forwardingAddress.indexOf(":") >= 0 && forwardingAddress.split(":").length == 2) {
    				forwardingAddress = forwardingAddress.split(":")[1];
    			}
    		} else {
    			System.out.println(this.mailbox.get("ForwardingAddress"));
    			forwardingAddress = mailbox.get("ForwardingAddress").getAsString();
    		}
    		setViewText(R.id.editForwardingAddress, forwardingAddress);
			switchForwarding.setChecked(true);
			findViewById(R.id.textForwardingAddress).setVisibility(View.VISIBLE);
			findViewById(R.id.editForwardingAddress).setVisibility(View.VISIBLE);
		} else {
			forwardingAddress = null;
			findViewById(R.id.textForwardingAddress).setVisibility(View.GONE);
			findViewById(R.id.editForwardingAddress).setVisibility(View.GONE);
			switchForwarding.setChecked(false);
		}
    	
    	Switch switchOutOfOffice = (Switch) findViewById(R.id.switchOutOfOffice);
    	switchOutOfOffice.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		// Only the user's own toggling opens the dialog
        		if (buttonView.isPressed()) {
        			showOutOfOfficeDialog();
        		}
        	}
    	});
		
		// emails is filled before the adapter is bound, since its getCount reads emails.length.
		JsonArray arr = mailbox.get("EmailAddresses").getAsJsonArray();
		this.emails = new String[arr.size()];
		for (int i=0; i<arr.size(); i++) {
			emails[i] = arr.get(i).getAsString();
		}
		this.emailAdapter = new EmailAdapter(this);
        ((ListView) findViewById(R.id.listView3)).setAdapter(emailAdapter);
        
        AppUtils.resizeListView((ListView) findViewById(R.id.listView3));
        AppUtils.resizeListView((ListView) findViewById(R.id.listView3));
		
        ((ListView) findViewById(R.id.listView3)).setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String email = (String) emailAdapter.getItem(position);
				showEmailOptions(email);
            } });
    	
		showLoading("Loading...", true);
		loadMailbox();

		// Keeps the soft keyboard hidden when the form opens, even though it starts with editable
		// fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_exchange_mailbox, menu);
		return true;
	}

	/**
	 * Each action runs only when AppUtils.canEdit() allows it, but the item is reported as handled
	 * either way.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			if (AppUtils.canEdit()) saveMailbox();
	        return true;
	        
		} else if (item.getItemId() == R.id.action_remove) {
			if (AppUtils.canEdit()) confirmRemoveMailbox();
	        return true;
	        
		} else if (item.getItemId() == R.id.action_disable) {
			if (AppUtils.canEdit()) confirmDisableMailbox();
	        return true;
	        
		} else return super.onOptionsItemSelected(item);
	}
	
}
