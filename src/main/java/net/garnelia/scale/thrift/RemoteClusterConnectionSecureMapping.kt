package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import l3.d_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * @brief specifies the mapping information from a target address to a mapped
 * address for remote cluster connection handling.
 */
data class RemoteClusterConnectionSecureMapping(
        /**
         * @brief Specifies the IP address of the target server.
         */
        val targetIP: String?,
        /**
         * @brief Specifies the port of the target server.
         */
        val targetPort: Int?,
        /**
         * @brief Specifies the IP address of the mapped server.
         */
        val mappedIP: String?,
        /**
         * @brief Specifies the port of the mapped server.
         */
        val mappedPort: Int?,
        /**
         * @brief Specifies the current state of the mapping.
         */
        val state: RemoteConnectionState?) : b_2 {

    public override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    class Builder : c<RemoteClusterConnectionSecureMapping> {
        private var targetIP: String? = null
        private var targetPort: Int? = null
        private var mappedIP: String? = null
        private var mappedPort: Int? = null
        private var state: RemoteConnectionState? = null

        public constructor() {}

        public constructor(
                source: RemoteClusterConnectionSecureMapping) {
            this.targetIP = source.targetIP
            this.targetPort = source.targetPort
            this.mappedIP = source.mappedIP
            this.mappedPort = source.mappedPort
            this.state = source.state
        }

        public override fun build(): RemoteClusterConnectionSecureMapping {
            return RemoteClusterConnectionSecureMapping(
                    targetIP,
                    targetPort,
                    mappedIP,
                    mappedPort,
                    state)
        }

        public override fun reset() {
            this.targetIP = null
            this.targetPort = null
            this.mappedIP = null
            this.mappedPort = null
            this.state = null
        }

        /**
         * @brief Specifies the IP address of the target server.
         */
        fun targetIP(targetIP: String?): Builder {
            this.targetIP = targetIP
            return this
        }

        /**
         * @brief Specifies the port of the target server.
         */
        fun targetPort(targetPort: Int?): Builder {
            this.targetPort = targetPort
            return this
        }

        /**
         * @brief Specifies the IP address of the mapped server.
         */
        fun mappedIP(mappedIP: String?): Builder {
            this.mappedIP = mappedIP
            return this
        }

        /**
         * @brief Specifies the port of the mapped server.
         */
        fun mappedPort(mappedPort: Int?): Builder {
            this.mappedPort = mappedPort
            return this
        }

        /**
         * @brief Specifies the current state of the mapping.
         */
        fun state(state: RemoteConnectionState?): Builder {
            this.state = state
            return this
        }
    }

    class RemoteClusterConnectionSecureMappingAdapter : a_2<RemoteClusterConnectionSecureMapping, Builder> {

        public override fun read(protocol: f_2): RemoteClusterConnectionSecureMapping {
            return read(protocol, Builder())
        }

        /**
         * All five fields are optional. A result may carry any subset, for example targetIP and
         * targetPort with no mapped side.
         */
        public override fun read(protocol: f_2, builder: Builder): RemoteClusterConnectionSecureMapping {
            protocol.s()
            while (true) {
                val field_begin = protocol.d()
                // type 0 marks the end of the struct
                if (field_begin.a == 0.toByte()) {
                    break
                }
                when (field_begin.b.toInt()) {
                    // Fields 1 and 3 are strings (type 11), and fields 2 and 4 are ints (type 8).
                    // A tag with any other type is passed to i_2.x0, and that value stays unset.
                    1 -> if (field_begin.a == 11.toByte()) {
                        builder.targetIP(
                                protocol.r())
                    } else {
                        i_2.x0(protocol, field_begin.a)
                    }
                    // 8 is the Thrift i32 type id. Ports travel as signed 32-bit ints, and no
                    // range check is made on read or write.
                    2 -> if (field_begin.a == 8.toByte()) {
                        builder.targetPort(
                                protocol.g())
                    } else {
                        i_2.x0(protocol, field_begin.a)
                    }
                    3 -> if (field_begin.a == 11.toByte()) {
                        builder.mappedIP(
                                protocol.r())
                    } else {
                        i_2.x0(protocol, field_begin.a)
                    }
                    4 -> if (field_begin.a == 8.toByte()) {
                        builder.mappedPort(
                                protocol.g())
                    } else {
                        i_2.x0(protocol, field_begin.a)
                    }
                    // The state travels as its integer value. A value that findByValue cannot map
                    // throws d_2 and aborts the whole read. An unknown field id, by contrast, is
                    // only passed to i_2.x0.
                    5 -> if (field_begin.a == 8.toByte()) {
                        val RemoteConnectionStateDecoded =
                                protocol.g()
                        val RemoteConnectionStateDecodedVal =
                                RemoteConnectionState.findByValue(RemoteConnectionStateDecoded)
                                ?: throw d_2(
                                        "Unexpected value for enum type RemoteConnectionState: " +
                                                RemoteConnectionStateDecoded)
                        builder.state(
                                RemoteConnectionStateDecodedVal)
                    } else {
                        i_2.x0(protocol, field_begin.a)
                    }
                    else -> i_2.x0(protocol, field_begin.a)
                }
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }

        public override fun write(protocol: f_2, struct: RemoteClusterConnectionSecureMapping) {
            protocol.K()
            // Null fields are omitted, so a null port or state comes back as null rather than 0.
            if (struct.targetIP != null) {
                protocol.w(11.toByte(), 1)
                protocol.J(
                        struct.targetIP)
                protocol.x()
            }
            if (struct.targetPort != null) {
                protocol.w(8.toByte(), 2)
                protocol.z(
                        struct.targetPort)
                protocol.x()
            }
            if (struct.mappedIP != null) {
                protocol.w(11.toByte(), 3)
                protocol.J(
                        struct.mappedIP)
                protocol.x()
            }
            if (struct.mappedPort != null) {
                protocol.w(8.toByte(), 4)
                protocol.z(
                        struct.mappedPort)
                protocol.x()
            }
            if (struct.state != null) {
                protocol.w(8.toByte(), 5)
                // This writes state.value, the same integer that findByValue maps back to the enum
                // on read.
                protocol.z(
                        struct.state.value)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<RemoteClusterConnectionSecureMapping, Builder> = RemoteClusterConnectionSecureMappingAdapter()
    }

}
