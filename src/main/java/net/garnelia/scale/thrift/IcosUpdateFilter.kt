package net.garnelia.scale.thrift

import a0.e_2

import androidx.constraintlayout.widget.i_2

import u2.a_2
import u2.b_2
import u2.c

import v2.f_2

/**
 * buildID is optional. A null is written as no field at all and is read back as null.
 */
data class IcosUpdateFilter(val buildID: Long?) : b_2 {
    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    companion object {
        @JvmField
        val ADAPTER: a_2<IcosUpdateFilter, Builder> = IcosUpdateFilterAdapter()
    }

    class Builder() : c<IcosUpdateFilter> {
        private var buildID: Long? = null

        constructor(source: IcosUpdateFilter) : this() {
            this.buildID = source.buildID
        }

        fun buildID(buildID: Long?): Builder {
            this.buildID = buildID
            return this
        }

        override fun reset() {
            this.buildID = null
        }

        override fun build(): IcosUpdateFilter = IcosUpdateFilter(buildID = this.buildID)
    }

    // Thrift type ids: 0 stop, 10 i64
    class IcosUpdateFilterAdapter : a_2<IcosUpdateFilter, Builder> {
        override fun write(protocol: f_2, struct: IcosUpdateFilter) {
            protocol.K()
            if (struct.buildID != null) {
                protocol.w(10, 1)
                e_2.x(struct.buildID, protocol)
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2): IcosUpdateFilter = read(protocol, Builder())

        /**
         * Only field id 1 with type id 10 sets buildID. Any other id, or id 1 with another type,
         * goes to i_2.x0 and leaves the builder unchanged. An empty struct gives a filter with
         * null buildID.
         */
        override fun read(protocol: f_2, builder: Builder): IcosUpdateFilter {
            protocol.s()
            while (true) {
                val _field = protocol.d()
                if (_field.a == 0.toByte()) {
                    break
                }
                when (_field.b.toInt()) {
                    1 -> if (_field.a == 10.toByte()) {
                        builder.buildID(protocol.i())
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
    }
}
