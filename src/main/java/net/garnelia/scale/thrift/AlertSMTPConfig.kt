package net.garnelia.scale.thrift

import a0.MenuItemToggler
import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * All nine fields are nullable and are left out on write when null, so a partly filled config is
 * valid on the wire.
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
) : b_2 {
    override fun toString(): String = "AlertSMTPConfig(uuid=$uuid, smtpServer=$smtpServer, port=$port, useSSL=$useSSL, useAuth=$useAuth, authUser=$authUser, authPassword=$authPassword, latestTaskTag=$latestTaskTag, fromAddress=$fromAddress)"

    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    class Builder() : c<AlertSMTPConfig> {
        private var uuid: String? = null
        private var smtpServer: String? = null
        private var port: Int? = null
        private var useSSL: Boolean? = null
        private var useAuth: Boolean? = null
        private var authUser: String? = null
        private var authPassword: String? = null
        private var latestTaskTag: TaskTagStatus? = null
        private var fromAddress: String? = null

        /**
         * Copies each field of source, including authPassword, so a builder made from an existing
         * config rebuilds an equal one.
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
         * Returns the builder to the state of a fresh Builder(), with all nine fields null.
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
        val ADAPTER: a_2<AlertSMTPConfig, Builder> = AlertSMTPConfigAdapter()
    }

    // Thrift type ids: 0 stop, 2 bool, 8 i32, 11 string, 12 struct
    class AlertSMTPConfigAdapter : a_2<AlertSMTPConfig, Builder> {
        override fun read(protocol: f_2): AlertSMTPConfig =
            read(protocol, Builder())

        /**
         * Reads into the caller's builder without resetting it, so fields the stream lacks keep
         * their prior values. The loop ends at type id 0. Field ids outside 1 to 9, and mismatched
         * type ids, go to i_2.x0.
         */
        override fun read(protocol: f_2, builder: Builder): AlertSMTPConfig {
            protocol.s()
            while (true) {
                val _field = protocol.d()
                if (_field.a == 0.toByte()) {
                    break
                }
                when (_field.b) {
                    1.toShort() -> if (_field.a == 11.toByte()) {
                        builder.uuid(protocol.r())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    2.toShort() -> if (_field.a == 11.toByte()) {
                        builder.smtpServer(protocol.r())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    // port travels as a 32-bit int (type 8). Nothing here checks its range, so any
                    // Int, negative included, is accepted.
                    3.toShort() -> if (_field.a == 8.toByte()) {
                        builder.port(protocol.g())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    // Type 2 is bool. useSSL and useAuth are read independently, and either may
                    // stay null.
                    4.toShort() -> if (_field.a == 2.toByte()) {
                        builder.useSSL(protocol.a())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    5.toShort() -> if (_field.a == 2.toByte()) {
                        builder.useAuth(protocol.a())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    6.toShort() -> if (_field.a == 11.toByte()) {
                        builder.authUser(protocol.r())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    7.toShort() -> if (_field.a == 11.toByte()) {
                        builder.authPassword(protocol.r())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    // Field 8 is a nested struct decoded by TaskTagStatus's own adapter. It is
                    // parsed only when the type id is 12.
                    8.toShort() -> if (_field.a == 12.toByte()) {
                        builder.latestTaskTag(TaskTagStatus.ADAPTER.read(protocol))
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    9.toShort() -> if (_field.a == 11.toByte()) {
                        builder.fromAddress(protocol.r())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    else -> i_2.x0(protocol, _field.a)
                }
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }

        override fun write(protocol: f_2, struct: AlertSMTPConfig) {
            protocol.K()
            if (struct.uuid != null) {
                protocol.w(11.toByte(), 1)
                protocol.J(struct.uuid)
                protocol.x()
            }
            if (struct.smtpServer != null) {
                protocol.w(11.toByte(), 2)
                protocol.J(struct.smtpServer)
                protocol.x()
            }
            // port, useSSL and useAuth go through MenuItemToggler helpers instead of the direct
            // protocol calls used for the string and struct fields.
            if (struct.port != null) {
                protocol.w(8.toByte(), 3)
                MenuItemToggler.writeIntField(struct.port, protocol)
            }
            if (struct.useSSL != null) {
                protocol.w(2.toByte(), 4)
                MenuItemToggler.writeBoolField(struct.useSSL, protocol)
            }
            if (struct.useAuth != null) {
                protocol.w(2.toByte(), 5)
                MenuItemToggler.writeBoolField(struct.useAuth, protocol)
            }
            if (struct.authUser != null) {
                protocol.w(11.toByte(), 6)
                protocol.J(struct.authUser)
                protocol.x()
            }
            if (struct.authPassword != null) {
                protocol.w(11.toByte(), 7)
                protocol.J(struct.authPassword)
                protocol.x()
            }
            if (struct.latestTaskTag != null) {
                // This writes a header with type 12 and id 8, then TaskTagStatus's adapter writes
                // the contents. It must match the read side's check for id 8 and type 12.
                protocol.w(12.toByte(), 8)
                TaskTagStatus.ADAPTER.write(protocol, struct.latestTaskTag)
                protocol.x()
            }
            if (struct.fromAddress != null) {
                protocol.w(11.toByte(), 9)
                protocol.J(struct.fromAddress)
                protocol.x()
            }
            // Fields have been written in id order 1 to 9.
            protocol.y()
            protocol.L()
        }
    }
}
