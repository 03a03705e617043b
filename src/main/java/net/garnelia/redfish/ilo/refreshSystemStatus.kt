package net.garnelia.redfish.ilo

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Reloads system status, then stops the swipe-refresh spinner once loading finishes.
 */
suspend fun HpIloActivity.refreshSystemStatus(layout: SwipeRefreshLayout) {
    getSystemStatus()
    layout.isRefreshing = false
}
