/*
 * Carries a single optional search string to and from a Thrift protocol. The nested adapter reads
 * fields into a Builder until the stop marker, then builds the immutable data class. Writing goes
 * the other way: it emits field 1 only when search is non-null and always closes with a stop
 * field. The struct's own write delegates to the shared ADAPTER in the companion, so both
 * directions go through one code path.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class AlertSMTPConfigFilter(
    val search: String?
) : Struct {

    class AlertSMTPConfigFilterAdapter : Adapter<AlertSMTPConfigFilter, AlertSMTPConfigFilter.Builder> {


        override fun read(protocol: Protocol): AlertSMTPConfigFilter {
            return read(protocol, AlertSMTPConfigFilter.Builder())
        }

        /**
         * Loops field by field. A field with the right id but another type, or any unknown id, is
         * skipped rather than rejected, so input that carries extra fields still decodes, and
         * search stays null if it never arrives.
         */
        override fun read(protocol: Protocol, builder: AlertSMTPConfigFilter.Builder): AlertSMTPConfigFilter {
            protocol.readStructBegin()
            while (true) {
                val schemeField = protocol.readFieldBegin()
                // Field types: 0 = stop, 11 = string
                when {
                    schemeField.typeId.toInt() == 0 -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    schemeField.fieldId.toInt() == 1 && schemeField.typeId.toInt() == 11 -> {
                        builder.search(protocol.readString())
                    }
                    else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                }
                protocol.readFieldEnd()
            }
        }

        override fun write(protocol: Protocol, struct: AlertSMTPConfigFilter) {
            protocol.writeStructBegin("AlertSMTPConfigFilter")
            // A null search produces no field at all, so a reader cannot tell an explicit null
            // from an absent value; both come back as null.
            if (struct.search != null) {
                protocol.writeFieldBegin("search", 1, TType.STRING)
                protocol.writeString(struct.search)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

    }

    override fun write(protocol: Protocol) {
        AlertSMTPConfigFilter.ADAPTER.write(protocol, this)
    }

    override fun toString(): String {
        return "AlertSMTPConfigFilter(search=$search)"
    }

    class Builder : StructBuilder<AlertSMTPConfigFilter> {

        private var search: String? = null

        constructor()

        constructor(source: AlertSMTPConfigFilter) : this() {
            this.search = source.search
        }

        fun search(search: String?): AlertSMTPConfigFilter.Builder {
            this.search = search
            return this
        }

        override fun build(): AlertSMTPConfigFilter {
            return AlertSMTPConfigFilter(
                search = search
            )
        }

        override fun reset() {
            search = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<AlertSMTPConfigFilter, AlertSMTPConfigFilter.Builder> = AlertSMTPConfigFilterAdapter()
    }
}
