/*
 * Lists Exchange distribution groups through the WindowsAPI passed in the launching Intent,
 * showing either all groups or those matching a submitted search, and opens a detail or creation
 * screen from the list. Both refresh and doSearch run a PowerShell command on a background thread
 * and hand the resulting JsonArray to the UI thread. There it replaces groups, and the adapter is
 * told to redraw. Each call takes a ticket from a shared counter first, so when answers arrive out
 * of order only the newest call's answer is shown. GroupsAdapter reads groups directly, and child
 * screens that return RESULT_OK trigger a fresh refresh.
 */
package net.garnelia.windows.exchange;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicInteger;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class ExchangeGroupsActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    private GroupsAdapter adapter;
    /**
     * Rows from the last applied response. It is null until the first answer lands, and the
     * adapter then reports zero rows.
     */
    private JsonArray groups;
    /** Counts refreshes and searches; only the latest one's result is applied. */
    private final AtomicInteger requests = new AtomicInteger();

    public void doSearch(String text) {
        // The ticket is taken before the background work starts, so the UI-thread step can tell
        // whether a later refresh or search has been issued since.
        final int request = requests.incrementAndGet();
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The typed search text goes through escapePSArg before it is appended, and
                    // results come back ordered by display name.
                    final JsonArray result = windowsAPI.sendExchangeCommand("Get-DistributionGroup " +
                            "-SortBy DisplayName -Anr " + WindowsAPI.escapePSArg(text));
                    // The status is hidden even when this result is later dropped as stale.
                    hideStatus();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: a search takes ticket 1, then clearing the box calls
                            // refresh, which takes ticket 2. If the search answers last, 1 != 2
                            // and its result is dropped.
                            if (request != requests.get()) return;
                            groups = result;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure ends the screen with an error message, whether or not a newer
                    // request is pending, because the ticket check only guards the UI-thread step.
                    showMessageAndFinish(e);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_groups);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");

        adapter = new GroupsAdapter(this);
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);

        showStatus(getString(R.string.loading), true);
        // The first load lists every group with no filter.
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_exchange_groups, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting shows a status and starts a filtered fetch. Returning false leaves
                // the default submit handling to SearchView.
                showStatus("Searching...");
                doSearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box falls back to the full list. Other edits do nothing until they
                // are submitted.
                if (newText.length() == 0) refresh();
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            Intent intent = new Intent(this, ExchangeNewGroupActivity.class);
            intent.putExtra("windowsAPI", windowsAPI);
            // The list is reloaded only when the creation screen returns RESULT_OK, which
            // ExchangeNewGroupActivity sets after a successful create.
            launchActivity(intent, RESULT_OK, new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void refresh() {
        final int request = requests.incrementAndGet();
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final JsonArray result = windowsAPI.sendExchangeCommand("Get-DistributionGroup -SortBy DisplayName");
                    hideStatus();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (request != requests.get()) return;
                            groups = result;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessageAndFinish(e);
                }
            }
        });
    }

    /**
     * Adapter over the enclosing activity's groups array. It keeps no copy, so replacing groups
     * and calling notifyDataSetChanged is enough to redraw.
     */
    public class GroupsAdapter extends BaseAdapter {
        private final Context context;

        public GroupsAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return groups == null ? 0 : groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, so they change whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView;
            // A recycled row view is reused. A new one is inflated only when ListView has none to
            // offer.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row_two_lines, parent, false);
            } else rowView = convertView;

            // Each element must be an object with string DisplayName and PrimarySmtpAddress
            // fields. If a field is missing, get returns null and the following getAsString call
            // throws.
            JsonObject group = groups.get(position).getAsJsonObject();

            TextView line1View = rowView.findViewById(R.id.textView);
            line1View.setText(group.get("DisplayName").getAsString());

            TextView line2View = rowView.findViewById(R.id.textView2);
            line2View.setText(group.get("PrimarySmtpAddress").getAsString());

            // The listener is set again on every bind, because a recycled row still carries the
            // listener for the position it last showed.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ExchangeGroupsActivity.this, ExchangeGroupActivity.class);
                    // The group is read again from groups at click time and sent as JSON text, and
                    // the same windowsAPI goes along with it.
                    intent.putExtra("group", groups.get(position).getAsJsonObject().toString());
                    intent.putExtra("windowsAPI", windowsAPI);
                    // A RESULT_OK return from the detail screen reloads the whole list.
                    launchActivity(intent, RESULT_OK, new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            });
            return rowView;
        }
    }
}
