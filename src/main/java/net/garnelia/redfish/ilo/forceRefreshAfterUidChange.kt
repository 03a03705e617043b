package net.garnelia.redfish.ilo

/**
 * Delegates to forceRefresh, with no extra work of its own.
 */
fun HpIloActivity.forceRefreshAfterUidChange() {
    forceRefresh()
}
