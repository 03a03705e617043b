/*
 * Shows the first cluster's version and uses its name as the title, so an empty list throws.
 */
package net.garnelia.scale

import android.widget.TextView
import net.garnelia.R
import net.garnelia.scale.thrift.Cluster

suspend fun ScaleActivity.showVersion(clusters: List<Cluster>) {
    findViewById<TextView>(R.id.textVersion).text = clusters[0].icosVersion
    title = clusters[0].clusterName
}
