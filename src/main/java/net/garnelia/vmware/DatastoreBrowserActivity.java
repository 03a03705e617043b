package net.garnelia.vmware;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.RecyclerViewHolder;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * The files of one folder of a datastore, as its HostDatastoreBrowser finds them. A folder opens
 * another browser one level down; a file shows its details.
 */
public class DatastoreBrowserActivity extends BaseVMwareActivity {
	private static final Namespace XSI = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

	private String browser, datastore, path, datastoreId;
	private Adapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recyclerview);
		setupActionBar();

		refreshTimeInMS = -1;
		Intent intent = getIntent();
		vmware = (VMwareAPI) intent.getSerializableExtra("vmware");
		browser = intent.getStringExtra("browser");
		datastore = intent.getStringExtra("datastore");
		path = intent.getStringExtra("path");
		datastoreId = intent.getStringExtra("datastoreId");
		setTitle("[" + datastore + "] " + path);

		adapter = new Adapter(this);
		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		recyclerView.setAdapter(adapter);

		showStatus(getString(R.string.loading));
		forceRefresh();
	}

	@Override
	public void refresh() {
		try {
			// The search task's result holds one file element per entry of the folder.
			Element result = vmware.queryFiles(browser, "[" + datastore + "] " + path);
			Element[] files = VMwareAPI.elementsForName(VMwareAPI.elementForName(result, "val"), "file");
			runOnUiThread(() -> adapter.setFiles(files == null ? new Element[0] : files));
			hideStatus();
		} catch (Exception e) {
			showMessageAndFinish(getString(R.string.error, VMwareException.getFormatedMessage(e)));
		}
	}

	public static class Adapter extends RecyclerView.Adapter<RecyclerViewHolder> {
		private final DatastoreBrowserActivity activity;
		private Element[] files = new Element[0];

		public Adapter(DatastoreBrowserActivity activity) {
			this.activity = activity;
		}

		public void setFiles(Element[] files) {
			this.files = files;
			notifyDataSetChanged();
		}

		private Element file(String name) {
			for (Element file : files)
				if (VMwareAPI.valueForName(file, "path").equals(name)) return file;
			return null;
		}

		private static boolean isFolder(Element file) {
			return "FolderFileInfo".equals(file.getAttributeValue("type", XSI));
		}

		/** Opens the browser on the given folder of the same datastore. */
		public static void onPathClick(DatastoreBrowserActivity activity, String path, View v) {
			Intent intent = new Intent(activity, DatastoreBrowserActivity.class);
			intent.putExtra("vmware", activity.vmware);
			intent.putExtra("browser", activity.browser);
			intent.putExtra("datastore", activity.datastore);
			intent.putExtra("path", path);
			intent.putExtra("datastoreId", activity.datastoreId);
			activity.startActivity(intent);
		}

		/** Shows the type and size of a file of the folder shown. */
		public static void onEntryClick(Adapter adapter, String name, View v) {
			Element file = adapter.file(name);
			if (file == null) return;
			String type = file.getAttributeValue("type", XSI);
			new AlertDialog.Builder(adapter.activity)
				.setTitle(name)
				.setMessage("Type: " + (type == null ? "File" : type.replace("FileInfo", " File").trim())
					+ "\nSize: " + ITmanUtils.formatMem(ITmanUtils.parseLong(VMwareAPI.valueForName(file, "fileSize")))
					+ "\nPath: [" + adapter.activity.datastore + "] " + adapter.activity.path + name)
				.setPositiveButton("OK", null)
				.show();
		}

		@NonNull
		@Override
		public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new RecyclerViewHolder(activity.getLayoutInflater().inflate(R.layout.row_two_lines, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
			Element file = files[position];
			String name = VMwareAPI.valueForName(file, "path");
			boolean folder = isFolder(file);
			((TextView) holder.itemView.findViewById(R.id.textView)).setText(name);
			((TextView) holder.itemView.findViewById(R.id.textView2)).setText(folder ? "Folder" : ITmanUtils.formatMem(ITmanUtils.parseLong(VMwareAPI.valueForName(file, "fileSize"))));
			((ImageView) holder.itemView.findViewById(R.id.imageView)).setImageResource(folder ? R.drawable.win_folder : R.drawable.win_file);
			holder.itemView.setOnClickListener(v -> {
				if (folder) onPathClick(activity, activity.path + name + "/", v);
				else onEntryClick(this, name, v);
			});
		}

		@Override
		public int getItemCount() {
			return files.length;
		}
	}
}
