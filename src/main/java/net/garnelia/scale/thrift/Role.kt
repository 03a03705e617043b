/*
 * Models a role with a UUID, name, description and a list of Permission structs, and converts it
 * to and from a Thrift protocol stream. Reading goes field by field into a Builder until the stop
 * marker. The list field is read as a header, then one element per counted entry through
 * Permission.ADAPTER. Writing emits the non-null fields in id order, then a stop marker; the list
 * goes out as a header with element type and count, followed by each element.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * A null permissions value means the field is absent on the wire, while an empty list is written
 * with a count of 0 and reads back as an empty list, not null.
 */
data class Role(
    @JvmField val uuid: String?,
    @JvmField val name: String?,
    @JvmField val description: String?,
    @JvmField val permissions: List<Permission>?,
) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    override fun toString(): String =
        "Role(uuid=$uuid, name=$name, description=$description, permissions=$permissions)"

    class RoleAdapter : Adapter<Role, Builder> {
        override fun read(protocol: Protocol): Role = read(protocol, Builder())

        /**
         * Reads into the caller's builder without resetting it, so absent fields keep prior
         * builder values; for a repeated field id the last value wins, and a second permissions
         * field replaces the first list rather than adding to it.
         */
        override fun read(protocol: Protocol, builder: Builder): Role {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                // A type id of 0 ends the struct
                if (field.typeId.toInt() == 0) {
                    protocol.readStructEnd()
                    return builder.build()
                }
                // Unknown fields and fields of an unexpected type are skipped
                when (field.fieldId.toInt()) {
                    1 -> {
                        if (field.typeId.toInt() == 11) {
                            builder.uuid(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    2 -> {
                        if (field.typeId.toInt() == 11) {
                            builder.name(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    3 -> {
                        if (field.typeId.toInt() == 11) {
                            builder.description(protocol.readString())
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    4 -> {
                        // Type id 15 is Thrift's LIST; fields 1 to 3 use 11, Thrift's STRING.
                        if (field.typeId.toInt() == 15) {
                            val listHeader = protocol.readListBegin()
                            // Presized from the header count, so a header of 3 yields exactly
                            // three reads and a list of three.
                            val permissions = ArrayList<Permission>(listHeader.size)
                            repeat(listHeader.size) {
                                permissions.add(Permission.ADAPTER.read(protocol))
                            }
                            // Ends the list before protocol.readFieldEnd() below ends the field, mirroring
                            // writeListEnd() then writeFieldEnd() on the write side.
                            protocol.readListEnd()
                            builder.permissions(permissions)
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId)
                        }
                    }
                    else -> ProtocolUtil.skip(protocol, field.typeId)
                }
                protocol.readFieldEnd()
            }
        }

        override fun write(protocol: Protocol, struct: Role) {
            protocol.writeStructBegin("Role")
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            if (struct.name != null) {
                protocol.writeFieldBegin("name", 2, TType.STRING)
                protocol.writeString(struct.name)
                protocol.writeFieldEnd()
            }
            if (struct.description != null) {
                protocol.writeFieldBegin("description", 3, TType.STRING)
                protocol.writeString(struct.description)
                protocol.writeFieldEnd()
            }
            if (struct.permissions != null) {
                protocol.writeFieldBegin("permissions", 4, TType.LIST)
                // 12 is Thrift's STRUCT element type, and the count is taken from the list's size
                // before its elements are written.
                protocol.writeListBegin(12, struct.permissions.size)
                // Elements are written in list order, and the reader adds them back in the same
                // order.
                for (permission in struct.permissions) {
                    Permission.ADAPTER.write(protocol, permission)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    /**
     * Every builder field starts at null and resets to null.
     */
    class Builder() : StructBuilder<Role> {
        private var uuid: String? = null
        private var name: String? = null
        private var description: String? = null
        private var permissions: List<Permission>? = null

        /**
         * Takes the source's permissions list by reference, so the new builder and the source
         * share one list object until permissions() sets another.
         */
        constructor(source: Role) : this() {
            uuid = source.uuid
            name = source.name
            description = source.description
            permissions = source.permissions
        }

        fun uuid(uuid: String?) = apply {
            this.uuid = uuid
        }

        fun name(name: String?) = apply {
            this.name = name
        }

        fun description(description: String?) = apply {
            this.description = description
        }

        fun permissions(permissions: List<Permission>?) = apply {
            this.permissions = permissions
        }

        /**
         * No field is required; build() passes the current values through as they are.
         */
        override fun build(): Role = Role(
            uuid = uuid,
            name = name,
            description = description,
            permissions = permissions
        )

        override fun reset() {
            uuid = null
            name = null
            description = null
            permissions = null
        }
    }

    /**
     * Single adapter instance shared by write() and by callers that read roles; Permission.ADAPTER
     * is used the same way for list elements.
     */
    companion object {
        @JvmField
        val ADAPTER: Adapter<Role, Builder> = RoleAdapter()
    }
}
