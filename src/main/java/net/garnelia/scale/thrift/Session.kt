/*
 * Defines a session record that Thrifty's protocol layer can serialize and rebuild, with nine
 * nullable fields keyed by Thrift field ids 1 to 9. Writing goes through the shared ADAPTER, which
 * emits only non-null fields in id order and then a stop marker. Reading walks the incoming fields
 * into a Builder until that stop marker and then calls build. A copy constructor lets an existing
 * Session seed a new Builder. Read and write must agree on each field's id and type, or values are
 * silently skipped on the way back in.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Immutable value whose equality and copy come from the data class; doNotPurge defaults to false
 * when a constructor call omits it, while every other field must be given.
 */
data class Session(
    @JvmField val uuid: String?,
    @JvmField val username: String?,
    @JvmField val password: String?,
    @JvmField val clientVersion: Int?,
    @JvmField val description: String?,
    @JvmField val dirty: Boolean?,
    @JvmField val userUUID: String?,
    @JvmField val created: Long?,
    @JvmField val doNotPurge: Boolean? = false
) : Struct {
    /**
     * Delegates to the companion ADAPTER, so all serialization logic lives in one adapter
     * instance.
     */
    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)
    class SessionAdapter : Adapter<Session, Builder> {
        // Starts from a fresh Builder, so any field missing from the stream ends with the
        // Builder's default: null, or false for doNotPurge.
        override fun read(protocol: Protocol) = read(protocol, Builder())
        // Fills the given builder without resetting it first, so a reused builder keeps values
        // from earlier reads for any field this stream does not carry.
        override fun read(protocol: Protocol, builder: Builder): Session {
            protocol.readStructBegin()
            while (true) {
                val field = protocol.readFieldBegin()
                // Type id 0 is the stop marker written by writeFieldStop; it ends the field list,
                // and no readFieldEnd is called for it.
                if (field.typeId.toInt() == 0) { break }
                // Thrift type ids: 2 bool, 8 i32, 10 i64, 11 string
                when (field.fieldId.toInt()) {
                    // Each id is accepted only with its expected type: if field 1 arrives as an
                    // i32 it is skipped and uuid stays unset, with no error raised. Ids outside 1
                    // to 9 reach the final else and are skipped, so extra fields from a sender do
                    // not stop the read.
                    1 -> when (field.typeId) {
                        11.toByte() -> {
                            builder.uuid(protocol.readString())
                        }
                        else -> ProtocolUtil.skip(protocol, field.typeId)
                    }
                    2 -> when (field.typeId) {
                        11.toByte() -> {
                            builder.username(protocol.readString())
                        }
                        else -> ProtocolUtil.skip(protocol, field.typeId)
                    }
                    3 -> when (field.typeId) {
                        11.toByte() -> {
                            builder.password(protocol.readString())
                        }
                        else -> ProtocolUtil.skip(protocol, field.typeId)
                    }
                    4 -> when (field.typeId) {
                        8.toByte() -> {
                            builder.clientVersion(protocol.readI32())
                        }
                        else -> ProtocolUtil.skip(protocol, field.typeId)
                    }
                    5 -> when (field.typeId) {
                        11.toByte() -> {
                            builder.description(protocol.readString())
                        }
                        else -> ProtocolUtil.skip(protocol, field.typeId)
                    }
                    6 -> when (field.typeId) {
                        2.toByte() -> {
                            builder.dirty(protocol.readBool())
                        }
                        else -> ProtocolUtil.skip(protocol, field.typeId)
                    }
                    7 -> when (field.typeId) {
                        11.toByte() -> {
                            builder.userUUID(protocol.readString())
                        }
                        else -> ProtocolUtil.skip(protocol, field.typeId)
                    }
                    8 -> when (field.typeId) {
                        10.toByte() -> {
                            builder.created(protocol.readI64())
                        }
                        else -> ProtocolUtil.skip(protocol, field.typeId)
                    }
                    // With a fresh builder, a missing or mistyped field 9 leaves doNotPurge at
                    // false rather than null.
                    9 -> when (field.typeId) {
                        2.toByte() -> {
                            builder.doNotPurge(protocol.readBool())
                        }
                        else -> ProtocolUtil.skip(protocol, field.typeId)
                    }
                    else -> ProtocolUtil.skip(protocol, field.typeId)
                }
                // Runs after every field, whether it was read or skipped, so the protocol stays
                // aligned for the next readFieldBegin.
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            // Cannot fail on missing data, because every Session field accepts null.
            return builder.build()
        }
        // Null fields are left out entirely, so a reader cannot tell a null value from a field
        // that was never sent.
        override fun write(protocol: Protocol, struct: Session) {
            protocol.writeStructBegin("Session")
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
            if (struct.password != null) {
                protocol.writeFieldBegin("password", 3, TType.STRING)
                protocol.writeString(struct.password)
                protocol.writeFieldEnd()
            }
            if (struct.clientVersion != null) {
                protocol.writeFieldBegin("clientVersion", 4, TType.I32)
                protocol.writeI32(struct.clientVersion)
                protocol.writeFieldEnd()
            }
            if (struct.description != null) {
                protocol.writeFieldBegin("description", 5, TType.STRING)
                protocol.writeString(struct.description)
                protocol.writeFieldEnd()
            }
            if (struct.dirty != null) {
                protocol.writeFieldBegin("dirty", 6, TType.BOOL)
                protocol.writeBool(struct.dirty)
                protocol.writeFieldEnd()
            }
            if (struct.userUUID != null) {
                protocol.writeFieldBegin("userUUID", 7, TType.STRING)
                protocol.writeString(struct.userUUID)
                protocol.writeFieldEnd()
            }
            if (struct.created != null) {
                protocol.writeFieldBegin("created", 8, TType.I64)
                protocol.writeI64(struct.created)
                protocol.writeFieldEnd()
            }
            // Because doNotPurge defaults to false rather than null, field 9 is written unless the
            // value was explicitly set to null.
            if (struct.doNotPurge != null) {
                protocol.writeFieldBegin("doNotPurge", 9, TType.BOOL)
                protocol.writeBool(struct.doNotPurge)
                protocol.writeFieldEnd()
            }
            // The stop marker is what ends the reader's loop; without it the reader would treat
            // the bytes that follow as further fields.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }
    /**
     * Mutable accumulator used by the adapter's read and by callers; each setter returns the same
     * instance for chaining and does no validation.
     */
    class Builder() : StructBuilder<Session> {
        private var uuid: String? = null
        private var username: String? = null
        private var password: String? = null
        private var clientVersion: Int? = null
        private var description: String? = null
        private var dirty: Boolean? = null
        private var userUUID: String? = null
        private var created: Long? = null
        /**
         * Starts as false to match the Session constructor default, unlike the other fields, which
         * start as null.
         */
        private var doNotPurge: Boolean? = false

        /**
         * Seeds every field from an existing Session, so a caller can change a few values and
         * build a modified copy.
         */
        constructor(source: Session) : this() {
            uuid  = source.uuid
            username  = source.username
            password  = source.password
            clientVersion  = source.clientVersion
            description  = source.description
            dirty  = source.dirty
            userUUID  = source.userUUID
            created  = source.created
            doNotPurge  = source.doNotPurge
        }
        fun uuid(uuid: String?) : Builder = apply {
            this.uuid = uuid
        }
        fun username(username: String?) : Builder = apply {
            this.username = username
        }
        fun password(password: String?) : Builder = apply {
            this.password = password
        }
        fun clientVersion(clientVersion: Int?) : Builder = apply {
            this.clientVersion = clientVersion
        }
        fun description(description: String?) : Builder = apply {
            this.description = description
        }
        fun dirty(dirty: Boolean?) : Builder = apply {
            this.dirty = dirty
        }
        fun userUUID(userUUID: String?) : Builder = apply {
            this.userUUID = userUUID
        }
        fun created(created: Long?) : Builder = apply {
            this.created = created
        }
        fun doNotPurge(doNotPurge: Boolean?) : Builder = apply {
            this.doNotPurge = doNotPurge
        }
        /**
         * Builds from the current values without clearing them, so one builder can produce several
         * equal Sessions in a row.
         */
        override fun build(): Session {
            return Session(uuid, username, password, clientVersion, description, dirty, userUUID, created, doNotPurge)
        }
        /**
         * Restores the same starting values as a new Builder, including false for doNotPurge.
         */
        override fun reset() {
            uuid = null
            username = null
            password = null
            clientVersion = null
            description = null
            dirty = null
            userUUID = null
            created = null
            doNotPurge = false
        }
    }
    companion object {
        /**
         * SessionAdapter has no fields of its own, so one instance serves every read and write.
         */
        @JvmField
        val ADAPTER: Adapter<Session, Builder> = SessionAdapter()
    }
}
