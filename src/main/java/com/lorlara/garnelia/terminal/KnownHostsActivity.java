/*
 * Manages the known-host entries kept in the "GarneLiaPrefs" shared preferences. loadHosts
 * collects the matching keys into hosts and sets a new HostAdapter on the list. The adapter reads
 * hosts through the outer instance on every call. Deleting one entry, or all of them, goes through
 * confirmation dialogs whose DELETE buttons use DeleteHostListener or ClearHostsListener.
 */
package com.lorlara.garnelia.terminal;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.Prefs;
import com.lorlara.garnelia.R;

import java.util.Iterator;
import java.util.Vector;

/**
 * Lists the keys in "GarneLiaPrefs" that start with "knownhost_", showing each one's host part
 * next to its stored value.
 */
public class KnownHostsActivity extends BaseActivity {
    /**
     * Holds the full preference keys, prefix included, which are passed on to the delete
     * listeners.
     */
    Vector hosts;

    class HostAdapter extends BaseAdapter {
        private Context context;

        public HostAdapter(Context c) {
            this.context = c;
        }

        public int getCount() {
            return hosts.size();
        }

        public Object getItem(int index) {
            return hosts.elementAt(index);
        }

        public long getItemId(int index) {
            return index;
        }

        public View getView(int index, View view, ViewGroup group) {
            if (view == null) {
                // Recycled rows are rebound every time, including a fresh delete listener, so no
                // row keeps an earlier key.
                view = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.row_knownhost, null);
            }
            String key = (String) hosts.elementAt(index);
            String str = Prefs.a(key, (String) null);
            // substring(10) strips the "knownhost_" prefix
            ((TextView) view.findViewById(R.id.text1)).setText(key.substring(10));
            ((TextView) view.findViewById(R.id.text2)).setText(str);
            ((Button) view.findViewById(R.id.buttonDelete)).setOnClickListener(new RowDeleteListener(this, key));
            return view;
        }
    }

    public void confirmDelete(final String key) {
        // The message strips the 10-character prefix, and CANCEL has no listener, so it only
        // closes the dialog.
        new AlertDialog.Builder(this).setMessage("Are you sure you want to delete '" + key.substring(10) + "'?").setPositiveButton("DELETE", new DeleteHostListener(this, key)).setNegativeButton("CANCEL", null).show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
    }

    public void loadHosts() {
        this.hosts = new Vector();
        // Mode 0 is MODE_PRIVATE. getAll gives no ordering guarantee, so rows appear unsorted.
        Iterator<String> i = getSharedPreferences("GarneLiaPrefs", 0).getAll().keySet().iterator();
        while (i.hasNext()) {
            String key = i.next();
            if (key.startsWith("knownhost_")) {
                hosts.add(key);
            }
        }
        ((ListView) findViewById(R.id.listView)).setAdapter(new HostAdapter(this));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView((int) R.layout.activity_knownhosts);
        d();
        loadHosts();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.known_hosts, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear:
                new AlertDialog.Builder(this).setMessage("Are you sure you want to delete all the known hosts'?").setPositiveButton("DELETE", new ClearHostsListener(this)).setNegativeButton("CANCEL", null).show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
