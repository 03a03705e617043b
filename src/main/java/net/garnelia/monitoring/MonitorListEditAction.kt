/*
 * Row callback that resolves a position against fragment.monitors and opens that monitor with
 * editMonitor.
 */
package net.garnelia.monitoring

class MonitorListEditAction(private val fragment: MonitorListFragment): (Int) -> Unit {
    override fun invoke(position: Int) {
        val monitor = fragment.monitors[position]
        fragment.editMonitor(monitor)
    }
}
