/*
 * Fetches monitors from the server into the fragment. load makes the request on the calling thread
 * and posts UI work through runOnUiThread, so it must run off the main thread. Either outcome
 * clears the status, spinner and progress bar.
 */
package net.garnelia.monitoring

import android.util.Log
import android.view.View
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings

class MonitorListLoader(val fragment: MonitorListFragment) {
    
    companion object {
        fun finishMonitorLoad(fragment: MonitorListFragment) {
            fragment.doSort(fragment.sort)
            (fragment.activity as? BaseActivity)?.hideStatus()
            fragment.swipeRefreshLayout.isRefreshing = false
            fragment.progressBar.visibility = View.GONE
        }
    }
    
    fun load() {
        // Without a login token nothing is fetched and the indicators are left as they are.
        if (LocalSettings.getString("login_token", null) != null) {
            try {
                val objs = MonitorUtils.getMonitorsFromServer()
                fragment.allmonitors = ITmanUtils.toObjectArray(objs)
                fragment.activity?.runOnUiThread(Runnable { finishMonitorLoad(fragment) })
            } catch(ex: Exception) {
                Log.e("Monitor", Log.getStackTraceString(ex))
                fragment.activity?.runOnUiThread(Runnable {
                    (fragment.activity as? BaseActivity)?.hideStatus()
                    fragment.swipeRefreshLayout.isRefreshing = false
                    fragment.progressBar.visibility = View.GONE
                })
                // Errors are always logged, but they are shown only while the fragment is visible.
                if (fragment.isFragmentVisible) {
                    (fragment.activity as? BaseActivity)?.showMessage(fragment.getString(R.string.error, ex.message))
                }
            }
        }
    }
}
