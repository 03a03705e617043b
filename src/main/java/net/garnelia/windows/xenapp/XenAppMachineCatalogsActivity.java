/*
 * Lists the broker's machine catalogs from Get-BrokerCatalog and opens XenAppMachinesActivity for
 * the tapped one. A shared machineCatalogs field links the background loader to the adapter:
 * refresh fetches off the UI thread, then swaps the array in and notifies the adapter on the UI
 * thread. The same refresh runs on first load and when the opened catalog screen returns its
 * result.
 */
package net.garnelia.windows.xenapp;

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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class XenAppMachineCatalogsActivity extends BaseActivity {

  private WindowsAPI windowsAPI;
  /**
   * This stays null until the first load completes. The adapter's getCount treats null as an empty
   * list.
   */
  private JsonArray machineCatalogs;
  private XenAppMachineCatalogsAdapter adapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_xen_app_machine_catalogs);

    windowsAPI = (WindowsAPI) getIntent().getSerializableExtra("windowsAPI");

    adapter = new XenAppMachineCatalogsAdapter(this);
    ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
    ((ListView) findViewById(R.id.listView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(XenAppMachineCatalogsActivity.this, XenAppMachinesActivity.class);
        // The catalog is passed as JSON text, and the catalog screen parses it back.
        intent.putExtra("machineCatalog", machineCatalogs.get(position).getAsJsonObject().toString());
        intent.putExtra("windowsAPI", windowsAPI);
        // RESULT_OK is the code the catalog screen sets after deleting a catalog, so the list
        // reloads only in that case.
        launchActivity(intent, RESULT_OK, new Runnable() {
          @Override
          public void run() {
            refresh();
          }
        });
      }
    });

    showStatus(getString(R.string.loading), true);
    refresh();
  }

  public void refresh() {
    ITmanUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        try {
          // This is fetched on the background thread and assigned on the UI thread, just before
          // notifyDataSetChanged runs.
          final JsonArray result = windowsAPI.sendPowershellCommandRaw("Get-BrokerCatalog", "Citrix.Broker.Admin.V2", null);
          // The loading status is hidden before the new rows are posted.
          hideStatus();
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              machineCatalogs = result;
              adapter.notifyDataSetChanged();
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
          // Any failure, such as the command throwing, closes the screen after showing the error.
          showMessageAndFinish(e);
        }
      }
    });
  }

  public class XenAppMachineCatalogsAdapter extends BaseAdapter {

    private final Context context;

    public XenAppMachineCatalogsAdapter(Context context) {
      this.context = context;
    }

    @Override
    public int getCount() {
      // A null array counts as zero rows, so the list can render before refresh has finished.
      return machineCatalogs == null ? 0 : machineCatalogs.size();
    }

    @Override
    public Object getItem(int position) {
      return machineCatalogs.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The row position doubles as the id because catalogs carry no id used here.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      // Recycled rows are reused and only inflated when there is none to reuse.
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.row_two_lines, parent, false);
      }

      // The row reads Name and AllocationType directly, so both must be present and non-null in
      // each catalog object.
      JsonObject machineCatalog = machineCatalogs.get(position).getAsJsonObject();
      ((TextView) convertView.findViewById(R.id.textView)).setText(machineCatalog.get("Name").getAsString());
      TextView nameView = (TextView) convertView.findViewById(R.id.textView2);
      nameView.setText("Allocation Type: " + machineCatalog.get("AllocationType").getAsString());

      ((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.drawable.citrix_machinecatalog);

      return convertView;
    }

  }


}
