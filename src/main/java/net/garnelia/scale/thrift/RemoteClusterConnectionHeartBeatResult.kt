package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * @brief Result of a remote cluster connection heart beat.
 */
data class RemoteClusterConnectionHeartBeatResult(
        /**
         * @brief specifies the information about the cluster.
         */
        val remoteClusterInfo: Cluster?,
        /**
         * @brief specifies a list of all the node ips on the remote cluster.
         */
        val remoteNodeIPs: List<String>?,
        /**
         * @brief specifies a list of all the node uuids on the remote cluster.
         */
        val remoteNodeUUIDs: List<String>?) : b_2 {

    public override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    /**
     * The list setters keep the caller's list reference without copying it. Later changes to that
     * list show in the built result.
     */
    class Builder : c<RemoteClusterConnectionHeartBeatResult> {
        private var remoteClusterInfo: Cluster? = null
        private var remoteNodeIPs: List<String>? = null
        private var remoteNodeUUIDs: List<String>? = null

        public constructor() {}

        public constructor(
                source: RemoteClusterConnectionHeartBeatResult) {
            this.remoteClusterInfo = source.remoteClusterInfo
            this.remoteNodeIPs = source.remoteNodeIPs
            this.remoteNodeUUIDs = source.remoteNodeUUIDs
        }

        public override fun build(): RemoteClusterConnectionHeartBeatResult {
            return RemoteClusterConnectionHeartBeatResult(
                    remoteClusterInfo,
                    remoteNodeIPs,
                    remoteNodeUUIDs)
        }

        public override fun reset() {
            this.remoteClusterInfo = null
            this.remoteNodeIPs = null
            this.remoteNodeUUIDs = null
        }

        /**
         * @brief specifies the information about the cluster.
         */
        fun remoteClusterInfo(remoteClusterInfo: Cluster?): Builder {
            this.remoteClusterInfo = remoteClusterInfo
            return this
        }

        /**
         * @brief specifies a list of all the node ips on the remote cluster.
         */
        fun remoteNodeIPs(remoteNodeIPs: List<String>?): Builder {
            this.remoteNodeIPs = remoteNodeIPs
            return this
        }

        /**
         * @brief specifies a list of all the node uuids on the remote cluster.
         */
        fun remoteNodeUUIDs(remoteNodeUUIDs: List<String>?): Builder {
            this.remoteNodeUUIDs = remoteNodeUUIDs
            return this
        }
    }

    class RemoteClusterConnectionHeartBeatResultAdapter : a_2<RemoteClusterConnectionHeartBeatResult, Builder> {

        public override fun read(protocol: f_2): RemoteClusterConnectionHeartBeatResult {
            return read(protocol, Builder())
        }

        /**
         * Fields missing from the input keep whatever the passed builder already holds. A reused
         * builder should be reset first.
         */
        public override fun read(protocol: f_2, builder: Builder): RemoteClusterConnectionHeartBeatResult {
            protocol.s()
            while (true) {
                val field_begin = protocol.d()
                // type 0 marks the end of the struct
                if (field_begin.a == 0.toByte()) {
                    break
                }
                when (field_begin.b.toInt()) {
                    // 12 is the Thrift struct type id. The nested Cluster is decoded by its own
                    // adapter.
                    1 -> if (field_begin.a == 12.toByte()) {
                        builder.remoteClusterInfo(
                                Cluster.ADAPTER.read(protocol))
                    } else {
                        i_2.x0(protocol, field_begin.a)
                    }
                    // 15 is the Thrift list type id. Only the container type is checked; every
                    // element is then read as a string.
                    2 -> if (field_begin.a == 15.toByte()) {
                        val remoteNodeIPs_begin = protocol.j()
                        val new_remoteNodeIPs =
                                ArrayList<String>(remoteNodeIPs_begin.b)
                        for (i in 0 until remoteNodeIPs_begin.b) {
                            val elem_remoteNodeIPs_element: String =
                                    protocol.r()
                            new_remoteNodeIPs.add(elem_remoteNodeIPs_element)
                        }
                        protocol.k()
                        builder.remoteNodeIPs(new_remoteNodeIPs)
                    } else {
                        i_2.x0(protocol, field_begin.a)
                    }
                    // This branch has the same shape as field 2. Keep the two in step if the
                    // element handling changes.
                    3 -> if (field_begin.a == 15.toByte()) {
                        val remoteNodeUUIDs_begin = protocol.j()
                        val new_remoteNodeUUIDs =
                                ArrayList<String>(remoteNodeUUIDs_begin.b)
                        for (i in 0 until remoteNodeUUIDs_begin.b) {
                            val elem_remoteNodeUUIDs_element: String =
                                    protocol.r()
                            new_remoteNodeUUIDs.add(elem_remoteNodeUUIDs_element)
                        }
                        protocol.k()
                        builder.remoteNodeUUIDs(new_remoteNodeUUIDs)
                    } else {
                        i_2.x0(protocol, field_begin.a)
                    }
                    else -> i_2.x0(protocol, field_begin.a)
                }
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }

        public override fun write(
                protocol: f_2,
                struct: RemoteClusterConnectionHeartBeatResult) {
            protocol.K()
            // Each field is written only when it is non-null. This mirrors the read side, where an
            // absent id leaves the value null.
            if (struct.remoteClusterInfo != null) {
                protocol.w(12.toByte(), 1)
                Cluster.ADAPTER.write(protocol, struct.remoteClusterInfo)
                protocol.x()
            }
            if (struct.remoteNodeIPs != null) {
                protocol.w(15.toByte(), 2)
                // 11 declares string elements. The size written here must equal the number of
                // elements the loop below writes.
                protocol.B(11.toByte(),
                        struct.remoteNodeIPs.size)
                for (elem_remoteNodeIPs_element: String in struct.remoteNodeIPs) {
                    protocol.J(elem_remoteNodeIPs_element)
                }
                protocol.C()
                protocol.x()
            }
            if (struct.remoteNodeUUIDs != null) {
                protocol.w(15.toByte(), 3)
                protocol.B(11.toByte(),
                        struct.remoteNodeUUIDs.size)
                for (elem_remoteNodeUUIDs_element: String in struct.remoteNodeUUIDs) {
                    protocol.J(elem_remoteNodeUUIDs_element)
                }
                protocol.C()
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<RemoteClusterConnectionHeartBeatResult, Builder> = RemoteClusterConnectionHeartBeatResultAdapter()
    }

}
