package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import l3.MissingResultException
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Every field is nullable. A null field is left out on write, and it stays null on read when the
 * stream does not carry it.
 */
data class AlertInstanceFilter (
    @JvmField val id: String?,
    @JvmField val sourceIP: String?,
    @JvmField val transport: AlertTransport?,
    @JvmField val targetUUID: String?,
    @JvmField val state: AlertInstanceState?
) : b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    class Builder() : c<AlertInstanceFilter> {
        private var id: String? = null
        private var sourceIP: String? = null
        private var transport: AlertTransport? = null
        private var targetUUID: String? = null
        private var state: AlertInstanceState? = null

        /**
         * Copies each field of source, so calling build() with no changes gives a filter equal to
         * source.
         */
        constructor(source: AlertInstanceFilter) : this() {
            this.id = source.id
            this.sourceIP = source.sourceIP
            this.transport = source.transport
            this.targetUUID = source.targetUUID
            this.state = source.state
        }

        fun id(id: String?) = apply { this.id = id }
        fun sourceIP(sourceIP: String?) = apply { this.sourceIP = sourceIP }
        fun transport(transport: AlertTransport?) = apply { this.transport = transport }
        fun targetUUID(targetUUID: String?) = apply { this.targetUUID = targetUUID }
        fun state(state: AlertInstanceState?) = apply { this.state = state }

        /**
         * Puts the builder back to the state of a fresh Builder(), with all five fields null.
         */
        override fun reset() {
            this.id = null
            this.sourceIP = null
            this.transport = null
            this.targetUUID = null
            this.state = null
        }

        override fun build() = AlertInstanceFilter(
            id = id,
            sourceIP = sourceIP,
            transport = transport,
            targetUUID = targetUUID,
            state = state,
        )
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<AlertInstanceFilter, Builder> = AlertInstanceFilterAdapter()
    }

    // Thrift type ids: 0 stop, 8 i32, 11 string
    class AlertInstanceFilterAdapter : a_2<AlertInstanceFilter, Builder> {
        override fun read(protocol: f_2): AlertInstanceFilter =
            read(protocol, Builder())

        /**
         * Reads into the caller's builder without resetting it first. Values already set survive
         * unless the stream carries that field. The loop ends at a field of type id 0.
         */
        override fun read(protocol: f_2, builder: Builder): AlertInstanceFilter {
            var _tmpVal: Int
            protocol.s()
            while (true) {
                val _field = protocol.d()
                if (_field.a == 0.toByte()) {
                    break
                }
                // An unknown field id, or a known id with an unexpected type id, goes to i_2.x0
                // instead of the builder.
                when (_field.b) {
                    1.toShort() -> if (_field.a == 11.toByte()) {
                        builder.id(protocol.r())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    2.toShort() -> if (_field.a == 11.toByte()) {
                        builder.sourceIP(protocol.r())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    3.toShort() -> if (_field.a == 8.toByte()) {
                        _tmpVal = protocol.g()
                        // An i32 with no matching AlertTransport value aborts the whole read with
                        // MissingResultException rather than leaving transport null.
                        AlertTransport.findByValue(_tmpVal)?.let {
                            builder.transport(it)
                        } ?: throw MissingResultException("Unexpected value for enum type AlertTransport: $_tmpVal")
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    4.toShort() -> if (_field.a == 11.toByte()) {
                        builder.targetUUID(protocol.r())
                    } else {
                        i_2.x0(protocol, _field.a)
                    }
                    5.toShort() -> if (_field.a == 8.toByte()) {
                        _tmpVal = protocol.g()
                        // The same rule as transport: an int outside AlertInstanceState's values
                        // (0 to 3) throws rather than being dropped.
                        AlertInstanceState.findByValue(_tmpVal)?.let {
                            builder.state(it)
                        } ?: throw MissingResultException("Unexpected value for enum type AlertInstanceState: $_tmpVal")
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

        /**
         * Fields go out in id order 1 to 5. A null field writes nothing at all, so the reader sees
         * it as absent.
         */
        override fun write(protocol: f_2, struct: AlertInstanceFilter) {
            protocol.K()
            if (struct.id != null) {
                protocol.w(11.toByte(), 1)
                protocol.J(struct.id)
                protocol.x()
            }
            if (struct.sourceIP != null) {
                protocol.w(11.toByte(), 2)
                protocol.J(struct.sourceIP)
                protocol.x()
            }
            if (struct.transport != null) {
                protocol.w(8.toByte(), 3)
                // The enum's numeric value is sent, and findByValue on the read side must map it
                // back.
                protocol.z(struct.transport.value)
                protocol.x()
            }
            if (struct.targetUUID != null) {
                protocol.w(11.toByte(), 4)
                protocol.J(struct.targetUUID)
                protocol.x()
            }
            if (struct.state != null) {
                protocol.w(8.toByte(), 5)
                protocol.z(struct.state.value)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }
}
