package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import util.MenuItemToggler
import v2.f_2

/**
 * All six fields are optional and are written in id order 1 to 6. Any null field is omitted, and
 * read restores it as null rather than a default such as 0 or false.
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
) : b_2 {
    class StateRegionAdapter : a_2<StateRegion, Builder> {
        override fun write(protocol: f_2, struct: StateRegion) {
            protocol.K()
            // id and internalState share type 8 and are told apart by id alone (1 and 3). Swapping
            // the ids here without changing read would swap the two values.
            struct.id?.let {
                protocol.w(8, 1)
                MenuItemToggler.writeOptionalI32(it, protocol)
            }
            // name and internalStateDescription likewise share type 11, under ids 2 and 4.
            struct.name?.let {
                protocol.w(11, 2)
                protocol.J(it)
                protocol.x()
            }
            struct.internalState?.let {
                protocol.w(8, 3)
                MenuItemToggler.writeOptionalI32(it, protocol)
            }
            struct.internalStateDescription?.let {
                protocol.w(11, 4)
                protocol.J(it)
                protocol.x()
            }
            // states holds plain ints, so the element type given before the count is 8, not the
            // type 12 used for State lists in StateMachine. Read takes each element with the same
            // call used for id.
            struct.states?.let {
                protocol.w(15, 5)
                protocol.B(8, it.size)
                it.forEach { protocol.z(it) }
                protocol.C()
                protocol.x()
            }
            struct.disabled?.let {
                protocol.w(2, 6)
                MenuItemToggler.writeOptionalBool(it, protocol)
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2): StateRegion {
            val builder = StateRegion.Builder()
            return read(protocol, builder)
        }

        /**
         * This continues filling builder, so fields missing from the input keep whatever it held
         * before. The one-argument read passes a fresh Builder.
         */
        override fun read(protocol: f_2, builder: Builder): StateRegion {
            protocol.s()
            while (true) {
                val fieldBegin = protocol.d()
                when (fieldBegin.a) {
                    0.toByte() -> {
                        protocol.t()
                        return builder.build()
                    }
                    8.toByte() -> {
                        when (fieldBegin.b.toInt()) {
                            1 -> builder.id(protocol.g())
                            3 -> builder.internalState(protocol.g())
                            else -> {
                                i_2.x0(protocol, fieldBegin.a)
                            }
                        }

                    }
                    11.toByte() -> {
                        when (fieldBegin.b.toInt()) {
                            2 -> builder.name(protocol.r())
                            4 -> builder.internalStateDescription(protocol.r())
                            else -> {
                                i_2.x0(protocol, fieldBegin.a)
                            }
                        }

                    }
                    15.toByte() -> {
                        when (fieldBegin.b.toInt()) {
                            5 -> {
                                val listBegin = protocol.j()
                                // The list is sized from the read count. A count of 0 gives an
                                // empty list, distinct from an absent field, and a negative count
                                // makes the ArrayList constructor throw.
                                val values_ = kotlin.collections.ArrayList<kotlin.Int>(listBegin.b)
                                repeat(listBegin.b) {
                                    values_.add(protocol.g())
                                }
                                protocol.k()
                                builder.states(values_)
                            }
                            else -> {
                                i_2.x0(protocol, fieldBegin.a)
                            }
                        }

                    }
                    2.toByte() -> {
                        when (fieldBegin.b.toInt()) {
                            6 -> builder.disabled(protocol.a())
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

    public class Builder() : c<StateRegion> {
        /**
         * The states list is shared with source, not copied.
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
         * There are no checks, so a region built with no setters called has every field null.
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

        public override fun reset() {
            id = null
            name = null
            internalState = null
            internalStateDescription = null
            states = null
            disabled = null
        }
    }

    public companion object {
        @JvmField
        public val ADAPTER: a_2<StateRegion, Builder> = StateRegionAdapter()
    }
}
