/*
 * A plain view holder that both dialog adapters use to wrap inflated rows.
 */
package net.garnelia.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RecyclerViewHolder(view: View) : RecyclerView.ViewHolder(view)
