/*
 * Lists broker machines, narrowed by the optional machineCatalog and deliveryGroup extras on the
 * host activity's intent, and opens XenAppMachineActivity for a tapped machine. refresh builds a
 * Get-BrokerMachine command from whichever filters are present and runs it in the background. It
 * then swaps the result into the shared machines field on the UI thread for the adapter to draw.
 * refresh is public so the host activity can reload the list after adding a machine, and it also
 * runs when a machine screen closes with RESULT_OK.
 */
package net.garnelia.windows.xenapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class XenAppMachinesFragment extends Fragment {

  private WindowsAPI windowsAPI;
  private JsonArray machines;
  private JsonObject machineCatalog;
  private JsonObject deliveryGroup;
  private XenAppMachinesAdapter adapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_xen_app_machines, container, false);

    Intent intent = getActivity().getIntent();
    windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
    // Each filter is optional. With neither extra present, the command lists every machine.
    if (intent.hasExtra("machineCatalog")) {
      machineCatalog = (JsonObject) JsonParser.parseString(intent.getStringExtra("machineCatalog"));
    }
    if (intent.hasExtra("deliveryGroup")) {
      deliveryGroup = (JsonObject) JsonParser.parseString(intent.getStringExtra("deliveryGroup"));
    }

    adapter = new XenAppMachinesAdapter(getActivity());
    ((ListView) view.findViewById(R.id.listView)).setAdapter(adapter);

    ((BaseActivity) getActivity()).showStatus(getString(R.string.loading), true);
    refresh();

    return view;
  }

  public void refresh() {
    ITmanUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        try {
          // For example, a catalog with Uid 5 and no group gives "Get-BrokerMachine -CatalogUid
          // 5". With both extras present, both parameters are appended.
          String script = "Get-BrokerMachine";
          if (machineCatalog != null) {
            script += " -CatalogUid " + machineCatalog.get("Uid").getAsInt();
          }
          if (deliveryGroup != null) {
            script += " -DesktopGroupUid " + deliveryGroup.get("Uid").getAsInt();
          }
          final JsonArray result = windowsAPI.sendPowershellCommandRaw(script, "Citrix.Broker.Admin.V2", null);
          ((BaseActivity) getActivity()).hideStatus();
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // The array is assigned on the UI thread, right before notifying, so the adapter
              // never sees a count that doesn't match its data.
              machines = result;
              adapter.notifyDataSetChanged();
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
          // getActivity is null once the fragment is detached, and then the error is only printed.
          if (getActivity() != null) {
            ((BaseActivity) getActivity()).showMessageAndFinish(e);
          }
        }
      }
    });
  }

  public class XenAppMachinesAdapter extends BaseAdapter {

    private final Context context;

    public XenAppMachinesAdapter(Context context) {
      this.context = context;
    }

    @Override
    public int getCount() {
      // A null array counts as zero rows until the first load completes.
      return machines == null ? 0 : machines.size();
    }

    @Override
    public Object getItem(int position) {
      return machines.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.row_one_line, parent, false);
      }

      JsonObject machine = machines.get(position).getAsJsonObject();
      ((TextView) convertView.findViewById(R.id.textView)).setText(machine.get("MachineName").getAsString());
      ((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.drawable.citrix_machinecatalog);

      // The listener is set again on every bind, so a recycled row opens the machine at its
      // current position.
      convertView.setOnClickListener(view -> {
        Intent intent = new Intent(getActivity(), XenAppMachineActivity.class);
        intent.putExtra("machine", machines.get(position).getAsJsonObject().toString());
        intent.putExtra("windowsAPI", windowsAPI);
        ((BaseActivity) getActivity()).launchActivity(intent, Activity.RESULT_OK, new Runnable() {
          @Override
          public void run() {
            refresh();
          }
        });
      });

      return convertView;
    }

  }

}
