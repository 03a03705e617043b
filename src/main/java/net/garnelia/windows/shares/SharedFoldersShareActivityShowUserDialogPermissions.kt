package net.garnelia.windows.shares

/**
 * Makes no context switch, so it runs on the caller's dispatcher.
 */
internal suspend fun SharedFoldersShareActivity.refreshPermissionsDialog() {
    hideStatus()
    adapter.notifyDataSetChanged()
}
