/*
 * Turns raw WHOIS text into a sectioned list. parseData splits "key: value" lines into a map of
 * lower-cased keys and collects the name servers. It then picks the registrar, date and contact
 * fields and works out how many rows each section needs. WhoisListAdapter maps each list position
 * back to a section by subtracting section sizes, then builds a title row or a value row. The
 * fragment and adapter share the picked fields and counters; parseData posts its work to the host
 * activity's UI thread, so the adapter made in onCreateView must exist by the time that work runs.
 * The key map and name-server list are kept between calls, so later data merges with earlier
 * results.
 */
package net.garnelia.tools;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import net.garnelia.R;

public class WhoisParsedFragment extends Fragment
{
    /**
     * Must be set before parseData runs (onCreateView takes the host activity when it is not set);
     * it supplies the adapter context, the UI thread and the hostname row.
     */
    public WhoisResultsActivity whoisResultsActivity;
    private WhoisListAdapter listAdapter;
    /**
     * Every lower-cased key seen so far, with its last value; a repeated key overwrites the
     * earlier value.
     */
    private HashMap<String,String> parsed = new HashMap<>();
    /**
     * Each holds the value picked for one row and stays null when its key never appeared; the
     * adapter uses these nulls to decide which label each row shows.
     */
    private String registrar, whoisServer, status, expiry, registered, updated,
            registrant, technical, admin, billing;
    /**
     * Lower-cased name servers in first-seen order, with duplicates dropped.
     */
    private ArrayList<String> nameServers = new ArrayList<>();
    /**
     * count is the total row count the adapter reports. The other three are the number of filled
     * fields in the registrar section (0 to 3), the dates section (0 to 3) and the contacts
     * section (0 to 4).
     */
    private int count, registrarCount, datesCount, contactsCount;

    public WhoisParsedFragment()
    {
        // count keeps its default of zero, so the list is empty until parseData has run.
        registrarCount = datesCount = contactsCount = 0;
    }

    /**
     * Returns the index of the first character that is not a space, for example 3 for "   ns1". An
     * empty line or a line of only spaces gives 0, and a tab counts as a non-space.
     */
    public int getInset(String line)
    {
        for (int i = 0; i < line.length(); i++)
            if (line.charAt(i) != ' ')
                return i;
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View viewHierarchy = inflater.inflate(R.layout.fragment_whois_parsed, container, false);

        // A fragment restored after the screen was rebuilt takes the host activity, which then
        // updates this fragment.
        if (whoisResultsActivity == null) {
            whoisResultsActivity = (WhoisResultsActivity) getActivity();
            whoisResultsActivity.parsedFragment = this;
        }
        // The adapter uses the host activity as its context for inflating rows.
        listAdapter = new WhoisListAdapter(whoisResultsActivity);
        ((ListView) viewHierarchy.findViewById(R.id.whoisParsedList)).setAdapter(listAdapter);

        return viewHierarchy;
    }

    /**
     * The lock covers only the posting of the work. The parsing runs later on the UI thread, so
     * the shared fields and the adapter notification are all updated there.
     */
    public synchronized void parseData(final String data) {
        whoisResultsActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String[] lines = data.split("\n");
                for (int i = 0; i < lines.length; ++i) {
                    String line = lines[i];
                    if (!line.contains(":"))
                        continue;

                    // Only the first colon splits key from value, so a value such as a timestamp
                    // keeps its own colons.
                    String key = line.substring(0, line.indexOf(":")).trim();
                    String value = line.substring(line.indexOf(":") + 1).trim();
                    if (value.equals("")) {
                        // value continues on the following indented lines
                        StringBuilder pieces = new StringBuilder();
                        // A following line belongs to this key while its inset is at least the key
                        // line's inset. Leading blank lines are skipped; the first blank line
                        // after some content, or a less indented line, ends the value. Example: a
                        // key at inset 0 followed by "  ns1.example.com", "  ns2.example.com" and
                        // a blank line gives "ns1.example.com\nns2.example.com".
                        int spaces = getInset(line);
                        int c;
                        for (c = i + 1; c < lines.length; ++c) {
                            String nextline = lines[c];
                            String trimmedNext = nextline.trim();
                            if (trimmedNext.length() == 0 && pieces.length() == 0)
                                continue;
                            if (trimmedNext.length() == 0 || spaces > getInset(nextline))
                                break;
                            pieces.append(trimmedNext);
                            pieces.append("\n");
                        }
                        // trim drops the final newline; if no line qualified, the value stays
                        // empty.
                        value = pieces.toString().trim();
                    }
                    // Each pair of spaces becomes one in a single pass, so four spaces become two,
                    // not one.
                    value = value.replace("  ", " ");
                    key = key.toLowerCase();
                    parsed.put(key, value);
                    // After continuation, a name-server value may hold one server per line; each
                    // is lower-cased and added only if it is not already in the list.
                    if (key.contains("name server") || key.contains("dns server") || key.contains("domain server")) {
                        String[] servers = value.split("\n");
                        for (int s = 0; s < servers.length; ++s) {
                            String server = servers[s].toLowerCase();
                            if (!nameServers.contains(server))
                                nameServers.add(server);
                        }
                    }
                }

                // The counters restart at zero so a repeated call recounts from the whole map
                // instead of adding to earlier totals.
                registrarCount = datesCount = contactsCount = 0;
                if (parsed.containsKey("registrar")) {
                    registrar = parsed.get("registrar"); registrarCount++; }
                if (parsed.containsKey("status")) {
                    status = parsed.get("status"); registrarCount++; }
                if (parsed.containsKey("registrar whois server")) {
                    whoisServer = parsed.get("registrar whois server"); registrarCount++; }
                // "expiration date" wins over "expiry date" when both are present, and only one of
                // them adds to datesCount.
                if (parsed.containsKey("expiration date")) {
                    expiry = parsed.get("expiration date"); datesCount++; }
                else if (parsed.containsKey("expiry date")) {
                    expiry = parsed.get("expiry date"); datesCount++; }
                if (parsed.containsKey("creation date")) {
                    registered = parsed.get("creation date"); datesCount++; }
                if (parsed.containsKey("updated date")) {
                    updated = parsed.get("updated date"); datesCount++; }
                if (parsed.containsKey("registrant")) {
                    registrant = parsed.get("registrant"); contactsCount++; }
                // "technical contact" wins over "tech name" in the same way, counting once.
                if (parsed.containsKey("technical contact")) {
                    technical = parsed.get("technical contact"); contactsCount++; }
                else if (parsed.containsKey("tech name")) {
                    technical = parsed.get("tech name"); contactsCount++; }
                if (parsed.containsKey("administrative contact")) {
                    admin = parsed.get("administrative contact"); contactsCount++; }
                if (parsed.containsKey("billing contact")) {
                    billing = parsed.get("billing contact"); contactsCount++; }

                // Each non-empty section adds its filled fields plus one title row. Example:
                // registrar and status (2), creation and expiration dates (2), no contacts and
                // three name servers give 2 + 3 + 3 + 4 = 12.
                count = 2; // domain title and name rows
                if (registrarCount > 0)
                    count += registrarCount + 1;
                if (datesCount > 0)
                    count += datesCount + 1;
                if (contactsCount > 0)
                    count += contactsCount + 1;
                if (nameServers.size() > 0)
                    count += nameServers.size() + 1;
                // The list then calls getCount and getView again with the new totals.
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reads the enclosing fragment's fields directly, so it shows the latest parse whenever the
     * list redraws.
     */
    public class WhoisListAdapter extends BaseAdapter
    {
        private final Context context;

        public WhoisListAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // test for section headers
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Positions 0 and 1 are fixed: the section title, then the hostname taken from the
            // host activity.
            if (position == 0)
            {
                View row = inflater.inflate(R.layout.row_section_title, parent, false);
                TextView tv = (TextView) row.findViewById(R.id.textTitle);
                tv.setText("Domain Information");
                return row;
            }
            if (position == 1)
            {
                View row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                TextView tv = (TextView) row.findViewById(android.R.id.text1);
                tv.setText("Name: " + whoisResultsActivity.hostname);
                return row;
            }
            // the section offsets are applied again until a section takes the position
            while (position > 0)
            {
                // Removing the two fixed rows makes position relative to the first section.
                // Example with three registrar fields and three dates: position 6 becomes 4, fails
                // registrarCount >= 4, drops by 4 to 0 and is claimed as the Important Dates
                // title.
                position -= 2;
                if (registrarCount > 0)
                {
                    // Within a section, 0 is the title and 1 up to the count are its rows.
                    if (registrarCount >= position)
                    {
                        if (position == 0)
                        {
                            View row = inflater.inflate(R.layout.row_section_title, parent, false);
                            TextView tv = (TextView) row.findViewById(R.id.textTitle);
                            tv.setText("Registrar Info");
                            return row;
                        }
                        if (position == 1)
                        {
                            View row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                            TextView tv = (TextView) row.findViewById(android.R.id.text1);
                            // Registrar rows fill in the order name, server, status, skipping null
                            // fields; row 1 shows the first non-null one and row 2 the next.
                            if (registrar != null)
                                tv.setText("Name: " + registrar);
                            else if (whoisServer != null)
                                tv.setText("Server: " + whoisServer);
                            else
                                tv.setText("Status: " + status);
                            return row;
                        }
                        if (position == 2)
                        {
                            View row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                            TextView tv = (TextView) row.findViewById(android.R.id.text1);
                            if (registrar != null && whoisServer != null)
                                tv.setText("Server: " + whoisServer);
                            else
                                tv.setText("Status: " + status);
                            return row;
                        }
                        if (position == 3)
                        {
                            View row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                            TextView tv = (TextView) row.findViewById(android.R.id.text1);
                            // Row 3 exists only when all three registrar fields are set, so it is
                            // always the status.
                            tv.setText("Status: " + status);
                            return row;
                        }

                    }
                    // A section that did not claim the position passes it on, reduced by its rows
                    // plus its title.
                    position -= registrarCount + 1;
                }
                // Dates fill in the order created, updated, expires, skipping null fields in the
                // same way.
                if (datesCount > 0 && datesCount >= position)
                {
                    if (position == 0)
                    {
                        View row = inflater.inflate(R.layout.row_section_title, parent, false);
                        TextView tv = (TextView) row.findViewById(R.id.textTitle);
                        tv.setText("Important Dates");
                        return row;
                    }
                    if (position == 1)
                    {
                        View row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                        TextView tv = (TextView) row.findViewById(android.R.id.text1);
                        if (registered != null)
                            tv.setText("Created: " + registered);
                        else if (updated != null)
                            tv.setText("Updated: " + updated);
                        else
                            tv.setText("Expires: " + expiry);
                        return row;
                    }
                    if (position == 2)
                    {
                        View row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                        TextView tv = (TextView) row.findViewById(android.R.id.text1);
                        if (registered != null && updated != null)
                            tv.setText("Updated: " + updated);
                        else
                            tv.setText("Expires: " + expiry);
                        return row;
                    }
                    if (position == 3)
                    {
                        View row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                        TextView tv = (TextView) row.findViewById(android.R.id.text1);
                        tv.setText("Expires: " + expiry);
                        return row;
                    }
                }
                if (datesCount > 0)
                    position -= datesCount + 1;
                if (contactsCount > 0 && contactsCount >= position)
                {
                    if (position == 0)
                    {
                        View row = inflater.inflate(R.layout.row_section_title, parent, false);
                        TextView tv = (TextView) row.findViewById(R.id.textTitle);
                        tv.setText("Contacts");
                        return row;
                    }
                    if (position == 1)
                    {
                        View row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                        TextView tv = (TextView) row.findViewById(android.R.id.text1);
                        // Contacts fill in the order registrant, admin, technical, billing,
                        // skipping null ones; each later row checks which earlier fields were
                        // present to find its own.
                        if (registrant != null)
                            tv.setText("Registrant: " + registrant);
                        else if (admin != null)
                            tv.setText("Admin: " + admin);
                        else if (technical != null)
                            tv.setText("Technical: " + technical);
                        else
                            tv.setText("Billing: " + billing);
                        return row;
                    }
                    if (position == 2)
                    {
                        View row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                        TextView tv = (TextView) row.findViewById(android.R.id.text1);
                        if (registrant != null && admin != null)
                            tv.setText("Admin: " + admin);
                        else if (technical != null && (registrant != null || admin != null))
                            tv.setText("Technical: " + technical);
                        else
                            tv.setText("Billing: " + billing);
                        return row;
                    }
                    if (position == 3)
                    {
                        View row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                        TextView tv = (TextView) row.findViewById(android.R.id.text1);
                        // Row 3 is technical only when registrant, admin and technical are all
                        // present; otherwise only billing remains for it.
                        if (registrant != null && admin != null && technical != null)
                            tv.setText("Technical: " + technical);
                        else
                            tv.setText("Billing: " + billing);
                        return row;
                    }
                    if (position == 4)
                    {
                        View row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                        TextView tv = (TextView) row.findViewById(android.R.id.text1);
                        tv.setText("Billing: " + billing);
                        return row;
                    }
                }
                if (contactsCount > 0)
                    position -= contactsCount + 1;
                // Name-server rows map position 1 onward to list index position - 1.
                if (nameServers.size() > 0 && nameServers.size() >= position)
                {
                    if (position == 0)
                    {
                        View row = inflater.inflate(R.layout.row_section_title, parent, false);
                        TextView tv = (TextView) row.findViewById(R.id.textTitle);
                        tv.setText("Name Servers");
                        return row;
                    }
                    View row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                    TextView tv = (TextView) row.findViewById(android.R.id.text1);
                    tv.setText(nameServers.get(position - 1));
                    return row;
                }
            }

            // Reached only when the passes leave position at zero or below without any section
            // claiming it; convertView is then returned unchanged and may be null.
            return convertView;
        }
    }
}
