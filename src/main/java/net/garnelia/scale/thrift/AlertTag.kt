/*
 * Holds two optional strings and converts them to and from a Thrift struct. Builder gathers values
 * and produces immutable AlertTag instances. AlertTagAdapter writes each non-null field under ids
 * 1 and 2 and then a stop marker. It reads by looping over incoming fields until that marker,
 * passing recognised ones to a Builder. The instance's write goes through the shared ADAPTER, so
 * writing and reading use the same pairing of ids and types.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Either field may be null; a null field is left out of the written struct and reads back as null.
 */
data class AlertTag(
        @JvmField val uuid: String?,
        @JvmField val name: String?
) : Struct {

    companion object {
        @JvmField
        val ADAPTER: Adapter<AlertTag, Builder> = AlertTagAdapter()
    }

    override fun toString(): String {
        return "AlertTag(uuid=$uuid, name=$name)"
    }

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder : StructBuilder<AlertTag> {
        private var uuid: String?
        private var name: String?

        constructor() {
            uuid = null
            name = null
        }

        /**
         * Copies both fields, so one can be changed alone: Builder(tag).name("x").build() keeps
         * tag's uuid.
         */
        constructor(source: AlertTag) {
            uuid = source.uuid
            name = source.name
        }

        override fun reset() {
            uuid = null
            name = null
        }

        fun uuid(uuid: String?): Builder {
            this.uuid = uuid
            return this
        }

        fun name(name: String?): Builder {
            this.name = name
            return this
        }

        /**
         * A fresh Builder builds AlertTag(null, null), and each call returns a new instance made
         * from the current values.
         */
        override fun build(): AlertTag {
            return AlertTag(
                uuid = uuid,
                name = name
            )
        }
    }

    class AlertTagAdapter : Adapter<AlertTag, Builder> {
        override fun write(protocol: Protocol, struct: AlertTag) {
            protocol.writeStructBegin("AlertTag")
            // For AlertTag("u1", null), only field 1 is written, followed by the stop marker.
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            if (struct.name != null) {
                protocol.writeFieldBegin("name", 2, TType.STRING)
                protocol.writeString(struct.name)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): AlertTag {
            return read(protocol, Builder())
        }

        /**
         * Fields absent from the input keep whatever this builder already held, so reset it before
         * reusing it.
         */
        override fun read(protocol: Protocol, builder: Builder): AlertTag {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                val ftype = field.typeId
                if (ftype == 0.toByte()) {
                    protocol.readStructEnd()
                    return builder.build()
                }
                val fid = field.fieldId.toInt()
                // Unknown ids, and known ids with another type code, are passed to ProtocolUtil.skip, so an
                // extra field does not fail the read.
                when (fid) {
                    // 11 is the Thrift string code that TType.STRING writes. If id 1 appears
                    // twice, the later value wins.
                    1 -> if (ftype == 11.toByte()) {
                        builder.uuid(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, ftype)
                    }
                    2 -> if (ftype == 11.toByte()) {
                        builder.name(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, ftype)
                    }
                    else -> ProtocolUtil.skip(protocol, ftype)
                }
                // Runs only for non-stop fields, because the stop case returns before reaching it.
                protocol.readFieldEnd()
            }
        }
    }
}
