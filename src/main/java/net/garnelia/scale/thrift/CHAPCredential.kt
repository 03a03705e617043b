/*
 * Carries an optional username and password as a Thrift struct whose ids 1 and 2 are both strings.
 * The Builder accumulates values, and build() turns them into an immutable CHAPCredential.
 * CHAPCredentialAdapter writes the non-null fields and then a stop marker. It reads fields into a
 * Builder until the stop type code, then closes the struct and builds. The instance's write and
 * the companion ADAPTER share one adapter, so both sides agree on ids and types.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Both fields are nullable. A null one is omitted when written and comes back null on read.
 */
data class CHAPCredential(
        @JvmField val username: String?,
        @JvmField val password: String?
) : Struct {

    companion object {
        @JvmField val ADAPTER: Adapter<CHAPCredential, Builder> = CHAPCredentialAdapter()
    }

    /**
     * String concatenation renders a null field as the text null, for example
     * CHAPCredential(username=null, password=null).
     */
    override fun toString() : String {
        return "CHAPCredential(" +
            "username=" + username +
            ", password=" + password +
            ")"
    }

    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }


    /** Builder for [CHAPCredential]. */
    class Builder : StructBuilder<CHAPCredential> {
        private var username: String?
        private var password: String?

        constructor() {
            username = null
            password = null
        }

        /**
         * Copies both values from an existing credential, so Builder(c).password(null).build()
         * keeps c's username.
         */
        constructor(source: CHAPCredential) {
            username = source.username
            password = source.password
        }

        /**
         * Returns the builder to the same all-null state as the no-argument constructor.
         */
        override fun reset() {
            username = null
            password = null
        }

        fun username(username: String?): Builder {
            this.username = username
            return this
        }

        fun password(password: String?): Builder {
            this.password = password
            return this
        }

        /**
         * Never fails on unset values. A fresh builder yields CHAPCredential(null, null), and each
         * call returns a new instance.
         */
        override fun build(): CHAPCredential {
            return CHAPCredential(
                    username = username,
                    password = password
            )
        }
    }

    class CHAPCredentialAdapter : Adapter<CHAPCredential, Builder> {
        override fun write(protocol: Protocol, struct: CHAPCredential) {
            protocol.writeStructBegin("CHAPCredential")
            // For CHAPCredential("a", null), only field 1 is written before the stop marker.
            if (struct.username != null) {
                protocol.writeFieldBegin("username", 1, TType.STRING)
                protocol.writeString(struct.username)
                protocol.writeFieldEnd()
            }
            if (struct.password != null) {
                protocol.writeFieldBegin("password", 2, TType.STRING)
                protocol.writeString(struct.password)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): CHAPCredential {
            // Starts from an empty Builder, so only fields present in this input end up set.
            return read(protocol, Builder())
        }

        /**
         * With a caller-supplied builder, any id missing from the input keeps the builder's
         * earlier value.
         */
        override fun read(protocol: Protocol, builder: Builder): CHAPCredential {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                val ftype = field.typeId
                // Type code 0 ends the loop. protocol.readStructEnd() is then called once, after the loop,
                // before building.
                if (ftype == 0.toByte()) { break }
                val fid = field.fieldId.toInt()
                // An id other than 1 or 2, or a type code other than 11, goes to ProtocolUtil.skip, and that
                // field is not set.
                when (fid) {
                    // 11 is the Thrift string code that TType.STRING writes. If an id repeats, the
                    // last value read is kept.
                    1 -> if (ftype == 11.toByte()) {
                        val username = protocol.readString()
                        builder.username(username)
                    } else {
                        ProtocolUtil.skip(protocol, ftype)
                    }
                    2 -> if (ftype == 11.toByte()) {
                        val password = protocol.readString()
                        builder.password(password)
                    } else {
                        ProtocolUtil.skip(protocol, ftype)
                    }
                    else -> ProtocolUtil.skip(protocol, ftype)
                }
                // protocol.readFieldEnd() runs after every field, including those handed to ProtocolUtil.skip.
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            return builder.build()
        }
    }
}
