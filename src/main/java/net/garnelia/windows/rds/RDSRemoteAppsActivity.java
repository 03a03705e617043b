/*
 * Lists the RemoteApp programs published in one RDS session collection, with each row showing a
 * display name and an icon decoded from base64. The WindowsAPI arrives as a serializable extra and
 * the collection as a JSON string extra. refresh runs once on creation and again on each swipe; it
 * sends Get-RDRemoteApp for the collection's name, sorts the rows by DisplayName and hands them to
 * the adapter, whose updateView draws each row.
 */
package net.garnelia.windows.rds;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.JsonArrayListAdapter;
import net.garnelia.windows.WindowsAPI;

public class RDSRemoteAppsActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    private JsonObject sessionCollection;
    private RemoteAppsListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rds_remote_apps);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");
        // The adapter is created before the first refresh because the background work writes its
        // results into it.
        adapter = new RemoteAppsListAdapter(this, R.id.listView);
        // The extra must hold a JSON object, since any other JSON value makes this cast throw.
        sessionCollection = (JsonObject) JsonParser.parseString(intent.getStringExtra("sessionCollection"));

        SwipeRefreshLayout swipeLayout = findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The collection name goes through WindowsAPI.escapePSArg instead of being
                    // joined raw into the PowerShell command text.
                    String command = "Get-RDRemoteApp -CollectionName "+ WindowsAPI.escapePSArg(sessionCollection.get("CollectionName").getAsString());
                    JsonArray json = windowsAPI.sendRDSCommand(command);
                    ITmanUtils.sort(json, "DisplayName");
                    ITmanUtils.log(json);
                    // The empty-state label is changed on the UI thread: with 0 rows it becomes
                    // VISIBLE, and with 3 rows it becomes GONE.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            findViewById(R.id.textNoApps).setVisibility(json.size() == 0 ? View.VISIBLE : View.GONE);
                        }
                    });
                    adapter.setItems(json);
                    // The refreshing state is cleared only on success; on failure the catch
                    // finishes the activity instead.
                    setRefreshing(false);
                } catch (Exception e) {showMessageAndFinish(e);}
            }
        });
    }

    /**
     * Uses the one-line row layout, which must contain textView and imageView; rowId is set after
     * the super constructor so that it replaces the base value.
     */
    public class RemoteAppsListAdapter extends JsonArrayListAdapter {
        public RemoteAppsListAdapter(Activity activity, int listViewId) {
            super(activity, listViewId);
            rowId = R.layout.row_one_line;
        }

        @Override
        public void updateView(int pos, JsonObject item, View view) {
            ((TextView)view.findViewById(R.id.textView)).setText(item.get("DisplayName").getAsString());

            // IconContents holds base64 text of the image bytes, decoded here with NO_WRAP.
            byte[] imageBytes = Base64.decode(item.get("IconContents").getAsString(), Base64.NO_WRAP);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            // 40 dp is converted to pixels for the current screen, so at density 2.0 it becomes 80
            // px. Each icon is then forced to an 80×80 square without filtering, whatever its
            // original aspect ratio.
            int dpSize = (int) ITmanUtils.convertDpToPixel(40, RDSRemoteAppsActivity.this);
            bitmap = Bitmap.createScaledBitmap(bitmap, dpSize, dpSize, false);
            ((ImageView)view.findViewById(R.id.imageView)).setImageBitmap(bitmap);
        }

        /**
         * Tapping a row does nothing.
         */
        @Override
        public void onClick(int pos, JsonObject item) {}
    }
}
