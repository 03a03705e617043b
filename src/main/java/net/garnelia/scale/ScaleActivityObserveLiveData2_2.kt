/*
 * Rebuilds the node row. It makes one ScaleNodeView for each node and gives it the node and its
 * VMs, then clears the layout and refills it from nodeViews. It also writes the active and total
 * node counts into the header.
 */
package net.garnelia.scale

import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import net.garnelia.R
import net.garnelia.scale.thrift.Node
import net.garnelia.utils.ITmanUtils

fun ScaleActivity.showNodes(nodes: List<Node>, activeNodes: Ref.IntRef) {
    nodeViews.removeAll { true }

    for (n in nodes.indices)
    {
        val view = ScaleNodeView(this)

        // A single node takes the scroll view's current width, which is 0 if that view has not
        // been laid out yet.
        val nodeWidth = if (nodes.size == 1) {
            findViewById<HorizontalScrollView>(R.id.scrollView).width
        } else {
            ITmanUtils.convertDpToPixel(300f, this).toInt()
        }

        view.layoutParams = LinearLayout.LayoutParams(
            nodeWidth, LinearLayout.LayoutParams.MATCH_PARENT, 1f
        )

        view.node = nodes[n]
        view.vms = nodeVms[nodes[n].uuid] ?: emptyList()

        view.invalidate()
        nodeViews.add(view)
    }

    findViewById<TextView>(R.id.textNodes).text = "Nodes: ${activeNodes.element}/${nodes.size} "

    nodeViewLayout.removeAllViews()

    for (nodeView in nodeViews) {
        nodeViewLayout.addView(nodeView)
    }
}
