/*
 * Carries an optional uuid and name and serialises them as a Thrift struct with ids 1 and 2, both
 * strings. The Builder collects values through chained setters. AlertTagFilterAdapter writes only
 * the non-null fields and closes with a stop marker. On read, it feeds each string field with a
 * known id into a Builder until type code 0 and then builds the result. Both write paths, the
 * instance method and ADAPTER, end in the same adapter code.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Equality comes from the data class and compares both fields, with null counting as a value. A
 * filter with both fields null writes only the stop marker.
 */
data class AlertTagFilter(
        @JvmField val uuid: String?,
        @JvmField val name: String?
) : Struct {

    companion object {
        /**
         * The adapter keeps no state of its own, so this single instance is shared across all
         * reads and writes.
         */
        @JvmField
        val ADAPTER: Adapter<AlertTagFilter, Builder> = AlertTagFilterAdapter()
    }

    override fun toString(): String {
        return "AlertTagFilter(uuid=$uuid, name=$name)"
    }

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder : StructBuilder<AlertTagFilter> {
        private var uuid: String?
        private var name: String?

        constructor() {
            uuid = null
            name = null
        }

        /**
         * Starts from an existing filter's values, for example Builder(f).uuid(null).build()
         * yields a filter that has only f's name.
         */
        constructor(source: AlertTagFilter) {
            uuid = source.uuid
            name = source.name
        }

        /**
         * Clears the builder back to the no-argument state, so it can be passed again to read.
         */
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

        override fun build(): AlertTagFilter {
            return AlertTagFilter(
                uuid = uuid,
                name = name
            )
        }
    }

    class AlertTagFilterAdapter : Adapter<AlertTagFilter, Builder> {
        override fun write(protocol: Protocol, struct: AlertTagFilter) {
            protocol.writeStructBegin("AlertTagFilter")
            // Writing nothing for null means a reader cannot tell an absent uuid from one that was
            // never set.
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

        /**
         * A new Builder here guarantees the result holds only fields found in this input.
         */
        override fun read(protocol: Protocol): AlertTagFilter {
            return read(protocol, Builder())
        }

        /**
         * When a caller supplies the builder, its earlier values survive for any id the input
         * lacks.
         */
        override fun read(protocol: Protocol, builder: Builder): AlertTagFilter {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                val ftype = field.typeId
                // Type code 0 is what writeFieldStop emits, and readFieldEnd is not called for it.
                if (ftype == 0.toByte()) {
                    protocol.readStructEnd()
                    return builder.build()
                }
                val fid = field.fieldId.toInt()
                // A field with an unexpected id or type goes to ProtocolUtil.skip instead of the builder, and
                // the loop keeps going.
                when (fid) {
                    // 11 is the string type code, the same one TType.STRING produces on the write
                    // side. A repeated id overwrites the earlier value.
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
                protocol.readFieldEnd()
            }
        }
    }
}
