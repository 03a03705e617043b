/*
 * Reads and writes a one-field Thrift struct holding an optional search string. Calls to write,
 * from the struct or from the companion ADAPTER, end in TimeZoneFilterAdapter. That adapter writes
 * field 1 only when search is set and then the stop marker. Reading fills a Builder field by field
 * until it meets that marker, then builds the value.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class TimeZoneFilter(
    val search: String?
) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder : StructBuilder<TimeZoneFilter> {
        private var search: String? = null

        constructor()

        /**
         * Starts from an existing value's search so a modified copy can be built.
         */
        constructor(source: TimeZoneFilter) {
            this.search = source.search
        }

        fun search(search: String?) = apply { this.search = search }

        override fun build() = TimeZoneFilter(
            search
        )

        /**
         * Resets search so the builder can be reused for the next read.
         */
        override fun reset() {
            search = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<TimeZoneFilter, Builder> = TimeZoneFilterAdapter()
    }

    class TimeZoneFilterAdapter : Adapter<TimeZoneFilter, Builder> {
        override fun write(protocol: Protocol, struct: TimeZoneFilter) {
            protocol.writeStructBegin("TimeZoneFilter")
            // A null search produces no field bytes, only the struct frame and the stop marker.
            struct.search?.let {
                // field type 11: string
                protocol.writeFieldBegin("search", 1, TType.STRING)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): TimeZoneFilter = read(protocol, Builder())

        /**
         * Keeps any search already in the passed builder when the input has no field 1; a repeated
         * field 1 overwrites, so the last one counts.
         */
        override fun read(protocol: Protocol, builder: Builder): TimeZoneFilter {
            protocol.readStructBegin()
            while (true) {
                val fieldBegin = protocol.readFieldBegin()

                // field type 0 ends the struct; unknown fields are skipped
                when {
                    fieldBegin.typeId == 0.toByte() -> break
                    // Field id 1 carrying any type other than string is skipped rather than read,
                    // so search is left as it was.
                    fieldBegin.fieldId.toInt() == 1 && fieldBegin.typeId == 11.toByte() -> builder.search(protocol.readString())
                    else -> ProtocolUtil.skip(protocol, fieldBegin.typeId)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }
    }
}
