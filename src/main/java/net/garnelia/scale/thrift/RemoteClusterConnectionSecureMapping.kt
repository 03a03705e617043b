package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * @brief specifies the mapping information from a target address to a mapped
 * address for remote cluster connection handling.
 */
data class RemoteClusterConnectionSecureMapping(
        /**
         * @brief Specifies the IP address of the target server.
         */
        val targetIP: String?,
        /**
         * @brief Specifies the port of the target server.
         */
        val targetPort: Int?,
        /**
         * @brief Specifies the IP address of the mapped server.
         */
        val mappedIP: String?,
        /**
         * @brief Specifies the port of the mapped server.
         */
        val mappedPort: Int?,
        /**
         * @brief Specifies the current state of the mapping.
         */
        val state: RemoteConnectionState?) : Struct {

    public override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder : StructBuilder<RemoteClusterConnectionSecureMapping> {
        private var targetIP: String? = null
        private var targetPort: Int? = null
        private var mappedIP: String? = null
        private var mappedPort: Int? = null
        private var state: RemoteConnectionState? = null

        public constructor() {}

        public constructor(
                source: RemoteClusterConnectionSecureMapping) {
            this.targetIP = source.targetIP
            this.targetPort = source.targetPort
            this.mappedIP = source.mappedIP
            this.mappedPort = source.mappedPort
            this.state = source.state
        }

        public override fun build(): RemoteClusterConnectionSecureMapping {
            return RemoteClusterConnectionSecureMapping(
                    targetIP,
                    targetPort,
                    mappedIP,
                    mappedPort,
                    state)
        }

        public override fun reset() {
            this.targetIP = null
            this.targetPort = null
            this.mappedIP = null
            this.mappedPort = null
            this.state = null
        }

        /**
         * @brief Specifies the IP address of the target server.
         */
        fun targetIP(targetIP: String?): Builder {
            this.targetIP = targetIP
            return this
        }

        /**
         * @brief Specifies the port of the target server.
         */
        fun targetPort(targetPort: Int?): Builder {
            this.targetPort = targetPort
            return this
        }

        /**
         * @brief Specifies the IP address of the mapped server.
         */
        fun mappedIP(mappedIP: String?): Builder {
            this.mappedIP = mappedIP
            return this
        }

        /**
         * @brief Specifies the port of the mapped server.
         */
        fun mappedPort(mappedPort: Int?): Builder {
            this.mappedPort = mappedPort
            return this
        }

        /**
         * @brief Specifies the current state of the mapping.
         */
        fun state(state: RemoteConnectionState?): Builder {
            this.state = state
            return this
        }
    }

    class RemoteClusterConnectionSecureMappingAdapter : Adapter<RemoteClusterConnectionSecureMapping, Builder> {

        public override fun read(protocol: Protocol): RemoteClusterConnectionSecureMapping {
            return read(protocol, Builder())
        }

        /**
         * All five fields are optional. A result may carry any subset, for example targetIP and
         * targetPort with no mapped side.
         */
        public override fun read(protocol: Protocol, builder: Builder): RemoteClusterConnectionSecureMapping {
            protocol.readStructBegin()
            while (true) {
                val field_begin = protocol.readFieldBegin()
                // type 0 marks the end of the struct
                if (field_begin.typeId == 0.toByte()) {
                    break
                }
                when (field_begin.fieldId.toInt()) {
                    // Fields 1 and 3 are strings (type 11), and fields 2 and 4 are ints (type 8).
                    // A tag with any other type is passed to ProtocolUtil.skip, and that value stays unset.
                    1 -> if (field_begin.typeId == 11.toByte()) {
                        builder.targetIP(
                                protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, field_begin.typeId)
                    }
                    // 8 is the Thrift i32 type id. Ports travel as signed 32-bit ints, and no
                    // range check is made on read or write.
                    2 -> if (field_begin.typeId == 8.toByte()) {
                        builder.targetPort(
                                protocol.readI32())
                    } else {
                        ProtocolUtil.skip(protocol, field_begin.typeId)
                    }
                    3 -> if (field_begin.typeId == 11.toByte()) {
                        builder.mappedIP(
                                protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, field_begin.typeId)
                    }
                    4 -> if (field_begin.typeId == 8.toByte()) {
                        builder.mappedPort(
                                protocol.readI32())
                    } else {
                        ProtocolUtil.skip(protocol, field_begin.typeId)
                    }
                    // The state travels as its integer value. A value that findByValue cannot map
                    // throws ThriftException and aborts the whole read. An unknown field id, by contrast, is
                    // only passed to ProtocolUtil.skip.
                    5 -> if (field_begin.typeId == 8.toByte()) {
                        val RemoteConnectionStateDecoded =
                                protocol.readI32()
                        val RemoteConnectionStateDecodedVal =
                                RemoteConnectionState.findByValue(RemoteConnectionStateDecoded)
                                ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type RemoteConnectionState: " +
                                                RemoteConnectionStateDecoded)
                        builder.state(
                                RemoteConnectionStateDecodedVal)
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

        public override fun write(protocol: Protocol, struct: RemoteClusterConnectionSecureMapping) {
            protocol.writeStructBegin("RemoteClusterConnectionSecureMapping")
            // Null fields are omitted, so a null port or state comes back as null rather than 0.
            if (struct.targetIP != null) {
                protocol.writeFieldBegin("targetIP", 1, TType.STRING)
                protocol.writeString(
                        struct.targetIP)
                protocol.writeFieldEnd()
            }
            if (struct.targetPort != null) {
                protocol.writeFieldBegin("targetPort", 2, TType.I32)
                protocol.writeI32(
                        struct.targetPort)
                protocol.writeFieldEnd()
            }
            if (struct.mappedIP != null) {
                protocol.writeFieldBegin("mappedIP", 3, TType.STRING)
                protocol.writeString(
                        struct.mappedIP)
                protocol.writeFieldEnd()
            }
            if (struct.mappedPort != null) {
                protocol.writeFieldBegin("mappedPort", 4, TType.I32)
                protocol.writeI32(
                        struct.mappedPort)
                protocol.writeFieldEnd()
            }
            if (struct.state != null) {
                protocol.writeFieldBegin("state", 5, TType.I32)
                // This writes state.value, the same integer that findByValue maps back to the enum
                // on read.
                protocol.writeI32(
                        struct.state.value)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<RemoteClusterConnectionSecureMapping, Builder> = RemoteClusterConnectionSecureMappingAdapter()
    }

}
