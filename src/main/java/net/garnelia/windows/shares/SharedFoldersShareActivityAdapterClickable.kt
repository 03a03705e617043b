/*
 * Resolves the theme's selectableItemBackground attribute into a new TypedValue on every call.
 */
package net.garnelia.windows.shares

import android.util.TypedValue

internal class SharedFoldersShareActivityAdapterClickable(private val activity: SharedFoldersShareActivity) : () -> TypedValue {
    override fun invoke(): TypedValue {
        val typedValue = TypedValue()
        // Passing true follows attribute references, so the value holds the final resource.
        activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        return typedValue
    }
}
