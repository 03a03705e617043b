package net.garnelia.windows.shares

import kotlinx.coroutines.Job

internal suspend fun SharedFoldersShareActivity.searchAndShowUsers(getUsers: Job, searchPattern: String) {
    // Wait for the user list to finish loading before showing the dialog
    if (getUsers.isActive) {
        // The status appears only when a wait is actually needed.
        showStatus("Searching...")
        getUsers.join()
    }
    showUserDialog(searchPattern)
}
