/*
 * Shows the stored keychain entries in a list and opens an editor for a tapped or newly added
 * entry. The adapter reads the shared Keychain.keychain array directly, so each reload or edit
 * ends with notifyDataSetChanged. Keychain.loadKeychain runs on create and on swipe refresh, and
 * its completion callback is wrapped in runOnUiThread before it touches the adapter. On the first
 * start an intro animation slides decorative views off screen. When the "preventSavingCredentials"
 * access control is on, a message is shown instead and the screen closes.
 */
package net.garnelia.keychain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.ServerSettings;

public class KeychainActivity extends BaseActivity {
	
	private KeychainListAdapter adapter;
	/**
	 * True until the first onStart that schedules the animation, so returning to this screen does
	 * not replay it.
	 */
	private boolean firstShown = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keychain);
		((SwipeRefreshLayout)findViewById(R.id.swipeLayout)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		((ListView)findViewById(R.id.listView2)).setAdapter(adapter = new KeychainListAdapter(this));
		// Until this callback fires the list may be empty, because getCount returns 0 while
		// Keychain.keychain is null.
		Keychain.loadKeychain(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
						setRefreshing(false);
					}
				});
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_keychain, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_add) {
			showAdd();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}
	
	@Override
    public void onStart() {
    	super.onStart();
    	// The Runnable given to showMessage calls finish, so the list is not left open; firstShown
    	// stays unchanged in this branch.
    	if (ServerSettings.companyAccessControl("preventSavingCredentials", false)) {
            showMessage("Your account Administrator has disabled this feature. You must manually enter your login information each time you connect to a Service.",
					new Runnable() { @Override public void run() { finish(); } });
    	} else if (firstShown) {
			firstShown = false;
			// startAnim uses view widths, which are 0 before the first layout pass; the 500 ms
			// delay runs it after the screen has had time to lay out.
			runOnUiThreadAfterDelay(500, new Runnable() {
				@Override
				public void run() {
					startAnim();
				}
			});
    	}
	}

	/**
	 * Same reload as in onCreate; setRefreshing(false) stops the swipe spinner once the adapter
	 * has been notified.
	 */
	public void refresh() {
		Keychain.loadKeychain(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
						setRefreshing(false);
					}
				});
			}
		});
	}

	public void showAdd() {
		Keychain.showAddKeychainItem(this, Keychain.TYPES, null);
	}

	/**
	 * Rows are read straight from Keychain.keychain by position, so any change to that array needs
	 * notifyDataSetChanged before the list redraws correctly.
	 */
	public class KeychainListAdapter extends BaseAdapter {
		private final Context context;
		public KeychainListAdapter(Context context) {
			this.context = context;
		}
		@Override
		public int getCount() {
			return Keychain.keychain == null ? 0: Keychain.keychain.size();
		}
		@Override
		public Object getItem(int position) {
			return Keychain.keychain.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			View rowView = view;
			// A recycled row is reused as is; its icon, texts and click listener are overwritten
			// below, so nothing from an earlier position remains.
			if (rowView == null)
				rowView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.row_two_lines, parent, false);
			// The icon is the TYPE_ICONS entry at the index the item's "type" has in TYPES, so the
			// two arrays must stay in the same order.
			JsonObject item = Keychain.keychain.get(position).getAsJsonObject();
			((ImageView)rowView.findViewById(R.id.imageView)).setImageResource(Keychain.TYPE_ICONS[ITmanUtils.indexOf(Keychain.TYPES, item.get("type").getAsString())]);
			((TextView)rowView.findViewById(R.id.textView)).setText(Keychain.getDisplayName(item));
			((TextView)rowView.findViewById(R.id.textView2)).setText(Keychain.getDisplayPassword(item));
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The entry is re-read by the captured position at click time, and the editor
					// receives only that index as the "keychainItem" extra.
					JsonObject si = Keychain.keychain.get(position).getAsJsonObject();
					Intent intent = new Intent(KeychainActivity.this, Keychain.getActivityForType(si.get("type").getAsString()));
					intent.putExtra("keychainItem", position);
					// The Runnable redraws the list after the editor returns, so saves and
					// deletions show without a full reload.
					launchActivity(intent, RESULT_OK, new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
							setRefreshing(false);
						}
					});
		    	}
			});
			return rowView;
		}
	}

	@Override
	public void finish() {
		// RESULT_OK is set on every exit, including when the access-control message closes the
		// screen.
		setResult(RESULT_OK);
		super.finish();
	}

	public void startAnim() {
		View imageViewSpokes	= findViewById(R.id.imageView6);
		View imageViewCenter	= findViewById(R.id.imageView7);
		View viewLeft			= findViewById(R.id.viewLeft);
		View viewRight			= findViewById(R.id.viewRight);
		View layout				= findViewById(R.id.layoutKeychain);
		// Views added to the overlay are drawn above the layout and can move past its bounds;
		// ViewGroupOverlay.add detaches each view from its current parent first.
		ViewGroupOverlay overlay = ((ViewGroup)findViewById(R.id.layoutKeychain)).getOverlay();
		overlay.add(viewLeft);
		overlay.add(viewRight);
		overlay.add(imageViewSpokes);
		overlay.add(imageViewCenter);
		// Example: with a 1000 px layout and a 200 px spokes image, viewLeft moves by -500 - 100 =
		// -600 px and viewRight by +600 px. Both halves use integer division, so odd widths
		// truncate.
		viewLeft.animate().translationX((-layout.getWidth() / 2) - (imageViewSpokes.getWidth() / 2)).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(400);
		viewRight.animate().translationX((layout.getWidth() / 2) + (imageViewSpokes.getWidth() / 2)).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(400);
		imageViewSpokes.animate().translationX((-layout.getWidth() / 2) - (imageViewSpokes.getWidth() / 2)).rotation(100).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(400);
		// All four animations last 400 ms, so this end action on the center image fires when the
		// whole group has finished, then hides every view.
		imageViewCenter.animate().translationX((-layout.getWidth() / 2) - (imageViewSpokes.getWidth() / 2)).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(400).withEndAction(new Runnable() {
			@Override
			public void run() {
				viewLeft.setVisibility(View.GONE);
				viewRight.setVisibility(View.GONE);
				imageViewCenter.setVisibility(View.GONE);
				imageViewSpokes.setVisibility(View.GONE);
			}
		});
	}

}
