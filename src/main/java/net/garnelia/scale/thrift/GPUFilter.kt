/*
 * Carries one optional uuid string to and from a Thrift protocol. The value's write() and the
 * shared ADAPTER both go through GPUFilterAdapter. Its writer sends field 1 only when uuid is set,
 * then a stop marker. Its reader walks fields until that marker, handing field 1 to a Builder and
 * skipping the rest, so a struct without field 1 reads back with uuid null.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class GPUFilter(
    val uuid: String?
) : Struct {

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    override fun toString(): String {
        return "GPUFilter(uuid=$uuid)"
    }

    class Builder() : StructBuilder<GPUFilter> {
        private var uuid: String? = null

        /**
         * Copies an existing value so a changed instance can be rebuilt from it.
         */
        constructor(source: GPUFilter) : this() {
            this.uuid = source.uuid
        }

        fun uuid(uuid: String?) = apply { this.uuid = uuid }

        override fun build(): GPUFilter {
            return GPUFilter(
                uuid
            )
        }

        /**
         * Returns the builder to its freshly constructed state so it can be reused.
         */
        override fun reset() {
            uuid = null
        }
    }

    class GPUFilterAdapter : Adapter<GPUFilter, Builder> {
        override fun read(protocol: Protocol): GPUFilter {
            // A fresh Builder keeps values from earlier reads out of the result.
            return read(protocol, Builder())
        }

        // Thrift type codes: 0 = stop, 11 = string
        override fun read(protocol: Protocol, builder: Builder): GPUFilter {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                when {
                    field.typeId == 0.toByte() -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    // Both id and type must match: a field 1 sent with another type is skipped,
                    // not misread.
                    field.fieldId == 1.toShort() && field.typeId == 11.toByte() -> {
                        builder.uuid(protocol.readString())
                    }
                    else -> {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                }
                protocol.readFieldEnd()
            }
        }

        override fun write(protocol: Protocol, struct: GPUFilter) {
            protocol.writeStructBegin("GPUFilter")
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            // The stop marker is what ends the reader's loop; without it the reader would run on
            // into whatever data follows.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        @JvmField
        public val ADAPTER: Adapter<GPUFilter, Builder> = GPUFilterAdapter()
    }
}
