/*
 * Wraps a single optional uuid string as a Thrift struct, written and read through the shared
 * ADAPTER and assembled by a Builder. When uuid is null, the encoded struct holds only the stop
 * marker, and decoding that yields a VSDFilter whose uuid is null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class VSDFilter(
    val uuid: String?,
) : Struct {
    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

    companion object {
        @JvmField
        val ADAPTER: Adapter<VSDFilter, Builder> = VSDFilterAdapter()
    }

    class VSDFilterAdapter : Adapter<VSDFilter, Builder> {
        override fun read(protocol: Protocol): VSDFilter = read(protocol, Builder())

        /**
         * Only field 1 with type 11, the Thrift string id, sets uuid. Any other field, including
         * field 1 sent with a different type, is skipped and leaves the builder untouched.
         */
        override fun read(protocol: Protocol, builder: Builder): VSDFilter {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                val fieldType = field.typeId
                if (fieldType == 0.toByte()) {
                    break
                }
                // Fields with an unknown id or an unexpected type are skipped
                when (field.fieldId.toInt()) {
                    1 -> if (fieldType == 11.toByte()) {
                        builder.uuid(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, fieldType)
                    }
                    else -> ProtocolUtil.skip(protocol, fieldType)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }

        override fun write(protocol: Protocol, struct: VSDFilter) {
            protocol.writeStructBegin("VSDFilter")
            // An empty string is not null, so it is still written as field 1 and stays distinct
            // from an absent uuid after a round trip.
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    class Builder: StructBuilder<VSDFilter> {
        private var uuid : String? = null

        constructor()

        constructor(source: VSDFilter) : this() {
            uuid = source.uuid
        }

        fun uuid(uuid: String?): Builder {
            this.uuid = uuid
            return this
        }

        override
        /**
         * Clears uuid so a reused builder does not carry a previous value into the next read.
         */
        fun reset() {
            uuid = null
        }

        override
        fun build(): VSDFilter {
            return VSDFilter(
                    uuid,
            )
        }
    }
}
