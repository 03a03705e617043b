/*
 * Defines a Thrift struct of twelve optional fields, a mutable builder for it, and an adapter that
 * moves it to and from a Thrift Protocol. Writing goes from AlertInstance.write through the shared
 * ADAPTER, which emits each non-null field in field-number order and then a stop marker. Reading
 * goes through the same adapter, which fills a Builder one field at a time from the protocol and
 * calls build only once the stop marker arrives. Severity, transport and state travel as i32
 * codes, converted with their types' value and findByValue, and parameters travels as a map of
 * strings. No field is required: write omits nulls and build accepts them.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil
import java.util.LinkedHashMap

/**
 * All twelve properties are nullable and none is checked on construction, so the data class
 * equals, hashCode and copy cover every field, with parameters compared as a map. An instance with
 * every field null writes only its struct begin, the stop marker and its struct end.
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
) : Struct {
    /**
     * Delegates to the shared adapter, so serializing an instance this way and calling
     * ADAPTER.write directly produce the same output.
     */
    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

    companion object {
        // JvmField exposes ADAPTER to Java as a plain static field. The one adapter instance is
        // shared by every caller, and its read and write work only from their arguments, with no
        // state kept between calls.
        @JvmField
        val ADAPTER: Adapter<AlertInstance, Builder> = AlertInstanceAdapter()
    }

    /**
     * The adapter's read fills one of these and calls build when the struct ends. A fresh Builder
     * and one after reset hold the same all-null state.
     */
    class Builder() : StructBuilder<AlertInstance> {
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
         * Copies the twelve references from source, so the parameters map is the same object as in
         * source and not a copy. This lets a caller change a few fields of an existing instance
         * and build a new one.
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
         * Performs no validation: unset fields become null, and the builder keeps its values
         * afterward, so it can build again or be reset.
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

        /**
         * Each setter stores its argument, with null allowed to clear the field, and returns this
         * builder through apply so calls chain, as in Builder().id("a").createdTime(5).build().
         */
        fun createdTime(createdTime: Int?) = apply { this.createdTime = createdTime }

        fun hash(hash: String?) = apply { this.hash = hash }

        fun id(id: String?) = apply { this.id = id }

        fun lastDeliveryAttempt(lastDeliveryAttempt: Int?) = apply { this.lastDeliveryAttempt = lastDeliveryAttempt }

        fun parameters(parameters: Map<String, String>?) = apply { this.parameters = parameters }

        fun resendDelay(resendDelay: Int?) = apply { this.resendDelay = resendDelay }

        /**
         * Returns the builder to the all-null state of Builder(). A caller reusing one builder for
         * several reads must call this between them, or fields absent from the next input keep the
         * previous values.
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
    class AlertInstanceAdapter : Adapter<AlertInstance, Builder> {
        /**
         * Reads an instance from the input.
         *
         * @param protocol the protocol to read from
         * @return the instantiated object
         */
        override fun read(protocol: Protocol): AlertInstance {
            return read(protocol, Builder())
        }

        /**
         * Loops until a field with type 0 arrives, which is the only exit that returns a value. A
         * known field number is read only when its type byte matches the type listed above. On a
         * mismatch, or for an unknown number, the value goes to ProtocolUtil.skip and the builder keeps what
         * it already held. A repeated field number overwrites the earlier value.
         */
        override fun read(protocol: Protocol, builder: Builder): AlertInstance {
            // The builder passed in is filled in place and never reset, so a caller can pre-load
            // defaults. A field missing from the input keeps the builder's value, and a field
            // present in the input replaces it.
            protocol.readStructBegin()
            while (true) {
                // Each pass reads one field header, and every branch below ends with readFieldEnd
                // so that each begin has its matching end before the next header is read.
                val schemeField = protocol.readFieldBegin()
                when (schemeField.typeId) {
                    // The stop marker that writeFieldStop writes ends the struct. Build runs only
                    // here, after readStructEnd, so the returned object reflects every field seen.
                    0.toByte() -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                }

                // Fields are matched by number, not by name, so they may arrive in any order; the
                // numbers are the same ones write uses, 1 for id through 12 for
                // lastDeliveryAttempt.
                when (schemeField.fieldId.toInt()) {
                    1 -> {
                        when (schemeField.typeId) {
                            11.toByte() -> {
                                builder.id(protocol.readString())
                            }
                            else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                        protocol.readFieldEnd()
                    }
                    2 -> {
                        when (schemeField.typeId) {
                            8.toByte() -> {
                                // An integer with no SeverityLevel match throws ThriftException and fails the
                                // whole read. A wrong type byte, by contrast, just leaves severity
                                // unset.
                                val severity = protocol.readI32()
                                // The throw happens when findByValue returns null. The exception
                                // leaves the method before build, so no instance is returned and
                                // the caller's builder keeps whatever fields were read up to this
                                // point.
                                builder.severity(
                                    SeverityLevel.findByValue(severity)
                                        ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type SeverityLevel: " + severity)
                                )
                            }
                            else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                        protocol.readFieldEnd()
                    }
                    3 -> {
                        when (schemeField.typeId) {
                            13.toByte() -> {
                                // The header gives the entry count, and exactly that many key and
                                // value strings are then read in alternation.
                                val mapHeader = protocol.readMapBegin()
                                // LinkedHashMap keeps entries in wire order, which write later
                                // replays. A repeated key replaces its earlier value in its
                                // original position, so the map can hold fewer entries than
                                // mapHeader.size: a header size of 3 with keys a, b, a gives two
                                // entries.
                                val map = LinkedHashMap<String, String>(mapHeader.size)
                                for (i in 0 until mapHeader.size) {
                                    val key = protocol.readString()
                                    val value = protocol.readString()
                                    map.put(key, value)
                                }
                                protocol.readMapEnd()

                                // A map header of size 0 still produces an empty map here, not
                                // null, so an empty parameters map comes back empty after a round
                                // trip.
                                builder.parameters(map)
                            }
                            else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                        protocol.readFieldEnd()
                    }
                    4 -> {
                        when (schemeField.typeId) {
                            11.toByte() -> {
                                builder.hash(protocol.readString())
                            }
                            else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                        protocol.readFieldEnd()
                    }
                    5 -> {
                        when (schemeField.typeId) {
                            11.toByte() -> {
                                builder.sourceIP(protocol.readString())
                            }
                            else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                        protocol.readFieldEnd()
                    }
                    6 -> {
                        when (schemeField.typeId) {
                            8.toByte() -> {
                                // Same rule as severity: an integer unknown to AlertTransport
                                // throws ThriftException rather than leaving the field null.
                                val transport = protocol.readI32()
                                builder.transport(
                                    AlertTransport.findByValue(transport)
                                        ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type AlertTransport: " + transport)
                                )
                            }
                            else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                        protocol.readFieldEnd()
                    }
                    7 -> {
                        when (schemeField.typeId) {
                            11.toByte() -> {
                                builder.targetUUID(protocol.readString())
                            }
                            else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                        protocol.readFieldEnd()
                    }
                    8 -> {
                        when (schemeField.typeId) {
                            8.toByte() -> {
                                // Same rule as severity: an integer unknown to AlertInstanceState
                                // throws ThriftException.
                                val state = protocol.readI32()
                                builder.state(
                                    AlertInstanceState.findByValue(state)
                                        ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type AlertInstanceState: " + state)
                                )
                            }
                            else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                        protocol.readFieldEnd()
                    }
                    9 -> {
                        when (schemeField.typeId) {
                            8.toByte() -> {
                                builder.createdTime(protocol.readI32())
                            }
                            else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                        protocol.readFieldEnd()
                    }
                    10 -> {
                        when (schemeField.typeId) {
                            8.toByte() -> {
                                builder.resendDelay(protocol.readI32())
                            }
                            else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                        protocol.readFieldEnd()
                    }
                    11 -> {
                        when (schemeField.typeId) {
                            8.toByte() -> {
                                builder.silentPeriod(protocol.readI32())
                            }
                            else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                        protocol.readFieldEnd()
                    }
                    12 -> {
                        when (schemeField.typeId) {
                            8.toByte() -> {
                                builder.lastDeliveryAttempt(protocol.readI32())
                            }
                            else -> ProtocolUtil.skip(protocol, schemeField.typeId)
                        }
                        protocol.readFieldEnd()
                    }
                    else -> {
                        // Unknown field numbers are skipped rather than rejected, so this reader
                        // accepts structs that carry extra fields it does not know.
                        ProtocolUtil.skip(protocol, schemeField.typeId)
                        protocol.readFieldEnd()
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
        override fun write(protocol: Protocol, struct: AlertInstance) {
            // Fields go out in ascending number order, each only when non-null. Null means absent
            // on the wire, and a reader with a fresh builder turns an absent field back into null.
            protocol.writeStructBegin("AlertInstance")
            if (struct.id != null) {
                protocol.writeFieldBegin("id", 1, TType.STRING)
                protocol.writeString(struct.id)
                protocol.writeFieldEnd()
            }
            if (struct.severity != null) {
                protocol.writeFieldBegin("severity", 2, TType.I32)
                // The code sent is severity's value integer. The reader turns it back with
                // findByValue and throws if its SeverityLevel has no entry for that code.
                protocol.writeI32(struct.severity.value)
                protocol.writeFieldEnd()
            }
            // An empty map is not null, so it is still written, as a header with size 0 and no
            // entries.
            if (struct.parameters != null) {
                protocol.writeFieldBegin("parameters", 3, TType.MAP)
                // The size written must equal the number of pairs that follow, since the reader
                // loops exactly mapHeader.size times.
                protocol.writeMapBegin(TType.STRING, TType.STRING, struct.parameters.size)
                // Entries go out in the map's own iteration order; for a map produced by this
                // adapter's read, that is the order in which they arrived.
                for (entry in struct.parameters.entries) {
                    protocol.writeString(entry.key)
                    protocol.writeString(entry.value)
                }
                protocol.writeMapEnd()
                protocol.writeFieldEnd()
            }
            if (struct.hash != null) {
                protocol.writeFieldBegin("hash", 4, TType.STRING)
                protocol.writeString(struct.hash)
                protocol.writeFieldEnd()
            }
            if (struct.sourceIP != null) {
                protocol.writeFieldBegin("sourceIP", 5, TType.STRING)
                protocol.writeString(struct.sourceIP)
                protocol.writeFieldEnd()
            }
            if (struct.transport != null) {
                protocol.writeFieldBegin("transport", 6, TType.I32)
                protocol.writeI32(struct.transport.value)
                protocol.writeFieldEnd()
            }
            if (struct.targetUUID != null) {
                protocol.writeFieldBegin("targetUUID", 7, TType.STRING)
                protocol.writeString(struct.targetUUID)
                protocol.writeFieldEnd()
            }
            if (struct.state != null) {
                protocol.writeFieldBegin("state", 8, TType.I32)
                protocol.writeI32(struct.state.value)
                protocol.writeFieldEnd()
            }
            // The four integer fields are written as raw i32 values with no conversion and are
            // read back the same way with no range check. For example, an instance with only id
            // "a" and createdTime 5 writes field 1 as a string, field 9 as an i32, then the stop
            // marker.
            if (struct.createdTime != null) {
                protocol.writeFieldBegin("createdTime", 9, TType.I32)
                protocol.writeI32(struct.createdTime)
                protocol.writeFieldEnd()
            }
            if (struct.resendDelay != null) {
                protocol.writeFieldBegin("resendDelay", 10, TType.I32)
                protocol.writeI32(struct.resendDelay)
                protocol.writeFieldEnd()
            }
            if (struct.silentPeriod != null) {
                protocol.writeFieldBegin("silentPeriod", 11, TType.I32)
                protocol.writeI32(struct.silentPeriod)
                protocol.writeFieldEnd()
            }
            if (struct.lastDeliveryAttempt != null) {
                protocol.writeFieldBegin("lastDeliveryAttempt", 12, TType.I32)
                protocol.writeI32(struct.lastDeliveryAttempt)
                protocol.writeFieldEnd()
            }
            // This emits the type-0 marker that ends the read loop; without it a reader would
            // treat whatever follows the struct as more fields.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }
}
