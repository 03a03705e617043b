package net.garnelia.scale.thrift

import a0.MenuItemToggler
import androidx.constraintlayout.widget.i_2
import java.io.Serializable
import l3.d_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Every field is nullable, and write skips any null field, so a null value never reaches the wire.
 */
data class StatsDatum(
    val type: StatsSourceType?,
    val currentValue: Long?,
    val maxValue: Long?
) : b_2, Serializable {
    override fun write(protocol: f_2) = ADAPTER.write(protocol, this)

    class StatsDatumAdapter : a_2<StatsDatum, Builder> {
        // A fresh builder means absent fields read back as null. A builder passed to the two-arg
        // read keeps its old values for fields not on the wire.
        override fun read(
            protocol: f_2
        ): StatsDatum = read(protocol, Builder())

        // Field type codes: 0 = stop, 8 = i32, 10 = i64
        override fun read(
            protocol: f_2,
            builder: Builder
        ): StatsDatum {
            protocol.s()
            // Fields are read until type code 0; if an id appears twice, the last value wins.
            while (true) {
                val field = protocol.d()
                when (field.a.toInt()) {
                    0 -> {
                        protocol.t()
                        return builder.build()
                    }
                    else -> {
                        // Ids 1 to 3 match those passed to protocol.w in write. Any other id, or a
                        // known id with an unexpected type code, goes to i_2.x0 and leaves the
                        // builder unchanged.
                        when (field.b.toInt()) {
                            1 -> {
                                when (field.a.toInt()) {
                                    8 -> {
                                        val type_: Int = protocol.g()
                                        // An int with no StatsSourceType, e.g. 6, throws d_2 and
                                        // fails the whole read instead of leaving type null.
                                        builder.type(StatsSourceType.Companion.findByValue(type_) ?: throw d_2("Unexpected value for enum type StatsSourceType: " + type_))
                                    }
                                    else -> i_2.x0(protocol, field.a)
                                }
                            }
                            2 -> {
                                when (field.a.toInt()) {
                                    10 -> {
                                        builder.currentValue(protocol.i())
                                    }
                                    else -> i_2.x0(protocol, field.a)
                                }
                            }
                            3 -> {
                                when (field.a.toInt()) {
                                    10 -> {
                                        builder.maxValue(protocol.i())
                                    }
                                    else -> i_2.x0(protocol, field.a)
                                }
                            }
                            else -> i_2.x0(protocol, field.a)
                        }
                    }
                }
                protocol.e()
            }
        }

        override fun write(protocol: f_2, struct: StatsDatum) {
            protocol.K()
            if (struct.type != null) {
                protocol.w(8, 1)
                // The enum is written as its int value under code 8; the two longs use code 10.
                protocol.z(struct.type.value)
                protocol.x()
            }
            if (struct.currentValue != null) {
                protocol.w(10, 2)
                MenuItemToggler.writeLongField(struct.currentValue, protocol)
            }
            if (struct.maxValue != null) {
                protocol.w(10, 3)
                MenuItemToggler.writeLongField(struct.maxValue, protocol)
            }
            protocol.y()
            protocol.L()
        }
    }

    class Builder : c<StatsDatum> {
        private var type: StatsSourceType? = null

        private var currentValue: Long? = null

        private var maxValue: Long? = null
        constructor() {
        }

        constructor(source: StatsDatum) {
            this.type = source.type
            this.currentValue = source.currentValue
            this.maxValue = source.maxValue
        }

        fun type(type: StatsSourceType?): Builder {
            this.type = type
            return this
        }

        fun currentValue(currentValue: Long?): Builder {
            this.currentValue = currentValue
            return this
        }

        fun maxValue(maxValue: Long?): Builder {
            this.maxValue = maxValue
            return this
        }

        override fun build() = StatsDatum(
            type,
            currentValue,
            maxValue
        )

        /**
         * Sets every field back to null so a reused builder carries nothing into the next struct.
         */
        override fun reset() {
            this.type = null
            this.currentValue = null
            this.maxValue = null
        }
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<StatsDatum, Builder> = StatsDatumAdapter()
    }
}
