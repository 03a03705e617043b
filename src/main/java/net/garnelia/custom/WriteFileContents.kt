/*
 * Opens the Uri's output stream through the ContentResolver, writes activity.fileContents and
 * closes the stream. A null stream throws IllegalStateException, so the success message shows only
 * after a write.
 */
package net.garnelia.custom

import android.content.Context
import android.net.Uri

private fun writeFileContents(context: Context, source: Uri, activity: CustomServiceActivity) {
    context.contentResolver.openOutputStream(source).use {
        if (it != null) {
            it.write(activity.fileContents)
        } else {
            throw IllegalStateException("could not open $source")
        }
    }
    activity.showMessage("The file has been downloaded to your downloads folder.")
}
