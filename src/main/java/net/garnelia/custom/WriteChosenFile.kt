/*
 * Suspending helper that passes the activity and the chosen Uri to activity.write.
 */
package net.garnelia.custom

import android.net.Uri

private suspend fun writeChosenFile(activity: CustomServiceActivity, uri: Uri) {
    activity.write(activity, uri);
}
