package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * Every field is nullable. A null field is never written, so after a round trip through ADAPTER it
 * reads back as null, not as an empty string.
 */
data class AlertTag(
        @JvmField val uuid: String?,
        @JvmField val name: String?
) : b_2 {

    companion object {
        @JvmField
        val ADAPTER: a_2<AlertTag, Builder> = AlertTagAdapter()
    }

    override fun toString(): String {
        return "AlertTag(uuid=$uuid, name=$name)"
    }

    override fun write(protocol: f_2) {
        ADAPTER.write(protocol, this)
    }

    /**
     * build() checks nothing, so an empty Builder gives AlertTag(null, null). reset() returns the
     * builder to that state so it can be reused.
     */
    class Builder : c<AlertTag> {
        private var uuid: String?
        private var name: String?

        constructor() {
            uuid = null
            name = null
        }

        constructor(source: AlertTag) {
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

        override fun build(): AlertTag {
            return AlertTag(
                uuid = uuid,
                name = name
            )
        }
    }

    class AlertTagAdapter : a_2<AlertTag, Builder> {
        override fun write(protocol: f_2, struct: AlertTag) {
            protocol.K()
            if (struct.uuid != null) {
                // Field 1 goes out with type code 11, the only code the reader takes for field 1.
                // Changing just one side makes uuid read back as null.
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

        override fun read(protocol: f_2): AlertTag {
            return read(protocol, Builder())
        }

        override fun read(protocol: f_2, builder: Builder): AlertTag {
            protocol.s()
            while (true) {
                val field = protocol.d()
                val ftype = field.a
                // A type code of 0 ends the struct, and only then is the builder built.
                if (ftype == 0.toByte()) {
                    protocol.t()
                    return builder.build()
                }
                val fid = field.b.toInt()
                // Unknown ids, and known ids with another type code, are passed to i_2.x0, so an
                // extra field does not fail the read.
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
