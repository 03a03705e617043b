/*
 * Row callback that resolves a position against fragment.monitors and passes that monitor to
 * showMoveMonitor.
 */
package net.garnelia.monitoring

class MonitorListMoveAction(private val fragment: MonitorListFragment): (Int) -> Unit {
    override fun invoke(position: Int) {
        val monitor = fragment.monitors[position]
        fragment.showMoveMonitor(monitor)
    }
}
