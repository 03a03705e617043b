/*
 * Carries one remote cluster heartbeat answer, made of a cluster description and two string lists,
 * and turns it into a Thrift protocol stream and back. Instances are immutable. The Builder
 * collects values field by field, and build makes a new instance from them, which is how the
 * adapter's read assembles its result. The shared ADAPTER writes only the fields that are not
 * null, tagged 1, 2 and 3, and read matches incoming fields by those same ids, so writer and
 * reader must agree on ids and wire types. Nested cluster data goes through Cluster.ADAPTER in
 * both directions.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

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
        val remoteNodeUUIDs: List<String>?) : Struct {

    /**
     * Delegates to the companion ADAPTER, so writing an instance and writing through the adapter
     * produce the same bytes.
     */
    public override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    /**
     * Holds pending values that all start as null, so a field that is never set is left out when
     * the built struct is written.
     */
    class Builder : StructBuilder<RemoteClusterConnectionHeartBeatResult> {
        private var remoteClusterInfo: Cluster? = null
        private var remoteNodeIPs: List<String>? = null
        private var remoteNodeUUIDs: List<String>? = null

        public constructor() {}

        /**
         * Takes the source's values as they are, so both builder and source refer to the same list
         * objects rather than copies.
         */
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

        /**
         * Sets all three fields back to null so that one builder can be reused. read(protocol,
         * builder) does not reset the builder itself, so fields missing from the stream would
         * otherwise keep their earlier values.
         */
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

    class RemoteClusterConnectionHeartBeatResultAdapter : Adapter<RemoteClusterConnectionHeartBeatResult, Builder> {

        /**
         * Starts from an empty Builder, so any field missing from the stream ends up null in the
         * result.
         */
        public override fun read(protocol: Protocol): RemoteClusterConnectionHeartBeatResult {
            return read(protocol, Builder())
        }

        /**
         * Reads fields until the stop marker. An unknown id, or a known id with an unexpected wire
         * type, is passed to ProtocolUtil.skip. If an id appears twice, the later value replaces
         * the earlier one in the builder.
         */
        public override fun read(protocol: Protocol, builder: Builder): RemoteClusterConnectionHeartBeatResult {
            protocol.readStructBegin()
            while (true) {
                val field_begin = protocol.readFieldBegin()
                // type 0 marks the end of the struct
                if (field_begin.typeId == 0.toByte()) {
                    break
                }
                when (field_begin.fieldId.toInt()) {
                    // Type 12 is a nested struct, and Cluster.ADAPTER consumes its whole body
                    // before readFieldEnd is called.
                    1 -> if (field_begin.typeId == 12.toByte()) {
                        builder.remoteClusterInfo(
                                Cluster.ADAPTER.read(protocol))
                    } else {
                        ProtocolUtil.skip(protocol, field_begin.typeId)
                    }
                    2 -> if (field_begin.typeId == 15.toByte()) {
                        // Type 15 is a list, and its header gives the element count that pre-sizes
                        // the ArrayList. For example, a header of size 2 leads to two readString
                        // calls and a two-element list.
                        val remoteNodeIPs_begin = protocol.readListBegin()
                        val new_remoteNodeIPs =
                                ArrayList<String>(remoteNodeIPs_begin.size)
                        for (i in 0 until remoteNodeIPs_begin.size) {
                            val elem_remoteNodeIPs_element: String =
                                    protocol.readString()
                            new_remoteNodeIPs.add(elem_remoteNodeIPs_element)
                        }
                        protocol.readListEnd()
                        // The list is passed to the builder only after readListEnd, so a failure
                        // partway through the list leaves the builder's earlier value in place.
                        builder.remoteNodeIPs(new_remoteNodeIPs)
                    } else {
                        ProtocolUtil.skip(protocol, field_begin.typeId)
                    }
                    3 -> if (field_begin.typeId == 15.toByte()) {
                        val remoteNodeUUIDs_begin = protocol.readListBegin()
                        val new_remoteNodeUUIDs =
                                ArrayList<String>(remoteNodeUUIDs_begin.size)
                        for (i in 0 until remoteNodeUUIDs_begin.size) {
                            val elem_remoteNodeUUIDs_element: String =
                                    protocol.readString()
                            new_remoteNodeUUIDs.add(elem_remoteNodeUUIDs_element)
                        }
                        protocol.readListEnd()
                        builder.remoteNodeUUIDs(new_remoteNodeUUIDs)
                    } else {
                        ProtocolUtil.skip(protocol, field_begin.typeId)
                    }
                    else -> ProtocolUtil.skip(protocol, field_begin.typeId)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }

        /**
         * Each field is written only when it is not null, so null and absent look the same on the
         * wire. An empty list is still written as a header with size 0 and reads back as an empty
         * list.
         */
        public override fun write(
                protocol: Protocol,
                struct: RemoteClusterConnectionHeartBeatResult) {
            protocol.writeStructBegin("RemoteClusterConnectionHeartBeatResult")
            if (struct.remoteClusterInfo != null) {
                protocol.writeFieldBegin("remoteClusterInfo", 1, TType.STRUCT)
                Cluster.ADAPTER.write(protocol, struct.remoteClusterInfo)
                protocol.writeFieldEnd()
            }
            if (struct.remoteNodeIPs != null) {
                protocol.writeFieldBegin("remoteNodeIPs", 2, TType.LIST)
                // Element type 11 marks strings. For ["a", "b"] this writes the header (11, 2)
                // followed by two strings.
                protocol.writeListBegin(11.toByte(),
                        struct.remoteNodeIPs.size)
                for (elem_remoteNodeIPs_element: String in struct.remoteNodeIPs) {
                    protocol.writeString(elem_remoteNodeIPs_element)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            if (struct.remoteNodeUUIDs != null) {
                protocol.writeFieldBegin("remoteNodeUUIDs", 3, TType.LIST)
                protocol.writeListBegin(11.toByte(),
                        struct.remoteNodeUUIDs.size)
                for (elem_remoteNodeUUIDs_element: String in struct.remoteNodeUUIDs) {
                    protocol.writeString(elem_remoteNodeUUIDs_element)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            // The stop marker has type 0, which is what ends the reader's loop. Without it, the
            // reader would keep reading past this struct.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<RemoteClusterConnectionHeartBeatResult, Builder> = RemoteClusterConnectionHeartBeatResultAdapter()
    }

}
