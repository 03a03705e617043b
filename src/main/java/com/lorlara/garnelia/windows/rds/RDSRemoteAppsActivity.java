/*
 * Lists the entries of one collection as rows, each showing a "DisplayName" and an icon decoded
 * from base64 "IconContents". onCreate reads the WindowsApi and the collection JSON from the
 * intent, then binds a RemoteAppsAdapter to R.id.listView. It hooks swipe-to-refresh to a
 * LoadRemoteAppsRefreshListener and starts a LoadRemoteAppsTask. Both the listener and the task
 * are built around this activity. Tapping a row does nothing.
 */
package com.lorlara.garnelia.windows.rds;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.utils.BaseListAdapter;
import com.lorlara.garnelia.windows.WindowsApi;

public class RDSRemoteAppsActivity extends BaseActivity {

    WindowsApi windowsApi;
    RemoteAppsAdapter listAdapter;

    JsonObject sessionCollection;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Used both for the first load in onCreate and by whatever reloads the list; each call hands a
     * new LoadRemoteAppsTask to AppUtils.runAsync.
     */
    public void loadRemoteApps(){
        AppUtils.runAsync(new LoadRemoteAppsTask(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rds_remote_apps);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        this.windowsApi = (WindowsApi)intent.getSerializableExtra("windowsAPI");
        this.listAdapter = new RemoteAppsAdapter(this, R.id.listView);

        // The intent must carry "sessionCollection" as the text of a JSON object, as
        // RDSSessionCollectionActivity.openRemoteApps supplies; text that parses to an array or
        // primitive makes this cast throw ClassCastException.
        this.sessionCollection = (JsonObject)new JsonParser().parse(intent.getStringExtra("sessionCollection"));

        this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        // The listener is given this activity, which owns loadRemoteApps, so a pull gesture has a
        // way back to reloading.
        this.swipeRefreshLayout.setOnRefreshListener(new LoadRemoteAppsRefreshListener(this));

        this.loadRemoteApps();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        if(id == android.R.id.home)
        {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    class RemoteAppsAdapter extends BaseListAdapter
    {
        /**
         * Swaps the adapter's row layout for the one-line layout, which must contain the textView
         * and imageView ids that bindView looks up.
         */
        public RemoteAppsAdapter(Activity activity, int listViewId)
        {
            super(activity, listViewId);
            this.rowLayout = R.layout.row_one_line;
        }

        @Override
        public void onItemClick(int index, JsonObject item) {

        }

        @Override
        public void bindView(int index, JsonObject item, View view)
        {
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(item.get("DisplayName").getAsString());

            ImageView imageView = (ImageView)view.findViewById(R.id.imageView);

            String imageData = item.get("IconContents").getAsString();
            // NO_WRAP only changes how line breaks are handled; the icon text still has to use the
            // standard base64 alphabet.
            byte[] data = Base64.decode(imageData, Base64.NO_WRAP);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Scale the image
            int dimension = (int) AppUtils.dpToPx(40.0F, RDSRemoteAppsActivity.this);

            // Both sides are set to the same pixel size, so non-square icons are stretched to a
            // square; the false flag turns off filtering when resizing. A new bitmap is decoded
            // and scaled on every bind.
            bitmap = Bitmap.createScaledBitmap(bitmap, dimension, dimension, false);

            imageView.setImageBitmap(bitmap);
        }
    }
}
