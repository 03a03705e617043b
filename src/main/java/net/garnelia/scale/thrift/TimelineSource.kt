/*
 * Carries an optional metric kind and two optional string identifiers as a Thrift struct, with a
 * builder and an adapter that convert it to and from a Thrifty Protocol. Reading goes through the
 * adapter: it walks the fields until the stop marker, feeds each recognised one into a Builder and
 * then builds the result. Writing emits only the non-null fields, followed by the stop marker.
 * write(protocol) on the struct hands off to the single ADAPTER in the companion, and field ids 1
 * to 3 must stay the same on the read and write sides.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class TimelineSource (
    @JvmField val type: TimelineSourceType?,
    @JvmField val objectUUID: String?,
    @JvmField val nodeUUID: String?
) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    /**
     * Mutable staging area for a TimelineSource. Each setter returns the builder so calls can
     * chain, and build() can run at any time because every field may stay null.
     */
    class Builder() : StructBuilder<TimelineSource> {
        private var type: TimelineSourceType? = null
        private var objectUUID: String? = null
        private var nodeUUID: String? = null

        /**
         * Starts from an existing instance, so a caller can change some fields and build a new
         * value.
         */
        constructor(source: TimelineSource): this() {
            type = source.type
            objectUUID = source.objectUUID
            nodeUUID = source.nodeUUID
        }

        override fun reset() {
            type = null
            objectUUID = null
            nodeUUID = null
        }

        fun type(type: TimelineSourceType?) = apply { this.type = type }
        fun objectUUID(objectUUID: String?) = apply { this.objectUUID = objectUUID }
        fun nodeUUID(nodeUUID: String?) = apply { this.nodeUUID = nodeUUID }

        override fun build(): TimelineSource {
            return TimelineSource(type, objectUUID, nodeUUID)
        }
    }

    internal class TimelineSourceAdapter : Adapter<TimelineSource, Builder> {
        override fun read(protocol: Protocol): TimelineSource {
            return read(protocol, Builder())
        }

        /**
         * Fields may arrive in any order, and unknown ids are skipped, so input with extra fields
         * still decodes. The builder is not reset, so an absent field keeps whatever the builder
         * held before.
         */
        override fun read(protocol: Protocol, builder: Builder): TimelineSource {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                // Field type ids: 0 ends the struct, 8 = i32, 11 = string
                when (field.typeId) {
                    0.toByte() -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    else -> when (field.fieldId.toInt()) {
                        1 -> when (field.typeId) {
                            8.toByte() -> {
                                val intValue = protocol.readI32()
                                // An i32 with no matching constant, such as 31, throws and aborts
                                // the whole read. A wrong type id is handled differently: it is
                                // just skipped.
                                builder.type(TimelineSourceType.findByValue(intValue) ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type TimelineSourceType: $intValue"))
                            }
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                        2 -> when (field.typeId) {
                            11.toByte() -> builder.objectUUID(protocol.readString())
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                        3 -> when (field.typeId) {
                            11.toByte() -> builder.nodeUUID(protocol.readString())
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                        else -> ProtocolUtil.skip(protocol, field.typeId)
                    }
                }
                // Runs after every field, skipped ones included. It does not run after the stop
                // marker, whose branch returns first.
                protocol.readFieldEnd()
            }
        }

        override fun write(protocol: Protocol, struct: TimelineSource) {
            protocol.writeStructBegin("TimelineSource")
            if (struct.type != null) {
                protocol.writeFieldBegin("type", 1, TType.I32)
                protocol.writeI32(struct.type.value)
                protocol.writeFieldEnd()
            }
            if (struct.objectUUID != null) {
                protocol.writeFieldBegin("objectUUID", 2, TType.STRING)
                protocol.writeString(struct.objectUUID)
                protocol.writeFieldEnd()
            }
            if (struct.nodeUUID != null) {
                protocol.writeFieldBegin("nodeUUID", 3, TType.STRING)
                protocol.writeString(struct.nodeUUID)
                protocol.writeFieldEnd()
            }
            // This stop marker is the type id 0 that the read loop waits for. Without it, a reader
            // would run past the end of this struct.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<TimelineSource, Builder> = TimelineSourceAdapter()
    }
}
