/*
 * Switches to the main thread, where view updates must run, and redraws the adapter.
 */
package net.garnelia.windows.shares

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SharedFoldersShareActivity.Adapter.refreshAfterDelete() = withContext(Dispatchers.Main) { notifyDataSetChanged() }
