package net.garnelia.scale.thrift

import androidx.constraintlayout.widget.i_2
import u2.a_2
import u2.b_2
import u2.c
import v2.f_2

/**
 * functionNameRegex is stored and serialised exactly as given; nothing here compiles it or checks
 * it as a pattern.
 */
data class PermissionFilter(@JvmField val functionNameRegex: String?) : b_2 {
    companion object {
        @JvmField
        val ADAPTER: a_2<PermissionFilter, Builder> = PermissionFilterAdapter()
    }

    override fun write(protocol: f_2) = ADAPTER.write(protocol, this)

    class PermissionFilterAdapter : a_2<PermissionFilter, Builder> {
        override fun read(protocol: f_2) = read(protocol, Builder())

        // The builder is not reset, so a missing field 1 keeps its earlier value. With the fresh
        // Builder from read(protocol), that value is null.
        override fun read(protocol: f_2, builder: Builder): PermissionFilter {
            protocol.s()
            while (true) {
                val header = protocol.d()
                if (header.a == 0.toByte()) break
                when (header.b.toInt()) {
                    0x0001 -> when (header.a) {
                        0x0B.toByte() -> builder.functionNameRegex(protocol.r())
                        else -> i_2.x0(protocol, header.a)
                    }
                    else -> i_2.x0(protocol, header.a)
                }
                protocol.e()
            }
            protocol.t()
            return builder.build()
        }

        override fun write(protocol: f_2, struct: PermissionFilter) {
            protocol.K()

            // A null regex omits field 1 entirely rather than writing an empty string.
            if (struct.functionNameRegex != null) {
                protocol.w(0x0B.toByte(), 0x0001)
                protocol.J(struct.functionNameRegex)
                protocol.x()
            }

            protocol.y()
            protocol.L()
        }
    }

    override fun toString() = "PermissionFilter(functionNameRegex=$functionNameRegex)"

    class Builder() : c<PermissionFilter> {
        private var functionNameRegex: String? = null

        constructor(source: PermissionFilter) : this() {
            this.functionNameRegex = source.functionNameRegex
        }

        fun functionNameRegex(functionNameRegex: String?) = apply { this.functionNameRegex = functionNameRegex }

        override fun build(): PermissionFilter = PermissionFilter(functionNameRegex)

        override fun reset() {
            this.functionNameRegex = null
        }
    }
}
