/*
 * Holds a user's identifier, username, password, full name and list of role identifiers as a
 * Thrift struct, with a builder and an adapter for a Thrifty Protocol. The adapter reads fields
 * one by one into a Builder until the stop marker and then builds the User. Writing emits each
 * non-null field under ids 1 to 5, followed by the stop marker. The data class is also
 * Serializable, and its generated equals, hashCode and toString include the password along with
 * the other fields.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil
import java.io.Serializable

data class User (
    @JvmField val uuid: String?,
    @JvmField val username: String?,
    @JvmField var password: String?,
    @JvmField val fullName: String?,
    @JvmField val roleUUIDs: List<String>?
) : Struct, Serializable {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    /**
     * Every field starts null and build() checks nothing, so an untouched builder gives a User
     * with all five fields null.
     */
    class Builder() : StructBuilder<User> {
        private var uuid: String? = null
        private var username: String? = null
        private var password: String? = null
        private var fullName: String? = null
        private var roleUUIDs: List<String>? = null

        /**
         * Takes the source's role list reference as it is, so a User built from this builder
         * shares that same list instance with the source.
         */
        constructor(source: User): this() {
            uuid = source.uuid
            username = source.username
            password = source.password
            fullName = source.fullName
            roleUUIDs = source.roleUUIDs
        }

        override fun reset() {
            uuid = null
            username = null
            password = null
            fullName = null
            roleUUIDs = null
        }

        fun uuid(uuid: String?) = apply { this.uuid = uuid }
        fun username(username: String?) = apply { this.username = username }
        fun password(password: String?) = apply { this.password = password }
        fun fullName(fullName: String?) = apply { this.fullName = fullName }
        fun roleUUIDs(roleUUIDs: List<String>?) = apply { this.roleUUIDs = roleUUIDs }

        override fun build(): User {
            return User(uuid, username, password, fullName, roleUUIDs)
        }
    }

    internal class UserAdapter : Adapter<User, Builder> {
        override fun read(protocol: Protocol): User {
            return read(protocol, Builder())
        }

        /**
         * The passed builder is not reset, so absent fields keep its earlier values. Unknown ids
         * and mismatched types go to ProtocolUtil.skip and set nothing.
         */
        override fun read(protocol: Protocol, builder: Builder): User {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                // Field type ids: 0 ends the struct, 11 = string, 15 = list
                when (field.typeId) {
                    0.toByte() -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    else -> when (field.fieldId.toInt()) {
                        1 -> when (field.typeId) {
                            11.toByte() -> builder.uuid(protocol.readString())
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                        2 -> when (field.typeId) {
                            11.toByte() -> builder.username(protocol.readString())
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                        3 -> when (field.typeId) {
                            11.toByte() -> builder.password(protocol.readString())
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                        4 -> when (field.typeId) {
                            11.toByte() -> builder.fullName(protocol.readString())
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                        // listMetadata.size is the element count. It sizes the ArrayList and bounds
                        // the loop. A count of 0 gives an empty list, which stays distinct from an
                        // absent field (null). A negative count makes the ArrayList constructor
                        // throw.
                        5 -> when (field.typeId) {
                            15.toByte() -> {
                                val listMetadata = protocol.readListBegin()
                                val list = ArrayList<String>(listMetadata.size)
                                repeat (listMetadata.size) {
                                    list.add(protocol.readString())
                                }
                                protocol.readListEnd()
                                // The list is handed over only after all its elements are read. A
                                // failure partway through therefore leaves the builder's earlier
                                // roleUUIDs in place.
                                builder.roleUUIDs(list)
                            }
                            else -> ProtocolUtil.skip(protocol, field.typeId)
                        }
                        else -> ProtocolUtil.skip(protocol, field.typeId)
                    }
                }
                // Called after each field, whether it was stored or skipped. The stop case returns
                // before reaching it.
                protocol.readFieldEnd()
            }
        }

        override fun write(protocol: Protocol, struct: User) {
            protocol.writeStructBegin("User")
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            if (struct.username != null) {
                protocol.writeFieldBegin("username", 2, TType.STRING)
                protocol.writeString(struct.username)
                protocol.writeFieldEnd()
            }
            // Copied to a local because password is a var, which Kotlin will not smart-cast after
            // a null check. The other fields are vals and are read directly.
            val password = struct.password
            if (password != null) {
                protocol.writeFieldBegin("password", 3, TType.STRING)
                protocol.writeString(password)
                protocol.writeFieldEnd()
            }
            if (struct.fullName != null) {
                protocol.writeFieldBegin("fullName", 4, TType.STRING)
                protocol.writeString(struct.fullName)
                protocol.writeFieldEnd()
            }
            if (struct.roleUUIDs != null) {
                protocol.writeFieldBegin("roleUUIDs", 5, TType.LIST)
                // Element type 11 marks strings, matching the readString calls on the reading
                // side. The count written here is what the reader uses to know how many strings
                // follow; for example, ["a", "b"] writes a count of 2 and then two strings.
                protocol.writeListBegin(11, struct.roleUUIDs.size)
                struct.roleUUIDs.forEach {
                    protocol.writeString(it)
                }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            // Ends the field sequence; the read loop stops when it sees this marker's type id 0.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<User, Builder> = UserAdapter()
    }
}
