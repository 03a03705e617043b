/*
 * Converts a state machine record to and from a Thrift protocol stream; the record holds optional
 * lists of State and StateRegion values and an optional active flag. The nested adapter writes
 * each non-null field under a fixed field id. When reading, it fills a Builder field by field
 * until the stop marker and then calls build(). List elements go through the State and StateRegion
 * adapters, and write() on an instance just delegates to the shared ADAPTER.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.Adapter
import com.microsoft.thrifty.Struct
import com.microsoft.thrifty.StructBuilder
import com.microsoft.thrifty.TType
import com.microsoft.thrifty.protocol.Protocol
import com.microsoft.thrifty.util.ProtocolUtil

/**
 * Every property is nullable because a null value is left out of the encoded struct, and a field
 * missing from the input reads back as null.
 */
public data class StateMachine(
    @JvmField
    public val states: kotlin.collections.List<net.garnelia.scale.thrift.State>?,
    @JvmField
    public val regions: kotlin.collections.List<net.garnelia.scale.thrift.StateRegion>?,
    @JvmField
    public val active: kotlin.Boolean?
) : Struct {
    class StateMachineAdapter : Adapter<StateMachine, Builder> {
        override fun write(protocol: Protocol, struct: StateMachine) {
            protocol.writeStructBegin("StateMachine")
            // Field 1 is written only when the list is non-null. An empty list is still written
            // with size 0, so empty and absent stay distinct after a round trip. The element type
            // 12 is the Thrift struct type id, one per State.
            struct.states?.let {
                protocol.writeFieldBegin("states", 1, TType.LIST)
                protocol.writeListBegin(12, it.size)
                it.forEach { State.ADAPTER.write(protocol,  it) }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            struct.regions?.let {
                protocol.writeFieldBegin("regions", 2, TType.LIST)
                protocol.writeListBegin(12, it.size)
                it.forEach { StateRegion.ADAPTER.write(protocol,  it) }
                protocol.writeListEnd()
                protocol.writeFieldEnd()
            }
            struct.active?.let {
                protocol.writeFieldBegin("active", 3, TType.BOOL)
                protocol.writeBool(it)
                protocol.writeFieldEnd()
            }
            // The stop marker ends the struct, and read() returns only when it meets this marker,
            // so leaving it out would make the reader consume whatever follows in the stream.
            protocol.writeFieldStop()
            protocol.writeStructEnd()
        }

        override fun read(protocol: Protocol): StateMachine {
            val builder = StateMachine.Builder()
            return read(protocol, builder)
        }

        /**
         * The given builder is not reset, so any field absent from the input keeps the value the
         * builder already held, and a field id seen twice ends with the last value read.
         */
        override fun read(protocol: Protocol, builder: Builder): StateMachine {
            protocol.readStructBegin()
            while (true) {
                val fieldBegin = protocol.readFieldBegin()
                // Dispatch is on the wire type first and the field id second. A known id arriving
                // with a different type, for example id 3 encoded as an I32, falls through to the
                // skip branch and stays null.
                when (fieldBegin.typeId) {
                    0.toByte() -> {
                        protocol.readStructEnd()
                        return builder.build()
                    }
                    15.toByte() -> {
                        when (fieldBegin.fieldId.toInt()) {
                            1 -> {
                                val listBegin = protocol.readListBegin()
                                // Capacity comes from the list header, and a size of 0 yields an
                                // empty list rather than null.
                                val values_ = kotlin.collections.ArrayList<net.garnelia.scale.thrift.State>(listBegin.size)
                                repeat(listBegin.size) {
                                    values_.add(State.ADAPTER.read(protocol))
                                }
                                protocol.readListEnd()
                                builder.states(values_)
                            }
                            2 -> {
                                val listBegin = protocol.readListBegin()
                                val values_ = kotlin.collections.ArrayList<net.garnelia.scale.thrift.StateRegion>(listBegin.size)
                                repeat(listBegin.size) {
                                    values_.add(StateRegion.ADAPTER.read(protocol))
                                }
                                protocol.readListEnd()
                                builder.regions(values_)
                            }
                            else -> {
                                ProtocolUtil.skip(protocol, fieldBegin.typeId)
                            }
                        }

                    }
                    2.toByte() -> {
                        when (fieldBegin.fieldId.toInt()) {
                            3 -> builder.active(protocol.readBool())
                            else -> {
                                ProtocolUtil.skip(protocol, fieldBegin.typeId)
                            }
                        }

                    }
                    else -> {
                        ProtocolUtil.skip(protocol, fieldBegin.typeId)
                    }
                }

                // Called after every handled or skipped field but not after the stop marker, which
                // returns before reaching here.
                protocol.readFieldEnd()
            }
        }
    }

    public override fun write(protocol: Protocol) {
        ADAPTER.write(protocol, this)
    }

    public class Builder() : StructBuilder<StateMachine> {
        /**
         * Copies references, so the new builder shares the same list objects as the source
         * instance.
         */
        public constructor(source: StateMachine) : this() {
            states = source.states
            regions = source.regions
            active = source.active
        }

        private var states: kotlin.collections.List<net.garnelia.scale.thrift.State>? = null

        private var regions: kotlin.collections.List<net.garnelia.scale.thrift.StateRegion>? = null

        private var active: kotlin.Boolean? = null

        public fun states(states: kotlin.collections.List<net.garnelia.scale.thrift.State>?): Builder = apply {
            this.states = states
        }

        public fun regions(regions: kotlin.collections.List<net.garnelia.scale.thrift.StateRegion>?): Builder =
                apply {
            this.regions = regions
        }

        public fun active(active: kotlin.Boolean?): Builder = apply {
            this.active = active
        }

        /**
         * No field is required, so build() succeeds even when all three values are null.
         */
        public override fun build(): StateMachine {
            return StateMachine(
                states = this.states,
                regions = this.regions,
                active = this.active
            )
        }

        public override fun reset() {
            states = null
            regions = null
            active = null
        }
    }

    /**
     * One adapter instance is shared by all callers, and its class holds no fields that could
     * carry state between calls.
     */
    public companion object {
        @JvmField
        public val ADAPTER: Adapter<StateMachine, Builder> = StateMachineAdapter()
    }
}
