/*
 * Wraps a single optional session uuid as a Thrift struct, with the same adapter and builder
 * arrangement as Session. Writing emits field 1 only when uuid is non-null and then the stop
 * marker. Reading accepts field 1 only as a string and skips any other field until it reaches the
 * stop marker.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class SessionFilter(
    @JvmField val uuid: String?
) : Struct {
    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)
    class SessionFilterAdapter : Adapter<SessionFilter, Builder> {
        override fun read(protocol: Protocol) = read(protocol, Builder())
        // As with Session, the passed builder is not reset, so a reused one keeps an earlier uuid
        // when the stream lacks field 1.
        override fun read(protocol: Protocol, builder: Builder): SessionFilter {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                if (field.typeId.toInt() == 0) { break }
                // Thrift type id 11 is string
                when (field.fieldId.toInt()) {
                    1 -> when (field.typeId) {
                        11.toByte() -> {
                            builder.uuid(protocol.readString())
                        }
                        else -> ProtocolUtil.skip(protocol, field.typeId)
                    }
                    else -> ProtocolUtil.skip(protocol, field.typeId)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }
        override fun write(protocol: Protocol, struct: SessionFilter) {
            protocol.writeStructBegin("SessionFilter")
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            // This marker ends the reader's loop; a filter with a null uuid serializes as only the
            // struct framing and this marker.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }
    /**
     * Starts with a null uuid, so building without a setter call yields a filter with no uuid.
     */
    class Builder() : StructBuilder<SessionFilter> {
        private var uuid: String? = null

        constructor(source: SessionFilter) : this() {
            uuid  = source.uuid
        }
        fun uuid(uuid: String?) : Builder = apply {
            this.uuid = uuid
        }
        override fun build(): SessionFilter {
            return SessionFilter(uuid)
        }
        override fun reset() {
            uuid = null
        }
    }
    companion object {
        @JvmField
        val ADAPTER: Adapter<SessionFilter, Builder> = SessionFilterAdapter()
    }
}
