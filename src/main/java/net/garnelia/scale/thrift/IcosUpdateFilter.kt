/*
 * Wraps a single optional buildID in a Thrift struct and serializes it with the Thrifty library.
 * On the struct, write hands off to the shared IcosUpdateFilterAdapter. That adapter emits field 1
 * as an i64 only when buildID is set, followed by the stop marker. Reading fills a Builder and
 * builds it when the stop marker arrives.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil




/**
 * A null buildID is written as an empty struct and read back as null, so null survives a round
 * trip.
 */
data class IcosUpdateFilter(val buildID: Long?) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<IcosUpdateFilter, Builder> = IcosUpdateFilterAdapter()
    }

    class Builder() : StructBuilder<IcosUpdateFilter> {
        private var buildID: Long? = null

        /**
         * Copies the value from an existing filter so it can be changed and rebuilt.
         */
        constructor(source: IcosUpdateFilter) : this() {
            this.buildID = source.buildID
        }

        fun buildID(buildID: Long?): Builder {
            this.buildID = buildID
            return this
        }

        /**
         * read(protocol, builder) does not clear the builder it is given, so call this before
         * reusing one.
         */
        override fun reset() {
            this.buildID = null
        }

        override fun build(): IcosUpdateFilter = IcosUpdateFilter(buildID = this.buildID)
    }

    // Thrift type ids: 0 stop, 10 i64
    class IcosUpdateFilterAdapter : Adapter<IcosUpdateFilter, Builder> {
        /**
         * With buildID = 42 this writes struct begin, a field header with id 1 and type i64, the
         * value 42, the stop marker and struct end. With null, only the stop marker sits between
         * begin and end.
         */
        override fun write(protocol: Protocol, struct: IcosUpdateFilter) {
            protocol.writeStructBegin("IcosUpdateFilter")
            if (struct.buildID != null) {
                protocol.writeFieldBegin("buildID", 1, TType.I64)
                protocol.writeI64(struct.buildID)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): IcosUpdateFilter = read(protocol, Builder())

        /**
         * Only field id 1 with type id 10 sets buildID. Any other id, or id 1 with another type,
         * goes to ProtocolUtil.skip and leaves the builder unchanged. An empty struct gives a filter with
         * null buildID.
         */
        override fun read(protocol: Protocol, builder: Builder): IcosUpdateFilter {
            protocol.readStructBegin()
            while (true) {
                val _field = protocol.readFieldBegin()
                if (_field.typeId == 0.toByte()) {
                    break
                }
                when (_field.fieldId.toInt()) {
                    1 -> if (_field.typeId == 10.toByte()) {
                        builder.buildID(protocol.readI64())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    else -> ProtocolUtil.skip(protocol, _field.typeId)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }
    }
}
