package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import util.MenuItemToggler
import v2.f_2

/**
 * Both fields are optional. A null one is not written, and read leaves it null when the field is
 * absent.
 */
public data class StateMachineFilter(
    @JvmField
    public val topRegionName: kotlin.String?,
    @JvmField
    public val disabledOnly: kotlin.Boolean?
) : b_2 {
    class StateMachineFilterAdapter : a_2<StateMachineFilter, Builder> {
        override fun write(protocol: f_2, struct: StateMachineFilter) {
            protocol.K()
            // Tag (11, 1) pairs with the type-11, id-1 branch in read. Changing the id or type on
            // one side only drops topRegionName on the next read.
            struct.topRegionName?.let {
                protocol.w(11, 1)
                protocol.J(it)
                protocol.x()
            }
            struct.disabledOnly?.let {
                protocol.w(2, 2)
                MenuItemToggler.writeOptionalBool(it, protocol)
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2): StateMachineFilter {
            val builder = StateMachineFilter.Builder()
            return read(protocol, builder)
        }

        /**
         * Values already in builder are kept for fields the input lacks, and only a type-0 header
         * returns.
         */
        override fun read(protocol: f_2, builder: Builder): StateMachineFilter {
            protocol.s()
            while (true) {
                val fieldBegin = protocol.d()
                when (fieldBegin.a) {
                    0.toByte() -> {
                        protocol.t()
                        return builder.build()
                    }
                    11.toByte() -> {
                        when (fieldBegin.b.toInt()) {
                            1 -> builder.topRegionName(protocol.r())
                            else -> {
                                i_2.x0(protocol, fieldBegin.a)
                            }
                        }

                    }
                    2.toByte() -> {
                        when (fieldBegin.b.toInt()) {
                            // disabledOnly is taken only when id 2 arrives with type 2. Id 2 under
                            // any other type goes to the unknown-field path.
                            2 -> builder.disabledOnly(protocol.a())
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

    public class Builder() : c<StateMachineFilter> {
        public constructor(source: StateMachineFilter) : this() {
            topRegionName = source.topRegionName
            disabledOnly = source.disabledOnly
        }

        private var topRegionName: kotlin.String? = null

        private var disabledOnly: kotlin.Boolean? = null

        public fun topRegionName(topRegionName: kotlin.String?): Builder = apply {
            this.topRegionName = topRegionName
        }

        public fun disabledOnly(disabledOnly: kotlin.Boolean?): Builder = apply {
            this.disabledOnly = disabledOnly
        }

        public override fun build(): StateMachineFilter {
            return StateMachineFilter(
                topRegionName = this.topRegionName,
                disabledOnly = this.disabledOnly
            )
        }

        /**
         * This returns the builder to the same all-null state as a new Builder().
         */
        public override fun reset() {
            topRegionName = null
            disabledOnly = null
        }
    }

    public companion object {
        @JvmField
        public val ADAPTER: a_2<StateMachineFilter, Builder> = StateMachineFilterAdapter()
    }
}
