/*
 * Wraps a single optional gpuUUID string as Thrift field 1. GPUProfileFilterAdapter does the work
 * for both write() and the companion ADAPTER. It writes the field only when it is non-null, then a
 * stop marker. It reads fields in a loop until that marker, collecting field 1 in a Builder and
 * skipping every other field.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class GPUProfileFilter(
    val gpuUUID: String?
) : Struct {

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    override fun toString(): String {
        return "GPUProfileFilter(gpuUUID=$gpuUUID)"
    }

    class Builder() : StructBuilder<GPUProfileFilter> {
        private var gpuUUID: String? = null

        /**
         * Lets a caller copy an existing filter, change gpuUUID and rebuild.
         */
        constructor(source: GPUProfileFilter) : this() {
            this.gpuUUID = source.gpuUUID
        }

        fun gpuUUID(gpuUUID: String?) = apply { this.gpuUUID = gpuUUID }

        /**
         * There is no validation: a builder never given gpuUUID builds a filter with null.
         */
        override fun build(): GPUProfileFilter {
            return GPUProfileFilter(
                gpuUUID
            )
        }

        override fun reset() {
            gpuUUID = null
        }
    }

    class GPUProfileFilterAdapter : Adapter<GPUProfileFilter, Builder> {
        override fun read(protocol: Protocol): GPUProfileFilter {
            return read(protocol, Builder())
        }

        // Thrift type codes: 0 = stop, 11 = string
        override fun read(protocol: Protocol, builder: Builder): GPUProfileFilter {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                when {
                    field.typeId == 0.toByte() -> {
                        protocol.readStructEnd()
                        // Returns whatever was gathered; a stream holding only the stop marker
                        // gives gpuUUID null.
                        return builder.build()
                    }
                    field.fieldId == 1.toShort() && field.typeId == 11.toByte() -> {
                        builder.gpuUUID(protocol.readString())
                    }
                    else -> {
                        // Skipping reads past the whole value of an unrecognised field, so the
                        // next readFieldBegin starts on a field header.
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                }
                protocol.readFieldEnd()
            }
        }

        override fun write(protocol: Protocol, struct: GPUProfileFilter) {
            protocol.writeStructBegin("GPUProfileFilter")
            if (struct.gpuUUID != null) {
                protocol.writeFieldBegin("gpuUUID", 1, TType.STRING)
                protocol.writeString(struct.gpuUUID)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        /**
         * Exposed as a static field for Java callers; the adapter has no fields, so one instance
         * serves all reads and writes.
         */
        @JvmField
        public val ADAPTER: Adapter<GPUProfileFilter, Builder> =
            GPUProfileFilterAdapter()
    }
}
