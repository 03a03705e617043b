package net.garnelia.scale.thrift

import l3.d_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Field ids and wire types used by the adapter below are the wire contract. Renumbering a field,
 * or changing the type code written for it, makes older peers treat it as unknown.
 */
data class RemoteClusterConnection(
    val uuid: String?,
    val label: String?,
    val authInfo: RemoteClusterAuthInfo?,
    val connectionStatus: RemoteClusterConnectionStatus? = RemoteClusterConnectionStatus.UNKNOWN,
    val remoteClusterInfo: Cluster?,
    val remoteNodeIPs: List<String>?,
    val securePorts: List<RemoteClusterConnectionSecurePort>?,
    val secureMappings: List<RemoteClusterConnectionSecureMapping>?,
    val remoteNodeConnectionStates: List<RemoteConnectionState>?,
    val compression: Boolean?,
    val remoteNodeUUIDs: List<String>?
) : b_2 {
    /**
     * Delegates to the shared ADAPTER, so this and ADAPTER.write produce identical output.
     */
    override fun write(protocol: f_2) = ADAPTER.write(protocol, this)

    class RemoteClusterConnectionAdapter : u2.a_2<RemoteClusterConnection, RemoteClusterConnection.Builder> {
        override fun read(protocol: f_2): RemoteClusterConnection {
            // A fresh Builder means absent fields come out as the Builder defaults: null, or
            // UNKNOWN for connectionStatus.
            return read(protocol, RemoteClusterConnection.Builder())
        }

        // The given builder is used as is, with no reset, so a reused builder keeps earlier values
        // for any field the input omits.
        override fun read(
            protocol: f_2,
            builder: RemoteClusterConnection.Builder
        ): RemoteClusterConnection {
            protocol.s()

            // Fields may arrive in any order. A repeated id calls the setter again, so the last
            // occurrence wins.
            while (true) {
                val field = protocol.d()

                // A field type of 0 marks the end of the struct
                if (field.a != 0.toByte()) {
                    // The wire type is checked against the one write() emits for the same id. A
                    // mismatch takes the same path as an unknown id rather than failing.
                    when (field.b.toInt()) {
                        1 -> {
                            if (field.a == 11.toByte()) {
                                builder.uuid(protocol.r())
                            } else {
                                androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                            }
                        }

                        2 -> {
                            if (field.a == 11.toByte()) {
                                builder.label(protocol.r())
                            } else {
                                androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                            }
                        }

                        3 -> {
                            if (field.a == 12.toByte()) {
                                builder.authInfo(RemoteClusterAuthInfo.ADAPTER.read(protocol))
                            } else {
                                androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                            }
                        }

                        4 -> {
                            if (field.a == 8.toByte()) {
                                val value: Int = protocol.g()
                                val status: RemoteClusterConnectionStatus? =
                                    RemoteClusterConnectionStatus.Companion.findByValue(value)
                                // An unrecognised enum number throws and aborts the whole struct
                                // instead of mapping to null or UNKNOWN.
                                if (status == null) {
                                    throw d_2(
                                        a0.e_2.g(
                                            "Unexpected value for enum type RemoteClusterConnectionStatus: ",
                                            value
                                        )
                                    )
                                } else {
                                    builder.connectionStatus(status)
                                }
                            } else {
                                androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                            }
                        }

                        5 -> {
                            if (field.a == 12.toByte()) {
                                builder.remoteClusterInfo(Cluster.ADAPTER.read(protocol))
                            } else {
                                androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                            }
                        }

                        6 -> {
                            if (field.a == 15.toByte()) {
                                val listHeader: v2.c = protocol.j()
                                // The list header's count is used both as initial capacity and as
                                // the loop bound. A count of zero yields an empty list, not null,
                                // so an empty list round-trips as empty.
                                val ips = ArrayList<String>(listHeader.b)

                                var index = 0
                                // The helper's return value becomes the next index. The loop ends
                                // only once that value reaches the count.
                                while (index < listHeader.b) {
                                    index = a0.e_2.b(protocol, ips, index, 1)
                                }

                                protocol.k()
                                builder.remoteNodeIPs(ips)
                            } else {
                                androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                            }
                        }

                        7 -> {
                            if (field.a == 15.toByte()) {
                                val listHeader: v2.c = protocol.j()
                                val ports = ArrayList<RemoteClusterConnectionSecurePort>(listHeader.b)

                                for (index in 0 until listHeader.b) {
                                    ports.add(RemoteClusterConnectionSecurePort.ADAPTER.read(protocol))
                                }

                                protocol.k()
                                builder.securePorts(ports)
                            } else {
                                androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                            }
                        }

                        8 -> {
                            if (field.a == 15.toByte()) {
                                val listHeader: v2.c = protocol.j()
                                val mappings = ArrayList<RemoteClusterConnectionSecureMapping>(listHeader.b)

                                for (index in 0 until listHeader.b) {
                                    mappings.add(RemoteClusterConnectionSecureMapping.ADAPTER.read(protocol))
                                }

                                protocol.k()
                                builder.secureMappings(mappings)
                            } else {
                                androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                            }
                        }

                        9 -> {
                            if (field.a == 15.toByte()) {
                                val listHeader: v2.c = protocol.j()
                                val states = ArrayList<RemoteConnectionState>(listHeader.b)

                                var index = 0

                                while (index < listHeader.b) {
                                    val value: Int = protocol.g()
                                    val state: RemoteConnectionState? = RemoteConnectionState.Companion.findByValue(value)
                                    // One unrecognised element fails the whole read. No partial
                                    // list is kept.
                                    if (state == null) {
                                        throw d_2(
                                            a0.e_2.g("Unexpected value for enum type RemoteConnectionState: ", value)
                                        )
                                    }

                                    states.add(state)
                                    ++index
                                }

                                protocol.k()
                                builder.remoteNodeConnectionStates(states)
                            } else {
                                androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                            }
                        }

                        10 -> {
                            if (field.a == 2.toByte()) {
                                builder.compression(protocol.a())
                            } else {
                                androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                            }
                        }

                        11 -> {
                            if (field.a == 15.toByte()) {
                                val listHeader: v2.c = protocol.j()
                                val uuids = ArrayList<String>(listHeader.b)

                                var index = 0
                                while (index < listHeader.b) {
                                    index = a0.e_2.b(protocol, uuids, index, 1)
                                }

                                protocol.k()
                                builder.remoteNodeUUIDs(uuids)
                            } else {
                                androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                            }
                        }

                        else -> {
                            androidx.constraintlayout.widget.i_2.x0(protocol, field.a)
                        }
                    }

                    protocol.e()
                    continue
                }

                // Reached only once the end marker is seen. Fields never seen keep the builder's
                // current values.
                protocol.t()
                return builder.build()
            }
        }

        override fun write(
            protocol: f_2,
            struct: RemoteClusterConnection
        ) {
            protocol.K()

            // Null fields are skipped entirely, so they read back as the builder defaults.
            // Example: a null connectionStatus is not written and reads back as UNKNOWN, so null
            // does not round-trip for that field.
            if (struct.uuid != null) {
                protocol.w(11.toByte(), 1)
                protocol.J(struct.uuid)
                protocol.x()
            }

            if (struct.label != null) {
                protocol.w(11.toByte(), 2)
                protocol.J(struct.label)
                protocol.x()
            }

            if (struct.authInfo != null) {
                protocol.w(12.toByte(), 3)
                RemoteClusterAuthInfo.ADAPTER.write(protocol, struct.authInfo)
                protocol.x()
            }

            // Writes the enum's numeric value. The reader rejects any number findByValue does not
            // know, so values added here must exist on the reading side too.
            if (struct.connectionStatus != null) {
                protocol.w(8.toByte(), 4)
                protocol.z(struct.connectionStatus.value)
                protocol.x()
            }

            if (struct.remoteClusterInfo != null) {
                protocol.w(12.toByte(), 5)
                Cluster.ADAPTER.write(protocol, struct.remoteClusterInfo)
                protocol.x()
            }

            if (struct.remoteNodeIPs != null) {
                protocol.w(15.toByte(), 6)
                // The element type code given here is not checked by the reader, which decodes
                // elements by field id alone. It must stay in step with how the reader's loop
                // consumes each element.
                protocol.B(11.toByte(), struct.remoteNodeIPs.size)

                for (ip in struct.remoteNodeIPs) {
                    protocol.J(ip)
                }

                protocol.C()
                protocol.x()
            }

            if (struct.securePorts != null) {
                protocol.w(15.toByte(), 7)
                protocol.B(12.toByte(), struct.securePorts.size)

                for (port in struct.securePorts) {
                    RemoteClusterConnectionSecurePort.ADAPTER.write(protocol, port)
                }

                protocol.C()
                protocol.x()
            }

            if (struct.secureMappings != null) {
                protocol.w(15.toByte(), 8)
                protocol.B(12.toByte(), struct.secureMappings.size)

                for (mapping in struct.secureMappings) {
                    RemoteClusterConnectionSecureMapping.ADAPTER.write(protocol, mapping)
                }

                protocol.C()
                protocol.x()
            }

            if (struct.remoteNodeConnectionStates != null) {
                protocol.w(15.toByte(), 9)
                // Each element is written by its numeric value, matching the reader's element loop
                // for field 9.
                protocol.B(8.toByte(), struct.remoteNodeConnectionStates.size)

                for (state in struct.remoteNodeConnectionStates) {
                    protocol.z(state.value)
                }

                protocol.C()
                protocol.x()
            }

            if (struct.compression != null) {
                protocol.w(2.toByte(), 10)
                a0.e_2.v(struct.compression, protocol)
            }

            if (struct.remoteNodeUUIDs != null) {
                protocol.w(15.toByte(), 11)
                protocol.B(11.toByte(), struct.remoteNodeUUIDs.size)

                for (nodeUuid in struct.remoteNodeUUIDs) {
                    protocol.J(nodeUuid)
                }

                protocol.C()
                protocol.x()
            }

            protocol.y()
            protocol.L()
        }
    }

    /**
     * Mutable staging area for read() and for callers. Every setter returns this so calls can be
     * chained.
     */
    class Builder : c<RemoteClusterConnection> {
        private var uuid: String? = null
        private var label: String? = null
        private var authInfo: RemoteClusterAuthInfo? = null
        /**
         * Matches the data class default, so a struct read without field 4 equals one built
         * without it.
         */
        private var connectionStatus: RemoteClusterConnectionStatus? =
            RemoteClusterConnectionStatus.UNKNOWN
        private var remoteClusterInfo: Cluster? = null
        private var remoteNodeIPs: List<String>? = null
        private var securePorts: List<RemoteClusterConnectionSecurePort>? = null
        private var secureMappings: List<RemoteClusterConnectionSecureMapping>? = null
        private var remoteNodeConnectionStates: List<RemoteConnectionState>? = null
        private var compression: Boolean? = null
        private var remoteNodeUUIDs: List<String>? = null

        constructor() : super()

        /**
         * Copies references only: the new builder shares the same list and nested struct instances
         * as the source.
         */
        constructor(source: RemoteClusterConnection) : this() {
            RemoteClusterConnectionStatus.Companion
            this.uuid = source.uuid
            this.label = source.label
            this.authInfo = source.authInfo
            this.connectionStatus = source.connectionStatus
            this.remoteClusterInfo = source.remoteClusterInfo
            this.remoteNodeIPs = source.remoteNodeIPs
            this.securePorts = source.securePorts
            this.secureMappings = source.secureMappings
            this.remoteNodeConnectionStates = source.remoteNodeConnectionStates
            this.compression = source.compression
            this.remoteNodeUUIDs = source.remoteNodeUUIDs
        }

        fun authInfo(authInfo: RemoteClusterAuthInfo?): RemoteClusterConnection.Builder {
            this.authInfo = authInfo
            return this
        }

        /**
         * Performs no validation. Any combination of nulls is allowed, including all fields null.
         */
        override fun build(): RemoteClusterConnection {
            return RemoteClusterConnection(
                this.uuid,
                this.label,
                this.authInfo,
                this.connectionStatus,
                this.remoteClusterInfo,
                this.remoteNodeIPs,
                this.securePorts,
                this.secureMappings,
                this.remoteNodeConnectionStates,
                this.compression,
                this.remoteNodeUUIDs
            )
        }

        fun compression(compression: Boolean?): RemoteClusterConnection.Builder {
            this.compression = compression
            return this
        }

        fun connectionStatus(connectionStatus: RemoteClusterConnectionStatus?): RemoteClusterConnection.Builder {
            this.connectionStatus = connectionStatus
            return this
        }

        fun label(label: String?): RemoteClusterConnection.Builder {
            this.label = label
            return this
        }

        fun remoteClusterInfo(remoteClusterInfo: Cluster?): RemoteClusterConnection.Builder {
            this.remoteClusterInfo = remoteClusterInfo
            return this
        }

        fun remoteNodeConnectionStates(remoteNodeConnectionStates: List<RemoteConnectionState>?): RemoteClusterConnection.Builder {
            this.remoteNodeConnectionStates = remoteNodeConnectionStates
            return this
        }

        fun remoteNodeIPs(remoteNodeIPs: List<String>?): RemoteClusterConnection.Builder {
            this.remoteNodeIPs = remoteNodeIPs
            return this
        }

        fun remoteNodeUUIDs(remoteNodeUUIDs: List<String>?): RemoteClusterConnection.Builder {
            this.remoteNodeUUIDs = remoteNodeUUIDs
            return this
        }

        /**
         * Restores exactly the initial state, including UNKNOWN for connectionStatus rather than
         * null, so a reset builder behaves like a new one.
         */
        override fun reset() {
            this.uuid = null
            this.label = null
            this.authInfo = null
            this.connectionStatus = RemoteClusterConnectionStatus.UNKNOWN
            this.remoteClusterInfo = null
            this.remoteNodeIPs = null
            this.securePorts = null
            this.secureMappings = null
            this.remoteNodeConnectionStates = null
            this.compression = null
            this.remoteNodeUUIDs = null
        }

        fun secureMappings(secureMappings: List<RemoteClusterConnectionSecureMapping>?): RemoteClusterConnection.Builder {
            this.secureMappings = secureMappings
            return this
        }

        fun securePorts(securePorts: List<RemoteClusterConnectionSecurePort>?): RemoteClusterConnection.Builder {
            this.securePorts = securePorts
            return this
        }

        fun uuid(uuid: String?): RemoteClusterConnection.Builder {
            this.uuid = uuid
            return this
        }

    }

    companion object {
        /**
         * Exposed as a plain static field for Java callers. The adapter holds no state of its own,
         * so one instance serves every read and write.
         */
        @JvmField
        val ADAPTER: u2.a_2<RemoteClusterConnection, Builder> = RemoteClusterConnectionAdapter()
    }
}
