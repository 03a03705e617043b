/*
 * Wraps an optional PermissionDescription as a throwable Thrift struct. ADAPTER writes it as a
 * nested struct under field id 1 by handing it to PermissionDescription.ADAPTER, and reads it back
 * the same way. This format therefore depends on that adapter's own write and read staying in
 * step. All other fields are skipped on read.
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
 * As a data class, equals and hashCode depend only on permissionDescription; the Exception
 * superclass is built with no message.
 */
data class EPermissionDenied(
    val permissionDescription: PermissionDescription?
) : Exception(), Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<EPermissionDenied, Builder> = EPermissionDeniedAdapter()
    }

    // Thrift type ids: 0 = stop, 12 = struct
    class EPermissionDeniedAdapter : Adapter<EPermissionDenied, Builder> {
        override fun read(protocol: Protocol): EPermissionDenied = read(protocol, Builder())

        override fun write(protocol: Protocol, struct: EPermissionDenied) {
            protocol.writeStructBegin("EPermissionDenied")
            // A null permissionDescription is omitted, and a reader then keeps the Builder's null
            // default.
            if (struct.permissionDescription != null) {
                protocol.writeFieldBegin("permissionDescription", 1, TType.STRUCT)
                PermissionDescription.ADAPTER.write(protocol, struct.permissionDescription)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol, builder: Builder): EPermissionDenied {
            var _field: FieldMetadata
            protocol.readStructBegin()
            while (true) {
                _field = protocol.readFieldBegin()
                if (_field.typeId == 0.toByte()) {
                    break
                }
                when (_field.fieldId.toInt()) {
                    1 -> {
                        // If field 1 arrives with a type id other than 12, it goes to ProtocolUtil.skip and
                        // permissionDescription stays null.
                        if (_field.typeId == 12.toByte()) {
                            builder.permissionDescription(PermissionDescription.ADAPTER.read(protocol))
                        } else {
                            ProtocolUtil.skip(protocol, _field.typeId)
                        }
                    }
                    else -> {
                        // Any other id is skipped according to its type id, so the read carries on
                        // at the next field header.
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                }
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }
    }

    class Builder() : StructBuilder<EPermissionDenied> {
        private var permissionDescription: PermissionDescription? = null

        /**
         * Copies the reference from source and clones nothing, so the built value shares the same
         * PermissionDescription.
         */
        constructor(source: EPermissionDenied) : this() {
            this.permissionDescription = source.permissionDescription
        }

        fun permissionDescription(permissionDescription: PermissionDescription?): Builder = apply {
            this.permissionDescription = permissionDescription
        }

        override fun build(): EPermissionDenied = EPermissionDenied(permissionDescription =
                permissionDescription)

        override fun reset() {
            permissionDescription = null
        }
    }

    /**
     * Gives the field-based text instead of the Throwable default, which shows the class name and
     * message.
     */
    override fun toString(): String = "EPermissionDenied(permissionDescription=$permissionDescription)"
}
