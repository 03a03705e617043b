package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.ProtocolSupport
import u2.Adapter2
import u2.Struct
import v2.Protocol

/**
 * Filter with a single optional uuid. A null uuid is not written.
 */
data class SessionFilter(
    @JvmField val uuid: String?
) : Struct {
    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)
    class SessionFilterAdapter : Adapter2<SessionFilter, Builder> {
        override fun read(protocol: Protocol) = read(protocol, Builder())
        // Only field 1 as a string is taken; anything else is skipped. If uuid is absent from the
        // input, the builder's current value is kept.
        override fun read(protocol: Protocol, builder: Builder): SessionFilter {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                if (field.type.toInt() == 0) { break }
                // Thrift type id 11 is string
                when (field.id) {
                    1 -> when (field.type) {
                        11.toByte() -> {
                            builder.uuid(protocol.readString())
                        }
                        else -> ProtocolSupport.skip(protocol, field.type)
                    }
                    else -> ProtocolSupport.skip(protocol, field.type)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }
        override fun write(protocol: Protocol, struct: SessionFilter) {
            protocol.writeStructBegin()
            // With uuid unset, the struct is sent empty: just the stop marker.
            if (struct.uuid != null) {
                protocol.writeFieldBegin(11, 1)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }
    class Builder() : u2.MessageBuilder<SessionFilter> {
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
        /**
         * Clears the uuid so the builder can be reused.
         */
        override fun reset() {
            uuid = null
        }
    }
    companion object {
        @JvmField
        val ADAPTER: u2.Adapter2<SessionFilter, Builder> = SessionFilterAdapter()
    }
}
