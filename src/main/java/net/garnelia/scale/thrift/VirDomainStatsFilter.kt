/*
 * Wraps a single optional domain UUID in a Thrift struct and encodes or decodes it through a
 * Thrifty Protocol. Builder holds the value. The adapter's read fills a fresh or supplied Builder
 * field by field until the stop marker. Its write emits field 1 only when the UUID is non-null.
 * The struct's own write and the companion ADAPTER go through the same adapter instance.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.protocol.FieldMetadata
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * A null virDomainUUID writes an empty struct holding only the stop marker, which reads back as
 * null again, so null round-trips unchanged.
 */
data class VirDomainStatsFilter(
    val virDomainUUID: String?,
) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    class Builder() : StructBuilder<VirDomainStatsFilter> {

        private var virDomainUUID: String? = null
        /**
         * Copies the one property, so an existing filter can be changed and rebuilt.
         */
        constructor(source: VirDomainStatsFilter) : this() {
            virDomainUUID = source.virDomainUUID
        }

        override fun build(): VirDomainStatsFilter {
            val result = VirDomainStatsFilter(virDomainUUID = virDomainUUID)
            return result
        }

        override fun reset() {
            virDomainUUID = null
        }

        fun virDomainUUID(virDomainUUID: String?) = apply {
            this.virDomainUUID = virDomainUUID
        }
    }

    class VirDomainStatsFilterAdapter: Adapter<VirDomainStatsFilter, Builder> {

        /**
         * Only id 1 with type 11 sets virDomainUUID; anything else goes to ProtocolUtil.skip. If id 1 appears
         * twice, the later value wins. A struct holding only the stop marker yields a null
         * virDomainUUID.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainStatsFilter {
            var fieldHeader: FieldMetadata?
            protocol.readStructBegin()
            // The labelled do-while leaves only by returning from the type-0 branch; no break or
            // continue uses the label.
            loop@ do {
                fieldHeader = protocol.readFieldBegin()
                val b = fieldHeader.typeId
                when (b) {
                    0.toByte() -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    else-> {
                        when (fieldHeader.fieldId) {
                            1.toShort() -> {
                                if (b == 11.toByte()) {
                                    builder.virDomainUUID(protocol.readString())
                                } else {
                                    ProtocolUtil.skip(protocol, b)
                                }
                            }
                            else -> ProtocolUtil.skip(protocol, b)
                        }
                    }
                }
                // Each field, whether read or skipped, is closed before the next header is read.
                protocol.readFieldEnd()
            } while (true)
        }

        override fun read(protocol: Protocol): VirDomainStatsFilter {
            val builder = Builder()
            val result = read(protocol, builder)
            return result
        }

        /**
         * Writes the single field only when it is non-null, then always writes the stop marker
         * that read waits for.
         */
        override fun write(protocol: Protocol, struct: VirDomainStatsFilter) {
            protocol.writeStructBegin("VirDomainStatsFilter")
            if (struct.virDomainUUID != null) {
                protocol.writeFieldBegin("virDomainUUID", 1, TType.STRING)
                protocol.writeString(struct.virDomainUUID)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<VirDomainStatsFilter, Builder> = VirDomainStatsFilterAdapter()
    }
}
