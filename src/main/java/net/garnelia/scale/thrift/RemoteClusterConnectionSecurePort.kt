/*
 * Represents one secure port of a remote cluster connection as a Thrift struct and converts it to
 * and from a Thrift protocol stream. The data class holds four nullable fields. The nested adapter
 * reads fields by id into a Builder and calls build() when it reaches the stop marker. It writes
 * each non-null field in id order and then a stop marker. The struct's write() and the companion
 * ADAPTER share one adapter instance, and each read gets a fresh Builder unless the caller passes
 * one in.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * portStatus and remotePortAvailable default to UNKNOWN and false, here and in the Builder, so a
 * value built without them is still written with fields 2 and 3 present; only an explicit null
 * leaves them out.
 */
data class RemoteClusterConnectionSecurePort(
    @JvmField val portNumber: Int?,
    @JvmField val portStatus: RemoteClusterConnectionSecurePortStatus? = RemoteClusterConnectionSecurePortStatus.UNKNOWN,
    @JvmField val remotePortAvailable: Boolean? = false,
    @JvmField val compression: Boolean?,
) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    override fun toString(): String =
        "RemoteClusterConnectionSecurePort(portNumber=$portNumber, portStatus=$portStatus, remotePortAvailable=$remotePortAvailable, compression=$compression)"

    class RemoteClusterConnectionSecurePortAdapter : Adapter<RemoteClusterConnectionSecurePort, Builder> {
        override fun read(protocol: Protocol): RemoteClusterConnectionSecurePort = read(protocol, Builder())

        /**
         * Fills the given builder without resetting it, so fields absent from the stream keep
         * whatever the builder already held, and a field id seen twice keeps its last value.
         */
        override fun read(protocol: Protocol, builder: Builder): RemoteClusterConnectionSecurePort {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                // A type id of 0 ends the struct
                if (field.typeId.toInt() == 0) {
                    protocol.readStructEnd()
                    return builder.build()
                }
                // Unknown fields and fields of an unexpected type are skipped
                when (field.fieldId.toInt()) {
                    1 -> {
                        // Type id 8 is Thrift's I32; a port number sent as any other type is
                        // skipped, and portNumber stays at the builder's value.
                        if (field.typeId.toInt() == 8) {
                            builder.portNumber(protocol.readI32())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    2 -> {
                        if (field.typeId.toInt() == 8) {
                            val value = protocol.readI32()
                            // A field with the wrong type is skipped, but an unknown enum number
                            // is not: it aborts the whole read with ThriftException, for
                            // example a status of 7.
                            builder.portStatus(
                                RemoteClusterConnectionSecurePortStatus.findByValue(value)
                                    ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type RemoteClusterConnectionSecurePortStatus: $value")
                            )
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    3 -> {
                        // Type id 2 is Thrift's BOOL, used for both fields 3 and 4.
                        if (field.typeId.toInt() == 2) {
                            builder.remotePortAvailable(protocol.readBool())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    4 -> {
                        if (field.typeId.toInt() == 2) {
                            builder.compression(protocol.readBool())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    else -> ProtocolUtil.skip(protocol, field.typeId)
                }
                protocol.readFieldEnd()
            }
        }

        /**
         * Example: portNumber 8443, portStatus OPEN, remotePortAvailable false and compression
         * null write field 1 as I32 8443, field 2 as I32 2, field 3 as BOOL false and no field 4;
         * reading that back gives compression null again.
         */
        override fun write(protocol: Protocol, struct: RemoteClusterConnectionSecurePort) {
            protocol.writeStructBegin("RemoteClusterConnectionSecurePort")
            if (struct.portNumber != null) {
                protocol.writeFieldBegin("portNumber", 1, TType.I32)
                protocol.writeI32(struct.portNumber)
                protocol.writeFieldEnd()
            }
            if (struct.portStatus != null) {
                protocol.writeFieldBegin("portStatus", 2, TType.I32)
                // The enum's value field, not its ordinal, goes on the wire, and read maps it back
                // through findByValue.
                protocol.writeI32(struct.portStatus.value)
                protocol.writeFieldEnd()
            }
            if (struct.remotePortAvailable != null) {
                protocol.writeFieldBegin("remotePortAvailable", 3, TType.BOOL)
                protocol.writeBool(struct.remotePortAvailable)
                protocol.writeFieldEnd()
            }
            if (struct.compression != null) {
                protocol.writeFieldBegin("compression", 4, TType.BOOL)
                protocol.writeBool(struct.compression)
                protocol.writeFieldEnd()
            }
            // The stop marker is the type id 0 that ends the read loop.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    /**
     * Builder defaults match the data class defaults, and reset() restores those same values
     * rather than setting every field to null.
     */
    class Builder() : StructBuilder<RemoteClusterConnectionSecurePort> {
        private var portNumber: Int? = null
        private var portStatus: RemoteClusterConnectionSecurePortStatus? = RemoteClusterConnectionSecurePortStatus.UNKNOWN
        private var remotePortAvailable: Boolean? = false
        private var compression: Boolean? = null

        /**
         * Copies the four values of an existing struct, so single fields can be changed before
         * build().
         */
        constructor(source: RemoteClusterConnectionSecurePort) : this() {
            portNumber = source.portNumber
            portStatus = source.portStatus
            remotePortAvailable = source.remotePortAvailable
            compression = source.compression
        }

        fun portNumber(portNumber: Int?) = apply {
            this.portNumber = portNumber
        }

        fun portStatus(portStatus: RemoteClusterConnectionSecurePortStatus?) = apply {
            this.portStatus = portStatus
        }

        fun remotePortAvailable(remotePortAvailable: Boolean?) = apply {
            this.remotePortAvailable = remotePortAvailable
        }

        fun compression(compression: Boolean?) = apply {
            this.compression = compression
        }

        /**
         * build() does no validation, so every field, portNumber included, may be null in the
         * result.
         */
        override fun build(): RemoteClusterConnectionSecurePort = RemoteClusterConnectionSecurePort(
            portNumber = portNumber,
            portStatus = portStatus,
            remotePortAvailable = remotePortAvailable,
            compression = compression
        )

        override fun reset() {
            portNumber = null
            portStatus = RemoteClusterConnectionSecurePortStatus.UNKNOWN
            remotePortAvailable = false
            compression = null
        }
    }

    /**
     * One adapter serves both the struct's write() and any caller that reads this type.
     */
    companion object {
        @JvmField
        val ADAPTER: Adapter<RemoteClusterConnectionSecurePort, Builder> = RemoteClusterConnectionSecurePortAdapter()
    }
}
