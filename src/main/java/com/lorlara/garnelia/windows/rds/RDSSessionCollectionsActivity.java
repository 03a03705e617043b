/*
 * Lists session collections and opens the matching detail screen when a row is tapped. onCreate
 * starts two independent loads, one for collections and one for virtual desktops, through
 * refreshCollections, and swipe-to-refresh is wired to a LoadCollectionsRefreshListener. The list
 * is filled only by updateList, which needs both allCollections and filteredCollections to be set.
 * Virtual desktop rows open RDSVirtualDesktopCollectionActivity, and other rows open
 * RDSSessionCollectionActivity.
 */
package com.lorlara.garnelia.windows.rds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.utils.BaseListAdapter;
import com.lorlara.garnelia.windows.WindowsApi;

public class RDSSessionCollectionsActivity extends BaseActivity {

    SessionCollectionsAdapter listAdapter;
    WindowsApi windowsApi;

    /**
     * Both arrays start null; updateList shows nothing until each has been assigned.
     */
    JsonArray filteredCollections;
    JsonArray allCollections;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Two loads run separately, so the list can be filled only after both arrays exist; whichever
     * assignment comes first, this returns early until the other one is also set.
     */
    public void updateList(){
        if(this.allCollections == null) return;
        if(this.filteredCollections == null) return;

        // The filtered array wins only when it has entries: an empty filtered array with three
        // collections in allCollections shows those three. After either branch, the loading
        // indicator is hidden.
        if(this.filteredCollections.size() > 0)
        {
            listAdapter.setItems(this.filteredCollections);
        }else{
            listAdapter.setItems(this.allCollections);
        }

        this.showLoading(false);
    }

    public void loadCollections(){
        AppUtils.runAsync(new LoadCollectionsTask(this));
    }

    public void loadVirtualDesktops(){
        AppUtils.runAsync(new LoadVirtualDesktopsTask(this));
    }

    /**
     * Starts both loads without waiting for either one; updateList is the point where their
     * results come together.
     */
    public void refreshCollections(){
        this.loadCollections();
        this.loadVirtualDesktops();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refresh_listview);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        this.windowsApi = (WindowsApi)intent.getSerializableExtra("windowsAPI");

        this.listAdapter = new SessionCollectionsAdapter(this, R.id.listView);

        this.refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        // The listener gets this activity, which owns refreshCollections and the two load methods.
        this.refreshLayout.setOnRefreshListener(new LoadCollectionsRefreshListener(this));

        this.refreshCollections();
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

    class SessionCollectionsAdapter extends BaseListAdapter
    {
        public SessionCollectionsAdapter(Activity activity, int listViewId)
        {
            super(activity, listViewId);
            this.rowLayout = R.layout.row_one_line;
        }

        @Override
        public void onItemClick(int index, JsonObject item)
        {
            Intent intent;

            // The screen is chosen by a substring match: any "ToString" value containing
            // "VirtualDesktop" opens the virtual desktop screen, and every other value opens the
            // session collection screen. "ToString" must be present.
            if(item.get("ToString").getAsString().contains("VirtualDesktop"))
            {
                intent = new Intent(RDSSessionCollectionsActivity.this, RDSVirtualDesktopCollectionActivity.class);
            }else{
                intent = new Intent(RDSSessionCollectionsActivity.this, RDSSessionCollectionActivity.class);
            }

            intent.putExtra("windowsAPI", RDSSessionCollectionsActivity.this.windowsApi);
            // The row is sent as JSON text, which the target screen parses back with JsonParser.
            intent.putExtra("sessionCollection", item.toString());
            // Started for a result with request code 99, so a result returned from the detail
            // screen comes back to this activity under that code.
            RDSSessionCollectionsActivity.this.startActivityForResult(intent, 99);
        }

        @Override
        public void bindView(int index, JsonObject item, View view)
        {
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(item.get("CollectionName").getAsString());

            ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.rds_collection);
        }
    }
}
