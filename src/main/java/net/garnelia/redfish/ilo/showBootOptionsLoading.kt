package net.garnelia.redfish.ilo

import net.garnelia.R

/**
 * Shows a loading status while system status reloads, then hides it.
 */
suspend fun HpIloActivity.showBootOptionsLoading() {
    showStatus(getString(R.string.loading))
    getSystemStatus()
    hideStatus()
}
