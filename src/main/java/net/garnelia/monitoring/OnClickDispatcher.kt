package net.garnelia.monitoring

import android.view.View
import net.garnelia.scale.controlcenter.ScaleUserActivity
import net.garnelia.utils.RecyclerViewHolder

// Routes a view click to one of several handlers, chosen by kind.
class OnClickDispatcher(
    val owner: Any,
    val payload: Any,
    val extra: Any,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Only kind 1 is created (ScaleUserActivity's role rows); the handlers of the other kinds
        // exist nowhere.
        when (kind) {
            else -> ScaleUserActivity.onRoleRowClick(
                owner as ScaleUserActivity,
                payload as String,
                extra as RecyclerViewHolder,
                view
            )
        }
    }
}
