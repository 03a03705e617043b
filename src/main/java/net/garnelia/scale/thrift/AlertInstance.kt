package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import l3.d_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2
import java.util.LinkedHashMap

/**
 * Every property is nullable: null means the field was absent on read, and it is omitted on write.
 * Equality and hashCode cover all twelve properties, the map by content.
 */
data class AlertInstance(
        val id: String?,
        val severity: SeverityLevel?,
        val parameters: Map<String, String>?,
        val hash: String?,
        val sourceIP: String?,
        val transport: AlertTransport?,
        val targetUUID: String?,
        val state: AlertInstanceState?,
        val createdTime: Int?,
        val resendDelay: Int?,
        val silentPeriod: Int?,
        val lastDeliveryAttempt: Int?
) : b_2 {
    override fun write(protocol: f_2) = ADAPTER.write(protocol, this)

    companion object {
        // JvmField exposes ADAPTER to Java callers as a static field with no getter.
        @JvmField
        val ADAPTER: a_2<AlertInstance, Builder> = AlertInstanceAdapter()
    }

    class Builder() : c<AlertInstance> {
        private var id: String? = null
        private var severity: SeverityLevel? = null
        private var parameters: Map<String, String>? = null
        private var hash: String? = null
        private var sourceIP: String? = null
        private var transport: AlertTransport? = null
        private var targetUUID: String? = null
        private var state: AlertInstanceState? = null
        private var createdTime: Int? = null
        private var resendDelay: Int? = null
        private var silentPeriod: Int? = null
        private var lastDeliveryAttempt: Int? = null

        /**
         * Copies each property, but the parameters map is the same reference as in source, not a
         * copy.
         */
        constructor(source: AlertInstance) : this() {
            this.id = source.id
            this.severity = source.severity
            this.parameters = source.parameters
            this.hash = source.hash
            this.sourceIP = source.sourceIP
            this.transport = source.transport
            this.targetUUID = source.targetUUID
            this.state = source.state
            this.createdTime = source.createdTime
            this.resendDelay = source.resendDelay
            this.silentPeriod = source.silentPeriod
            this.lastDeliveryAttempt = source.lastDeliveryAttempt
        }

        /**
         * Performs no checks, so any combination of null fields is accepted.
         */
        override fun build(): AlertInstance {
            return AlertInstance(
                id,
                severity,
                parameters,
                hash,
                sourceIP,
                transport,
                targetUUID,
                state,
                createdTime,
                resendDelay,
                silentPeriod,
                lastDeliveryAttempt
            )
        }

        fun createdTime(createdTime: Int?) = apply { this.createdTime = createdTime }

        fun hash(hash: String?) = apply { this.hash = hash }

        fun id(id: String?) = apply { this.id = id }

        fun lastDeliveryAttempt(lastDeliveryAttempt: Int?) = apply { this.lastDeliveryAttempt = lastDeliveryAttempt }

        fun parameters(parameters: Map<String, String>?) = apply { this.parameters = parameters }

        fun resendDelay(resendDelay: Int?) = apply { this.resendDelay = resendDelay }

        /**
         * Clears all twelve fields so a reused builder carries nothing into the next read.
         */
        override fun reset() {
            this.id = null
            this.severity = null
            this.parameters = null
            this.hash = null
            this.sourceIP = null
            this.transport = null
            this.targetUUID = null
            this.state = null
            this.createdTime = null
            this.resendDelay = null
            this.silentPeriod = null
            this.lastDeliveryAttempt = null
        }

        fun severity(severity: SeverityLevel?) = apply { this.severity = severity }

        fun silentPeriod(silentPeriod: Int?) = apply { this.silentPeriod = silentPeriod }

        fun sourceIP(sourceIP: String?) = apply { this.sourceIP = sourceIP }

        fun state(state: AlertInstanceState?) = apply { this.state = state }

        fun targetUUID(targetUUID: String?) = apply { this.targetUUID = targetUUID }

        fun transport(transport: AlertTransport?) = apply { this.transport = transport }
    }

    // Thrift type ids used below: 0 = stop, 8 = i32, 11 = string, 13 = map
    class AlertInstanceAdapter : a_2<AlertInstance, Builder> {
        /**
         * Reads an instance from the input.
         *
         * @param protocol the protocol to read from
         * @return the instantiated object
         */
        override fun read(protocol: f_2): AlertInstance {
            // A fresh Builder starts with every field null, so fields absent from the input stay
            // null in the result.
            return read(protocol, Builder())
        }

        /**
         * Loops until a field with type 0 arrives, which is the only exit that returns a value. A
         * known field number is read only when its type byte matches the type listed above. On a
         * mismatch, or for an unknown number, the value goes to i_2.x0 and the builder keeps what
         * it already held. A repeated field number overwrites the earlier value.
         */
        override fun read(protocol: f_2, builder: Builder): AlertInstance {
            protocol.s()
            while (true) {
                val schemeField = protocol.d()
                when (schemeField.a) {
                    // Checked before the field number, so a type 0 field ends the struct whatever
                    // number it carries.
                    0.toByte() -> {
                        protocol.t()
                        return builder.build()
                    }
                }

                when (schemeField.b) {
                    1 -> {
                        when (schemeField.a) {
                            11.toByte() -> {
                                builder.id(protocol.r())
                            }
                            else -> i_2.x0(protocol, schemeField.a)
                        }
                        protocol.e()
                    }
                    2 -> {
                        when (schemeField.a) {
                            8.toByte() -> {
                                // An integer with no SeverityLevel match throws d_2 and fails the
                                // whole read. A wrong type byte, by contrast, just leaves severity
                                // unset.
                                val severity = protocol.g()
                                builder.severity(
                                    SeverityLevel.findByValue(severity)
                                        ?: throw d_2("Unexpected value for enum type SeverityLevel: " + severity)
                                )
                            }
                            else -> i_2.x0(protocol, schemeField.a)
                        }
                        protocol.e()
                    }
                    3 -> {
                        when (schemeField.a) {
                            13.toByte() -> {
                                val mapHeader = protocol.l()
                                // Sized from the header count, and a negative count makes the
                                // LinkedHashMap constructor throw IllegalArgumentException.
                                // Entries keep wire order. Duplicate keys keep the last value, so
                                // a count of 3 with keys "a", "b", "a" yields two entries, with
                                // "a" holding the third value.
                                val map = LinkedHashMap<String, String>(mapHeader.c)
                                for (i in 0 until mapHeader.c) {
                                    val key = protocol.r()
                                    val value = protocol.r()
                                    map.put(key, value)
                                }
                                protocol.m()

                                builder.parameters(map)
                            }
                            else -> i_2.x0(protocol, schemeField.a)
                        }
                        protocol.e()
                    }
                    4 -> {
                        when (schemeField.a) {
                            11.toByte() -> {
                                builder.hash(protocol.r())
                            }
                            else -> i_2.x0(protocol, schemeField.a)
                        }
                        protocol.e()
                    }
                    5 -> {
                        when (schemeField.a) {
                            11.toByte() -> {
                                builder.sourceIP(protocol.r())
                            }
                            else -> i_2.x0(protocol, schemeField.a)
                        }
                        protocol.e()
                    }
                    6 -> {
                        when (schemeField.a) {
                            8.toByte() -> {
                                // Same rule as severity: an integer unknown to AlertTransport
                                // throws d_2 rather than leaving the field null.
                                val transport = protocol.g()
                                builder.transport(
                                    AlertTransport.findByValue(transport)
                                        ?: throw d_2("Unexpected value for enum type AlertTransport: " + transport)
                                )
                            }
                            else -> i_2.x0(protocol, schemeField.a)
                        }
                        protocol.e()
                    }
                    7 -> {
                        when (schemeField.a) {
                            11.toByte() -> {
                                builder.targetUUID(protocol.r())
                            }
                            else -> i_2.x0(protocol, schemeField.a)
                        }
                        protocol.e()
                    }
                    8 -> {
                        when (schemeField.a) {
                            8.toByte() -> {
                                // Same rule as severity: an integer unknown to AlertInstanceState
                                // throws d_2.
                                val state = protocol.g()
                                builder.state(
                                    AlertInstanceState.findByValue(state)
                                        ?: throw d_2("Unexpected value for enum type AlertInstanceState: " + state)
                                )
                            }
                            else -> i_2.x0(protocol, schemeField.a)
                        }
                        protocol.e()
                    }
                    9 -> {
                        when (schemeField.a) {
                            8.toByte() -> {
                                builder.createdTime(protocol.g())
                            }
                            else -> i_2.x0(protocol, schemeField.a)
                        }
                        protocol.e()
                    }
                    10 -> {
                        when (schemeField.a) {
                            8.toByte() -> {
                                builder.resendDelay(protocol.g())
                            }
                            else -> i_2.x0(protocol, schemeField.a)
                        }
                        protocol.e()
                    }
                    11 -> {
                        when (schemeField.a) {
                            8.toByte() -> {
                                builder.silentPeriod(protocol.g())
                            }
                            else -> i_2.x0(protocol, schemeField.a)
                        }
                        protocol.e()
                    }
                    12 -> {
                        when (schemeField.a) {
                            8.toByte() -> {
                                builder.lastDeliveryAttempt(protocol.g())
                            }
                            else -> i_2.x0(protocol, schemeField.a)
                        }
                        protocol.e()
                    }
                    else -> {
                        // Field numbers outside 1 to 12 are passed on without touching the
                        // builder.
                        i_2.x0(protocol, schemeField.a)
                        protocol.e()
                    }
                }
            }
        }

        /**
         * Writes an instance to the output.
         *
         * @param protocol the protocol to write the struct to
         * @param struct the struct to write
         */
        override fun write(protocol: f_2, struct: AlertInstance) {
            // Fields go out in number order 1 to 12, and null ones are left out entirely. Reading
            // this output back therefore yields null for the same fields.
            protocol.K()
            if (struct.id != null) {
                protocol.w(11, 1)
                protocol.J(struct.id)
                protocol.x()
            }
            if (struct.severity != null) {
                protocol.w(8, 2)
                // Enums are written as their value, and read maps them back with findByValue. A
                // value unknown to the reader therefore makes its read throw.
                protocol.z(struct.severity.value)
                protocol.x()
            }
            if (struct.parameters != null) {
                protocol.w(13, 3)
                // The count written is the map size, and entries follow the map's own iteration
                // order. Each entry writes key then value, matching the key-then-value reads in
                // read.
                protocol.D(11, struct.parameters.size)
                for (entry in struct.parameters.entries) {
                    protocol.J(entry.key)
                    protocol.J(entry.value)
                }
                protocol.E()
                protocol.x()
            }
            if (struct.hash != null) {
                protocol.w(11, 4)
                protocol.J(struct.hash)
                protocol.x()
            }
            if (struct.sourceIP != null) {
                protocol.w(11, 5)
                protocol.J(struct.sourceIP)
                protocol.x()
            }
            if (struct.transport != null) {
                protocol.w(8, 6)
                protocol.z(struct.transport.value)
                protocol.x()
            }
            if (struct.targetUUID != null) {
                protocol.w(11, 7)
                protocol.J(struct.targetUUID)
                protocol.x()
            }
            if (struct.state != null) {
                protocol.w(8, 8)
                protocol.z(struct.state.value)
                protocol.x()
            }
            if (struct.createdTime != null) {
                protocol.w(8, 9)
                protocol.z(struct.createdTime)
                protocol.x()
            }
            if (struct.resendDelay != null) {
                protocol.w(8, 10)
                protocol.z(struct.resendDelay)
                protocol.x()
            }
            if (struct.silentPeriod != null) {
                protocol.w(8, 11)
                protocol.z(struct.silentPeriod)
                protocol.x()
            }
            if (struct.lastDeliveryAttempt != null) {
                protocol.w(8, 12)
                protocol.z(struct.lastDeliveryAttempt)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }
    }
}
