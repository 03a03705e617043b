/*
 * Redraws the activity's adapter on the main thread, where view updates must run.
 */
package net.garnelia.windows.shares

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SharedFoldersShareActivity.notifyAdapterChanged() = withContext(Dispatchers.Main) { adapter.notifyDataSetChanged() }
