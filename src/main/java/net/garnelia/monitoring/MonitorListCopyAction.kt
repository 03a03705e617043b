/*
 * Row callback that passes the tapped position to copyMonitor.
 */
package net.garnelia.monitoring

class MonitorListCopyAction(private val fragment: MonitorListFragment): (Int) -> Unit {
    override fun invoke(position: Int) {
        fragment.copyMonitor(position)
    }
}
