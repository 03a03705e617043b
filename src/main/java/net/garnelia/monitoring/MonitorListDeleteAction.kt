/*
 * Row callback that resolves a position against fragment.monitors and passes that monitor to
 * showDeleteMonitor.
 */
package net.garnelia.monitoring

class MonitorListDeleteAction(private val fragment: MonitorListFragment): (Int) -> Unit {
    override fun invoke(position: Int) {
        val monitor = fragment.monitors[position]
        fragment.showDeleteMonitor(monitor)
    }
}
