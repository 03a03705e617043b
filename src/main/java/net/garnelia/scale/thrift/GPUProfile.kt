/*
 * Pairs an optional name with an optional instance limit and serializes them as Thrift struct
 * fields 1 (string) and 2 (i64). The value's write() and the shared ADAPTER both use
 * GPUProfileAdapter. Its writer omits null fields and closes with a stop marker. Its reader loops
 * over fields until that marker, filling a Builder. Unknown ids, or known ids with an unexpected
 * type, are skipped so the stream stays aligned.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class GPUProfile(
    val name: String?,
    val maxInstances: Long?
) : Struct {

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    override fun toString(): String {
        return "GPUProfile(name=$name, maxInstances=$maxInstances)"
    }

    class Builder() : StructBuilder<GPUProfile> {
        private var name: String? = null
        private var maxInstances: Long? = null

        /**
         * Seeds every field from source, so the built copy differs only in what is set afterwards.
         */
        constructor(source: GPUProfile) : this() {
            this.name = source.name
            this.maxInstances = source.maxInstances
        }

        fun name(name: String?) = apply { this.name = name }

        fun maxInstances(maxInstances: Long?) = apply { this.maxInstances = maxInstances }

        override fun build(): GPUProfile {
            return GPUProfile(
                name,
                maxInstances
            )
        }

        /**
         * Clears both fields so a reused builder starts empty.
         */
        override fun reset() {
            name = null
            maxInstances = null
        }
    }

    class GPUProfileAdapter : Adapter<GPUProfile, Builder> {
        // Thrift type codes: 0 = stop, 10 = i64, 11 = string
        override fun write(protocol: Protocol, struct: GPUProfile) {
            protocol.writeStructBegin("GPUProfile")
            if (struct.name != null) {
                protocol.writeFieldBegin("name", 1, TType.STRING)
                protocol.writeString(struct.name)
                protocol.writeFieldEnd()
            }
            // Only null is left out; zero or a negative count is still written.
            if (struct.maxInstances != null) {
                protocol.writeFieldBegin("maxInstances", 2, TType.I64)
                protocol.writeI64(struct.maxInstances)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): GPUProfile {
            return read(protocol, Builder())
        }

        override fun read(protocol: Protocol, builder: Builder): GPUProfile {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                when {
                    field.typeId == 0.toByte() -> {
                        protocol.readStructEnd()
                        // Fields never seen stay null in the result, since build() applies no
                        // defaults or checks.
                        return builder.build()
                    }
                    field.fieldId == 1.toShort() && field.typeId == 11.toByte() -> {
                        builder.name(protocol.readString())
                    }
                    field.fieldId == 2.toShort() && field.typeId == 10.toByte() -> {
                        // A repeated field 2 overwrites the earlier value, so the last one read
                        // wins.
                        builder.maxInstances(protocol.readI64())
                    }
                    else -> {
                        ProtocolUtil.skip(protocol, field.typeId)
                    }
                }
                // Reached after every non-stop field; the stop case returns before this line.
                protocol.readFieldEnd()
            }
        }
    }

    companion object {
        @JvmField
        public val ADAPTER: Adapter<GPUProfile, Builder> = GPUProfileAdapter()
    }
}
