/*
 * Base for VMware screens that re-run a subclass's refresh() on a background polling loop and on
 * demand through forceRefresh. The synchronized claimRefresh and the refreshing flag keep the loop
 * and forced calls from running refresh at the same time. A helper colors a progress bar red at 90
 * percent or more.
 */
package net.garnelia.vmware;

import android.util.Log;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import net.garnelia.BaseActivity;
import net.garnelia.GarneLiaApp;
import net.garnelia.R;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;

public abstract class BaseVMwareActivity extends BaseActivity {
	public Service serverInfo;
	public VMwareAPI vmware;
	public volatile boolean refreshing = false;
	public long lastRefresh;
	public int refreshTimeInMS = 500;
	
	private static final int REFRESH_RATE = 10000;
	
    public abstract void refresh();

    private synchronized boolean claimRefresh(boolean due)
    {
    	// The refresh is refused when it is not due, when one already holds the flag, or while
    	// vmware is null. Testing and setting the flag in one synchronized call keeps two threads
    	// from both claiming it.
    	if (!due || refreshing || vmware == null) return false;
    	refreshing = true;
    	return true;
    }
    
    private void startRefresh()
    {
    	// Zero or less disables polling; values under 100 ms are raised to 100.
    	if (refreshTimeInMS <= 0) return;
    	if (refreshTimeInMS < 100) refreshTimeInMS = 100;

    	ITmanUtils.runInBackground(new Runnable() { public void run() {
    		try {
	            while (running)
	            {
	            	// A refresh is due once more than REFRESH_RATE (10 s) has passed since the
	            	// last one ended. The loop wakes every refreshTimeInMS, for example 500 ms,
	            	// giving about 20 checks per refresh.
	            	if (claimRefresh(lastRefresh < System.currentTimeMillis() - REFRESH_RATE))
	            	{
	            		refreshing = true;
	            		lastRefresh = System.currentTimeMillis();
	        			// The loop stamps lastRefresh even when this activity is not the current
	        			// one, so a hidden screen waits a full period after it returns.
	        			if (GarneLiaApp.currentActivity == BaseVMwareActivity.this)
	        			{
	        				try {
		        		    	refresh();
	        				} catch (Exception e) {
	        					e.printStackTrace();
	        				}
	        			}
	            		lastRefresh = System.currentTimeMillis();
	            		refreshing = false;
	            	}
					Thread.sleep(refreshTimeInMS);
	            }
    		} catch (Exception e) {
    			Log.getStackTraceString(e);    			
    		}
        }});
    }
    
    public void forceRefresh()
    {
    	ITmanUtils.runInBackground(new Runnable() { public void run() {
        	if (claimRefresh(true))
        	{
        		refreshing = true;
        		lastRefresh = System.currentTimeMillis();
    			try {
    		    	refresh();
    			} catch (Exception e) {
    				Log.e("BaseVMwareActivity", Log.getStackTraceString(e));
    			}
        		lastRefresh = System.currentTimeMillis();
        		refreshing = false;
        	}
        }});
    }

    public void onStart()
    {
		super.onStart();
    	
    	startRefresh();
    }
    
    public void updateProgressBar(final ProgressBar progressBar, final int percent)
    {
    	if (progressBar == null) return;
    	runOnUiThread(new Runnable() { public void run() {
	    	if (percent >= 90)
	    		progressBar.setProgressDrawable(ContextCompat.getDrawable(BaseVMwareActivity.this, R.drawable.custom_progressbar_red));
	    	else
	    		progressBar.setProgressDrawable(ContextCompat.getDrawable(BaseVMwareActivity.this, R.drawable.custom_progressbar_blue));
			progressBar.setProgress(percent);
    	}});
    }
}
