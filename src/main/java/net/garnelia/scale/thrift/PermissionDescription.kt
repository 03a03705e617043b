/*
 * Carries an optional function name and description as Thrift string fields 1 and 2 through the
 * shared ADAPTER. read loops over field headers until the stop marker, stores each known field
 * that arrives with the string type in a Builder, skips unknown ids, and then builds the result.
 * write emits only the non-null fields, in id order, followed by the stop marker. Because
 * read(protocol, builder) fills a builder the caller passes in, any field missing from the input
 * keeps whatever that builder already held.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class PermissionDescription(@JvmField val functionName: String?, @JvmField val description: String?) : Struct {
    companion object {
        @JvmField
        val ADAPTER: Adapter<PermissionDescription, Builder> = PermissionDescriptionAdapter()
    }

    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

    class PermissionDescriptionAdapter : Adapter<PermissionDescription, Builder> {
        override fun read(protocol: Protocol) = read(protocol, Builder())

        override fun read(protocol: Protocol, builder: Builder): PermissionDescription {
            protocol.readStructBegin()
            while (true) {
                val header = protocol.readFieldBegin()
                // Type id 0 marks the end of the struct, so the loop leaves here before
                // readFieldEnd.
                if (header.typeId == 0.toByte()) break
                when (header.fieldId.toInt()) {
                    0x0001 -> when (header.typeId) {
                        0x0B.toByte() -> builder.functionName(protocol.readString())
                        else -> ProtocolUtil.skip(protocol, header.typeId)
                    }
                    // Field 2 needs the same type byte that write emits for it. Otherwise it goes
                    // to ProtocolUtil.skip and description stays as before.
                    0x0002 -> when (header.typeId) {
                        0x0B.toByte() -> builder.description(protocol.readString())
                        else -> ProtocolUtil.skip(protocol, header.typeId)
                    }
                    else -> ProtocolUtil.skip(protocol, header.typeId)
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }

        override fun write(protocol: Protocol, struct: PermissionDescription) {
            protocol.writeStructBegin("PermissionDescription")

            if (struct.functionName != null) {
                protocol.writeFieldBegin("functionName", 1, TType.STRING)
                protocol.writeString(struct.functionName)
                protocol.writeFieldEnd()
            }
            if (struct.description != null) {
                protocol.writeFieldBegin("description", 2, TType.STRING)
                protocol.writeString(struct.description)
                protocol.writeFieldEnd()
            }

            // The stop marker is written even when both fields are null, so an all-null value
            // encodes as an empty struct and reads back with both fields null.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    override fun toString() = "PermissionDescription(functionName=$functionName, description=$description)"

    class Builder() : StructBuilder<PermissionDescription> {
        private var functionName: String? = null

        private var description: String? = null

        /**
         * Copies both fields from an existing value, so a caller can change one of them and build
         * a new instance.
         */
        constructor(source: PermissionDescription) : this() {
            this.functionName = source.functionName
            this.description = source.description
        }

        fun functionName(functionName: String?) = apply { this.functionName = functionName }

        fun description(description: String?) = apply { this.description = description }

        override fun build(): PermissionDescription = PermissionDescription(functionName, description)

        /**
         * Clears both fields, so one builder can serve another read without carrying values over.
         */
        override fun reset() {
            this.functionName = null
            this.description = null
        }
    }
}
