/*
 * Pairs an optional identifier with an optional username as a Thrift struct, with a builder and an
 * adapter that read and write it through a Thrifty Protocol. Reading collects the recognised
 * fields into a Builder until the stop marker. Writing emits each non-null field under ids 1 and
 * 2, followed by the stop marker. write(protocol) on the struct hands off to the shared ADAPTER.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

data class UserFilter (
    @JvmField val uuid: String?,
    @JvmField val username: String?
) : Struct {
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    /**
     * Both fields default to null, and build() checks nothing, so an untouched builder yields
     * UserFilter(null, null).
     */
    class Builder() : StructBuilder<UserFilter> {
        private var uuid: String? = null
        private var username: String? = null

        /**
         * Copies both fields, so a caller can change one of them and build a new value.
         */
        constructor(source: UserFilter): this() {
            uuid = source.uuid
            username = source.username
        }

        override fun reset() {
            uuid = null
            username = null
        }

        fun uuid(uuid: String?) = apply { this.uuid = uuid }
        fun username(username: String?) = apply { this.username = username }

        override fun build(): UserFilter {
            return UserFilter(uuid, username)
        }
    }

    internal class UserFilterAdapter : Adapter<UserFilter, Builder> {
        override fun read(protocol: Protocol): UserFilter {
            return read(protocol, Builder())
        }

        /**
         * The builder is not reset here, so a field absent from the input keeps the builder's
         * prior value. An unknown id, or id 1 or 2 with a type other than 11, goes to ProtocolUtil.skip and
         * leaves the field unset.
         */
        override fun read(protocol: Protocol, builder: Builder): UserFilter {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                // Field type ids: 0 ends the struct, 11 = string
                when (field.typeId) {
                    // Type id 0 is the stop marker: the struct end is consumed and the builder's
                    // current state is returned. With a fresh builder, a struct that has no fields
                    // therefore gives a filter with both values null.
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
                        else -> ProtocolUtil.skip(protocol, field.typeId)
                    }
                }
                // Runs after each field, whether it was stored or skipped.
                protocol.readFieldEnd()
            }
        }

        override fun write(protocol: Protocol, struct: UserFilter) {
            protocol.writeStructBegin("UserFilter")
            // A null field is left out entirely rather than written as empty, so reading the
            // output back gives null again for that field.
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
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<UserFilter, Builder> = UserFilterAdapter()
    }
}
