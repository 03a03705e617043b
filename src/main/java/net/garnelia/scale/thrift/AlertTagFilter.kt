package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * This has the same ids, type codes and null handling as AlertTag. A field that is null is left
 * out of the output and comes back as null.
 */
data class AlertTagFilter(
        @JvmField val uuid: String?,
        @JvmField val name: String?
) : b_2 {

    companion object {
        @JvmField
        val ADAPTER: a_2<AlertTagFilter, Builder> = AlertTagFilterAdapter()
    }

    override fun toString(): String {
        return "AlertTagFilter(uuid=$uuid, name=$name)"
    }

    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    /**
     * build() never rejects missing values, so an empty filter with both fields null is a valid
     * result.
     */
    class Builder : c<AlertTagFilter> {
        private var uuid: String?
        private var name: String?

        constructor() {
            uuid = null
            name = null
        }

        constructor(source: AlertTagFilter) {
            uuid = source.uuid
            name = source.name
        }

        override fun reset() {
            uuid = null
            name = null
        }

        fun uuid(uuid: String?): Builder {
            this.uuid = uuid
            return this
        }

        fun name(name: String?): Builder {
            this.name = name
            return this
        }

        override fun build(): AlertTagFilter {
            return AlertTagFilter(
                uuid = uuid,
                name = name
            )
        }
    }

    class AlertTagFilterAdapter : a_2<AlertTagFilter, Builder> {
        override fun write(protocol: f_2, struct: AlertTagFilter) {
            protocol.K()
            if (struct.uuid != null) {
                // The reader accepts field 1 only under type code 11. Both sides must change
                // together, or uuid is dropped on read.
                protocol.w(11, 1)
                protocol.J(struct.uuid)
                protocol.x()
            }
            if (struct.name != null) {
                protocol.w(11, 2)
                protocol.J(struct.name)
                protocol.x()
            }
            protocol.y()
            protocol.L()
        }

        override fun read(protocol: f_2): AlertTagFilter {
            return read(protocol, Builder())
        }

        override fun read(protocol: f_2, builder: Builder): AlertTagFilter {
            protocol.s()
            while (true) {
                val field = protocol.d()
                val ftype = field.a
                // Type code 0 marks the end of the fields. Anything read before it stays in the
                // builder.
                if (ftype == 0.toByte()) {
                    protocol.t()
                    return builder.build()
                }
                val fid = field.b.toInt()
                // A field with an unexpected id or type goes to i_2.x0 instead of the builder, and
                // the loop keeps going.
                when (fid) {
                    1 -> if (ftype == 11.toByte()) {
                        builder.uuid(protocol.r())
                    } else {
                        i_2.x0(protocol, ftype)
                    }
                    2 -> if (ftype == 11.toByte()) {
                        builder.name(protocol.r())
                    } else {
                        i_2.x0(protocol, ftype)
                    }
                    else -> i_2.x0(protocol, ftype)
                }
                protocol.e()
            }
        }
    }
}
