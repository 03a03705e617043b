/*
 * Wraps one optional string, functionNameRegex, and moves it through a Thrift protocol as field 1
 * via the shared ADAPTER. Reading consumes field headers until the stop marker, accepts field 1
 * only when it has the string type, and skips all other fields. Writing leaves the field out when
 * the value is null. The Builder collects the decoded value, and build creates the immutable
 * result.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class PermissionFilter(@JvmField val functionNameRegex: String?) : Struct {
    companion object {
        @JvmField
        val ADAPTER: Adapter<PermissionFilter, Builder> = PermissionFilterAdapter()
    }

    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

    class PermissionFilterAdapter : Adapter<PermissionFilter, Builder> {
        override fun read(protocol: Protocol) = read(protocol, Builder())

        override fun read(protocol: Protocol, builder: Builder): PermissionFilter {
            protocol.readStructBegin()
            while (true) {
                val header = protocol.readFieldBegin()
                if (header.typeId == 0.toByte()) break
                when (header.fieldId.toInt()) {
                    0x0001 -> when (header.typeId) {
                        // Only a string-typed field 1 is taken, and the text is stored exactly as
                        // read; this code does not compile or check it as a pattern.
                        0x0B.toByte() -> builder.functionNameRegex(protocol.readString())
                        else -> ProtocolUtil.skip(protocol, header.typeId)
                    }
                    else -> ProtocolUtil.skip(protocol, header.typeId)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            // If field 1 never arrived, build yields the builder's existing value, which is null
            // for a fresh Builder.
            return builder.build()
        }

        override fun write(protocol: Protocol, struct: PermissionFilter) {
            protocol.writeStructBegin("PermissionFilter")

            if (struct.functionNameRegex != null) {
                protocol.writeFieldBegin("functionNameRegex", 1, TType.STRING)
                protocol.writeString(struct.functionNameRegex)
                protocol.writeFieldEnd()
            }

            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    override fun toString() = "PermissionFilter(functionNameRegex=$functionNameRegex)"

    class Builder() : StructBuilder<PermissionFilter> {
        private var functionNameRegex: String? = null

        constructor(source: PermissionFilter) : this() {
            this.functionNameRegex = source.functionNameRegex
        }

        /**
         * Returns the same builder so calls can be chained, and passing null clears the value.
         */
        fun functionNameRegex(functionNameRegex: String?) = apply { this.functionNameRegex = functionNameRegex }

        override fun build(): PermissionFilter = PermissionFilter(functionNameRegex)

        override fun reset() {
            this.functionNameRegex = null
        }
    }
}
