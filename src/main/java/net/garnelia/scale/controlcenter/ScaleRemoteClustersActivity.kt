/*
 * Lists remote cluster connections from the session, showing each cluster name and a readable
 * connection status. Refresh replaces the list in the order the server returns it and reports
 * failures as a message instead of crashing.
 */
package net.garnelia.scale.controlcenter

import android.util.Log
import android.view.View
import android.widget.TextView

import net.garnelia.R
import net.garnelia.scale.ScaleSession
import net.garnelia.scale.thrift.RemoteClusterConnection
import net.garnelia.scale.thrift.RemoteClusterConnectionStatus
import net.garnelia.utils.ItemListActivity

class ScaleRemoteClustersActivity : ItemListActivity<RemoteClusterConnection>(R.layout.two_rows) {
    override fun onBindView(view: View, item: RemoteClusterConnection) {
        val textName: TextView = view.findViewById(R.id.text1)
        // Null when the connection carries no cluster info, which leaves the name text empty.
        textName.text = item.remoteClusterInfo?.clusterName
        val textStatus: TextView = view.findViewById(R.id.text3)
        // Maps each known status to a fixed label; a null status or any value not listed falls to
        // else and shows Unknown.
        textStatus.text = when (item.connectionStatus) {
            RemoteClusterConnectionStatus.INITIALIZING -> "Initializing"
            RemoteClusterConnectionStatus.ESTABLISHED -> "Established"
            RemoteClusterConnectionStatus.DISCONNECTED -> "Disconnected"
            RemoteClusterConnectionStatus.DELETING -> "Deleting"
            RemoteClusterConnectionStatus.UPDATING -> "Updating"
            else -> "Unknown"
        }
    }

    override suspend fun refresh() {
        try {
            items = ScaleSession.getInstance().readRemoteClusterConnection()
            doneRefreshing()
        } catch (e: Exception) {
            Log.e("Scale", Log.getStackTraceString(e))
            showMessage(getString(R.string.error, ScaleSession.getErrorMessage(e)))
        }
    }
}
