/*
 * Defines a four-field description of an action on a domain, with a mutable Builder and an adapter
 * that converts it to and from a Thrift protocol. Decoding goes through ADAPTER.read, which
 * matches each field header by id and type, stores the value in a Builder, and calls build() at
 * the stop marker. Encoding goes through ADAPTER.write, which emits only the non-null fields, in
 * id order 1 to 4, followed by a stop. The enum field is sent as its Int value and mapped back
 * through VirDomainActionType.findByValue.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.ThriftException
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil




/**
 * All four properties are nullable, and neither build() nor the adapter requires any of them, so a
 * decoded instance may have every field null.
 */
data class VirDomainActionDescription(
    @JvmField val virDomainUUID: String?,
    @JvmField val actionType: VirDomainActionType?,
    @JvmField val nodeUUID: String?,
    @JvmField val cause: String?
) : Struct {

    /**
     * A null field prints as the word null, for example
     * VirDomainActionDescription(virDomainUUID=null, actionType=STOP, nodeUUID=null, cause=null).
     */
    override fun toString() : String {
        val sb = StringBuilder("VirDomainActionDescription(")
        sb.append("virDomainUUID=").append(virDomainUUID)
        sb.append(", ").append("actionType=").append(actionType)
        sb.append(", ").append("nodeUUID=").append(nodeUUID)
        sb.append(", ").append("cause=").append(cause)
        sb.append(')')
        return sb.toString()
    }

    /**
     * Delegates to the shared ADAPTER, so the wire layout is defined in one place, the adapter's
     * write method.
     */
    override fun write(protocol: Protocol) = ADAPTER.write(protocol, this)

    /**
     * Setters return the builder for chaining, and build() may be called more than once; each call
     * creates a new instance from the current values.
     */
    class Builder : StructBuilder<VirDomainActionDescription> {
        private var virDomainUUID: String? = null
        private var actionType: VirDomainActionType? = null
        private var nodeUUID: String? = null
        private var cause: String? = null

        constructor() {
            this.virDomainUUID = null
            this.actionType = null
            this.nodeUUID = null
            this.cause = null
        }

        // Seeds the builder from an existing instance, so a caller can change one field and build
        // a modified copy.
        constructor(source: VirDomainActionDescription) {
            this.virDomainUUID = source.virDomainUUID
            this.actionType = source.actionType
            this.nodeUUID = source.nodeUUID
            this.cause = source.cause
        }

        fun virDomainUUID(virDomainUUID: String?) = apply {
            this.virDomainUUID = virDomainUUID
        }

        fun actionType(actionType: VirDomainActionType?) = apply {
            this.actionType = actionType
        }

        fun nodeUUID(nodeUUID: String?) = apply {
            this.nodeUUID = nodeUUID
        }

        fun cause(cause: String?) = apply {
            this.cause = cause
        }

        // Returns the builder to the same all-null state as the no-argument constructor.
        override fun reset() {
            this.virDomainUUID = null
            this.actionType = null
            this.nodeUUID = null
            this.cause = null
        }

        override fun build() = VirDomainActionDescription(virDomainUUID, actionType, nodeUUID, cause)
    }

    // Thrift type ids: 0 = stop, 8 = i32, 11 = string
    class VirDomainActionDescriptionAdapter : Adapter<VirDomainActionDescription, Builder> {
        /**
         * Reads field headers until a stop header (type 0) appears. A known id with the wrong
         * type, or an unknown id, is skipped, so extra or retyped fields do not stop decoding. A
         * repeated id overwrites the earlier value, because each setter simply assigns.
         */
        override fun read(protocol: Protocol, builder: Builder): VirDomainActionDescription {
            protocol.readStructBegin()
            while (true) {
                protocol.readFieldBegin().let {
                    // The stop header returns without calling readFieldEnd, which matches the
                    // writer: it emits writeFieldStop with no field end.
                    if (it.typeId == 0.toByte()) {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    when (it.fieldId) {
                        1.toShort() -> when (it.typeId) {
                            11.toByte() -> builder.virDomainUUID(protocol.readString())
                            else -> ProtocolUtil.skip(protocol, it.typeId)
                        }
                        2.toShort() -> when (it.typeId) {
                            8.toByte() -> {
                                // An i32 of 4, for instance, becomes REBOOT through findByValue.
                                val value = protocol.readI32()
                                // Only 0..6 map to a constant. Any other number, such as 7, fails
                                // the whole read with ThriftException instead of leaving
                                // actionType null.
                                VirDomainActionType.findByValue(value)?.let {
                                    builder.actionType(it)
                                } ?: throw ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum type VirDomainActionType: $value")
                            }
                            else -> ProtocolUtil.skip(protocol, it.typeId)
                        }
                        3.toShort() -> when (it.typeId) {
                            11.toByte() -> builder.nodeUUID(protocol.readString())
                            else -> ProtocolUtil.skip(protocol, it.typeId)
                        }
                        4.toShort() -> when (it.typeId) {
                            11.toByte() -> builder.cause(protocol.readString())
                            else -> ProtocolUtil.skip(protocol, it.typeId)
                        }
                        else -> ProtocolUtil.skip(protocol, it.typeId)
                    }
                }
                // Closes each field, whether read or skipped, before the next header is read.
                protocol.readFieldEnd()
            }
        }

        /**
         * Starts from a fresh Builder. With the two-argument overload, any value already in the
         * passed builder survives into the result when the stream does not send that field.
         */
        override fun read(protocol: Protocol) = read(protocol, Builder())

        /**
         * A null field is left out entirely, so a reader with a fresh builder sees it as absent
         * and leaves it null.
         */
        override fun write(protocol: Protocol, struct: VirDomainActionDescription) {
            protocol.writeStructBegin("VirDomainActionDescription")
            struct.virDomainUUID?.let {
                protocol.writeFieldBegin("virDomainUUID", 1, TType.STRING)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            struct.actionType?.let {
                protocol.writeFieldBegin("actionType", 2, TType.I32)
                // The enum is written as its Int value, for example LIVEMIGRATE as 6, which
                // findByValue maps back.
                protocol.writeI32(it.value)
                protocol.writeFieldEnd()
            }
            struct.nodeUUID?.let {
                protocol.writeFieldBegin("nodeUUID", 3, TType.STRING)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            struct.cause?.let {
                protocol.writeFieldBegin("cause", 4, TType.STRING)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            // The stop field ends the struct; the read loop returns only when it reaches this
            // marker.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }
    }

    companion object {
        /**
         * A single shared adapter instance, used by write() and available to callers for reading.
         */
        @JvmField val ADAPTER: Adapter<VirDomainActionDescription, Builder> = VirDomainActionDescriptionAdapter()
    }
}
