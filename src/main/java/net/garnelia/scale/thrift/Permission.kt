/*
 * Holds one optional function name and converts it to and from a Thrift struct through the shared
 * ADAPTER, which write delegates to. Reading walks field headers until the stop header, keeps
 * field 1 only when it has the string type, skips everything else, and then builds the value
 * through a Builder. Writing emits field 1 only when functionName is non-null, so a null name and
 * an absent field read back as the same value.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class Permission(@JvmField val functionName: String?) : Struct {
    companion object {
        @JvmField
        val ADAPTER: Adapter<Permission, Builder> = PermissionAdapter()
    }

    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

    class PermissionAdapter : Adapter<Permission, Builder> {
        override fun read(protocol: Protocol) = read(protocol, Builder())

        override fun read(protocol: Protocol, builder: Builder): Permission {
            protocol.readStructBegin()
            while (true) {
                val header = protocol.readFieldBegin()
                // A type id of 0 is Thrift's stop marker, which ends this struct's fields, so the
                // loop exits before any readFieldEnd.
                if (header.typeId == 0.toByte()) break
                when (header.fieldId.toInt()) {
                    0x0001 -> when (header.typeId) {
                        // 0x0B is the Thrift string type; a field 1 of any other type is skipped,
                        // and the builder keeps its earlier value.
                        0x0B.toByte() -> builder.functionName(protocol.readString())
                        else -> ProtocolUtil.skip(protocol, header.typeId)
                    }
                    else -> ProtocolUtil.skip(protocol, header.typeId)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }

        override fun write(protocol: Protocol, struct: Permission) {
            protocol.writeStructBegin("Permission")

            if (struct.functionName != null) {
                protocol.writeFieldBegin("functionName", 1, TType.STRING)
                protocol.writeString(struct.functionName)
                protocol.writeFieldEnd()
            }

            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    override fun toString() = "Permission(functionName=$functionName)"

    class Builder() : StructBuilder<Permission> {
        private var functionName: String? = null

        constructor(source: Permission) : this() {
            this.functionName = source.functionName
        }

        fun functionName(functionName: String?) = apply { this.functionName = functionName }

        override fun build(): Permission = Permission(functionName)

        override fun reset() {
            this.functionName = null
        }
    }
}
