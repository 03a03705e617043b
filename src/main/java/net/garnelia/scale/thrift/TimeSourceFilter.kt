/*
 * Encodes and decodes a Thrift struct with a single optional search string. The struct's own write
 * and the shared ADAPTER both go through one TimeSourceFilterAdapter instance. That adapter emits
 * field 1 only when search is non-null, then always the stop marker. Reading loops over incoming
 * fields until that stop marker, gathers matches into a Builder and finishes with build. Because a
 * null search is never written, it reads back as null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class TimeSourceFilter(
    val search: String?
) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder : StructBuilder<TimeSourceFilter> {
        private var search: String? = null

        constructor()

        /**
         * Copies the value's field so a changed copy can be built without touching the original.
         */
        constructor(source: TimeSourceFilter) {
            this.search = source.search
        }

        fun search(search: String?) = apply { this.search = search }

        override fun build() = TimeSourceFilter(
            search
        )

        /**
         * Clears the field so a reused builder builds exactly as a newly made one would.
         */
        override fun reset() {
            search = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<TimeSourceFilter, Builder> = TimeSourceFilterAdapter()
    }

    class TimeSourceFilterAdapter : Adapter<TimeSourceFilter, Builder> {
        override fun write(protocol: Protocol, struct: TimeSourceFilter) {
            protocol.writeStructBegin("TimeSourceFilter")
            struct.search?.let {
                // field type 11: string
                protocol.writeFieldBegin("search", 1, TType.STRING)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): TimeSourceFilter = read(protocol, Builder())

        /**
         * Starts from whatever this builder already holds, so a missing field 1 keeps the earlier
         * value, not null; if field 1 repeats, the last one read wins.
         */
        override fun read(protocol: Protocol, builder: Builder): TimeSourceFilter {
            protocol.readStructBegin()
            while (true) {
                val fieldBegin = protocol.readFieldBegin()

                // field type 0 ends the struct; unknown fields are skipped
                when {
                    fieldBegin.typeId == 0.toByte() -> break
                    // Field 1 that arrives with any type other than 11 falls to the skip branch,
                    // leaving search unchanged.
                    fieldBegin.fieldId.toInt() == 1 && fieldBegin.typeId == 11.toByte() -> builder.search(protocol.readString())
                    else -> ProtocolUtil.skip(protocol, fieldBegin.typeId)
                }
                // Runs for skipped fields too, so every field header except the stop marker is
                // matched by an end call.
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }
    }
}
