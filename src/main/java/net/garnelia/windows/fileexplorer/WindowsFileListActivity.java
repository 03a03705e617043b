/*
 * Browses one folder or drive on a remote Windows machine, listing its contents through WMI
 * queries and changing them through WMI method calls or PowerShell commands sent by the WindowsAPI
 * object from the intent. Each screen shows one folder, held in the parent JSON object, on one
 * drive. Opening a folder starts a new instance of this activity and registers loadFiles against a
 * RESULT_OK result. Network work runs on background threads, and lists are handed to adapters on
 * the UI thread. Copy and move share moveObject and movePath: the action sets the first, the
 * folder chooser sets the second, and doCopy reads both.
 */
package net.garnelia.windows.fileexplorer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.StringIconAdapter;
import net.garnelia.windows.WindowsAPI;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class WindowsFileListActivity extends BaseActivity {

	/**
	 * Read from the intent and put back into every intent this screen starts, so child screens
	 * talk to the same machine.
	 */
	WindowsAPI windowsAPI;
	/**
	 * The folder or drive this screen lists. Its Path plus FileName give the drive-relative query
	 * path, and its Name is the full path used in PowerShell commands.
	 */
	private JsonObject parent;
	/**
	 * The drive being browsed. Its Name, e.g. "C:", carries no trailing backslash and is prefixed
	 * to drive-relative paths to build full paths.
	 */
	JsonObject drive;
	/**
	 * Shared between a transfer thread and its progress poller; the poller keeps looping while
	 * this is true.
	 */
	private boolean downloading = false;
	/**
	 * In select mode there is no action bar or menu, row 0 is a placeholder for going up, and
	 * tapping a file returns it instead of showing actions.
	 */
	private boolean isFileSelect = false;

	/**
	 * Describe the local copy last handed to an external viewer and its modification time at that
	 * moment; cleanupOpenFile compares against them.
	 */
	private JsonObject openedSmbFile = null;
	private String openedFile = null;
	private long openedFileDate = 0;

	/**
	 * Created by showFolderChooser and shown by loadFolders everywhere except the root.
	 */
	Button moveUpButton;
	private WindowsFileListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);

		Intent intent = getIntent();
		// Read before setupActionBar so that picker screens never get an action bar.
		this.isFileSelect = intent.getBooleanExtra("isFileSelect", false);
		if (!isFileSelect) {
			setupActionBar();
		}

		windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
		drive = JsonParser.parseString(intent.getStringExtra("drive")).getAsJsonObject();
		parent = JsonParser.parseString(intent.getStringExtra("parent")).getAsJsonObject();
		// Name is the item's full path, so the title shows where the user is.
		setTitle(parent.get("Name").getAsString());

		ListView listView = findViewById(R.id.listView);
		adapter = new WindowsFileListAdapter(this);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long itemID) {
				// The list stays null until the first loadFiles completes, so taps before then are
				// ignored.
				if (adapter.list == null) return;
				JsonObject obj = adapter.list.get(position).getAsJsonObject();
				if (isFileSelect) {
					// Row 0 in select mode is the empty object added by loadFiles; it has no
					// ObjectClass, so it must be handled before the ObjectClass check.
					if (position == 0) {
						openParentDir(WindowsFileListActivity.this.parent);
					} else if (obj.get("ObjectClass").getAsString().equals("Win32_Directory")) {
						openDir(obj);
					} else {
						selectFileAndFinish(obj);
					}
				} else {
					if (obj != null) {
						if (obj.get("ObjectClass").getAsString().equals("Win32_Directory")) {
							openDir(obj);
						} else {
							showFileDialog(obj);
						}
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long rowId) {
				// Returning true consumes the long press, including on the placeholder row, so no
				// normal click follows it.
				if (adapter.list == null || (isFileSelect && position == 0)) return true;
				JsonObject obj = adapter.list.get(position).getAsJsonObject();
				showFileDialog(obj);
				return true;
			}
		});

		loadFiles();
	}

	/**
	 * Drives open the drive properties screen. Anything else opens the file properties screen with
	 * loadFiles registered for RESULT_OK, so a change reported there refreshes this list.
	 */
	public void properties(JsonObject file) {
		// The has check sends objects without an ObjectClass to the file properties branch instead
		// of throwing.
		if (file.has("ObjectClass") && file.get("ObjectClass").getAsString().equals("Win32_LogicalDisk")) {
			Intent intent = new Intent(this, WindowsDrivePropertiesActivity.class);
			intent.putExtra("drive", file.toString());
			intent.putExtra("windowsAPI", windowsAPI);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, WindowsFilePropertiesActivity.class);
			intent.putExtra("windowsAPI", windowsAPI);
			intent.putExtra("item", file.toString());
			launchActivity(intent, RESULT_OK, new Runnable() {
				@Override
				public void run() {
					loadFiles();
				}
			});
		}
	}

	/**
	 * The item being copied or moved. It is set before the chooser opens and read later when the
	 * user confirms a destination.
	 */
	private JsonObject moveObject;

	public void copy(JsonObject file) {
		this.moveObject = file;

		// The audit entry is written when the chooser opens, before the user picks a destination
		// or cancels.
		AuditLog.logAction("Copied File", file.get("FileName").getAsString(), "Windows File Explorer", windowsAPI.serverInfo);
		showFolderChooser(true);
	}
	public void move(JsonObject file) {
		this.moveObject = file;

		AuditLog.logAction("Moved File", file.get("FileName").getAsString(), "Windows File Explorer", windowsAPI.serverInfo);
		showFolderChooser(false);
	}
	/**
	 * The folder shown in the chooser, drive-relative with leading and trailing backslashes, e.g.
	 * "\Users\". Each navigation overwrites it, so doCopy targets the folder last shown.
	 */
	private String movePath;
	private AlertDialog folderBrowser;
	public void showFolderChooser(final boolean copy) {
		// Cleared so that the loadFolders call below titles the builder, since the dialog does not
		// exist yet.
		folderBrowser = null;
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);

		ListView listView = new ListView(this);

		// Starts in the folder containing the current one, because parent's Path excludes its own
		// FileName. A drive has no Path, so it starts at the root "\".
		loadFolders(listView, builderSingle, parent.has("Path") ? parent.get("Path").getAsString() : "\\");

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		moveUpButton = new Button(this, null, android.R.attr.borderlessButtonStyle);
		moveUpButton.setText("..");
		moveUpButton.setGravity(Gravity.LEFT);
		moveUpButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.win_folder, 0, 0, 0);
		linearLayout.addView(moveUpButton);
		// Kept hidden until loadFolders knows whether the chooser is at the root.
		moveUpButton.setVisibility(View.GONE);

		View hr = new View(this);
		hr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		hr.setBackgroundColor(Color.GRAY);
		linearLayout.addView(hr);
		linearLayout.addView(listView);

		builderSingle.setView(linearLayout);

		builderSingle.setPositiveButton(copy ? "COPY HERE" : "MOVE HERE", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Moving passes rename = true, so a move is a WMI Rename of the item to a path in
				// the chosen folder.
				doCopy(!copy, true);
			}
		});
		builderSingle.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		folderBrowser = builderSingle.show();
		// getButton only returns a button once the dialog has been shown, so this must follow
		// show().
		folderBrowser.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.garnelia_green));
	}
	/**
	 * Builds the destination from the drive name, movePath and the last segment of the source's
	 * Name. Example: source "C:\Docs\a.txt" with movePath "\Backup\" gives "C:\Backup\a.txt". It
	 * then invokes Rename or Copy on the CIM object selected by Name and Drive.
	 */
	private void doCopy(boolean rename, boolean overwrite) {
		showStatus(rename ? "Moving..." : "Copying...");
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					String oldFileName = moveObject.get("Name").getAsString();
					String oldPath = oldFileName.substring(0, oldFileName.lastIndexOf("\\") + 1);
					oldFileName = oldFileName.substring(oldFileName.lastIndexOf("\\") + 1);
					JsonObject args = new JsonObject();
					args.addProperty("FileName", drive.get("Name").getAsString() + movePath + oldFileName);
					windowsAPI.wmiCall("SELECT * FROM " + moveObject.get("ObjectClass").getAsString() + " WHERE Name=" + WindowsAPI.escapeWMIarg(moveObject.get("Name").getAsString()) + " AND Drive='" + drive.get("Name").getAsString() + "'", rename ? "Rename" : "Copy", args, "root\\cimv2");
					// Sets RESULT_OK so the screen that opened this one also refreshes when it
					// returns.
					loadFiles();
					setResult(RESULT_OK);
				} catch (Exception e) {
					hideStatus();
					// A WMI error mentioning "overlap" gets a specific message; any other error is
					// shown as is.
					if (e.getMessage().contains("overlap")) {
						showMessage("The destination folder is a subfolder of the source folder!");
					} else {
						showMessage(e);
					}
				}
			}
		});
	}
	/**
	 * Shows one loading row, then queries only Win32_Directory entries whose Path equals movePath
	 * on this drive, so files never appear in the chooser. On success it swaps in the folder list
	 * and rewires the up button and the row clicks.
	 */
	public void loadFolders(ListView listView, AlertDialog.Builder alertDialog, String movePath) {
		WindowsFileListActivity.this.movePath = movePath;
		if (folderBrowser != null) {
			folderBrowser.setTitle(movePath);
		} else {
			alertDialog.setTitle(movePath);
		}

		LoadingListAdapter adapter = new LoadingListAdapter(this, "Loading...");
		listView.setAdapter(adapter);
		// Detached so that a tap on the loading row cannot reach the previous folder list's
		// listener and index into its old array.
		listView.setOnItemClickListener(null);

		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// movePath is a parameter and the lambda reads it, while the field of the same
					// name was already set above for doCopy.
					JsonArray folders = windowsAPI.wmiQuery("Select * From Win32_Directory WHERE Path=" + WindowsAPI.escapeWMIarg(movePath) + " AND Drive='" + drive.get("Name").getAsString() + "'", "root\\cimv2");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							WindowsFileListAdapter adapter = new WindowsFileListAdapter(WindowsFileListActivity.this);
							adapter.list = folders;
							listView.setAdapter(adapter);

							if (movePath.equals("\\")) {
								moveUpButton.setVisibility(View.GONE);
							} else {
								moveUpButton.setVisibility(View.VISIBLE);
								moveUpButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Searching from length - 2 skips the trailing backslash,
										// removing the last segment. Example: "\Users\Bob\"
										// (length 11) searches from 9, finds 6, and yields
										// "\Users\"; "\Users\" yields "\".
										String newPath = movePath.substring(0, movePath.lastIndexOf("\\", movePath.length() - 2) + 1);
										loadFolders(listView, alertDialog, newPath);
									}
								});
							}

							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view,
														int position, long itemID) {
									try {
										JsonObject object = folders.get(position).getAsJsonObject();
										// Path already ends in a backslash, so "\Users\" + "Bob" +
										// "\" gives "\Users\Bob\", matching the format queried
										// above.
										String newPath = object.get("Path").getAsString() + object.get("FileName").getAsString() + "\\";
										loadFolders(listView, alertDialog, newPath);
									} catch (Exception e){
										e.printStackTrace();
									}

								}
							});
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					showMessage(e);
				}
			}
		});
	}
	/**
	 * A one-row placeholder list whose only row is the row_loading layout; getItem returns null
	 * because the row has no data.
	 */
	public class LoadingListAdapter extends BaseAdapter {
		private final Context context;

		public LoadingListAdapter(Context context, String version) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			return 1;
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
		public View getView(int position, View oldView, ViewGroup parent) {
			// Reuses a recycled row when the list supplies one, and inflates a new row only the
			// first time.
			if (oldView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				oldView = inflater.inflate(R.layout.row_loading, parent, false);
			}

			return oldView;
		}

	}

	/**
	 * Compares the local copy's current modification time with the one recorded when it went to
	 * the viewer. An unchanged copy is deleted. A changed one is kept, and a "Saving document..."
	 * status is shown and then hidden on a background thread.
	 */
	public void cleanupOpenFile() {
		if (openedFile != null) {
			try {
				File file = new File(openedFile);
				if (file.lastModified() != openedFileDate) {
					showStatus("Saving document...");
					ITmanUtils.runInBackground(new Runnable() {
						@Override
						public void run() {
							try {
								hideStatus();
							} catch (Exception e) {
								e.printStackTrace();
								showMessage(e);
							}
						}
					});
				} else {
					file.delete();
				}
			} catch (Exception e) {
				// Failures here are only logged, because this runs after the viewer returns and
				// the user has nothing to act on.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Confirms using only the last path segment of Name, then runs the WMI Delete method on the
	 * object matched by Name and Drive.
	 */
	public void delete(final JsonObject file) {
		String fileName = file.get("Name").getAsString();
		String basePath = fileName.substring(0, fileName.lastIndexOf("\\") + 1);
		fileName = fileName.substring(fileName.lastIndexOf("\\") + 1);
		confirm("Are you sure you want to delete '" + fileName + "'?", new Runnable(){
			public void run() {
				showStatus(getString(R.string.deleting));
				ITmanUtils.runInBackground(new Runnable() {
					public void run() {
						try {
							windowsAPI.wmiCall("SELECT * FROM " + file.get("ObjectClass").getAsString() + " WHERE Name=" + WindowsAPI.escapeWMIarg(file.get("Name").getAsString()) + " AND Drive='" + drive.get("Name").getAsString() + "'", "Delete", null, "root\\cimv2");
							// Deleting this folder from the menu closes this screen with RESULT_OK.
							// Deleting a file or a child folder from the list only reloads the
							// listing.
							if (file == parent) {
								setResult(RESULT_OK);
								finish();
							} else {
								loadFiles();
							}
							// Logged only after the delete call returns without throwing.
							AuditLog.logAction("Deleted File", file.get("Name").getAsString(), "Windows File Explorer", windowsAPI.serverInfo);
						} catch (Exception e) {
							showMessage(e);
						}
					}
				});
			}
		});
	}
	/**
	 * Asks for the name on a background thread; a null answer creates nothing. The new path is
	 * parent's Name, a backslash and the name, e.g. "C:" + "\" + "Logs".
	 */
	public void newFolder() {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				String name = inputDialog("New folder name:", true, false, null, 0);
				if(name != null) {
					try {
						showStatus("Creating folder...");
						// The full path goes through escapePSArg, so names containing spaces reach
						// New-Item as a single argument.
						windowsAPI.sendPowershellCommand("New-Item -ItemType directory -Path " + WindowsAPI.escapePSArg(parent.get("Name").getAsString() + "\\" + name));
						AuditLog.logAction("Created Folder", name, "Windows File Explorer", windowsAPI.serverInfo);
						loadFiles();
					} catch (Exception e) {
						showMessage(e);
					}
				}
			}
		});
	}
	public void newFile() {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				String name = inputDialog("New text file name:", true, false, null, 0);
				if(name != null) {
					showStatus("Creating file...");
					try {
						// The audit entry is written before New-Item runs, so it is recorded even
						// when creation then fails.
						AuditLog.logAction("Created File", name, "Windows File Explorer", windowsAPI.serverInfo);
						windowsAPI.sendPowershellCommand("New-Item -ItemType file -Path " + WindowsAPI.escapePSArg(parent.get("Name").getAsString() + "\\" + name));
						loadFiles();
					} catch (Exception e) {
						showMessage(e);
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything leaves picker screens with an empty menu.
		if (isFileSelect) return true;

		getMenuInflater().inflate(R.menu.windows_explorer, menu);

		// && binds tighter than ||, so either check alone marks a drive. Drives hide the items at
		// positions 2, 3 and 4 of the inflated menu.
		if (notJsonNull(parent, "ObjectClass") && parent.get("ObjectClass").getAsString().equals("Win32_LogicalDisk") || notJsonNull(parent, "FileType") && parent.get("FileType").getAsString().equals("Local Disk")) { // if drive
			menu.getItem(4).setVisible(false);
			menu.getItem(3).setVisible(false);
			menu.getItem(2).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions apply to the folder this screen shows. Properties opens without the
		// ensureSubscribed check that gates the other actions.
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
			case R.id.action_properties:
				properties(parent);
				return true;
			case R.id.action_copy:
				if (ITmanUtils.ensureSubscribed()) copy(parent);
				return true;
			case R.id.action_move:
				if (ITmanUtils.ensureSubscribed()) move(parent);
				return true;
			case R.id.action_delete:
				if (ITmanUtils.ensureSubscribed()) delete(parent);
				return true;
			case R.id.action_new_folder:
				if (ITmanUtils.ensureSubscribed()) newFolder();
				return true;
			case R.id.action_new_file:
				if (ITmanUtils.ensureSubscribed()) newFile();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Lists the folder by querying directories and then files whose Path is the folder's
	 * drive-relative path, e.g. Path "\Users\" with FileName "Bob" gives "\Users\Bob\", and a
	 * drive with no Path gives "\". Folders come first, followed by files.
	 */
	public void loadFiles() {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					String path = "\\";
					if (parent.has("Path"))
						path = parent.get("Path").getAsString() + parent.get("FileName").getAsString() + "\\";
					JsonArray ret = new JsonArray();
					JsonArray directories = windowsAPI.wmiQuery("Select * From Win32_Directory WHERE Path=" + WindowsAPI.escapeWMIarg(path) + " AND Drive='" + drive.get("Name").getAsString() + "'", "root\\cimv2");
					JsonArray files = windowsAPI.wmiQuery("Select * From Cim_DataFile WHERE Path=" + WindowsAPI.escapeWMIarg(path) + " AND Drive='" + drive.get("Name").getAsString() + "'", "root\\cimv2");
					Log.d("SQLDebug", "Select * From Win32_Directory WHERE Path=" + WindowsAPI.escapeWMIarg(path) + " AND Drive='" + drive.get("Name").getAsString() + "'");
					Log.d("SQLDebug", "Parent");
					Log.d("SQLDebug", parent.toString());
					if (isFileSelect) {
						// The empty placeholder object becomes row 0, which the click handlers
						// treat as going up.
						ret.add(new JsonObject());
					}
					ret.addAll(directories);
					ret.addAll(files);
					hideStatus();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The list is replaced on the UI thread, because the adapter must not
							// change while the ListView reads it.
							adapter.list = ret;
							adapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					// Any failure to list closes the screen, since without a listing there is
					// nothing to show.
					showMessageAndFinish(e.toString());
				}
			}
		});
	}

	/**
	 * Uses the field parent, not the parameter, to build the full path of the containing folder.
	 * Example: drive "C:" and Path "\Users\" give "C:\Users\", trimmed to "C:\Users". Path "\"
	 * trims to "C:", which matches the drive name, so the backslash is restored as "C:\".
	 */
	public void openParentDir(JsonObject parent) {
		showStatus("Loading...");
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					String path = drive.get("Name").getAsString() + WindowsFileListActivity.this.parent.get("Path").getAsString();
					path = path.substring(0, path.length() - 1);
					if (path.equalsIgnoreCase(drive.get("Name").getAsString()))
						path += "\\";
					Log.d("SQLDebug", path);
					// Takes the first match by full Name. An empty result throws at get(0), and
					// the catch below then only hides the status.
					JsonObject json = windowsAPI.wmiQuery("Select * From Win32_Directory WHERE Name=" + WindowsAPI.escapeWMIarg(path), "root\\cimv2").get(0).getAsJsonObject();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideStatus();
							Intent intent = new Intent(WindowsFileListActivity.this, WindowsFileListActivity.class);
							intent.putExtra("parent", json.toString());
							intent.putExtra("drive", drive.toString());
							intent.putExtra("windowsAPI", windowsAPI);
							intent.putExtra("isFileSelect", isFileSelect);

							// A file chosen in the opened folder is handed on to whoever opened this one.
							if (isFileSelect) launchActivity(intent, 2020);
							else launchActivity(intent, RESULT_OK, new Runnable() {
								@Override
								public void run() {
									loadFiles();
								}
							});
						}
					});
				} catch (Exception e) {
					hideStatus();
				}
			}
		});

	}
	public void selectFileAndFinish(JsonObject file) {
		// Returns the intent this screen was started with, now carrying the full path, with the
		// result code 2020 that openDir and openParentDir launch with.
		Intent returnIntent = getIntent();
		returnIntent.putExtra("selectedFilePath", file.get("Name").getAsString());
		setResult(2020, returnIntent);
		finish();
	}
	public void openDir(JsonObject dir) {
		Intent intent = new Intent(this, WindowsFileListActivity.class);
		intent.putExtra("parent", dir.toString());
		intent.putExtra("drive", drive.toString());
		intent.putExtra("windowsAPI", windowsAPI);
		intent.putExtra("isFileSelect", isFileSelect);
		// A file chosen in the opened folder is handed on to whoever opened this one.
		if (isFileSelect) launchActivity(intent, 2020);
		else launchActivity(intent, RESULT_OK, new Runnable() {
			@Override
			public void run() {
				loadFiles();
			}
		});
	}

	/**
	 * Splits Name at the last backslash into a base path and the name, and prefills the prompt
	 * with the name. Example: "C:\Docs\a.txt" renamed to "b.txt" sends FileName "C:\Docs\b.txt" to
	 * the WMI Rename method.
	 */
	public void rename(final JsonObject file) {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				String fileName = file.get("Name").getAsString();
				String basePath = fileName.substring(0, fileName.lastIndexOf("\\") + 1);
				fileName = fileName.substring(fileName.lastIndexOf("\\") + 1);
				String newName = inputDialog("New name:", true, false, fileName, 0);
				if(newName != null) {
					showStatus("Renaming...");
					try {
						JsonObject args = new JsonObject();
						args.addProperty("FileName", basePath + newName);
						windowsAPI.wmiCall("SELECT * FROM " + file.get("ObjectClass").getAsString() + " WHERE Name=" + WindowsAPI.escapeWMIarg(file.get("Name").getAsString()) + " AND Drive='" + drive.get("Name").getAsString() + "'", "Rename", args, "root\\cimv2");
						AuditLog.logAction("Renamed File", fileName, "Windows File Explorer", windowsAPI.serverInfo);
						loadFiles();
					} catch (Exception e) {
						showMessage(e);
					}
				}
			}
		});
	}
	public void openFile(JsonObject file) {
		// Lowercased so that "TXT" and "txt" both match.
		String extension = file.get("Extension").getAsString().toLowerCase();
		String type = file.get("FileType").getAsString().toLowerCase();
		// txt, ini and bat open in the app's own viewer screen. Other files whose extension is
		// jpeg, gif, jpg or png, or whose FileType mentions image or text, are downloaded and
		// handed to an external viewer.
		if ("txt".equals(extension) || "ini".equals(extension) || "bat".equals(extension)) {
			Intent intent = new Intent(this, WindowsFileOpenActivity.class);
			intent.putExtra("windowsAPI", windowsAPI);
			intent.putExtra("file", file.toString());
			launchActivity(intent, RESULT_OK, new Runnable() {
				@Override
				public void run() {
					loadFiles();
				}
			});
		} else if ("txt".equals(extension) || "ini".equals(extension) || "bat".equals(extension) ||
				"jpeg".equals(extension) || "gif".equals(extension) || "jpg".equals(extension) ||
				"png".equals(extension) || type.contains("image") || type.contains("text")) {
			openFileNative(file);
		} else {
			showMessage("Cannot open this type of file!");
		}
	}
	/**
	 * Downloads the whole file with PowerShell get-content as a byte array and saves it in
	 * app-private storage as FileName.Extension. It then shares the file through a FileProvider
	 * content URI with read permission to an ACTION_VIEW activity, and cleans up when that
	 * activity returns.
	 */
	public void openFileNative(JsonObject file) {
		showStatus("Opening...", false);
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// Progress is measured as bytes this app's UID has received since this
					// baseline.
					long tsLong = TrafficStats.getUidRxBytes(android.os.Process.myUid());

					// estimate data size going downward through socket
					final long dataSizeBytes = file.get("FileSize").getAsLong() * 13;
					downloading = true;
					ITmanUtils.runInBackground(new Runnable() {
						@Override
						public void run() {
							try {
								// Polls once a second until downloading is cleared; both the
								// success and failure paths clear it. A zero FileSize makes the
								// division throw, which ends the poller through its catch.
								while (downloading) {
									long diff = TrafficStats.getUidRxBytes(android.os.Process.myUid()) - tsLong;
									showProgressBar((int) (diff * 100 / dataSizeBytes));
									Thread.sleep(1000);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					File rootDir = getFilesDir();
					String filePath = file.get("FileName").getAsString() + "." + file.get("Extension").getAsString();
					File localFile = new File(rootDir, filePath);

					JsonArray ret = windowsAPI.sendPowershellCommandRaw("get-content -encoding byte -ReadCount 0 -path " + WindowsAPI.escapePSArg(file.get("Name").getAsString()));
					// With -ReadCount 0 the content comes back as one array, so element 0 holds
					// every byte of the file.
					JsonArray arr = ret.get(0).getAsJsonArray();
					byte[] bytes = new byte[arr.size()];
					for(int i = 0; i < bytes.length; i++) {
						// Values 0–255 are narrowed to Java's signed byte with the bits unchanged,
						// e.g. 200 becomes -56.
						bytes[i] = arr.get(i).getAsByte();
					}

					FileOutputStream fos = new FileOutputStream(localFile);
					fos.write(bytes);

					fos.flush();
					fos.close();
					downloading = false;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideStatus();
							try {
								Uri uri = FileProvider.getUriForFile(WindowsFileListActivity.this, "com.lorlara.garnelia.fileprovider", localFile);

								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

								// Recorded before the viewer starts, so cleanupOpenFile can tell
								// whether the copy changed while it was open.
								openedSmbFile = file;
								openedFile = localFile.getPath();
								openedFileDate = localFile.lastModified();

								launchActivity(intent, new OnActivityResult() {
									@Override
									public void onActivityResult(int requestCode, Intent data) {
										cleanupOpenFile();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								showMessage(e);
								cleanupOpenFile();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					downloading = false;
					hideStatus();
					showMessage(e);
				}
			}
		});
	}
	/**
	 * Without the write permission, this only requests it and returns; the user has to choose
	 * Download again. On Android 10 and later the file is inserted through MediaStore Downloads,
	 * and on older versions it is written straight to the public Downloads directory.
	 */
	public void downloadFile(final JsonObject file) {
		int permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		} else {
			showStatus("Downloading...", false);
			ITmanUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						long tsLong = TrafficStats.getUidRxBytes(android.os.Process.myUid());

						// estimate data size going downward through socket
						final long dataSizeBytes = file.get("FileSize").getAsLong() * 13;
						downloading = true;
						ITmanUtils.runInBackground(new Runnable() {
							@Override
							public void run() {
								try {
									while (downloading) {
										long diff = TrafficStats.getUidRxBytes(android.os.Process.myUid()) - tsLong;
										showProgressBar((int) (diff * 100 / dataSizeBytes));
										Thread.sleep(1000);
									}
								} catch (Exception e) {
								}
							}
						});

						System.out.println("before:" + TrafficStats.getTotalRxBytes());

						File rootDir = getBaseContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
						String fileName = file.get("FileName").getAsString() + "." + file.get("Extension").getAsString();

						// Logged before the transfer, so a failed download is still recorded.
						AuditLog.logAction("Downloaded File", file.get("FileName").getAsString(), "Windows File Explorer", windowsAPI.serverInfo);

						JsonArray ret = windowsAPI.sendPowershellCommandRaw("get-content -encoding byte -ReadCount 0 -path " + WindowsAPI.escapePSArg(file.get("Name").getAsString()));
						JsonArray arr = ret.get(0).getAsJsonArray();
						byte[] bytes = new byte[arr.size()];
						for (int j = 0; j < bytes.length; j++) {
							bytes[j] = arr.get(j).getAsByte();
						}

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
							values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

							Uri fileUri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
							OutputStream out = getBaseContext().getContentResolver().openOutputStream(fileUri);
							try {
								out.write(bytes);
								out.flush();
							} finally {
								out.close();
							}
						} else {
							String rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
							File portableFile = new File(rootPath, fileName);
							OutputStream out = new FileOutputStream(portableFile);
							try {
								out.write(bytes);
								out.flush();
							} finally {
								out.close();
							}
						}

						downloading = false;
						hideStatus();
						showMessage("File has been downloaded to your Downloads folder.");
					} catch (Exception e) {
						e.printStackTrace();
						downloading = false;
						hideStatus();
						showMessage(e);
					}
				}
			});
		}
	}
	/**
	 * Builds the action list from the item's kind. Example: a png file gets all 7 actions, and a
	 * folder whose type is neither image nor text gets 5. Clicks are dispatched by label rather
	 * than position, so the order in the array can change freely.
	 */
	public void showFileDialog(final JsonObject file) {
		final String[] choices;
		final int[] icons;

		final boolean isDir = file.get("ObjectClass").getAsString().equals("Win32_Directory");
		String extension = file.get("Extension").getAsString().toLowerCase();
		String type = file.get("FileType").getAsString().toLowerCase();
		boolean fileCanBeOpened = "txt".equals(extension) || "ini".equals(extension) || "bat".equals(extension) ||
				"jpeg".equals(extension) || "gif".equals(extension) || "jpg".equals(extension) ||
				"png".equals(extension) || type.contains("image") || type.contains("text");

		// The base 5 are Properties, Copy, Move, Rename and Delete; Download is added for files
		// and Open for openable types.
		choices = new String[5 + (!isDir ? 1 : 0) + (fileCanBeOpened ? 1 : 0)];
		icons = new int[choices.length];

		int currentOption = 0;
		if (fileCanBeOpened) {
			choices[currentOption] = "Open"; icons[currentOption] = WindowsFileListAdapter.getImageForFile(file);
			currentOption++;
		}
		if (!isDir) {
			choices[currentOption] = "Download"; icons[currentOption] = R.drawable.fileexplorer_downloadaction;
			currentOption++;
		}
		choices[currentOption] = "Properties"; icons[currentOption] = R.drawable.fileexplorer_propertiesaction;
		currentOption++;
		choices[currentOption] = "Copy"; icons[currentOption] = R.drawable.fileexplorer_copytoaction;
		currentOption++;
		choices[currentOption] = "Move"; icons[currentOption] = R.drawable.fileexplorer_moveaction;
		currentOption++;
		choices[currentOption] = "Rename"; icons[currentOption] = R.drawable.fileexplorer_renameaction;
		currentOption++;
		choices[currentOption] = "Delete"; icons[currentOption] = R.drawable.fileexplorer_deleteaction;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Action - " + file.get("Name").getAsString());
		builder.setAdapter(new StringIconAdapter(getBaseContext(), choices, icons), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (choices[which].equals("Open") && ITmanUtils.ensureSubscribed()) {
					if (isDir) {
						openDir(file);
					} else {
						// Files over 1024 * 1024 = 1,048,576 bytes are refused for opening and
						// downloading. Folders open without this size check.
						if (file.get("FileSize").getAsDouble() > 1024 * 1024) {
							showMessage("The file is too large to open.");
							return;
						} else {
							openFile(file);
						}
					}
				}
				if (choices[which].equals("Download")) {
					if (file.get("FileSize").getAsDouble() > 1024 * 1024) {
						showMessage("The file is too large to download.");
						return;
					} else if (ITmanUtils.ensureSubscribed()) {
						downloadFile(file);
					}
				}
				if (choices[which].equals("Properties")) {
					properties(file);
				}
				if (choices[which].equals("Copy") && ITmanUtils.ensureSubscribed()) {
					copy(file);
				}
				if (choices[which].equals("Move") && ITmanUtils.ensureSubscribed()) {
					move(file);
				}
				if (choices[which].equals("Rename") && ITmanUtils.ensureSubscribed()) {
					rename(file);
				}
				if (choices[which].equals("Delete") && ITmanUtils.ensureSubscribed()) {
					delete(file);
				}
			}
		});
		builder.show();
	}
}
