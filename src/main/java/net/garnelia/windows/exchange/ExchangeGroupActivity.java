/*
 * Edits one Exchange distribution group: its display fields, its list of proxy email addresses and
 * its member list, then writes them back through PowerShell commands sent by `WindowsAPI`. The
 * group arrives as a JSON string extra, while members are fetched in the background after
 * `onCreate`. Edits only change the in-memory `emailAddresses` array and the `members` JsonArray,
 * which the two adapters read directly, so every change is followed by `notifyDataSetChanged` and
 * a list-height recalculation. `save` sends the address list and then hands off to `saveMembers`,
 * which finishes the activity with RESULT_OK on success. `disable` and `remove` act on the server
 * immediately after confirmation.
 */
package net.garnelia.windows.exchange;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class ExchangeGroupActivity extends BaseActivity {
	private WindowsAPI windowsAPI;
	private JsonObject group;
	/**
	 * Proxy addresses in "prefix:address" form, where the "SMTP:" prefix in upper case marks the
	 * primary address and "smtp:" marks a secondary one.
	 */
	private String[] emailAddresses;
	private JsonArray members;
	/**
	 * Snapshot of the members as loaded from the server, used by `saveMembers` when the edited
	 * list ends up empty.
	 */
	private JsonArray original_members;
	private EmailAddressesAdapter adapter;
	private MembersAdapter membersadapter;
	/**
	 * Set by `setPrimaryEmail` and read by `save` to add `-EmailAddressPolicyEnabled $false`.
	 */
	private boolean changedPrimaryEmail = false;

	public void clickAddEmail(View view) {
		// Runs in the background, and the value returned by `inputDialog` is used directly; empty
		// or cancelled input does nothing.
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				String email = inputDialog("Enter email address:", true, false, null, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				if (email == null || email.length()<=0)
					return;
				if (!ITmanUtils.isValidEmail(email)) {
					showMessage("The address is not a valid email address!");
					return;
				}
				if (ITmanUtils.contains(emailAddresses, "smtp:"+email) || ITmanUtils.contains(emailAddresses, "SMTP:"+email)) {
					showMessage("The e-mail address already exists in the list.");
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// New addresses are always added as secondary.
							emailAddresses = ITmanUtils.append(emailAddresses, "smtp:" + email);
							adapter.notifyDataSetChanged();
							setListViewHeightBasedOnChildren((ListView)findViewById(R.id.listView));
						}
					});
				}
			}
		});
	}

	public void clickAddMember(View view) {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				String name = inputDialog("Enter member name:", true, false, null, 0);
				if (name == null)
					return;
				showStatus("Searching...");
				try {
					// `-Anr` performs an ambiguous-name lookup; zero hits shows a message, one hit
					// is added at once, and several hits open a picker.
					JsonArray newMembers = windowsAPI.sendExchangeCommand("Get-Mailbox -Anr "+WindowsAPI.escapePSArg(name));
					hideStatus();
					if (newMembers.size()==0) {
						showMessage("No members found!");
					} else if (newMembers.size()==1) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								members.add(newMembers.get(0));
								membersadapter.notifyDataSetChanged();
								setListViewHeightBasedOnChildren((ListView)findViewById(R.id.listView2));
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showSelectAddMember(newMembers);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMessage(e);
				}
			}
		});
	}

	public void clickedEmail(String email) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(email);
		String[] items = new String[]{
				"Edit", "Set Primary", "Remove"
		};
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Actions are matched by their label text, so renaming an entry in `items`
				// requires changing the matching check.
				if (items[which].equals("Edit"))
					editEmail(email);
				if (items[which].equals("Set Primary"))
					setPrimaryEmail(email);
				if (items[which].equals("Remove"))
					removeEmail(email);
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	public void clickedMember(JsonObject member) {
		new AlertDialog.Builder(this)
			.setMessage(member.get("DisplayName").getAsString())
			.setNeutralButton("Remove", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					members.remove(member);
					membersadapter.notifyDataSetChanged();
					setListViewHeightBasedOnChildren((ListView)findViewById(R.id.listView2));
				}
			})
			.setNegativeButton("Cancel",null)
			.show();
	}

	public void disable() {
		confirm("Are you sure you want to disable this group?", new Runnable() {
			@Override
			public void run() {
				showStatus("Disabling...");
				ITmanUtils.runInBackground(new Runnable() {
					@Override
					public void run() {
						try {
							windowsAPI.sendExchangeCommand("Disable-DistributionGroup -Confirm:$false -Identity "+ WindowsAPI.escapePSArg(group.get("Alias").getAsString()));
							AuditLog.logAction("Disabled Group", group.get("DisplayName").getAsString(), "Windows Exchange", windowsAPI.serverInfo);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setResult(RESULT_OK);
									finish();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							showMessage(e);
						}
					}
				});
			}
		});
	}

	/**
	 * The original prefix is kept, so editing the primary stays primary. Only smtp or SMTP entries
	 * are checked for email validity.
	 */
	public void editEmail(String email) {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				String[] parts = email.split(":");
				String newaddr = inputDialog("Edit Email", true, false, parts[1], 0);
				if (newaddr==null || newaddr.length()<=0)
					return;
				if (parts[0].equalsIgnoreCase("smtp") && !ITmanUtils.isValidEmail(newaddr)) {
					showMessage("The address is not a valid email address!");
					return;
				}
				// The duplicate check is skipped when the address is unchanged, so re-confirming
				// the same value does not report itself as a duplicate.
				if (!newaddr.equals(parts[1]) && (ITmanUtils.contains(emailAddresses, "smtp:"+newaddr) || ITmanUtils.contains(emailAddresses, "SMTP:"+newaddr))) {
					showMessage("The e-mail address already exists in the list.");
					return;
				}
				// The entry is replaced in place by exact match on the full "prefix:address"
				// string, and only the first match is changed.
				for (int i=0; i<emailAddresses.length; i++) {
					if (emailAddresses[i].equals(email)) {
						emailAddresses[i] = parts[0] + ":" + newaddr;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
								setListViewHeightBasedOnChildren((ListView)findViewById(R.id.listView2));
							}
						});
						break;
					}
				}
			}
		});
	}

	public void loadMembers() {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					String identity = group.get("Alias").getAsString();
					final JsonArray loaded = windowsAPI.sendExchangeCommand("Get-DistributionGroupMember -Identity " + WindowsAPI.escapePSArg(identity));
					// `loaded` is copied into `original_members`, so later adds and removes on
					// `members` do not alter this snapshot.
					original_members = new JsonArray();
					original_members.addAll(loaded);
					hideStatus();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Set here, where the adapter reads it, right before it is notified.
							members = loaded;
							setListViewHeightBasedOnChildren((ListView)findViewById(R.id.listView2));
							membersadapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Without a loaded member list the screen cannot save correctly, so a load
					// failure closes it.
					showMessageAndFinish(e);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_group);
		Intent intent = getIntent();
		windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");
		// The group comes in as a JSON text extra and must contain DisplayName, Alias and an
		// EmailAddresses array of strings.
		group = (JsonObject)JsonParser.parseString(intent.getStringExtra("group"));
		setTitle(group.get("DisplayName").getAsString());
		setText(R.id.editDisplayName, group.get("DisplayName").getAsString());
		setText(R.id.editAlias, group.get("Alias").getAsString());
		
		JsonArray addrs = group.get("EmailAddresses").getAsJsonArray();
		emailAddresses = new String[addrs.size()];
		for (int i=0; i<addrs.size(); i++)
			emailAddresses[i] = addrs.get(i).getAsString();
		
		adapter = new EmailAddressesAdapter(this);
		((ListView)findViewById(R.id.listView)).setAdapter(adapter);
		setListViewHeightBasedOnChildren((ListView)findViewById(R.id.listView));
		
		// `members` is still null at this point; `MembersAdapter.getCount` treats null as zero
		// rows until `loadMembers` fills it.
		membersadapter = new MembersAdapter(this);
		((ListView)findViewById(R.id.listView2)).setAdapter(membersadapter);
		showStatus("Loading members...");
		loadMembers();
		setListViewHeightBasedOnChildren((ListView)findViewById(R.id.listView2));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_exchange_group, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each action runs only when `ensureSubscribed` returns true, and the item counts as
		// handled either way.
		if (item.getItemId()==R.id.action_save) {
			if (ITmanUtils.ensureSubscribed())
				save();
			return true;
		}
		if (item.getItemId()==R.id.action_remove) {
			if (ITmanUtils.ensureSubscribed())
				remove();
			return true;
		}
		if (item.getItemId()==R.id.action_disable) {
			if (ITmanUtils.ensureSubscribed())
				disable();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void remove() {
		confirm("Are you sure you want to remove this group?", new Runnable() {
			@Override
			public void run() {
				showStatus("Removing...");
				ITmanUtils.runInBackground(new Runnable() {
					@Override
					public void run() {
						try {
							windowsAPI.sendExchangeCommand("Remove-DistributionGroup -Confirm:$false -Identity "+WindowsAPI.escapePSArg(group.get("Alias").getAsString()));
							AuditLog.logAction("Removed Group", group.get("DisplayName").getAsString(), "Windows Exchange", windowsAPI.serverInfo);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setResult(RESULT_OK);
									finish();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							showMessage(e);
						}
					}
				});
			}
		});
	}

	public void removeEmail(String email) {
		// The primary is recognised only by the case-sensitive "SMTP:" prefix; a secondary address
		// has to be made primary first to change which one may be removed.
		if (email.startsWith("SMTP:")) {
			showMessage("You cannot remove the Primary Address!");
			return;
		}
		emailAddresses = ITmanUtils.remove(emailAddresses, email);
        adapter.notifyDataSetChanged();
        setListViewHeightBasedOnChildren((ListView)findViewById(R.id.listView));
	}

	public void save() {
		showStatus(getString(R.string.saving));
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// Build the list of all email addresses
					StringBuilder toAdd = new StringBuilder();
                    for (String emailAddress : emailAddresses) {
                        String[] parts = emailAddress.split(":");
                        toAdd.append(toAdd.length() > 0 ? "," : "");
                        toAdd.append(WindowsAPI.escapePSArg(parts[0] + ":" + parts[1]));
                    }
					String identity = WindowsAPI.escapePSArg(group.get("Alias").getAsString());
					String psCommand = "Set-DistributionGroup -Identity "+identity+" -EmailAddresses "+toAdd;
					if (changedPrimaryEmail)
						psCommand += " -EmailAddressPolicyEnabled $false";
					windowsAPI.sendExchangeCommand(psCommand);
					
					// Save members
					saveMembers();
					AuditLog.logAction("Saved Group", group.get("DisplayName").getAsString(), "Windows Exchange", windowsAPI.serverInfo);

				} catch (Exception e) {
					e.printStackTrace();
					// Pulls the quoted text after `Error: "` out of the exception text, for
					// example `...Error: "Bad value" at...` becomes "Bad value". The match is used
					// only when it is not at position 0.
					if (e.toString().indexOf("Error: \"")>0) {
						String msg = e.toString().substring(e.toString().indexOf("Error: \"")+"Error: \"".length());
						msg = msg.substring(0, msg.indexOf("\"")).trim();
						showMessage(msg);
					} else {
						showMessage(e);
					}
				}
			}
		});
	}

	public void saveMembers() {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// A non-empty list is sent as one `Update-DistributionGroupMember` call that
					// sets the whole membership. An empty list instead removes each originally
					// loaded member with its own command, and if the group had no members to begin
					// with, nothing is sent.
					if (members.size()>0) {
						String[] addrs = new String[members.size()];
						for (int i=0; i<members.size(); i++)
							addrs[i] = WindowsAPI.escapePSArg(members.get(i).getAsJsonObject().get("PrimarySmtpAddress").getAsString());
						windowsAPI.sendExchangeCommand("Update-DistributionGroupMember -Confirm:$false -Identity "+ WindowsAPI.escapePSArg(group.get("Alias").getAsString())+" -Members "+ TextUtils.join(",", addrs));
					} else if (original_members.size()>0) {
						for (int i=0; i<original_members.size(); i++) {
							windowsAPI.sendExchangeCommand("Remove-DistributionGroupMember -Confirm:$false -Identity "+WindowsAPI.escapePSArg(group.get("Alias").getAsString())+" -Member "+WindowsAPI.escapePSArg(original_members.get(i).getAsJsonObject().get("PrimarySmtpAddress").getAsString()));
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setResult(RESULT_OK);
							finish();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					showMessage(e);
				}
			}
		});
	}
	
	public void setPrimaryEmail(String email) {
		for (int i=0; i<emailAddresses.length; i++) {
			if (emailAddresses[i].equals(email)) {
				String[] parts = email.split(":");
				emailAddresses[i] = "SMTP:"+parts[1];
			} else {
				emailAddresses[i] = emailAddresses[i].toLowerCase();
			}
			changedPrimaryEmail = true;
			adapter.notifyDataSetChanged();
			setListViewHeightBasedOnChildren((ListView)findViewById(R.id.listView));
		}
	}

	public void showSelectAddMember(JsonArray newMembers) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select new member");
		// Candidates are listed by primary SMTP address, in the same order as `newMembers`, so
		// `which` indexes straight into it.
		String[] names = new String[newMembers.size()];
		for (int i=0; i<newMembers.size(); i++)
			names[i] = newMembers.get(i).getAsJsonObject().get("PrimarySmtpAddress").getAsString();
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				members.add(newMembers.get(which));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						membersadapter.notifyDataSetChanged();
						setListViewHeightBasedOnChildren((ListView)findViewById(R.id.listView2));
					}
				});
			}
		});
	    builder.setNegativeButton("CANCEL",
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	    });
	    builder.show();
	}

	/**
	 * Reads the activity's `emailAddresses` field on each call, so replacing that array, as the
	 * add and remove methods do, is picked up on the next notify.
	 */
	public class EmailAddressesAdapter extends BaseAdapter {
		private final Context context;
		
		@Override
		public int getCount() {
			return emailAddresses.length;
		}
		@Override
		public Object getItem(int position) {
			return emailAddresses[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public EmailAddressesAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			if (view == null) {
				LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = mInflater.inflate(R.layout.row_one_line, parent, false);
			}

			String emailaddr = emailAddresses[position];
			boolean primary = false;
			// Only a value with exactly one colon is split; anything else is shown whole and never
			// marked primary.
			if (emailaddr.indexOf(":")>=0) {
				String[] parts = emailaddr.split(":");
				if (parts.length==2) {
					primary = parts[0].equals("SMTP");
					emailaddr = parts[1];
				}
			}
			TextView view_textView = view.findViewById(R.id.textView);
			view_textView.setText(emailaddr);
			TextView view_textView2 = view.findViewById(R.id.textView2);
			view_textView2.setText(primary ? "PRIMARY" : "");
			// The address is read again at click time, so the dialog receives the current entry at
			// that position.
			view.setOnClickListener(v -> clickedEmail(emailAddresses[position]));
			return view;
		}
	}

	/**
	 * Shows each member's display name and primary SMTP address in a two-line row. Clicks pass the
	 * member object so it can be removed from `members`.
	 */
	public class MembersAdapter extends BaseAdapter {
		private final Context context;

		@Override
		public int getCount() {
			return members==null ? 0 : members.size();
		}

		@Override
		public Object getItem(int position) {
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public MembersAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			if (view == null) {
				LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = mInflater.inflate(R.layout.row_two_lines, parent, false);
			}
			JsonObject member = members.get(position).getAsJsonObject();
			((TextView) view.findViewById(R.id.textView)).setText(member.get("DisplayName").getAsString());
			TextView primaryView = (TextView) view.findViewById(R.id.textView2);
			primaryView.setText(member.get("PrimarySmtpAddress").getAsString());
			view.setOnClickListener(v -> clickedMember(members.get(position).getAsJsonObject()));
			return view;
		}
	}
}
