/*
 * Holds nine nullable connection settings, one of them a nested TaskTagStatus struct, together
 * with a mutable Builder and a Thrift adapter. Writes go through ADAPTER and emit only the
 * non-null fields, in id order 1 to 9. Reads feed each recognised field into a Builder and call
 * build() when the stop marker arrives. The nested struct is handed to TaskTagStatus.ADAPTER in
 * both directions. toString is overridden so the password value does not appear in its text, while
 * equality, copying and serialization still carry the password.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * No field is required and no value is checked. Port takes any i32, including 0 or a negative
 * number, and useAuth = false may sit alongside a non-null authUser or authPassword.
 */
data class AlertSMTPConfig (
    @JvmField val uuid: String?,
    @JvmField val smtpServer: String?,
    @JvmField val port: Int?,
    @JvmField val useSSL: Boolean?,
    @JvmField val useAuth: Boolean?,
    @JvmField val authUser: String?,
    @JvmField val authPassword: String?,
    @JvmField val latestTaskTag: TaskTagStatus?,
    @JvmField val fromAddress: String?,
) : Struct {
    /**
     * Replaces the generated toString only to mask authPassword. The text <REDACTED> appears even
     * when authPassword is null. The generated equals, hashCode, copy and component functions
     * still include the password.
     */
    override fun toString(): String = "AlertSMTPConfig(uuid=$uuid, smtpServer=$smtpServer, port=$port, useSSL=$useSSL, useAuth=$useAuth, authUser=$authUser, authPassword=<REDACTED>, latestTaskTag=$latestTaskTag, fromAddress=$fromAddress)"

    /**
     * Delegates to ADAPTER, so this produces the same output as AlertSMTPConfigAdapter.write.
     */
    override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    /**
     * build() does not clear the fields, so one Builder can produce several configs, and the
     * adapter's read fills a caller's builder in place.
     */
    class Builder() : StructBuilder<AlertSMTPConfig> {
        private var uuid: String? = null
        private var smtpServer: String? = null
        /**
         * Port and the two flags are boxed, so null (unset, and omitted on write) stays distinct
         * from 0 or false, which are written to the stream.
         */
        private var port: Int? = null
        private var useSSL: Boolean? = null
        private var useAuth: Boolean? = null
        private var authUser: String? = null
        private var authPassword: String? = null
        private var latestTaskTag: TaskTagStatus? = null
        private var fromAddress: String? = null

        /**
         * Copies all nine references, the password included. For example,
         * Builder(cfg).port(465).useSSL(true).build() gives a new config whose other seven values
         * come from cfg.
         */
        constructor(source: AlertSMTPConfig) : this() {
            this.uuid = source.uuid
            this.smtpServer = source.smtpServer
            this.port = source.port
            this.useSSL = source.useSSL
            this.useAuth = source.useAuth
            this.authUser = source.authUser
            this.authPassword = source.authPassword
            this.latestTaskTag = source.latestTaskTag
            this.fromAddress = source.fromAddress
        }

        fun uuid(uuid: String?) = apply { this.uuid = uuid }
        fun smtpServer(smtpServer: String?) = apply { this.smtpServer = smtpServer }
        fun port(port: Int?) = apply { this.port = port }
        fun useSSL(useSSL: Boolean?) = apply { this.useSSL = useSSL }
        fun useAuth(useAuth: Boolean?) = apply { this.useAuth = useAuth }
        fun authUser(authUser: String?) = apply { this.authUser = authUser }
        fun authPassword(authPassword: String?) = apply { this.authPassword = authPassword }
        fun latestTaskTag(latestTaskTag: TaskTagStatus?) = apply { this.latestTaskTag = latestTaskTag }
        fun fromAddress(fromAddress: String?) = apply { this.fromAddress = fromAddress }

        /**
         * Clears every field back to null, the same as a fresh Builder. Do this before passing the
         * builder to read if no earlier values should survive.
         */
        override fun reset() {
            this.uuid = null
            this.smtpServer = null
            this.port = null
            this.useSSL = null
            this.useAuth = null
            this.authUser = null
            this.authPassword = null
            this.latestTaskTag = null
            this.fromAddress = null
        }

        /**
         * Performs no validation, so a fresh Builder builds a config with all nine values null.
         */
        override fun build() = AlertSMTPConfig(
            uuid = uuid,
            smtpServer = smtpServer,
            port = port,
            useSSL = useSSL,
            useAuth = useAuth,
            authUser = authUser,
            authPassword = authPassword,
            latestTaskTag = latestTaskTag,
            fromAddress = fromAddress,
        )
    }

    companion object {
        @JvmField
        val ADAPTER: Adapter<AlertSMTPConfig, Builder> = AlertSMTPConfigAdapter()
    }

    // Thrift type ids: 0 stop, 2 bool, 8 i32, 11 string, 12 struct
    class AlertSMTPConfigAdapter : Adapter<AlertSMTPConfig, Builder> {
        override fun read(protocol: Protocol): AlertSMTPConfig =
            read(protocol, Builder())

        /**
         * Reads into the caller's builder without resetting it, so fields the stream lacks keep
         * their prior values. The loop ends at type id 0. Field ids outside 1 to 9, and mismatched
         * type ids, go to ProtocolUtil.skip.
         */
        override fun read(protocol: Protocol, builder: Builder): AlertSMTPConfig {
            protocol.readStructBegin()
            while (true) {
                val _field = protocol.readFieldBegin()
                // Type id 0 is the stop marker. The loop leaves here without calling readFieldEnd,
                // matching write, which emits writeFieldStop with no field end.
                if (_field.typeId == 0.toByte()) {
                    break
                }
                when (_field.fieldId) {
                    1.toShort() -> if (_field.typeId == 11.toByte()) {
                        builder.uuid(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    2.toShort() -> if (_field.typeId == 11.toByte()) {
                        builder.smtpServer(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    3.toShort() -> if (_field.typeId == 8.toByte()) {
                        // Any i32 becomes the port, with no range check. A repeated id 3
                        // overwrites the earlier value.
                        builder.port(protocol.readI32())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    // A field id 4 that arrives with another type id is skipped, leaving useSSL at
                    // its prior value rather than setting it to false.
                    4.toShort() -> if (_field.typeId == 2.toByte()) {
                        builder.useSSL(protocol.readBool())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    5.toShort() -> if (_field.typeId == 2.toByte()) {
                        builder.useAuth(protocol.readBool())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    6.toShort() -> if (_field.typeId == 11.toByte()) {
                        builder.authUser(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    7.toShort() -> if (_field.typeId == 11.toByte()) {
                        builder.authPassword(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    8.toShort() -> if (_field.typeId == 12.toByte()) {
                        // The nested struct is decoded whole by TaskTagStatus.ADAPTER and replaces
                        // any earlier latestTaskTag in the builder rather than merging with it.
                        // Any exception it throws ends this read as well.
                        builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    9.toShort() -> if (_field.typeId == 11.toByte()) {
                        builder.fromAddress(protocol.readString())
                    } else {
                        ProtocolUtil.skip(protocol, _field.typeId)
                    }
                    else -> ProtocolUtil.skip(protocol, _field.typeId)
                }
                // Runs after every real field, including skipped ones, so each readFieldBegin that
                // returned a field gets a matching readFieldEnd.
                protocol.readFieldEnd()
            }
            protocol.readStructEnd()
            // Settings missing from the stream stay as the builder had them, which is null for the
            // one-argument read.
            return builder.build()
        }

        /**
         * Writes only the non-null values, in id order. For example, a config with only port = 25
         * and useSSL = false writes id 3 (I32, 25), then id 4 (BOOL, false), then the stop marker.
         */
        override fun write(protocol: Protocol, struct: AlertSMTPConfig) {
            protocol.writeStructBegin("AlertSMTPConfig")
            if (struct.uuid != null) {
                protocol.writeFieldBegin("uuid", 1, TType.STRING)
                protocol.writeString(struct.uuid)
                protocol.writeFieldEnd()
            }
            if (struct.smtpServer != null) {
                protocol.writeFieldBegin("smtpServer", 2, TType.STRING)
                protocol.writeString(struct.smtpServer)
                protocol.writeFieldEnd()
            }
            if (struct.port != null) {
                protocol.writeFieldBegin("port", 3, TType.I32)
                protocol.writeI32(struct.port)
                protocol.writeFieldEnd()
            }
            if (struct.useSSL != null) {
                protocol.writeFieldBegin("useSSL", 4, TType.BOOL)
                protocol.writeBool(struct.useSSL)
                protocol.writeFieldEnd()
            }
            if (struct.useAuth != null) {
                protocol.writeFieldBegin("useAuth", 5, TType.BOOL)
                protocol.writeBool(struct.useAuth)
                protocol.writeFieldEnd()
            }
            if (struct.authUser != null) {
                protocol.writeFieldBegin("authUser", 6, TType.STRING)
                protocol.writeString(struct.authUser)
                protocol.writeFieldEnd()
            }
            // The password is written whenever it is non-null; the masking in toString has no
            // effect on serialization.
            if (struct.authPassword != null) {
                protocol.writeFieldBegin("authPassword", 7, TType.STRING)
                protocol.writeString(struct.authPassword)
                protocol.writeFieldEnd()
            }
            if (struct.latestTaskTag != null) {
                protocol.writeFieldBegin("latestTaskTag", 8, TType.STRUCT)
                // The nested struct's own encoding sits between this field's begin and end calls,
                // so a reader sees it as the single value of field 8.
                TaskTagStatus.ADAPTER.write(protocol, struct.latestTaskTag)
                protocol.writeFieldEnd()
            }
            if (struct.fromAddress != null) {
                protocol.writeFieldBegin("fromAddress", 9, TType.STRING)
                protocol.writeString(struct.fromAddress)
                protocol.writeFieldEnd()
            }
            // The stop marker is what ends the read loop on the other side; without it, read would
            // keep asking for fields past the end of this struct.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }
}
