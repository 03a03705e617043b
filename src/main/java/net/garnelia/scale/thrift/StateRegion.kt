/*
 * Carries a region record across a Thrift protocol: an id, a name, an internal state code and its
 * description, a list of integers named states, and a disabled flag. Writing emits fields 1 to 6
 * in that order, each only when non-null, and ends with a stop marker. Reading accepts fields in
 * any order and matches each on its type id and then its field id before storing it in a Builder.
 * The Builder can also start from an existing instance, and StateMachine uses this type's ADAPTER
 * for its field 2 list.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * All six properties are optional: a null one is omitted on write and a missing one comes back
 * null.
 */
public data class StateRegion(
    @JvmField
    public val id: kotlin.Int?,
    @JvmField
    public val name: kotlin.String?,
    @JvmField
    public val internalState: kotlin.Int?,
    @JvmField
    public val internalStateDescription: kotlin.String?,
    @JvmField
    public val states: kotlin.collections.List<kotlin.Int>?,
    @JvmField
    public val disabled: kotlin.Boolean?
) : Struct {
    class StateRegionAdapter : Adapter<StateRegion, Builder> {
        override fun write(protocol: Protocol, struct: StateRegion) {
            protocol.writeStructBegin("StateRegion")
            // Example: an instance with id 7, disabled true and every other property null writes
            // only field 1 (I32) and field 6 (BOOL) before the stop marker. Reading that back
            // gives the same six values.
            struct.id?.let {
                protocol.writeFieldBegin("id", 1, TType.I32)
                protocol.writeI32(it)
                protocol.writeFieldEnd()
            }
            struct.name?.let {
                protocol.writeFieldBegin("name", 2, TType.STRING)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            struct.internalState?.let {
                protocol.writeFieldBegin("internalState", 3, TType.I32)
                protocol.writeI32(it)
                protocol.writeFieldEnd()
            }
            struct.internalStateDescription?.let {
                protocol.writeFieldBegin("internalStateDescription", 4, TType.STRING)
                protocol.writeString(it)
                protocol.writeFieldEnd()
            }
            // The element type 8 is the Thrift i32 type id, and each Int is written with writeI32
            // after a header carrying the list size.
            struct.states?.let {
                protocol.writeFieldBegin("states", 5, TType.LIST)
                protocol.writeListBegin(8, it.size)
                it.forEach { protocol.writeI32(it) }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            struct.disabled?.let {
                protocol.writeFieldBegin("disabled", 6, TType.BOOL)
                protocol.writeBool(it)
                protocol.writeFieldEnd()
            }
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): StateRegion {
            val builder = StateRegion.Builder()
            return read(protocol, builder)
        }

        /**
         * The loop runs until the stop type id 0. Because the builder is not reset here, any field
         * that never appears keeps whatever the supplied builder held.
         */
        override fun read(protocol: Protocol, builder: Builder): StateRegion {
            protocol.readStructBegin()
            while (true) {
                val fieldBegin = protocol.readFieldBegin()
                when (fieldBegin.typeId) {
                    0.toByte() -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    // Fields 1 and 3 share the i32 type, so they are told apart only by field id,
                    // and any other id with type 8 is skipped.
                    8.toByte() -> {
                        when (fieldBegin.fieldId.toInt()) {
                            1 -> builder.id(protocol.readI32())
                            3 -> builder.internalState(protocol.readI32())
                            else -> {
                                ProtocolUtil.skip(protocol, fieldBegin.typeId)
                            }
                        }

                    }
                    // Strings carry fields 2 and 4 the same way, with name and
                    // internalStateDescription chosen by field id.
                    11.toByte() -> {
                        when (fieldBegin.fieldId.toInt()) {
                            2 -> builder.name(protocol.readString())
                            4 -> builder.internalStateDescription(protocol.readString())
                            else -> {
                                ProtocolUtil.skip(protocol, fieldBegin.typeId)
                            }
                        }

                    }
                    15.toByte() -> {
                        when (fieldBegin.fieldId.toInt()) {
                            5 -> {
                                val listBegin = protocol.readListBegin()
                                // Sized from the list header: for a header size of 3, the loop
                                // reads exactly three i32 values before readListEnd.
                                val values_ = kotlin.collections.ArrayList<kotlin.Int>(listBegin.size)
                                repeat(listBegin.size) {
                                    values_.add(protocol.readI32())
                                }
                                protocol.readListEnd()
                                builder.states(values_)
                            }
                            else -> {
                                ProtocolUtil.skip(protocol, fieldBegin.typeId)
                            }
                        }

                    }
                    2.toByte() -> {
                        when (fieldBegin.fieldId.toInt()) {
                            6 -> builder.disabled(protocol.readBool())
                            else -> {
                                ProtocolUtil.skip(protocol, fieldBegin.typeId)
                            }
                        }

                    }
                    else -> {
                        // Any type not matched above, such as a map or a nested struct, is skipped
                        // whole so the stream stays positioned at the next field header.
                        ProtocolUtil.skip(protocol, fieldBegin.typeId)
                    }
                }

                protocol.readFieldEnd()
            }
        }
    }

    public override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    public class Builder() : StructBuilder<StateRegion> {
        /**
         * Copies each property from the source, and the states list is shared, not duplicated.
         */
        public constructor(source: StateRegion) : this() {
            id = source.id
            name = source.name
            internalState = source.internalState
            internalStateDescription = source.internalStateDescription
            states = source.states
            disabled = source.disabled
        }

        private var id: kotlin.Int? = null

        private var name: kotlin.String? = null

        private var internalState: kotlin.Int? = null

        private var internalStateDescription: kotlin.String? = null

        private var states: kotlin.collections.List<kotlin.Int>? = null

        private var disabled: kotlin.Boolean? = null

        public fun id(id: kotlin.Int?): Builder = apply {
            this.id = id
        }

        public fun name(name: kotlin.String?): Builder = apply {
            this.name = name
        }

        public fun internalState(internalState: kotlin.Int?): Builder = apply {
            this.internalState = internalState
        }

        public fun internalStateDescription(internalStateDescription: kotlin.String?): Builder = apply {
            this.internalStateDescription = internalStateDescription
        }

        public fun states(states: kotlin.collections.List<kotlin.Int>?): Builder = apply {
            this.states = states
        }

        public fun disabled(disabled: kotlin.Boolean?): Builder = apply {
            this.disabled = disabled
        }

        /**
         * Builds without checks, so any combination of null properties is accepted.
         */
        public override fun build(): StateRegion {
            return StateRegion(
                id = this.id,
                name = this.name,
                internalState = this.internalState,
                internalStateDescription = this.internalStateDescription,
                states = this.states,
                disabled = this.disabled
            )
        }

        /**
         * Sets all six fields to null, matching a builder just created with the no-argument
         * constructor.
         */
        public override fun reset() {
            id = null
            name = null
            internalState = null
            internalStateDescription = null
            states = null
            disabled = null
        }
    }

    /**
     * A single field-free adapter used by this type's write() and by StateMachine when it reads
     * and writes its regions list.
     */
    public companion object {
        @JvmField
        public val ADAPTER: Adapter<StateRegion, Builder> = StateRegionAdapter()
    }
}
