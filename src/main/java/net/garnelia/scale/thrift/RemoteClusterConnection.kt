/*
 * Defines a Thrift struct for a remote-cluster connection record, plus an adapter that serializes
 * it field by field and a builder that collects values during deserialization. On the read path,
 * the adapter loops over incoming fields and passes each recognized value to a builder setter,
 * then calls build once the struct's stop marker arrives. The builder is the only mutable state.
 * On the write path, the adapter visits the properties in ascending field-id order, emits only the
 * non-null ones, and ends with a stop marker. Absent fields fall back to builder defaults, so an
 * omitted connectionStatus reads back as UNKNOWN rather than null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.protocol.ListMetadata
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Every property is nullable. Only connectionStatus has a constructor default (UNKNOWN), so direct
 * construction must pass all the other ten values explicitly.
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
) : Struct {
    /**
     * Delegates to the shared ADAPTER, so the wire layout is defined in one place and struct
     * writes and adapter writes always match.
     */
    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

    /**
     * The adapter has no fields of its own, which lets the single ADAPTER instance in the
     * companion serve every read and write.
     */
    class RemoteClusterConnectionAdapter : Adapter<RemoteClusterConnection, RemoteClusterConnection.Builder> {
        override fun read(protocol: Protocol): RemoteClusterConnection {
            // A fresh builder means the result contains only the fields present in the stream,
            // with defaults (null, or UNKNOWN for connectionStatus) for everything else.
            return read(protocol, RemoteClusterConnection.Builder())
        }

        // This overload fills a caller-supplied builder. Any field missing from the stream keeps
        // whatever value the builder already holds, so a reused builder needs reset() first. If an
        // exception is thrown mid-read, the builder is left partly filled.
        override fun read(
            protocol: Protocol,
            builder: RemoteClusterConnection.Builder
        ): RemoteClusterConnection {
            protocol.readStructBegin()

            // The loop ends only through the return at the stop marker or through an exception.
            // Each pass consumes exactly one field header and its value.
            while (true) {
                val field = protocol.readFieldBegin()

                // A field type of 0 marks the end of the struct
                if (field.typeId != 0.toByte()) {
                    // Field ids are matched numerically against the ids that write emits. An
                    // unknown id falls to the else branch. A repeated id calls the same setter
                    // again, so the last occurrence wins.
                    when (field.fieldId.toInt()) {
                        1 -> {
                            // Each field is accepted only with the type code that write uses for
                            // it. With any other type, the value is skipped and the builder keeps
                            // its previous value instead of failing.
                            if (field.typeId == 11.toByte()) {
                                builder.uuid(protocol.readString())
                            } else {
                                ProtocolUtil.skip(protocol, field.typeId)
                            }
                        }

                        2 -> {
                            if (field.typeId == 11.toByte()) {
                                builder.label(protocol.readString())
                            } else {
                                ProtocolUtil.skip(protocol, field.typeId)
                            }
                        }

                        3 -> {
                            if (field.typeId == 12.toByte()) {
                                // The nested adapter reads the whole sub-struct, including its own
                                // begin, fields, stop and end, so this loop resumes right after
                                // it.
                                builder.authInfo(RemoteClusterAuthInfo.ADAPTER.read(protocol))
                            } else {
                                ProtocolUtil.skip(protocol, field.typeId)
                            }
                        }

                        4 -> {
                            // The enum travels as an integer, the same value that write emits from
                            // connectionStatus.value.
                            if (field.typeId == 8.toByte()) {
                                val value: Int = protocol.readI32()
                                val status: RemoteClusterConnectionStatus? =
                                    RemoteClusterConnectionStatus.findByValue(value)
                                // An integer that findByValue does not recognize aborts the entire
                                // read with a protocol error instead of skipping the field, so no
                                // RemoteClusterConnection is returned at all.
                                if (status == null) {
                                    throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type RemoteClusterConnectionStatus: " + value
                                    )
                                } else {
                                    builder.connectionStatus(status)
                                }
                            } else {
                                ProtocolUtil.skip(protocol, field.typeId)
                            }
                        }

                        5 -> {
                            if (field.typeId == 12.toByte()) {
                                builder.remoteClusterInfo(Cluster.ADAPTER.read(protocol))
                            } else {
                                ProtocolUtil.skip(protocol, field.typeId)
                            }
                        }

                        6 -> {
                            if (field.typeId == 15.toByte()) {
                                // The list header gives the element count. It sets the initial
                                // capacity and the loop bound: a header size of 2 reads exactly
                                // two strings, and a size of 0 yields an empty list, which is
                                // distinct from the null left by an absent field.
                                val listHeader: ListMetadata = protocol.readListBegin()
                                val ips = ArrayList<String>(listHeader.size)

                                var index = 0
                                while (index < listHeader.size) {
                                    ips.add(protocol.readString())
                                    index += 1
                                }

                                // Closing the list keeps the protocol positioned so that the next
                                // readFieldBegin sees a field header.
                                protocol.readListEnd()
                                builder.remoteNodeIPs(ips)
                            } else {
                                ProtocolUtil.skip(protocol, field.typeId)
                            }
                        }

                        7 -> {
                            if (field.typeId == 15.toByte()) {
                                val listHeader: ListMetadata = protocol.readListBegin()
                                val ports = ArrayList<RemoteClusterConnectionSecurePort>(listHeader.size)

                                // Each element is a full struct read by its own adapter, so
                                // element count and element boundaries both come from the stream.
                                for (index in 0 until listHeader.size) {
                                    ports.add(RemoteClusterConnectionSecurePort.ADAPTER.read(protocol))
                                }

                                protocol.readListEnd()
                                builder.securePorts(ports)
                            } else {
                                ProtocolUtil.skip(protocol, field.typeId)
                            }
                        }

                        8 -> {
                            if (field.typeId == 15.toByte()) {
                                val listHeader: ListMetadata = protocol.readListBegin()
                                val mappings = ArrayList<RemoteClusterConnectionSecureMapping>(listHeader.size)

                                // Works the same way as the secure ports list: the count comes
                                // from the header, and each mapping struct is consumed by its
                                // nested adapter.
                                for (index in 0 until listHeader.size) {
                                    mappings.add(RemoteClusterConnectionSecureMapping.ADAPTER.read(protocol))
                                }

                                protocol.readListEnd()
                                builder.secureMappings(mappings)
                            } else {
                                ProtocolUtil.skip(protocol, field.typeId)
                            }
                        }

                        9 -> {
                            if (field.typeId == 15.toByte()) {
                                val listHeader: ListMetadata = protocol.readListBegin()
                                val states = ArrayList<RemoteConnectionState>(listHeader.size)

                                var index = 0

                                // Every element is validated on its own. For example, if the
                                // header says 3 and the second integer is unrecognized, the
                                // exception discards the first state and nothing is set on the
                                // builder.
                                while (index < listHeader.size) {
                                    val value: Int = protocol.readI32()
                                    val state: RemoteConnectionState? = RemoteConnectionState.findByValue(value)
                                    if (state == null) {
                                        throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type RemoteConnectionState: " + value
                                        )
                                    }

                                    states.add(state)
                                    ++index
                                }

                                protocol.readListEnd()
                                builder.remoteNodeConnectionStates(states)
                            } else {
                                ProtocolUtil.skip(protocol, field.typeId)
                            }
                        }

                        10 -> {
                            if (field.typeId == 2.toByte()) {
                                // A false value is stored as false. Only an absent or mis-typed
                                // field leaves compression null.
                                builder.compression(protocol.readBool())
                            } else {
                                ProtocolUtil.skip(protocol, field.typeId)
                            }
                        }

                        11 -> {
                            if (field.typeId == 15.toByte()) {
                                // This mirrors the remoteNodeIPs branch: a string list whose
                                // length comes from the header, with an empty list kept as empty
                                // rather than null.
                                val listHeader: ListMetadata = protocol.readListBegin()
                                val uuids = ArrayList<String>(listHeader.size)

                                var index = 0
                                while (index < listHeader.size) {
                                    uuids.add(protocol.readString())
                                    index += 1
                                }

                                protocol.readListEnd()
                                builder.remoteNodeUUIDs(uuids)
                            } else {
                                ProtocolUtil.skip(protocol, field.typeId)
                            }
                        }

                        else -> {
                            // Skipping consumes the whole value for any type code, so the stream
                            // stays aligned even for fields this version does not know.
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }

                    // Runs after every field, including skipped and mis-typed ones, so each
                    // readFieldBegin is paired with an end.
                    protocol.readFieldEnd()
                    continue
                }

                // Reached only once the stop marker arrives. build() is called here with whatever
                // the builder has collected.
                protocol.readStructEnd()
                return builder.build()
            }
        }

        override fun write(
            protocol: Protocol,
            struct: RemoteClusterConnection
        ) {
            // Fields are written in ascending id order, 1 through 11. Each block is a field begin,
            // the value, then a field end.
            protocol.writeStructBegin("RemoteClusterConnection")

            // A null property writes nothing at all, not even a header, so a reader cannot tell it
            // apart from a field that was never set.
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }

            if (struct.label != null) {
                protocol.writeFieldBegin("label", 2, TType.STRING)
                protocol.writeString(struct.label)
                protocol.writeFieldEnd()
            }

            if (struct.authInfo != null) {
                protocol.writeFieldBegin("authInfo", 3, TType.STRUCT)
                RemoteClusterAuthInfo.ADAPTER.write(protocol, struct.authInfo)
                protocol.writeFieldEnd()
            }

            // Because the default is UNKNOWN rather than null, this field is written unless a
            // caller explicitly sets it to null. An explicit null then reads back as UNKNOWN.
            if (struct.connectionStatus != null) {
                protocol.writeFieldBegin("connectionStatus", 4, TType.I32)
                protocol.writeI32(struct.connectionStatus.value)
                protocol.writeFieldEnd()
            }

            if (struct.remoteClusterInfo != null) {
                protocol.writeFieldBegin("remoteClusterInfo", 5, TType.STRUCT)
                Cluster.ADAPTER.write(protocol, struct.remoteClusterInfo)
                protocol.writeFieldEnd()
            }

            if (struct.remoteNodeIPs != null) {
                protocol.writeFieldBegin("remoteNodeIPs", 6, TType.LIST)
                // The element type code and count go in the list header. The reader checks neither
                // the element code nor the field type beyond the list marker, and it trusts the
                // count to size its loop.
                protocol.writeListBegin(11.toByte(), struct.remoteNodeIPs.size)

                for (ip in struct.remoteNodeIPs) {
                    protocol.writeString(ip)
                }

                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }

            if (struct.securePorts != null) {
                protocol.writeFieldBegin("securePorts", 7, TType.LIST)
                // Elements are structs, each written in full by its own adapter between the list
                // begin and end.
                protocol.writeListBegin(12.toByte(), struct.securePorts.size)

                for (port in struct.securePorts) {
                    RemoteClusterConnectionSecurePort.ADAPTER.write(protocol, port)
                }

                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }

            if (struct.secureMappings != null) {
                protocol.writeFieldBegin("secureMappings", 8, TType.LIST)
                protocol.writeListBegin(12.toByte(), struct.secureMappings.size)

                for (mapping in struct.secureMappings) {
                    RemoteClusterConnectionSecureMapping.ADAPTER.write(protocol, mapping)
                }

                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }

            if (struct.remoteNodeConnectionStates != null) {
                protocol.writeFieldBegin("remoteNodeConnectionStates", 9, TType.LIST)
                // States are written as their integer values, which the reader maps back through
                // findByValue and rejects if unknown.
                protocol.writeListBegin(8.toByte(), struct.remoteNodeConnectionStates.size)

                for (state in struct.remoteNodeConnectionStates) {
                    protocol.writeI32(state.value)
                }

                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }

            if (struct.compression != null) {
                protocol.writeFieldBegin("compression", 10, TType.BOOL)
                // The Boolean is non-null inside this block, so both true and false are written
                // explicitly.
                protocol.writeBool(struct.compression)
                protocol.writeFieldEnd()
            }

            if (struct.remoteNodeUUIDs != null) {
                protocol.writeFieldBegin("remoteNodeUUIDs", 11, TType.LIST)
                protocol.writeListBegin(11.toByte(), struct.remoteNodeUUIDs.size)

                for (nodeUuid in struct.remoteNodeUUIDs) {
                    protocol.writeString(nodeUuid)
                }

                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }

            // The stop marker is the zero field type that the reader's loop watches for. Leaving
            // it out would make a reader run past the end of this struct.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    /**
     * Collects values during deserialization, or as a mutable copy of an existing instance, and
     * produces an immutable RemoteClusterConnection on build(). Every setter returns the builder
     * so calls can be chained.
     */
    class Builder : StructBuilder<RemoteClusterConnection> {
        private var uuid: String? = null
        private var label: String? = null
        private var authInfo: RemoteClusterAuthInfo? = null
        /**
         * This matches the data-class default, so build() on a fresh builder and a direct
         * construction that omits connectionStatus agree.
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
         * This copy constructor assigns references as they are, so the lists in the new builder
         * are the same list objects held by the source.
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

        /**
         * All setters accept null, which clears a field. For lists and structs, null means the
         * field is not written at all.
         */
        fun authInfo(authInfo: RemoteClusterAuthInfo?): RemoteClusterConnection.Builder {
            this.authInfo = authInfo
            return this
        }

        /**
         * Nothing is validated here. Any mix of values, including all nulls, produces an instance,
         * and the builder stays usable afterwards.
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

        /**
         * Setting null here overrides the UNKNOWN default, which is the only way to make write
         * omit field 4.
         */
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

        /**
         * The given list is stored by reference. build passes that same reference into the data
         * class.
         */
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
         * This restores the same state as a fresh builder, including UNKNOWN for connectionStatus.
         * Call it before reusing a builder with read(protocol, builder).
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
        @JvmField
        val ADAPTER: Adapter<RemoteClusterConnection, Builder> = RemoteClusterConnectionAdapter()
    }
}
