/*
 * Hosts a MonitorListFragment for one monitor group passed as JSON in the "group" extra, titled
 * with the group's name. On first creation it adds the fragment under tag "fragment1" into a new
 * horizontal LinearLayout placed inside the layout's linearLayout container; on re-creation it
 * reuses the tagged fragment and hands it the group again. The options menu offers three sort
 * modes, stored as 0 to 2 under "MonitorSort", and an Edit action, all forwarded to the fragment,
 * as is the add-monitor button.
 */
package net.garnelia.monitoring;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;

public class MonitorGroupActivity extends BaseActivity {

    /**
     * Assigned on both paths through onCreate, so the click and menu handlers can call it.
     */
    private MonitorListFragment monitorListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_group);

        Intent intent = getIntent();
        // The cast throws ClassCastException if the extra is valid JSON but not an object.
        JsonObject parentGroup = (JsonObject) JsonParser.parseString(intent.getStringExtra("group"));

        setTitle(parentGroup.get("name").getAsString());

        monitorListFragment = (MonitorListFragment) getSupportFragmentManager().findFragmentByTag("fragment1");
        if (monitorListFragment != null) {
            // A fragment restored from saved state does not keep its group, so give it again.
            monitorListFragment.parentGroup = parentGroup;
            return;
        }

        monitorListFragment = new MonitorListFragment();
        monitorListFragment.parentGroup = parentGroup;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setId(R.id.linearLayout);

        // commit is asynchronous, so the fragment attaches after the layout below has been added
        // to its parent.
        transaction.add(layout.getId(), monitorListFragment, "fragment1");
        transaction.commit();

        // The lookup runs before addView, so it finds the container from the content view, not the
        // new layout with the same id.
        LinearLayout parent = findViewById(R.id.linearLayout);
        parent.addView(layout);
    }

    public void clickAddMonitor(View view) {
        monitorListFragment.clickAddMonitor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SubMenu subMenu = menu.addSubMenu("Sort");
        subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        subMenu.setIcon(R.drawable.action_sort);

        // 0 is manual, 1 by name, 2 by type; only the current mode is made checkable and checked.
        int sort = ITmanUtils.parseInt(LocalSettings.getString("MonitorSort", "0"));
        subMenu.add(1, 1, 1, "Sort Manual").setCheckable(sort == 0).setChecked(sort == 0);
        subMenu.add(1, 2, 2, "Sort by Name").setCheckable(sort == 1).setChecked(sort == 1);
        subMenu.add(1, 3, 3, "Sort by Type").setCheckable(sort == 2).setChecked(sort == 2);

        // Edit has item id 1 like "Sort Manual", so only its group id 2 tells them apart.
        MenuItem item = menu.add(2, 1, 1, "Edit");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.action_edit);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The group is checked first because item ids overlap between the two groups.
        if (item.getGroupId() == 2)
        {
            if (item.getItemId() == 1) monitorListFragment.changeToMultiEditMode();
        }
        else if (item.getItemId() > 0 && item.getItemId() <= 3)
        {
            // Item ids 1 to 3 are stored as 0 to 2, e.g. "Sort by Type" stores "2", which is read
            // back and applied.
            LocalSettings.setString("MonitorSort", (item.getItemId() - 1)+"");
            monitorListFragment.doSort(ITmanUtils.parseInt(LocalSettings.getString("MonitorSort", "0")));
            // Rebuilds the menu so the check mark moves to the new mode.
            invalidateOptionsMenu();
            setResult(88);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the menu whenever the screen becomes visible, so the checked sort matches the
        // stored value.
        invalidateOptionsMenu();
    }
}
