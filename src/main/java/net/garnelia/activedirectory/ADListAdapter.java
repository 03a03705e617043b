/*
 * Shows directory search entries as list rows, each with an icon chosen from the entry's object
 * classes and the entry's name or DN. ADListFragment owns the list: it replaces the public fields
 * entries, showLoadMore and lockoutDuration, then calls notifyDataSetChanged. When showLoadMore is
 * set, a trailing row past the last entry stands for the next page. An empty list draws a single
 * "not found" row.
 */
package net.garnelia.activedirectory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.List;

import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;

public class ADListAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Null until the first load arrives, which gives zero rows. The fragment replaces the whole
	 * list rather than changing it in place.
	 */
	public List<SearchResultEntry> entries;
	public boolean showLoadMore = false;
	/**
	 * Passed to ADUtils.isLocked to decide whether a user row gets the locked icon.
	 */
	public long lockoutDuration = 0;

	public ADListAdapter(Context context, List<SearchResultEntry> entries){
		this.context = context;
		this.entries = entries;
	}

	@Override
	public int getCount() {
		// Example: 100 entries with showLoadMore gives 101 rows, and position 100 is the load-more
		// row. An empty list still gives 1 row, so the not-found message can be drawn.
		if (entries != null)
			return Math.max(entries.size() + (showLoadMore ? 1 : 0), 1);
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for the load-more row, which has no entry behind it.
		if (position >= entries.size())
			return null;
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_activedirectory, parent, false);
		}

		TextView label = convertView.findViewById(R.id.label);
		ImageView icon = convertView.findViewById(R.id.icon);
		// This row also hides the icon and indents the label, because there is no entry to draw.
		if (entries.isEmpty()) {
			label.setText(R.string.ad_not_found);
			label.setPadding(16, 0, 0, 0);
			icon.setVisibility(View.GONE);
		}
		else {
			String title;
			if (position >= entries.size()) {
				icon.setVisibility(View.INVISIBLE);
				title = "Click to load more...";
			}
			else {
				icon.setVisibility(View.VISIBLE);
				SearchResultEntry entry = (SearchResultEntry)entries.get(position);
				Attribute objectClass = entry.getAttribute("objectclass");
				if (objectClass != null) {
					String[] values = objectClass.getValues();
					int iconID = 0;
					// The checks run in order, so the first class that matches sets the icon.
					// Computer is tested before user, so an entry that lists both classes gets a
					// computer icon.
					if (ITmanUtils.contains(values, "container") || ITmanUtils.contains(values, "builtinDomain") || ITmanUtils.contains(values, "msDS-QuotaContainer") || ITmanUtils.contains(values, "lostAndFound"))
						iconID = R.drawable.ad_container;
					else if (ITmanUtils.contains(values, "organizationalUnit"))
						iconID = R.drawable.ad_ou;
					else if (ITmanUtils.contains(values, "computer")) {
						// Bit value 2 of userAccountControl selects the disabled icon.
						boolean disabled = (entry.getAttributeValueAsInteger("userAccountControl") & 2) == 2;
						iconID = disabled ? R.drawable.ad_computer_disabled : R.drawable.ad_computer;
					}
					else if (ITmanUtils.contains(values, "group"))
						iconID = R.drawable.ad_group;
					else if (ITmanUtils.contains(values, "user") || ITmanUtils.contains(values, "inetOrgPerson")) {
						boolean disabled = (entry.getAttributeValueAsInteger("userAccountControl") & 2) == 2;
						// A locked account shows the locked icon even when it is also disabled.
						iconID = ADUtils.isLocked(entry,lockoutDuration) ? R.drawable.ad_user_locked
								: disabled ? R.drawable.ad_userdisabled
								: R.drawable.ad_user;
					}
					else
						iconID = R.drawable.ad_genericobject;
					// When objectclass is missing, no image is set and a recycled row keeps its
					// old icon.
					icon.setImageResource(iconID);
				}
				// Falls back to the DN when the entry has no name attribute.
				title = entry.getAttributeValue("name") != null ? entry.getAttributeValue("name") : entry.getDN();
			}
			label.setText(title);
		}
		return convertView;
	}
}
