/*
 * Runs activity.forceReAuth, handing it the activity's loadMore function reference.
 */
package net.garnelia.custom

class LoadMoreReAuthRunnable(private val activity: CustomServiceActivity) : Runnable {
    override fun run() {
        activity.forceReAuth(activity::loadMore)
    }
}
