/*
 * Tells the given ArrayAdapter its data changed, so attached views redraw.
 */
package net.garnelia.custom

import android.widget.ArrayAdapter

private fun notifyAdapter(adapter: ArrayAdapter<String>) {
    adapter.notifyDataSetChanged()
}
