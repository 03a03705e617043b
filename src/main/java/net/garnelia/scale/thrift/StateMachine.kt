package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import util.MenuItemToggler
import v2.f_2

/**
 * Every field is optional. A null field is left out of the written struct, and a struct read
 * without it comes back with that value null, so null and an empty list stay distinct.
 */
public data class StateMachine(
    @JvmField
    public val states: kotlin.collections.List<net.garnelia.scale.thrift.State>?,
    @JvmField
    public val regions: kotlin.collections.List<net.garnelia.scale.thrift.StateRegion>?,
    @JvmField
    public val active: kotlin.Boolean?
) : b_2 {
    class StateMachineAdapter : a_2<StateMachine, Builder> {
        override fun write(protocol: f_2, struct: StateMachine) {
            protocol.K()
            // Tag (15, 1) here must match the type-15, id-1 branch in read. If one side changes
            // alone, the reader sends the field down the unknown-field path and states stays null.
            struct.states?.let {
                protocol.w(15, 1)
                protocol.B(12, it.size)
                it.forEach { State.ADAPTER.write(protocol,  it) }
                protocol.C()
                protocol.x()
            }
            struct.regions?.let {
                protocol.w(15, 2)
                protocol.B(12, it.size)
                it.forEach { StateRegion.ADAPTER.write(protocol,  it) }
                protocol.C()
                protocol.x()
            }
            struct.active?.let {
                protocol.w(2, 3)
                MenuItemToggler.writeOptionalBool(it, protocol)
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2): StateMachine {
            val builder = StateMachine.Builder()
            return read(protocol, builder)
        }

        /**
         * This fills the given builder rather than a fresh one, so values already set on it
         * survive for any field the input does not carry. Only a type-0 field header ends the
         * loop.
         */
        override fun read(protocol: f_2, builder: Builder): StateMachine {
            protocol.s()
            while (true) {
                val fieldBegin = protocol.d()
                when (fieldBegin.a) {
                    0.toByte() -> {
                        protocol.t()
                        return builder.build()
                    }
                    15.toByte() -> {
                        when (fieldBegin.b.toInt()) {
                            1 -> {
                                val listBegin = protocol.j()
                                // Capacity comes straight from the read count. An empty list
                                // yields an empty ArrayList, not null, and a negative count makes
                                // the ArrayList constructor throw.
                                val values_ = kotlin.collections.ArrayList<net.garnelia.scale.thrift.State>(listBegin.b)
                                repeat(listBegin.b) {
                                    values_.add(State.ADAPTER.read(protocol))
                                }
                                protocol.k()
                                builder.states(values_)
                            }
                            2 -> {
                                val listBegin = protocol.j()
                                val values_ = kotlin.collections.ArrayList<net.garnelia.scale.thrift.StateRegion>(listBegin.b)
                                repeat(listBegin.b) {
                                    values_.add(StateRegion.ADAPTER.read(protocol))
                                }
                                protocol.k()
                                builder.regions(values_)
                            }
                            else -> {
                                i_2.x0(protocol, fieldBegin.a)
                            }
                        }

                    }
                    2.toByte() -> {
                        when (fieldBegin.b.toInt()) {
                            // Id 3 is taken only under type 2. The same id with any other type is
                            // not read as active.
                            3 -> builder.active(protocol.a())
                            else -> {
                                i_2.x0(protocol, fieldBegin.a)
                            }
                        }

                    }
                    else -> {
                        i_2.x0(protocol, fieldBegin.a)
                    }
                }

                protocol.e()
            }
        }
    }

    public override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    public class Builder() : c<StateMachine> {
        /**
         * This copies references only, so the new builder holds the same list instances as source.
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
         * No field is checked, so a builder that was never set builds a StateMachine with all
         * three values null.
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

    public companion object {
        @JvmField
        public val ADAPTER: a_2<StateMachine, Builder> = StateMachineAdapter()
    }
}
